/*
 * Builds an offer search form from local database tables: keyword, country, state and area
 * spinners, plus a list of recent searches. The search button collects the selected values into a
 * string map and hands it to MainActivity.searcher. When created with the "area" flag, only the
 * area spinner is shown, and the search uses the user's country, an empty keyword and state "0".
 * Choosing a country rebuilds the state spinner through loadEstadosSpinner, which reads the
 * `countryId` and `estId` fields. Tapping a recent search restores its keyword, area, country and
 * state into the spinners.
 */
package com.jalsatec.users.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.KeyValue;
import com.jalsatec.users.MainActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.User;
import com.jalsatec.users.database.models.Area;
import com.jalsatec.users.database.models.Busquedas;
import com.jalsatec.users.database.models.Estados;
import com.jalsatec.users.database.models.Paises;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class SearchFragment extends Fragment {


    EditText txtKeyword;
    ScrollView scrollSearch;
    /**
     * Country spinner entries; index 0 is the all-countries entry, whose value is "888".
     */
    ArrayAdapter<KeyValue> adapter;
    /**
     * State spinner entries; replaced with a new adapter each time loadEstadosSpinner runs.
     */
    ArrayAdapter<KeyValue> adapterState;
    ArrayAdapter<KeyValue> adapAreas;
    /**
     * countryPosition is the index of the user's country in the country spinner, which the clear
     * button goes back to; areaPosition is only ever set to 0, the all-areas entry.
     */
    int countryPosition,areaPosition,idFlagB;
    LinearLayout layoutSearches;
    Spinner countries,spiAreas,spiState;
    boolean onlyArea = false;
    /**
     * countryId is the country whose states are loaded. estId is the state that loadEstadosSpinner
     * preselects, and is set when a recent search from another country is restored.
     */
    Integer countryId = 0,estId=0;
    /**
     * Scratch result holder reused for the country, state and area queries.
     */
    Vector rows = new Vector();

    public SearchFragment() {


    }

    /**
     * Returns a new instance of this fragment, optionally limited to the area selection.
     */
    public static SearchFragment newInstance(boolean onlyArea) {
        // The flag is stored under "area" and read back in onActivityCreated.
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putBoolean("area", onlyArea);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments onlyArea stays false and the full form is shown.
        if (getArguments() != null) {
            onlyArea = getArguments().getBoolean("area");
        }
        scrollSearch = ((ScrollView) getView().findViewById(R.id.scrollSearch));
        txtKeyword = (EditText) getView().findViewById(R.id.EtKeyword);
        countries = ((Spinner) getView().findViewById(R.id.SpiCountry));
        spiAreas = ((Spinner) getView().findViewById(R.id.SpiArea));
        spiState = ((Spinner) getView().findViewById(R.id.spiState));
        layoutSearches = (LinearLayout) getView().findViewById(R.id.layoutSearches);
        Hashtable r = new Hashtable();
        Hashtable filters = new Hashtable();

        // Area-only mode hides every control except the area spinner and the buttons.
        if (onlyArea) {
            ((MainActivity) getActivity()).onSectionAttached(R.string.professional_areas);
            txtKeyword.setVisibility(View.GONE);
            countries.setVisibility(View.GONE);
            spiState.setVisibility(View.GONE);
            layoutSearches.setVisibility(View.GONE);
            ((TextInputLayout) getView().findViewById(R.id.tilKeyword)).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.lblCountry)).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.lblArea)).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.lblSearches)).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.lblState)).setVisibility(View.GONE);
        } else {
            ((MainActivity) getActivity()).onSectionAttached(R.string.search_offers);

            Paises p = new Paises(getActivity());

            countryPosition = 0;
            filters.put("orderby", "pais");
            rows = p.select(filters);
            // The array is one longer than the rows, with the all-countries entry at index 0, so
            // row i lands at i + 1. If the user's country is row 2, countryPosition becomes 3.
            KeyValue[] paises = new KeyValue[rows.size() + 1];
            paises[0] = new KeyValue(getString(R.string.all_countries), "888");
            for (int i = 0; i < rows.size(); i++) {
                r = (Hashtable) rows.elementAt(i);
                paises[i + 1] = new KeyValue(r.get("pais").toString(), r.get("paiid").toString());
                // Ids are compared as strings, ignoring case; if no row matches, the all-countries
                // entry at position 0 stays selected.
                if (User.Pais.toString().equalsIgnoreCase(r.get("paiid").toString())) {
                    countryPosition = i + 1;
                }
            }
            adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, paises);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            countries.setAdapter(adapter);
            countries.setSelection(countryPosition);
            countryId = User.Pais;
            countries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The chosen entry's value is parsed into countryId, and the state spinner is
                    // rebuilt for that country.
                    KeyValue d = adapter.getItem(parent.getSelectedItemPosition());
                    countryId = Integer.valueOf(d.getValue());
                    loadEstadosSpinner();
                }

                public void onItemSelected(AdapterView<?> adapterView) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Builds the state spinner at once for the starting countryId, so adapterState exists
            // before the search button or a recent search reads it.
            loadEstadosSpinner();

            Busquedas busquedas = new Busquedas(getActivity());

            idFlagB = 0;
            // Kept final because the click listeners below index into it to restore a search.
            final Vector rowsSearch = busquedas.getLatestSearches();
            if (rowsSearch.size() > 0) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (int i = 0; i < rowsSearch.size(); i++) {
                    Hashtable row = (Hashtable) rowsSearch.elementAt(i);
                    String keyword = row.get("palabra_clave").toString();
                    // The values "0" and "888" are the "all" entries of the spinners, so they are
                    // shown with the "all" labels instead of a name.
                    String area = (!row.get("areid").toString().equals("0")) ? row.get("area").toString() : getString(R.string.all_areas);
                    String country = (!row.get("paiid").toString().equals("888")) ? row.get("pais").toString() : getString(R.string.all_countries);
                    String state = (!row.get("estid").toString().equals("0")) ? row.get("estado").toString() : getString(R.string.all_states);
                    View v = inflater.inflate(R.layout.listitem_search, null, false);
                    v.setBackgroundResource(android.R.drawable.list_selector_background);
                    // View ids start at 1 and map back to row index id - 1; the id 0 check in the
                    // click handler relies on this.
                    v.setId(i + 1);
                    TextView lblKeyword = (TextView) v.findViewById(R.id.lblKeyword);
                    TextView lblArea = (TextView) v.findViewById(R.id.lblArea);
                    TextView lblLocation = (TextView) v.findViewById(R.id.lblLocation);
                    // An empty keyword hides its label instead of showing a blank line.
                    if (!keyword.equals("")) {
                        lblKeyword.setText(keyword);
                    } else {
                        lblKeyword.setVisibility(View.GONE);
                    }
                    lblArea.setText(area);
                    lblLocation.setText(state + " / " + country);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Hashtable row;
                            if (v.getId() != 0) {
                                row = (Hashtable) rowsSearch.elementAt(v.getId() - 1);
                                txtKeyword.setText(row.get("palabra_clave").toString());
                                // areas
                                Integer areid = Integer.valueOf(row.get("areid").toString());
                                // Linear scan for the area entry whose value equals the saved
                                // areid; if none matches, the area selection is left unchanged.
                                for (int i = 0; i < adapAreas.getCount(); i++) {
                                    KeyValue d = adapAreas.getItem(i);
                                    if(Integer.valueOf(d.getValue()).equals(areid)){
                                        spiAreas.setSelection(i);
                                        break;
                                    }
                                }
                                Integer paiid = Integer.valueOf(row.get("paiid").toString());
                                // In the same country, the state spinner already holds that
                                // country's states, so the saved state is selected directly.
                                if(paiid.equals(countryId)) {   // en el mismo pais
                                    Integer estid = Integer.valueOf(row.get("estid").toString());
                                    for(int i = 0; i < adapterState.getCount(); i++) {
                                        KeyValue d = adapterState.getItem(i);
                                        if(Integer.valueOf(d.getValue()).equals(estid)) {
                                            spiState.setSelection(i);
                                            break;
                                        }
                                    }
                                } else {
                                    // For another country, estId is stored first. Changing the
                                    // country selection fires the country listener, which calls
                                    // loadEstadosSpinner, and that preselects estId. For example,
                                    // a saved country 5 with state 12 while country 1 is shown
                                    // ends with state 12 selected once country 5's states are
                                    // loaded.
                                    estId = Integer.valueOf(row.get("estid").toString());
                                    countryId = paiid;
                                    for (int i = 0; i < adapter.getCount(); i++) {
                                        KeyValue d = adapter.getItem(i);
                                        if(Integer.valueOf(d.getValue()).equals(paiid)) {
                                            countries.setSelection(i);
                                            break;
                                        }
                                    }
                                }
                                // Scrolls back to the top so the restored form is visible.
                                scrollSearch.fullScroll(View.FOCUS_UP);
                            }
                        }
                    });
                    layoutSearches.addView(v);
                }
            } else {
                ((TextView) getView().findViewById(R.id.lblSearches)).setVisibility(View.GONE);
            }
        }

        // The area spinner is built in both modes, with the all-areas entry at index 0 and value
        // "0".
        Area a = new Area(getActivity());
        rows = new Vector();
        r = new Hashtable();
        areaPosition = 0;
        filters = new Hashtable();
        filters.put("orderby", "area");
        rows = a.select(filters);
        KeyValue[] areas = new KeyValue[rows.size() + 1];
        areas[0] = new KeyValue(getString(R.string.all_areas), "0");
        for (int i = 0; i < rows.size(); i++) {
            r = (Hashtable) rows.elementAt(i);
            areas[i + 1] = new KeyValue(r.get("area").toString(), r.get("areid").toString());
        }
        adapAreas = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, areas);
        adapAreas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiAreas.setAdapter(adapAreas);
        spiAreas.setSelection(areaPosition);

        ((Button) getView().findViewById(R.id.btnSearch)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before handing off the search.
                InputMethodManager inputManager = (InputMethodManager)getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(((EditText) getView().findViewById(R.id.EtKeyword)).getWindowToken(), 0);
                try {
                    HashMap<String, String> filters = new HashMap<>();
                    if(!onlyArea) {
                        filters.put("palabra_clave", txtKeyword.getText().toString());
                        // Each filter value is the KeyValue value at the spinner's selected
                        // position; the keys are "palabra_clave", "pais", "estado" and "area".
                        filters.put("pais", adapter.getItem(countries.getSelectedItemPosition()).getValue());
                        filters.put("estado", adapterState.getItem(spiState.getSelectedItemPosition()).getValue());
                    } else {
                        // Area-only mode has no keyword, country or state controls, so fixed
                        // values are sent: empty keyword, the user's country, and state "0".
                        filters.put("palabra_clave", "");
                        filters.put("pais", ((User.Pais).toString()));
                        filters.put("estado", "0");
                    }
                    filters.put("area", adapAreas.getItem(spiAreas.getSelectedItemPosition()).getValue());
                    ((MainActivity) getActivity()).searcher(filters);
                } catch(Exception e) { e.printStackTrace(); }
            }
        });

        ((Button) getView().findViewById(R.id.btnClear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // In area-only mode only the area is reset. The state spinner is not reset
                    // directly; it is rebuilt only if the country selection actually changes and
                    // fires the listener.
                    if(!onlyArea) {
                        txtKeyword.setText("");
                        countries.setSelection(countryPosition);
                    }
                    spiAreas.setSelection(areaPosition);

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });




    }

    /**
     * Queries the states of countryId. With more than one row, it lists all-states first and then
     * each state, and preselects the entry whose id matches estId. With one row or none, it offers
     * only the all-states entry at position 0.
     */
    private void loadEstadosSpinner () {
        KeyValue[] estados;
        int selection = 0;
        Estados e = new Estados(getActivity());
        rows = new Vector();
        rows = e.getEstadosByPais(countryId);
        if (rows.size() > 1) {
            estados = new KeyValue[rows.size() + 1];
            estados[0] = new KeyValue(getString(R.string.all_states), "0");
            Hashtable r = new Hashtable();
            for (int i = 0; i < rows.size(); i++) {
                r = (Hashtable) rows.elementAt(i);
                estados[i + 1] = new KeyValue(r.get("estado").toString(), r.get("estid").toString());
                if(estId.toString().equals(r.get("estid").toString())) {
                    selection = i + 1;
                }
            }
            adapterState = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, estados);
        } else {
            estados = new KeyValue[1];
            estados[0] = new KeyValue(getString(R.string.all_states), "0");
            adapterState = new ArrayAdapter<KeyValue>(getActivity(), android.R.layout.simple_spinner_item, estados);
        }
        adapterState.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiState.setAdapter(adapterState);
        spiState.setSelection(selection);
    }

    private void showToast (String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }


}
