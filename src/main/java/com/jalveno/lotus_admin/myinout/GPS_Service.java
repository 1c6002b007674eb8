/*
 * Started service that takes one location fix and measures how far it is from each active alert
 * saved in SharedPreferences. It sends the updated list as a local "location_update" broadcast.
 * onCreate loads the alerts into AlertList, arms a two-minute no-signal timer and registers one
 * listener with the GPS and network providers. GPS fixes are processed at once; a network fix less
 * accurate than 200 m is held back until 30 s have passed since the first held-back fix.
 * processlocation broadcasts, unregisters the listener and stops the service, while the timer task
 * instead broadcasts an empty list with IsGPSSignalReceived "No".
 */
package com.jalveno.lotus_admin.myinout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GPS_Service extends Service
{

    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Both values are passed to requestLocationUpdates: updates at most every 1000 ms, and a
     * distance of 0 applies no movement filter.
     */
    long minGPSTime=1000L /* 1 seconds*/;
    /**
     * Longest time, in fix-time milliseconds, that inaccurate network fixes are held back waiting
     * for a GPS fix.
     */
    long WaitTimeGPSSignal=30000L; /* 30 secs*/
    float minGPSDistanace=0f;
    double curLatitude,curLongitude;
    double Mylatitude,Mylongitude;
    double DIST_IN_METER;
    double maxSpeed=200000, maxSpeedperMilliSecInMeter=maxSpeed*1000/3600000;
    int LocationCount;
    /**
     * Starts at 0, so the first processlocation call always passes the 5 s send gate.
     */
    long LastGPSDataSentAt=0;
    /**
     * Fix time of the first held-back inaccurate network fix; 0 means no wait is pending, and it
     * is reset to 0 whenever a fix is processed.
     */
    long FirstNetLocationTime=0;
    /**
     * Filled once in onCreate; processlocation mutates each entry's Status and then puts this same
     * list into the broadcast.
     */
    ArrayList<AlertData> AlertList = new ArrayList<AlertData>();
    long oldTime=0;
    /**
     * One-shot timer that fires the no-signal task after two minutes unless onDestroy cancels it
     * first.
     */
    private Timer timer;
    private TimerTask timerTask;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate()
    {
        Log.v("item", "GPS Service Started");
        // Alerts are loaded before the listener is registered so the first fix already has a list
        // to measure. The timer is armed before registration so the fallback still runs if no
        // provider is enabled or registration fails.
        LoadAllAlerts();
        startTimer();
        geoLocation();
    }

    @Override
    public void onDestroy()
    {
        Log.v("item","GPS Service Ended");
        // Cancels the pending no-signal task so it cannot broadcast after the service has stopped.
        stoptimertask();
        super.onDestroy();
    }

    //Start--------------------------------------------Regular Location Monitoring--------------------------------------------
    public void geoLocation() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.v("item", "onLocationChanged event trigger");

                // Stored before filtering, so a held-back fix still replaces the coordinates that
                // a later processlocation call will use.
                curLatitude = location.getLatitude();
                curLongitude = location.getLongitude();

                float CurAccuracy = location.getAccuracy();
                String CurProvider = location.getProvider();

                // Example chain: a network fix at time 0 with accuracy 500 records 0… but a stored
                // 0 counts as "none pending", so the next inaccurate fix records its own time. A
                // later fix with accuracy 500 taken 31000 ms after the recorded time fails the
                // 30000 ms check and is processed. Any network fix with accuracy of 200 or less is
                // processed at once.
                if(CurProvider.equals("gps")){
                    Log.v("item", "processlocation GPS Provider signal received");
                    Log.v("item", "processlocation GPS Provider accuracy:"+CurAccuracy);
                    // A GPS fix ends any pending network wait.
                    FirstNetLocationTime=0;
                    processlocation();
                }else if(CurAccuracy > 200 && (FirstNetLocationTime <= 0 || (location.getTime() - FirstNetLocationTime < WaitTimeGPSSignal ))){
                    //Inaccurate network fix: wait up to WaitTimeGPSSignal for a better signal before processing it.
                    Log.v("item","FirstNetLocationTime b4:"+FirstNetLocationTime);
                    // Only the first held-back fix starts the wait; later ones keep the original
                    // start time.
                    if(FirstNetLocationTime==0)
                        FirstNetLocationTime=location.getTime();
                    Log.v("item","FirstNetLocationTime afrt:"+FirstNetLocationTime);
                    Log.v("item", "FirstNetLocationTime Net accuracy:" + CurAccuracy);
                    return;
                } else {
                    Log.v("item", "processlocation by net loc diff:" + (location.getTime() - FirstNetLocationTime));
                    Log.v("item", "FirstNetLocationTime Net accuracy:" + CurAccuracy);
                    // Clearing the wait time lets the next inaccurate network fix start a fresh 30
                    // s wait.
                    FirstNetLocationTime=0;
                    processlocation();
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        };
        try {
            // The two checks are independent, so the same listener can be registered with both
            // providers. If neither provider is enabled nothing is registered and only the timer
            // ends the service.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, minGPSTime, minGPSDistanace, locationListener);
            } if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, minGPSTime, minGPSDistanace, locationListener);
            }
        } catch (Exception ex) {
            // Failures such as a SecurityException from requestLocationUpdates are printed and
            // swallowed, and the service then waits for the timer.
            ex.printStackTrace();
        }
    }

    /**
     * Spherical law of cosines: the central angle in degrees times 60 gives nautical miles, and
     * times 1.1515 gives statute miles. "K" converts to kilometres and "N" to nautical miles.
     * Example: points one degree of latitude apart give 69.09 miles, about 111.19 km.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Clamps rounding just above 1 so that acos does not return NaN when both points are the
        // same.
        dist = Math.acos(Math.min(1.0, dist));
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        // Reference comparison; it matches because processlocation passes the literal "K", and
        // equal string literals are one interned object.
        if (unit == "K") {
            dist = dist * 1.609344;
        } else if (unit == "N") {
            dist = dist * 0.8684;
        }
        return Math.abs(dist);
    }

    private double deg2rad(double deg) {
        return Math.toRadians(deg);
    }

    private double rad2deg(double rad) {
        return Math.toDegrees(rad);
    }
    //End--------------------------------------------Regular Location Monitoring--------------------------------------------

    private void LoadPreferences() {
        // Zeroed first so that a missing latitude or longitude key leaves 0 rather than an earlier
        // value.
        Mylatitude=0;
        Mylongitude=0;
        DIST_IN_METER=0;

        SharedPreferences SP = getSharedPreferences("MyAppData", Context.MODE_PRIVATE);
        String CovDistanceStr = SP.getString("CovDistance", "");
        String slatitude = SP.getString("latitude", null);
        String slongitude = SP.getString("longitude", null);

        if(slatitude != null) {
            Mylatitude = Double.parseDouble(slatitude);
        }

        if(slongitude != null){
            Mylongitude = Double.parseDouble(slongitude);
        }

        if(CovDistanceStr!=null)
            DIST_IN_METER=Double.parseDouble(CovDistanceStr);
    }

    private void LoadAllAlerts() {
        // Records are stored as Location1..LocationN, with N held as a string under LocationCount;
        // each record is a run of "Key:value;" pairs.
        SharedPreferences SP = getSharedPreferences("MyAppData", Context.MODE_PRIVATE);

        String StrLocationCount = SP.getString("LocationCount", "");
        // A missing or empty count loads no alerts, and AlertList stays empty.
        if (StrLocationCount.equals("")) {
            LocationCount=0;
        } else {
            LocationCount = Integer.parseInt(StrLocationCount);
            Log.v("item", "Loc Count GPS going false part:"+LocationCount);
            // Ids are 1-based to match the key suffix and are kept as LocationId.
            for(int i=1;i<=LocationCount;i++){
                String DataString = SP.getString("Location"+ i, "");
                Log.v("item", "Loc Count" + DataString);
                String StrStatus=GetKeyValueFromString(DataString,"Status:","");
                // Records whose status is Arrived, Completed or contains "Next run" are skipped;
                // of the rest, only those with IsAutoIN set to ON are loaded.
                if(StrStatus.equals("Arrived") || StrStatus.equals("Completed") || StrStatus.contains("Next run")){

                } else {
                    String strISON = GetKeyValueFromString(DataString, "IsAutoIN:", "");
                    if (strISON.equals("ON")) {
                        AlertData AD = new AlertData();
                        AD.LocationId=i;
                        AD.LocationName=GetKeyValueFromString(DataString,"LocationName:","");
                        AD.Status=GetKeyValueFromString(DataString,"Status:","");

                        //Mylatitude
                        double Mylatitude=0;
                        String mylat=GetKeyValueFromString(DataString,"latitude:","");
                        // A missing latitude, longitude or CovDistance value leaves 0.
                        if(!mylat.equals(""))
                            Mylatitude = Double.parseDouble(mylat);
                        AD.Mylatitude=Mylatitude;

                        //Mylongitude
                        double Mylongitude=0;
                        String mylong=GetKeyValueFromString(DataString,"longitude:","");
                        if(!mylong.equals(""))
                            Mylongitude = Double.parseDouble(mylong);
                        AD.Mylongitude=Mylongitude;

                        //DIST_IN_METER
                        double CovDistance=0;
                        String strCovDistance=GetKeyValueFromString(DataString,"CovDistance:","");
                        if(!strCovDistance.equals(""))
                            CovDistance = Double.parseDouble(strCovDistance);
                        AD.DIST_IN_METER=CovDistance;

                        // Only records already checked for IsAutoIN ON reach here, so IsON always
                        // ends up true.
                        if(GetKeyValueFromString(DataString,"IsAutoIN:","").equals("ON"))
                            AD.IsON=true;
                        else
                            AD.IsON=false;

                        AlertList.add(AD);
                    }
                }
            }
        }
    }

    /**
     * Returns the text between the key and the next ";" after it. Example:
     * "LocationName:Home;Status:Away;" with "Status:" finds index 18 and cuts from 19, leaving
     * "tatus:Away;". It then takes characters 6 to 10, which gives "Away". An empty value returns
     * the default, except that a default of "Null" returns null.
     */
    private String GetKeyValueFromString(String AlertString,String KeyPrefix,String DefaultValue){
        int StartIndex = AlertString.indexOf(KeyPrefix)+1;
        AlertString = AlertString.substring(StartIndex);
        AlertString=AlertString.substring(KeyPrefix.length()-1,AlertString.indexOf(";"));
        String returnval=DefaultValue;
        if(!AlertString.equals("")){
            returnval=AlertString;
        } else if (DefaultValue.equals("Null") || DefaultValue==null) {
            returnval=null;
        } else if(DefaultValue.isEmpty()){
            returnval="";
        }
        return returnval;
    }

    private void startTimer() {
        //set a new Timer
        timer = new Timer();
        //initialize the TimerTask's job
        initializeTimerTask();
        // Scheduled once for 120000 ms, not repeating.
        timer.schedule(timerTask, 2*60*1000);
    }

    /**
     * Creates the task that reports a missing GPS signal and stops the service.
     */
    private void initializeTimerTask() {
        timerTask = new TimerTask() {
            // Runs on the Timer's own thread, not the main thread.
            public void run() {
                //No GPS Signal received.
                Log.v("item", "Sending Broadcast No GPS Signal received yet");
                Intent intent = new Intent();
                ArrayList<AlertData> arrived=new ArrayList<AlertData>();
                if (locationManager != null) {
                    // Unregistering stops any further fixes from reaching processlocation after
                    // the no-signal report.
                    locationManager.removeUpdates(locationListener);
                    locationManager = null;
                }
                intent.setAction("location_update");
                // An empty list tells receivers that no alert data came with this update.
                intent.putExtra("Arrived", arrived);
                intent.putExtra("IsGPSSignalReceived","No");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                // stopSelf leads to onDestroy, which cancels the timer.
                stopSelf();
            }
        };
    }

    /**
     * Example: alert radius 100 m and measured 0.35 km gives 350 m, which is over the radius and
     * under 1000. floor(350/100)*100 gives "Away 300 meters". A measured 47.8 m gives "Away 40
     * meters", and 2.46 km gives "Away 2.5 km".
     */
    private void processlocation(){
        Log.v("item", "processlocation started");
        for(int i=1;i<=AlertList.size();i++) {
            AlertData AD = AlertList.get(i - 1);

            double DIST_IN_KM;
            double DIST_IN_METER;

            DIST_IN_KM=distance(AD.Mylatitude, AD.Mylongitude, curLatitude, curLongitude, "K");
            DIST_IN_METER=DIST_IN_KM*1000;

            // With a radius of 0 (missing CovDistance), an alert is Arrived only when the two
            // positions coincide.
            if(DIST_IN_METER<=AD.DIST_IN_METER){
                AD.Status="Arrived";
            } else {
                String ProximityDistance="";
                if(DIST_IN_METER<1000) {
                    ProximityDistance = "";
                    if(DIST_IN_METER<10){
                        ProximityDistance = String.valueOf((int)Math.floor(DIST_IN_METER))+" meters";
                    } else if(DIST_IN_METER<100){
                        ProximityDistance = String.valueOf(((int)Math.floor(DIST_IN_METER/10))*10)+" meters";
                    } else if(DIST_IN_METER<1000){
                        ProximityDistance = String.valueOf(((int)Math.floor(DIST_IN_METER/100))*100)+" meters";
                    } else {
                        ProximityDistance = "";
                    }
                } else {
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma.
                    ProximityDistance = String.format("%.1f",DIST_IN_KM) + " km";
                }
                AD.Status="Away "+ProximityDistance;
            }
        }

        // Once a broadcast is sent the service stops, so each start of the service delivers at
        // most one list.
        if (System.currentTimeMillis() - LastGPSDataSentAt > 5000) {
            Log.v("item", "processlocation Sending Broadcast");
            LastGPSDataSentAt = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("location_update");
            intent.putExtra("IsGPSSignalReceived","Yes");
            // The full list is sent under "Arrived", including entries marked Away.
            intent.putExtra("Arrived", AlertList);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            // The no-signal task may already have removed the updates and cleared the manager.
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
                locationManager = null;
            }
            stopSelf();
        }
    }

    private void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            // cancel discards the scheduled task; nulling the field makes a second call do
            // nothing.
            timer.cancel();
            timer = null;
        }
    }
}
