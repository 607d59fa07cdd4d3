/*
 * Shows a full-screen notice and reports result code 2 to the activity that launched it; Back
 * closes it with a fade.
 */
package com.torlenex.android.landcalculator;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class NoSurveys extends AppCompatActivity {
	
	@Override   
	 public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			super.onCreate(savedInstanceState);
			// Setting the result here means code 2 is returned however the screen is closed.
			setResult(2);
			setContentView(R.layout.activity_no_surveys);
			
		}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        	 overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);	
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
	
	 @Override
		public void onPause() {
			super.onPause();

		}
	 

}
