/*
 * Holds one location alert as GPS_Service builds it: same-package code sets the fields directly
 * and other code reads them through the getters. GPS_Service rewrites Status on each processed fix
 * and broadcasts the whole list.
 */
package com.jalveno.lotus_admin.myinout;

public class AlertData {
        int LocationId;
        String LocationName;
        double Mylatitude,Mylongitude;
        /**
         * Compared in processlocation against the measured distance in metres; a fix at or within
         * this value marks the alert Arrived.
         */
        double DIST_IN_METER;
        boolean IsON;
        String Status;

        public int getLocationId(){
                return LocationId;
        }

        public String getLocationName(){
                return LocationName;
        }

        public double getMylatitude(){
                return Mylatitude;
        }

        public double getMylongitude(){
                return Mylongitude;
        }

        public double getDIST_IN_METER(){
                return DIST_IN_METER;
        }

        public boolean isON(){
                return IsON;
        }

        public String getStatus(){
                return Status;
        }
}
