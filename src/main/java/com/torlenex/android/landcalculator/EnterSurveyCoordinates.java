/*
 * Activity where the user types latitude and longitude pairs into rows of a container, validates
 * them and starts the save flow for a survey. saveSurvey turns the filled rows into a point list
 * and hands it, with the survey database, to a SaveSurveyClickListener attached to a name dialog.
 * That listener fills surveyName and tableName on this activity. Those two fields survive
 * recreation through the instance state and let onSecondaryAction open ViewSurvey for the saved
 * survey. onCreate derives isPurchased from a preference and a purchase history table, and
 * saveSurvey uses it to cap the number of surveys.
 */
package com.torlenex.android.landcalculator;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import app.survey.DatabaseProvider;
import app.survey.Distance;
import app.survey.PolygonArea;
import app.survey.PurchasePromptSheet;

public class EnterSurveyCoordinates extends AppCompatActivity implements CalcDialogFragment.DialogActionListener {

	/**
	 * Read in onCreate; while false, saveSurvey stops opening the name dialog once more than five
	 * surveys are stored.
	 */
	boolean isPurchased = false;
	private final String surveyTable = "SurveyTable";  //list of all past surveys in this database with Columns surveyName, date, relatedTableName, etc.
	private final String surveyNameColumn = "SurveyName";
	private final String perimeterColumn = "Perimeter";
	private final String areaColumn = "Area";
	private final String relatedTableColumn = "RelatedTableName";
	private final String surveyDateColumn = "SurveyDate";
	/**
	 * Column names of surveyTable. The CREATE statements below list them in the order Id, name,
	 * date, related table, perimeter, area, zoom, and the listeners insert by that position.
	 */
	private final String idColumn = "Id";
	private final String zoomColumn = "Zoom";
	/**
	 * Null until SaveSurveyClickListener names a survey; tableName is the per-survey table that
	 * holds its points and is read by InsertSurveyOnDismissListener and onSecondaryAction.
	 */
	String surveyName = null;
	String tableName = null;
	//dialog actionListener
	@Override
	public void onPrimaryAction(int layoutResId, int messageResId) {

	}

	@Override
	public void onSecondaryAction(int layoutResId, int messageResId) {
		// Only the id that showSurveyReadyDialog passes opens ViewSurvey. A layoutResId of -1 is ignored.
		if (layoutResId == -1) {

		} else if (layoutResId == 2131493042) {
			// Both are set only once a save has got as far as naming the survey, so before that
			// the action does nothing.
			if (surveyName != null && tableName != null) {
				Intent intent = new Intent(this, ViewSurvey.class);
				Bundle bundle = new Bundle();
				bundle.putString("surveyName", surveyName);
				bundle.putString("tableName", tableName);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}
	// end of dialog actionListener

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_survey_coordinates);
		//restore instance state
		if (savedInstanceState != null) {
			surveyName = savedInstanceState.getString("mSurveyName", null);
			tableName = savedInstanceState.getString("mTableName", null);
		}

// Check if app was purchased
		SharedPreferences purchaseSp = getSharedPreferences("purchase_pref", MODE_PRIVATE);
		isPurchased = purchaseSp.getBoolean("appIsPurchased", false);
		
		String productId = "";
		// The table is created first so the SELECT below does not fail on a new database; with no
		// rows, productId stays empty and isPurchased keeps the preference value.
		SQLiteDatabase db = getApplicationContext().openOrCreateDatabase("purchaseDb", MODE_PRIVATE, null);
		String createString = "CREATE TABLE IF NOT EXISTS history(_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, developerPayload TEXT, purchaseTime INTEGER)";
		db.execSQL(createString);
		Cursor c = db.rawQuery("SELECT * FROM history", null);
		if (c.moveToFirst()) {
			while (productId == "") {
				productId = c.getString(c.getColumnIndexOrThrow("productId"));
				if (productId.equals("purchase_ads3")) {
					break;
				}
				c.moveToNext();
			}
		}

		// Either source can turn isPurchased on; a history match never turns it off.
		if (productId.equals("purchase_ads3")) {
			isPurchased = true;
		}
		c.close();
		db.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.esc, menu);
		return true;	
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The add-point menu item inflates a row just as the layout's add button does; addPoint
		// ignores its View argument, so null is passed.
		int menuId = item.getItemId(); 
		
		if (menuId == R.id.add_point_id) {
			addPoint(null);
		}
		return super.onOptionsItemSelected(item);
	}
	//validation
	private boolean isValidLatitude(double lat) {
		// Bounds are inclusive: 90 and -90 pass, 90.5 fails.
		if (lat >= -90d && lat <= 90d) {
			return true;
		}
		else return false;
	}
	private boolean isValidLongitude(double lon) {
		if (lon >= -180d && lon <= 180d) {
			return true;
		}
		else return false;
	}
	
	private void showInvalidCoordinateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myDialog);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.invalidCoordinates);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}); 
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
		/**
		 * Sums the distances between consecutive points only, so the closing side is counted only
		 * when the list ends with a copy of the first point. For A, B, C, A the loop runs three
		 * times and adds AB, BC and CA; with zero or one point it returns 0.
		 */
		public double calculatePerimeter(ArrayList<LatLng> points) {
		double perimeter = 0;
		int numPoints = points.size();
		if (numPoints > 1) {
			int index = 0;
			int next = index + 1;
			do {
				perimeter += Distance.distanceMeters(points.get(index).latitude, points.get(index).longitude, points.get(next).latitude, points.get(next).longitude);
				index++;
				next = index + 1;
			} while  (index < numPoints - 1);
			
		}
		return perimeter;
	}

	public void showTooFewPointsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myDialog);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.tooFewPoints);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void showParseErrorDialog(Editable userInput) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myDialog);
		builder.setTitle(R.string.app_name);
		// The raw text is echoed in quotes so the user sees which field failed to parse.
		builder.setMessage(getString(R.string.invalid) + ": " + "\"" + userInput + "\"" + "\n\n" + getString(R.string.see_help)); // invalid text
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * onSecondaryAction compares its layout id with this same first argument to decide whether to
	 * open ViewSurvey.
	 */
	public void showSurveyReadyDialog() {
		CalcDialogFragment.newInstance(2131493042, 2131952421, -1, -1, -1, -1, true)
				.show(getSupportFragmentManager(), "SURVEY_READY_DLG");
	}

	public void showNotClosedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myDialog);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.polygonNotClosed);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Returns 0 unless there are at least three points and the last equals the first. A, B, C, A
	 * gives PolygonArea's result; A, B, C gives 0 because the polygon is open.
	 */
	public double calculateArea(ArrayList<LatLng> points) {
		double area = 0;
		if (points != null && points.size() >= 3) {
			if (points.get(0).equals(points.get(points.size()-1))) {
				area = PolygonArea.polygonArea(points);
			}
		
		}
		return area;
	}

	
	/**
	 * Falls back to the shared database when the one passed is null or closed, and creates
	 * surveyTable first so the query works on an empty database. The name is bound as a parameter,
	 * and the result is true when one or more rows match.
	 */
	public boolean surveyExists(String surveyName, SQLiteDatabase db) {
		if (db == null || !db.isOpen()) {
			db = DatabaseProvider.getDatabase(getApplicationContext());
		}
		String createString = "CREATE TABLE IF NOT EXISTS "
				+ surveyTable + "(" + idColumn //0
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ surveyNameColumn   //1
				+ " TEXT, " + surveyDateColumn //2
				+ " REAL, " + relatedTableColumn //3
				+ " TEXT, " + perimeterColumn //4
				+ " REAL, " + areaColumn //5
				+ " REAL, " + zoomColumn //6
				+ " INTEGER)";
		db.execSQL(createString);  //create the table
		Cursor cursor = db.rawQuery("SELECT " + surveyNameColumn + " FROM  " + surveyTable + " where " + surveyNameColumn + " = ?", new String[]{String.valueOf(surveyName)});  //check to see if surveyName exists
		int size = cursor.getCount();
		cursor.close();
		if (size > 0) {
			return true;  //survey exists
		}
		else {
			return false; //survey does not exist
		}
	}
	
	/**
	 * Inflating with a parent attaches the new row as the last child of the coordinate container.
	 */
	public void addPoint(View view) {
		ViewGroup parent = findViewById(R.id.enter_coordinate_id);
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.point_view_layout, parent);
	}
	
	/**
	 * The clicked view must sit directly in a row; the whole row is removed from the container,
	 * which drops its point.
	 */
	public void deleteView(View view) {
		ViewGroup row = (ViewGroup) view.getParent();
		ViewGroup parent = findViewById(R.id.enter_coordinate_id);
		parent.removeView(row);
	}

	/**
	 * Reads every point row in order, stops at the first bad field with a dialog, and needs at
	 * least two complete points before offering the name dialog.
	 */
	public void saveSurvey(View view) {
		ViewGroup parent = findViewById(R.id.enter_coordinate_id);
		int nChildren = parent.getChildCount();
	
		// Counts every child of the container, blank rows included; the stricter check on parsed
		// points follows the loop.
		if (nChildren < 2) {
			showTooFewPointsDialog();
			return;
		}
		else {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		for (int i = 0; i < nChildren; i++) {
			// Every child is cast to RelativeLayout, but only children with the pointRow id are
			// read.
			RelativeLayout row = (RelativeLayout) parent.getChildAt(i);
			if (row.getId() == R.id.pointRow) {
				View vw = row.findViewById(R.id.pointA);
				Editable et = ((EditText) vw).getText();
				Double lat = null;
				Double lon = null;
				if (et != null) {
					String input = et.toString();
					if (input != null && !input.equals("")) {
						try {
							// Location.convert accepts decimal degrees or colon-separated degrees,
							// minutes and seconds, so 45:30 becomes 45.5; text it cannot parse
							// throws and shows the parse-error dialog.
							lat = Location.convert(input);
							if (!isValidLatitude(lat)) {
								showInvalidCoordinateDialog();
								return;
							}
						}
						catch (Exception e) {
							showParseErrorDialog(et);
							return;
						}
					}
				}
				vw = row.findViewById(R.id.pointB);
				et = ((EditText) vw).getText();
				if (et != null) {
					String input = et.toString();
					if (input != null && !input.equals("")) {
						try {
							lon = Location.convert(input);
							if (!isValidLongitude(lon)) {
								showInvalidCoordinateDialog();
								return;
							}
						}
						catch (Exception e) {
							showParseErrorDialog(et);
							return;
						}
					}
				}
				// A row with exactly one filled field stops the save; a row with both fields empty
				// is skipped below.
				if ((lat != null && lon == null) || (lon != null && lat == null)) {
					showNotClosedDialog();
					return;
				}
				
				if (lat != null && lon != null) {  //add only the number fields that are filled in
					
					try{
						points.add(new LatLng(lat, lon));
					}
					catch(Exception e) {
					}
				}					
			}
		}
		// Blank rows are dropped, so three rows of which only one is filled give one point and end
		// here.
		if (points.size() < 2) {
			showTooFewPointsDialog();
			return;
		}
		// This database is handed to SaveSurveyClickListener, which creates the survey's own table
		// and writes rows through it.
		SQLiteDatabase db = DatabaseProvider.getDatabase(getApplicationContext());
		String createString = "CREATE TABLE IF NOT EXISTS "  //this is the surveyTable list of all saved surveys
				+ surveyTable + "(" + idColumn 
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ surveyNameColumn   
				+ " TEXT, " + surveyDateColumn 
				+ " REAL, " + relatedTableColumn 
				+ " TEXT, " + perimeterColumn 
				+ " REAL, "  + areaColumn
				+ " REAL, "  + zoomColumn
				+ " INTEGER"
				+ ")";
		db.execSQL(createString);  //create the table
		Cursor status = db.rawQuery("SELECT * FROM " + surveyTable, null);
		int numberOfSurveys = status.getCount();
		// The two conditions split the count cleanly: with five stored surveys the name dialog
		// opens, and with six an unpurchased app shows only the purchase sheet.
		if (numberOfSurveys >5 && !isPurchased) {
			PurchasePromptSheet.newInstance().show(this.getSupportFragmentManager(), PurchasePromptSheet.TAG);
		}
		if (numberOfSurveys < 6 || isPurchased) {
			ViewGroup parentView = (ViewGroup) getLayoutInflater().inflate(R.layout.add_data_view, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(EnterSurveyCoordinates.this, R.style.Theme_Purple_Blue);
			builder.setView(parentView);
			final AlertDialog dialog = builder.create();
			Button button = parentView.findViewById(R.id.insertButton);
			// The listener keeps this points list; for three or more points,
			// CloseLoopClickListener may later append to it before it is written.
			button.setOnClickListener(new SaveSurveyClickListener(this, parentView, db, points, dialog));
			dialog.show();
		}
		status.close();
	}
    }

	//onSaveInstanceState
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Stores the names set by the save flow so onCreate can restore them.
		bundle.putString("mTableName", tableName);
		bundle.putString("mSurveyName", surveyName);
		super.onSaveInstanceState(bundle);
	}

}
