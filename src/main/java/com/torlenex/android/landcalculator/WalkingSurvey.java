/*
 * Drives the walking-survey screen: it starts and stops a background recording service, shows live
 * coordinates, speed, heading and a rotating compass, and leads the user to the finished survey.
 * onCreate sizes the compass, decides from two stored sources whether the app is purchased, and
 * either builds a banner ad or collapses the ad area. onStart binds to a running recording
 * service, onResume registers two local broadcast receivers that onPause removes again, and the
 * service reference set by the binding callbacks feeds the per-update display. startRecording
 * names the survey, creates its point table and summary row, then starts and binds the service. A
 * broadcast on the finalized action carrying both names opens a dialog that launches ViewSurvey,
 * and this screen finishes when ViewSurvey returns; dialog button callbacks arrive in
 * onPrimaryAction and onSecondaryAction, keyed by layout or message resource id.
 */
package com.torlenex.android.landcalculator;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.survey.DatabaseProvider;
import app.survey.DensityUtils;
import app.survey.PurchasePromptSheet;
import app.survey.RecordingServiceListener;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Acts as the listener for CalcDialogFragment buttons and for the recording-service binding
 * callbacks (bindRecorder, onBinderReceived, setRecording), so both dialogs and the service
 * connection report back into this activity's fields.
 */
public class WalkingSurvey extends AppCompatActivity implements RecordingServiceListener, CalcDialogFragment.DialogActionListener {

	/**
	 * Table and column names used in the SQL statements.
	 */
	final private String surveyTableName = "SurveyTable";
	final private String surveyNameColumn = "SurveyName";
	final private String perimeterColumn = "Perimeter";
	final private String areaColumn = "Area";
	final private String relatedTableColumn = "RelatedTableName";
	final private String surveyDateColumn = "SurveyDate";
	final private String idColumn = "Id";
	/**
	 * New summary rows written by startRecording store 0 for perimeter and area and 18 for zoom.
	 */
	final private String zoomColumn = "Zoom";
	
	private SharedPreferences prefs;
	private SQLiteDatabase database;
	private String coordinateFormat;
	private String unitSystem;
	/**
	 * surveyName and tableName are filled by SurveyReadyReceiver, kept across recreation through
	 * onSaveInstanceState and onCreate, and passed to ViewSurvey; they stay null until a finalized
	 * broadcast arrives.
	 */
	private String surveyName;
	private String tableName;
	private SurveyReadyReceiver surveyReceiver;
	private boolean dialogShown = false;
	private RecordingUpdateReceiver recordingReceiver;
	private TextView latitudeText;
	private TextView longitudeText;
	private TextView headingText;
	private TextView speedText;
	private ImageView compassImage;
	/**
	 * False until the first recording update after a start; that first update switches the record
	 * icon and unlocks the traffic dialog, and stopRecording resets it so the next recording
	 * repeats this.
	 */
	private boolean trafficAlerted = false;
	/**
	 * previousHeading and currentHeading hold the last two bearings that carried a real bearing;
	 * both start at 0, so the first compass animation begins from north.
	 */
	private float previousHeading;
	private float currentHeading;
	private RotateAnimation rotateAnimation;
	/**
	 * Stays null until a binding callback supplies the service; the update receiver, preview and
	 * confirmStopRecording all check or depend on it.
	 */
	private WalkingSurveyRecordingService recordingService;
	private WalkingSurveyServiceConnection recordingConnection;
	/**
	 * Set only through setRecording; onStop and stopRecording unbind only while it is true, so an
	 * unbind is never attempted without a completed bind.
	 */
	private boolean connectionBound = false;
	private ImageView recordIcon;
	private TextView blinkText;
	private Handler blinkHandler;
	private Runnable blinkTask;
	/**
	 * Counts blink ticks; its parity decides whether the blinking text is shown.
	 */
	private int blinkCount = 0;
	private Runnable adLoadTask;
	private AdView adView;
	/**
	 * Set once an ad loads so later onStart calls do not request another.
	 */
	private boolean adLoaded = false;
	/**
	 * Runs AdLoadTask, including the delayed retries queued by PromoAdListener after a failed
	 * load.
	 */
	private Handler handler = new Handler();
	private View promoView;
	public boolean isPurchased = false;
	private Context appContext;
	
	/**
	 * Walks every running service and compares class names; a match means a recording is in
	 * progress, and this check, rather than any field, is what the screen uses to decide that
	 * state. It returns false when nothing matches.
	 */
	public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * If a recording is running, the button shows the stop state and the user is asked how to
	 * stop; otherwise startRecording runs its permission, duplicate and naming checks.
	 */
	private void toggleRecording(View v) {
		ImageView recordImg = this.findViewById(R.id.record_toggle_image_survey);
		TextView recordText = this.findViewById(R.id.record_toggle_text_survey);
		if (isServiceRunning(WalkingSurveyRecordingService.class, this)) {
			recordImg.setImageResource(R.drawable.stop_recording);
			recordText.setText(R.string.stop_recording);
			confirmStopRecording();
			return;
		}
		startRecording();
	}

	/**
	 * Shown only on Android 13 and later, and only while the "showNotificationRequest" flag is
	 * still true; the flag is cleared when the user dismisses the prompt or denies the permission.
	 */
	private void showNotificationPrompt() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
			return;
		}
		boolean show = prefs.getBoolean("showNotificationRequest", true);
		if (show) {
			CalcDialogFragment.newInstance(R.layout.fragment_notification_request, R.style.DialogTheme,
					-1, -1, -1, -1, true).show(getSupportFragmentManager(), "NOTIF_DLG");
		}
	}

	/**
	 * The service reference may arrive either directly here or through a binder in
	 * onBinderReceived.
	 */
	@Override
	public void bindRecorder(WalkingSurveyRecordingService service) {
		this.recordingService = service;
	}

	/**
	 * The binder is cast to the service's LocalBinder to reach the service; a null binder leaves
	 * the current reference unchanged.
	 */
	@Override
	public void onBinderReceived(IBinder binder) {
		if (binder != null) {
			recordingService = ((WalkingSurveyRecordingService.LocalBinder) binder).getService();
			return;
		} else {
			return;
		}
	}

	/**
	 * A layout id of -1 marks a plain message dialog, so the message id picks the action;
	 * otherwise the custom dialog layout does.
	 */
	@Override
	public void onPrimaryAction(int layoutResId, int messageResId) {
		if (layoutResId == -1) {
			if (messageResId == R.string.permission_request_message) {
				finish();
			}
		}
		else if (layoutResId == R.layout.fragment_location_request) {
			// Refusing the location prompt ends the screen because recording cannot work without
			// GPS.
			finish(); // if location cannot be enabled, then exit
		}
		else if (layoutResId == R.layout.fragment_notification_request) {
			// Guards against prefs being unset so the opt-out flag can still be written; commit
			// writes synchronously.
			if (prefs == null) {
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
			}
			prefs.edit().putBoolean("showNotificationRequest", false).commit();
		}
	}

	/**
	 * Same dispatch scheme as onPrimaryAction: -1 means the message id identifies the dialog.
	 */
	@Override
	public void onSecondaryAction(int layoutResId, int messageResId) {
		if (layoutResId == -1) {
			if (messageResId == R.string.enable_purchase) {
				Intent intent = new Intent(appContext, PurchaseApp.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				return;
			}
			if (messageResId == R.string.reset_message) {
				// The reset is not done here; it is announced as a local broadcast on the
				// resetrecord action for the receiver listening on it.
				Intent intent = new Intent("com.torlenex.android.landcalculator.resetrecord");
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				return;
			}
			if (messageResId == R.string.permission_request_message) {
				// Opens this app's system settings page so the user can grant location permission
				// by hand.
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", this.getPackageName(), null));
				startActivity(intent);
			}
		}
		else if (layoutResId == R.layout.fragment_survey_ready_request) {
			// Both names must be present; they come from the finalized broadcast or from saved
			// instance state.
			if (surveyName != null && tableName != null) {
				Intent intent = new Intent(WalkingSurvey.this, ViewSurvey.class);
				Bundle extras = new Bundle();
				extras.putString("surveyName", surveyName);
				extras.putString("tableName", tableName);
				intent.putExtras(extras);
				// Request code 872 is matched in onActivityResult, which closes this screen once
				// ViewSurvey returns.
				startActivityForResult(intent, 872);
			}
		}
		else if (layoutResId == R.layout.fragment_location_request) {
			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// The result comes back to locationSettingsLauncher, which checks GPS again.
			locationSettingsLauncher.launch(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		else if (layoutResId == R.layout.fragment_notification_request) {

			// Request code 209 is matched in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 209);


		}

	}
	
	/**
	 * Registered as a field initializer because AndroidX requires registerForActivityResult to be
	 * called before the activity reaches the started state. After the user returns from location
	 * settings, GPS is checked again and the screen closes if it is still off.
	 */
	private ActivityResultLauncher locationSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
		public void handleResult(ActivityResult result) {

			LocationManager locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
			boolean isOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!isOn) {
				finish();
			}

		}

		@Override
		public void onActivityResult(Object obj) {
			handleResult((ActivityResult) obj);
		}
	});

	/**
	 * Any result code from ViewSurvey (request 872) closes this screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 872) {
        	finish();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is set before the content view is inflated.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_walking_survey);
		
		// Restores the finished survey's names so the survey-ready dialog can still open
		// ViewSurvey after recreation.
		if (savedInstanceState != null) {
			surveyName = savedInstanceState.getString("surveyName", null);
			tableName = savedInstanceState.getString("tableName", null);
		}
		appContext = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		surveyReceiver = new SurveyReadyReceiver(this);
		
		/**House keeping stuff.*/
		WalkingSurvey.this.getWindow().setNavigationBarColor(Color.BLACK);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		View compassImageContainer = findViewById(R.id.walking_survey_compass_face);// container layout
		compassImage = findViewById(R.id.ws_compass_image);
		ViewGroup.LayoutParams containerParams = compassImageContainer.getLayoutParams();
		ViewGroup.LayoutParams compassParams = compassImage.getLayoutParams();
		// The compass face and its container are made square with a side of 27.5% of the screen
		// height; for example, 2000 px gives 550 px.
		int length = (int) (metrics.heightPixels * .275);
		compassParams.width = length;
		compassParams.height = length;
		containerParams.width = length;
		containerParams.height = length;
		compassImageContainer.setLayoutParams(containerParams);
		compassImage.setLayoutParams(compassParams);
		recordingReceiver = new RecordingUpdateReceiver(this);
		adLoadTask = new AdLoadTask(this);
		latitudeText = findViewById(R.id.latitude_survey);
		longitudeText = findViewById(R.id.longitude_survey);
		headingText = findViewById(R.id.heading_survey);
		speedText = findViewById(R.id.speed_survey);
		recordIcon = findViewById(R.id.rec_icon_survey);
		blinkText = findViewById(R.id.blink_text_survey);
		final String purchaseKey = "appIsPurchased";
		final String purchasePreference = "purchase_pref";
		// The purchase state comes from two places, a private preference flag and the history
		// table of the purchase database.
		SharedPreferences sharedPref = this.getSharedPreferences(purchasePreference, Context.MODE_PRIVATE);
		isPurchased = sharedPref.getBoolean(purchaseKey, false);
		
		//Code to check if app is purchased
		final String PURCHASE_DATABASE_NAME = "purchaseDb";		
		final String PURCHASED_PRODUCT_ID = "purchase_ads3";
		String id = "";
		SQLiteDatabase db = this.getApplicationContext().openOrCreateDatabase(PURCHASE_DATABASE_NAME, MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS history(_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, developerPayload TEXT, purchaseTime INTEGER)");
		Cursor cursor = db.rawQuery("SELECT * FROM history", null);	
		if (cursor.moveToFirst()) {
			while (id == "") {
				id = cursor.getString(cursor.getColumnIndexOrThrow("productId"));
				if (id.equals(PURCHASED_PRODUCT_ID)) {
					break;
				}
				cursor.moveToNext();
			}
		}
		// Either source can set isPurchased to true; neither sets it back to false.
		if (id.equals(PURCHASED_PRODUCT_ID)) {
			isPurchased = true;
		}
		cursor.close();
		db.close();
		
		RelativeLayout adHolder = findViewById(R.id.promo_ad_container_survey);
		promoView = findViewById(R.id.promo_text_survey);
		// Unpurchased users get a banner ad added to the holder, and the promo text opens a store
		// page until an ad loads.
		if (!isPurchased) {
			//Build and add admob ad view
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			final String TRAFFIC_AD_KEY = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
			adView.setAdUnitId(TRAFFIC_AD_KEY);
			adHolder.addView(adView);
			adView.setAdListener(new PromoAdListener(this));
			promoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "https://play.google.com/store/apps/details?id=com.example.polarisnavigation";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					WalkingSurvey.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			});
		}
		else {
			// Purchased users get no promo, and the ad holder is collapsed to zero height.
			if (promoView != null) {
				promoView.setClickable(false);
				promoView.setVisibility(View.GONE);
				ViewGroup.LayoutParams p = adHolder.getLayoutParams();
				p.height = 0;
				adHolder.setLayoutParams(p);
			}
		}
		
		blinkHandler = new Handler();
		blinkTask = new BlinkTask(this);
		View recordBtn = findViewById(R.id.record_toggle_button_survey);
		recordBtn.setOnClickListener(v -> WalkingSurvey.this.toggleRecording(v));
 		// If a recording is already running, for example after the activity was recreated, the
 		// blinking indicator resumes at once.
 		if (WalkingSurvey.isServiceRunning(WalkingSurveyRecordingService.class, this)) {
 			blinkHandler.post(blinkTask);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_walking_survey, menu);
		return true;
	}
	
	/**
	 * Stopping the blink callbacks keeps the self-reposting BlinkTask from running after the
	 * activity is gone; ad retries are removed earlier, in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
		blinkHandler.removeCallbacks(blinkTask);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == R.id.menu_ws_preferences) {
			startActivity(new Intent(this, AppPreferencesActivity.class));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
		// Pairs with the registrations in onResume; both use the LocalBroadcastManager obtained
		// from the application context.
		LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(recordingReceiver);
		LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(surveyReceiver);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

        // The notification prompt is considered only on Android 13 and later, where
        // POST_NOTIFICATIONS is a runtime permission, and only while it is not granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {

            showNotificationPrompt();
        }

		LocationManager locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		boolean isOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		// With GPS off, a location dialog is shown; its buttons either open location settings or
		// end the screen.
		if (!isOn) {
			CalcDialogFragment.newInstance(R.layout.fragment_location_request, R.style.LocationDialogTheme,
					-1, -1, -1, -1, false).show(getSupportFragmentManager(), "ENABLE_GPS_DLG");
		}

        // Scroll right and back
		final HorizontalScrollView[] scroller = {findViewById(R.id.ws_scroller)};
		// The one-element array only lets the anonymous listener reach the scroller. The view is
		// animated 150 dp to the right over one second, and when that ends a second one-second
		// animation moves scrollX to minus the same distance, hinting that the row scrolls.
		ObjectAnimator scrollRight = ObjectAnimator.ofInt(scroller[0], "scrollX",
                DensityUtils.dpToPixels(150, this));
		scrollRight.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animator) {
				
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				ObjectAnimator scrollBack = ObjectAnimator.ofInt(scroller[0], "scrollX",
                        DensityUtils.dpToPixels(-150, WalkingSurvey.this));
				scrollBack.setDuration(1000);
				scrollBack.start();
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
				
			}

			@Override
			public void onAnimationStart(Animator animator) {
				
			}
			
		});
		scrollRight.setDuration(1000);
		scrollRight.start();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode) {
			case 209: {
				// An empty result, as from a cancelled request, changes nothing; a denial stops
				// the prompt from being offered again, and a grant leaves the flag as it is.
				if (grantResults != null && grantResults.length > 0
						&& grantResults[0] != PackageManager.PERMISSION_GRANTED) {

					prefs.edit().putBoolean("showNotificationRequest", false).commit();
				}
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// Preferences are read again on every resume so changes made in AppPreferencesActivity
		// apply on return; the defaults are "degrees" and "si".
		coordinateFormat = prefs.getString("coordinate_pref", "degrees");
		unitSystem = prefs.getString("unit_pref", "si");
		// Live updates and the finalized notice are received only while the screen is in the
		// foreground.
		LocalBroadcastManager.getInstance(WalkingSurvey.this.getApplicationContext()).registerReceiver(recordingReceiver, new IntentFilter("com.torlenex.landcalculator.surveyrecordingbroadcast"));
		LocalBroadcastManager.getInstance(WalkingSurvey.this.getApplicationContext()).registerReceiver(surveyReceiver, new IntentFilter("com.torlenex.landcalculator.recordingfinalized"));
		ImageView recordImg = this.findViewById(R.id.record_toggle_image_survey);
		TextView recordText = this.findViewById(R.id.record_toggle_text_survey);

		// The button's image and text are set from whether the recording service is running.
		if (isServiceRunning(WalkingSurveyRecordingService.class, this)) {
			recordImg.setImageResource(R.drawable.record_btn_red);
			recordText.setText(R.string.recording);
		} else {
			recordImg.setImageResource(R.drawable.stop_recording);
			recordText.setText(R.string.stop_recording);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the finished survey's names so onCreate can restore them.
		outState.putString("tableName", tableName);
		outState.putString("surveyName", surveyName);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Requests an ad only when none has loaded yet and the app is not purchased.
		if (!adLoaded && !isPurchased) {
			handler.post(adLoadTask);
		}
		//Make recording connection
		if (isServiceRunning(WalkingSurveyRecordingService.class, this)) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.torlenex.android.landcalculator",
					"com.torlenex.android.landcalculator.WalkingSurveyRecordingService"));
			if (recordingConnection == null) {
				recordingConnection = new WalkingSurveyServiceConnection(this);
			}
			bindService(intent, recordingConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels any pending ad load or retry.
		handler.removeCallbacks(adLoadTask);
		// Unbinds only after a completed bind and drops the connection, so the next onStart
		// creates a fresh one.
		if (recordingConnection != null && connectionBound) {
			connectionBound = false;
			unbindService(recordingConnection);
			recordingConnection = null;
		}
	}

	public void preview(View v) {
		// Without a bound service or with no recorded points there is nothing to preview, so a
		// notice is shown instead.
		if (recordingService == null || recordingService.points == null || recordingService.points.isEmpty()) {
			CalcDialogFragment.newInstance(-1, R.style.AlertDialogTheme, R.string.no_recording,
					R.string.preview_invalid_message, R.string.bt_close, -1, true).show(getSupportFragmentManager(), "NO_DATA_VW");
			return;
		}
		Intent intent= new Intent(this, Preview.class);
		// Only the most recent recorded point is handed to Preview.
		intent.putExtra("last_recorded_point", recordingService.points.get(recordingService.points.size() - 1));
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void setRecording(boolean connectionIsBound) {
		this.connectionBound = connectionIsBound;
	}

	public void resetSurvey(View v) {
		// Only asks for confirmation; the reset itself happens in onSecondaryAction when the
		// dialog reports reset_message.
		CalcDialogFragment.newInstance(-1, R.style.AlertDialogTheme, R.string.initiate_reset,
				R.string.reset_message, R.string.bt_yes, R.string.bt_no, true).show(getSupportFragmentManager(), "RESET_DLG");
	}

	public void startRecording() {
		// Without fine location permission, a dialog offers the app settings page instead of
		// starting.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			
    		CalcDialogFragment.newInstance(-1, R.style.AlertDialogTheme, R.string.sorry,
    				R.string.permission_request_message, R.string.bt_ok, R.string.bt_close, true).show(getSupportFragmentManager(), "REC_IN_PROG");

			return;
		}
		if (isServiceRunning(WalkingSurveyRecordingService.class, this)) {
    		CalcDialogFragment.newInstance(-1, R.style.AlertDialogTheme, R.string.attention,
    				R.string.already_recording, R.string.bt_ok, -1, true).show(getSupportFragmentManager(), "REC_IN_PROG");
			return;
		}
		//create Survey overview database and add this entry to the table
		if (database == null || !database.isOpen()) {
			database = DatabaseProvider.getDatabase(this.getApplicationContext());
		}
		// Creates the survey summary table on first use so the count below always has a table to
		// read.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + surveyTableName
				+ "(Id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ surveyNameColumn + " TEXT, " + surveyDateColumn + " REAL, "
				+ relatedTableColumn + " TEXT, " + perimeterColumn + " REAL, "
				+ areaColumn + " REAL, " + zoomColumn + " INTEGER)");
		Cursor cursor = database.rawQuery("SELECT * FROM " + surveyTableName, null);
		// Unpurchased users with more than five saved surveys get the purchase prompt instead; for
		// example, six rows show the prompt and five rows show the naming dialog. The else-if
		// covers every other case.
		if (cursor.getCount() > 5 && !isPurchased) {
			PurchasePromptSheet dialog = PurchasePromptSheet.newInstance();
			dialog.show(getSupportFragmentManager(), PurchasePromptSheet.TAG);
		}
		else if (cursor.getCount() > 5 && isPurchased || cursor.getCount() < 6 ) {
			AlertDialog.Builder builder =
					new AlertDialog.Builder(this, R.style.DialogTheme);

			final AlertDialog dialog = builder.create();

			// Get the layout inflater
			@SuppressLint("InflateParams") final ViewGroup content = (ViewGroup) getLayoutInflater()
					.inflate(R.layout.fragment_new_survey_request, null);

			dialog.setView(content);
			Button okBtn = content.findViewById(R.id.make_survey_dialog_ok_btn);
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final TextView editText = content.findViewById(R.id.make_survey_name_edittext);
					// Quotes and commas are removed and parentheses become underscores before the
					// name is used; for example, "Lot (A)" becomes "Lot _A_". This display name
					// keeps its spaces.
					String surveyName = editText.getText().toString()
							.replace("'", "")
							.replace("\"", "")
							.replace(",", "")
							.replace('(', '_')
							.replace(')', '_');
					// Duplicates are checked against the display names already stored in the
					// summary table.
					if (surveyNameExists(surveyName)) {
						AlertDialog.Builder namingErrorBuilder =
								new AlertDialog.Builder(WalkingSurvey.this, R.style.AlertDialogTheme);
						namingErrorBuilder.setTitle(R.string.sorry);
						// Display error message.  Name already exists.
						namingErrorBuilder.setMessage(surveyName + " exists.  Select another name.");

						// prevent cancel action dialog by "Back" button
						namingErrorBuilder.setCancelable(false);

						namingErrorBuilder.setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog namingErrorDialog = namingErrorBuilder.create();
						namingErrorDialog.show();
					} else if (surveyName.replace(" ", "").length() > 0) {
						String refinedName = surveyName.replace(" ", "");

						// a table name may not start with a digit
						if (refinedName.charAt(0) >= '0' && refinedName.charAt(0) <= '9') {
							refinedName = "_" + refinedName;
						}
						// replace every character other than letters, digits and '_'
						int length = refinedName.length();
						// replace(char, char) swaps every occurrence of the offending character at
						// once and keeps the length, so the loop bound stays valid; for example,
						// "Lot-7.b" becomes "Lot_7_b".
						for (int i = 0; i < length; i++) {
							if (refinedName.charAt(i) < '0'
									|| refinedName.charAt(i) > 'z'
									|| refinedName.charAt(i) > '9'
									&& refinedName.charAt(i) < 'A'
									|| refinedName.charAt(i) > 'Z'
									&& refinedName.charAt(i) < '_'
									|| refinedName.charAt(i) > '_'
									&& refinedName.charAt(i) < 'a') {
								refinedName = refinedName.replace(refinedName.charAt(i), '_');
							}
						}

						try {
							// Plain CREATE TABLE fails when a table of that name already exists or
							// the name is not accepted by SQLite; the error dialog then shows, the
							// method returns, and nothing is started.
							database.execSQL("CREATE TABLE " + refinedName
									+ " (SurveyName TEXT, Lat REAL, Lng REAL);");
						} catch (SQLiteException ex) {
							AlertDialog.Builder errorBuilder =
									new AlertDialog.Builder(WalkingSurvey.this);
							errorBuilder.setTitle(R.string.error_dialog_title);
							errorBuilder.setMessage(R.string.name_not_accepted);

							// prevent cancel action dialog by "Back" button
							errorBuilder.setCancelable(false);
							errorBuilder.setPositiveButton(R.string.bt_ok, (dialog, which) -> {
                                // The name field is cleared only if it is still on screen.
                                if (editText != null && editText.isAttachedToWindow()) {
                                    try{editText.setText("");}catch(Exception ignored){}
                                }
                                dialog.dismiss();

                            });
							errorBuilder.show();
							return;
						}

						// Start the service
						Intent intent = new Intent();
						// The service receives both names as extras, and they are also committed
						// to preferences.
						intent.setClassName("com.torlenex.android.landcalculator",
								"com.torlenex.android.landcalculator.WalkingSurveyRecordingService");
						final String tableName = refinedName;
						intent.putExtra("tableName", tableName);
						final String displayName = surveyName;
						intent.putExtra("surveyName", displayName);						
						prefs.edit().putString("tableName", tableName).commit();
						prefs.edit().putString("surveyName", displayName).commit();
						// The start time in milliseconds goes into the REAL date column; the null
						// id lets AUTOINCREMENT assign one, and bound arguments carry the names.
						long date = new Date().getTime();
						database.execSQL("INSERT INTO " + surveyTableName
								+ " Values(null,?,?,?,0,0,18)",
								new Object[]{displayName, date, tableName});
						// Android 8.0 and later require startForegroundService for a service
						// started while the app may leave the foreground.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
							startForegroundService(intent);
						} else {
							startService(intent);
						}
	    				ImageView recordImg = findViewById(R.id.record_toggle_image_survey);
	    				TextView recordText = findViewById(R.id.record_toggle_text_survey);
	    				recordImg.setImageResource(R.drawable.record_btn_red);
	    				recordText.setText(R.string.recording);

						//Make recording connection
			    			Intent bindIntent = new Intent();
			    			bindIntent.setComponent(new ComponentName("com.torlenex.android.landcalculator",
			    					"com.torlenex.android.landcalculator.WalkingSurveyRecordingService"));						
			    			if (recordingConnection == null) {
			    				recordingConnection = new WalkingSurveyServiceConnection(WalkingSurvey.this);
			    			}
			    			WalkingSurvey.this.bindService(bindIntent, recordingConnection, Context.BIND_AUTO_CREATE);
			    			
						blinkHandler.post(blinkTask);
						dialog.dismiss();
						// The tag "traffic_dlg" is how RecordingUpdateReceiver later finds this
						// dialog to enable its OK button.
						CalcDialogFragment.newInstance(R.layout.traffic_dialog, R.style.TrafficDialogTheme, -1, -1, -1, -1, true).show(getSupportFragmentManager(), "traffic_dlg");
					}
				}});
			dialog.show();
            // Focuses the name field once the dialog is shown.
            content.findViewById(R.id.make_survey_name_edittext).requestFocus();
		}
		cursor.close();
	}

	/**
	 * Rotates the compass image about its centre over 800 ms and keeps the final angle through
	 * fill-after. When the move is larger than 180 degrees either way, one end angle is shifted by
	 * 360 so the face turns the short way.
	 */
	public void animateCompass(float moveInDegrees, float fromHeading, float toHeading) {
		if (moveInDegrees > 180) {
			// For a move between 180 and 360, 360 % move equals 360 - move, so the end angle works
			// out to toHeading - 360; for example, from 10 to 350, 360 % 340 = 20 and the end is
			// -(20 - 10) = -10, a 20-degree turn.
			rotateAnimation = new RotateAnimation(1 * fromHeading, -1 * (360 % (toHeading - fromHeading) - fromHeading), Animation.RELATIVE_TO_SELF, 
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setFillEnabled(true);
			rotateAnimation.setFillAfter(true);
			rotateAnimation.setDuration(800);
			compassImage.startAnimation(rotateAnimation);
		} else if (moveInDegrees < -180) {
			// For example, from 350 to 10 the move is -340; the start becomes -10 and the end 10,
			// a 20-degree turn through north.
			rotateAnimation = new RotateAnimation((360 - fromHeading) * -1, 1 * toHeading, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setFillEnabled(true);
			rotateAnimation.setFillAfter(true);
			rotateAnimation.setDuration(800);
			compassImage.startAnimation(rotateAnimation);
		} else {
			// For example, from 10 to 40 the image turns 30 degrees.
			rotateAnimation = new RotateAnimation(1 * fromHeading, 1 * toHeading, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setFillEnabled(true);
			rotateAnimation.setFillAfter(true);
			rotateAnimation.setDuration(800);
			compassImage.startAnimation(rotateAnimation);
		}
    }
	
	public void showSurveyReadyDialog() {
		CalcDialogFragment.newInstance(R.layout.fragment_survey_ready_request, R.style.SurveyReadyDialogTheme,
				-1, -1, -1, -1, true).show(getSupportFragmentManager(), "SURVEY_READY_DLG");
	}

	public void confirmStopRecording() {
		// Does nothing unless a recording is running.
		if (!WalkingSurvey.isServiceRunning(WalkingSurveyRecordingService.class, this)) return;
		// With no bound service or at most two points, for example just two, it stops without
		// asking.
		if (recordingService == null || recordingService.points.size() <= 2) {
			stopRecording();
			return;
		}
		final AlertDialog.Builder builder =
				new AlertDialog.Builder(this, R.style.DialogTheme);

		final AlertDialog dialog = builder.create();
		// Not cancelable, so the user must pick one of the two buttons.
		dialog.setCancelable(false);

		// Get the layout inflater
		@SuppressLint("InflateParams") final ViewGroup content = (ViewGroup) getLayoutInflater()
				.inflate(R.layout.dialog_save_walking_survey_request, null);

		dialog.setView(content);

		View save = content.findViewById(R.id.save_walking_survey_dialog_save_survey_btn);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecording();
				dialog.dismiss();
			}
		});
		View close = content.findViewById(R.id.save_walking_survey_exit_btn);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ask the service to close the loop before stopping
				recordingService.closeLoop = true;
				stopRecording();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void stopRecording() {
		// Stopping is requested through a local broadcast on the stop action rather than a direct
		// call on the service.
		Intent intent = new Intent("com.torlenex.android.landcalculator.broadcaststoprecording");
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		// Cleared so the next recording's first update again switches the icon and the traffic
		// dialog.
		trafficAlerted = false;

		if (recordIcon != null) {
			recordIcon.setImageResource(R.drawable.rec_button_red_1);
		}
		if (blinkHandler != null && blinkTask != null) {
			blinkHandler.removeCallbacks(blinkTask);
		}
		blinkText.setVisibility(View.INVISIBLE);
		
		/*
		 * unbind recordingService
		 */
		if (recordingConnection != null && connectionBound) {
			connectionBound = false;
			unbindService(recordingConnection);
		}
		
	}

	public boolean surveyNameExists (String nameToCheck) {
		if (database == null || !database.isOpen()) {
			database = DatabaseProvider.getDatabase(this.getApplicationContext());
		}
		// Creates the summary table on demand so the lookup never runs against a missing table on
		// first use.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + surveyTableName
				+ "(Id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ surveyNameColumn + " TEXT, " + surveyDateColumn + " REAL, "
				+ relatedTableColumn + " TEXT, " + perimeterColumn + " REAL, "
				+ areaColumn + " REAL, " + zoomColumn + " INTEGER)");
		// Any row whose display name equals nameToCheck counts as a match.
		Cursor cursor = database.rawQuery("SELECT " + surveyNameColumn + " FROM "
				+ " " + surveyTableName + " where " + surveyNameColumn + " = '" + nameToCheck + "'", null);
		int count = cursor.getCount();
		cursor.close();
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Switches between the banner and the promo text depending on ad results and schedules retries
	 * after failures; it holds a direct reference to the activity.
	 */
	public static class PromoAdListener extends AdListener {
		
		private WalkingSurvey surveyActivity;

		private PromoAdListener(WalkingSurvey activity) {
			surveyActivity = activity;
		}
		
		@Override
		public void onAdClosed() {}
		
		@Override
		public void onAdFailedToLoad(LoadAdError error) {
			surveyActivity.adView.setVisibility(View.GONE);
			surveyActivity.promoView.setVisibility(View.VISIBLE);
			// When the error code equals 2 the promo text gets no click action; for any other code
			// it links to a store page.
			if (error.getCode() == 2) {
				surveyActivity.promoView.setOnClickListener(null);
			} else {
				surveyActivity.promoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = "https://play.google.com/store/apps/details?id=com.example.gpswaypointsnavigator";
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						surveyActivity.startActivity(i);
						surveyActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}});
			}

			// Removing first ensures at most one retry is pending; the retry runs 30000 ms, or 30
			// seconds, later.
			surveyActivity.handler.removeCallbacks(surveyActivity.adLoadTask);
			surveyActivity.handler.postDelayed(surveyActivity.adLoadTask, 30000);
		}
		
		@Override
		public void onAdLoaded() {
			// Marks the ad as loaded so onStart stops requesting, and shows the banner in place of
			// the promo.
			surveyActivity.adLoaded = true;
			surveyActivity.promoView.setVisibility(View.GONE);			
			surveyActivity.adView.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onAdOpened() {}
	}
	
	private static class AdLoadTask implements Runnable {
		private WalkingSurvey survey;
		
		private AdLoadTask(WalkingSurvey activity) {
			survey = activity;
		}

		@Override
		public void run() {
			// Skipped when no banner was built or the app is purchased.
			if (survey.adView != null && !survey.isPurchased) {
				AdRequest.Builder adBuilder = new AdRequest.Builder();
				adBuilder.addKeyword("tools");
				survey.adView.loadAd(adBuilder.build());
			}
		}
		
	}
	
	private static class BlinkTask implements Runnable {
		private WalkingSurvey survey;
		
		private BlinkTask(WalkingSurvey activity) {
			survey = activity;
		}
		
		@Override
		public void run() {
			// Odd counts hide the text and even counts show it, so with a one-second repost the
			// text blinks on a two-second cycle until its callbacks are removed.
			survey.blinkCount++;
			if (survey.blinkCount % 2 == 0) {
				survey.blinkText.setVisibility(View.VISIBLE);
			} else {
				survey.blinkText.setVisibility(View.INVISIBLE);
			}
			survey.blinkHandler.postDelayed(this, 1000);
		}
	}
	
	private static class SurveyReadyReceiver extends BroadcastReceiver {
		/**
		 * A weak reference lets the activity be collected; a broadcast arriving after that is
		 * ignored.
		 */
		private WeakReference<WalkingSurvey> surveyRef;
		
		private SurveyReadyReceiver(WalkingSurvey activity) {
			surveyRef = new WeakReference<WalkingSurvey>(activity);
		}
		
		@Override
		public void onReceive(Context context, Intent data) {
			WalkingSurvey surveyActivity = surveyRef.get();
			if (surveyActivity == null) return;
			if (data != null) {
				// The names are overwritten even when the extras are null, but the dialog opens
				// only when both are present.
				surveyActivity.surveyName = data.getStringExtra("surveyName");
				surveyActivity.tableName = data.getStringExtra("tableName");
				
				if(surveyActivity.surveyName != null && surveyActivity.tableName != null) {
				try {
					surveyActivity.showSurveyReadyDialog();
				} catch (Exception ex) {
					// An exception from showing the dialog is swallowed; the stored names are
					// still kept and saved with instance state.
					return;
				}

				}
			}
		}
	}
	
	private static class RecordingUpdateReceiver extends BroadcastReceiver {
		private WalkingSurvey surveyActivity;
		
		private RecordingUpdateReceiver(WalkingSurvey activity) {
			surveyActivity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			double lat;
			double lng;
			float speedInMetersPerSecond;
			String units = surveyActivity.unitSystem;
			double speedInSelectedUnits;
			// Updates are ignored until a binding callback has supplied the service.
			if (surveyActivity.recordingService == null) {
				return;
			}
			// The first update after a start turns the icon green and, if the traffic dialog is
			// still open, shows and enables its OK button and changes its icon and text.
			if (!surveyActivity.trafficAlerted) {
				surveyActivity.recordIcon.setImageResource(R.drawable.recording_icon_green);
				surveyActivity.trafficAlerted = true;
				CalcDialogFragment f = (CalcDialogFragment) (surveyActivity.getSupportFragmentManager()).findFragmentByTag("traffic_dlg");
				if(f != null) {
					Dialog d = f.getDialog();
					if(d != null) {
						Button okButton = d.findViewById(R.id.traffic_dlg_ok_btn);
						okButton.setVisibility(View.VISIBLE);
						okButton.setEnabled(true);
						ImageView icon = d.findViewById(R.id.traffic_dlg_icon);
						icon.setImageResource(R.drawable.recording_icon_green_large);
						TextView tv = d.findViewById(R.id.traffic_dlg_text);
						tv.setText(R.string.traffic_binding);
					}
				}
			}
			// The compass animates only when the service's last location carries a bearing.
			final boolean compassHasBearing = surveyActivity.recordingService.lastLocation == null ? 
					false : surveyActivity.recordingService.lastLocation.hasBearing();
     			// "degrees" rounds to seven decimal places, for example 12.345678912 becomes
     			// 12.3456789; the other two formats use Location.convert, and an unrecognised
     			// format leaves the text unchanged.
     			if (surveyActivity.coordinateFormat.equals("degrees")) {
				lat = surveyActivity.recordingService.latitude;
				lng = surveyActivity.recordingService.longitude;
				long scale = 10000000;
				surveyActivity.latitudeText.setText(Math.round(lat * scale) / ((double) scale) + "\u00B0");
				surveyActivity.longitudeText.setText(Math.round(lng * scale) / ((double) scale) + "\u00B0");
			} else if (surveyActivity.coordinateFormat.equals("degmin")) {
				lat = surveyActivity.recordingService.latitude;
				lng = surveyActivity.recordingService.longitude;
				surveyActivity.latitudeText.setText(Location.convert(lat, Location.FORMAT_MINUTES));
				surveyActivity.longitudeText.setText(Location.convert(lng, Location.FORMAT_MINUTES));
			} else if (surveyActivity.coordinateFormat.equals("degminsec")) {
				lat = surveyActivity.recordingService.latitude;
				lng = surveyActivity.recordingService.longitude;
				surveyActivity.latitudeText.setText(Location.convert(lat, Location.FORMAT_SECONDS));
				surveyActivity.longitudeText.setText(Location.convert(lng, Location.FORMAT_SECONDS));
			}
			speedInMetersPerSecond = surveyActivity.recordingService.speed;			
			// For "si", m/s times 3.6 gives km/h, so 1.5 m/s shows 5.4; otherwise, times 2.23694
			// gives mi/h, so 1.5 m/s is 3.35541 and shows 3.4. Both are rounded to one decimal.
			if (units.equals("si")) {
				speedInSelectedUnits = speedInMetersPerSecond * 3.6;
				speedInSelectedUnits = Math.round(speedInSelectedUnits * 10.0) / 10.0;
				surveyActivity.speedText.setText(speedInSelectedUnits + " km/hr");
			} else {
				speedInSelectedUnits = speedInMetersPerSecond * 2.23694;
				speedInSelectedUnits = Math.round(speedInSelectedUnits * 10.0) / 10.0;
				surveyActivity.speedText.setText(speedInSelectedUnits + " mi/hr");
			}
			float bearing = surveyActivity.recordingService.bearing;
			// The displayed heading is rounded to 0.1 degree whether or not the location has a
			// bearing.
			bearing = Math.round(bearing * 10f) / 10f;
			surveyActivity.headingText.setText(bearing + "\u00B0");
			
			if (compassHasBearing) {
				// Shifts the stored heading so the animation starts from the last drawn angle.
				surveyActivity.previousHeading = surveyActivity.currentHeading;
				surveyActivity.currentHeading = surveyActivity.recordingService.bearing;
				float moveInDegrees = surveyActivity.currentHeading - surveyActivity.previousHeading;
				surveyActivity.animateCompass(moveInDegrees, surveyActivity.previousHeading, 
						surveyActivity.currentHeading);
			}
		}
	}
}
