/*
 * Shows the user's received messages in a ListView and loads them in pages of 20 through a REST
 * call run on an AsyncTask. Reaching the bottom of the list fetches an older page, which is
 * appended; pull-to-refresh fetches newer messages, which go in front. loadItems fills the shared
 * param map and the references, and AsyncTaskMessages reads them and then updates listData, the
 * references and the flags flagLoading, lazy, initList and olderItems. Taps on rows go to the host
 * activity through MessagesListener. AsyncTaskDeleteMessage removes a row from listData using
 * deletePosition, which includes the header row.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalsatec.users.GeneralActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.ReceivedMessageList;
import com.jalsatec.users.adapters.MessagesListAdapter;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesListFragment extends Fragment {

    // AsyncTasks
    private AsyncTaskMessages ATMsg;
    private AsyncTaskDeleteMessage ATDeleteMessage;
    // Components
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeView;
    private MessagesListener listener;
    // Adapters and message lists
    private MessagesListAdapter adapter;
    private ListView messagesList;
    /**
     * Set by the delete task's background step to the server's reply.
     */
    private JSONObject result;
    /**
     * Reset to an empty object by loadItems, then overwritten by the background step and read in
     * onPostExecute.
     */
    private JSONObject messages = new JSONObject();
    /**
     * Backing list shared with the adapter: lazy pages are added at the end, and refreshed items
     * are merged in front.
     */
    private Vector<ReceivedMessageList> listData = new Vector<ReceivedMessageList>();
    /**
     * Scratch list for a refresh; a new one is made for each load.
     */
    private Vector<ReceivedMessageList> vNewItems = new Vector<ReceivedMessageList>();
    // Global
    private Context thisContext;
    private View mRootView;
    /**
     * True from the start of a load until onPostExecute ends; the scroll and refresh listeners
     * start no load while it is set.
     */
    private boolean flagLoading = false;
    /**
     * Cleared when a lazy page brings fewer than 20 items, which stops any more loads at the
     * bottom.
     */
    private boolean olderItems = true;
    /**
     * True for an older page (direction "0", appended) and false for a refresh (direction "1",
     * prepended).
     */
    private boolean lazy = true;
    /**
     * True until a load returns items; while it is set, no referencia is sent and both references
     * are taken from the reply.
     */
    private boolean initList = true;
    /**
     * Request map reused across loads and by the delete task, so keys put earlier stay in it.
     */
    private HashMap<String, Object> param = new HashMap<String, Object>();
    // Support
    private int deletePosition = 0;
    /**
     * Lower bound on totalItemCount for a bottom load; at 0, the check passes for any count.
     */
    private int maxVisible = 0;
    /**
     * "enviado" value of the last item of a lazy or initial page, sent as referencia to ask for
     * older messages.
     */
    private String botReference = "";
    /**
     * "enviado" value of the first item of a refresh or initial page, sent as referencia to ask
     * for newer messages.
     */
    private String topReference = "";


    public static MessagesListFragment newInstance() {

        return new MessagesListFragment();
    }

    @Override
    public void onAttach (Context mContext) {

        this.thisContext = mContext;

        super.onAttach(mContext);

        ((GeneralActivity) getActivity()).onSectionAttached(R.string.received_messages);

        // Casts the host to GeneralActivity, so any other host throws ClassCastException here.
        setMessagesListener((GeneralActivity) getActivity());
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is kept so that noMessages and onPostExecute can reach the empty-state
        // container.
        return mRootView = inflater.inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The adapter wraps listData itself, so changes to it show after notifyDataSetChanged.
        adapter = new MessagesListAdapter(this, listData);

        messagesList = (ListView) getView().findViewById(R.id.lstMessages);

        // The header takes position 0 and shifts every message position by one, which the delete
        // task's index accounts for.
        ViewGroup infoHeader = (ViewGroup) getLayoutInflater(savedInstanceState).inflate(R.layout.info_header, messagesList, false);
        ((TextView)infoHeader.findViewById(R.id.infoText)).setText(R.string.received_messages_subtitle);
        // The header is added before setAdapter, which older ListView versions require.
        messagesList.addHeaderView(infoHeader);

        messagesList.setAdapter(adapter);

        swipeView = (SwipeRefreshLayout) getView().findViewById(R.id.swipeMessages);
        swipeView.setColorSchemeResources(R.color.blue_jalsatec, R.color.orange_jalsatec,
                R.color.blue_jalsatec, R.color.orange_jalsatec);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A refresh starts only when no load is running and the swipe is enabled, that is,
                // when the list is scrolled to its top.
                if (!flagLoading && swipeView.isEnabled()) {

                    // Makes loadItems ask for direction "1" from topReference and put the results
                    // in front.
                    lazy = false;

                    loadItems();
                }
            }
        });

        messagesList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Swipe-to-refresh is enabled only when the header row is the first visible item,
                // so a pull in mid-list does nothing.
                if (firstVisibleItem == 0) {

                    swipeView.setEnabled(true);

                } else {

                    swipeView.setEnabled(false);
                }

                if (!flagLoading && !swipeView.isRefreshing() && olderItems) {

                    // The end is reached when first + visible equals total, e.g. 15 + 6 == 21. The
                    // first page also starts here: with only the header, 0 + 1 == 1 matches.
                    if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount >= maxVisible) {

                        // Makes loadItems ask for direction "0" from botReference and add the
                        // results at the end.
                        lazy = true;

                        loadItems();
                    }
                }
            }
        });

        messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only rows of view type 0 are passed on, which leaves out the header row; getItem
                // on the list's adapter allows for the header offset.
                if (listener != null && messagesList.getAdapter().getItemViewType(position) == 0) {

                    listener.onMessageSelected((ReceivedMessageList) messagesList.getAdapter().getItem(position));
                }
            }
        });
    }

    public interface MessagesListener {

        public void onMessageSelected(ReceivedMessageList message);
    }

    public void setMessagesListener(MessagesListener listener) {

        this.listener = listener;
    }

    @Override
    public void onDestroy () {

        // A cancelled task skips onPostExecute, so a late reply touches neither this fragment nor
        // its dialog, which is closed here while its window is still there.
        if (ATMsg != null && ATMsg.getStatus() != AsyncTask.Status.FINISHED) {

            ATMsg.cancel(true);
        }

        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    private void showToast (String message) {

        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void noMessages () {

        ((ViewGroup)mRootView.findViewById(R.id.container_empty)).setVisibility(View.VISIBLE);
        ((TextView)mRootView.findViewById(R.id.empty_text)).setText(getString(R.string.no_received_messages));
    }

    /**
     * Builds the request for the current lazy/initList state, cancels any unfinished load and
     * starts a new AsyncTaskMessages.
     */
    private void loadItems () {

        vNewItems = new Vector<ReceivedMessageList>();

        if (lazy) {

            param.put("direccion", "0");

            // The first page has no reference point, so the newest messages come back.
            if (!initList) {

                param.put("referencia", botReference);
            }

        } else {

            param.put("direccion", "1");
            param.put("referencia", topReference);
        }

        // Page size; the olderItems check in onPostExecute compares against the same 20.
        param.put("cantidad", 20);

        messages = new JSONObject();

        try {

            // A cancelled task skips onPostExecute, so a stale reply cannot change the list or the
            // flags.
            if (ATMsg != null && ATMsg.getStatus() != AsyncTask.Status.FINISHED) {

                ATMsg.cancel(true);
                ATMsg = null;
            }

            // Set before execute so that scroll events during the request don't start a second
            // load.
            flagLoading = true;
            swipeView.setRefreshing(true);
            ATMsg = new AsyncTaskMessages(getActivity());
            ATMsg.execute();

        } catch (Exception e) {

            showToast(getString(R.string.error_generic));
            e.printStackTrace();
        }
    }

    public class AsyncTaskMessages extends AsyncTask<Void, Integer, Boolean> {

        //Context variable to pass it into AsyncTask's constructor
        Context mContext;
        // Exceptions
        private Exception e = null;
        private customException c = null;

        AsyncTaskMessages(Context cnx) {

            mContext = cnx;
        }

        @Override
        protected void onPreExecute () {

            // An existing dialog is reused; a new one is made only after the last one was
            // dismissed and set to null.
            if (progressDialog == null) {

                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.searching_messages));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
        }

        @Override
        protected Boolean doInBackground (Void... params) {

            try {

                // Runs off the UI thread and writes the shared messages field. Only
                // customException and JSONException are caught and kept for onPostExecute.
                messages = rest.getLatestMessages(param);
                return true;

            } catch (customException cE) {

                c = cE;

            } catch (JSONException jE) {

                e = jE;
            }

            return false;
        }

        @Override
        protected void onPostExecute (Boolean result) {

            // On failure the toast shows the exception that was caught: a generic text for JSON
            // errors, the exception's own message for customException.
            if (!result) {

                if (e != null) {

                    showToast(getString(R.string.error_generic));

                } else if (c != null) {

                    showToast(c.getMessage());
                }

            } else {

                try {

                    if (messages != null) {

                        // A reply without "success" throws JSONException, which ends in the
                        // generic toast below.
                        if (messages.getBoolean("success")) {

                            JSONArray items = messages.getJSONArray("items");

                            if (items != null && items.length() > 0) {

                                ((ViewGroup)mRootView.findViewById(R.id.container_empty)).setVisibility(View.GONE);

                                ReceivedMessageList msg;
                                JSONObject jMsg;
                                Integer id;
                                String fecha;
                                String emp;
                                Integer leido;
                                Spanned fEmp;

                                for (int i = 0; i < items.length(); i++) {

                                    // A malformed item is skipped with a toast, and the loop goes
                                    // on with the next one.
                                    try {
                                        jMsg = items.getJSONObject(i);

                                        // The first item's time becomes the top reference for a
                                        // later refresh, but only on the first load or on a
                                        // refresh, so an older page leaves it as it is.
                                        if (i == 0) {

                                            if (initList || !lazy) {

                                                topReference = jMsg.getString("enviado");
                                            }
                                        }

                                        // The last item's time becomes the bottom reference on the
                                        // first load or an older page; a refresh leaves it
                                        // unchanged.
                                        if (i == (items.length() - 1)) {

                                            if (initList || lazy) {

                                                botReference = jMsg.getString("enviado");
                                            }
                                        }

                                        id = jMsg.getInt("id");
                                        fecha = jMsg.getString("enviado");
                                        emp = jMsg.getString("empresa");
                                        leido = jMsg.getInt("leido");

                                        fEmp = Html.fromHtml(emp);

                                        if (lazy) {

                                            listData.addElement(new ReceivedMessageList(id, fEmp, fecha, leido));

                                        } else {

                                            vNewItems.addElement(new ReceivedMessageList(id, fEmp, fecha, leido));
                                        }

                                    } catch (Exception iE) {

                                        showToast(getString(R.string.error_generic));
                                    }
                                }

                                // The refreshed items go ahead of the current ones: with [A, B] in
                                // the list and [X] fetched, the result is [X, A, B].
                                if (!lazy) {

                                    vNewItems.addAll(listData);
                                    listData.removeAllElements();
                                    listData.addAll(vNewItems);
                                }

                                if (initList) {

                                    initList = false;
                                }

                                // A short lazy page means there are no more older messages, e.g.
                                // 12 < 20 turns off bottom loading.
                                if (lazy && items.length() < 20) {

                                    olderItems = false;
                                }

                                adapter.notifyDataSetChanged();

                            } else if (initList) {

                                noMessages();
                            }

                        } else if (messages.has("msgid")) {

                            // Only a single error code is handled: no session sends the activity
                            // back to login, and an empty list shows the empty state on the first
                            // load.
                            JSONArray errores = messages.getJSONArray("msgid");

                            if (errores.length() == 1) {

                                String error = errores.getString(0);

                                if (error.equals(Utils.ERROR_NO_SESSION)) {

                                    showToast(getString(R.string.no_session));

                                    ((GeneralActivity) getActivity()).returnResult(Utils.RESULT_CODE_OPEN_LOGIN);

                                } else if (error.equals(Utils.EMPTY_LIST)) {

                                    if (initList) {

                                        noMessages();
                                    }
                                }
                            }

                        } else {

                            showToast(getString(R.string.error_generic));
                        }
                    }

                } catch (JSONException jE) {

                    showToast(getString(R.string.error_generic));
                }
            }

            // Dismissing and nulling the dialog makes the next task's onPreExecute create a new
            // one.
            if (progressDialog.isShowing()) {

                progressDialog.dismiss();
                progressDialog = null;
            }

            // Clearing the flag lets the scroll and refresh listeners start loads again.
            flagLoading = false;
            swipeView.setRefreshing(false);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }

    public class AsyncTaskDeleteMessage extends AsyncTask<Void, Integer, Boolean> {

        //Context variable to pass it into AsyncTask's constructor
        Context mContext;
        // Exceptions
        private JSONException j = null;
        private customException c = null;

        AsyncTaskDeleteMessage(Context cnx) {

            mContext = cnx;
        }

        @Override
        protected void onPreExecute () {

            if (progressDialog == null) {

                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getString(R.string.deleting_conversation));
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected Boolean doInBackground (Void... params) {

            try {

                // Uses the shared param map, so the caller must fill in the keys the delete
                // request needs first.
                result = rest.deleteConversation(param);

                return true;

            } catch (customException cE) {

                c = cE;

            } catch (JSONException jE) {

                j = jE;
            }

            return false;
        }

        @Override
        protected void onPostExecute (Boolean result) {

            // The dialog is closed before the outcome is shown, whether the call worked or not.
            if (progressDialog.isShowing()) {

                progressDialog.dismiss();
                progressDialog = null;
            }

            if (!result) {

                if (j != null) {

                    showToast(getString(R.string.error_generic));

                } else if (c != null) {

                    showToast(c.getMessage());
                }

            } else {

                // Takes away the header offset: deletePosition 3 removes listData index 2.
                listData.remove(deletePosition - 1);
                adapter.notifyDataSetChanged();

                showToast(getString(R.string.deleting_conversation_success));
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }
}
