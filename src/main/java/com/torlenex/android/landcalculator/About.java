/*
 * Shows a full-screen information screen with the installed app's version name and an icon scaled
 * to the display height. Its options menu opens either a privacy dialog or the TermsOfService
 * activity. The version is read from the package manager in onCreate, while the menu items and the
 * click handler only launch other screens, using fade transitions where set. The back key finishes
 * the activity with the same fade instead of the default animation, and both dialog callbacks do
 * nothing.
 */
package com.torlenex.android.landcalculator;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class About extends AppCompatActivity implements CalcDialogFragment.DialogActionListener {

	
	/**
	 * Builds the dialog from fixed arguments and shows it under the tag "privacy_dlg"; callbacks
	 * that reach this activity arrive in onPrimaryAction or onSecondaryAction, which ignore them.
	 */
	public void showPrivacyDialog() {
		CalcDialogFragment dialog = CalcDialogFragment.newInstance(
				2131493026, 2131951922,
				-1, -1, -1, -1, true);
		dialog.show(getSupportFragmentManager(), "privacy_dlg");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try
        {
            // Looks up this app's own package by its literal name; flags 0 asks for only the basic
            // package info, which includes versionName.
            info = manager.getPackageInfo("com.torlenex.android.landcalculator", 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
             
        }
      String version = info.versionName;
      
      TextView versionName = findViewById(R.id.version_name);
      versionName.setText("Version " + version);
      
      DisplayMetrics dm = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(dm);
      int height = dm.heightPixels;
      ImageView imageView = findViewById(R.id.start_icon);
      // Icon takes 36% of the screen height and keeps its 423:480 proportions
      ViewGroup.LayoutParams lp = imageView.getLayoutParams();
      // For example, a display 1920 pixels high gives a height of 691, and a width of 691 * 423 /
      // 480.0 = 608.9, truncated to 608.
      lp.height = (int) (height * .36);
      lp.width = (int) (lp.height * 423 / 480.0);
      
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.about_menu, menu);
		return true;
	}
	
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	      // Returning true consumes the back key so the default handling in super does not also
	      // run; the fade replaces the standard closing animation.
	      if (keyCode == KeyEvent.KEYCODE_BACK) {
	         this.finish();
	         overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); 
	         return true;
	      }
	        return super.onKeyDown(keyCode, event);
	      }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handled items still fall through to super, whose result is returned.
		switch (item.getItemId()) {

		case R.id.privacy:

			showPrivacyDialog();
			break;
			
		case R.id.termsOfService:

			Intent intent = new Intent(this,
					TermsOfService.class);
			startActivity(intent);
			break;

		}
		return super.onOptionsItemSelected(item);

	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Takes a View so it matches the signature of a click handler declared in a layout.
	 */
	public void showApps(View v) {
		Intent intent = new Intent(this, OtherApps.class);
		startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);  
	}
	
	@Override
	public void onPrimaryAction(int layoutResId, int messageResId) {
	}

	@Override
	public void onSecondaryAction(int layoutResId, int messageResId) {
	}
}
