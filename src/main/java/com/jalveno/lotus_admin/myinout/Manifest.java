/*
 * Defines the app's custom MAP_RECEIVE permission name as a constant nested in
 * Manifest.permission.
 */
package com.jalveno.lotus_admin.myinout;

public final class Manifest
{
    public static final class permission
    {
        public static final String MAP_RECEIVE = "com.jalveno.lotus_admin.myinout.permission.MAP_RECEIVE";
    }
}
