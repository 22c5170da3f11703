/*
 * Shows a draggable map at the position from the intent and hands the last position back when the
 * user leaves. The fields start from the extras, setLocationValues updates them, and onBackPressed
 * sends them as the result.
 */
package com.jalsatec.users;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalsatec.users.fragments.MapFragment;
import com.jalsatec.users.tools.Utils;

/**
 * Lets the user move the marker of a draggable MapFragment. On leaving it returns
 * RESULT_CODE_UPDATE_LOCATION with the extras latitude, longitude and zoom.
 */
public class MapActivity extends AppCompatActivity {

    /**
     * The position to return; without a setLocationValues call it stays at the starting values.
     */
    private double latitude, longitude;
    private float zoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.map_location);
        }
        // Read on every creation, so after recreation the fields go back to the intent's values
        // and lose any position set before; missing extras give 0, 0 and Utils.MAP_ZOOM.
        Intent i = getIntent();
        latitude = i.getDoubleExtra("latitude", 0);
        longitude = i.getDoubleExtra("longitude", 0);
        zoom = i.getFloatExtra("zoom", Utils.MAP_ZOOM);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putDouble("latitude", latitude);
            args.putDouble("longitude", longitude);
            args.putFloat("zoom", zoom);
            args.putBoolean("draggable", true);
            MapFragment fragment = MapFragment.newInstance();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Up also ends here through onBackPressed, so both ways out report the location, and the
        // result is set before super finishes the activity.
        setResult(Utils.RESULT_CODE_UPDATE_LOCATION, new Intent().putExtra("latitude", latitude)
                .putExtra("longitude", longitude).putExtra("zoom", zoom));
        super.onBackPressed();
    }

    public void setLocationValues(Double latitude, Double longitude, float zoom) {
        // The Double parameters are unboxed, so a null argument throws NullPointerException.
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
    }
}
