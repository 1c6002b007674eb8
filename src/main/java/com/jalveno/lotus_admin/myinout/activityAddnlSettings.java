/*
 * Screen for general alarm settings: an alarm-mode spinner plus ring-volume and ring-duration seek
 * bars. onCreate wires the widgets, then LoadPreferences fills them from the "General" preference,
 * a string of the form "AlarmMode:n;RingVolume:n;RingDuration:n;". onBackPressed writes the
 * current values back in that form before leaving. Ring duration is stored in seconds, from 0 to
 * 180 in 15 s steps, while its seek bar holds a 0–100 percentage, so loading and saving both
 * convert. An ad banner loads unless the launching intent's AppMode is "Premium", in which case
 * the banner view is removed.
 */
package com.jalveno.lotus_admin.myinout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class activityAddnlSettings extends Activity {

    Spinner spinner;
    List<String> LocList;
    ArrayAdapter<String> adapter;
    AdView mAdView;
    SeekBar RingDurationSeek,RingVolumeSeek;
    TextView txtRingDuration,txtVolume;

    /**
     * The spinner position in this array (0–2), not its text, is what gets saved as AlarmMode.
     */
    String[] AlarmModeList = new String[] {
            "Vibrate",
            "Ring",
            "Vibrate and Ring",
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_addnlsettings);

        spinner = (Spinner) findViewById(R.id.AlarmMode);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, AlarmModeList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Spinner item selection Listener
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getItemAtPosition(position);

                Log.v("item", item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        RingVolumeSeek=(SeekBar)findViewById(R.id.RingVolumeSeek);

        RingVolumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last progress seen. The label is updated only when a touch ends, so
            // programmatic setProgress does not change it, which is why LoadPreferences sets the
            // labels itself.
            int progressChangedValue = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChangedValue = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                int CurVolume = progressChangedValue;
                // Volume progress is shown directly as a percentage.
                txtVolume.setText(Integer.toString(CurVolume)+"%");
            }
        });

        // These views must be found before LoadPreferences runs, because it writes to them.
        txtRingDuration=(TextView)findViewById(R.id.txtRingDuration);
        txtVolume=(TextView)findViewById(R.id.txtVolume);
        RingDurationSeek=(SeekBar)findViewById(R.id.RingDurationSeek);
        RingDurationSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChangedValue = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChangedValue = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Integer steps round down to a multiple of 15 s. Example: progress 33 gives
                // 5940/100 = 59, then 59/15*15 = 45; progress 34 gives 60.
                int RingDuration = progressChangedValue*180/100/15*15;
                txtRingDuration.setText(Integer.toString(RingDuration)+" Sec");
            }
        });

        Intent intent=getIntent();
        // Only the value "Premium" suppresses ads, tested in the branch further down.
        String AppMode=intent.getStringExtra("AppMode");
        //Load all preferences
        LoadPreferences();

        mAdView = (AdView) findViewById(R.id.adViewOnFooter);

        // Each callback only logs the banner's lifecycle events.
        AdListener MyAdListener=new AdListener(){
            public void onAdLoaded(){
                Log.v("item adnl"," AdView onAdLoaded initiated");
            }

            public void onAdFailedToLoad(int errorCode){
                Log.v("item adnl", " AdView onAdFailedToLoad initiated");
            }

            public void onAdOpened(){
                Log.v("item adnl"," AdView onAdOpened initiated");
            }
            public void onAdLeftApplication(){
                Log.v("item adnl", " AdView onAdLeftApplication initiated");
            }
            public void onAdClosed(){
                Log.v("item adnl"," AdView onAdClosed initiated");
            }
        };
        mAdView.setAdListener(MyAdListener);

        if(!AppMode.equals("Premium")){
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }else{
            // Removes the banner from its parent so it no longer takes layout space.
            removeAdView(findViewById(R.id.adViewOnFooter).getId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    public void onBackPressed() {
        Log.d("item", "onBackPressed Called");
        // Same conversion as the seek-bar listener, so the saved seconds match the label the user
        // saw.
        int RingDuration = RingDurationSeek.getProgress()*180/100/15*15;
        String AlarmModeStr = "AlarmMode:"+spinner.getSelectedItemPosition()+";";
        String RingVolumeStr= "RingVolume:"+RingVolumeSeek.getProgress()+";";
        String RingDurationStr = "RingDuration:"+RingDuration+";";
        String GeneralString=AlarmModeStr+RingVolumeStr+RingDurationStr;

        Log.v("item", "General"+GeneralString);
        // Replaces the whole General string in one write.
        SavePreferences("General",GeneralString);

        super.onBackPressed();
    }

    private void SavePreferences(String ObjectNameKey, String ObjectValue){
        SharedPreferences SP = getSharedPreferences("MyAppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor SPE = SP.edit();
        SPE.putString(ObjectNameKey,ObjectValue);
        // commit writes synchronously, so the value is stored before the activity finishes; its
        // boolean result is not checked.
        SPE.commit();
    }

    /**
     * Same slicing as in GPS_Service, plus logging. Example:
     * "AlarmMode:1;RingVolume:50;RingDuration:60;" with "RingVolume:" returns "50".
     */
    private String GetKeyValueFromString(String AlertString,String KeyPrefix,String DefaultValue){
        int StartIndex = AlertString.indexOf(KeyPrefix)+1;
        AlertString = AlertString.substring(StartIndex);
        AlertString=AlertString.substring(KeyPrefix.length()-1,AlertString.indexOf(";"));
        Log.v("item", KeyPrefix+AlertString);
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

    private void LoadPreferences(){
        SharedPreferences SP = getSharedPreferences("MyAppData", Context.MODE_PRIVATE);
        String GeneralString = SP.getString("General", "");

        //By default seek bar is 0 to 100. So if 60 sec. Max is 180, 60/180*100=33%
        String StrDefaultAlarmMode="1";
        String StrDefaultRingVolume="50";
        String StrDefaultRingDuration="60";
        int RingDuration;
        int RingVolume;
        // With no saved string, the defaults are mode 1 (Ring), volume 50 and duration 60 s.
        if(!GeneralString.equals("")){
            StrDefaultAlarmMode=GetKeyValueFromString(GeneralString,"AlarmMode:",StrDefaultAlarmMode);
            StrDefaultRingVolume=GetKeyValueFromString(GeneralString,"RingVolume:",StrDefaultRingVolume);
            StrDefaultRingDuration=GetKeyValueFromString(GeneralString,"RingDuration:",StrDefaultRingDuration);
        }
        // Rounds up so that loading and saving give back the same seconds. Example: 60 s gives
        // ceil(33.33) = 34, and 34*180/100/15*15 = 60, whereas 33 would save as 45.
        RingDuration=(int)Math.ceil(Integer.parseInt(StrDefaultRingDuration)*100f/180f);
        RingVolume=Integer.parseInt(StrDefaultRingVolume);
        int RingDurationSec=RingDuration*180/100/15*15;
        txtRingDuration.setText(Integer.toString(RingDurationSec)+" Sec");
        txtVolume.setText(Integer.toString(RingVolume)+"%");

        RingVolumeSeek.setProgress(Integer.parseInt(StrDefaultRingVolume));
        RingDurationSeek.setProgress(RingDuration);
        // setSelection triggers the spinner's selection listener, which logs the item.
        spinner.setSelection(Integer.parseInt(StrDefaultAlarmMode));
    }

    protected void removeAdView(int adViewId) {
        // Searches the whole window and does nothing if the view is not found.
        View v = getWindow().getDecorView().findViewById(adViewId);
        if(v != null) {
            ViewGroup parent = (ViewGroup)v.getParent();
            parent.removeView(v);
            parent.invalidate();
        }
    }
}
