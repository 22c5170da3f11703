/*
 * Shows a paged, pull-to-refresh list of job offers fetched through rest.getOffers, with an ad
 * marker row put in every ADEVERY rows. onCreate fills the static filter map, onActivityCreated
 * reads page settings, wires the swipe, click and scroll listeners and asks for the first page.
 * getNewOffers turns a request into thisSearchParams (reference offer id plus direction) and
 * starts AsyncTaskList, whose onPostExecute merges the page into the static vOffersList, rebuilds
 * listData and updates topOfferID and botOfferID for the next request. The static fields outlive a
 * fragment instance, so a new instance reuses the cached list unless restart is set, and
 * flagLoading keeps loads from overlapping.
 */
package com.jalsatec.users.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.jalsatec.users.MainActivity;
import com.jalsatec.users.Offer;
import com.jalsatec.users.R;
import com.jalsatec.users.User;
import com.jalsatec.users.adapters.OfferListAdapter;
import com.jalsatec.users.database.models.Busquedas;
import com.jalsatec.users.restbase.rest;
import com.jalsatec.users.tools.ManagePreferences;
import com.jalsatec.users.tools.Utils;
import com.jalsatec.users.tools.customException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersListFragment extends Fragment {

	OfferListAdapter adapter;
	private ListView offersList;
	private ProgressDialog progressDialog;

	private int ADEVERY;  //Cantidad de ofertas debe salir un aviso publicitario
	private int MAX_OFFERS; //Cantidad de ofertas por pagina a buscar
	/**
	 * Row count, ad rows included, that the list must reach before reaching its end asks for an
	 * older page; a double because it is derived with Math.ceil.
	 */
	private double MAX_VISIBLE; //Maximo de ofertas visibles antes de buscar mas

	/**
	 * Shared by every instance: vOffersList holds the offers in display order, newer pages before
	 * older ones, and listData is what the adapter shows, those offers mixed with ad marker
	 * strings.
	 */
	static Vector<Offer> vOffersList = new Vector<>();
	static Vector listData = new Vector();
	private boolean flagLoading = false;
	private boolean restart = false;
	SwipeRefreshLayout swipeView;
	/**
	 * Ids of the first and last offers shown, used as the reference for pull-to-refresh and for
	 * end-of-list loads; "0" until a page has been received.
	 */
	static String topOfferID = "0";
	static String botOfferID = "0";
	static HashMap<String, String> searchParams = new HashMap<String, String>();
	private View layOffersList;
	private Context thisContext;
	private static String NO_OFFER_MSG = "No hay ofertas";

	private boolean initList = true;
	/**
	 * 1 asks for offers newer than the reference, which go in front of the list; 0 asks for older
	 * ones, which are appended.
	 */
	private Integer oriList = 0;  //Origen de la lista. Si viene de arriba o abajo
	private Integer referenceOfferId = 0;  //Oferta de referencia
	private Vector<Offer> vNewOffers = new Vector<Offer>();  //Ofertas mientras se hace el scroll

	private HashMap<String, String> thisSearchParams = new HashMap<>();
	private JSONArray Ofe = new JSONArray();
	private AsyncTaskList ATList;
	/**
	 * Running total of offers received, set back to 0 when replaceSearchParams sees changed
	 * filters.
	 */
	private int countOffers = 0;
	private boolean olderOffers = true;  // indica si debo seguir mirando ofertas anteriores

	/**
	 * Implemented by the host activity, which onAttach registers as the listener.
	 */
	public interface OffersListener {
		public void onOfferSelected(Offer of);
	}

	private OffersListener listener;

	public OffersListFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Fijo los parametros basicos a buscar aqui (pais de residencia)
		setSearchParams();
		// A restart argument makes the first getNewOffers call clear the cached static list
		// instead of reusing it.
		if (getArguments() != null) {
			restart = getArguments().getBoolean("restart");
			if (restart) {
				setSearchParams();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layOffersList = inflater.inflate(R.layout.fragment_offers_list,
				container, false);

		return layOffersList;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ADEVERY = ManagePreferences.getAdEvery(getActivity());
		MAX_OFFERS = ManagePreferences.getMaxOffers(getActivity()); //Cantidad de ofertas por pagina a buscar
		double aux;
		// The rebuild loop in onPostExecute adds an ad whenever listData's size is a multiple of
		// ADEVERY, so each block of ADEVERY rows holds ADEVERY-1 offers; with MAX_OFFERS 20 and
		// ADEVERY 5 that is ceil(20/4) = 5 ads, so MAX_VISIBLE = 25.
		if (ADEVERY > 0) {  //Cantidad de ofertas por pagina + Posible cantidad de publicidad
			aux = MAX_OFFERS;
			int adEvery = ADEVERY;
			adEvery--;
			aux = Math.ceil(aux / adEvery);
			aux += MAX_OFFERS;
			MAX_VISIBLE = aux;
		} else
			MAX_VISIBLE = MAX_OFFERS;

		//Restauro la preferences
		if (MainActivity.IMEI == null) {
			SharedPreferences prefs = ManagePreferences.getAppPreferences(getActivity().getBaseContext());
			MainActivity.IMEI = prefs.getString("imei", "null");
		}

		swipeView = (SwipeRefreshLayout) getView().findViewById(R.id.swipe);
		swipeView.setColorSchemeResources(R.color.blue_jalsatec,
				R.color.orange_jalsatec, R.color.blue_jalsatec,
				R.color.orange_jalsatec);

		//Creo el adaptador
		adapter = new OfferListAdapter(OffersListFragment.this, listData);

		offersList = (ListView) getView().findViewById(R.id.lstoffers);
		offersList.setAdapter(adapter);

		swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh asks for offers newer than the top one (direction 1), and is
				// ignored while a load runs.
				if (flagLoading == false && swipeView.isEnabled())
					getNewOffers(false, Integer.valueOf(topOfferID), 1, MAX_OFFERS, searchParams);
			}
		});

		offersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows of view type 0 are passed on, cast to Offer; other rows are ignored.
				if (listener != null && offersList.getAdapter().getItemViewType(position) == 0)
					listener.onOfferSelected((Offer) offersList.getAdapter().getItem(position));
			}
		});

		offersList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

				// Refresh is allowed only with the first row showing, so dragging down inside the
				// list scrolls it instead of reloading.
				if (firstVisibleItem == 0) {
					swipeView.setEnabled(true);
				} else
					swipeView.setEnabled(false);

				// An older page is requested when the last row is visible, the list holds at least
				// a full page with its ads, and no empty reply has cleared olderOffers; a short
				// first page therefore never triggers it.
				if (!flagLoading && !swipeView.isRefreshing()
						&& (olderOffers == true)
						&& ((firstVisibleItem + visibleItemCount) == totalItemCount)
						&& (totalItemCount >= MAX_VISIBLE))
					getNewOffers(false, Integer.valueOf(botOfferID), 0, MAX_OFFERS, searchParams);
			}
		});

		// With offers already cached and no restart, getNewOffers does nothing and the previous
		// list stays on screen.
		getNewOffers(true, 0, 0, MAX_OFFERS, searchParams);
	}

	/**
	 * @param restart
	 * Reinicia la lista de ofertas
	 */
	public static OffersListFragment newInstance(boolean restart) {
		OffersListFragment fragment = new OffersListFragment();
		Bundle args = new Bundle();
		args.putBoolean("restart", restart);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public void onAttach(Context context) {
		// Stored before anything else so showToast has a context; the host is cast to
		// MainActivity, so only that activity can hold this fragment.
		thisContext = context;
		super.onAttach(context);
		((MainActivity) getActivity()).onSectionAttached(R.string.start);
		setOffersListener(((MainActivity) getActivity()));
	}

	@Override
	public void onResume() {
		//Actualizar titulo en el actionbar
		super.onResume();
		((MainActivity) getActivity()).onSectionAttached(R.string.start);
		((MainActivity) getActivity()).restoreActionBar();
	}

	public void setOffersListener(OffersListener listener) {
		this.listener = listener;
	}

	/**
	 * Init marks the first load, offerId is the reference offer (0 for none), OriList the
	 * direction, cantidad the page size and oldParams the filters to send. Each call replaces
	 * vNewOffers and thisSearchParams, which the started task then reads.
	 */
	public void getNewOffers(boolean Init, Integer offerId, Integer OriList,
			Integer cantidad, HashMap<String, String> oldParams) {
		vNewOffers = new Vector<>();
		// Control de parametros que han cambiado
		thisSearchParams = new HashMap<>();

		initList = Init;
		referenceOfferId = offerId;
		oriList = OriList;

		// Goes on for every scroll or refresh, but for a first load only when nothing is cached or
		// a restart is pending.
		if ((initList && vOffersList.size() == 0) || !initList || restart) {
			if (!initList) {  //Se está haciendo scroll
				thisSearchParams = this.compareSearchParams(oldParams);
				if (referenceOfferId > 0) {
					thisSearchParams.put("ofeid_referencia", referenceOfferId
							.toString());
					thisSearchParams.put("direccion", oriList.toString());
				} else {
					// Si quiero descargar ofertas desde el inicio
					// Limpio la lista de ofertas desde donde se da el scroll
					// Esto es importante cuando se cambian los parametros de
					// busqueda.
					thisSearchParams.put("ofeid_referencia", "0");
					// A zero reference means reloading from the top, so the old list is dropped
					// and the filters are kept as a saved search.
					thisSearchParams.put("direccion", "0");
					// Limpio el vector que contiente todas las ofertas
					vOffersList.removeAllElements();
					saveSearch(thisSearchParams);
				}
			} else {  //primera carga de ofertas
				if (restart) { //Se reiniciarán las ofertas
					restart = false;
					vOffersList.removeAllElements();
				}
				//agrego todos los searchParams
				thisSearchParams.putAll(searchParams);
			}

			// A non-positive cantidad sends no page size.
			if (cantidad > 0)
				thisSearchParams.put("cantidad_pagina", cantidad.toString());

			//Limpio el JsonArray de ofertas
			Ofe = new JSONArray();

			try {
				//Inicializo el AsyncTask
				if (ATList != null && ATList.getStatus() != AsyncTask.Status.FINISHED) {
					ATList.cancel(true);
					ATList = null;
				}

				ATList = new AsyncTaskList(getActivity());
				ATList.execute();

			} catch (Exception e) {
				showToast(getString(R.string.error_generic));
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns a copy of searchParams in which each of the five keys that oldParams holds with a
	 * different value takes the oldParams value; e.g. area "0" against an old area "3" yields area
	 * "3".
	 */
	public HashMap<String, String> compareSearchParams(
			HashMap<String, String> oldParams) {
		HashMap<String, String> differences = new HashMap<>();
		differences.putAll(searchParams);

		if (oldParams.containsKey("ofeid_referencia"))
			if (!oldParams.get("ofeid_referencia").equals(
					searchParams.get("ofeid_referencia")))
				differences.put("ofeid_referencia",
						oldParams.get("ofeid_referencia"));

		if (oldParams.containsKey("area"))
			if (!oldParams.get("area").equals(
					searchParams.get("area")))
				differences.put("area",
						oldParams.get("area"));

		if (oldParams.containsKey("pais"))
			if (!oldParams.get("pais").equals(searchParams.get("pais")))
				differences.put("pais",
						oldParams.get("pais"));
		if (oldParams.containsKey("palabra_clave"))
			if (!oldParams.get("palabra_clave").equals(
					searchParams.get("palabra_clave")))
				differences.put("palabra_clave",
						oldParams.get("palabra_clave"));
		if (oldParams.containsKey("estado"))
			if (!oldParams.get("estado").equals(searchParams.get("estado")))
				differences.put("estado",
						oldParams.get("estado"));

		return differences;
	}

	/**
	 * Called after a page with offers arrives, so a failed or empty search never changes the
	 * active filters. A change to area, pais, palabra_clave or estado, but not to
	 * ofeid_referencia, resets countOffers and turns olderOffers back on, so scrolling for older
	 * offers works again under the new filters.
	 */
	public void replaceSearchParams(HashMap<String, String> newParams) {
		boolean isdiff = false;

		if (newParams.containsKey("ofeid_referencia"))
			if (!newParams.get("ofeid_referencia").equals(
					searchParams.get("ofeid_referencia")))
				searchParams.put("ofeid_referencia",
						newParams.get("ofeid_referencia"));

		//Controla si el area de busqueda ha cambiado
		if (newParams.containsKey("area"))
			if (!newParams.get("area").equals(searchParams.get("area"))) {
				searchParams.put("area", newParams.get("area"));
				isdiff = true;
			}

		//Controla si el pais de busqueda ha cambiado
		if (newParams.containsKey("pais"))
			if (!newParams.get("pais").equals(searchParams.get("pais"))) {
				searchParams.put("pais", newParams.get("pais"));
				isdiff = true;
			}

		if (newParams.containsKey("palabra_clave"))
			if (!newParams.get("palabra_clave").equals(
					searchParams.get("palabra_clave"))) {
				searchParams.put("palabra_clave", newParams.get("palabra_clave"));
				isdiff = true;
			}

		if (newParams.containsKey("estado"))
			if (!newParams.get("estado").equals(searchParams.get("estado"))) {
				searchParams.put("estado", newParams.get("estado"));
				isdiff = true;
			}

		if (isdiff) {
			countOffers = 0;
			olderOffers = true;
		}
	}

	@Override
	public void onDestroy() {
		// A cancelled task skips onPostExecute, so a late reply touches neither this fragment nor
		// its dialog, which is closed here while its window is still there.
		if (ATList != null && ATList.getStatus() != AsyncTask.Status.FINISHED)
			ATList.cancel(true);
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
	}

	private void showToast(String toastMessage) {
		Toast toast = Toast.makeText(thisContext, toastMessage, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * @param searchParams
	 * Guarda la busqueda
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void saveSearch(HashMap searchParams) {
		Hashtable busqueda = new Hashtable();
		busqueda.putAll(searchParams);
		String pClave = ((String) busqueda.get("palabra_clave")).split(",")[0];
		if (!Utils.is_numeric(pClave)) {
			Busquedas busquedas = new Busquedas(getActivity());
			busquedas.insert(busqueda);
		}
	}

	/**
	 * Se llama al iniciar para establcer los parametros de busqueda por default
	 */
	private void setSearchParams() {
		OffersListFragment.searchParams.put("area", "0");
		if (User.getPais() != null)
			searchParams.put("pais", User.getPais().toString());
		else
			searchParams.put("pais", String.valueOf(Utils.VENEZUELA_ID));
		OffersListFragment.searchParams.put("palabra_clave", "");
		OffersListFragment.searchParams.put("ofeid_referencia", "0");
		OffersListFragment.searchParams.put("estado", "0");
	}

	/**
	 * e and c record which kind of failure ended doInBackground, so onPostExecute can choose the
	 * message to show.
	 */
	public class AsyncTaskList extends AsyncTask<Void, Integer, Boolean> {
		Context mContext;
		//Donde almaceno el error generado
		private Exception e = null;
		private customException c = null;

		AsyncTaskList(Context c) {
			mContext = c;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Ofe is a field of the fragment; it is written here on the worker thread and read
				// in onPostExecute once the task is done.
				Ofe = rest.getOffers(thisSearchParams);
				return true;
			} catch (customException ge) {
				this.c = ge;
				return false;
			} catch (JSONException e) {
				this.e = e;
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPreExecute() {
			// While set, scroll and refresh requests are ignored until onPostExecute clears it. It
			// is set here, on the UI thread, before any later scroll event can read it.
			flagLoading = true;
			// An existing dialog is reused; onPostExecute sets the field back to null after
			// dismissing it.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(mContext);
				progressDialog.setMessage(getString(R.string.searching_offers));
				progressDialog.show();
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (!success) {
				if (this.e != null) {
					showToast(getString(R.string.error_generic));
				} else if (this.c != null) {
					// The server's "No hay ofertas" reply to an older-direction scroll with a
					// reference offer stops any further older loads.
					if (this.c.getMessage().equalsIgnoreCase(NO_OFFER_MSG) && !initList && referenceOfferId > 0 && oriList == 0) {
						olderOffers = false;
					}
					showToast(this.c.getMessage());
				}
			} else { //Se recibieron ofertas
				if ((Ofe != null) && Ofe.length() > 0) {
					((ViewGroup) layOffersList.findViewById(R.id.container_empty)).setVisibility(View.GONE);
					String idOferta;
					replaceSearchParams(thisSearchParams);
					countOffers = countOffers + Ofe.length();

					for (int i = 0; i < Ofe.length(); i++) {
						try {
							JSONObject oOfertas = Ofe.getJSONObject(i);
							idOferta = oOfertas.getString("ofeid");
							// The first entry of an initial page or of a newer page becomes the
							// new top reference.
							if ((!initList && oriList == 1) || initList) {
								if (i == 0)
									topOfferID = idOferta;
							}

							String locationText = "";
							String areaText;
							String positionText = oOfertas.getString("cargotitulo");
							String description = oOfertas.getString("cargodescr");
							String enterprise = oOfertas.getString("nombre_empresa");
							areaText = oOfertas.getString("area");
							locationText = oOfertas.getString("pais");
							locationText = oOfertas.getString("ciudad");
							String date = oOfertas.getString("fechaot");

							// Initial and older pages are appended directly; newer pages are
							// buffered and then placed in front of the existing offers below.
							if (initList || oriList == 0) {
								vOffersList.addElement(new Offer(Integer.valueOf(idOferta),
										positionText, locationText, enterprise, description.replaceAll("[\n\r]", ""), areaText, date));
							} else {
								vNewOffers.addElement(new Offer(Integer.valueOf(idOferta),
										positionText, locationText, enterprise, description.replaceAll("[\n\r]", ""), areaText, date));
							}
						} catch (Exception e) {
							// A malformed entry is skipped with a toast while the rest of the page
							// still loads.
							showToast(getString(R.string.error_generic));
						}
					}
					if (!initList && (oriList == 1)) {
						vNewOffers.addAll(vOffersList);
						vOffersList.removeAllElements();
						vOffersList.addAll(vNewOffers);
					}
					if (vOffersList.size() > 0)
						botOfferID = vOffersList.get(vOffersList.size() - 1).getId().toString();

					// listData is rebuilt from scratch each time; with ADEVERY 3 and offers A, B,
					// C, D it becomes ad, A, B, ad, C, D.
					listData.removeAllElements();

					if (ADEVERY > 0) {
						for (int i = 0; i < vOffersList.size(); i++) {
							if (listData.size() % ADEVERY == 0) {
								listData.addElement("Publicidad   ");
							}
							listData.addElement(vOffersList.get(i));
						}
					} else {
						listData.addAll(vOffersList);
					}

					adapter.notifyDataSetChanged();
					// After a newer page or a reload from the top, the list scrolls to row 1, the
					// first row after the leading ad when ads are on.
					if (!initList && (oriList == 1 || referenceOfferId == 0))
						offersList.smoothScrollToPosition(1);

				} else {  //No se han encontrado ofertas
					// An empty first load shows the empty view with a pull-to-refresh hint; an
					// empty scroll only shows a toast, and an empty older page with a reference
					// also stops further older loads.
					if (initList || restart) {  //Aun no se han cargado los anuncios
						((ViewGroup) layOffersList.findViewById(R.id.container_empty)).setVisibility(View.VISIBLE);
						TextView emptyText = (TextView) (layOffersList.findViewById(R.id.empty_text));
						emptyText.setText(mContext.getString(R.string.no_offers_pull_to_refresh));
						listData.removeAllElements();
						adapter.notifyDataSetChanged();
					}
					if (!initList && !restart) { //Se esta haciendo scroll y no hay anuncios
						if (!initList) {
							if (referenceOfferId > 0) {
								if (oriList == 0)
									olderOffers = false;
								showToast(getString(R.string.no_offers_search));
							} else {
								showToast(getString(R.string.no_offers));
							}
						}
					}
				}
			}

			// Loading flags are cleared last so that the next scroll or refresh can start a
			// request.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			flagLoading = false;
			swipeView.setRefreshing(false);
		}
	}
}
