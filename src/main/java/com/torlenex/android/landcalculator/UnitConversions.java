/*
 * An Android activity that converts a typed number between distance units or between area units
 * and shows the formatted result. At startup it reads the conversion type from the default shared
 * preferences, fills both spinners with the matching unit list and wires the listeners. A change
 * in either spinner recomputes the result, an edit to the number blanks it to a placeholder, and a
 * switch of the radio group clears the input and swaps both spinners' lists. performConversion
 * reads the two selected UnitOption ids and the checked radio button, then calls
 * distanceConversion or areaConversion. Each of those parses the input field again and applies one
 * factor from a fixed table. Unit ids link the adapters and the tables: 0 to 5 are distance units
 * and 6 to 12 are area units.
 */
package com.torlenex.android.landcalculator;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.text.NumberFormat;

/**
 * Implements TextWatcher itself so that it can register as the input field's listener; only
 * onTextChanged does any work.
 */
public class UnitConversions extends AppCompatActivity implements TextWatcher {

    /**
     * Holds the number to convert; both conversion methods read its current text directly rather
     * than taking the value as a parameter.
     */
    private EditText valueInput;
    /**
     * Its checked button, not conversionType, decides which conversion table performConversion
     * uses.
     */
    private RadioGroup conversionTypeGroup;
    private Spinner fromSpinner, toSpinner;
    /**
     * Shows either a formatted result with a unit label or the "-----" placeholder written
     * whenever the input or the conversion type changes.
     */
    private TextView resultView;
    /**
     * conversionType holds "distance" or "area"; it is set from preferences at startup,
     * overwritten by the radio listener, and read only to pick which unit array fills the
     * spinners. The two unit-type strings are loaded from preferences alongside it.
     */
    private String conversionType, firstUnitType, secondUnitType;

    /**
     * Applies the fullscreen, no-title window setup, inflates the layout, looks up the views,
     * loads the preferences, then fills the spinners and attaches their listeners; the window
     * setup comes before setContentView so it is in place when content is added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Hide status and title bars
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A window feature has to be requested before setContentView adds content, so this call
        // must stay ahead of it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);


        // Every findViewById below depends on this layout having been set first.
        setContentView(R.layout.activity_unit_conversions);

        fromSpinner = findViewById(R.id.from_spinner);
        toSpinner = findViewById(R.id.to_spinner);
        conversionTypeGroup = findViewById(R.id.distance_area_button_group);
        resultView = findViewById(R.id.converted_value_view);
        valueInput = findViewById(R.id.value_input);
        // Focus goes to the number field, and the activity registers itself on it so that each
        // edit reaches onTextChanged.
        valueInput.requestFocus();
        valueInput.addTextChangedListener(this);


        //Get shared preferences to determine and configure the activity
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing "conversion_type" key falls back to "distance"; any stored value other than
        // "distance" selects the area list below.
        conversionType = prefs.getString("conversion_type", "distance");
        firstUnitType = prefs.getString("first_unit_type", "meters");
        secondUnitType = prefs.getString("second_unit_type", "meters");


        // Populate the spinners
        final UnitOption[] distanceArray = new UnitOption[]{
                new UnitOption("meters", 0),
                new UnitOption("kilometers", 1),
                new UnitOption("feet", 2),
                new UnitOption("yards", 3),
                new UnitOption("statute miles", 4),
                new UnitOption("nautical miles", 5)};

        // Each UnitOption pairs a display name with an id. The distance ids above run 0 to 5 and
        // these area ids run 6 to 12. The same ids are the case labels in distanceConversion,
        // areaConversion and performConversion, so a unit added or renumbered here must be matched
        // in all three.
        final UnitOption[] areaArray = new UnitOption[]{
                new UnitOption("meters sq", 6),
                new UnitOption("hectares", 7),
                new UnitOption("kilometers sq", 8),
                new UnitOption("feet sq", 9),
                new UnitOption("yard sq", 10),
                new UnitOption("acres", 11),
                new UnitOption("miles sq", 12)};


        // Each spinner gets its own adapter over the same array, so the from and to lists always
        // offer the same units.
        if (conversionType.equals("distance")) {
            fromSpinner.setAdapter(new UnitAdapter(UnitConversions.this, distanceArray));
            toSpinner.setAdapter(new UnitAdapter(UnitConversions.this, distanceArray));
        } else {
            fromSpinner.setAdapter(new UnitAdapter(UnitConversions.this, areaArray));
            toSpinner.setAdapter(new UnitAdapter(UnitConversions.this, areaArray));

        }

        fromSpinner.setSelection(Integer.MIN_VALUE, false);
        toSpinner.setSelection(Integer.MIN_VALUE, false);


        // Any selection change in the from spinner reruns the conversion with the current input.
        // Passing null is harmless because performConversion never reads its view argument.
        fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                performConversion(null);
            }

            // Nothing to do when a spinner loses its selection; the result already shown is left
            // as it is.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Handled the same way as the from spinner, so a change on either side refreshes the
        // result.
        toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                performConversion(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // A switch of type clears the input and the result first, so a number typed for one type
        // is never shown as converted into the other type's units.
        conversionTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Clearing the field also fires onTextChanged, which writes the same placeholder.
                valueInput.setText("");
                resultView.setText("-----");

                // An id that matches neither button leaves conversionType as it was, so the
                // adapters below are rebuilt from the current list.
                switch (checkedId) {
                    case R.id.distance_button:
                        conversionType = "distance";
                        break;
                    case R.id.area_button:
                        conversionType = "area";
                        break;
                }


                // Setting a new adapter resets each spinner to the first unit of the new list.
                if (conversionType.equals("distance")) {
                    fromSpinner.setAdapter(new UnitAdapter(UnitConversions.this, distanceArray));
                    toSpinner.setAdapter(new UnitAdapter(UnitConversions.this, distanceArray));
                } else {
                    fromSpinner.setAdapter(new UnitAdapter(UnitConversions.this, areaArray));
                    toSpinner.setAdapter(new UnitAdapter(UnitConversions.this, areaArray));
                }
            }
        });


        RadioButton distButton = findViewById(R.id.distance_button);
        RadioButton areaButton = findViewById(R.id.area_button);

    }

    /**
     * Back is consumed here: the activity finishes and swaps in a fade for the exit transition,
     * and returning true stops the default back handling. Every other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            // The transition override is called right after finish so that it applies to this
            // exit.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Only onTextChanged reacts to edits; this callback and afterTextChanged have nothing to do.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * An edit blanks the result rather than recomputing it, so the text shown never belongs to an
     * older number. A new result appears only when performConversion runs again, for example after
     * a spinner selection.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        resultView.setText("-----");
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Converts the number in valueInput from one distance unit id to another. Ids run 0 meters, 1
     * kilometers, 2 feet, 3 yards, 4 statute miles, 5 nautical miles. Text that does not parse, or
     * an id outside 0 to 5, gives 0.0. For example, 2 statute miles (4) to feet (2) picks the
     * factor 5280 and returns 10560.
     */
    private double distanceConversion(int fromUnit, int toUnit) {

        double actualValue, multiplier;


        // Text that is not a valid double, including an empty field, is reported as 0.0 rather
        // than as an error, so the result view then shows a zero.
        try {
            actualValue = Double.parseDouble(valueInput.getText().toString());
        } catch (NumberFormatException nfe) {
            return 0.0;
        }

        // Every path that reaches the final multiplication assigns its own factor first, so this
        // starting value is only a default.
        multiplier = 1.0;


        // The outer switch picks the source unit and the inner one the target. Same-unit pairs
        // return the value unchanged, and pairs between meters and kilometers are computed inline.
        // Every other pair records a factor and breaks out to the shared multiplication at the
        // end.
        switch (fromUnit) {
            case 0:
                switch (toUnit) {
                    case 0:
                        return actualValue;
                    case 1:
                        return actualValue / 1000.0;
                    case 2:
                        multiplier = 3.28084;
                        break;
                    case 3:
                        multiplier = 1.09361;
                        break;
                    case 4:
                        multiplier = 0.000621371;
                        break;
                    case 5:
                        multiplier = 0.000539957;
                        break;
                    // A target id outside 0 to 5, such as an area id, ends here with 0.0.
                    default:
                        return 0.0;
                }
                break;
            // Kilometer rows are the meter rows scaled by 1000; for example, 1 kilometer to feet
            // uses 3280.84 against 3.28084 for a meter.
            case 1:
                switch (toUnit) {
                    case 0:
                        return (actualValue * 1000.0);
                    case 1:
                        return actualValue;
                    case 2:
                        multiplier = 3280.84;
                        break;
                    case 3:
                        multiplier = 1093.61;
                        break;
                    case 4:
                        multiplier = 0.621371;
                        break;
                    case 5:
                        multiplier = 0.539957;
                        break;
                    default:
                        return 0.0;
                }
                break;
            case 2:
                switch (toUnit) {
                    case 0:
                        multiplier = 0.3048;
                        break;
                    case 1:
                        multiplier = 0.0003048;
                        break;
                    case 2:
                        return actualValue;
                    case 3:
                        // Factors are rounded to about six significant digits, and results carry
                        // that precision: 3 feet to yards gives 3 × 0.333333 = 0.999999.
                        multiplier = 0.333333;
                        break;
                    case 4:
                        multiplier = 0.000189394;
                        break;
                    case 5:
                        multiplier = 0.000164579;
                        break;
                    default:
                        return 0.0;
                }
                break;
            case 3:
                switch (toUnit) {
                    case 0:
                        multiplier = 0.9144;
                        break;
                    case 1:
                        multiplier = 0.0009144;
                        break;
                    case 2:
                        multiplier = 3.0;
                        break;
                    case 3:
                        return actualValue;
                    case 4:
                        multiplier = 0.000568182;
                        break;
                    case 5:
                        multiplier = 0.000493737;
                        break;
                    default:
                        return 0.0;
                }
                break;
            // Statute mile rows use the exact 5280 feet and 1760 yards; the metric rows are
            // rounded.
            case 4:
                switch (toUnit) {
                    case 0:
                        multiplier = 1609.34;
                        break;
                    case 1:
                        multiplier = 1.60934;
                        break;
                    case 2:
                        multiplier = 5280.0;
                        break;
                    case 3:
                        multiplier = 1760.0;
                        break;
                    case 4:
                        return actualValue;
                    case 5:
                        multiplier = 0.868976;
                        break;
                    default:
                        return 0.0;
                }
                break;
            // Nautical mile rows use 1852 meters exactly; the other rows derive from it and are
            // rounded.
            case 5:
                switch (toUnit) {
                    case 0:
                        multiplier = 1852.0;
                        break;
                    case 1:
                        multiplier = 1.852;
                        break;
                    case 2:
                        multiplier = 6076.12;
                        break;
                    case 3:
                        multiplier = 2025.37;
                        break;
                    case 4:
                        multiplier = 1.15078;
                        break;
                    case 5:
                        return actualValue;
                    default:
                        return 0.0;
                }
                break;
            default:
                return 0.0;
        }


        // Reached only by pairs that set a factor; for example, 100 yards (3) to meters (0) gives
        // 100 × 0.9144 = 91.44.
        return actualValue * multiplier;

    }


    /**
     * Uses the same scheme as distanceConversion for area ids: 6 square meters, 7 hectares, 8
     * square kilometers, 9 square feet, 10 square yards, 11 acres, 12 square miles. The field is
     * parsed, a factor is picked by source and target, and the value is multiplied. Text that does
     * not parse, or an id outside 6 to 12, returns 0.0. For example, 3 acres (11) to square meters
     * (6) uses 4046.86 and yields 12140.58.
     */
    private double areaConversion(int fromUnit, int toUnit) {

        double actualValue, multiplier;

        try {
            actualValue = Double.parseDouble(valueInput.getText().toString());
        } catch (NumberFormatException nfe) {
            return 0.0;
        }

        multiplier = 1.0;


        // Only same-unit pairs return early here; every metric pair, such as hectares to square
        // meters, goes through the multiplication at the end.
        switch (fromUnit) {
            case 6:
                switch (toUnit) {
                    case 6:
                        return actualValue;
                    case 7:
                        multiplier = 0.0001;
                        break;
                    case 8:
                        multiplier = 0.000001;
                        break;
                    case 9:
                        multiplier = 10.7639;
                        break;
                    case 10:
                        multiplier = 1.19599;
                        break;
                    case 11:
                        multiplier = 0.000247105;
                        break;
                    case 12:
                        // Factors this small give results below what performConversion shows: 1
                        // square meter to square miles is 3.86102e-07, which formats as "0.0" with
                        // at most six fraction digits.
                        multiplier = 3.86102e-07;
                        break;
                    default:
                        return 0.0;
                }
                break;
            case 7:
                switch (toUnit) {
                    case 6:
                        multiplier = 10000.0;
                        break;
                    case 7:
                        return actualValue;
                    case 8:
                        multiplier = 0.01;
                        break;
                    case 9:
                        multiplier = 107639.0;
                        break;
                    case 10:
                        multiplier = 11959.9;
                        break;
                    case 11:
                        multiplier = 2.47105;
                        break;
                    case 12:
                        multiplier = 0.00386102;
                        break;
                    default:
                        return 0.0;
                }
                break;
            case 8:
                switch (toUnit) {
                    case 6:
                        multiplier = 1000000.0;
                        break;
                    case 7:
                        multiplier = 100.0;
                        break;
                    case 8:
                        return actualValue;
                    case 9:
                        multiplier = 10760000.0;
                        break;
                    case 10:
                        multiplier = 1196000.0;
                        break;
                    case 11:
                        multiplier = 247.105;
                        break;
                    case 12:
                        multiplier = 0.386102;
                        break;
                    default:
                        return 0.0;
                }
                break;
            case 9:
                switch (toUnit) {
                    case 6:
                        multiplier = 0.092903;
                        break;
                    case 7:
                        multiplier = 0.0000092903;
                        break;
                    case 8:
                        multiplier = 0.000000092903;
                        break;
                    case 9:
                        return actualValue;
                    case 10:
                        multiplier = 0.111111;
                        break;
                    case 11:
                        multiplier = 0.0000229568;
                        break;
                    case 12:
                        multiplier = 3.58701e-08;
                        break;
                    default:
                        return 0.0;
                }
                break;
            case 10:
                switch (toUnit) {
                    case 6:
                        multiplier = 0.836127;
                        break;
                    case 7:
                        multiplier = 0.0000836127;
                        break;
                    case 8:
                        multiplier = 0.000000836127;
                        break;
                    case 9:
                        multiplier = 9.0;
                        break;
                    case 10:
                        return actualValue;
                    case 11:
                        multiplier = 0.000206612;
                        break;
                    case 12:
                        multiplier = 3.22831e-07;
                        break;
                    default:
                        return 0.0;
                }
                break;
            case 11:
                switch (toUnit) {
                    case 6:
                        multiplier = 4046.86;
                        break;
                    case 7:
                        multiplier = 0.404686;
                        break;
                    case 8:
                        multiplier = 0.00404686;
                        break;
                    case 9:
                        // Acre rows use the exact 43560 square feet and 4840 square yards; the
                        // metric rows are rounded.
                        multiplier = 43560.0;
                        break;
                    case 10:
                        multiplier = 4840.0;
                        break;
                    case 11:
                        return actualValue;
                    case 12:
                        multiplier = 0.0015625;
                        break;
                    default:
                        return 0.0;
                }
                break;
            case 12:
                switch (toUnit) {
                    case 6:
                        multiplier = 2590000.0;
                        break;
                    case 7:
                        multiplier = 258.999;
                        break;
                    case 8:
                        multiplier = 2.58999;
                        break;
                    case 9:
                        multiplier = 27880000.0;
                        break;
                    case 10:
                        multiplier = 3098000.0;
                        break;
                    case 11:
                        // 640 acres per square mile is exact, while the square foot and square
                        // yard rows of square miles are rounded to four significant digits.
                        multiplier = 640.0;
                        break;
                    case 12:
                        return actualValue;
                    default:
                        return 0.0;
                }
                break;
            default:
                return 0.0;
        }


        // For example, 2 hectares (7) to acres (11) gives 2 × 2.47105 = 4.9421.
        return actualValue * multiplier;

    }


    /**
     * Recomputes and shows the result from the current spinner selections and the checked radio
     * button. The checked button picks the distance or area table, and the start and end ids pick
     * the call and the unit label added to the formatted number. Ids from the other type's range
     * match no case, and if no button is checked (id -1) no branch runs; in either case the
     * previous text stays. The view argument is never read.
     */
    public void performConversion(View view) {

        // Uses the default locale with 1 to 6 fraction digits: in a US English locale, 10560 shows
        // as "10,560.0" and 0.000621371 as "0.000621".
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(6);

        // The cast holds because every adapter set on these spinners is built over a UnitOption
        // array.
        UnitOption startOption = (UnitOption) fromSpinner.getSelectedItem();
        UnitOption endOption = (UnitOption) toSpinner.getSelectedItem();

        int startId = startOption.unitId;
        int endId = endOption.unitId;


        // This branch agrees with conversionType after a radio change, because the radio listener
        // updates the field and the adapters together.
        int id = conversionTypeGroup.getCheckedRadioButtonId();

        switch (id) {
            case R.id.distance_button:
                // Each endId branch passes the same pair of ids to distanceConversion and appends
                // a fixed label; id 4 is labeled "miles".
                switch (startId) {
                    case 0:
                        if (endId == 0) {
                            resultView.setText(formatter.format(distanceConversion(0, 0)) + " meters");
                        } else if (endId == 1) {
                            resultView.setText(formatter.format(distanceConversion(0, 1)) + " kilometers");
                        } else if (endId == 2) {
                            resultView.setText(formatter.format(distanceConversion(0, 2)) + " feet");
                        } else if (endId == 3) {
                            resultView.setText(formatter.format(distanceConversion(0, 3)) + " yards");
                        } else if (endId == 4) {
                            resultView.setText(formatter.format(distanceConversion(0, 4)) + " miles");
                        } else if (endId == 5) {
                            resultView.setText(formatter.format(distanceConversion(0, 5)) + " nautical miles");
                        }
                        break;
                    case 1:
                        if (endId == 0) {
                            resultView.setText(formatter.format(distanceConversion(1, 0)) + " meters");
                        } else if (endId == 1) {
                            resultView.setText(formatter.format(distanceConversion(1, 1)) + " kilometers");
                        } else if (endId == 2) {
                            resultView.setText(formatter.format(distanceConversion(1, 2)) + " feet");
                        } else if (endId == 3) {
                            resultView.setText(formatter.format(distanceConversion(1, 3)) + " yards");
                        } else if (endId == 4) {
                            resultView.setText(formatter.format(distanceConversion(1, 4)) + " miles");
                        } else if (endId == 5) {
                            resultView.setText(formatter.format(distanceConversion(1, 5)) + " nautical miles");
                        }
                        break;
                    case 2:
                        if (endId == 0) {
                            resultView.setText(formatter.format(distanceConversion(2, 0)) + " meters");
                        } else if (endId == 1) {
                            resultView.setText(formatter.format(distanceConversion(2, 1)) + " kilometers");
                        } else if (endId == 2) {
                            resultView.setText(formatter.format(distanceConversion(2, 2)) + " feet");
                        } else if (endId == 3) {
                            resultView.setText(formatter.format(distanceConversion(2, 3)) + " yards");
                        } else if (endId == 4) {
                            resultView.setText(formatter.format(distanceConversion(2, 4)) + " miles");
                        } else if (endId == 5) {
                            resultView.setText(formatter.format(distanceConversion(2, 5)) + " nautical miles");
                        }
                        break;
                    case 3:
                        if (endId == 0) {
                            resultView.setText(formatter.format(distanceConversion(3, 0)) + " meters");
                        } else if (endId == 1) {
                            resultView.setText(formatter.format(distanceConversion(3, 1)) + " kilometers");
                        } else if (endId == 2) {
                            resultView.setText(formatter.format(distanceConversion(3, 2)) + " feet");
                        } else if (endId == 3) {
                            resultView.setText(formatter.format(distanceConversion(3, 3)) + " yards");
                        } else if (endId == 4) {
                            resultView.setText(formatter.format(distanceConversion(3, 4)) + " miles");
                        } else if (endId == 5) {
                            resultView.setText(formatter.format(distanceConversion(3, 5)) + " nautical miles");
                        }
                        break;
                    case 4:
                        if (endId == 0) {
                            resultView.setText(formatter.format(distanceConversion(4, 0)) + " meters");
                        } else if (endId == 1) {
                            resultView.setText(formatter.format(distanceConversion(4, 1)) + " kilometers");
                        } else if (endId == 2) {
                            resultView.setText(formatter.format(distanceConversion(4, 2)) + " feet");
                        } else if (endId == 3) {
                            resultView.setText(formatter.format(distanceConversion(4, 3)) + " yards");
                        } else if (endId == 4) {
                            resultView.setText(formatter.format(distanceConversion(4, 4)) + " miles");
                        } else if (endId == 5) {
                            resultView.setText(formatter.format(distanceConversion(4, 5)) + " nautical miles");
                        }
                        break;
                    case 5:
                        if (endId == 0) {
                            resultView.setText(formatter.format(distanceConversion(5, 0)) + " meters");
                        } else if (endId == 1) {
                            resultView.setText(formatter.format(distanceConversion(5, 1)) + " kilometers");
                        } else if (endId == 2) {
                            resultView.setText(formatter.format(distanceConversion(5, 2)) + " feet");
                        } else if (endId == 3) {
                            resultView.setText(formatter.format(distanceConversion(5, 3)) + " yards");
                        } else if (endId == 4) {
                            resultView.setText(formatter.format(distanceConversion(5, 4)) + " miles");
                        } else if (endId == 5) {
                            resultView.setText(formatter.format(distanceConversion(5, 5)) + " nautical miles");
                        }
                        break;
                }

                break;

            // Mirrors the distance branch with a nested switch over ids 6 to 12; target 10 is
            // labeled "yards sq".
            case R.id.area_button:
                switch (startId) {
                    case 6:
                        switch (endId) {
                            case 6:
                                resultView.setText(formatter.format(areaConversion(6, 6)) + " meters sq");
                                break;
                            case 7:
                                resultView.setText(formatter.format(areaConversion(6, 7)) + " hectares");
                                break;
                            case 8:
                                resultView.setText(formatter.format(areaConversion(6, 8)) + " kilometers sq");
                                break;
                            case 9:
                                resultView.setText(formatter.format(areaConversion(6, 9)) + " feet sq");
                                break;
                            case 10:
                                resultView.setText(formatter.format(areaConversion(6, 10)) + " yards sq");
                                break;
                            case 11:
                                resultView.setText(formatter.format(areaConversion(6, 11)) + " acres");
                                break;
                            case 12:
                                resultView.setText(formatter.format(areaConversion(6, 12)) + " miles sq");
                                break;
                        }
                        break;
                    case 7:
                        switch (endId) {
                            case 6:
                                resultView.setText(formatter.format(areaConversion(7, 6)) + " meters sq");
                                break;
                            case 7:
                                resultView.setText(formatter.format(areaConversion(7, 7)) + " hectares");
                                break;
                            case 8:
                                resultView.setText(formatter.format(areaConversion(7, 8)) + " kilometers sq");
                                break;
                            case 9:
                                resultView.setText(formatter.format(areaConversion(7, 9)) + " feet sq");
                                break;
                            case 10:
                                resultView.setText(formatter.format(areaConversion(7, 10)) + " yards sq");
                                break;
                            case 11:
                                resultView.setText(formatter.format(areaConversion(7, 11)) + " acres");
                                break;
                            case 12:
                                resultView.setText(formatter.format(areaConversion(7, 12)) + " miles sq");
                                break;
                        }
                        break;
                    case 8:
                        switch (endId) {
                            case 6:
                                resultView.setText(formatter.format(areaConversion(8, 6)) + " meters sq");
                                break;
                            case 7:
                                resultView.setText(formatter.format(areaConversion(8, 7)) + " hectares");
                                break;
                            case 8:
                                resultView.setText(formatter.format(areaConversion(8, 8)) + " kilometers sq");
                                break;
                            case 9:
                                resultView.setText(formatter.format(areaConversion(8, 9)) + " feet sq");
                                break;
                            case 10:
                                resultView.setText(formatter.format(areaConversion(8, 10)) + " yards sq");
                                break;
                            case 11:
                                resultView.setText(formatter.format(areaConversion(8, 11)) + " acres");
                                break;
                            case 12:
                                resultView.setText(formatter.format(areaConversion(8, 12)) + " miles sq");
                                break;
                        }
                        break;
                    case 9:
                        switch (endId) {
                            case 6:
                                resultView.setText(formatter.format(areaConversion(9, 6)) + " meters sq");
                                break;
                            case 7:
                                resultView.setText(formatter.format(areaConversion(9, 7)) + " hectares");
                                break;
                            case 8:
                                resultView.setText(formatter.format(areaConversion(9, 8)) + " kilometers sq");
                                break;
                            case 9:
                                resultView.setText(formatter.format(areaConversion(9, 9)) + " feet sq");
                                break;
                            case 10:
                                resultView.setText(formatter.format(areaConversion(9, 10)) + " yards sq");
                                break;
                            case 11:
                                resultView.setText(formatter.format(areaConversion(9, 11)) + " acres");
                                break;
                            case 12:
                                resultView.setText(formatter.format(areaConversion(9, 12)) + " miles sq");
                                break;
                        }
                        break;
                    case 10:
                        switch (endId) {
                            case 6:
                                resultView.setText(formatter.format(areaConversion(10, 6)) + " meters sq");
                                break;
                            case 7:
                                resultView.setText(formatter.format(areaConversion(10, 7)) + " hectares");
                                break;
                            case 8:
                                resultView.setText(formatter.format(areaConversion(10, 8)) + " kilometers sq");
                                break;
                            case 9:
                                resultView.setText(formatter.format(areaConversion(10, 9)) + " feet sq");
                                break;
                            case 10:
                                resultView.setText(formatter.format(areaConversion(10, 10)) + " yards sq");
                                break;
                            case 11:
                                resultView.setText(formatter.format(areaConversion(10, 11)) + " acres");
                                break;
                            case 12:
                                resultView.setText(formatter.format(areaConversion(10, 12)) + " miles sq");
                                break;
                        }
                        break;
                    case 11:
                        switch (endId) {
                            case 6:
                                resultView.setText(formatter.format(areaConversion(11, 6)) + " meters sq");
                                break;
                            case 7:
                                resultView.setText(formatter.format(areaConversion(11, 7)) + " hectares");
                                break;
                            case 8:
                                resultView.setText(formatter.format(areaConversion(11, 8)) + " kilometers sq");
                                break;
                            case 9:
                                resultView.setText(formatter.format(areaConversion(11, 9)) + " feet sq");
                                break;
                            case 10:
                                resultView.setText(formatter.format(areaConversion(11, 10)) + " yards sq");
                                break;
                            case 11:
                                resultView.setText(formatter.format(areaConversion(11, 11)) + " acres");
                                break;
                            case 12:
                                resultView.setText(formatter.format(areaConversion(11, 12)) + " miles sq");
                                break;
                        }
                        break;
                    case 12:
                        switch (endId) {
                            case 6:
                                resultView.setText(formatter.format(areaConversion(12, 6)) + " meters sq");
                                break;
                            case 7:
                                resultView.setText(formatter.format(areaConversion(12, 7)) + " hectares");
                                break;
                            case 8:
                                resultView.setText(formatter.format(areaConversion(12, 8)) + " kilometers sq");
                                break;
                            case 9:
                                resultView.setText(formatter.format(areaConversion(12, 9)) + " feet sq");
                                break;
                            case 10:
                                resultView.setText(formatter.format(areaConversion(12, 10)) + " yards sq");
                                break;
                            case 11:
                                resultView.setText(formatter.format(areaConversion(12, 11)) + " acres");
                                break;
                            case 12:
                                resultView.setText(formatter.format(areaConversion(12, 12)) + " miles sq");
                                break;
                        }
                        break;
                }

                break;
        }

    }


    /**
     * Shows each UnitOption by its name field instead of ArrayAdapter's default text for an item.
     * Both view methods inflate spinner_dropdown_item when no view is recycled and read the label
     * from the units array by position.
     */
    private static class UnitAdapter extends ArrayAdapter {

        /**
         * The same array given to super, so one position indexes both this array and the adapter's
         * items.
         */
        UnitOption[] units;

        public UnitAdapter(UnitConversions context, UnitOption[] units) {
            // Spinner.getSelectedItem returns elements of this array, which performConversion
            // casts back to UnitOption.
            super(context, R.layout.spinner_item, R.id.spinner_text_view, units);
            this.units = units;
        }

        /**
         * Builds a row of the open list: reuses convertView when one is given, otherwise inflates
         * a new one, then sets 20 dip text and the unit name.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // Inflating with a null root ignores the layout parameters declared on the
                // layout's root view.
                convertView = inflater.inflate(R.layout.spinner_dropdown_item, null);
            }
            TextView dropdownItem = convertView.findViewById(R.id.spinner_text_view);
            dropdownItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            dropdownItem.setText(units[position].name);
            return convertView;
        }

        /**
         * Builds the closed spinner's display from the same layout and text size as the list rows,
         * plus a fixed background color and white text. Each property is set on every call, so a
         * recycled view never keeps an older unit's text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.spinner_dropdown_item, null);

            }
            TextView spinnerItem = convertView.findViewById(R.id.spinner_text_view);
            spinnerItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            spinnerItem.setBackgroundColor(0xff337ecc);
            spinnerItem.setTextColor(Color.WHITE);
            spinnerItem.setText(units[position].name);
            return convertView;
        }
    }


    /**
     * Pairs a display name with the id that the conversion switches read. Distance and area ids do
     * not overlap, so each conversion method can reject the other type's ids through its default
     * case.
     */
    private static class UnitOption {

        public int unitId;
        public String name;

        private UnitOption(String name, int unitId) {
            this.unitId = unitId;
            this.name = name;


        }


    }

}
