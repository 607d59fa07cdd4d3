/*
 * Takes a latitude and longitude typed by the user, normalizes them and hands them back to the
 * calling activity as a two-element double array. onCreate binds the two text views that calculate
 * later reads, so it must run first. calculate counts the filled fields, rewrites hemisphere
 * letters as signs, parses with Location.convert and checks ranges; any failure shows a toast and
 * leaves the screen open. The options menu opens the preferences screen, and the back key closes
 * this one with a fade.
 */
package com.torlenex.android.landcalculator;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**For simple manual entry of coordinates.
 */
public class SinglePointInput extends AppCompatActivity{
	
	private TextView latitudeView;
	private TextView longitudeView;
	private Context context;
	private double latitude;
	private double longitude;
	/**
	 * Number of non-empty input fields; reset on each calculate call, and both must be filled
	 * (count of 2) before parsing is tried.
	 */
	private int validCount = 0;
	private String latitudeText;
	private String longitudeText;
	/**
	 * setResult reports this value as the result code in place of RESULT_OK.
	 */
	private final int resultCode = 5053;
	
	public void calculate(View v){
		validCount = 0;
		latitudeText = latitudeView.getText().toString();
		longitudeText = longitudeView.getText().toString();

		// Emptiness is tested before newlines are stripped, so a field holding only a newline
		// counts as filled and then fails parsing with the invalid-coordinates toast.
		if(!latitudeText.equals("")) ++validCount;
		if(!longitudeText.equals("")) ++validCount;
		
		
		latitudeText = latitudeText.replaceAll("\n", "");
		// Decimal commas become periods so input such as "45,5" parses as 45.5.
		latitudeText = latitudeText.replaceAll(",", ".");
		
		longitudeText = longitudeText.replaceAll("\n", "");
	    longitudeText = longitudeText.replaceAll(",", ".");

		
		if(validCount == 2){
			try {
				
				// A trailing hemisphere letter is turned into a sign, e.g. "33.9S" becomes
				// "-33.9"; N and E are simply dropped, and only one trailing letter is removed.
				if(latitudeText.endsWith("s") || latitudeText.endsWith("S")){
					latitudeText = latitudeText.substring(0, latitudeText.length() - 1);
					latitudeText = "-" + latitudeText;
					
				}
				
				if(latitudeText.endsWith("n") || latitudeText.endsWith("N")){
					latitudeText = latitudeText.substring(0, latitudeText.length() - 1);
			
				}
				
				if(longitudeText.endsWith("w") || longitudeText.endsWith("W")){
					longitudeText = longitudeText.substring(0, longitudeText.length() - 1);
					longitudeText = "-" + longitudeText;
			
				}
				if(longitudeText.endsWith("e") || longitudeText.endsWith("E")){
					longitudeText = longitudeText.substring(0, longitudeText.length() - 1);
			
				}
				
				// Location.convert accepts decimal degrees or colon-separated degrees, minutes and
				// seconds, and throws on malformed text, which the catch below turns into a toast.
				latitude = Location.convert(latitudeText);
				longitude = Location.convert(longitudeText);
				// Out-of-range values keep the activity open; e.g. "95N" parses to 95, which is
				// above 90.
				if(latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180){
					Toast.makeText(this, "Latitude must be between -90 and 90, " +
							"Longitude must be between -180 and 180.", Toast.LENGTH_LONG).show();
				} else {
					
					Intent returnIntent = new Intent();
					double[] coordinatePair = new double[2];
					coordinatePair[0] = latitude;
					coordinatePair[1] = longitude;
					// Index 0 is latitude and index 1 is longitude under the key
					// "coordinate_pair".
					returnIntent.putExtra("coordinate_pair", coordinatePair);
					setResult(resultCode, returnIntent);
					finish();

				}
				
			} catch(Exception ex) {
				Toast.makeText(this, "Invalid Coordinates.  Try Again.", Toast.LENGTH_LONG).show();
			}
		} else{
			Toast.makeText(this, "Enter a coordinate pair", Toast.LENGTH_LONG).show();
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fullscreen is requested before super.onCreate and setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manual_cordinate_entry_dialog);
		
		latitudeView = findViewById(R.id.latitude_textview2);
		longitudeView = findViewById(R.id.longitude_textview2);
		
		context = this;		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		
		return true;
	}


	@Override
	public void onResume() {
		super.onResume();
	}
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
			
	        // Handle the back button
	        if(keyCode == KeyEvent.KEYCODE_BACK) {
	           
	        		// Back finishes with a fade instead of the default transition.
	        		finish(); 
	        		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	        		return true;
	        }
			return super.onKeyDown(keyCode, event);
	    }
	 
		@Override
		  public boolean onOptionsItemSelected(MenuItem item) {

		    item.getItemId();
		    // Every menu item opens the preferences screen, whatever its id.
		    startActivity(new Intent(this, AppPreferencesActivity.class));
		    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		    return super.onOptionsItemSelected(item);
		  }
}
