package com.jalveno.lotus_admin.myinout;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder for these tests: the host has no backend for place names, and its own
 * stand-in answers per Geocoder instance while the map screen makes a new one per lookup.
 */
@Implements(Geocoder.class)
public class ShadowPlaces {
    static final List<Address> places = new ArrayList<>();

    static Address place(String line, double lat, double lng) {
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, line);
        address.setLatitude(lat);
        address.setLongitude(lng);
        places.add(address);
        return address;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        List<Address> found = new ArrayList<>();
        for (Address address : places) {
            if (address.getAddressLine(0).startsWith(name)) {
                found.add(address);
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        List<Address> found = new ArrayList<>();
        for (Address address : places) {
            if (address.getLatitude() == lat && address.getLongitude() == lng) {
                found.add(address);
            }
        }
        return found;
    }
}
