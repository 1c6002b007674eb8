/*
 * Lets the user add, edit or remove saved location alarms and returns to its caller whether
 * anything was saved. Each alarm is stored in the "MyAppData" SharedPreferences as one
 * semicolon-separated "Key:value;" string under "Location1" to "LocationN", with "LocationCount"
 * holding N. The spinner lists "Add Location" at position 0, then one name per slot, so a spinner
 * position is also the slot number in CurLocationItem. Selecting a position calls LoadPreferences,
 * which parses that slot into the widgets. ApplySettings reads the widgets back, rebuilds the
 * record and writes it, and RemoveLocation shifts later slots down to close the gap.
 */
package com.jalveno.lotus_admin.myinout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * One screen for a single alarm slot; most fields below hold widget state that LoadPreferences
 * fills and ApplySettings reads back.
 */
public class activitySettings extends Activity {
    Button buttonApply, buttonViewMap;
    Button buttonGetTime, buttonRemove;
    EditText editTextLocName, editTextTime;
    EditText editTextCovDist;
    TextView textViewLoc, textViewDistance;
    CheckBox checkBoxAutoIN;
    Button button2;
    double latitude;
    double longitude;
    InputFilter[] timeFilter;
    /**
     * The picked coordinates, set from a saved record or from the map screen's result; zero in
     * either one is treated as "no location chosen" by both validation and display.
     */
    double capLatitude, capLongitude;
    /**
     * Ringtone URI string, or the sentinel "DEFAULT" when none has been picked; it is stored as is
     * in the record's Ringtone field.
     */
    String chosenRingtone = "DEFAULT";
    /**
     * Returned as the "AnyChangesMade" extra on back press.
     */
    String strAnyChangesMade = "No"; // will be set to Yes when changes are applied
    LocationManager locationManager;
    LocationListener locationListener;
    TimePickerDialog picker;
    RadioButton radioButton1, radioButton2;
    SeekBar simpleSeekBar;
    Boolean IsAppRunning;
    /**
     * Current spinner position and storage slot: 0 means a new, unsaved alarm, and n maps to the
     * key "Location" + n.
     */
    Integer CurLocationItem;
    String UserAppMode;
    /**
     * Backing list of the spinner adapter; it must stay index-aligned with the storage slots, so
     * ApplySettings and RemoveLocation edit it in step with the preferences.
     */
    List<String> LocList;
    ArrayAdapter<String> adapter;
    Spinner  spinner;
    /**
     * Weekly schedule of seven characters where position i-1 holds the digit i (1 is Sunday,
     * matching Calendar.DAY_OF_WEEK) when that day is on, or 'X' when off; "XXXXXXX" means no
     * repeat.
     */
    String SchDays = "XXXXXXX";
    /**
     * Working copy edited by the weekday dialog; it only replaces SchDays when the dialog's OK is
     * pressed.
     */
    String SchDaysTemp = "";
    EditText edt1, editTextSchDays;
    /**
     * Upper bound on saved slots; ApplySettings checks it only when adding a new alarm.
     */
    Integer MAX_LOCATION_COUNT = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getActionBar();
        latitude = 0; longitude = 0;
        /* Allow only HH:MM input, each digit within its valid range */
        timeFilter = new InputFilter[1];

        // Checks the text as it would look after the edit, rather than the inserted characters
        // alone, so a digit placed anywhere is judged by the position it would end up in.
        timeFilter[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                int sourceLen = source.length();

                // Deletions arrive with an empty source; returning null accepts them unchanged.
                if (sourceLen == 0) {
                    return null;
                }

                // Splices the kept prefix, the new characters and the kept suffix into the
                // candidate text.
                String result = "";
                result += dest.toString().substring(0, dstart);
                result += source.toString().substring(start, end);
                result += dest.toString().substring(dend, dest.length());
                boolean textValueOK = true;

                // Returning an empty string rejects the whole edit, while null keeps it; anything
                // past "HH:MM" is refused.
                if (result.length() > 5) return "";

                // Each position is checked only once the candidate text reaches it, so partial
                // input such as "1" or "12:" passes. Hours up to 29 get through here, and
                // IsDataValid rejects hours above 23.
                if (result.length() > 0) {
                    char charVal = result.charAt(0);
                    textValueOK = (textValueOK & ((charVal >= '0') && (charVal <= '2') && !Character.isLetter(charVal)));
                }
                if (result.length() > 1) {
                    char charVal = result.charAt(1);
                    textValueOK = (textValueOK & ((charVal >= '0') && (charVal <= '9') && !Character.isLetter(charVal)));
                }
                if (result.length() > 2) {
                    char charVal = result.charAt(2);
                    textValueOK = (textValueOK & ((charVal == ':') && !Character.isLetter(charVal)));
                }
                if (result.length() > 3) {
                    char charVal = result.charAt(3);
                    textValueOK = (textValueOK & ((charVal >= '0') && (charVal <= '5') && !Character.isLetter(charVal)));
                }
                if (result.length() > 4) {
                    char charVal = result.charAt(4);
                    textValueOK = (textValueOK & ((charVal >= '0') && (charVal <= '9') && !Character.isLetter(charVal)));
                }

                if (!textValueOK) return "";

                return null;
            }
        };

        buttonViewMap = (Button) findViewById(R.id.buttonViewMap);
        editTextLocName = (EditText) findViewById(R.id.editTextLocName);
        editTextTime = (EditText) findViewById(R.id.editTextTime);
        checkBoxAutoIN = (CheckBox) findViewById(R.id.checkBoxAutoIN);
        buttonApply = (Button) findViewById(R.id.buttonApply);
        textViewLoc = (TextView) findViewById(R.id.textViewLoc);
        textViewDistance = (TextView) findViewById(R.id.textViewDistance);
        button2 = (Button) findViewById(R.id.button2);
        buttonRemove = (Button) findViewById(R.id.buttonRemove);

        buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildAlertMessageRemoveLoc();
            }
        });

        // The label follows the tick state; the stored value is "ON" or "OFF" and is set in
        // ApplySettings.
        checkBoxAutoIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBoxAutoIN.isChecked())
                    checkBoxAutoIN.setText("On");
                else
                    checkBoxAutoIN.setText("Off");

                EnableDisableObjects();
            }
        });

        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplySettings();
            }
        });

        buttonViewMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowMapActivity();
            }
        });


        /* seekbar code starts here */
        simpleSeekBar = (SeekBar) findViewById(R.id.simpleSeekBar); // initiate the Seekbar
        // The bar is split into four bands of 25 steps, each ten times coarser than the last, and
        // the distance is only recomputed once the finger lifts.
        simpleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChangedValue = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChangedValue = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            /* Calculate Range of Radial Distance Values */
                Integer RangeValue = 0;
                // Band 1 gives 0–50 m in 10 m steps, band 2 100–500 m, band 3 1–5 km and band 4
                // 10–50 km; for example progress 50 gives 500 m, 75 gives 5000 m and 100 gives
                // 50000 m.
                if (progressChangedValue <= 25)
                    RangeValue = (int) Math.ceil(progressChangedValue / 25f * 50 / 10) * 10;
                else if (progressChangedValue <= 50)
                    RangeValue = (int) Math.ceil((progressChangedValue - 25) / 25f * 500 / 100) * 100;
                else if (progressChangedValue <= 75)
                    RangeValue = (int) Math.ceil((progressChangedValue - 50) / 25f * 5000 / 1000) * 1000;
                else
                    RangeValue = (int) Math.ceil((progressChangedValue - 75) / 25f * 50000 / 10000) * 10000;
                // This label is the only carrier of the distance: ApplySettings parses it back
                // from the " Meters" or " Km" suffix, so its format must stay in step with that
                // parser.
                textViewDistance.setText("Radial Distance - " + (RangeValue < 1000 ? Integer.toString(RangeValue) + " Meters" : Integer.toString(RangeValue / 1000) + " Km"));
            }
        });


        /* Time Picker Code Starts here*/
        editTextTime.setInputType(InputType.TYPE_NULL);
        // TYPE_NULL keeps the soft keyboard away, so the text normally comes from the picker; the
        // filter still runs on those setText calls.
        editTextTime.setFilters(timeFilter);
        editTextTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Calendar cldr = Calendar.getInstance();
                int hour = cldr.get(Calendar.HOUR_OF_DAY);
                int minutes = cldr.get(Calendar.MINUTE);
                // time picker dialog
                picker = new TimePickerDialog(activitySettings.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker tp,
                                                  int sHour, int sMinute) {
                                // Left-pads to two digits by prefixing "0" and keeping the last
                                // two characters: 7 becomes "07", and 15 becomes "015" and then
                                // "15".
                                String sHourString = "0" + String.valueOf(sHour).trim();
                                sHourString = sHourString.substring(sHourString.length() - 2);
                                String sMinuteString = "0" + String.valueOf(sMinute).trim();
                                sMinuteString = sMinuteString.substring(sMinuteString.length() - 2);
                                editTextTime.setText(sHourString + ":" + sMinuteString);
                            }
                        }, hour, minutes, true);
                picker.show();
            }
        });


        /* Radio Button Code Starts here */
        radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
        radioButton2 = (RadioButton) findViewById(R.id.radioButton2);
        ((RadioGroup) findViewById(R.id.radioGroup))
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedRadioButton = (RadioButton) findViewById(checkedId);
                boolean isChecked = checkedRadioButton.isChecked();
                // The first button means no alert time, so the time box is hidden; the second
                // reveals it. ApplySettings saves "00:00" unless the second is checked.
                switch (checkedId) {
                    case R.id.radioButton1:
                        if (isChecked) {
                            editTextTime.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.radioButton2:
                        if (isChecked) {
                            editTextTime.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                // With no ringtone chosen yet, no existing URI is handed to the picker.
                if (chosenRingtone.equals("DEFAULT"))
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                else
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(chosenRingtone));

                // Request code 5 is matched in onActivityResult to read the picked URI.
                startActivityForResult(intent, 5);
            }
        });


        /* Location List Spinner */
        String[] LocListArray = GetAddedLocationLists();
        // A modifiable copy is needed because ApplySettings and RemoveLocation add and remove
        // entries; the list from Arrays.asList has a fixed size.
        LocList = new ArrayList<>(Arrays.asList(LocListArray));
        spinner = findViewById(R.id.LocationList);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, LocList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
                String item = (String) parent.getItemAtPosition(position);
                // Showing selected spinner item
                Log.v("item", item);
                // The spinner position is used directly as the storage slot, and LoadPreferences
                // reads "Location" + position.
                CurLocationItem = position;
                // load the data into view
                LoadPreferences();
            }
            public void onNothingSelected(AdapterView<?> arg0) { }
        });


        /* Week Days Schedule Spinner */
        editTextSchDays = (EditText) findViewById(R.id.editTextSchDays);
        editTextSchDays.setInputType(InputType.TYPE_NULL);
        SchDaysTemp = SchDays; // copy the original schedule to another string variable before changes
        editTextSchDays.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // start editing from the schedule of the currently loaded location
                SchDaysTemp = SchDays;
                View dialogView = LayoutInflater.from(activitySettings.this)
                        .inflate(R.layout.dialog_weekdays_layout, null);
                // Paints each day button from the committed SchDays, which matches SchDaysTemp
                // right after the reset above.
                ChangeBtnBackgroundDefault(dialogView);
                AlertDialog dialog = new AlertDialog.Builder(activitySettings.this).create();
                // Not cancelable, so the dialog closes only through OK or Cancel, and each of
                // those sets SchDaysTemp or SchDays explicitly.
                dialog.setCancelable(false);
                TextView title = new TextView(activitySettings.this);
                // You Can Customise your Title here
                title.setText("Choose Days");
                title.setBackgroundColor(Color.parseColor("#ff00ff00"));
                title.setPadding(10, 10, 10, 10);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(Color.parseColor("#2D4F80"));
                title.setTextSize(25);
                dialog.setCustomTitle(title);
                dialog.setView(dialogView);

                // Each day button passes its weekday number, 1 for Sunday through 7 for Saturday,
                // which is also its position plus one in the schedule string.
                dialogView.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChangeBtnBackground(v, 1);
                    }
                });
                dialogView.findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChangeBtnBackground(v, 2);
                    }
                });
                dialogView.findViewById(R.id.btn3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChangeBtnBackground(v, 3);
                    }
                });
                dialogView.findViewById(R.id.btn4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChangeBtnBackground(v, 4);
                    }
                });
                dialogView.findViewById(R.id.btn5).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChangeBtnBackground(v, 5);
                    }
                });
                dialogView.findViewById(R.id.btn6).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChangeBtnBackground(v, 6);
                    }
                });
                dialogView.findViewById(R.id.btn7).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChangeBtnBackground(v, 7);
                    }
                });

                dialogView.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On Click Ok, last state will be used finally as a last selection
                        SchDays = SchDaysTemp;
                        RefreshTextScheduleDays();
                        dialog.dismiss();
                    }
                });

                dialogView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // reset the SchDaysTemp to last value before change
                        SchDaysTemp = SchDays;
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });


		/* Get Intent data */
        CurLocationItem = getIntent().getIntExtra("SelectedLocationId", 0); // value 0 when add location
        // The "AppMode" extra is dereferenced below, so the caller must supply it.
        UserAppMode = getIntent().getStringExtra("AppMode"); // app version mode, e.g. "Premium"
        // Selecting the slot handed in by the caller drives the same path as a user pick; the
        // explicit LoadPreferences below fills the widgets at once for that slot.
        spinner.setSelection(CurLocationItem);
        if (UserAppMode.equals("Premium"))
            MAX_LOCATION_COUNT = 99;

        LoadPreferences();
        spinner.setFocusable(true);
        spinner.setFocusableInTouchMode(true);
        spinner.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		/* ask to enable GPS if it is disabled */
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageLoc();
        }
        // Runs on every resume, so coming back from the location settings screen re-checks GPS and
        // updates whether Auto IN can be ticked.
        checkBoxAutoIN.setEnabled(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        locationManager = null;
    }

    @Override
    public void onBackPressed() {
        Log.d("item", "onBackPressed Called");
        Intent returnIntent = new Intent();
        // The caller learns through this extra whether ApplySettings saved at least once during
        // this visit.
        returnIntent.putExtra("AnyChangesMade", strAnyChangesMade);
        setResult(Activity.RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from the map screen (request 123) in the same "latlng" bundle layout that
        // ShowMapActivity sends.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Bundle extras = data.getBundleExtra("latlng");
                capLatitude = extras.getDouble("lat");
                capLongitude = extras.getDouble("lng");
                textViewLoc.setText(extras.getString("locname"));
            }
        }
        if (resultCode == Activity.RESULT_OK
                && requestCode == 5) {
            // A null pick, for example choosing silent, is stored as the "DEFAULT" sentinel.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                chosenRingtone = uri.toString();
            } else {
                chosenRingtone = "DEFAULT";
            }
        }
    }

    private void ChangeBtnBackground(View view, int i) {
        // Toggles day i in the working copy: if the digit is present it becomes 'X' (red means
        // off); if absent it is written back at index i-1. For example "X2XXXXX" with i=1 gives
        // "12XXXXX", then i=2 gives "1XXXXXX".
        if (SchDaysTemp.contains(String.valueOf(i))) {
            view.setBackgroundResource(R.drawable.button_bg_round_red);
            // remove the i from show array
            SchDaysTemp = SchDaysTemp.replace(String.valueOf(i), "X");
        } else {
            view.setBackgroundResource(R.drawable.button_bg_round);
            // Rebuilds the string around index i-1 so each day digit always sits at its own fixed
            // position.
            SchDaysTemp = SchDaysTemp.substring(0, i - 1)
                    + String.valueOf(i)
                    + SchDaysTemp.substring(i);
        }
    }

    private void ChangeBtnBackgroundDefault(View view) {
        Button btn1 = (Button) view.findViewById(R.id.btn1);
        Button btn2 = (Button) view.findViewById(R.id.btn2);
        Button btn3 = (Button) view.findViewById(R.id.btn3);
        Button btn4 = (Button) view.findViewById(R.id.btn4);
        Button btn5 = (Button) view.findViewById(R.id.btn5);
        Button btn6 = (Button) view.findViewById(R.id.btn6);
        Button btn7 = (Button) view.findViewById(R.id.btn7);
        // Normal background marks a scheduled day and red an unscheduled one, the same colour
        // scheme ChangeBtnBackground uses while toggling.
        btn1.setBackgroundResource(SchDays.contains(String.valueOf(1)) ? R.drawable.button_bg_round : R.drawable.button_bg_round_red);
        btn2.setBackgroundResource(SchDays.contains(String.valueOf(2)) ? R.drawable.button_bg_round : R.drawable.button_bg_round_red);
        btn3.setBackgroundResource(SchDays.contains(String.valueOf(3)) ? R.drawable.button_bg_round : R.drawable.button_bg_round_red);
        btn4.setBackgroundResource(SchDays.contains(String.valueOf(4)) ? R.drawable.button_bg_round : R.drawable.button_bg_round_red);
        btn5.setBackgroundResource(SchDays.contains(String.valueOf(5)) ? R.drawable.button_bg_round : R.drawable.button_bg_round_red);
        btn6.setBackgroundResource(SchDays.contains(String.valueOf(6)) ? R.drawable.button_bg_round : R.drawable.button_bg_round_red);
        btn7.setBackgroundResource((!SchDays.contains(String.valueOf(7)) ? R.drawable.button_bg_round_red : R.drawable.button_bg_round));
    }

    /**
     * Returns an empty string when every check passes, otherwise the first failing message;
     * ApplySettings uses emptiness as the success test.
     */
    private String IsDataValid() {
        String strErrString = "";
        String strTemp = "";
        // check if location is selected
        if (capLatitude == 0 || capLongitude == 0) {
            // Zero in either coordinate is read as "no location picked", the same state
            // LoadPreferences sets for a new slot.
            return "Please choose your Location";
        }
        strTemp = editTextTime.getText().toString();
        // The hour is parsed from the text before the colon and must be at most 23; "00:00", saved
        // when no alert time is chosen, passes.
        if (strTemp.isEmpty() || strTemp.length() > 5
                || (Integer.parseInt(strTemp.substring(0, strTemp.indexOf(":"))) > 23)
                || (Integer.parseInt(strTemp.substring(3, 4)) > 59))
            return "Please enter valid time when to alert on your arrival to the location";
        // The placeholder text counts as an empty name anywhere it appears in the field.
        if (editTextLocName.getText().toString().isEmpty() || editTextLocName.getText().toString().contains("Name this alarm")) {
            return "Please give name to this alarm";
        }
        return strErrString;
    }

    private void ApplySettings() {
		/* Save Radius distance and alert time into SharedPreferences */
        String strIsAutoIN, strAlertTime;
        String strRadisDistance = "";
        SharedPreferences sharedPreferences = getSharedPreferences("MyAppData", Context.MODE_PRIVATE);
        String LocationCount = sharedPreferences.getString("LocationCount", "");
        Log.v("item", "LocationCount:" + LocationCount);
        Integer iTempLocationCount = LocationCount.equals("") ? 0 : Integer.parseInt(LocationCount);
        // The cap applies only when adding, slot 0; editing an existing slot is always allowed.
        if (CurLocationItem == 0 && iTempLocationCount >= MAX_LOCATION_COUNT) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activitySettings.this);
            alertDialogBuilder.setTitle("Geo Timer");
            alertDialogBuilder.setMessage("Please subscribe for Premium version to add more locations!");
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            return;
        }

		/*  Validate the entered data */
        String errString = IsDataValid();
        // Validation runs after the count check, so a full list reports the limit before any data
        // errors.
        if (!errString.isEmpty()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activitySettings.this);
            alertDialogBuilder.setTitle(editTextLocName.getText().toString());
            alertDialogBuilder.setMessage(errString);
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            return;
        }


		/**
		 * Generate location string in parts, appended in below sequence:
         *
		 * 1. LocationName:XXXX;2. CovDistance:XXX;3. AlertTime:XXX;4. IsAutoIN:XXX;
         * 5. latitude:XXX;6. longitude:XXX;7. Ringtone:XXX;8. locName:XXX;
         * 9. Status:XXX;10. ArrivalTime:XXX;11. ScheduleDays:XXX;
		 **/
        strIsAutoIN = checkBoxAutoIN.isChecked() ? "ON" : "OFF";

        // check if record exists then modify it otherwise add new one
        String strLocationArrayKey = "Location" + CurLocationItem;
        // An empty stored value marks the slot as unsaved; slot 0 is never written, so picking
        // "Add Location" always takes the add branch.
        Log.v("item", strLocationArrayKey);
        String LocationArrayString = sharedPreferences.getString(strLocationArrayKey, "");
        Log.v("item", LocationArrayString);
        // Adding gives the new alarm the next slot number, count+1, and appends its name to the
        // spinner list, so the list index and slot stay equal; editing overwrites the name at the
        // same index.
        if (LocationArrayString.equals("")) {
            // add new location
            iTempLocationCount = iTempLocationCount + 1;
            CurLocationItem = iTempLocationCount; // since user opted for new
            LocList.add(editTextLocName.getText().toString());
        } else {
            // modify current location item
            LocList.set(CurLocationItem, editTextLocName.getText().toString());
        }
        // Recomputed because adding moved CurLocationItem from 0 to the new slot.
        strLocationArrayKey = "Location" + CurLocationItem;
        /* Make correction to location name if it is "Name this alarm" */
        String strLocationName;
        if (editTextLocName.getText().toString().equals("Name this alarm"))
            strLocationName = "LocationName:Alert" + CurLocationItem;
        else
            strLocationName = "LocationName:" + editTextLocName.getText().toString();

        TextView txtview = (TextView) findViewById(R.id.textViewDistance);
        String strDistance = txtview.getText().toString();
        // Reverses the label format from the seek bar: "Radial Distance - 2 Km" becomes 2000 and
        // "Radial Distance - 20 Meters" becomes 20, always stored in metres.
        if (strDistance.contains("Meters"))
            strRadisDistance = String.valueOf(Integer.parseInt(strDistance.replace("Radial Distance - ", "").replace(" Meters", "")) * 1);
        else if (strDistance.contains(" Km"))
            strRadisDistance = String.valueOf(Integer.parseInt(strDistance.replace("Radial Distance - ", "").replace(" Km", "")) * 1000);
        else
            strRadisDistance = "10"; // default radial distance in meters

        // The time box text is saved only when the second radio button is checked; "00:00"
        // otherwise means no alert time, as LoadPreferences reads it back.
        strAlertTime = radioButton2.isChecked() ? editTextTime.getText().toString() : "00:00";

        /** Set Description for auto launch event */
        String strStatus = "";
        Integer iToRunItAfterDays = 0;
        Calendar cal = Calendar.getInstance();
        int today = cal.get(Calendar.DAY_OF_WEEK);
        // Builds a "Next run on" status only when today is off the schedule; when today is on it,
        // or when no day is on, the status stays empty.
        if (!SchDays.contains(String.valueOf(today))) {
            // Today is not set in schedule, search for upcoming day when user selected to launch app
            String temp1 = SchDays + SchDays;
            // The schedule is doubled so reading from today's index wraps into next week; after
            // dropping the 'X' marks the first digit is the next scheduled weekday.
            temp1 = temp1.substring(today - 1);
            temp1 = temp1.replace("X", "");
            // For example SchDays "XX3XXXX" (Tuesday) on a Thursday (5): the doubled string from
            // index 4 is "XXXXX3XXXX", which leaves "3"; since 3 < 5 the date moves (7-5)+3 = 5
            // days ahead, to Tuesday.
            iToRunItAfterDays = (temp1.length() > 0) ? Integer.parseInt(temp1.substring(0, 1)) : 0;
            if (iToRunItAfterDays > 0) {
                // A later weekday in the same week is reached by the plain difference; an earlier
                // one wraps through the end of the week.
                if (iToRunItAfterDays >= today) {
                    // can be reschedule to upcoming days in same week
                    cal.add(Calendar.DAY_OF_MONTH, iToRunItAfterDays - today);
                } else {
                    // reschedule the alarm in upcoming week
                    cal.add(Calendar.DAY_OF_MONTH, ((7 - today) + iToRunItAfterDays));
                }
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM");
                strStatus = "Next run on " + sdf.format(cal.getTime());
            }
        }
        // Field order follows the comment above; every field ends in ';' because
        // GetKeyValueFromString cuts each value at the next ';', so values themselves must not
        // contain one.
        String LocationArrayString1 = strLocationName + ";CovDistance:" + strRadisDistance;
        LocationArrayString1 += ";AlertTime:" + strAlertTime;
        LocationArrayString1 += ";IsAutoIN:" + strIsAutoIN;
        LocationArrayString1 += ";latitude:" + Double.toString(capLatitude);
        LocationArrayString1 += ";longitude:" + Double.toString(capLongitude);
        LocationArrayString1 += ";Ringtone:" + chosenRingtone;
        LocationArrayString1 += ";locName:" + textViewLoc.getText().toString();
        LocationArrayString1 += ";Status:" + strStatus;
        LocationArrayString1 += ";ArrivalTime:";
        LocationArrayString1 += ";ScheduleDays:" + SchDays;
        LocationArrayString1 += ";";
        Log.v("item", strLocationArrayKey + LocationArrayString1);
        // The slot record is written before the count; on edit the count is rewritten with its
        // unchanged value.
        SavePreferences(strLocationArrayKey, LocationArrayString1);

        // save the location count
        SavePreferences("LocationCount", Integer.toString(iTempLocationCount));

        // Shows the name added to or changed in LocList; selecting the slot can fire the item
        // listener, which reloads the widgets from the record just saved.
        adapter.notifyDataSetChanged();
        spinner.setSelection(CurLocationItem);

        // Once set, stays "Yes" for the rest of this screen's life.
        strAnyChangesMade = "Yes";
        Toast.makeText(getBaseContext(), "Changes Saved", Toast.LENGTH_LONG).show();
    }

    /**
     * Linear scan that returns true at the first element whose equals matches Item, false for an
     * empty list or no match.
     */
    private boolean IsStringExists(List nsiList, String Item) {
        for (int i = 0; i < nsiList.size(); i++) {
            if (nsiList.get(i).equals(Item))
                return true;
        }
        return false;
    }

    /**
     * Sends the current coordinates, app mode and place name; the placeholder "Location Undefined"
     * goes as an empty name. The picked values come back through onActivityResult with request
     * code 123.
     */
    private void ShowMapActivity() {
        Intent in = new Intent(this, activityMap.class);
        //Create the bundle
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", capLatitude);
        bundle.putDouble("lng", capLongitude);
        bundle.putString("AppMode", UserAppMode);
        String strLoc = textViewLoc.getText().toString();
        bundle.putString("locname", strLoc.equals("Location Undefined") ? "" : strLoc);
        in.putExtra("latlng", bundle);
        startActivityForResult(in, 123);
    }

    /**
     * Every store of this screen goes through here, one key per call.
     */
    private void SavePreferences(String key, String value) {
        SharedPreferences sharedPreferences = getSharedPreferences("MyAppData", Context.MODE_PRIVATE);
        // MODE_PRIVATE – file can only be accessed by the calling application
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes before returning, so the reads in RemoveLocation's shifting loop see each
        // slot just written.
        editor.commit();
    }

    /**
     * Returns the text between Key and the next ';' in a record, or the fallback when that text is
     * empty; a fallback of null or "Null" yields null.
     */
    private String GetKeyValueFromString(String ActivityString, String Key, String doesNotFoundValue) {
        String KeyValue = "";
        int startValueIndex, valueEndIndex;
        // Cuts one character past the start of Key, so the value begins Key.length()-1 characters
        // into the cut string. For example "LocationName:Home;CovDistance:500;" with
        // "CovDistance:" (12 chars) cuts to "ovDistance:500;", and index 11 to the ';' at 14 gives
        // "500".
        ActivityString = ActivityString.substring(ActivityString.indexOf(Key) + 1);
        startValueIndex = Key.length() - 1;
        // The first ';' after the cut is the end of this field only because earlier fields were
        // cut away and values carry no ';'.
        valueEndIndex = ActivityString.indexOf(";");
        KeyValue = ActivityString.substring(startValueIndex, valueEndIndex);
        Log.v("item", Key + KeyValue);
        // Empty fields such as Status or ArrivalTime fall back to the caller's default; the
        // latitude and longitude calls pass null so the caller can skip parsing.
        if (KeyValue.equals(""))
            KeyValue = (((doesNotFoundValue == null) || doesNotFoundValue.equals("Null")) ? null : (doesNotFoundValue.isEmpty() ? "" : doesNotFoundValue));
        return KeyValue;
    }

    // this uses the settings saved in the shared preferences
    // and load the data into the view
    private void LoadPreferences() {
        // Fills every widget from slot CurLocationItem, or from new-alarm defaults when that slot
        // has no record.
        String strLocString, strRadialDist, strAlertTime, strAutoIN, strSerIsRunning, strLocName, strLocationName;
        String strLat, strLng;
		
		/*retrieve Location data */
        SharedPreferences sharedPreferences = getSharedPreferences("MyAppData", Context.MODE_PRIVATE);
        // Reset first so an empty slot, or one without coordinates, shows "Location Undefined" and
        // fails the location check in IsDataValid.
        capLatitude = 0.0;
        capLongitude = 0.0;

        String strLocationElemKey = "Location" + CurLocationItem;
        strLocString = sharedPreferences.getString(strLocationElemKey, "");

        // Also sets the shared chosenRingtone and SchDays, which ApplySettings later writes back
        // unchanged unless the user edits them.
        if (!strLocString.equals("")) {
            strRadialDist = GetKeyValueFromString(strLocString, "CovDistance:", "");
            strAlertTime = GetKeyValueFromString(strLocString, "AlertTime:", "");
            strAutoIN = GetKeyValueFromString(strLocString, "IsAutoIN:", "");
            strLat = GetKeyValueFromString(strLocString, "latitude:", null);
            strLng = GetKeyValueFromString(strLocString, "longitude:", null);
            strSerIsRunning = GetKeyValueFromString(strLocString, "IsAppRunning:", "");
            strLocName = GetKeyValueFromString(strLocString, "locName:", "");
            chosenRingtone = GetKeyValueFromString(strLocString, "Ringtone:", "DEFAULT");
            strLocationName = GetKeyValueFromString(strLocString, "LocationName:", "");
            SchDays = GetKeyValueFromString(strLocString, "ScheduleDays:", "XXXXXXX");
        } else {
            // Defaults for a new location: 10 m, no alert time, Auto IN off, default tone, no
            // repeat.
            strRadialDist = "10";
            strLat = null;
            strLng = null;
            strAlertTime = "00:00";
            strAutoIN = "";
            strSerIsRunning = "";
            strLocName = "";
            strLocationName = "";
            chosenRingtone = "DEFAULT";
            SchDays = "XXXXXXX";
        }

        // Only non-null strings are parsed; the null default for a missing coordinate leaves the
        // zero set above.
        if (strLat != null)
            capLatitude = Double.parseDouble(strLat);
        if (strLng != null)
            capLongitude = Double.parseDouble(strLng);

		/**	Load the location information into Screen	**/
        if (capLatitude != 0 && capLongitude != 0)
            textViewLoc.setText(strLocName);
        else
            textViewLoc.setText("Location Undefined");

        editTextLocName.setText(strLocationName);

		/**	Load the distance information into Screen	**/
        int CoverDistance = Integer.parseInt(strRadialDist);
        TextView txtview = (TextView) findViewById(R.id.textViewDistance);
        // Uses the same label format as the seek bar listener, so ApplySettings can parse it back
        // regardless of which one wrote it.
        txtview.setText("Radial Distance - " + (CoverDistance < 1000 ? Integer.toString(CoverDistance) + " Meters" : Integer.toString(CoverDistance / 1000) + " Km"));
        // seek bar progress value calculation
        int SeekProgVal = ConvertSeekProgressValue(CoverDistance);
        // Sets the bar to match the stored distance; the label is already written above.
        simpleSeekBar.setProgress(SeekProgVal);

		/**	Load the Alert time information into Screen	**/
        if (strAlertTime.equals("00:00") || strAlertTime.equals("")) {
            // "00:00" or empty means no alert time, matching what ApplySettings saves when the
            // first radio button is checked.
            radioButton1.setChecked(true);
            radioButton2.setChecked(false);
            editTextTime.setVisibility(View.GONE);
        } else {
            radioButton2.setChecked(true);
            radioButton1.setChecked(false);
            editTextTime.setVisibility(View.VISIBLE);
        }
        editTextTime.setText(strAlertTime);

        // Only the exact "ON" written by ApplySettings ticks the box; any other value leaves it
        // off.
        if (strAutoIN.equals("ON")) {
            checkBoxAutoIN.setChecked(true);
            checkBoxAutoIN.setText("On");
        } else {
            checkBoxAutoIN.setChecked(false);
            checkBoxAutoIN.setText("Off");
        }

        if (strSerIsRunning.equals("YES"))
            IsAppRunning = true;
        else
            IsAppRunning = false;

        RefreshTextScheduleDays();
    }

    /**
     * Turns SchDays into the schedule hint, for example "1XX4XX7" becomes "147" and then "S.W.S".
     */
    private void RefreshTextScheduleDays() {
        if (SchDays.equals("XXXXXXX")) {
            editTextSchDays.setHint("Repeat Type - Only Once");
        } else {
            // The replacements only add letters and dots, never digits, so doing them in sequence
            // cannot remap a day already converted.
            String strNum = SchDays.replace("X", "");
            strNum = strNum.replace("1", "S.");
            strNum = strNum.replace("2", "M.");
            strNum = strNum.replace("3", "T.");
            strNum = strNum.replace("4", "W.");
            strNum = strNum.replace("5", "T.");
            strNum = strNum.replace("6", "F.");
            strNum = strNum.replace("7", "S");
            editTextSchDays.setHint("Repeat Type - " + strNum);
        }
    }

    /**
     * Inverse of the seek bar bands; integer division keeps only the leading digit of the band, so
     * every distance the bar produces maps back to its own progress, for example 40 m gives 20.
     */
    private int ConvertSeekProgressValue(int CoverDistance) {
        // Inverse of the seek bar bands, e.g. 2000 m gives 2*5+50 = 60 and 500 m gives 5*5+25 =
        // 50, both mapping back to the same distance.
        return (CoverDistance >= 10000)
                ? ((CoverDistance / 10000) * 5 + 75)
                : ((CoverDistance >= 1000)
                ? ((CoverDistance / 1000) * 5 + 50)
                : ((CoverDistance >= 100)
                ? ((CoverDistance / 100) * 5 + 25)
                : ((CoverDistance / 10) * 5)));
    }

    private void EnableDisableObjects() {
        Boolean bFlag = false;
        // flag is set when IsAutoIN is enabled and ticked
        if (checkBoxAutoIN.isEnabled() && checkBoxAutoIN.isChecked())
            bFlag = true;
    }

    /**
     * "Yes" opens the system location settings; on return onResume checks the GPS provider again.
     */
    private void buildAlertMessageLoc() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Device GPS looks disabled, Want to enable?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks for confirmation; only "Yes" calls RemoveLocation.
     */
    private void buildAlertMessageRemoveLoc() {
        final AlertDialog alertDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activitySettings.this);
        alertDialogBuilder.setTitle(editTextLocName.getText().toString());
        alertDialogBuilder.setMessage("Do you want to remove this Location?");
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                RemoveLocation();
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // This removes the saved location from Preference
    private void RemoveLocation() {
        Integer iTempLocationCount;
        SharedPreferences sharedPreferences = getSharedPreferences("MyAppData", Context.MODE_PRIVATE);
        String LocationCount = sharedPreferences.getString("LocationCount", "");
		/* Nothing to remove if this location is not saved or the count is not valid */
        if (CurLocationItem == 0) {
            // Slot 0 is the unsaved "Add Location" entry, so there is no record to delete.
            Toast.makeText(getBaseContext(), "Can't delete since this is not saved yet", Toast.LENGTH_LONG).show();
            return;
        }
        // A missing or non-positive count means nothing has been stored.
        if (LocationCount.equals("") || (Integer.parseInt(LocationCount) <= 0) || (CurLocationItem == 0)) {
            iTempLocationCount = 0;
            return;
        }

        iTempLocationCount = Integer.parseInt(LocationCount);
        String strLocationArrayString;
        String strLocationArrayKey;
        // Moves every later record down one slot, copying only non-empty values; for example with
        // count 3, removing slot 2 copies Location3 to Location2.
        for (int i = CurLocationItem + 1; i <= iTempLocationCount; i++) {
            strLocationArrayKey = "Location" + i;
            strLocationArrayString = sharedPreferences.getString(strLocationArrayKey, "");
            if (!strLocationArrayString.equals(""))
                SavePreferences("Location" + (i - 1), strLocationArrayString);
        }

        // The old last slot is blanked, so an empty read marks it unsaved if it is ever added
        // again, and the count drops by one.
        SavePreferences("Location" + iTempLocationCount, "");
        iTempLocationCount--;
        SavePreferences("LocationCount", Integer.toString(iTempLocationCount));

        // The list entry at the removed slot goes, whatever the name field now holds.
        LocList.remove(CurLocationItem.intValue());

        // Removing the last slot moves the selection to the new last one, for example slot 3 of 3
        // becomes slot 2.
        if (CurLocationItem > iTempLocationCount)
            CurLocationItem = iTempLocationCount;

        adapter.notifyDataSetChanged();
        // Shows the entry now at this position; LoadPreferences below then fills the widgets from
        // the record that was shifted into it.
        spinner.setSelection(CurLocationItem);

        Toast.makeText(getBaseContext(), "Location Removed", Toast.LENGTH_LONG).show();
        LoadPreferences();
    }

    /* Read locations from shared preferences and create the string array*/
    private String[] GetAddedLocationLists() {
        // Builds the spinner labels: "Add Location" at index 0, then one name per stored slot in
        // slot order, so list index equals slot number.
        String strLocString;
        Integer iTempLocationCount;
        List<String> LocStringList = new ArrayList<>();
        LocStringList.add("Add Location");

        SharedPreferences sharedPreferences = getSharedPreferences("MyAppData", Context.MODE_PRIVATE);
        String LocationCount = sharedPreferences.getString("LocationCount", "");
        Log.v("item", "Loc Count" + LocationCount);

        if (LocationCount.equals("")) {
            iTempLocationCount = 0;
        } else {
            iTempLocationCount = Integer.parseInt(LocationCount);
            Log.v("item", "Loc Count going false part:" + iTempLocationCount);
            for (int i = 1; i <= iTempLocationCount; i++) {
                strLocString = sharedPreferences.getString("Location" + i, "");
                Log.v("item", "Loc Count" + strLocString);
                // Skips one character into "LocationName:", leaving "ocationName:" (12 characters)
                // in front of the name.
                strLocString = strLocString.substring(strLocString.indexOf("LocationName:") + 1);
                // The name spans index 12 to the first ';', for example "ocationName:Home;..."
                // gives "Home".
                LocStringList.add(strLocString.substring(12, strLocString.indexOf(";")));
            }
        }
        String[] LocListArray = new String[LocStringList.size()];
        LocListArray = LocStringList.toArray(LocListArray);
        return LocListArray;
    }
}
