/*
 * Shows the user's saved location alerts as rows on the main screen and hands off to a settings
 * screen when a row or menu item is tapped. The rows are redrawn from shared preferences on resume
 * and every 15 seconds while the screen is in the foreground. Each alert is stored as a
 * "key:value;" string under "Location"+j, with the count under "LocationCount", and
 * GetKeyValueFromString pulls fields out of it. onCreate reads the app mode, shows or drops the
 * banner ad, asks for permissions and a battery exemption, sets up billing, and starts the
 * background service if it is not running. Billing callbacks and the buy menu item change the
 * stored mode to "Premium", which later launches use to skip ads.
 */
package com.jalveno.lotus_admin.myinout;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own billing handler, so the BillingProcessor built in onCreate calls back into
 * onProductPurchased, onPurchaseHistoryRestored, onBillingError and onBillingInitialized here.
 */
public class MainActivity extends AppCompatActivity  implements BillingProcessor.IBillingHandler{

    private static final String TAG = "MainActivity";

    /**
     * Drives the periodic redraw. It is created in onResume, and removed and set to null in
     * onPause and onDestroy, so no redraw is posted while the screen is not in the foreground.
     */
    private Handler handler;
    /**
     * Instance made here to get its class, which names the service in mServiceIntent and in the
     * running-service check.
     */
    private Main_Service myMainService;
    /**
     * The same intent starts the service in onCreate and stops it in onActivityResult and
     * onDestroy, so all three refer to one service class.
     */
    Intent mServiceIntent;
    Context ctx;

    AlertData alertData = new AlertData();
    ArrayList<AlertData> alertList = new ArrayList<AlertData>();

    /**
     * Created and initialized in onCreate and released in onDestroy. It must be non-null before
     * onActivityResult, which passes every result to it first.
     */
    BillingProcessor bp;
    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Subscription id used by every subscription test and by the purchase request.
     */
    String PRODUCT_ID = "geotimer_premium1yr";
    /**
     * Holds the stored "App Mode" value, or "AdBased" when none is stored. The billing paths set
     * it to "Premium", and it is passed to both settings screens as "AppMode".
     */
    String UserAppMode;

    /**
     * True while the how-to-use video row (view id 991) is in the list, so the redraw knows to
     * remove it once alerts exist.
     */
    Boolean IsVideoVisible = false;
    AdView mAdView;
    /**
     * LocationsONCount is rebuilt on each redraw. MAX_ALLOWED_LocationCount is the highest row id
     * the cleanup loop looks for when alerts are removed.
     */
    Integer LocationsONCount = 0, MAX_ALLOWED_LocationCount = 9, num = 0 ;
    long starttime = 0;
    Double curLatitude, curLongitude;
    String curLocationName;
    /**
     * Starts true so the first onResume draws the list. onActivityResult sets it again when a
     * settings screen reports changes.
     */
    boolean AnyChangesMadeInSettings = true;
    SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss a");

    @Override
    protected void onResume() {
        super.onResume();
        appendLog("on resume event...");

        // Redraws at once only after creation or a reported change; otherwise the timed runnable
        // does the next redraw one second later.
        if (AnyChangesMadeInSettings) {
            AnyChangesMadeInSettings = false;
            DisplayAddedAlerts();
        }

        if (handler == null)
            handler = new Handler();

        // Posts the first tick 1 s after resume; the runnable then reposts itself every 15 s.
        handler.postDelayed(runnable,1000);
    }

    @Override
    protected void onDestroy() {
        // Removing callbacks before dropping the handler keeps the self-reposting runnable from
        // running after the activity is gone.
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler = null;
        }

        if (bp != null) {
            bp.release();
        }

        Log.v("item", "onDestroy triggered");
        appendLog("onDestroy triggered");

        stopService(mServiceIntent);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Get App Mode
        UserAppMode = getAppUserMode();
        //Setup the Ads
        mAdView = (AdView) findViewById(R.id.adViewMain);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.v("item", " AdView onAdLoaded initiated");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.v("item", " AdView onAdFailedToLoad initiated");
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Log.v("item", " AdView onAdOpened initiated");
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                Log.v("item", " AdView onAdLeftApplication initiated");
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the user is about to return
                // to the app after tapping on an ad.
                Log.v("item", " AdView onAdClosed initiated");
            }
        });

        // The ad choice uses the mode read from preferences before the billing checks further
        // down. A subscription first found during this onCreate therefore hides ads only from the
        // next launch on.
        if (!UserAppMode.equals("Premium")) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        } else {
            // For premium users the banner is taken out of the footer, and the footer's height is
            // set to 0 while it stays pinned to the bottom of the parent.
            RelativeLayout rl = (RelativeLayout)findViewById(R.id.footer);
            removeAdView(mAdView, rl);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rl.setLayoutParams(params);
        }

        // Runtime permission requests and the battery optimization check exist only from API 23
        // (Android 6.0).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.SYSTEM_ALERT_WINDOW
            };

            // Requests all four together when any one is missing, since hasPermissions stops at
            // the first one not granted.
            if (!hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
            }
        }

        // Opens the system prompt to exempt the app from battery optimization only when it is not
        // already exempt, so users who granted it are not asked again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }


        // The activity passes itself as the handler, so purchase and error callbacks arrive on the
        // methods below.
        bp = new BillingProcessor(this, base64EncodedPublicKey, this);
        bp.initialize();
        // Refreshes owned purchases and marks the mode Premium when a subscription record exists.
        // It only upgrades and never resets the mode to ad-based.
        checkIfUserIsSusbcribed();

        SharedPreferences sharedPreferences = getSharedPreferences("MyAppData", Context.MODE_PRIVATE);
        String Appmode = sharedPreferences.getString("App Mode", "");
        // A second check against the processor's subscription state, skipped when the mode is
        // already Premium. It also only upgrades the stored mode.
        if (!Appmode.equals("Premium")) {
            Boolean subscribedAlready = bp.isSubscribed(PRODUCT_ID) ;
            if (subscribedAlready) {
                SavePreferences("App Mode" , "Premium");
                UserAppMode = "Premium";
                Log.v("item",  "Subscription Saved!");
            }
        }

        // getCtx returns this field, so it must be assigned before the next two lines use it.
        ctx = this;
        myMainService = new Main_Service(getCtx());
        mServiceIntent = new Intent(getCtx(), myMainService.getClass());

        // Starts the service only when no running service of that class is found, so reopening the
        // activity does not issue a second start.
        if (!isMyServiceRunning(myMainService.getClass())) {
            Log.v("item", "Main Service : Starting on Create event");
            startService(mServiceIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.addAlarm:
                // Id 0 tells the settings screen to add a new alert; row taps pass the row number,
                // 1 and up, instead.
                activitySettings( 0); //Indicates adding a new alert
                return true;
            case R.id.setting:
                activityAddnlSettings();
                return true;
            case R.id.share_app:
                ShareThisApp();
                return true;
            case R.id.rate_app:
                ShowRateDialog(MainActivity.this);
                return true;
            case R.id.use_app:
                PlayHowToUseAppVidebyIntent(MainActivity.this);
                return true;
            case R.id.buy_product:
                BuyProduct();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void activitySettings(int SelectedId) {
        Intent intent = new Intent(MainActivity.this, activitySettings.class);
        intent.putExtra("SelectedLocationId",  SelectedId);
        intent.putExtra("AppMode",  UserAppMode);
        // Both settings screens use request code 456, which onActivityResult handles the same way.
        startActivityForResult(intent, 456);
    }

    private void activityAddnlSettings() {
        Intent intent = new Intent(MainActivity.this, activityAddnlSettings.class);
        intent.putExtra("AppMode",  UserAppMode);
        startActivityForResult(intent, 456);
    }

    private void ShareThisApp(){
        // ACTION_SEND with text/plain lets the user pick any app that accepts plain text.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "I suggest this app for you : https://play.google.com/store/apps/details?id=com.jalveno.lotus_admin.MyInOut");
        startActivity(sharingIntent);
    }

    /**
     * Static, so it needs only a context; the context is checked for null inside the click handler
     * before it is used.
     */
    private static void ShowRateDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rate Geo Timer")
                .setMessage("Please, rate this app at Play Market")
                .setPositiveButton("RATE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (context != null) {
                            String url = "https://play.google.com/store/apps/details?id=";
                            try {
                                PackageManager pm = context.getPackageManager();
                                pm.getPackageInfo("com.android.vending", 0);
                                url = "market://details?id=";
                            } catch (final PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            // Start appropriate application activity
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url + context.getPackageName())));
                        }
                    }
                })
                .setNegativeButton("CANCEL", null)
                .show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.v("item","onActivityResult  invoked requestCode" + requestCode);

        // The billing processor gets first claim on every result. Only results it does not handle
        // reach the settings logic and the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {

            // Handles both settings screens. A "Yes" extra marks the list for a redraw on the next
            // onResume and stops the running service; any other value clears the flag.
            if (requestCode == 456) {
                if (resultCode == RESULT_OK) { // RESULT_OK = -1
                    if (data != null) {
                        String needReload = data.getStringExtra("AnyChangesMade");
                        //If some changes are made then set the boolean so the list is refreshed on resume
                        if (needReload.equals("Yes")) {
                            AnyChangesMadeInSettings = true;
                            //Check new Main Service is running. if so stop
                            if (isMyServiceRunning(myMainService.getClass())) {
                                Log.v("item", "Main Service : Stopping for changes" + needReload);
                                stopService(mServiceIntent);
                            }
                        } else {
                            AnyChangesMadeInSettings = false;
                        }
                    }
                }
            }
            // pass on to Super
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        SharedPreferences sharedPreferences = getSharedPreferences("MyAppData", Context.MODE_PRIVATE);
        String isAppStarted = sharedPreferences.getString("IsAppRunning", "");
        Log.v("item","onBackPressed triggered IsAppRunning:" + isAppStarted);
        appendLog("onBackPressed triggered IsAppRunning:" + isAppStarted);
        // Any stored value other than "NO", including no value at all, sends the task to the
        // background instead of finishing, so the activity is kept rather than destroyed.
        if (!isAppStarted.equals("NO")) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause(){
        // Stops the 15 s redraw while the activity is not visible; onResume creates a new handler
        // and restarts it.
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler = null;
        }
        super.onPause();
    }

    /**
     * Returns false at the first permission not granted. It returns true when the context or the
     * array is null, and also for an empty array.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void SavePreferences(String key, String value){

        SharedPreferences sharedPreferences = getSharedPreferences("MyAppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is already stored when the next read of the
        // same preferences runs, such as the "ShowHowToUse" flag read on the next redraw.
        editor.commit();
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            long millis ;

            millis = System.currentTimeMillis() - starttime;

            String TimeSpent = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
                    TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                    TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

            // Redraws from preferences on every tick, picking up status changes written elsewhere,
            // then schedules itself again in 15 s through the same handler.
            DisplayAddedAlerts();
            handler.postDelayed(this, 15000);
        }
    };

    /**
     * Builds or refreshes one row per stored alert inside ll_main_layout. Row j is a horizontal
     * layout with id j holding a text view with id j+100 and a button with id j+200, so click
     * handlers and later passes find them by id arithmetic. Existing rows are updated in place
     * rather than recreated, and rows with ids above the current count, up to
     * MAX_ALLOWED_LocationCount, are removed. With no alerts stored, the how-to-use video row is
     * shown instead while it is still enabled.
     */
    private void DisplayAddedAlerts(){

        String LocationList ;
        int LocCount = 0;
        LinearLayout v, NewLLLocationTxt;

        v = (LinearLayout) findViewById(R.id.ll_main_layout);

        // Recounted from zero on each pass; see the check at the end of the loop.
        LocationsONCount = 0;

        // Screen density used by dpTopx to turn dp sizes into pixels.
        float density = getApplicationContext().getResources().getDisplayMetrics().density;

        final SharedPreferences sharedPreferences = getSharedPreferences("MyAppData", Context.MODE_PRIVATE);
        LocationList = sharedPreferences.getString("LocationCount", "");
        final String HowToUseAppShown = sharedPreferences.getString("ShowHowToUse", "Yes");

        Log.v("item","Loc Count on Main" + LocationList);
        // An empty count means no alerts are stored. The video is shown only while "ShowHowToUse"
        // is still "Yes", which is also its default.
        if (LocationList.equals("")) {
            LocCount = 0;
            if (HowToUseAppShown.equals("Yes")) {
                PlayHowToUseAppVideo(MainActivity.this);
            }
        } else {
            // Having alerts means the app has been used, so the video flag is turned off for good
            // and any video row still shown is removed.
            if (HowToUseAppShown.equals("Yes")) {
                //Once the app is used then set ShowHowToUse = No so that value is refreshed for next time
                SavePreferences("ShowHowToUse" , "No");
            }
            if (IsVideoVisible) {
                RemoveHowToUseAppVideo(MainActivity.this);
            }

            String actualString, LocationName, status, IsAutoIN,checkBoxIsOn,AlertTime;
            long ArrivalTime;
            Long elapsedTime;
            // The count is stored as text; e.g. "3" gives rows 1 to 3.
            LocCount = Integer.parseInt(LocationList);
            Log.v("item","Loc Count Main going false part:" + LocCount);

            // A green oval for enabled map buttons and a blue-grey oval for disabled ones, each
            // with a 1 dp black outline. Both are created once per redraw and shared by every row.
            GradientDrawable Btnshape = new GradientDrawable();
            Btnshape.setShape(GradientDrawable.OVAL);
            Btnshape.setColor(Color.parseColor("#95C03C"));
            Btnshape.setStroke(dpTopx(density,1),Color.BLACK);

            GradientDrawable Btndisabledshape = new GradientDrawable();
            Btndisabledshape.setShape(GradientDrawable.OVAL);
            Btndisabledshape.setColor(Color.parseColor("#68a0b0"));
            Btndisabledshape.setStroke(dpTopx(density,1),Color.BLACK);

            int BottomBorderColor = Color.rgb(211, 211, 211); //grey
            int TopBorderColor = Color.rgb(45, 79, 128); //Dark Blue
            final LayerDrawable listitem_background ;
            // The dark blue is the top layer and the grey the fill, inset 1 dp at the bottom only,
            // so each row shows a 1 dp grey line along its bottom edge.
            listitem_background = getBorders(TopBorderColor ,BottomBorderColor,0, 0 ,0  ,dpTopx(density,1));

            for (int j = 1; j <= LocCount; j++) {

                LocationList = sharedPreferences.getString("Location"+ j, "");
                Log.v("item","Loc Count"+ LocationList);
                // Everything before "LocationName:" is dropped, so the field lookups below start
                // from the name.
                actualString = LocationList.substring(LocationList.indexOf("LocationName:"));

                LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.ll_main_layout);
                //Get the Linear layout present, find if individual rows are displayed. If displayed just update it else add them
                if (linearLayout.findViewById(j) == null) {

                    //Add  Linear Layout to display the Alarm Info
                    NewLLLocationTxt = new LinearLayout(MainActivity.this);
                    LinearLayout.LayoutParams lltxtparams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    NewLLLocationTxt.setLayoutParams(lltxtparams);
                    NewLLLocationTxt.setOrientation(LinearLayout.HORIZONTAL);
                    // Id and tag j make the row findable by findViewById(j) on later passes and by
                    // the cleanup loop.
                    NewLLLocationTxt.setId(j);
                    NewLLLocationTxt.setTag(j);

                    GradientDrawable gd = new GradientDrawable();
                    gd.setStroke(1, 0xFFFFFFFF);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        NewLLLocationTxt.setBackgroundDrawable(listitem_background);
                    } else {
                        NewLLLocationTxt.setBackground(listitem_background);
                    }

                    //Add TextView to display Current Alarm Details under the above linear layout
                    LinearLayout.LayoutParams txtparams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // A weight of 6 against the button's weight of 1 gives the text most of the
                    // row width.
                    txtparams.setMargins(dpTopx(density, 8), dpTopx(density, 0), dpTopx(density, 2), dpTopx(density, 12));
                    txtparams.height = dpTopx(density, 60);
                    txtparams.weight = 6.0f; //Adjust text pixel based.. based on remaining buttons.
                    final TextView myTextView = new TextView(MainActivity.this);

                    // The +100 offset keeps text view ids apart from row ids and button ids
                    // (+200); the click handler subtracts it again.
                    final int fjTextViewId = j + 100;
                    myTextView.setId(fjTextViewId);
                    myTextView.setTag(fjTextViewId);
                    myTextView.setSingleLine(false);
                    myTextView.setLayoutParams(txtparams);

                    String concatValue = "";
                    StringBuilder builderSpannedString = new StringBuilder();

                    LocationName = GetKeyValueFromString(actualString, "LocationName:", "");
                    status = GetKeyValueFromString(actualString, "Status:", "");
                    IsAutoIN = GetKeyValueFromString(actualString, "IsAutoIN:", "");

                    // Any IsAutoIN value other than "ON", including a missing one, shows the alert
                    // as switched off.
                    if (!IsAutoIN.equals("ON")) {
                        status = "Switched OFF";
                    }

                    // For arrived alerts with a positive arrival time, the date is appended to the
                    // status. When an alert time is set and the alert is on, the hours and minutes
                    // since arrival are also shown.
                    if (status.equals("Arrived")) {
                        String dateTimeString = "";
                        ArrivalTime = Long.parseLong(GetKeyValueFromString(actualString, "ArrivalTime:", ""));
                        if (ArrivalTime > 0) {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
                            dateTimeString = sdf.format(new Date(ArrivalTime));
                            status = status + " at " + dateTimeString ;
                            AlertTime = GetKeyValueFromString(actualString,"AlertTime:","");
                            if ((!(AlertTime.equals(""))) && (IsAutoIN.equals("ON")))  {
                                elapsedTime = System.currentTimeMillis() - ArrivalTime;
                                // Example: 3,725,000 ms elapsed gives 1 hour and 62 - 60 = 2
                                // minutes, shown as "time passed 01:02".
                                concatValue = "time passed " + String.format("%02d:%02d", TimeUnit.MILLISECONDS.toHours(elapsedTime),
                                            TimeUnit.MILLISECONDS.toMinutes(elapsedTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedTime)));
                            }
                        }
                    }

                    builderSpannedString.append( LocationName + "\n");
                    builderSpannedString.append(status + "\n");
                    builderSpannedString.append(concatValue +  "\n");
                    // The text has three lines: the name, the status, and the elapsed time or an
                    // empty line.
                    SpannableString WhatsGoingOn = new SpannableString(builderSpannedString.toString());
                    // The name is 1.5 times larger. The italic span runs from just after the
                    // name's newline through the status and its newline; e.g. name "Home" (4) and
                    // status "Arrived" (7) give italic over 5 to 13, covering "Arrived\n".
                    WhatsGoingOn.setSpan(new RelativeSizeSpan(1.5f),0,LocationName.length(),0);
                    WhatsGoingOn.setSpan(new StyleSpan(Typeface.ITALIC),LocationName.length() + 1, LocationName.length() + 2+ status.length(), 0);

                    // Switched-off alerts get the disabled blue-grey color over the whole text,
                    // matching the disabled button.
                    if (!(IsAutoIN.equals("ON"))) {
                        WhatsGoingOn.setSpan(new ForegroundColorSpan(Color.parseColor("#68a0b0")), 0, builderSpannedString.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    myTextView.setText(WhatsGoingOn, TextView.BufferType.SPANNABLE);

                    NewLLLocationTxt.addView(myTextView);

                    myTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //you may wan get Alarm Info and pass on to activity. For now pass location id
                            int beforeIntId = myTextView.getId(); //this includes the addition of 100
                            // Example: text view 103 opens the settings screen for alert 3.
                            Integer AlarmId = beforeIntId - 100;
                            activitySettings(AlarmId);
                        }
                    });

                    // The map button is 60 by 50 dp, with a weight of 1 against the text's 6.
                    LinearLayout.LayoutParams mapmarkerparams = new LinearLayout.LayoutParams(
                            dpTopx(density, 60),
                            dpTopx(density, 50));
                    mapmarkerparams.setMargins(dpTopx(density, 4), dpTopx(density, 10), dpTopx(density, 10), dpTopx(density, 4));
                    mapmarkerparams.weight = 1.0f;


                    final Button myButton = new Button(MainActivity.this);
                    String checkIsOnStr = GetKeyValueFromString(actualString, "IsAutoIN:", "");

                    if (checkIsOnStr.equals("ON")) {
                        checkBoxIsOn = "ON";
                    } else {
                        checkBoxIsOn = "OFF";
                    }

                    // The +200 offset keeps button ids apart from row and text view ids; the click
                    // handler subtracts it to get the alert number.
                    final int fjMapBtnId = j + 200;

                    myButton.setId(fjMapBtnId);
                    myButton.setTag(fjMapBtnId);
                    myButton.setLayoutParams(mapmarkerparams);
                    myButton.setTextColor(Color.WHITE);
                    myButton.setPadding(2,2,2,2);
                    myButton.setBackgroundColor(Color.parseColor("#95C03C"));

                    // Disabled buttons ignore taps, so only alerts that are ON can open
                    // directions.
                    if (!(IsAutoIN.equals("ON"))) {
                        myButton.setEnabled(false);
                        myButton.setBackground(Btndisabledshape);
                    } else {
                        myButton.setEnabled(true);
                        myButton.setBackground(Btnshape);
                    }
                    NewLLLocationTxt.addView(myButton);

                    myButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            String  LocationPlaced, IsAutoIN;
                            // New rows first get the "Map" label on their first tap, while
                            // refreshed rows set it on every pass.
                            myButton.setText("Map");
                            final int BeforeIntId = myButton.getId() - 200;
                            Integer AlarmId = BeforeIntId;
                            // Re-reads the alert from preferences at tap time, so coordinates
                            // edited after the row was built are used.
                            LocationPlaced = sharedPreferences.getString("Location"+ AlarmId, "");

                            IsAutoIN = "IsAutoIN:" + GetKeyValueFromString(LocationPlaced, "IsAutoIN:", "");

                            final String fLocationName = GetKeyValueFromString(LocationPlaced, "LocationName:", "");

                            // A null default makes a missing coordinate come back as null; the
                            // field then keeps the value from an earlier tap.
                            String fLatitude = GetKeyValueFromString(LocationPlaced, "latitude:", null);
                            String fLongitude = GetKeyValueFromString(LocationPlaced, "longitude:",null);

                            if (fLatitude != null) {
                                curLatitude = Double.parseDouble(fLatitude);
                            }

                            if (fLongitude != null) {
                                curLongitude = Double.parseDouble(fLongitude);
                            }
                            ShowMapActivityDirection(fLocationName ,curLatitude, curLongitude);

                        }
                    });

                    //Add row with borders.
                    v.addView(NewLLLocationTxt);

                } else {
                    //Update the existing row and set the button background based on current status.
                    String switchpref;

                    // Update path: only the text, the button's enabled state and its background
                    // change. The views and their listeners stay as first built.
                    switchpref = GetKeyValueFromString(actualString, "IsAutoIN:", "");
                    if (switchpref.equals("ON")) {
                        checkBoxIsOn = "ON";
                    } else {
                        checkBoxIsOn = "OFF";
                    }

                    LinearLayout LlRow = (LinearLayout) v.findViewById(j);
                    TextView LocationCurStatus = (TextView) LlRow.findViewById(j+100);

                    String concatValue = "";
                    StringBuilder builderSpannedString = new StringBuilder();

                    LocationName = GetKeyValueFromString(actualString, "LocationName:", "");
                    status = GetKeyValueFromString(actualString, "Status:", "");
                    IsAutoIN = GetKeyValueFromString(actualString, "IsAutoIN:", "");

                    final Button myTempBtn = (Button) LlRow.findViewById(j+200);

                    myTempBtn.setText("Map");

                    if (!(IsAutoIN.equals("ON"))) {
                        myTempBtn.setBackground(Btndisabledshape);
                        myTempBtn.setEnabled(false);
                        status = "Switched OFF";
                    }
                    else {
                        myTempBtn.setBackground(Btnshape);
                        myTempBtn.setEnabled(true);
                    }

                    if (status.equals("Arrived")) {
                        String dateTimeString = "";
                        ArrivalTime = Long.parseLong(GetKeyValueFromString(actualString, "ArrivalTime:", ""));
                        if (ArrivalTime > 0) {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
                            dateTimeString = sdf.format(new Date(ArrivalTime));
                            status = status + " at " + dateTimeString ;
                            AlertTime = GetKeyValueFromString(actualString,"AlertTime:","");
                            // Unlike the new-row path, an alert time of "00:00" also hides the
                            // elapsed time here.
                            if ((!(AlertTime.equals(""))) && (!(AlertTime.equals("00:00"))) && (IsAutoIN.equals("ON")))  {
                                elapsedTime = System.currentTimeMillis() - ArrivalTime;
                                concatValue = "time passed " + String.format("%02d:%02d", TimeUnit.MILLISECONDS.toHours(elapsedTime),
                                        TimeUnit.MILLISECONDS.toMinutes(elapsedTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedTime)));
                            }
                        }
                    }

                    builderSpannedString.append( LocationName + "\n");
                    builderSpannedString.append(status + "\n");
                    builderSpannedString.append(concatValue +  "\n");
                    SpannableString WhatsGoingOn = new SpannableString(builderSpannedString.toString());
                    RelativeSizeSpan largeSpan = new RelativeSizeSpan(1.5f);
                    // Refreshed rows also set the name in bold, in addition to the size and italic
                    // spans used when the row was first built.
                    WhatsGoingOn.setSpan(new StyleSpan(Typeface.BOLD), 0, LocationName.length(), 0);
                    WhatsGoingOn.setSpan(largeSpan,0,LocationName.length(),0);
                    WhatsGoingOn.setSpan(new StyleSpan(Typeface.ITALIC),LocationName.length() + 1, LocationName.length() + 2+ status.length(), 0);

                    if (!(IsAutoIN.equals("ON"))) {
                        WhatsGoingOn.setSpan(new ForegroundColorSpan(Color.parseColor("#68a0b0")), 0, builderSpannedString.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    LocationCurStatus.setText(WhatsGoingOn, TextView.BufferType.SPANNABLE);

                }

                // Counts alerts that are on and whose displayed status is neither exactly
                // "Arrived" nor "Completed" and does not contain "Next run".
                if (checkBoxIsOn.equals("ON")) {
                    if ((!(status.equals("Arrived"))) && (!(status.equals("Completed"))) && (!(status.contains("Next run")))) {
                        LocationsONCount = LocationsONCount + 1;
                    }
                }

            }

            // Removes rows left over from deleted alerts; e.g. going from 5 to 3 alerts removes
            // rows 4 and 5. Ids above MAX_ALLOWED_LocationCount are not checked.
            for ( int j = LocCount+1; j<= MAX_ALLOWED_LocationCount; j++) {
                LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.ll_main_layout);
                if (linearLayout.findViewById(j) != null) {
                    //remove the locations
                    v.removeView(v.findViewById(j));
                }
            }
        }
    }

    /**
     * Returns the text between the first match of SearchString and the next ";" after it. Example:
     * for "LocationName:Home;Status:Arrived;" with "Status:", it cuts from one character past the
     * match, then from 6 characters further in, which lands on "Arrived" and stops at the ";". A
     * missing key or an empty value gives DefaultValue, or null when DefaultValue is null or the
     * text "Null".
     */
    private String GetKeyValueFromString(String StrText, String SearchString, String DefaultValue) {
        String Value = "";
        if (StrText.contains(SearchString)) {
            String TextFromKey = StrText.substring(StrText.indexOf(SearchString)+1);
            Value=  TextFromKey.substring(SearchString.length()-1, TextFromKey.indexOf(";"));
        }

        if (Value.equals("")) {
            if ((DefaultValue == null) || (DefaultValue.equals("Null"))) {
                Value = null;
            } else {
                Value = DefaultValue;
            }
        }
        return Value;
    }

    /**
     * Layer 0 is a solid FillColor and layer 1 the BorderColor inset by the given pixel amounts,
     * so the fill shows only where layer 1 is inset. Example: insets 0,0,0,2 leave a 2 px
     * FillColor strip along the bottom.
     */
    protected LayerDrawable getBorders(int BorderColor, int FillColor, int left, int top, int right, int bottom) {

        // Initialize new color drawables
        Drawable[] colorDrawables = { new ColorDrawable(FillColor),
                new ColorDrawable(BorderColor) };
        // Initialize a new layer drawable instance from drawables array
        final LayerDrawable ld;
        ld = new LayerDrawable(colorDrawables);

        // Set padding for background color layer
        ld.setLayerInset(1, left, top, right, bottom);//left, top, right, bottom
        return ld;
    }

    private Context getCtx()
    {
        return ctx;
    }

    private boolean isMyServiceRunning(Class<?> serviceClass){
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Matches by fully qualified class name against every running service the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i ("isMyServiceRunning?", true+"");
                return true;
            }
        }
        Log.i ("isMyServiceRunning?", false+"");
        return false;
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Log.v("item",  "On Product Purchased");
        // Re-checks the subscription instead of using productId, so only the configured
        // subscription switches the mode to Premium.
        Boolean subscribedAlready = bp.isSubscribed(PRODUCT_ID) ;
        if (subscribedAlready) {
            SavePreferences("App Mode" , "Premium");
            UserAppMode = "Premium";
            Toast.makeText(this.getBaseContext(),"Congratulations!!! Purchase Successful", Toast.LENGTH_SHORT).show();
            Log.v("item",  "Purchase Successful");
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.v("item",  "Inside onPurchaseHistoryRestored");
        // Only the subscription list can change the mode; owned managed products are just logged.
        for(String sku : bp.listOwnedProducts())
            Log.v("item",  "Owned Managed Product: " + sku);
        for(String sku : bp.listOwnedSubscriptions()) {
            Log.v("item", "Owned Subscription: " + sku);
            if (sku.equals(PRODUCT_ID)) {
                SavePreferences("App Mode" , "Premium");
                UserAppMode = "Premium";
                Log.v("item",  "Subscribed Already");
            }
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Toast.makeText(this.getBaseContext(),"Billing Error", Toast.LENGTH_SHORT).show();
        Log.v("item",  "Billing Error");
    }

    @Override
    public void onBillingInitialized() {
        /*
         * Called when BillingProcessor was initialized and it's ready to purchase
         */
    }

    private void BuyProduct() {


        Log.v("item",  "Called BuyProduct");
        // Shows a dialog when in-app billing is unavailable. When billing is available but
        // refreshing owned purchases returns false, nothing is shown.
        if (BillingProcessor.isIabServiceAvailable(MainActivity.this)) {
            Log.v("item",  "Called BuyProduct - billing processor available");
            if (bp.loadOwnedPurchasesFromGoogle()) {
                Log.v("item",  "Called BuyProduct - loadOwnedPurchasesFromGoogle");
                Boolean subscribedAlready = bp.isSubscribed(PRODUCT_ID) ;
                if (subscribedAlready) {
                    Toast.makeText(this.getBaseContext(),"You have already purchased", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this.getBaseContext(),"Purchase Initiated", Toast.LENGTH_SHORT).show();
                    // The purchase result comes back through onActivityResult to the billing
                    // processor and then to onProductPurchased; the log line right after runs
                    // before the purchase finishes.
                    bp.subscribe(MainActivity.this,PRODUCT_ID);
                    Log.v("item",  "isPurchased" + bp.isSubscribed(PRODUCT_ID));
                }
            }
        } else {
            // show user message, in-app billing service is not available
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Geo Timer")
                    .setMessage("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16")
                    .setPositiveButton("Okay", null)
                    .show();
        }
    }
    /**
     * Upgrade only: a missing transaction record is logged but leaves a stored Premium mode
     * untouched.
     */
    void checkIfUserIsSusbcribed() {
        if (bp.loadOwnedPurchasesFromGoogle()) {
            if (bp.getSubscriptionTransactionDetails(PRODUCT_ID) != null) {
                SavePreferences("App Mode" , "Premium");
                UserAppMode = "Premium";
                Log.v("item",  "User is still subscribed");
            }
            else {
                Log.v("item",  "User is NOT subscribed");
            }
        } else {
            Log.v("item",  "User is NOT subscribed");
        }
    }

    private String getAppUserMode( ) {
        String appviewmode;
        SharedPreferences sharedPreferences = getSharedPreferences("MyAppData", Context.MODE_PRIVATE);
        // Falls back to "AdBased" when no mode has been stored, so a fresh install shows ads.
        appviewmode = sharedPreferences.getString("App Mode", "AdBased");
        return appviewmode ;
    }

    /**
     * Takes the banner out of the given footer layout.
     */
    protected void removeAdView(AdView adView, RelativeLayout rl) {

        /* Remove the banner ad view */
        rl.removeView(adView);
    }

    /**
     * Finds the view anywhere in the window and removes it from its parent; does nothing when no
     * view has that id.
     */
    protected void removeAdView(int viewID) {
        final View adView = getWindow().getDecorView().findViewById(viewID);

        if (adView != null) {
            final ViewGroup parentView = (ViewGroup) adView.getParent();

            parentView.removeView(adView);
            parentView.invalidate();
        }
    }

    /**
     * The vnd.youtube scheme targets the YouTube app directly; without an app for it, the catch
     * shows a toast instead of crashing.
     */
    private static void PlayHowToUseAppVidebyIntent(Context context) {
        String FIND_VIDEOS_BASE = "vnd.youtube:"; //so that the YouTube app is opened
        String HOW_TO_USE_APP_SEARCH_QUERY = "GveeMJ4RiiQ";

        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(FIND_VIDEOS_BASE + HOW_TO_USE_APP_SEARCH_QUERY));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "Oops! You don't have YouTube to play this video",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void RemoveHowToUseAppVideo(Context context) {

        // Id 991 is the video row added by PlayHowToUseAppVideo; nothing happens if that row is
        // not present.
        if (((LinearLayout) findViewById(R.id.ll_main_layout)).findViewById(991) != null) {
            LinearLayout v = (LinearLayout) findViewById(R.id.ll_main_layout);
            LinearLayout VideoLayout = (LinearLayout) v.findViewById(991);
            v.removeView(VideoLayout); // remove
            IsVideoVisible = false;
        }
    }

    private void PlayHowToUseAppVideo(Context context) {

        String videoId = "GveeMJ4RiiQ";
        int margin = 4; //in dps
        //Get the Linear layout main layout
        if (((LinearLayout) findViewById(R.id.ll_main_layout)).findViewById(991) == null) {
            IsVideoVisible= true;


            float scale  = getApplicationContext().getResources().getDisplayMetrics().density;

            LinearLayout v = (LinearLayout) findViewById(R.id.ll_main_layout);

            LinearLayout NewLLLocationTxt = new LinearLayout(context);
            LinearLayout.LayoutParams lltxtparams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lltxtparams.setMargins(dpTopx(scale, 0) , dpTopx(scale, 0) , dpTopx(scale, 0) ,dpTopx(scale, 0) );
            NewLLLocationTxt.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            NewLLLocationTxt.setOrientation(LinearLayout.HORIZONTAL);
            NewLLLocationTxt.setId(991);
            NewLLLocationTxt.setTag(991);
            // The same params object goes to the container and the WebView, so the 4 dp margins
            // set below apply to both.
            NewLLLocationTxt.setLayoutParams(lltxtparams);


            lltxtparams.setMargins(dpTopx(scale, margin) , dpTopx(scale, margin) , dpTopx(scale, margin) ,dpTopx(scale, margin) );
            WebView webView = new WebView(context);
            webView.setLayoutParams(lltxtparams);
            // Returning false lets the WebView load every link itself instead of handing it to
            // another app.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });
            String url = "https://www.youtube.com/embed/"+ videoId;
            WebSettings webSettings = webView.getSettings();
            // JavaScript is turned on for the embedded player in the iframe.
            webSettings.setJavaScriptEnabled(true);

            String summary = "<html><body>How to Use<br><iframe style=\"display: block; margin: auto;\" width=\"MATCH_PARENT\" height=\"300\" src=\"" + url +
                    "\" frameborder=\"0\" allowfullscreen></iframe></body></html>";
            // Loads inline HTML with an iframe pointing at the embed page. Without a network the
            // player cannot load, which is why an offline toast is shown below.
            webView.loadData(summary, "text/html", "utf-8");

            NewLLLocationTxt.addView(webView);

            //Add row with borders.
            v.addView(NewLLLocationTxt);

            if (!isConnected(context)) {
                Toast.makeText(context, "You are offline ", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns false when the manager or an active network is missing, or when the network is not
     * connected.
     */
    private static boolean isConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connMgr != null) {
            networkInfo = connMgr.getActiveNetworkInfo();
        }
        return (networkInfo != null && networkInfo.isConnected());
    }

    private void ShowMapActivityDirection(String curLocationName, Double destLatitude, Double destLongitude) {
        // Locale.ENGLISH keeps '.' as the decimal mark, and %f gives six decimals; e.g. 12.5 and
        // 77.25 with "Home" become "daddr=12.500000,77.250000 (Home)".
        String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", destLatitude, destLongitude, curLocationName);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(uri));
        // First targets the Maps app by package, then retries with any app that can view the
        // address, and finally shows a toast.
        intent.setPackage("com.google.android.apps.maps");
        try
        {
            startActivity(intent);
        }
        catch(ActivityNotFoundException ex)
        {
            try
            {
                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(uri));
                startActivity(unrestrictedIntent);
            }
            catch(ActivityNotFoundException innerEx)
            {
                Toast.makeText(this, "Please install a maps application", Toast.LENGTH_LONG).show();
            }
        }
    }

    private  void   appendLog(String text)
    {
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; e.g. density 1.5 and 3 dp give
     * 5.0, so 5 px, while density 2.0 and 1 dp give 2.5, so 2 px.
     */
    private int dpTopx(float scale, int dps) {
        int dpAsPixels = (int) (dps*scale + 0.5f);
        return dpAsPixels;
    }

}
