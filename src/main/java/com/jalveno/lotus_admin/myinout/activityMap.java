/*
 * Lets the user pick a location on a map and returns it to the caller. The "latlng" bundle extra
 * supplies a starting latitude, longitude, name and app mode. A zero coordinate makes the map
 * start from the device's last known location with no marker. Once the map is ready, tapping it or
 * searching a name with Go places a marker whose position and title become the chosen location.
 * Done returns these in a "latlng" bundle with RESULT_OK, and an ad banner is loaded unless the
 * mode is "Premium", in which case the banner view is removed.
 */
package com.jalveno.lotus_admin.myinout;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

public class activityMap extends AppCompatActivity
        implements  OnMapReadyCallback {
    /**
     * Null until onMapReady; goToLocationZoom dereferences it, so camera moves and searches need
     * the map to be ready first.
     */
    GoogleMap mGoogleMap;
    Button btnGo;
    Button btnDone;
    Double MapLatitude;
    Double MapLongitude;
    /**
     * Holds the currently chosen marker; each new placement removes the previous one first, and
     * btnDone reads its position and title.
     */
    Marker marker;
    String LocationName;
    /**
     * False when the start point came from the device location, which stops goToLocationZoom from
     * drawing a marker.
     */
    Boolean IsExstingLocation;
    AdView mAdView;
    Location mLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        Bundle b = getIntent().getBundleExtra("latlng");
        // getDouble returns 0.0 for a missing key, which the zero check below treats as having no
        // stored location.
        MapLatitude = b.getDouble("lat");
        MapLongitude = b.getDouble("lng");
        LocationName = b.getString("locname");
        String AppMode = b.getString("AppMode");
        // LocationName must be non-null here; an empty name leaves the search box as it is.
        if (!LocationName.equals("")) {
            EditText etLocation = (EditText) findViewById(R.id.editLocation);
            etLocation.setText(LocationName);
            etLocation.setSelectAllOnFocus(true);
            etLocation.setSelection(0);
        }
        IsExstingLocation = true;
        // no stored location: fall back to the device's current location
        if (MapLatitude == null || MapLongitude == null || MapLatitude == 0 || MapLongitude == 0) {
            LatLng latlng = GetCurrentLocation();
            MapLatitude = latlng.latitude;
            MapLongitude = latlng.longitude;
            IsExstingLocation = false;
        }
        // initMap only requests the map asynchronously; all camera and marker work waits for
        // onMapReady.
        if (googleServicesAvailable()) {
            initMap();
        } else {
            Toast.makeText(this, "Google services unavailable", Toast.LENGTH_LONG).show();
        }
        btnGo = (Button) findViewById(R.id.btnGo);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etLocation = (EditText) findViewById(R.id.editLocation);
                String locationName = etLocation.getText().toString();
                Log.v("item", "Go Search btn clicked :" + locationName);
                try {
                    // Geocoder I/O failures reach the catch below and show a toast; the no-match
                    // case is handled inside GoToGeoLocation.
                    GoToGeoLocation(locationName);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(activityMap.this, "Location search failed", Toast.LENGTH_LONG).show();
                }
            }
        });
        btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no marker chosen, Done still returns RESULT_OK with 0.0, 0.0 and a null
                // name.
                String LocationName = null;
                double Latitude = 0.0;
                double Longitude = 0.0;
                Intent returnIntent = new Intent();
                if (marker != null) {
                    Latitude = marker.getPosition().latitude;
                    Longitude = marker.getPosition().longitude;
                    LocationName = marker.getTitle();
                }
                Bundle b = new Bundle();
                b.putDouble("lat", Latitude);
                b.putDouble("lng", Longitude);
                b.putString("locname", LocationName);
                returnIntent.putExtra("latlng", b);
                setResult(RESULT_OK, returnIntent);
                // Returns to the caller with the result set just before.
                finish();
            }
        });
        mAdView = findViewById(R.id.adViewOnMapFooter);
        // AppMode must be non-null; any value other than "Premium" shows ads.
        if (!AppMode.equals("Premium")) {
            //controll Add banner here:
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            //remove the AdView from layout:
            RelativeLayout ll = (RelativeLayout) findViewById(R.id.map_footer);
            removeAdView(mAdView, ll);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpTopx(0, 50));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ll.setLayoutParams(params);
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns true only on SUCCESS. A resolvable problem shows the Play services fix dialog and
     * any other problem shows a toast; both return false, so the map is never initialized.
     */
    private boolean googleServicesAvailable() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int isAvailable = api.isGooglePlayServicesAvailable(this);
        if (isAvailable == ConnectionResult.SUCCESS) {
            return true;
        } else if (api.isUserResolvableError(isAvailable)) {
            Dialog dialog = api.getErrorDialog(this, isAvailable, 0);
            dialog.show();
        } else {
            Toast.makeText(this, "Cant connect to play services", Toast.LENGTH_LONG).show();
        }
        return false;

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // Centres on the start point at zoom 15 before the permission check, so this happens even
        // without location permission.
        goToLocationZoom(MapLatitude, MapLongitude, 15, LocationName);
        // Without either location permission the method stops here, leaving the my-location layer,
        // the zoom controls and tap-to-place unset.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mGoogleMap.setMyLocationEnabled(true);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        mGoogleMap.setOnMapClickListener(
                new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        if (marker != null) {
                            marker.remove();
                        }
                        //get full address of this latlong
                        String strAddress = "";
                        // Reverse geocoding asks for one result. If the lookup fails or finds
                        // nothing, strAddress stays empty and the box shows raw coordinates, e.g.
                        // "12.5,45.25".
                        Geocoder geocoder = new Geocoder(getBaseContext());
                        List<Address> addresses = null;
                        try {
                            addresses = geocoder.getFromLocation(point.latitude, point.longitude, 1);
                            if (addresses != null && !addresses.isEmpty()) {
                                Address returnedAddress = addresses.get(0);
                                strAddress = returnedAddress.getAddressLine(0);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Drawable PlaceIcon = getResources().getDrawable(R.drawable.ic_map_marker_icon);
                        BitmapDescriptor markerIcon = getMarkerIconFromDrawable(PlaceIcon);
                        MarkerOptions options = new MarkerOptions();
                        options.position(new LatLng(point.latitude, point.longitude));
                        options.title(strAddress);
                        options.snippet("I am here").icon(markerIcon);
                        // The title is the first address line, possibly empty, and Done returns it
                        // as the location name.
                        marker = mGoogleMap.addMarker(options);
                        EditText etLocation = (EditText) findViewById(R.id.editLocation);
                        if(!strAddress.equals("")) {
                            etLocation.setText(strAddress);
                        }else{
                            etLocation.setText(point.latitude+","+point.longitude);
                        }
                    }
                }
        );

    }

    private void initMap() {
        // The fragment is found by id in the layout set in onCreate; getMapAsync later calls
        // onMapReady with the map.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(this);
    }

    /**
     * Always moves the camera and removes any existing marker, but adds a new one only when
     * IsExstingLocation is true. Only onCreate sets that flag, so after a start from the device
     * location a search just moves the view.
     */
    private void goToLocationZoom(double lat, double lng, float zoom, String locname) {
        LatLng ll = new LatLng(lat, lng);
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(ll, zoom);
        mGoogleMap.moveCamera(update);
        if (marker != null) marker.remove();
        if (IsExstingLocation) {
            Drawable PlaceIcon = getResources().getDrawable(R.drawable.ic_map_marker_icon);
            BitmapDescriptor markerIcon = getMarkerIconFromDrawable(PlaceIcon);
            MarkerOptions options = new MarkerOptions().position(ll).title(locname).snippet("I am here").icon(markerIcon);
            marker = mGoogleMap.addMarker(options);
        }
    }

    /**
     * Uses the first match from the geocoder; the marker title is the first address line. With no
     * match the map stays as it is.
     */
    private void GoToGeoLocation(String locname) throws IOException {
        Geocoder geocoder = new Geocoder(this);
        List<Address> addresses;
        addresses = geocoder.getFromLocationName(locname, 1);
        if (addresses == null || addresses.isEmpty()) {
            Toast.makeText(this, "Location not found", Toast.LENGTH_LONG).show();
            return;
        }
        Address address = addresses.get(0);
        String NewLocname = address.getLocality();
        NewLocname = address.getAddressLine(0);
        double Lat = address.getLatitude();
        double Lng = address.getLongitude();
        goToLocationZoom(Lat, Lng, 15, NewLocname);
    }

    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        // Draws the drawable at its intrinsic size onto a new ARGB bitmap, because the marker icon
        // is built from a bitmap; createBitmap needs a positive width and height.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
    /**
     * Only detaches the banner from the footer; onCreate then replaces the footer's layout params.
     */
    protected void removeAdView(AdView mAdView, RelativeLayout adContainer) {
        adContainer.removeView(mAdView);
    }
    /**
     * Looks the view up by id anywhere in the window and detaches it from its parent; an id that
     * is not found does nothing.
     */
    protected void removeAdView(int adViewId) {
        View view = getWindow().getDecorView().findViewById(adViewId);
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
            parent.invalidate();
        }
    }
    private LatLng GetCurrentLocation() {
        LatLng latLng;
        Location location;
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Prefers the network provider when it is enabled and otherwise uses GPS without checking
        // whether GPS is enabled.
        String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        try {
            location = locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            // without location permission there is no last known fix
            location = null;
        }
        // Fixed fallback coordinate, returned whenever there is no last known fix.
        latLng = new LatLng(28.6448, 77.216721);
        if (location != null) {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        }
        return latLng;
    }
    /**
     * Returns dps * scale rounded to the nearest int, e.g. scale 1.5 and dps 50 give 75; scale 0
     * gives 0.
     */
    private int dpTopx(float scale,int dps) {
        return (int) (dps*scale+.5f);
    }
}
