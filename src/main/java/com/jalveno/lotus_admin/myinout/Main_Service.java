/*
 * Runs as a sticky background service that tracks per-location alerts. Each location is stored as
 * a ';'-terminated "Key:value" string under "Location<n>" in the "MyAppData" preferences. The
 * service keeps arrived locations in an in-memory schedule and drives two AlarmManager alarms: a
 * GPS poll that broadcasts to GPSAlarmBroadCastReceiver, and an alarm that starts Timer_Service
 * when the earliest queued alert falls due. On start it rebuilds the schedule from stored statuses
 * and arms a one-shot Timer for the first GPS alarm. After that, local broadcasts drive it:
 * "location_update" feeds fresh statuses into ShowAlertStatus, and "timer_update" either fires the
 * armed alert through RunAlarm or, for schedule 99, reactivates completed locations. ScheduleList
 * and ScheduledLocationID are shared state, and only one Timer_Service alarm is pending at a time,
 * tracked by ScheduledLocationID.
 */
package com.jalveno.lotus_admin.myinout;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class Main_Service extends Service {

    // one-shot timer that triggers the first GPS activation
    private Timer timer;
    /**
     * Incremented only inside the timer task's log line, so it counts how often the one-shot timer
     * has fired in this instance.
     */
    public int counter = 0;

    /**
     * Delay in milliseconds before the next GPS alarm fires; ShowAlertStatus recomputes it from
     * the nearest distance, and the receiver resets it to 1000 ms when no GPS fix arrived or after
     * the default alert.
     */
    long minGPSTime = 1000;//(1000) 1000 = 1 Seconds
    private Timer alertTimer;
    private TimerTask timerTask;

    double maxSpeed = 200; //KM/HR
    /**
     * Converts maxSpeed to metres per millisecond: 200 * 1000 / 3600000 ≈ 0.0556, so covering 1 km
     * at that speed takes 18000 ms.
     */
    double maxSpeedperMilliSecInMeter = (maxSpeed*1000) / (60*60*1000);
    private Ringtone ringtone;
    AlertData alertData = new AlertData();
    ArrayList<AlertData> alertDataList = new ArrayList<>();
    /**
     * Pending alerts for arrived locations, plus the default entry with LocationId 99; held only
     * in memory and rebuilt from preferences by onStartCommand.
     */
    ArrayList<SchData> ScheduleList = new ArrayList<>();
    /**
     * LocationId whose Timer_Service alarm is currently armed, or 0 when none; ScheduleAlert skips
     * rearming the same id, and RunAlarm reads it to know which location fired.
     */
    Integer ScheduledLocationID = 0;
    Integer LocationsONCount = 0;
    Integer PreviousLocationsONCount= 0;
    Integer MAX_ALLOWED_LocationCount = 9;
    Integer tTimerCount = 0;
    Integer GPSINCount = 0;
    /**
     * Set while ShowAlertStatus runs; a call that finds it true returns without doing anything.
     */
    Boolean IsHalted = false;
    long oldTime = 0;

    /**
     * Only logs; the system creates the service through the no-argument constructor.
     */
    public Main_Service(Context applicationContext) {
        super();
        Log.i("HERE", "here I am!");
    }

    public Main_Service() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is used only through start
        // commands.
        return null;
    }

    @Override
    public void onCreate() {

        // Both actions arrive through LocalBroadcastManager, so only senders inside this process
        // reach the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("location_update");
        filter.addAction("timer_update");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * Dispatches the two local broadcasts: a location update carries the latest per-location
     * statuses, and a timer update reports that a scheduled wait elapsed.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("item" , "Receiving Broadcast");
            ArrayList<AlertData> Alertlist = new ArrayList<>();
            String action = intent.getAction();
            if (action.equals("location_update")) {
                Log.v("item", "BroadcastReceiver - location_update received ");
                // Unchecked cast: the extra must have been put as an ArrayList of AlertData,
                // otherwise the cast throws ClassCastException.
                Alertlist = (ArrayList<AlertData>) intent.getSerializableExtra("Arrived");
                String IsGPSSignalReceived = (String) intent.getSerializableExtra("IsGPSSignalReceived");

                // Only a received fix with a list updates statuses; otherwise the GPS alarm is
                // rearmed one second ahead so polling retries quickly.
                if( IsGPSSignalReceived.equals("Yes") && Alertlist!=null){
                    Log.v("item", "BroadcastReceiver - location_update AlertList is not null ");
                    ShowAlertStatus(Alertlist ,false);
                }else{
                    Log.v("item", "BroadcastReceiver - location_update AlertList null - No GPS Singals received ");
                    minGPSTime=1*1000;
                    ActivateGPSService();
                }
            } else {
                if (action.equals("timer_update")) {
                    // intent can contain anydata
                    String TimePassed = intent.getStringExtra("TimePassed");
                    String strSchedulerId = intent.getStringExtra("ScheduleId");
                    Log.v("item", "Received TimePassed:" + TimePassed);
                    Log.v("item", "Received ScheduleId:" + strSchedulerId);
                    appendLog("item:Received TimePassed:"+TimePassed);
                    appendLog("item:Received ScheduleId:"+strSchedulerId);
                    // Only "Yes" acts and any other value is just logged; the ScheduleId extra
                    // must be numeric for parseInt.
                    if(TimePassed.equals("Yes")){
                        Integer ScheduleId = Integer.parseInt(strSchedulerId);
                        // 99 is the default alert: it reactivates completed locations, then
                        // restarts GPS polling after one second.
                        if(ScheduleId == 99){
                            RevertStatus();
                            minGPSTime=1*1000;
                            ActivateGPSService();

                        }else if(ScheduleId > 0){
                            // Any other positive id fires the alert, but RunAlarm works from
                            // ScheduledLocationID rather than the id received here.
                            RunAlarm();
                        }
                    }
                }
            }
        }
    };

    /**
     * Restores the schedule from stored statuses with IsRestoreCall true, so stored arrival times
     * and minGPSTime are kept, then arms the one-shot timer. START_STICKY asks the system to
     * recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        ArrayList<AlertData> ALL_LOCATIONS = LoadAllAlerts();
        ShowAlertStatus(ALL_LOCATIONS,true);
        startTimer();
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first stops local broadcasts from reaching a destroyed service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        Log.i("EXIT", "ondestroy!");
        // An explicit broadcast to RestartMainServiceBroadcastReceiver is sent on every destroy.
        Intent broadcastIntent = new Intent(this, RestartMainServiceBroadcastReceiver.class);
        sendBroadcast(broadcastIntent);
        // Cancels a still-pending one-shot timer so its task cannot run after destroy.
        stoptimertask();
    }


    /**
     * Starts a one-shot timer that activates the GPS service after minGPSTime
     */
    public void startTimer() {
        // a timer from an earlier start command is cancelled, so its thread ends
        stoptimertask();
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer to run once after minGPSTime
        timer.schedule(timerTask, minGPSTime);
    }

    /**
     * Creates the task that logs the counter and activates the GPS service
     */
    public void initializeTimerTask() {
        // Runs on the Timer's own background thread, not the main thread.
        timerTask = new TimerTask() {
            public void run() {
                Log.v("item" ,"in timer ++++  "+ (counter++));
                // Arms the first GPS alarm using whatever minGPSTime holds when the task runs.
                ActivateGPSService();

            }
        };
    }

    /**
     * Cancelling discards any scheduled task and ends the timer thread; setting the field to null
     * lets repeated calls see that nothing is left to stop.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }



    /**
     * For each alert, it writes the alert's Status into the stored location string, queues fresh
     * "Arrived" locations with their due time, and tracks the smallest "Away" distance for GPS
     * polling. With IsRestoreCall false, the arrival time is stamped as now and saved, and
     * minGPSTime is recomputed. With true, the stored ArrivalTime is read back, and only overdue
     * arrivals are saved here.
     */
    private void ShowAlertStatus(ArrayList<AlertData> AlertList , Boolean IsRestoreCall) {

        Log.v("item" ,"ShowAlertStatus started") ;
        if(IsHalted==true){
            return;
        }else{
            IsHalted =true;
        }

        SharedPreferences settings = getSharedPreferences("MyAppData",Context.MODE_PRIVATE);
        String LocKeyValues = "";
        String LocStatus = "";
        Integer iLocationId = 0;
        long now = 0;
        String CurStatus = "";
        String UpdatedLocString ="";
        SchData mySchData = new SchData();
        AlertData myAlertData = new AlertData();

        // Starts at Double.MAX_VALUE so any parsed distance replaces it; if no "Away" status is
        // seen, it stays there and minGPSTime clamps to the 5-minute maximum.
        Double LastCovDistance = Double.MAX_VALUE;
        Boolean IsGPSRequired = false;

        Log.v("item" ,"ShowAlertStatus started LocList size"  + AlertList.size());

        for (int ii = 1; ii <= AlertList.size(); ii++) {
            //get alert data
            myAlertData = AlertList.get(ii - 1);
            iLocationId = myAlertData.LocationId;
            // Location strings are keyed by LocationId; a missing key gives an empty string, and
            // the replacements below leave it empty.
            LocKeyValues = settings.getString("Location" + iLocationId, "");
            LocStatus = myAlertData.Status;
            //replace status with new status
            String OldStatus ="Status:" + GetKeyValueFromString(LocKeyValues , "Status:","");
            Log.v("Replace status after :", LocKeyValues);
            // String.replace swaps every occurrence of the old "Status:<value>" text; reading the
            // old value first lets the length change, e.g. "Status:Away 2.5 km" becomes
            // "Status:Arrived".
            LocKeyValues = LocKeyValues.replace(OldStatus,"Status:"+LocStatus);
            Log.v("Replace status after :", LocKeyValues);

            String OldArrivalTime ="ArrivalTime:" + GetKeyValueFromString(LocKeyValues,"ArrivalTime:","");
            if(IsRestoreCall==false){
                now = System.currentTimeMillis();
                //replace arrival time with new time
                LocKeyValues = LocKeyValues.replace(OldArrivalTime, "ArrivalTime:"+now);
                SavePreferences("Location"+iLocationId, LocKeyValues);
            }else{
                // A missing ArrivalTime reads as 0 through the "0" default.
                now = Long.parseLong(GetKeyValueFromString(LocKeyValues,"ArrivalTime:","0"));
            }


            // Arrivals already in ScheduleList are not queued a second time.
            if (LocStatus.equals("Arrived") && IsExistsInSchedule(myAlertData.LocationId)==false) {
                mySchData = new SchData();
                mySchData.LocationId = myAlertData.LocationId;
                mySchData.LocationName = myAlertData.LocationName;
                mySchData.ArrivedAt = now;

                // AlertTime holds hours and minutes separated by ':'; an empty value leaves
                // AlertTime 0, so WhenToAlert equals ArrivedAt.
                String TempAutoOutTime = GetKeyValueFromString(LocKeyValues,"AlertTime:","");
                mySchData.AlertTime = 0;
                if(TempAutoOutTime.equals("")==false){
                    // Hours are read from index 0 up to the first ':', and minutes from after it.
                    // Example: 1 h and 30 min give (1*60 + 30) * 60 * 1000 = 5400000 ms.
                    String TempStr = TempAutoOutTime.substring(0,TempAutoOutTime.indexOf(":"));
                    long TempH = Long.parseLong(TempStr);
                    TempStr = TempAutoOutTime.substring(TempAutoOutTime.indexOf(":")+1);
                    long TempM = Long.parseLong(TempStr);
                    TempM = (TempH*60) + TempM;
                    TempM = (TempM * 60); // Secs
                    mySchData.AlertTime = 1000 * TempM; //Milliss
                }
                mySchData.WhenToAlert = mySchData.ArrivedAt + mySchData.AlertTime;
                // Arrivals already due by more than 2 seconds are saved as Completed instead of
                // queued, so no alert is raised for them.
                if(mySchData.WhenToAlert <  System.currentTimeMillis() -2000)
                {
                    //setleeway for after autoin duration reached , leeway is 2sec
                    //reset status to completed
                    CurStatus ="Status:" + GetKeyValueFromString(LocKeyValues,"Status:","");
                    Log.v("Replace status after :", LocKeyValues);
                    UpdatedLocString = LocKeyValues.replace(CurStatus,"Status:Completed");
                    SavePreferences("Location"+iLocationId, UpdatedLocString);
                }else{
                    // Queued entries are armed afterwards through GetFirstSchdule and
                    // ScheduleAlert.
                    ScheduleList.add(mySchData);
                }

            } else {
                // Any status other than a newly queued "Arrived" keeps GPS polling on, including
                // an "Arrived" entry that is already in the schedule.
                IsGPSRequired=true;
                if(LocStatus.contains("Away")) {
                    double dblDistance = 0.00;
                    // Parses "Away <n> km" or "Away <n> meters"; km values become whole metres,
                    // e.g. "Away 1.2345 km" gives 1234. Other "Away" text keeps 0, which then
                    // becomes the minimum and clamps polling to 3 s.
                    if (LocStatus.contains("km")) {
                        dblDistance = Double.parseDouble(LocStatus.replace("Away ", "").replace(" km", ""));
                        dblDistance = (int)(dblDistance*1000);
                    }else if(LocStatus.contains("meters")){
                        dblDistance = Double.parseDouble(LocStatus.replace("Away ", "").replace(" meters", ""));
                    }


                    if (dblDistance < LastCovDistance) {
                        LastCovDistance = dblDistance;
                    }
                }
            }
        }

        // Only the entry with the earliest WhenToAlert is armed; ScheduleAlert returns early if
        // that entry is already the armed one.
        if(ScheduleList.size() >0){
            ScheduleAlert(GetFirstSchdule(ScheduleList));
        }

        //set the gps polling time based on the last
        //covered distance from QueuedLocation
        if(IsRestoreCall == false) {
            // Half the time needed to cover the nearest distance at maxSpeed: 1000 m / 0.0556 m/ms
            // = 18000 ms, halved to 9000 ms. Clamped to 3 s–5 min; Double.MAX_VALUE casts to
            // Long.MAX_VALUE and ends at 300000.
            minGPSTime = (long) (LastCovDistance / maxSpeedperMilliSecInMeter / 2);
            if (minGPSTime > 300000) {
                minGPSTime = 300000; //<- 5min maximum GPS data Intervel
            } else if (minGPSTime < 3000) {
                minGPSTime = 3000;//<- 3sec minimum GPS data Intervel
            }
        }
        IsHalted=false;
        // When every alert is a newly queued arrival, no GPS alarm is armed from here.
        if(IsGPSRequired == true) {
            ActivateGPSService();
        }

        appendLog("Completing ShowAlert Status");
    }

    /**
     * Arms, replaces or cancels the GPS poll, which broadcasts to GPSAlarmBroadCastReceiver after
     * minGPSTime. The stored LocationCount decides whether any location exists, and the stored
     * IsAppRunning flag tells whether an alarm may be pending.
     */
    private void ActivateGPSService(){
        Log.v("item" ,"ActivateGPSService started") ;
        SharedPreferences settings = getSharedPreferences("MyAppData",Context.MODE_PRIVATE);
        String IsrunningFlag = settings.getString("IsAppRunning", "NO");
        String LocationCount = settings.getString("LocationCount", "");
        // An absent count is treated as no locations.
        if(LocationCount.equals("") ){
            LocationsONCount = 0;
        }else{
            LocationsONCount = Integer.parseInt(LocationCount);
        }


        Intent intent = new Intent(this, GPSAlarmBroadCastReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
        // cancel and each new set act on one single alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Log.v("item" ,"ActivateGPSService : " + IsrunningFlag + LocationsONCount) ;
        if(LocationsONCount>0){
            if (IsrunningFlag.equals("YES")){
                alarmManager.cancel(pendingIntent);
            }

            //change IsRunning Flag
            SavePreferences("IsAppRunning","YES");
            Log.v("item" ,"ActivateGPSService b4 version check : ") ;
            // setExactAndAllowWhileIdle (API 23+) can fire during Doze; setExact (API 19+) keeps
            // exact timing since plain set became inexact from API 19; below that, set is exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +  minGPSTime, pendingIntent);
                Log.v("item" ,"ActivateGPSService version 23 above : ") ;
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +  minGPSTime, pendingIntent);
                Log.v("item" ,"ActivateGPSService version 19 above : ") ;
            } else {
                Log.v("item" ,"ActivateGPSService version else  : ") ;
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +  minGPSTime, pendingIntent);
            }
        }else{
            //cancel alarm
            if (IsrunningFlag.equals("YES")){
                alarmManager.cancel(pendingIntent);
            }

            //mark app as not running when nothing is scheduled
            if(ScheduleList.size()<=0) {
                // The running flag stays "YES" while arrivals are still queued, even with no GPS
                // alarm armed.
                SavePreferences("IsAppRunning","NO");
            }
        }
        Log.v("item" ,"ActivateGPSService ended") ;
    }

    /**
     * Returns the text between Key and the next ';'. For Msg "A:1;Status:Arrived;" and Key
     * "Status:", cutting one character past the key start leaves "tatus:Arrived;", and substring
     * from Key.length()-1 = 6 to the ';' at 13 gives "Arrived". The value must end with ';'; an
     * empty or missing value yields null for default "Null", otherwise the default.
     */
    private String GetKeyValueFromString(String Msg,String Key,String defaultvalue){
        String  ReturnValue ="";

        if (Msg.contains(Key)) {
            Msg = Msg.substring(Msg.indexOf(Key) + 1);
            ReturnValue = Msg.substring(Key.length()-1, Msg.indexOf(";"));
        }

        if (ReturnValue.equals("")) {
            if (defaultvalue.equals("Null") || defaultvalue==null) {
                ReturnValue = null;
            }else{
                if (defaultvalue.isEmpty()==true) {
                    ReturnValue = "";
                }else{
                    ReturnValue = defaultvalue;
                }
            }
        }

        return ReturnValue;
    }


    /**
     * Returns the LocationId with the smallest WhenToAlert, keeping the first on ties because the
     * comparison is strict; an empty list returns 0, which ScheduleAlert ignores.
     */
    private Integer GetFirstSchdule(ArrayList<SchData> List){
        long offset = Long.MAX_VALUE;
        Integer pos = 0;
        SchData mySchData = new SchData();
        for (int ii = 1; ii <= List.size(); ii++) {
            mySchData = List.get(ii - 1);

            if ((mySchData.WhenToAlert < offset)) {
                offset = mySchData.WhenToAlert;
                pos = mySchData.LocationId;
            }

        }

        return pos;
    }


    /**
     * commit writes synchronously and blocks until the value is stored, so a following read sees
     * it.
     */
    private void SavePreferences(String key, String value){
        SharedPreferences sharedPreferences = getSharedPreferences("MyAppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor .commit();
    }

    /**
     * One pending alert. Times are epoch milliseconds, and WhenToAlert = ArrivedAt + AlertTime.
     * LocationId 99 is reserved for the default alert.
     */
    public class SchData{
        int LocationId;
        String LocationName;
        long ArrivedAt;
        /**
         * Milliseconds to wait after arrival: taken from the location's AlertTime, or for the
         * default alert the span until the next 00:03 or 12:03.
         */
        long AlertTime;
        long WhenToAlert;
    }

    /**
     * Linear search by LocationId that stops at the first match.
     */
    private boolean IsExistsInSchedule(int LocationId){
        SchData mySchData = new SchData();
        boolean IsExist = false;
        for (int ii = 1; ii <= ScheduleList.size(); ii++) {
            mySchData = ScheduleList.get(ii - 1);
            if((mySchData.LocationId==LocationId)){
                IsExist = true;
                break;
            }
        }
        return IsExist;
    }


    /**
     * Arms Timer_Service for the given LocationId at its remaining wait. It returns without change
     * for id 0, an empty schedule or the id already armed, and acts only when the id is found in
     * ScheduleList.
     */
    private void ScheduleAlert(Integer LocatioId) {
        if(ScheduledLocationID == LocatioId || LocatioId ==0 || ScheduleList.size() <= 0){
            return;
        }else {

            boolean isWorking = false;
            SchData mySchData = new SchData();
            for (int ii = 1; ii <= ScheduleList.size(); ii++) {
                mySchData = ScheduleList.get(ii - 1);
                if ((mySchData.LocationId == LocatioId) ) {

                    //if Service already running then Stop
                    Intent TimeIntent = new Intent("com.jalveno.lotus_admin.myinout.Timer_Service.class");
                    // FLAG_NO_CREATE returns null instead of creating one, so this only tests
                    // whether a broadcast PendingIntent for that action already exists.
                    PendingIntent servicePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, TimeIntent, PendingIntent.FLAG_NO_CREATE);
                    isWorking = (servicePendingIntent != null);

                    if (isWorking) {
                        Log.v("item", "Timer service exists");
                        TimeIntent = new Intent(getApplicationContext(), Timer_Service.class);
                        servicePendingIntent = PendingIntent.getService(getApplicationContext(), 0, TimeIntent, 0);
                        AlarmManager alarmManager11 = (AlarmManager) getSystemService(ALARM_SERVICE);
                        // Cancels any Timer_Service alarm set with request code 0.
                        alarmManager11.cancel(servicePendingIntent);
                        Log.v("item", "Timer service cancelling..");

                    }

                    long now1 = System.currentTimeMillis();
                    // The remaining wait is AlertTime minus the time since arrival. Example: a 10
                    // min AlertTime with arrival 4 min ago gives 600000 - 240000 = 360000 ms.
                    long offset = mySchData.AlertTime - (now1 - mySchData.ArrivedAt);

                    Intent intent = new Intent(getApplicationContext(), Timer_Service.class);
                    intent.putExtra("Scheduled LocationId", Integer.toString(LocatioId));
                    // Same request code and target as the cancel above. FLAG_UPDATE_CURRENT
                    // replaces the extra, and setting the alarm again replaces an earlier one, so
                    // at most one Timer_Service alarm is pending.
                    PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                    Log.v("item", "Schedule" + mySchData.LocationId + ":" + mySchData.ArrivedAt);
                    Log.v("item", "Scheduled LocationId" + Integer.toString(LocatioId));
                    Log.v("item", "Trigger in No.of Milli:" + offset);
                    // An overdue entry still fires, 2 seconds from now.
                    if (offset <= 0) {
                        // if Negative offset
                        offset = 2000; //wakes up after 2 seconds
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + offset, pendingIntent);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + offset, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + offset, pendingIntent);
                    }


                    // Recorded so that RunAlarm knows which location fired and a repeat call for
                    // this id is skipped.
                    ScheduledLocationID = mySchData.LocationId;
                    break;
                }
            }
        }
    }


    /**
     * Handles a fired Timer_Service alarm for ScheduledLocationID. It marks the location
     * Completed, opens activityAlert with its settings, removes it from the schedule, refreshes
     * the default alert and arms the next earliest entry. Nothing happens while no location, or
     * only the default alert, is armed.
     */
    private void RunAlarm(){

        Log.v("item" ,"Staring RunAlarm :" + ScheduleList.size());
        if(ScheduledLocationID == 0 || ScheduledLocationID == 99 || ScheduledLocationID==null){
            return;
        }
        SharedPreferences settings = getSharedPreferences("MyAppData",Context.MODE_PRIVATE);
        String LocSettings = settings.getString("Location"+ScheduledLocationID,"");
        String GeneralSettings = settings.getString("General","");
        // General settings fall back to alarm mode "1", volume "50" and duration "60" when absent.
        String str_AlarmMode = GetKeyValueFromString(GeneralSettings,"AlarmMode:","1");
        String str_RingVolume = GetKeyValueFromString(GeneralSettings,"RingVolume:","50");
        String str_RingDuration = GetKeyValueFromString(GeneralSettings,"RingDuration:","60");
        String LocationName = GetKeyValueFromString(LocSettings,"LocationName:","");
        String Ringtone = GetKeyValueFromString(LocSettings,"Ringtone:","DEFAULT");
        String AutoOutTime = GetKeyValueFromString(LocSettings,"AlertTime:","");
        String latitude = GetKeyValueFromString(LocSettings,"latitude:","");
        String longitude = GetKeyValueFromString(LocSettings,"longitude:","");
        String Message = "You have reached your destination '" + LocationName +"'!";
        // With no wait or "00:00" the message reports arrival; any other AlertTime reports that
        // the wait after arrival ended.
        if (AutoOutTime.equals("")||AutoOutTime.equals("00:00")){
            Message = "You have reached your destination '" + LocationName +"'!";
        } else{
            Message = "Time up after your arrival to '" + LocationName +"'!";
        }

        //reset status to completed
        String OldStatus ="Status:" + GetKeyValueFromString(LocSettings,"Status:","");
        Log.v("Replace status after :", LocSettings);
        LocSettings = LocSettings.replace(OldStatus,"Status:Completed");
        Log.v("Replace status after :", LocSettings);
        // Saved before the activity starts, so LoadAllAlerts skips this location from now on.
        SavePreferences("Location"+ScheduledLocationID, LocSettings);

        Intent alertIntent = new Intent(this,activityAlert.class);
        Bundle alertInfo = new Bundle();
        alertInfo.putString("Ringtone", Ringtone);
        alertInfo.putString("LocName", LocationName);
        alertInfo.putString("Msg", Message);
        alertInfo.putString("AlarmMode",str_AlarmMode);
        alertInfo.putString("RingVolume",str_RingVolume);
        alertInfo.putString("RingDuration",str_RingDuration);
        alertInfo.putString("latitude",latitude);
        alertInfo.putString("longitude",longitude);
        alertIntent.putExtra("AlertInfo",alertInfo);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context;
        // EXCLUDE_FROM_RECENTS keeps the alert out of the recent-apps list.
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(alertIntent);
        Log.v("item" ,"Staring RunAlarm Showing Dialog :" + ScheduleList.size());

        RemovefromSchedule(ScheduledLocationID);
        // Recomputes the default entry's due time from the current hour, adding the entry if
        // absent.
        AddDefaultAlert(0);
        // Marks nothing as armed until ScheduleAlert records the next entry.
        ScheduledLocationID = 0;
        if(ScheduleList.size() >0){
            ScheduleAlert(GetFirstSchdule(ScheduleList));
        }
        Log.v("item" ,"Completed RunAlarm" + ScheduleList.size());



    }


    /**
     * Removes the first entry with this LocationId; an absent id leaves the list unchanged.
     */
    private void RemovefromSchedule(int LocationId ){
        int iIndex = -1;
        if(ScheduleList.size() >0) {
            for (int ii = 1; ii <= ScheduleList.size(); ii++) {
                if (ScheduleList.get(ii - 1).LocationId == LocationId) {
                    iIndex = ii -1;
                    break;
                }
            }
        }

        if(iIndex != -1){
            ScheduleList.remove(iIndex);
        }

    }

    /**
     * Puts the LocationId 99 entry into ScheduleList, due at 12:03 today when hourofDay is before
     * noon and at 00:03 tomorrow otherwise. A 0 argument is replaced by the current hour. Only the
     * list changes; the alarm is armed when ScheduleAlert picks this entry.
     */
    private void AddDefaultAlert(int hourofDay ){
        Log.v("item" ,"Staring AddDefaultAlert :" + ScheduleList.size());

        appendLog("Inside AddDefaultAlert");
        if(hourofDay ==0){
            Calendar calendar = Calendar.getInstance();
            hourofDay = calendar.get(Calendar.HOUR_OF_DAY);
        }

        Calendar calendar = Calendar.getInstance();
        long now1 = System.currentTimeMillis();
        if (hourofDay < 12) {
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 3);
            calendar.set(Calendar.SECOND, 0);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 3);
            calendar.set(Calendar.SECOND, 0);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }


        // Example: at 09:00 the target is 12:03, giving 10980000 ms; at 15:00 the target is 00:03
        // next day, giving 32580000 ms (9 h 3 min).
        long offset = calendar.getTimeInMillis() - now1;
        SchData mySchData = new SchData();
        boolean IsDefaultAlertExists = false;
        for (int ii = 1; ii <= ScheduleList.size(); ii++) {
            mySchData = ScheduleList.get(ii - 1);
            Log.v("item" ,"Default Alert:" + mySchData.LocationId + "Alert Time: " + mySchData.AlertTime);
            // An existing default entry is updated in place, so the list keeps a single 99 entry.
            if((mySchData.LocationId==99)){
                mySchData.ArrivedAt = now1;
                mySchData.AlertTime =  offset;
                mySchData.WhenToAlert = mySchData.ArrivedAt + mySchData.AlertTime;
                IsDefaultAlertExists = true;
                break;
            }
        }

        if(IsDefaultAlertExists == false) {
            mySchData = new SchData();
            mySchData.LocationId = 99;
            mySchData.LocationName = "DefaultAlert";
            mySchData.ArrivedAt = now1;
            mySchData.AlertTime = offset;
            mySchData.WhenToAlert = mySchData.ArrivedAt + mySchData.AlertTime;
            ScheduleList.add(mySchData);
        }

        Log.v("item" ,"before close AddDefaultAlert :" + ScheduleList.size());
    }

    /**
     * Runs when the default alert fires. For each stored location whose status holds "Completed"
     * or "Next run on", it clears the status if today is one of its ScheduleDays, or else sets
     * "Next run on dd/MMM" for the next listed day. It then re-adds the default alert for 00:03
     * tomorrow, since 23 is past noon, and clears ScheduledLocationID.
     */
    private void RevertStatus(){

        Log.v("item" , "Starting Revert Status") ;
        SharedPreferences settings = getSharedPreferences("MyAppData",Context.MODE_PRIVATE);
        String LocationCount = settings.getString("LocationCount", "");
        Integer NoofLocations =0;
        if(LocationCount.equals("") ){
            NoofLocations = 0;
        }else{
            NoofLocations = Integer.parseInt(LocationCount);
            Calendar calendar1 = Calendar.getInstance();
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching the digits
            // looked up in ScheduleDays.
            int dayOfWeek = calendar1.get(Calendar.DAY_OF_WEEK);//DAY_OF_WEEK
            int HourofDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            for(int i =1; i<= NoofLocations; i++) {
                String LocString = settings.getString("Location" + i, "");

                String Status = GetKeyValueFromString(LocString,"Status:","");

                String OldStatus ="Status:" + GetKeyValueFromString(LocString,"Status:","");
                String ScheduleDays = GetKeyValueFromString(LocString,"ScheduleDays:","XXXXXXX");
                if (Status.contains("Completed") ||  Status.contains("Next run on")) {
                    String str1;
                    Log.v("item" , "Scheduled days:" + ScheduleDays) ;
                    str1 = GetKeyValueFromString(LocString,"ArrivalTime:","");
                    long now = 0;
                    if (str1.equals("") == false) {
                        now = Long.parseLong(str1);
                    }

                    Calendar calendar = Calendar.getInstance();
                    Log.v("item", "ArrivalTime:" + now);
                    // A missing ArrivalTime leaves the calendar at now, so the hour check below
                    // compares the current hour on both sides.
                    if (now > 0) {
                        calendar.setTimeInMillis(now);
                    }
                    // Skip if ArrivalTime is AM and now is PM
                    if((calendar.get(Calendar.HOUR_OF_DAY) >= 12 ) || (HourofDay <12)) {
                        int next_DayOfWeek =0;
                        // Today is looked up as a digit in ScheduleDays; a match clears the status
                        // so the location becomes active again.
                        if ((ScheduleDays.contains(String.valueOf(dayOfWeek)) == false) ) {

                            // Doubling the string lets the search wrap past Saturday. Example:
                            // ScheduleDays "X2X4XXX" on Thursday (5) gives "XXXX2X4XXX" from index
                            // 4; removing "X" leaves "24", so the next run is day 2, Monday.
                            str1 = ScheduleDays+ScheduleDays;
                            str1 = str1.substring(dayOfWeek-1);
                            //for repeat
                            str1 = str1.replace("X","");
                            // No digit left means no scheduled day at all, and the status is
                            // cleared.
                            if(str1.length() >0) {
                                next_DayOfWeek = Integer.parseInt(str1.substring(0, 1));
                            }else{
                                next_DayOfWeek =0;
                            }

                            if(next_DayOfWeek >0) {
                                calendar1 = Calendar.getInstance();
                                if (next_DayOfWeek >= dayOfWeek) {
                                    calendar1.add(Calendar.DAY_OF_MONTH, next_DayOfWeek - dayOfWeek);
                                } else {
                                    // Wraps into next week: Monday (2) from Thursday (5) is 7 + (2
                                    // - 5) = 4 days ahead.
                                    calendar1.add(Calendar.DAY_OF_MONTH, 7 + (next_DayOfWeek - dayOfWeek));
                                }
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM");
                                Status = "Next run on " + dateFormat.format(calendar1.getTime());
                            }else{
                                Status = "";
                            }
                        }else{
                            Status = "";
                        }

                        // Saved only when the hour check passed; otherwise the status stays as it
                        // was.
                        LocString = LocString.replace(OldStatus,"Status:"+Status);
                        Log.v("item" ,"Replace status after :" + LocString );
                        SavePreferences("Location"+i, LocString);
                    }

                }
            }


        }

        AddDefaultAlert(23);
        ScheduledLocationID = 0;
    }


    /**
     * Builds an AlertData for each stored location 1..LocationCount whose IsAutoIN is "ON" and
     * whose status is neither "Completed" nor contains "Next run"; latitude, longitude and
     * CovDistance default to 0 when absent.
     */
    private ArrayList<AlertData> LoadAllAlerts()
    {
        SharedPreferences settings = getSharedPreferences("MyAppData",Context.MODE_PRIVATE);
        String LocationCount = settings.getString("LocationCount", "");
        Integer NoofLocations =0;
        String IsAutoIn = "";
        AlertData myAlertdata = new AlertData();
        ArrayList<AlertData> ALL_LOCATIONS = new ArrayList<>();
        if(LocationCount.equals("") ){
            NoofLocations = 0;
        }else{
            NoofLocations = Integer.parseInt(LocationCount);
            for(int i =1; i<= NoofLocations; i++) {
                String LocString = settings.getString("Location" + i, "");
                Log.v("item" , "Loc Count"  + LocString);
                //Complete Location - Skip
                if(!((GetKeyValueFromString(LocString,"Status:","").equals("Completed")))&& !(GetKeyValueFromString(LocString,"Status:","").contains("Next run"))) {
                    IsAutoIn = GetKeyValueFromString(LocString,"IsAutoIN:","");
                    if (IsAutoIn.equals("ON")) {
                        myAlertdata = new AlertData();
                        myAlertdata.LocationId = i;
                        myAlertdata.LocationName =  GetKeyValueFromString(LocString,"LocationName:","");

                        myAlertdata.Status = "";
                        myAlertdata.Status =  GetKeyValueFromString(LocString,"Status:","");

                        myAlertdata.Mylatitude = 0;
                        String str1 =  GetKeyValueFromString(LocString,"latitude:","");
                        if(str1.equals("")==false) {
                            myAlertdata.Mylatitude = Double.parseDouble(str1);
                        }

                        myAlertdata.Mylongitude = 0;
                        str1 =  GetKeyValueFromString(LocString,"longitude:","");
                        if(str1.equals("")==false) {
                            myAlertdata.Mylongitude = Double.parseDouble(str1);
                        }

                        myAlertdata.DIST_IN_METER = 0;
                        str1 =  GetKeyValueFromString(LocString,"CovDistance:","");
                        if(str1.equals("")==false) {
                            myAlertdata.DIST_IN_METER = Double.parseDouble(str1);
                        }
                        str1 =  GetKeyValueFromString(LocString,"IsAutoIN:","");
                        // IsON ends true for every entry added, since only "ON" entries reach this
                        // point.
                        if(str1.equals("ON")) {
                            myAlertdata.IsON = true;
                        }else {
                            myAlertdata.IsON = false;
                        }

                        ALL_LOCATIONS.add(myAlertdata);
                    }
                }
            }

        }

        return ALL_LOCATIONS;
    }

    // logging to file is disabled
    private void appendLog(String text)
    {
    }



}
