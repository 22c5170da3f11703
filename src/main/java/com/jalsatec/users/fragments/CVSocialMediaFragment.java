/*
 * Edits the user's public profile links for Instagram, Facebook, Twitter, LinkedIn, YouTube and a
 * blog. onActivityCreated fills six labels from HTML string resources, binds six text fields and
 * pre-fills them from an optional "info" JSON argument. Missing keys and the literal "null" are
 * skipped. Save copies all six fields into params without validation and starts an
 * AsyncTaskCVSocialMedia, which posts through rest.editCV. The response is handed to
 * CurriculumActivity.manageSimpleAnswer. progressDialog is shared between the task's onPreExecute
 * and closeProgressDialog.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.CurriculumActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.customException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CVSocialMediaFragment extends Fragment {

    /**
     * The last started save task, cancelled by a new click if it has not finished.
     */
    private AsyncTaskCVSocialMedia ATCVSocialMedia;
    /**
     * Response set by doInBackground on the worker thread and passed on in onPostExecute.
     */
    private JSONObject edited;
    private JSONObject info;
    private ProgressDialog progressDialog;
    /**
     * Request body with the six perfil_ keys, all overwritten on every click.
     */
    private HashMap<String,String> params = new HashMap<>();
    private TextView lblInstagram;
    private EditText etInstagram;
    private TextView lblFacebook;
    private EditText etFacebook;
    private TextView lblTwitter;
    private EditText etTwitter;
    private TextView lblLinkedin;
    private EditText etLinkedin;
    private TextView lblYoutube;
    private EditText etYoutube;
    private TextView lblBlog;
    private EditText etBlog;
    private Button btnSave;

    /**
     * Creates the fragment without arguments. The "info" string is read later from getArguments().
     */
    public static CVSocialMediaFragment newInstance() {
        return new CVSocialMediaFragment();
    }

    public CVSocialMediaFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cv_social_media, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        try {
            // ------------------------------------------------------------------
            // Inicializamos elementos
            lblInstagram = (TextView) getView().findViewById(R.id.lblInstagram);
            // Html.fromHtml renders the markup in the string resource, so the label shows styled
            // text rather than raw tags.
            Spanned instagram = Html.fromHtml(getString(R.string.url_instagram));
            lblInstagram.setText(instagram);
            lblFacebook = (TextView) getView().findViewById(R.id.lblFacebook);
            Spanned facebook = Html.fromHtml(getString(R.string.url_facebook));
            lblFacebook.setText(facebook);
            lblTwitter = (TextView) getView().findViewById(R.id.lblTwitter);
            Spanned twitter = Html.fromHtml(getString(R.string.url_twitter));
            lblTwitter.setText(twitter);
            lblLinkedin = (TextView) getView().findViewById(R.id.lblLinkedIn);
            Spanned linkedin = Html.fromHtml(getString(R.string.url_linkedin));
            lblLinkedin.setText(linkedin);
            lblYoutube = (TextView) getView().findViewById(R.id.lblYouTube);
            Spanned youtube = Html.fromHtml(getString(R.string.url_youtube));
            lblYoutube.setText(youtube);
            lblBlog = (TextView) getView().findViewById(R.id.lblBlog);
            Spanned blog = Html.fromHtml(getString(R.string.url_blog));
            lblBlog.setText(blog);
            etInstagram = (EditText) getView().findViewById(R.id.etInstagram);
            etFacebook = (EditText) getView().findViewById(R.id.etFacebook);
            etTwitter = (EditText) getView().findViewById(R.id.etTwitter);
            etLinkedin = (EditText) getView().findViewById(R.id.etLinkedIn);
            etYoutube = (EditText) getView().findViewById(R.id.etYouTube);
            etBlog = (EditText) getView().findViewById(R.id.etBlog);
            btnSave = (Button) getView().findViewById(R.id.btnSave);

            // ------------------------------------------------------------------
            // Info
            if (bundle.containsKey("info") && !bundle.getString("info").isEmpty()){
                info = new JSONObject(bundle.getString("info"));
                // org.json's getString returns the text "null" for a JSON null, so this check
                // leaves the field empty instead of showing that word.
                if (info.has("perfil_instagram") && !"null".equals(info.getString("perfil_instagram"))) {
                    etInstagram.setText(info.getString("perfil_instagram"));
                }
                if (info.has("perfil_facebook") && !"null".equals(info.getString("perfil_facebook"))) {
                    etFacebook.setText(info.getString("perfil_facebook"));
                }
                if (info.has("perfil_twitter") && !"null".equals(info.getString("perfil_twitter"))) {
                    etTwitter.setText(info.getString("perfil_twitter"));
                }
                if (info.has("perfil_linkedin") && !"null".equals(info.getString("perfil_linkedin"))) {
                    etLinkedin.setText(info.getString("perfil_linkedin"));
                }
                if (info.has("perfil_youtube") && !"null".equals(info.getString("perfil_youtube"))) {
                    etYoutube.setText(info.getString("perfil_youtube"));
                }
                if (info.has("perfil_blog") && !"null".equals(info.getString("perfil_blog"))) {
                    etBlog.setText(info.getString("perfil_blog"));
                }
            }

        } catch (JSONException e) {
            // Unparseable info JSON shows a toast and closes the fragment through
            // CurriculumActivity.
            showToast(getString(R.string.error_generic_json));
            ((CurriculumActivity)getActivity()).closeCurrentFragment();
        }

        // ----------------------------------------------------------------------
        // Catch "Save"
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Empty fields are sent as empty strings, so clearing a field sends an empty
                    // value for that network.
                    params.put("perfil_instagram", etInstagram.getText().toString());
                    params.put("perfil_facebook", etFacebook.getText().toString());
                    params.put("perfil_twitter", etTwitter.getText().toString());
                    params.put("perfil_linkedin", etLinkedin.getText().toString());
                    params.put("perfil_youtube", etYoutube.getText().toString());
                    params.put("perfil_blog", etBlog.getText().toString());

                    // Cancels an earlier save that has not finished before starting another.
                    if (ATCVSocialMedia != null && ATCVSocialMedia.getStatus() != AsyncTask.Status.FINISHED) {
                        ATCVSocialMedia.cancel(true);
                    }
                    // A new task instance each time, since an AsyncTask can be executed only once.
                    ATCVSocialMedia = new AsyncTaskCVSocialMedia(getView().getContext());
                    ATCVSocialMedia.execute();

                } catch (Exception e) {
                    // Any exception from building or starting the request is shown as a toast.
                    showToast(e.getMessage());
                }
            }
        });
    }

    private void showToast(String mensaje) {
        Toast.makeText(getActivity(), mensaje, Toast.LENGTH_SHORT).show();
    }

    private void closeProgressDialog() {
        // Nulling after dismissal lets the next onPreExecute create a fresh dialog.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Sends params in the background. Exceptions are kept in jsonError and customError so the
     * toasts are shown from onPostExecute on the main thread.
     */
    public class AsyncTaskCVSocialMedia extends AsyncTask<Void, Integer, Boolean > {
        Context mContext;
        private JSONException jsonError = null;
        private customException customError = null;

        AsyncTaskCVSocialMedia(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // "set_cv_perfil_publico" selects the server operation. Exceptions are kept for
                // onPostExecute rather than shown from the worker thread.
                edited = rest.editCV(params, "set_cv_perfil_publico");
                return true;
            } catch (customException cE) {
                customError = cE;
                return false;
            } catch (JSONException e) {
                jsonError = e;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // A new dialog is built only when none exists. It cannot be cancelled by touch or back
            // while the save runs.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.saving_data));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success, reading the response and choosing the toast are left to
            // CurriculumActivity.manageSimpleAnswer.
            closeProgressDialog();
            // False comes only from the catch blocks, so jsonError or customError is set here.
            if (!result) {
                if (jsonError != null) {
                    showToast(getString(R.string.error_generic));
                } else if (customError != null) {
                    showToast(customError.getMessage());
                }
            } else {
                ((CurriculumActivity)getActivity()).manageSimpleAnswer(edited);
            }
        }
    }

}
