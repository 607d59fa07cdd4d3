/*
 * Computes the destination of a geodesic "direct" problem: the user enters a start latitude and
 * longitude, a distance and an initial bearing, and calculate() parses them and solves on the
 * selected ellipsoid with GeodeticCalculator. The target coordinates and final bearing are shown
 * in the result view and a dialog. mapResult() then passes the start and end points to
 * MapDirectResult. The units spinner and onDatumSelected() set the state that the next calculate()
 * call reads.
 */
package com.torlenex.android.landcalculator;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.preference.PreferenceManager;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GlobalCoordinates;

public class DirectII extends AppCompatActivity implements
        CalcDialogFragment.DialogActionListener {

    private SharedPreferences prefs;
    /**
     * Number of non-empty input fields, reset at the start of each calculate() call; the solve
     * only runs when it reaches 4.
     */
    private int filledFieldCount = 0;
    /**
     * Ellipsoid used by the solve; WGS84 until onDatumSelected() replaces it.
     */
    public Ellipsoid datum = Ellipsoid.WGS84;
    /**
     * Long unit name from the spinner; the conversion in calculate() matches these exact strings,
     * so renaming a spinner entry breaks the conversion.
     */
    private String units = "kilometers";

    public boolean resumed = false;
    private TextView textfieldLatitude;
    private TextView textfieldLongitude;
    private TextView textfieldDistance;
    private TextView textfieldBearing;
    private String latitudeString;
    private String longitudeString;
    private String distanceString;
    private String bearingString;
    private TextView result;
    /**
     * Start and end coordinates from the last successful calculate(); mapResult() sends these, so
     * before any success they are all zero.
     */
    private double lat1;
    private double lon1;
    private double lat2;
    private double lon2;
    private double distanceMeters;
    private double startBearing;
    private double bearing2;
    /**
     * Replaced with a new two-element array on each solve; the geodesy library writes the final
     * bearing into index 0.
     */
    private double[] endBearing = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fullscreen is requested before super.onCreate() and setContentView() so the window
        // starts without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.direct_ii);


        final AppCompatSpinner spinner = findViewById(R.id.units);
        // Order must match the spinner positions, because onItemSelected indexes this array by
        // position.
        final String[] longUnits =
                new String[]{"kilometers", "meters", "miles", "feet"};
        UnitAdapter adapter = new UnitAdapter(this, longUnits);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                units = longUnits[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        textfieldLatitude = findViewById(R.id.edittext_latitude);

        textfieldLongitude = findViewById(R.id.edittext_longitude);

        textfieldDistance = findViewById(R.id.edittext_distance);

        textfieldBearing = findViewById(R.id.edittext_bearing);

        result = findViewById(R.id.result);
    }


    /**
     * Spinner adapter that draws each unit name at 20dip: plain rows in the open dropdown, and
     * white text on a blue background for the closed selection.
     */
    public static class UnitAdapter extends ArrayAdapter {
        String[] units;

        public UnitAdapter(DirectII activity, String[] strings) {
            super(activity, R.layout.spinner_dropdown_item, R.id.text, strings);
            units = strings;

        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // Recycled rows are reused as they are; a layout is inflated only when the spinner
            // supplies none.
            if (convertView == null) {
                LayoutInflater inflater =
                        LayoutInflater.from(getContext());
                convertView =
                        inflater.inflate(R.layout.native_spinner_dropdown_item, null);
            }

            TextView textView = convertView.findViewById(R.id.text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            textView.setText(units[position]);


            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater =
                        LayoutInflater.from(getContext());
                convertView =
                        inflater.inflate(R.layout.native_spinner_dropdown_item, null);
            }
            TextView textView = convertView.findViewById(R.id.text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            textView.setBackgroundColor(0xFF337ECC);
            textView.setTextColor(0xFFFFFFFF);
            textView.setText(units[position]);
            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumed is true only between onResume() and onStop().
        resumed = true;

    }

    @Override
    public void onStop() {
        super.onStop();
        resumed = false;

    }

    @Override
    public void onPrimaryAction(int layoutResId, int messageResId) {
        // Do nothing


    }

    @Override
    public void onSecondaryAction(int layoutResId, int messageResId) {
        // Do nothing


    }

    public void selectDatum(View v) {
        CalcDialogFragment.newInstance(R.layout.select_datum, 2131951921, R.string.dismiss, -1, -1, -1, false).show(getSupportFragmentManager(), "selct_datum_dlg");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /*
    * Catches events for when the hardware offered keys are pushed
    * */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Back closes the screen with a fade instead of the default transition, and the event is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int itemId = item.getItemId();
        // Every menu item except upgrade opens the preferences screen.
        if (itemId != R.id.upgrade) {
            startActivity(new Intent(this, AppPreferencesActivity.class));
            overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        } else {
            startActivity(new Intent(this, PurchaseApp.class));
            overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The new ellipsoid takes effect on the next calculate(); results already shown are not
     * recomputed.
     */
    public void onDatumSelected(Ellipsoid datum) {
        this.datum = datum;


    }

    /**
     * Reads all four fields, normalises them, converts the distance to meters, solves the direct
     * problem and shows the result. Input problems end in a Toast rather than an exception.
     */
    public void calculate(View v) {
        // A missing unit stops the calculation with an alert before any field is read.
        if (units == null || units.equals("")) {
            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder =
                    new androidx.appcompat.app.AlertDialog.Builder(DirectII.this, R.style.AlertDialogNoBlurCustom);
            alertDialogBuilder
                    .setTitle(R.string.empty).
                    setMessage(R.string.no_unit)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            alertDialogBuilder.show();
            return;
        }
        filledFieldCount = 0;
        latitudeString = textfieldLatitude.getText().toString();
        longitudeString = textfieldLongitude.getText().toString();
        if (!latitudeString.equals("")) {
            filledFieldCount = filledFieldCount + 1;
        }

        if (!longitudeString.equals("")) {
            filledFieldCount = filledFieldCount + 1;
        }

        distanceString = textfieldDistance.getText().toString();

        bearingString = textfieldBearing.getText().toString();


        if (!distanceString.equals("")) {
            filledFieldCount = filledFieldCount + 1;
        }

        if (!bearingString.equals("")) {
            filledFieldCount = filledFieldCount + 1;
        }

        // Newlines are removed and decimal commas become points, e.g. "12,5" becomes "12.5".
        // Counting happens before this step, so a field holding only a newline counts as filled
        // but fails to parse and reaches the catch below.
        latitudeString = latitudeString.replaceAll("\n", "");
        latitudeString = latitudeString.replaceAll(",", ".");
        longitudeString = longitudeString.replaceAll("\n", "");
        longitudeString = longitudeString.replaceAll(",", ".");
        distanceString = distanceString.replaceAll("\n", "");
        distanceString = distanceString.replaceAll(",", ".");
        bearingString = bearingString.replaceAll("\n", "");
        bearingString = bearingString.replaceAll(",", ".");

        if (filledFieldCount == 4) {
            try {
                // A hemisphere letter becomes a sign: "33.5S" turns into "-33.5", and "33.5N" into
                // "33.5"; W and E work the same way for longitude.
                if (latitudeString.endsWith("s") || latitudeString.endsWith("S")) {
                    latitudeString = latitudeString.substring(0, latitudeString.length() - 1);
                    latitudeString = "-" + latitudeString;
                }
                if (latitudeString.endsWith("n") || latitudeString.endsWith("N")) {
                    latitudeString = latitudeString.substring(0, latitudeString.length() - 1);
                }

                if (longitudeString.endsWith("w") || longitudeString.endsWith("W")) {
                    longitudeString = longitudeString.substring(0, longitudeString.length() - 1);
                    longitudeString = "-" + longitudeString;
                }
                if (longitudeString.endsWith("e") || longitudeString.endsWith("E")) {
                    longitudeString = longitudeString.substring(0, longitudeString.length() - 1);
                }

                // Location.convert accepts decimal degrees or colon-separated degree, minute and
                // second forms, and throws on anything else.
                lat1 = Location.convert(latitudeString);
                lon1 = Location.convert(longitudeString);
                startBearing = Double.valueOf(bearingString);
                distanceMeters = Double.valueOf(distanceString);

                // Meters pass through unchanged; for example, 2 miles becomes 2 × 1609.34 =
                // 3218.68 m.
                if (units.equals("kilometers")) {
                    distanceMeters = distanceMeters * 1000;
                } else if (units.equals("feet")) {
                    distanceMeters = distanceMeters * 0.3048;
                }
                if (units.equals("miles")) {
                    distanceMeters = distanceMeters * 1609.34;
                }

                // Range is checked after parsing, so "95N" parses to 95 and is rejected here with
                // its own message.
                if (lat1 < -90 || lat1 > 90 || lon1 < -180 || lon1 > 180) {
                    Toast.makeText(this, "Latitude must be between -90 and 90, Longitude must be between -180 and 180.", Toast.LENGTH_LONG).show();
                    return;
                }

                GeodeticCalculator solver = new GeodeticCalculator();
                // The bearing is used as given, in degrees, and the distance in meters.
                GlobalCoordinates end = solver.calculateEndingGlobalCoordinates(datum, new GlobalCoordinates(lat1, lon1), startBearing, distanceMeters, endBearing = new double[2]);
                lat2 = end.getLatitude();
                // Rounded to 7 decimals, e.g. 12.345678912 becomes 12.3456789.
                lat2 = Math.round(lat2 * 10000000d) / 10000000d;
                lon2 = end.getLongitude();
                lon2 = Math.round(lon2 * 10000000d) / 10000000d;
                bearing2 = endBearing[0];
                // A negative final bearing is moved into 0–360: -10 becomes 350, and it is then
                // rounded to 2 decimals.
                if (bearing2 < 0) {
                    bearing2 = 360 + bearing2;
                }
                bearing2 = Math.round(bearing2 * 100d) / 100d;
                String results = "Target Lat: " + lat2 + "\n" + "Target Lon: " + lon2 + "\nFinal Bearing: " + bearing2;
                String[] args = {results};
                result.setText(results);
                // The map button only appears after a successful solve, so mapResult() normally
                // sees computed coordinates.
                findViewById(R.id.map_result).setVisibility(View.VISIBLE);
                CalcDialogFragment.newInstanceWithStrings(R.layout.dialog_measure_on_map, 2131952420, -1, -1, -1, -1, true, args).show(getSupportFragmentManager(), "dir_rsult_dlg");

            } catch (Exception e) {
                // Any parse or solver failure, including an empty string reaching Double.valueOf,
                // ends up here.
                Toast.makeText(this, "Invalid Entry.  Try Again.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Complete all fields", Toast.LENGTH_LONG).show();
        }
    }

    public void mapResult(View v) {
        // The extra holds the array in the order start latitude, start longitude, end latitude,
        // end longitude.
        Intent intent = new Intent(this, MapDirectResult.class);
        intent.putExtra("coordinates", new double[]{lat1, lon1, lat2, lon2});
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }
}
