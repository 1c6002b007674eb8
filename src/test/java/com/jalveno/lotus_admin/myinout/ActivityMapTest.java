/*
 * Drives the map screen the way the settings screen opens it and checks where its marker lands.
 * Each test opens activityMap from the start-for-result intent that the settings screen's View Map
 * button records. It then taps the map, searches or presses Done, and compares the marker, the
 * location field or the returned result. The setup borrowed from ActivitySettingsTest grants fine
 * location, turns both location providers on and empties the registered places, which the tests
 * configured with ShadowPlaces fill so that geocoding finds them.
 */
package com.jalveno.lotus_admin.myinout;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMapTest {

    private final ActivitySettingsTest device = new ActivitySettingsTest();

    @Before
    public void gpsOn() {
        device.gpsOn();
    }

    /** Opens the map screen from the settings screen's View Map button, as the app does. */
    private static activityMap openMap(int slot) {
        activitySettings settings = ActivitySettingsTest.open(slot);
        settings.findViewById(R.id.buttonViewMap).performClick();
        // Robolectric does not start the next activity itself, so the intent recorded by the
        // button is used to build the map screen by hand.
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(activityMap.class, intent).setup().get();
    }

    private static void assertAt(Marker marker, double lat, double lng) {
        // Coordinates are compared within 1e-9 degrees, far tighter than any real change of
        // position.
        assertEquals(lat, marker.getPosition().latitude, 1e-9);
        assertEquals(lng, marker.getPosition().longitude, 1e-9);
    }

    private static String field(Activity map) {
        return ((EditText) map.findViewById(R.id.editLocation)).getText().toString();
    }

    @Test
    public void opensOnTheSavedPointWithItsMarker() {
        Records.save(ActivitySettingsTest.HOME);
        activityMap map = openMap(1);

        // Slot 1 holds HOME, so the map opens on its point; a tap with no place registered leaves
        // the marker on that same point.
        assertAt(map.marker, 12.9716, 77.5946);
        assertEquals("Home Street", map.marker.getTitle());
        assertEquals("Home Street", field(map));
        map.findViewById(R.id.mapFragment).performClick();
        assertAt(map.marker, 12.9716, 77.5946);
    }

    @Test
    public void newLocationOpensOnTheLastKnownPointWithoutMarker() {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        activityMap map = openMap(0);

        // With no saved point the map starts without a marker. The tap puts one at the last known
        // network fix and, having no place name, fills the field with lat,lng and leaves the title
        // empty.
        assertNull(map.marker);
        map.findViewById(R.id.mapFragment).performClick();
        assertAt(map.marker, 48.8584, 2.2945);
        assertEquals("48.8584,2.2945", field(map));
        assertEquals("", map.marker.getTitle());
    }

    @Test
    public void withNoKnownPointItOpensOnTheFallback() {
        activityMap map = openMap(0);
        map.findViewById(R.id.mapFragment).performClick();
        // With no last known location at all, the tap falls back to 28.6448, 77.216721.
        assertAt(map.marker, 28.6448, 77.216721);
    }

    @Test
    @Config(shadows = ShadowPlaces.class)
    public void searchMovesCameraAndMarkerToThePlace() {
        ShadowPlaces.place("Lalbagh Botanical Garden, Bengaluru", 12.9507, 77.5848);
        Records.save(ActivitySettingsTest.HOME);
        activityMap map = openMap(1);

        ((EditText) map.findViewById(R.id.editLocation)).setText("Lalbagh");
        map.findViewById(R.id.btnGo).performClick();

        // The search text Lalbagh resolves through the registered place, so the marker and its
        // title both move to it.
        assertAt(map.marker, 12.9507, 77.5848);
        assertEquals("Lalbagh Botanical Garden, Bengaluru", map.marker.getTitle());
    }

    @Test
    @Config(shadows = ShadowPlaces.class)
    public void searchWithNoMatchSaysSoAndLeavesTheMap() {
        Records.save(ActivitySettingsTest.HOME);
        activityMap map = openMap(1);
        Marker before = map.marker;

        ((EditText) map.findViewById(R.id.editLocation)).setText("Nowhere");
        map.findViewById(R.id.btnGo).performClick();

        // Reference equality shows that the marker was not replaced at all.
        assertTrue(before == map.marker);
        assertEquals("Location not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchWithoutAGeocodingBackendLeavesTheMap() {
        Records.save(ActivitySettingsTest.HOME);
        activityMap map = openMap(1);
        Marker before = map.marker;

        ((EditText) map.findViewById(R.id.editLocation)).setText("Lalbagh");
        map.findViewById(R.id.btnGo).performClick();

        // Without ShadowPlaces in the config the search gets no geocoding result, and the marker
        // object stays the same.
        assertTrue(before == map.marker);
    }

    @Test
    @Config(shadows = ShadowPlaces.class)
    public void tapPlacesTheMarkerWithTheAddressAndDoneReturnsIt() {
        ShadowPlaces.place("Cubbon Park, Bengaluru", 12.9716, 77.5946);
        Records.save(ActivitySettingsTest.HOME);
        activityMap map = openMap(1);
        Marker saved = map.marker;

        map.findViewById(R.id.mapFragment).performClick();

        // The tap replaces the saved marker with a new one named after the place registered at
        // that point.
        assertTrue(saved != map.marker);
        assertEquals("Cubbon Park, Bengaluru", map.marker.getTitle());
        assertEquals("Cubbon Park, Bengaluru", field(map));
        map.findViewById(R.id.btnDone).performClick();
        assertTrue(map.isFinishing());
        // Done finishes the screen with a latlng bundle holding lat, lng and locname, which is the
        // result the settings screen receives.
        Bundle result = shadowOf(map).getResultIntent().getBundleExtra("latlng");
        assertEquals(12.9716, result.getDouble("lat"), 1e-9);
        assertEquals(77.5946, result.getDouble("lng"), 1e-9);
        assertEquals("Cubbon Park, Bengaluru", result.getString("locname"));
    }
}
