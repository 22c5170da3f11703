/*
 * Shows a paged list of activity entries fetched over REST, with pull-to-refresh for newer entries
 * and scroll-to-bottom loading for older ones. loadItems fills the shared param map with a
 * direction flag and a date reference, then starts an AsyncTaskActivities whose background step
 * stores the JSON reply in the activities field. onPostExecute parses the items, appends or
 * prepends them to listData, which the adapter also holds, and moves topReference and botReference
 * to the dates of the page's first and last items. flagLoading is set before a task starts and
 * cleared at the end of onPostExecute; both listeners check it, which keeps loads from
 * overlapping.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalsatec.users.CVActivity;
import com.jalsatec.users.GeneralActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.adapters.ActivitiesListAdapter;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesListFragment extends Fragment {

	private double maxVisible;
	private JSONObject activities = new JSONObject();
	private ListView activitiesList;
	private View mRootView;
	private ActivitiesListAdapter adapter;
	private Vector<CVActivity> listData = new Vector<>();
	private Vector<CVActivity> vNewItems = new Vector<>();
	private SwipeRefreshLayout swipeView;
	/**
	 * True from the start of a load until its onPostExecute finishes.
	 */
	private boolean flagLoading = false;
	/**
	 * Cleared once an older-items page returns fewer than 20 items, which stops further bottom
	 * loads.
	 */
	private boolean olderItems = true;
	/**
	 * True loads older items (direccion 0, appended at the end); false loads newer items on
	 * refresh (direccion 1, prepended).
	 */
	private boolean lazy = true;
	/**
	 * Stays true until the first non-empty page arrives; while set, the reply updates both
	 * references and an empty reply shows the empty view.
	 */
	private boolean initList = true;
	/**
	 * Reused across calls, so a key such as referencia keeps its last value until it is put again.
	 */
	private HashMap<String, Object> param = new HashMap<>();
	private int offers = 0;
	/**
	 * Date string from the fecha field of the last item loaded so far; it anchors requests for
	 * older items.
	 */
	private String botReference = "";
	private String topReference = "";
	private AsyncTaskActivities ATAct;
	private ProgressDialog progressDialog;

	public static ActivitiesListFragment newInstance() {
		ActivitiesListFragment activitiesFragment = new ActivitiesListFragment();
		return activitiesFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_activities, container, false);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new ActivitiesListAdapter(this, listData);

		activitiesList = (ListView) getView().findViewById(R.id.lstActivities);
		ViewGroup vg = (ViewGroup) getLayoutInflater(savedInstanceState).inflate(R.layout.info_header, activitiesList, false);
		((TextView) vg.findViewById(R.id.infoText)).setText(R.string.activity_subtitle);
		activitiesList.addHeaderView(vg);
		activitiesList.setAdapter(adapter);

		swipeView = (SwipeRefreshLayout) getView().findViewById(R.id.swipeActivities);
		swipeView.setColorSchemeResources(R.color.blue_jalsatec, R.color.orange_jalsatec, R.color.blue_jalsatec, R.color.orange_jalsatec);
		swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The swipe is only enabled at the top of the list, and a running load blocks a
				// second one.
				if (!flagLoading && swipeView.isEnabled()){
					lazy = false;
					loadItems();
				}
			}
		});

		activitiesList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//No hace nada
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
			                     int visibleItemCount, int totalItemCount) {
				// Pulling down mid-list scrolls the list instead of refreshing, because the swipe
				// is only enabled when row 0, the header, is the first visible row.
				if (firstVisibleItem == 0)
					swipeView.setEnabled(true);
				else
					swipeView.setEnabled(false);
				if (!flagLoading && !swipeView.isRefreshing() && olderItems) {
					// Fires when the last row is visible, e.g. first 15 + visible 6 == total 21.
					if (firstVisibleItem + visibleItemCount == totalItemCount
							&& totalItemCount >= maxVisible) {
						lazy = true;
						loadItems();
					}
				}
			}
		});
	}


	@Override
	public void onDestroy() {
		// A cancelled task skips onPostExecute, so a late reply touches neither this fragment nor
		// its dialog, which is closed here while its window is still there.
		if (ATAct != null && ATAct.getStatus() != AsyncTask.Status.FINISHED)
			ATAct.cancel(true);
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
	}

	private void showToast(String message){
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	private void noActivities() {
		ViewGroup out = (ViewGroup) mRootView.findViewById(R.id.container_empty);
		out.setVisibility(View.VISIBLE);
		TextView txt = (TextView) mRootView.findViewById(R.id.empty_text);
		txt.setText(getString(R.string.no_activities));
	}

	private void loadItems() {

		// A fresh vector collects refresh results so they can be placed ahead of the existing
		// rows.
		vNewItems = new Vector<CVActivity>();
		if (lazy){
			param.put("direccion","0");
			// The first load sends no referencia, so the server picks the starting point.
			if (!initList)
				param.put("referencia", botReference);
		} else {
			param.put("direccion","1");
			param.put("referencia", topReference);
		}

		// Page size; onPostExecute compares the returned count to the same 20 to detect the end of
		// the list.
		param.put("cantidad", 20);

		activities = new JSONObject();

		try {
			// A still-running task is cancelled so its reply cannot overwrite activities after the
			// new request.
			if (ATAct != null && ATAct.getStatus() != AsyncTask.Status.FINISHED) {
				ATAct.cancel(true);
				ATAct = null;
			}
			flagLoading = true;
			swipeView.setRefreshing(true);
			ATAct = new AsyncTaskActivities(getActivity());
			ATAct.execute();
		} catch (Exception e) {
			showToast(getString(R.string.error_generic));
			e.printStackTrace();
		}
	}

	public class AsyncTaskActivities extends AsyncTask<Void, Integer, Boolean> {
		Context mContext = null;
		private Exception e = null;
		private customException c = null;

		AsyncTaskActivities(Context context) {
			mContext = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Runs off the UI thread; onPostExecute reads the field after this returns.
				activities = rest.getLatestActivities(param);
			} catch (customException ex) {
				c = ex;
				return false;
			} catch (JSONException ex) {
				e = ex;
				return false;
			}
			return true;
		}

		@Override
		protected void onPreExecute() {

			// The dialog is only created when none exists; it is set back to null after being
			// dismissed in onPostExecute.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(mContext);
				progressDialog.setMessage(getString(R.string.searching_activities));
				progressDialog.show();
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			if (success) {

				try {
					if (activities != null) {

						if (activities.getBoolean("success") == true) {
							JSONArray items = activities.getJSONArray("items");
							if (items != null && items.length() > 0) {
								((ViewGroup) mRootView.findViewById(R.id.container_empty)).setVisibility(View.GONE);
								for (int i = 0; i < items.length(); i++) {
									try {
										JSONObject itm = items.getJSONObject(i);
										// E.g. a refresh returning items dated A then B sets
										// topReference to A and leaves botReference unchanged.
										if (i == 0 && (initList || !lazy)){
											topReference = itm.getString("fecha");
										}
										if (i == (items.length()-1) && (initList || lazy)){
											botReference = itm.getString("fecha");
										}

										String industry = itm.getString("industria");
										String date = itm.getString("fecha");
										String description = itm.getString("descripcion");
										String status = itm.getString("estado");
										String actType = itm.getString("actividad");
										Spanned activityDetail = Html.fromHtml(String.format(getString(R.string.activity_detail), industry, status, description));

										// Older items are appended directly; newer ones wait in
										// vNewItems.
										if (lazy)
											listData.addElement(new CVActivity(activityDetail, date, actType));
										else
											vNewItems.addElement(new CVActivity(activityDetail, date, actType));

									} catch (Exception e) {
										// A malformed item shows a toast, and the loop goes on to
										// the next item.
										showToast(getString(R.string.error_generic));
									}
								}
								// Example: listData [x,y] and vNewItems [a,b] become [a,b,x,y].
								// The same listData object is refilled because the adapter holds
								// that reference.
								if (!lazy){
									vNewItems.addAll(listData);
									listData.removeAllElements();
									listData.addAll(vNewItems);
								}

								if (initList)
									initList = false;

								if (lazy && items.length() < 20)
									olderItems = false;

								adapter.notifyDataSetChanged();
							} else if (initList){
								noActivities();
							}

						} else {
							if (activities.has("msgid")) {
								JSONArray msgidArray = activities.getJSONArray("msgid");
								// The msgid is only acted on when the array has exactly one entry.
								if (msgidArray.length() == 1) {
									String msgid = msgidArray.getString(0);
									// A lost session hands a result code to the host activity,
									// which is expected to open the login screen.
									if (msgid.equals(Utils.ERROR_NO_SESSION)) {
										showToast(getString(R.string.no_session));
										((GeneralActivity) getActivity()).returnResult(Utils.RESULT_CODE_OPEN_LOGIN);
									} else if (msgid.equals(Utils.EMPTY_LIST) && initList){
										noActivities();
									}
								}
							} else
								showToast(getString(R.string.error_generic));
						}
					}
				} catch (JSONException ex) {
					showToast(getString(R.string.error_generic));
				}
			} else {
				// Failure path: a JSONException gives a generic toast, and a customException shows
				// its own message.
				if (this.e != null) {
					showToast(getString(R.string.error_generic));
				} else if (this.c != null) {
					showToast(c.getMessage());
				}
			}

			// The dialog is only cleared if it is showing. Afterwards the load flags are reset
			// whatever the outcome, so scrolling or refreshing can start the next load.
			if (progressDialog.isShowing()){
				progressDialog.dismiss();
				progressDialog = null;
			}
			flagLoading = false;
			swipeView.setRefreshing(false);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}
}
