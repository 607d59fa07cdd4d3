/*
 * Shows a launch screen with an image sized from the screen height and the installed version name,
 * then opens the main map activity and closes itself. onResume schedules the launch 1300 ms later
 * on a Handler after cancelling any pending one, and the back key cancels it and finishes. The
 * delayed task holds the activity only through a weak reference, so a collected activity makes it
 * do nothing.
 */
package com.torlenex.android.landcalculator;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class SplashScreen extends androidx.appcompat.app.AppCompatActivity {
	private Handler handler = new Handler();
	private Runnable launchTask;
	public int screenHeight;


	@Override
	public void onCreate(Bundle savedInstanceState)  {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    screenHeight = dm.heightPixels;

	    ImageView image = findViewById(R.id.splashScreenImage);
		ViewGroup.LayoutParams  params = image.getLayoutParams();
		// The image takes 36% of the screen height, e.g. 1920 px gives 691 px.
		params.height = (int) (screenHeight * .36);

		int heightBase = 480;
		int widthBase = 423;

		// Width keeps the 423:480 image ratio: 691 * 423 / 480 = 608.9, truncated to 608.
		params.width = (int) ((double) (params.height * widthBase) / heightBase);

	    PackageManager pm = this.getPackageManager();

		try {
			PackageInfo pi = pm.getPackageInfo("com.torlenex.android.landcalculator", 0);
			String version = pi.versionName;
			TextView versionView = findViewById(R.id.version);
			versionView.setText("Version "+version);
		} catch (Exception e) {
		}
	}

	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode ==KeyEvent.KEYCODE_BACK){
			// Cancelling the pending launch keeps the map screen from opening after the user has
			// backed out.
			handler.removeCallbacks(launchTask);
			finish();
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	  @Override
      public void onResume(){
        super.onResume();
        // Removing the old task first means only one launch is ever pending, even if the screen
        // resumes more than once.
        handler.removeCallbacks(launchTask);
        launchTask = new MenuLauncher(SplashScreen.this);
        handler.postDelayed(launchTask, 1300);
        ViewGroup vg = findViewById(R.id.linearlayout_advert_splash);
        // The splash advert area and the second view are hidden and made non-clickable while the
        // splash shows.
        vg.setVisibility(View.INVISIBLE);
        vg.setClickable(false);
        View v = findViewById(R.id.devnull_splashscreen);
        v.setVisibility(View.INVISIBLE);
        v.setClickable(false);
      }

	private static class MenuLauncher implements Runnable {
		private WeakReference<SplashScreen> activityRef;

		private MenuLauncher(SplashScreen activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void run() {
			SplashScreen activity = activityRef.get();
			// The activity has been collected, so there is nothing to launch from.
			if (activity == null) {
				return;
			}

			try {
				Intent i = new Intent();
		        i.setClassName(activity.getApplicationContext(), "com.torlenex.android.landcalculator.MainMapActivity");
		        activity.startActivity(i);
				// Finishing the splash keeps the back key on the map screen from returning here;
				// the fade replaces the default transition.
				activity.finish();
				activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			} catch (Exception ignored) {
			}
		}
	}

}
