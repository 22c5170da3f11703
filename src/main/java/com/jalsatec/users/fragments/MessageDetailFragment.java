/*
 * Shows one message thread and lets the user answer it. newInstance puts the message id into the
 * arguments, and onCreateView copies it into the static msgid. onActivityCreated binds the adapter
 * to vMessagesList and starts AsyncTaskLoadMessages. That task fetches the thread in the
 * background, then fills the list, sets the title and reveals the answer button when the company
 * wrote last. The button starts AsyncTaskSend with sendParams. Both tasks share the progressDialog
 * field: each creates the dialog only when the field is null, and the field is set back to null
 * when the dialog is dismissed.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jalsatec.users.GeneralActivity;
import com.jalsatec.users.LoginActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.ReceivedMessageDetail;
import com.jalsatec.users.User;
import com.jalsatec.users.adapters.MessageDetailAdapter;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.customException;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailFragment extends Fragment {

    private ListView messagesDetailList;
    private ProgressDialog progressDialog;
    private MessageDetailAdapter adapter;
    private AsyncTaskLoadMessages ATLoadMessages;
    private AsyncTaskSend ATSend;

    /**
     * These are static, so every instance of this fragment shares them. Each onCreateView
     * overwrites msgid with its own argument.
     */
    public static Integer msgid, type;
    /**
     * message receives the load response and sent receives the reply response. sent starts as an
     * empty object until a send finishes.
     */
    private JSONObject message, sent = new JSONObject();
    private Vector<ReceivedMessageDetail> vMessagesList = new Vector<ReceivedMessageDetail>();
    /**
     * Reused across loads; only the "msgid" key is ever put, and each load overwrites it.
     */
    private HashMap<String, Object> param = new HashMap<String, Object>();
    private HashMap<String, String> sendParams = new HashMap<String, String>();

    private EditText etAnswer;

    public static MessageDetailFragment newInstance(Integer MsgId)
    {
        MessageDetailFragment fragment = new MessageDetailFragment();
        Bundle args = new Bundle();
        // MsgId is unboxed by putInt, so a null id throws NullPointerException here.
        args.putInt("MSGID", MsgId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // getInt returns 0 when the key is missing. That value then fails the msgid>0 check in
        // onActivityCreated.
        msgid = getArguments().getInt("MSGID");
        return inflater.inflate(R.layout.fragment_message_detail, container, false);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        ((GeneralActivity)getActivity()).onSectionAttached(R.string.received_messages);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter wraps the same Vector that the load task appends to, so notifyDataSetChanged
        // alone refreshes the rows.
        adapter = new MessageDetailAdapter(this, vMessagesList);
        messagesDetailList = ((ListView) getView().findViewById(R.id.lstMessagesDetail));
        messagesDetailList.setAdapter(adapter);

        try
        {
            // A zero or negative id only shows a toast. No load starts and the fragment stays
            // open.
            if(msgid>0)
            {
                // Any load still running is cancelled before a new one starts, so two responses do
                // not both append to the list.
                if(ATLoadMessages!=null&&ATLoadMessages.getStatus()!=AsyncTask.Status.FINISHED)
                {
                    ATLoadMessages.cancel(true);
                }
                ATLoadMessages = new AsyncTaskLoadMessages(getActivity());
                ATLoadMessages.execute();
            } else {
                showToast(getString(R.string.error_invalid_message));
            }
        }catch(Exception e){
            showToast(e.getMessage());
            closeParentActivity();
        }
    }

    @Override
    public void onDestroy()
    {
        // Cancelling means AsyncTask skips onPostExecute, so a pending load or send does not
        // touch the views after destroy. Their shared dialog goes with the screen.
        if(ATLoadMessages!=null&&ATLoadMessages.getStatus()!=AsyncTask.Status.FINISHED)
        {
            ATLoadMessages.cancel(true);
        }
        if(ATSend!=null&&ATSend.getStatus()!=AsyncTask.Status.FINISHED)
        {
            ATSend.cancel(true);
        }
        if(progressDialog!=null&&progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void showToast(String m)
    {
        Toast.makeText(getActivity(), m, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a modal alert that only its accept button can close. The send task uses it to show
     * server error messages.
     */
    private void showSingleAlert(String m)
    {
        AlertDialog.Builder mAlert = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
        mAlert.setMessage(m)
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog mAlertDialog = mAlert.create();
        mAlertDialog.show();
    }

    private void closeParentActivity()
    {
        ((GeneralActivity)getActivity()).closeCurrentFragment();
    }

    /**
     * The field is cleared only when the dialog was showing.
     */
    private void closeProgressDialog()
    {
        if(progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Fetches the thread off the UI thread. A customException is captured in c and a JSONException
     * in e, and both make the result false. onPostExecute then reports them on the UI thread.
     */
    public class AsyncTaskLoadMessages extends AsyncTask<Void, Integer, Boolean> {

        Context mContext;
        private Exception e = null;
        private customException c = null;

        AsyncTaskLoadMessages(Context context){
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try
            {
                param.put("msgid", msgid.toString());
                // The response is stored in the shared message field and read only in
                // onPostExecute.
                message = rest.getMessageById(param);
                return true;
            }catch(customException ce)
            {
                c=ce;
                return false;
            }catch(JSONException e)
            {
                this.e = e;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // If a dialog is already tracked, for example one left by a send, no new dialog is
            // made and the existing one keeps its text.
            if(progressDialog==null){
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.loading_messages));
                progressDialog.show();
                // With both set to false, the user cannot dismiss the dialog while the request
                // runs.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            // On failure, a JSONException shows the generic error and a customException shows its
            // own message. The dialog and the fragment are then both closed.
            if (!success)
            {
                if(e!=null){
                    showToast(getString(R.string.error_generic));
                }else if(c!=null){
                    showToast(c.getMessage());
                }
                closeProgressDialog();
                closeParentActivity();
            }else{
                try {
                    if(message!=null)
                    {
                        int i;
                        // A response without an "items" array throws into the outer catch, which
                        // toasts, closes the dialog and closes the fragment.
                        JSONArray ml = message.getJSONArray("items");

                        // title falls back to the generic company string. If no item parses, last
                        // stays empty and the answer button stays hidden.
                        String title = getString(R.string.company), last = "";
                        for(i=0;i<ml.length();i++){
                            try
                            {
                                JSONObject m = ml.getJSONObject(i);
                                // "empid" and any unknown sender map to 0, the company row.
                                // "posid" maps to 1, which MessageDetailAdapter shows as the
                                // user's row.
                                type = 0;

                                if (m.getString("remitente").equals("empid")){
                                    type = 0;
                                } else if (m.getString("remitente").equals("posid")){
                                    type = 1;
                                }

                                // Items are appended in array order. The Vector is not cleared
                                // first, so entries are added to whatever it already holds.
                                vMessagesList.add(new ReceivedMessageDetail(m.getInt("id"), m.getString("nombre_remitente"), m.getString("texto_mensaje"), m.getString("enviado"), type));
                                // The literal string "null" keeps the earlier title, and otherwise
                                // the last item with a company name wins. For example, items with
                                // empresa "A" then "null" give the title "A".
                                if (!m.getString("empresa").equals("null")){
                                    title = m.getString("empresa");
                                }

                                // Only items that parse completely update last. A failed item is
                                // skipped after a toast, and the loop goes on.
                                last = m.getString("remitente");
                            }catch(Exception e)
                            {
                                showToast(getString(R.string.error_generic));
                            }
                        }

                        TextView LblTitle = (TextView) getView().findViewById(R.id.LblTitle);
                        LblTitle.setText(title);
                        // Called once after the loop, so the list redraws a single time for all
                        // the appended items.
                        adapter.notifyDataSetChanged();

                        // Answering is only offered when the company sent the last message
                        if (last.equals("empid")){
                            LinearLayout layoutButtons = (LinearLayout) getView().findViewById(R.id.layoutButtons);
                            layoutButtons.setVisibility(View.VISIBLE);

                            Button BtnAnswer = (Button) getView().findViewById(R.id.BtnAnswer);

                            BtnAnswer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Without a live session, LoginActivity is opened instead.
                                    if(User.isLiveSession())
                                    {
                                        try
                                        {
                                            // A send still in flight is cancelled before a new one
                                            // starts.
                                            if(ATSend!=null&&ATSend.getStatus()!=AsyncTask.Status.FINISHED)
                                            {
                                                ATSend.cancel(true);
                                            }

                                            // The text is read when the button is clicked, not
                                            // when the handler is set up.
                                            etAnswer = (EditText) getView().findViewById(R.id.etAnswer);
                                            String answer = etAnswer.getText().toString();

                                            if (answer!=null&&!answer.equals(""))
                                            {
                                                // sendParams is shared, and both keys are
                                                // overwritten on every click before the task reads
                                                // them.
                                                sendParams.put("mensaje", answer);
                                                sendParams.put("msgid", msgid.toString());

                                                // mContext is the activity this load task was given,
                                                // and it hosts the send task's dialog.
                                                ATSend = new AsyncTaskSend(mContext);
                                                ATSend.execute();
                                            } else {
                                                showToast(getString(R.string.error_write_message));
                                            }
                                        }catch(Exception e){
                                            showToast(getString(R.string.error_generic));
                                        }
                                    } else {
                                        startActivity(new Intent(getActivity(), LoginActivity.class));
                                    }
                                }
                            });
                        }
                    }
                    // The dialog is closed on both the normal path and the exception path.
                    closeProgressDialog();
                } catch (Exception e) {
                    showToast(e.getMessage());
                    closeProgressDialog();
                    closeParentActivity();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
    }

    /**
     * Posts the reply held in sendParams. Failures are captured in j or c in the same way as the
     * load task.
     */
    public class AsyncTaskSend extends AsyncTask<Void, Integer, Boolean> {

        Context mContext;
        private JSONException j = null;
        private customException c = null;

        AsyncTaskSend(Context context)
        {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try
            {
                // The server response replaces the shared sent field, and onPostExecute reads it.
                sent = rest.sendMessageCompany(sendParams);
                return true;
            }catch (customException ce) {
                c = ce;
                return false;
            } catch (JSONException e) {
                j = e;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // This follows the same rule as the load task: an existing dialog is reused rather
            // than replaced.
            if(progressDialog==null){
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.sending_msg));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog is dismissed before any result is shown, so a toast or alert never
            // appears behind it.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (success)
            {
                try {
                    // A response without a boolean "success" key throws JSONException, which shows
                    // its message and closes the fragment.
                    if(sent.getBoolean("success"))
                    {
                        showToast(getString(R.string.message_sent));
                        // Only a confirmed success closes the fragment. success=false keeps it
                        // open with the typed answer, so the user can send again.
                        closeParentActivity();
                    } else {
                        showToast(getString(R.string.error_msg_not_sent));
                    }
                } catch (JSONException e) {
                    showToast(e.getMessage());
                    closeParentActivity();
                }
            } else if (j != null) {
                showToast(getString(R.string.error_generic));
            } else if (c != null) {
                showSingleAlert(c.getMessage());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
}
