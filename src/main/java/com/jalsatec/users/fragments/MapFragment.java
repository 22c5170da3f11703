/*
 * Shows a single marker on a Google map at the position and zoom given in the fragment arguments
 * and, when the draggable argument is true, reports marker moves and zoom changes back to
 * MapActivity. onActivityCreated reads the arguments and asks the child SupportMapFragment for the
 * map, and onMapReady then places the marker and animates the camera. The drag and camera-idle
 * listeners keep latitude, longitude and zoom current and send all three to setLocationValues each
 * time.
 */
package com.jalsatec.users.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalsatec.users.MapActivity;
import com.jalsatec.users.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraIdleListener {

    /**
     * Last known marker position and zoom; every report sends all three, so a zoom change also
     * resends the current position and a drag resends the current zoom.
     */
    private Double latitude, longitude;
    private float zoom;
    private GoogleMap myMap;
    private boolean draggable = false;

    public MapFragment() {

    }

    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments bundle is required here; missing keys read as 0.0, 0 or false, so without
        // coordinates the marker is placed at latitude 0, longitude 0.
        Bundle bundle = getArguments();
        this.latitude = bundle.getDouble("latitude");
        this.longitude = bundle.getDouble("longitude");
        this.zoom = bundle.getFloat("zoom");
        this.draggable = bundle.getBoolean("draggable");
        // The map is a SupportMapFragment nested in this fragment's layout, so it is found through
        // the child manager; getMapAsync later calls onMapReady on this fragment.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {

        LatLng coords = new LatLng(latitude, longitude);

        if (map != null) {
            this.myMap = map;
            this.myMap.setOnMarkerDragListener(this);
            this.myMap.setOnCameraIdleListener(this);
            // One marker is added at the argument position, and dragging is enabled only when the
            // draggable argument was true.
            this.myMap.addMarker(new MarkerOptions()
                    .position(coords)
                    .draggable(this.draggable));
            this.myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coords, this.zoom));
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // With draggable false the marker cannot be moved, and this check also keeps the activity
        // from being called.
        if (this.draggable) {
            this.latitude = marker.getPosition().latitude;
            this.longitude = marker.getPosition().longitude;
            ((MapActivity) getActivity()).setLocationValues(this.latitude, this.longitude, this.zoom);
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onCameraIdle() {
        // Camera idle also fires after the initial animateCamera ends, so a draggable map reports
        // its starting position and zoom once it has loaded.
        if (this.draggable) {
            this.zoom = this.myMap.getCameraPosition().zoom;
            ((MapActivity) getActivity()).setLocationValues(this.latitude, this.longitude, this.zoom);
        }
    }
}
