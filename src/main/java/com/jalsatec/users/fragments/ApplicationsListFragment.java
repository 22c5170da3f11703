/*
 * Lists the user's job applications under a fixed header, loads them in pages through a background
 * task, and deletes the rows chosen in the list's contextual action mode. A pull-to-refresh asks
 * for the first page and replaces the rows. Reaching the last row appends the next page. The
 * delete action sends the selected ids and asks for as many rows as it removes. Each of these
 * paths sets the shared flags lazy and delete and the param map, then calls loadApplications,
 * whose AsyncTaskApplications reads the same flags in onPostExecute to decide whether to clear,
 * append or remove rows. Tapping a row hands it to the host activity unless its end date has
 * passed.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalsatec.users.CVApplication;
import com.jalsatec.users.MainActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.adapters.ApplicationsListAdapter;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.Formatos;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationsListFragment extends Fragment
{   

    /**
     * Root of the inflated layout, kept so noApplications can swap the list layout for the empty
     * view.
     */
    private View                   mRootView;
    private ListView               applicationsList;
    private ProgressDialog         progressDialog;
    /**
     * Receives taps on rows; onAttach sets it to the host activity.
     */
    private ApplicationsListener   listener;
    private ApplicationsListAdapter adapter;
    private SwipeRefreshLayout     swipeView;
    /**
     * The current load task; loadApplications cancels it before starting another, and onDestroy
     * cancels it.
     */
    private AsyncTaskApplications  ATApp;

    private double maxVisible;
    /**
     * Set from the start of a load until its onPostExecute; refresh and scroll loads are skipped
     * while it is true.
     */
    private boolean flagLoading = false;
    /**
     * Whether an appending load may still find rows. It is cleared when a lazy reply brings fewer
     * rows than asked or the server reports an empty list, and set again by a refresh.
     */
    private boolean olderApps           = true;
    /**
     * True for a load that starts at the current end of listData and appends; false for one that
     * starts at offset 0 and replaces the rows.
     */
    private boolean lazy = false;
    /**
     * Marks the pending load as a delete request; onPostExecute then removes the selected rows,
     * and onDestroyActionMode keeps the selection while it is set.
     */
    private boolean delete = false;

    /**
     * Request parameters filled by loadApplications and read by the background task: desde is the
     * offset, cantidad the count, and postulaciones the ids to delete.
     */
    private HashMap<String, Object> param = new HashMap<String, Object>();

    private int offers           = 0;
    /**
     * Row count the current load asked for; a lazy reply shorter than this ends paging.
     */
    private Integer asked = 0;
    /**
     * Ids of the selected applications, filled by the delete action and sent as postulaciones.
     */
    private JSONArray deleteApps = new JSONArray();
    /**
     * Server reply, reset to an empty object before each load and replaced in doInBackground.
     */
    private JSONObject applications = new JSONObject();
    /**
     * Rows shown by the adapter, in server order; index i is list position i + 1 because of the
     * header.
     */
    private Vector<CVApplication> listData      = new Vector<CVApplication>();
    /**
     * Rows checked in the action mode, added and removed as their check state changes.
     */
    private Vector<CVApplication> selectedApplications = new Vector<CVApplication>();

    public static ApplicationsListFragment newInstance()
    {
        return new ApplicationsListFragment();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        mRootView = inflater.inflate( R.layout.fragment_applications, container, false );

        return mRootView;
    }

    @Override
    public void onAttach( Context activity )
    {
        // The host must be MainActivity, or these casts throw ClassCastException.
        super.onAttach( activity );
        ((MainActivity) getActivity()).onSectionAttached( R.string.offers_applied );
        setApplicationsListener(((MainActivity) getActivity()));
    }


    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        // Views are looked up through getView(), which exists only after onCreateView has
        // returned.
        applicationsList = (ListView) getView().findViewById( R.id.lstApplications );

        // Adapter y lista
        ViewGroup mInfo = (ViewGroup) getLayoutInflater( savedInstanceState ).inflate( R.layout.info_header, applicationsList, false );
        ((TextView) mInfo.findViewById( R.id.infoText )).setText( getString( R.string.application_subtitle ) );
        // The header takes position 0, so list positions are one ahead of listData indexes. It is
        // not selectable, so neither a tap nor the multi-choice long press can pick it.
        applicationsList.addHeaderView( mInfo, null, false );

        swipeView = (SwipeRefreshLayout) getView().findViewById(R.id.swipeApplications);
        swipeView.setColorSchemeResources(R.color.blue_jalsatec, R.color.orange_jalsatec, R.color.blue_jalsatec, R.color.orange_jalsatec);

        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if (!flagLoading && swipeView.isEnabled())
                {
                    // A refresh is a non-lazy load: it requests from offset 0 and replaces the
                    // list, so older pages can be loaded again after it.
                    lazy = false;
                    olderApps = true;
                    loadApplications();
                }
            }
        });

        adapter = new ApplicationsListAdapter(ApplicationsListFragment.this, listData);
        applicationsList.setAdapter(adapter);

        applicationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // getAdapter() returns the header-wrapping adapter, so getItem(pos) resolves a
                // list position straight to its row.
                if(listener != null && pos != 0) {
                    //OJO: la posicion 0 corresponde al header del listview y no representa una de las postulaciones
                    CVApplication application = (CVApplication)applicationsList.getAdapter().getItem(pos);
                    String endDate = application.getEndDate();
                    Date today = new Date();
                    // An end date earlier than the current time only shows a toast; the activity
                    // gets the row only when the date is now or later.
                    if(Formatos.stringToDate(endDate).compareTo(today) < 0)
                    {
                        showToast(getString(R.string.error_offer_not_available));
                    }
                    else {
                        listener.onApplicationSelected(application);
                    }
                }
            }
        });

        applicationsList.setOnScrollListener( new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged( AbsListView view, int scrollState )
            {
            }
            @Override
            public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
            {
                // Pull-to-refresh is allowed only while the header is the first visible position,
                // so a downward swipe in mid-list scrolls instead of reloading.
                if( firstVisibleItem == 0 )
                    swipeView.setEnabled( true );
                else
                    swipeView.setEnabled( false );

                // Loads the next page when the last row is on screen, no load or refresh is
                // running, and more rows may exist. Example: the header plus 20 rows give
                // totalItemCount 21; with first visible 15 and 6 visible the sum is 21, so a load
                // asks from desde 20.
                if( !flagLoading && !swipeView.isRefreshing() && olderApps && (firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount >= maxVisible) ) {
                    lazy = true;
                    loadApplications();
                }
            }
        } );
        setCAB();
    }

    private void setCAB()
    {
        // Multi-select mode lets a long press start the contextual action mode whose callbacks are
        // set below.
        applicationsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        applicationsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Sets the row's checked state back to what it already is, so nothing changes;
                // returning false leaves the long press unconsumed.
                ListView listView = (ListView) parent;
                boolean value = listView.isItemChecked(position);
                listView.setItemChecked(position, value);
                return false;
            }

        });

        // Capture multiple Items with a context
        applicationsList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
        {
            // Count of checked rows, shown as the action mode title (three checked rows give "3");
            // reset when the mode ends.
            private int nr = 0;

            @Override
            public boolean onCreateActionMode( ActionMode mode, Menu menu )
            {
                getActivity().getMenuInflater().inflate( R.menu.contextual_menu, menu );
                return true;
            }

            @Override
            public boolean onActionItemClicked( ActionMode mode, MenuItem item )
            {
                switch (item.getItemId())
                {
                    case R.id.item_delete:
                        // Acceso a la operacion de eliminar postulaciones
                        delete = true;
                        // delete is set before mode.finish below, so onDestroyActionMode keeps
                        // selectedApplications for the reply to remove.
                        for(CVApplication application : selectedApplications)
                        {
                            deleteApps.put( application.getId());
                        }
                        // A delete runs as a lazy load, so loadApplications asks for as many rows
                        // as are removed, starting where the remaining rows end, to refill the
                        // list.
                        lazy = true;
                        loadApplications();
                        // Ending the mode runs onDestroyActionMode, which sees delete set and
                        // keeps the selection.
                        mode.finish();
                        break;
                    default:
                }
                // Returns false for every item, including the delete it handled.
                return false;
            }

            // Here you can perform updates to the CAB due to an invalidate() request
            // Return false if nothing is done
            @Override
            public boolean onPrepareActionMode( ActionMode mode, Menu menu )
            {
                return false;
            }

            // Called when the user exits the action mode. A delete keeps its selection until
            // its response has removed the rows.
            @Override
            public void onDestroyActionMode( ActionMode mode )
            {
                nr = 0;
                if( !delete )
                    selectedApplications = new Vector<CVApplication>();
            }

            @Override
            public void onItemCheckedStateChanged( ActionMode mode, int position, long id, boolean checked )
            {
                // position counts the header, and the wrapped adapter resolves it to the matching
                // row, as in the click listener.
                CVApplication application = (CVApplication)applicationsList.getAdapter().getItem(position);
                if( checked )
                {
                    selectedApplications.add(application);
                    nr++;
                }
                else
                {
                    selectedApplications.remove(application);
                    nr--;
                }

                mode.setTitle( Integer.valueOf( nr ).toString() );
            }
        } );
    }

    @Override
    public void onResume()
    {
        // Resets the section title and action bar each time the fragment comes back to the front.
        super.onResume();
        ((MainActivity) getActivity()).onSectionAttached( R.string.offers_applied );
        ((MainActivity) getActivity()).restoreActionBar();
    }


    @Override
    public void onDestroy()
    {
        // A cancelled task skips onPostExecute, so a late reply touches neither this fragment nor
        // its dialog, which is closed here while its window is still there.
        if( ATApp != null && ATApp.getStatus() != AsyncTask.Status.FINISHED )
            ATApp.cancel( true );
        if( progressDialog != null && progressDialog.isShowing() )
            progressDialog.dismiss();
        super.onDestroy();
    }

    private void showToast( String message )
    {
        Toast.makeText( getActivity(), message, Toast.LENGTH_SHORT ).show();
    }
    /**
     * Hides the list layout and shows the empty container with the no-applications text; listData
     * is left as it is.
     */
    private void noApplications()
    {
        ( (ViewGroup) mRootView.findViewById( R.id.layoutApplicationsList ) ).setVisibility( View.GONE );
        ( (ViewGroup) mRootView.findViewById( R.id.container_empty ) ).setVisibility( View.VISIBLE );
        ( (TextView) mRootView.findViewById( R.id.empty_text ) ).setText( getString( R.string.no_applications ) );
    }

    /**
     * Runs one load or delete request off the main thread, then applies the reply to the list on
     * the main thread. It reads delete and param as loadApplications left them and writes the
     * applications field.
     */
    public class AsyncTaskApplications extends AsyncTask<Void, Integer, Boolean>
    {
        Context mContext;
        /**
         * e holds a JSON failure and c a failure from the rest client; only one is set per run,
         * and onPostExecute picks the toast from whichever it is.
         */
        private Exception       e = null;
        private customException c = null;

        /**
         * The context is used only for the progress dialog.
         */
        AsyncTaskApplications( Context mContext )
        {
            this.mContext = mContext;
        }

        @Override
        protected Boolean doInBackground( Void... args )
        {
            try
            {
                // The delete flag picks the request: eliminar_postulaciones sends the ids together
                // with the refill offset and count, and any other load sends just the offset and
                // count.
                if( delete )
                    applications = rest.editCV( param, "eliminar_postulaciones" );
                else
                    applications = rest.getLatestApplications( param );
            }
            catch( customException e )
            {
                c = e;
                return false;
            }
            catch( JSONException e )
            {
                this.e = e;
                return false;
            }

            return true;
        }
        @Override
        protected void onPreExecute()
        {
            // A dialog left open by a cancelled task is reused rather than stacked, since a
            // cancelled task never reaches onPostExecute to dismiss it.
            if( progressDialog == null )
            {
                progressDialog = new ProgressDialog( mContext );
                progressDialog.setMessage( getString( R.string.searching_applications ) );
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside( false );
                progressDialog.setCancelable( false );
            }
        }
        @Override
        protected void onPostExecute( Boolean success )
        {
            // On failure the rows stay as they are; a JSON error shows a generic message and a
            // rest failure shows its own message.
            if( !success )
            {
                if( e != null )
                    showToast(getString(R.string.error_generic));
                else if( c != null )
                    showToast( c.getMessage() );
            } else
            {
                try
                {
                    // Validar que la consulta sea exitosa
                    if( applications != null )
                    {
                        // Rows come in items when success is true; a refusal is read from msgid
                        // below, and a reply without success throws into the generic toast.
                        if( applications.getBoolean( "success" ) )
                        {
                            JSONArray resultSet = applications.getJSONArray( "items" );
                            // For a non-empty page, a non-lazy load first clears listData, and a
                            // lazy one shorter than asked ends paging; the rows are then appended.
                            // Example: asked 20, 7 rows arrive, so olderApps turns false and
                            // scrolling loads no more.
                            if( resultSet != null && resultSet.length() > 0 )
                            {
                                // No hay mas ofertas
                                if( !lazy )
                                    listData.removeAllElements();
                                else if( resultSet.length() < asked )
                                    olderApps = false;

                                JSONObject tmp;
                                // Each row is parsed on its own, so a bad row shows a toast and is
                                // skipped while the others still load.
                                for( int i = 0 ; i < resultSet.length() ; i++ )
                                {
                                    try
                                    {
                                        tmp = resultSet.getJSONObject( i );
                                        // ofeid arrives as text and is turned into an Integer; a
                                        // non-numeric value throws and the row is skipped.
                                        Integer folioApp = Integer.valueOf( tmp.getString( "ofeid" ) );
                                        String jobTitle  = tmp.getString( "cargotitulo" );
                                        String endDate   = tmp.getString( "fechafinal" );
                                        String company   = tmp.getString( "empresa" );
                                        String date      = !tmp.getString( "fechasolicitud" ).equals( "null" )
                                                ? tmp.getString( "fechasolicitud" )
                                                : tmp.getString( "fechasolicitudc" );
                                        // favorite is 1 only when both request dates are the text
                                        // "null"; authorize is 1 only when fechasolicitud is "null"
                                        // and fechasolicitudc is not. A JSON null is compared here
                                        // as the text "null".
                                        Integer favorite  = tmp.getString( "fechasolicitud" ).equals( "null" ) && tmp.getString( "fechasolicitudc" ).equals( "null" )
                                                ? 1
                                                : 0;
                                        Integer authorize = tmp.getString( "fechasolicitud" ).equals( "null" ) && !tmp.getString( "fechasolicitudc" ).equals( "null" )
                                                ? 1
                                                : 0;

                                        listData.addElement( new CVApplication( folioApp, jobTitle, company, date, endDate, favorite, authorize ) );
                                    } catch( Exception e ) { showToast(getString(R.string.error_generic)); }
                                }

                                // After a delete, the refill rows are appended before the selected
                                // ones are removed, so the length holds. Example: 25 rows with 3
                                // deleted give desde 22 and cantidad 3; up to 3 rows arrive, 3 are
                                // removed, and 25 remain.
                                if(delete)
                                {
                                    removeApplications();
                                    if(listData.size()==0)
                                    {
                                        noApplications();
                                    }
                                }
                                else
                                {
                                    // Notificamos los cambios del adapter
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else
                            {
                                // An empty page after a delete still removes the selected rows;
                                // outside a delete it shows the empty view, whether or not the
                                // load was lazy.
                                if( delete )
                                {
                                    removeApplications();
                                    if(listData.size()==0)
                                        noApplications();
                                }
                                else
                                    noApplications();
                            }
                        }
                        else{
                            // A refusal gives its reason in msgid; only a single-entry array is
                            // acted on.
                            if(applications.has("msgid")) {
                                JSONArray jArray = applications.getJSONArray("msgid");
                                if (jArray.length() == 1) {
                                    String msg = jArray.getString(0);
                                    if (msg.equals(Utils.ERROR_NO_SESSION))//No hay sesion activa
                                    {
                                        //Desloguear al usuario y abrir LoginActivity
                                        MainActivity oActivity = (MainActivity) getActivity();
                                        showToast(getString(R.string.no_session));
                                        oActivity.logout();
                                        oActivity.openNewActivity("LoginActivity", null);
                                        oActivity.closeCurrentFragment();
                                    } else if (msg.equals(Utils.EMPTY_LIST)) {
                                        // An empty-list reply ends paging, and it shows the empty
                                        // view only if no rows are loaded yet.
                                        olderApps = false;
                                        if (listData.size() == 0)
                                            noApplications();
                                    }
                                }
                            }
                        }
                    }
                } catch( JSONException e ) { showToast(getString(R.string.error_generic)); }
            }

            // A delete that failed or was refused keeps its rows; its ids and selection are dropped
            // so the next load is a plain one.
            if( delete )
            {
                deleteApps = new JSONArray();
                selectedApplications = new Vector<CVApplication>();
                delete = false;
            }

            // The dialog is dismissed and dropped, so the next load's onPreExecute creates a new
            // one.
            if( progressDialog.isShowing() )
            {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Cleared last, so refresh and scroll can start the next load.
            flagLoading = false;
            swipeView.setRefreshing( false );
        }
        @Override
        protected void onProgressUpdate( Integer... values )
        {
        }
    }

    /**
     * Fills param for the kind of load that lazy and delete describe, then starts a new
     * AsyncTaskApplications. Callers set those flags first. The refresh and scroll listeners check
     * flagLoading but the delete action does not, so a delete can replace a running load.
     */
    private void loadApplications()
    {
        if( lazy )
        {
            if(delete)
            {
                // The delete refill asks for as many rows as are removed, starting where the
                // surviving rows end. Example: 25 rows and 3 selected give desde 22 and cantidad
                // 3.
                asked = selectedApplications.size();
                param.put( "desde", Integer.valueOf( ( listData.size() - selectedApplications.size() ) ).toString() );
                param.put( "postulaciones", deleteApps );
            }
            else
            {
                // An appending page of 20 starts at the current row count, so 40 loaded rows give
                // desde 40.
                asked = 20;
                param.put( "desde", Integer.valueOf( ( listData.size() ) ).toString() );
            }
        }
        else
        {
            // A refresh always asks for the first 20 rows.
            asked = 20;
            param.put( "desde", "0" );
        }

        param.put( "cantidad", asked.toString());
        // Cleared so that a reply from an earlier task is not applied again; doInBackground sets
        // it anew.
        applications = new JSONObject();

        try
        {
            // Se cancela la tarea en curso, si la hay, antes de volver a iniciar
            if( ATApp == null || ATApp.getStatus() == AsyncTask.Status.FINISHED )
            {
                flagLoading = true;
                swipeView.setRefreshing( true );
                ( ATApp = new AsyncTaskApplications( getActivity() ) ).execute();
            }
            else
            {
                // cancel(true) may interrupt the running request, and a cancelled task skips
                // onPostExecute, so only the new task updates the rows and flags.
                ATApp.cancel( true );
                ATApp = null;
                flagLoading = true;
                swipeView.setRefreshing( true );
                ( ATApp = new AsyncTaskApplications( getActivity() ) ).execute();
            }
        }
        catch( Exception e )
        {
            showToast(getString(R.string.error_generic));
            e.printStackTrace();
        }
    }

    /**
     * Called from onPostExecute after a successful delete reply, once the refill rows are
     * appended. It drops each selected row from listData, clears the delete ids, the selection and
     * the delete flag, refreshes the adapter and shows a success toast. Rows are matched by
     * Vector.remove, which removes the first element equal to the selected one.
     */
    public void removeApplications()
    {
        deleteApps = new JSONArray();
        for(CVApplication application : selectedApplications)
        {
            listData.remove(application);
        }
        selectedApplications = new Vector<CVApplication>();
        adapter.notifyDataSetChanged();
        delete = false;
        showToast("Las postulaciones fueron eliminadas exitosamente");
    }

    /**
     * Called from onAttach with the host activity.
     */
    public void setApplicationsListener(ApplicationsListener listener)  { this.listener = listener;}
    /**
     * Implemented by the host to open a tapped application; it is called only for rows whose end
     * date has not passed.
     */
    public interface ApplicationsListener                               { void onApplicationSelected(CVApplication application);
    }
}
