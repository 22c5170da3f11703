/*
 * Fills a spinner from Paises rows ordered by "pais". Once a real country is chosen, it writes the
 * country to the user preferences and to User, then opens MainActivity and finishes. The button
 * handler checks the selection first, so nothing is saved and nothing opens until a valid choice
 * is made.
 */
package com.jalsatec.users;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalsatec.users.database.models.Paises;
import com.jalsatec.users.tools.ManagePreferences;

import java.util.Hashtable;
import java.util.Vector;

/**
 * First run: the user picks a country from the local "paises" table. It is stored as
 * GeneralPrefFragment stores it, then MainActivity opens.
 */
public class PreConfActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preconf);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.welcome);
        }

        // Raw Hashtable of query options; here it carries just the ordering column.
        Hashtable params = new Hashtable<>();
        params.put("orderby", "pais");
        Vector<?> rows = new Paises(this).select(params);
        // Position 0 is the "0" placeholder, so nothing is stored until a country is picked.
        KeyValue[] countries = new KeyValue[rows.size() + 1];
        countries[0] = new KeyValue(getString(R.string.select), "0");
        for (int i = 0; i < rows.size(); i++) {
            Hashtable row = (Hashtable) rows.elementAt(i);
            // Each row needs non-null "pais" and "paiid" values, because toString on a missing one
            // throws.
            countries[i + 1] = new KeyValue(row.get("pais").toString(), row.get("paiid").toString());
        }
        final Spinner spCountry = findViewById(R.id.spCountry);
        // The spinner shows KeyValue.toString, which is the country name.
        ArrayAdapter<KeyValue> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCountry.setAdapter(adapter);

        findViewById(R.id.btnPreconfOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyValue kv = (KeyValue) spCountry.getSelectedItem();
                // Rejects both an empty selection and the placeholder entry.
                if (kv == null || kv.getValue().equals("0")) {
                    Toast.makeText(PreConfActivity.this, R.string.error_select_item, Toast.LENGTH_SHORT).show();
                    return;
                }
                SharedPreferences.Editor editor = ManagePreferences.getUserPreferences(PreConfActivity.this).edit();
                editor.putString("paiid", kv.getValue());
                editor.putString("pais", kv.getSpinnerText());
                // commit writes synchronously, so the country is stored before MainActivity
                // starts.
                editor.commit();
                // Integer.valueOf throws NumberFormatException if the chosen paiid is not numeric.
                User.setPais(Integer.valueOf(kv.getValue()));
                startActivity(new Intent(PreConfActivity.this, MainActivity.class));
                // Finishing removes this screen, so Back from MainActivity does not return to it.
                finish();
            }
        });
    }
}
