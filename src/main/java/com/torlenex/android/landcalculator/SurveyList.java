/*
 * Shows the surveys saved in the app's SQLite database as a list, with each row's perimeter and
 * area given in the unit the user picked. onCreate and onResume make sure the needed tables exist,
 * and loadSurveys reads every SurveyTable row into the shared surveys array. SurveyAdapter reads
 * that array by position to fill rows, and formatPerimeter and formatArea choose the unit from the
 * integer preference "perim_area". The unit dialog's callbacks write that preference and call
 * loadSurveys again. When no survey is stored, the activity starts NoSurveys and finishes; tapping
 * a row opens a CalcDialogFragment for that survey.
 */
package com.torlenex.android.landcalculator;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import java.text.DateFormat;
import java.util.Date;

import app.survey.DatabaseProvider;
import app.survey.PerimeterAreaListener;
import survey.SurveyItem;
import app.survey.PerimeterAreaDialog;

public class SurveyList extends AppCompatActivity implements PerimeterAreaListener, CalcDialogFragment.DialogActionListener {
    /**
     * Makes sure the header and footer are added once per activity instance, because loadSurveys
     * runs on every resume and on every unit change.
     */
    private boolean headerAdded = false;
    private Context context;
    private SQLiteDatabase database;
    /**
     * Filled by loadSurveys in SurveyName order. The adapter indexes it directly by its own
     * position, while the item click listener subtracts one because of the header row.
     */
    private SurveyItem[] surveys;
    /**
     * Row count from the last query. The click listener treats surveyCount + 1 as the footer's
     * position.
     */
    private int surveyCount;
    private SharedPreferences preferences;


    /**
     * Checks if a given package app is currently installed.
     * @param packageName The android package namespace of the package
     * @param context Context from the containing Activity or Service
     * @return true if the package is installed.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, so
        // reaching the next line means the package is present.
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
	 * Creates perimeter string to display according to desired unit of measure
	 * @param perim perimeter in meters
	 * @return formatted string for display
	 */
	private String formatPerimeter(double perim) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        // The same index is written by the on*ModeSelected callbacks, so both formatters always
        // agree with the last unit chosen. Values that no case lists fall to default, which shares
        // the metres branch.
        int i = preferences.getInt("perim_area", 0);
        double formatted;
        switch (i) {
            // Meters
            default:
            case 0:
                // Rounds to two decimals, for example 1234.567 m gives round(123456.7) = 123457,
                // divided by 100 = 1234.57 m.
                return "Perimeter: " + Math.round(perim * 100) / 100.0d + " m";
            // Kilometers
            case 1:
                formatted = perim / 1000;
                return "Perimeter: " + Math.round(formatted * 100) / 100.0d + " km";
            // Hectares
            case 2:
                // For setting 2 the perimeter is shown in kilometres, with the same math as
                // setting 1; only the area formatter uses hectares.
                formatted = perim / 1000;
                return "Perimeter: " + Math.round(formatted * 100) / 100.0d + " km";
            // Miles
            case 5:
                formatted = perim * 0.000621371d;
                // Three decimals, for example 1000 m times 0.000621371 = 0.621371, shown as 0.621
                // mi.
                return "Perimeter: " + Math.round(formatted * 1000) / 1000.0d + " mi";
            // Feet
            case 3:
            case 4:
                // Settings 3 and 4 both show feet with one decimal, for example 100 m gives
                // 328.084, shown as 328.1 ft. The area formatter splits these into acres (3) and
                // square feet (4).
                formatted = perim * 3.28084d;
                return "Perimeter: " + Math.round(formatted * 10) / 10.0d + " ft";
        }
	}

	/**
	 * Creates area string to display according to desired unit of measure
	 * @param area area in square meters
	 * @return formatted string for display
	 */
	private String formatArea(double area) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        int i = preferences.getInt("perim_area", 0);
        double formatted;
        switch (i) {
            // Square meters
            default:
            case 0:
                formatted = Math.round(area * 1000) / 1000.0d;
                return "Area: " + formatted + " m\u00B2";
            // Square kilometers
            case 1:
                // For example 2,500,000 m² / 1,000,000 = 2.5 km², rounded to four decimals.
                formatted = area / (1000 * 1000);
                formatted =  Math.round(formatted * 10000) / 10000.0d;
                return "Area: " + formatted + " km\u00B2";
            // Hectares
            case 2:
                // One hectare is 10,000 m², so 25,000 m² shows as 2.5 Hectare.
                formatted = area / 10000;
                formatted =  Math.round(formatted * 10000) / 10000.0d;
                return "Area: " + formatted + " Hectare";
            // Square miles
            case 5:
                formatted = area * 3.86102E-7d;
                formatted = Math.round(formatted * 100000) / 100000.0d;
                return "Area: " + formatted + " mi\u00B2";
            // Square feet
            case 4:
                formatted = area * 10.7639d;
                formatted = Math.round(formatted * 100) / 100.0d;
                return "Area: " + formatted + " ft\u00B2";
            // Acres
            case 3:
                // For example 10,000 m² times 0.000247105 = 2.47105 acre, kept to five decimals.
                formatted = area * 0.000247105d;
                formatted = Math.round(formatted * 100000) / 100000.0d;
                return "Area: " + formatted + " acre";
        }
	}

    /**
     * Required by CalcDialogFragment.DialogActionListener; this activity takes no action for
     * either dialog button.
     */
    @Override
    public void onPrimaryAction(int layoutResId, int messageResId) {

    }

    @Override
    public void onSecondaryAction(int layoutResId, int messageResId) {

    }

    /**
     * Each mode callback stores its unit index and then rebuilds the list, so every row is
     * formatted again in the new unit. Index 1 is kilometres here.
     */
    @Override
    public void onFirstModeSelected() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        preferences.edit().putInt("perim_area", 1).commit();
        loadSurveys();
    }

    @Override
    public void onSecondModeSelected() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        preferences.edit().putInt("perim_area", 2).commit();
        loadSurveys();
    }

    @Override
    public void onThirdModeSelected() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        preferences.edit().putInt("perim_area", 3).commit();
        loadSurveys();
    }

    @Override
    public void onFourthModeSelected() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        preferences.edit().putInt("perim_area", 4).commit();
        loadSurveys();
    }

    @Override
    public void onFifthModeSelected() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        preferences.edit().putInt("perim_area", 5).commit();
        loadSurveys();
    }

    /**
     * Index 0 is the metre setting, which the formatters also use for any unknown value.
     */
    @Override
    public void onDefaultModeSelected() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        preferences.edit().putInt("perim_area", 0).commit();
        loadSurveys();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Request code 2 is used when opening the preferences activity; result 2 is passed on to
		// whichever activity started this one.
		if (requestCode == 2) {
			setResult(2);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Makes the activity full screen. Must be called before 
		// setContentView or any views are added
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
        RelativeLayout container = (RelativeLayout) getLayoutInflater().inflate(R.layout.survey_list, null);
        // The background colour is stored as an integer resource, and loadSurveys uses the same
        // value for the footer.
        container.setBackgroundColor(getResources().getInteger(R.integer.custom_app_background_color));
        setContentView(container);

		context = this;

		// Opens the database and makes sure the survey table exists
		database = DatabaseProvider.getDatabase(this);
        // Creating the table here keeps the SELECT in loadSurveys and the lookup in surveyExists
        // from failing on a fresh database. The Zoom column is not read in this class.
        database.execSQL("CREATE TABLE IF NOT EXISTS SurveyTable(Id INTEGER PRIMARY KEY AUTOINCREMENT, SurveyName TEXT, SurveyDate REAL, RelatedTableName TEXT, Perimeter REAL, Area REAL, Zoom INTEGER)");
		preferences = PreferenceManager.getDefaultSharedPreferences(this);		

		// Set before any user action, so the caller receives result 2 even when the activity ends
		// through the back key.
		setResult(2);	
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.survey_list_menu, menu);
        return true;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// Replaces the default exit animation with a fade, matching how the other screens are
			// opened from here.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);	
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	    	case R.id.menu_item_limit_save:
                // The unit picker's choice comes back through the on*ModeSelected callbacks of
                // PerimeterAreaListener.
                PerimeterAreaDialog.newInstance().show(getSupportFragmentManager(), "UnitsSelectorDialogFragment");
	    	break;

	        case R.id.menu_item_more_options:
                // Request code 2 is the one onActivityResult checks.
                startActivityForResult(new Intent(this, AppPreferencesActivity.class), 2);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);	
            break;
            
            case R.id.backup_restore_id:
            	Intent intent = new Intent(this, BackupRestore.class);
        		startActivity(intent);
            break;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Matched in onRequestPermissionsResult so only this activity's storage request is handled
	 * there.
	 */
	private final int storageRequestCode = 50;
	
	public void requestStoragePermission() {
		// Permission is not yet granted, so it is requested
		ActivityCompat.requestPermissions(this, 
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // A cancelled request can return empty arrays. Only the first result is read because a
        // single permission is requested.
        if (requestCode == storageRequestCode && 
    			permissions != null && permissions.length > 0 &&
    			grantResults != null && grantResults.length > 0) {
        	if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
        		// shouldShowRequestPermissionRationale is only available from API 23 (M) onward,
        		// so older versions stop here.
        		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        			return;
        		}
        		AlertDialog.Builder builder;
        		// True means the user refused without choosing "Don't ask again", so the positive
        		// button can ask again through requestStoragePermission.
        		if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        			// Permission has been denied, but not permanently.
        			builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        			builder.setTitle(R.string.permission_operation_denied);
        			builder.setMessage(R.string.permission_storage_operation_rationale);
        	        builder.setCancelable(false);
        			builder.setPositiveButton(R.string.request_permission, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					try {
        						dialog.dismiss();
        						requestStoragePermission();
        					} catch (Exception e) { }
        				}
        			});
        			builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					try {
        						dialog.cancel();
        					} catch (Exception e) { }
        				}
        			});
        			try {
        				builder.show();
        			} catch (Exception e) {
        			}
        		} else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        			// User has denied this permission and checked "Don't ask again"
        			builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        			// Once the permission is refused permanently the system no longer shows its
        			// prompt, so both buttons here only close the dialog.
        			builder.setTitle(R.string.permission_operation_denied);
        			builder.setMessage(R.string.permission_storage_operation_rationale);
        	        builder.setCancelable(false);
        			builder.setPositiveButton(R.string.request_permission, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					try {
        						dialog.dismiss();
        					} catch (Exception e) { }
        				}
        			});
        			builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					try {
        						dialog.cancel();
        					} catch (Exception e) { }
        				}
        			});
        			try {
        				builder.show();
        			} catch (Exception e) {
        			}
        		}
        	}
        } 
	}

	@Override
	public void onResume() {
		super.onResume();
		// Public flag that is true from onResume until onStop.
		resumed = true;
		
        database = DatabaseProvider.getDatabase(this);
        // AllTables and SurveyStats are created here but not read elsewhere in this class;
        // SurveyTable is created again in case onCreate was not the path that opened the database.
        database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT);");
        database.execSQL("CREATE TABLE IF NOT EXISTS SurveyStats (SurveyName TEXT, SurveyDate TEXT, SurveyTime TEXT, SurveyDistance REAL);");
        database.execSQL("CREATE TABLE IF NOT EXISTS SurveyTable(Id INTEGER PRIMARY KEY AUTOINCREMENT, SurveyName TEXT, SurveyDate REAL, RelatedTableName TEXT, Perimeter REAL, Area REAL, Zoom INTEGER)");

		loadSurveys();
	}

    @Override
    public void onStop() {
        super.onStop();
        resumed = false;
    }

	public void loadSurveys() {
		// Each row includes its unique Id, so DISTINCT * removes no rows. The ORDER BY sets the
		// order of the surveys array and of the list.
		final String sql = "SELECT DISTINCT * FROM SurveyTable ORDER BY SurveyName";
		Cursor cursor = database.rawQuery(sql, null);
		surveyCount = cursor.getCount();

		// With zero rows the list is never built: NoSurveys is started and this activity finishes.
		// The return keeps the rest of the method from touching an empty array.
		if (surveyCount == 0) {
			/* If there were no surveys to present the user with a list, 
			 * we bring up a brief Activity explaining how to create and save a survey. */
			cursor.close();
			startActivityForResult(new Intent(this, NoSurveys.class), 2);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
            return;
		}

        // Sized to the row count, and the loop below advances the cursor exactly once per slot.
        surveys = new SurveyItem[surveyCount];

		if (cursor.moveToFirst()) {
				
			for (int i = 0; i < surveyCount; i++) {
				String name = cursor.getString(cursor.getColumnIndexOrThrow("SurveyName"));
				// SurveyDate is declared REAL but read with getLong, which drops any fractional
				// part; the adapter passes this value to Date.setTime as milliseconds.
				long date = cursor.getLong(cursor.getColumnIndexOrThrow("SurveyDate"));
				double area = cursor.getDouble(cursor.getColumnIndexOrThrow("Area"));
				double perimeter = cursor.getDouble(cursor.getColumnIndexOrThrow("Perimeter"));
				String relatedTable = cursor.getString(cursor.getColumnIndexOrThrow("RelatedTableName"));

				surveys[i] = new SurveyItem(relatedTable, name, date, perimeter, area);
				cursor.moveToNext();
			}
		}
		cursor.close();

		// The header is a zero-height TextView. The footer's minimum height is 28 dp, converted to
		// pixels with rounding: at density 2.0, 28 * 2 + 0.5 = 56.5, which becomes 56 px.
		TextView topBuffTextView = new TextView(this);
		topBuffTextView.setHeight(0);
		View bottomBuff = new View(this);
		// Set the background color
		bottomBuff.setBackgroundColor(getResources().getInteger(R.integer.custom_app_background_color));
		// Sets the view height 28 dp (density independent pixels)
		int padding_in_dp = 28;  // 28 dp
		final float scale = getResources().getDisplayMetrics().density;
		int padding_in_pixels = (int) (padding_in_dp * scale + 0.5f);
		bottomBuff.setMinimumHeight(padding_in_pixels);
		
		ListView lv = findViewById(android.R.id.list);

		// Header and footer views are added only on the first call, while a new adapter replaces
		// the old one on every call.
		if (!headerAdded) {
			lv.addHeaderView(topBuffTextView);
			lv.addFooterView(bottomBuff);
		}

		lv.setAdapter(new SurveyAdapter(this));
		headerAdded = true;

		lv.setTextFilterEnabled(true);
		lv.setBackgroundColor(Color.TRANSPARENT);
		lv.setCacheColorHint(Color.TRANSPARENT);
		
		lv.setDivider(getResources().getDrawable(R.drawable.stat_list_divider));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header and footer rows carry no survey
				if (position == 0 || position == surveyCount + 1) {
					return;
				}

                // The dialog receives the tapped SurveyItem as its payload, using the
                // survey_list_custom_dialog layout.
                CalcDialogFragment.newInstanceWithPayload( R.layout.survey_list_custom_dialog, 2131951922, -1, -1, -1,
                                            -1, true, SurveyList.this.surveys[position - 1])
                        .show(getSupportFragmentManager(), "svy_list_dialog");
			}
		});

	}
	
	public boolean resumed = false;

	/**
	 * Returns true when at least one row has exactly this name. It reopens the database if it was
	 * closed and creates SurveyTable first so the query cannot fail on a missing table.
	 */
	public boolean surveyExists(String surveyName) {
		if (surveyName == null) {
			return false;
		}
		
		if (database == null || !database.isOpen()) {
			database = DatabaseProvider.getDatabase(this);
		}
		
		database.execSQL("CREATE TABLE IF NOT EXISTS SurveyTable(Id INTEGER PRIMARY KEY AUTOINCREMENT, SurveyName TEXT, SurveyDate REAL, RelatedTableName TEXT, Perimeter REAL, Area REAL, Zoom INTEGER)" );

		String sql = "SELECT SurveyName FROM SurveyTable WHERE SurveyName = ?";
		// The name is passed as a bound argument, so quotes in a survey name do not change the
		// SQL.
		Cursor surveyCursor = database.rawQuery(sql, new String[]{surveyName});
		boolean exists = surveyCursor.moveToFirst();
		surveyCursor.close();
		
		return exists;
	}
	
	/**
	 * Looks the name up in sqlite_master, where SQLite lists its tables. String.valueOf turns a
	 * null name into the text "null" instead of passing null as the bound argument.
	 */
	public boolean tableExists(String tabName) {
		if (database == null || !database.isOpen()) {
			database = DatabaseProvider.getDatabase(this);
		}
		
		String sql = "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?";
		Cursor surveyCursor = database.rawQuery(sql, new String[]{String.valueOf(tabName)});
		boolean exists = surveyCursor.moveToFirst();
		surveyCursor.close();
		
		return exists;
	}

	/* Adapter that shows the saved surveys in the list */
	private static class SurveyAdapter extends ArrayAdapter<SurveyItem> {
        private LayoutInflater inflater;
        private SurveyList surveyList;
        private DateFormat df;
        private Date date;

        SurveyAdapter(SurveyList context) {
            
        	super(context, R.layout.survey_list_row, R.id.list_row_item, context.surveys);
        	surveyList = context;
        	inflater = context.getLayoutInflater();
        	// Dates use a medium date with a short time, in the device's locale.
        	df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            // One Date object is reused for every row; getView resets it with setTime before
            // formatting.
            date = new Date();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View row = convertView;
        	ViewHolder holder = null;
        	
            // we want to reuse already constructed row views... 
            if (row == null) {
                row = inflater.inflate(R.layout.survey_list_row, null);
                TextView nameView = row.findViewById(R.id.list_row_item);
                TextView dateView = row.findViewById(R.id.date_view);
                TextView perimeterView = row.findViewById(R.id.perimeter_view);
                TextView areaView = row.findViewById(R.id.area_view);
                ImageView iconView = row.findViewById(R.id.img);
                holder = new ViewHolder(nameView, dateView, perimeterView, areaView, iconView);
                row.setTag(holder);
            }
            else {
                holder = (ViewHolder) row.getTag();
            }
         
            // Adapter positions start at 0 for the first survey, because the ListView accounts for
            // the header itself.
            SurveyItem survey = surveyList.surveys[position];
            String name = survey.name;
            
            // Runs one database query each time a row is drawn. A name with no matching row is
            // shown as "--unnamed--".
            if (!surveyList.surveyExists(name)) {
            	// Survey no longer exists in the database
            	holder.nameView.setText("--unnamed--");
            } else {
            	holder.nameView.setText(survey.name);
            }
            
                date.setTime(survey.date);
                String rowDate = "Date: " + df.format(date);
                holder.dateView.setText(rowDate);
                
                holder.perimeterView.setText(surveyList.formatPerimeter(survey.perimeter));
                
                double area = survey.area;
                // A stored area of exactly zero hides the area line. VISIBLE is set again in the
                // else branch because a recycled row may have been hidden earlier.
                if (area == 0.0) {
                	// No area to show
                	holder.areaView.setVisibility(View.GONE);
                } else {
                	holder.areaView.setVisibility(View.VISIBLE);
                	holder.areaView.setText(surveyList.formatArea(area));
                }
            return row;
        }
        
        /**
         * Holds the row's child views so scrolling does not call findViewById again for reused
         * rows.
         */
        private static class ViewHolder {
            public TextView nameView;
            public TextView dateView;
            public TextView perimeterView;
            public TextView areaView;
            public ImageView iconView;
            public ViewHolder(TextView nameView, TextView dateView, TextView perimeterView, TextView areaView, ImageView iconView) {
           	 this.nameView = nameView;
           	 this.dateView = dateView;
           	 this.perimeterView = perimeterView;
           	 this.areaView = areaView;
           	 this.iconView = iconView;
            }
       }
    }
}
