/*
 * Lets the user pick two map points that define a line and sends them back to the calling
 * activity. onCreate builds the screen and decides from a preference and a purchase table whether
 * to show a banner ad. It also requests the map, and MapReadyCallback then configures it, restores
 * the saved base layer or tile overlay, and wires the center button to placeMarker. placeMarker
 * and savePinPoint share the awaitingEndPoint flag: in the first stage presses move the start
 * marker, savePinPoint switches to the second stage where presses move the end marker and redraw
 * the red line, and a final savePinPoint returns both points. The layers context menu swaps base
 * types or tile overlays and persists the choice under map_type, which onMapReady reads on the
 * next launch.
 */
package com.torlenex.android.landcalculator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.lang.ref.WeakReference;
import java.util.List;

import app.survey.DensityUtils;
import app.survey.WmsTileSource;
import app.survey.XyzTileSource;

/**
 * This activity allows the user to zoom and scroll over a Google Map to pick two points which will determine the vertices of a line. 
*/


public class MapSetLinePoints extends AppCompatActivity implements CalcDialogFragment.DialogActionListener {
	
	// Constants
	private final int resultCode = 89021;
	
	
	// Google Map and associated objects
	private GoogleMap googleMap;
	/**
	 * Assigned only when the Play Services check passes; positionCompass and positionZoomControls
	 * return early while it is null.
	 */
	public SupportMapFragment mapFragment;
	private Bitmap markerBitmap;
	/**
	 * Options for the start marker, rebuilt on every start placement with the current icon,
	 * position and anchor.
	 */
	private MarkerOptions markerOptions = null;
	private Marker startMarker;
	private Marker endMarker;
	/**
	 * Both stay null until placed and are nulled again by resetPoints; savePinPoint chooses its
	 * branch from which of them are set.
	 */
	private LatLng startPoint;
	private LatLng endPoint;
	/**
	 * At most one line is shown, because the old polyline is removed before each redraw and by
	 * resetPoints.
	 */
	private Polyline polyline;
	/**
	 * Reused for every redraw; its point list is cleared before the two endpoints are added again.
	 */
	private PolylineOptions polylineOptions;
	
	// Map Tile Layers
	private TileOverlay tileOverlay;
	/**
	 * Tile URL templates chosen by map type numbers 5 to 11 in applyTileLayer; the ESRI and USGS
	 * templates put {y} before {x}, the others use {x}/{y}.
	 */
	private String esriTopoUrl = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}.png";
	private String osmUrl = "https://c.tile.openstreetmap.org/{z}/{x}/{y}.png";
	private String cyclosmUrl = "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png";
	private String wikimediaUrl = "https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}.png";
	private String opentopoUrl = "https://a.tile.opentopomap.org/{z}/{x}/{y}.png";
	/**
	 * A WMS GetMap query that ends with an open BBOX parameter and is handed to WmsTileSource
	 * rather than XyzTileSource.
	 */
	private String canvecUrl = "https://maps.geogratis.gc.ca/wms/canvec_en?TRANSPARENT=FALSE&VERSION=1.1.1&SERVICE=WMS&REQUEST=GetMap&LAYERS=canvec&STYLES=default&SRS=epsg:4269&BBOX=";
	private String usgsTopoUrl = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}";
	

	
	
	// Controls and UI components	
	private boolean awaitingEndPoint;
	/**
	 * Created only when the app is not purchased and otherwise left null, so the lifecycle methods
	 * check it before use.
	 */
	private AdView adView;
	/**
	 * Looked up only in the not-purchased branch of onCreate; onAdLoaded hides it once an ad
	 * arrives.
	 */
	private View upgradeBanner;
	private Runnable loadAdTask;	
	private RotateAnimation spinAnimation;
	private ImageView spinnerImage;
	public TextView coordinatesView;
	public ViewGroup spinnerContainer;
	

	
	/**
	 * "pushpin" selects the pin icon; any other value falls through to the reticule icon.
	 */
	private String pointMarkerStyle = "reticule";
	private String coordinateFormat = "degrees";
	private SharedPreferences prefs;

	/**
	 * Decodes the pin drawable and scales it to a square of 98 dp, converted to pixels for the
	 * current screen.
	 */
	private Bitmap loadPushpinBitmap() {
	    Bitmap raw = BitmapFactory.decodeResource(getResources(), R.drawable.pushpin_red);
	    int size = DensityUtils.dpToPixels(98f, this);
	    return Bitmap.createScaledBitmap(raw, size, size, true);
	}

	/**
	 * The reticule is much smaller than the pin and is later anchored at its center rather than at
	 * its bottom edge.
	 */
	private Bitmap loadReticuleBitmap() {
	    Bitmap raw = BitmapFactory.decodeResource(getResources(), R.drawable.reticule);

	    int size = DensityUtils.dpToPixels(26f, this); // Target size in dp
	    return Bitmap.createScaledBitmap(raw, size, size, true);
	}
	
	/**
	 * Set by AdVisibilityListener; onStart skips another ad request once it is true.
	 */
	private boolean adLoaded = false;
	/**
	 * Runs posted tasks on the thread that created the activity; onStop removes any load task
	 * still pending.
	 */
	private Handler handler = new Handler();
	public boolean isPurchased = false;
	
	/*
	 * The following classes defer UI tasks until the activity has been rendered
	 * and ensure that ad code is only executed if the app is not purchased.
	 */
	private static class LoadAdTask implements Runnable{
		private MapSetLinePoints activity;
		
		/**
		 * Posted from onStart, so it re-checks the ad view and the purchase flag before building a
		 * request with the "tools" keyword.
		 */
		@Override
		public void run() {
			// Load ad
			if (activity.adView != null && !activity.isPurchased) {
				AdRequest.Builder builder = new AdRequest.Builder();
				builder.addKeyword("tools");
				activity.adView.loadAd(builder.build());
			}
		}
		
		private LoadAdTask(MapSetLinePoints activity) {
			this.activity = activity;
		}
	}
	
	/**
	 * Stops the endless rotation and removes the spinner container from layout, run once after the
	 * first layout pass.
	 */
	private static class HideSpinnerTask implements Runnable{
		private MapSetLinePoints activity;
		
		@Override
		public void run() {
			activity.spinAnimation.cancel();
			ViewGroup spinnerContainer = activity.findViewById(R.id.spinner_container);
			spinnerContainer.setVisibility(View.GONE);
		}
		
		private HideSpinnerTask(MapSetLinePoints activity) {
			this.activity = activity;
		}
	}
	
	public static class AdVisibilityListener extends AdListener {
		private MapSetLinePoints activity;

		@Override
		public void onAdClosed() {

		}

		/**
		 * Marks the ad as loaded so later onStart calls do not request another, then shows the ad
		 * in place of the upgrade banner.
		 */
		@Override
		public void onAdLoaded() {
			activity.adLoaded = true;
			activity.upgradeBanner.setVisibility(View.GONE);
			activity.adView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAdOpened() {

		}

		private AdVisibilityListener(MapSetLinePoints activity) {
			this.activity = activity;
		}
	}
	
	
	/*
	 * Set up UI, including initializing the Google map with a MapReadyCallback.
	 */	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is set before super.onCreate, and requestWindowFeature must run
		// before setContentView because window features cannot be requested after content is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.plot_points);		
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read once here, so a change to the marker style only applies the next time the activity
		// is created.
		pointMarkerStyle = prefs.getString("plot_point_pref", "reticule");
		
		// Display data on Map view
		coordinatesView = findViewById(R.id.coordinates);
		coordinatesView.setSelected(true);
		
		
		loadAdTask = new LoadAdTask(this);

		// set up context menu
		View mapLayersButton = findViewById(R.id.mapLayersButton);
		// Registering the button lets showMapLayersMenu open the layers menu inflated in
		// onCreateContextMenu.
		registerForContextMenu(mapLayersButton);

		spinnerContainer = findViewById(R.id.spinner_container);
		spinnerImage = findViewById(R.id.spinner_image);
		// Rotates around the image's own center, one full turn every 1.5 seconds at constant
		// speed, repeating until HideSpinnerTask cancels it.
		spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		spinAnimation.setRepeatCount(RotateAnimation.INFINITE);
		spinAnimation.setDuration(1500);
		spinAnimation.setInterpolator(new LinearInterpolator());
		spinnerImage.setAnimation(spinAnimation);
		

		
		/*
		 * Determine whether app has been purchased. Get the preference, then query the purchase database.
		 * If a purchased product is found, then override the preference.
		 */
		SharedPreferences purchasePrefs = getSharedPreferences("purchase_pref", MODE_PRIVATE);
		// The stored flag defaults to false; the purchase table below can only raise it to true,
		// never clear it.
		isPurchased = purchasePrefs.getBoolean("appIsPurchased", false);
		
		
		// Look for a purchase record
		SQLiteDatabase aPDb = getApplicationContext().openOrCreateDatabase("purchaseDb", MODE_PRIVATE, null);
		String createTable = "CREATE TABLE IF NOT EXISTS history(_id TEXT PRIMARY KEY, state INTEGER" +
	    ", productId TEXT, developerPayload TEXT, purchaseTime INTEGER)";
		aPDb.execSQL(createTable);
		String productId = "";
		// Reads rows of the history table looking for a productId of purchase_ads3, which marks
		// the app as purchased.
		Cursor c = aPDb.rawQuery("SELECT * FROM history", null);
		if (c.moveToFirst()) {
			while (productId == "") {
				productId = c.getString(c
						.getColumnIndexOrThrow("productId"));
				if(productId.equals("purchase_ads3")){
					break;
				}
				c.moveToNext();
			}		
		}
		
		if(productId.equals("purchase_ads3")){
			isPurchased = true;
		}
		
		c.close();
		aPDb.close();		
			
		// Create ad
		if (!isPurchased) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
			layout.addView(adView);
			adView.setAdListener(new AdVisibilityListener(this));
			upgradeBanner = findViewById(R.id.upgrade_banner);
			upgradeBanner.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					String linkUrl = "https://play.google.com/store/apps/details?id=com.example.navigation";
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(linkUrl));
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			});
		}		
		
		// If the app has already been purchased, make upgradeBanner un-clickable.
		if (upgradeBanner != null && isPurchased) {
			upgradeBanner.setClickable(false);
			upgradeBanner.setVisibility(View.GONE);
		}

        // Read here and again in onResume, so formatCoordinates uses the latest setting after
        // returning from preferences.
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");

        // Initialize Google Maps if user's device has Google Play Services
        if (MainMapActivity.checkPlayServices(this)) {
			// Without Play Services the map is never requested, googleMap stays null and every map
			// method returns early.
			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

			mapFragment.getView().setLayerType(View.LAYER_TYPE_NONE, null);			

			// The callback keeps only a weak reference, so a map that becomes ready after the
			// activity is gone does nothing.
			mapFragment.getMapAsync(new MapReadyCallback(this));
        }
				
		/* Hide the spinner shortly after the layout has been drawn.*/		
		final ViewTreeObserver observer = findViewById(R.id.renderingLayer).getViewTreeObserver();
		observer.addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
				    @Override
				    public void onGlobalLayout() {
						// Hides the spinner 900 ms after the first layout; the listener removes
						// itself so later layouts do not post the task again.
						new Handler().postDelayed(new HideSpinnerTask(MapSetLinePoints.this), 900);
						if(observer.isAlive()){
							observer.removeOnGlobalLayoutListener(this);
						}
				    }
				});		
		
	}
	
	private static class MapReadyCallback implements OnMapReadyCallback {
		
		private WeakReference activityRef;

		@Override
		public void onMapReady(final GoogleMap googleMap) {

			final MapSetLinePoints activity = (MapSetLinePoints) activityRef.get();
			
			if (activity == null) {
				return;
			}
			
			// Set the HTTP user agent used for tile requests.
			System.setProperty("http.agent", "com.example.android.landcalculator");

			// Stored before applyTileLayer runs below, because applyTileLayer returns at once
			// while googleMap is null.
			activity.googleMap = googleMap;
					
			UiSettings settings = googleMap.getUiSettings();
			settings.setCompassEnabled(true);
			settings.setMapToolbarEnabled(false);
			googleMap.setIndoorEnabled(false);
			settings.setZoomControlsEnabled(true);

			// Without location permission this throws SecurityException, and the my-location layer
			// and button stay off.
			try{
				googleMap.setMyLocationEnabled(true);
				settings.setMyLocationButtonEnabled(true);  
			} catch(SecurityException e) {
				// Do nothing
			}
			
			// Restore the saved map type; values above 4 are tile layers.
			int mapType = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getInt("map_type", 4);
			// Values 1 to 4 are used directly as GoogleMap type constants, with 4 (hybrid) as the
			// default; for example a stored 6 clears the base map and adds the OpenStreetMap
			// overlay, while a stored 3 just shows terrain.
			if (mapType > 4) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
				activity.applyTileLayer(mapType);
			} else {
				googleMap.setMapType(mapType);
			}
			
			// Focus on the user's last known location
			try {
				LocationManager locationManager = (LocationManager) activity.getSystemService(LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_LOW);
				// Picks the best enabled provider at low accuracy and centers on its last fix at
				// zoom 14; any failure, including no fix at all, leaves the camera where it is.
				String provider = locationManager.getBestProvider(criteria, true);
				if (provider != null) {
					Location lastLocation = locationManager.getLastKnownLocation(provider);
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
							lastLocation.getLatitude(), lastLocation
									.getLongitude()), 14));
				}				
			} catch (Exception e) {
				// Do nothing
			}
			
			activity.polylineOptions = new PolylineOptions().color(Color.RED).width(DensityUtils.dpToPixels(4f, activity));
			
			// Set center marker button
			View markerButton = activity.findViewById(R.id.center_marker_button);
			// Each press drops a marker at the camera target, the current map center, and
			// placeMarker decides whether it is the start or the end point.
			markerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (googleMap != null) {
						CameraPosition cameraPosition = googleMap.getCameraPosition();
						activity.placeMarker(cameraPosition.target);
					}
				}
			});
			
			// If repositioning the control fails, my-location is disabled; if moving the zoom
			// controls fails, they are hidden instead.
			try {
				activity.positionCompass();
			} catch (Exception e) {
				activity.disableMyLocation();
			}

			try {
				activity.positionZoomControls();
			} catch (Exception e) {
				activity.hideZoomControls();
			}
			
		}

		
		private MapReadyCallback(MapSetLinePoints activity) {
			activityRef = new WeakReference(activity);
		}
	}
	
	private void disableMyLocation() {

		if (googleMap == null) {
			return;
		}

		try{
			googleMap.setMyLocationEnabled(false);
		} catch(SecurityException e) {
			// Do nothing
		}
	}
	
	private void hideZoomControls() {
		if (googleMap == null) { return; }
		googleMap.getUiSettings().setZoomControlsEnabled(false);
	}
	
	/**
	 * Finds a child of the map view by a parsed id, moves to its parent and looks up a sibling by
	 * another parsed id; any missing step or a non-ImageView result disables my-location instead.
	 */
	private void positionCompass() {
		
		if (mapFragment == null || googleMap == null) { return; }

		View mapView = mapFragment.getView();

		if (mapView == null) {
			disableMyLocation();
			return;
		}

		View view = mapView.findViewById(Integer.parseInt("1"));

		if (view == null) {
			disableMyLocation();
			return;
		}

		if (view.getParent() == null || !(view.getParent() instanceof View)) { 
	 		disableMyLocation();
			return; 
		}

		view = ((View) view.getParent()).findViewById(Integer.parseInt("2"));

		if (view == null) {
			disableMyLocation();
			return;
		}

		if (!(view instanceof ImageView)) {
			disableMyLocation();
			return;
		}

		ImageView locButton = (ImageView) view;

		// The new layout pins the view to the parent's right edge, 90 dp from the top and 12 dp
		// from the right, sized from its drawable's intrinsic size.
		int intWidth = locButton.getDrawable().getIntrinsicWidth();
		int intHeight = locButton.getDrawable().getIntrinsicHeight();

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				intHeight, intWidth);

		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				
		rlp.setMargins(0, DensityUtils.dpToPixels(90f, this), DensityUtils
				.dpToPixels(12f, this), 0);

		view.setLayoutParams(rlp);		
	}
	
	/**
	 * Finds the view tagged GoogleMapZoomInButton and moves its parent container to the top-right
	 * corner, 205 dp down and 12 dp in, keeping its original width and height; any missing step
	 * hides the zoom controls.
	 */
	private void positionZoomControls() {
		
	    if (mapFragment == null || googleMap == null) { return; }
		
		View mapView = mapFragment.getView();
		
		if (mapView == null) { 
			hideZoomControls();
			return;
		}
		
		View view = mapView.findViewWithTag("GoogleMapZoomInButton");
		
		if (view == null) {
			hideZoomControls();
			return;
		}
		
		if ((view.getParent() !=null) && (view.getParent() instanceof View)) {
	    	view = (View) view.getParent();
	    } else {
	    	hideZoomControls();
	    	return;
	    }
		
		ViewGroup.LayoutParams vlp = view.getLayoutParams();
		int originalWidth = vlp.width;
		int originalHeight = vlp.height;
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				originalWidth, originalHeight); 		
		
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		
	    rlp.setMargins(0, DensityUtils.dpToPixels(205f, this),
			DensityUtils.dpToPixels(12f, this), 0);
	    
	    view.setLayoutParams(rlp);
	}	
	
	/* This method updates the Google Map Layers*/
	private void applyTileLayer(int mapTypeNumber) {
		// Builds one tile overlay for map types 5 to 11; the caller persists the number so
		// onMapReady can call this again on the next launch.
		if (googleMap == null) {
			return;
		}
		
		double density = getResources().getDisplayMetrics().density;
		// The attribution is updated even when the overlay cannot be built, so it tracks the
		// requested number.
		updateAttribution(mapTypeNumber);
		
		String tileUrl = "";		
		
		switch (mapTypeNumber) { 
		case 5:
			tileUrl = esriTopoUrl; 
			break;
		case 6:
			tileUrl = osmUrl; 
			break;	
		case 7:
			tileUrl = cyclosmUrl; 
			break;	
		case 8:
			tileUrl = wikimediaUrl; 
			break;	
		case 9:
			tileUrl = opentopoUrl; 
			break;
		case 10:
			tileUrl = canvecUrl; 
			break;
		case 11:
			tileUrl = usgsTopoUrl; 
			break;
		default:
			break;
		}

		
		// Removing the previous overlay keeps only one tile layer on the map at a time.
		if (tileOverlay != null) {
			tileOverlay.remove();
		}

				
		TileProvider tileSource;
		// The built-in base map is turned off so the overlay is not drawn over Google tiles.
		googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
		
		if (mapTypeNumber == 10) {    /* Canvec is a WMS layer. */
			
			// Tiles are requested at 256 pixels scaled by screen density; for example a density of
			// 2.0 gives 512 by 512.
			int resolution = (int) (256 * density);
	
			tileSource = new WmsTileSource(resolution, resolution, tileUrl);
	
		} else { /* This should be any of the {x},{y},{z} URLs. */
	
			int resolution = (int) (256 * density);
			tileSource = new XyzTileSource(resolution, resolution, tileUrl);
		}
	
		tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
											.tileProvider(tileSource)
											.zIndex(-1.0f));		
		
	}
	
		
	@Override
	public void onPrimaryAction(int layoutResId, int messageResId) {
	}

	@Override
	public void onSecondaryAction(int layoutResId, int messageResId) {
		// Only the enable-internet dialog has a secondary action, which opens the system settings
		// screen with a fade transition.
		switch (layoutResId) {
		case -1:
			break;
		case R.layout.enable_internet_dialog:
			Intent i = new Intent(Settings.ACTION_SETTINGS);
			startActivity(i);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);		
			break;		
		}
	}
	
	/**
	 * For "degrees" each value is rounded to six decimals, for example 45.1234567 becomes
	 * 45.123457 and prints as "Lat: 45.123457°"; an unrecognized format gives "Lat: , Lon: ".
	 */
	public String formatCoordinates(double lat, double lon) {
		String latitude = "";
		String longitude = "";

        if (coordinateFormat.equals("degminsec")) {
			// Location.convert renders colon-separated degrees, minutes and seconds here, and
			// degrees with decimal minutes in the next branch.
			latitude = android.location.Location.convert(lat, android.location.Location.FORMAT_SECONDS);
			longitude = android.location.Location.convert(lon, android.location.Location.FORMAT_SECONDS);
		} else if (coordinateFormat.equals("degmin")) {
			latitude = android.location.Location.convert(lat, android.location.Location.FORMAT_MINUTES);
			longitude = android.location.Location.convert(lon, android.location.Location.FORMAT_MINUTES);
		} else if (coordinateFormat.equals("degrees")) {
			lat = Math.round(lat * 1000000.0) / 1000000.0;
			lon = Math.round(lon * 1000000.0) / 1000000.0;
			latitude = lat + "°";
			longitude = lon + "°";
		} else {
			// Leave lat and lon default to ""
		}

		return ("Lat: " + latitude + ", Lon: " + longitude);
	}
	
	/* Check for internet connection */
	public boolean isNetworkAvailable() {
	    // Returns false when there is no active network or it is not connected; onPostCreate uses
	    // this to offer the internet settings dialog.
	    ConnectivityManager connectivityManager =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	     NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	     return (activeNetworkInfo != null) && (activeNetworkInfo.isConnected());
	} 
	
	/**
	 * While not awaiting the end point each press moves the start marker; after savePinPoint sets
	 * awaitingEndPoint, presses move the end marker and redraw the line, leaving the start fixed.
	 */
	public void placeMarker(LatLng markerLatLng) {
		if (googleMap == null) {
			return;
		}
		
		if (!awaitingEndPoint) {
			startPoint = markerLatLng;

			// The start icon is decoded once and reused; an end placement replaces the cached
			// bitmap, which later start placements then reuse.
			if (markerBitmap == null) {

				if (pointMarkerStyle.equals("pushpin")) {
					markerBitmap = loadPushpinBitmap();
				} else {
					markerBitmap = loadReticuleBitmap();
				}	 
			}
			
			
			markerOptions = new MarkerOptions()
					       .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
					       .position(startPoint);
			
			// The pin is anchored at its bottom center so its tip sits on the point, while the
			// reticule is centered on it.
			if (pointMarkerStyle.equals("pushpin")) {
				markerOptions.anchor(0.5f, 1.0f);
			} else {
				markerOptions.anchor(0.5f, 0.5f);
			}
		
			// Removing the old marker first keeps exactly one start marker on the map.
			if (startMarker != null) {
				startMarker.remove();
				startMarker = null;
			}
			
			startMarker = googleMap.addMarker(markerOptions);
            
			// Vibrate the phone for 50 ms
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(50);			
			
			coordinatesView.setText(formatCoordinates(startPoint.latitude, startPoint.longitude));
		} else {
			endPoint = markerLatLng;
			
			// The end path reloads the icon on every placement instead of checking the cache.
			if (pointMarkerStyle.equals("pushpin")) {
				markerBitmap = loadPushpinBitmap();
			} else {
				markerBitmap = loadReticuleBitmap();
			}

	        MarkerOptions endMarkerOptions = new MarkerOptions()
	               .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
	               .position(endPoint);
	        
	        if (pointMarkerStyle.equals("pushpin")) {
	        	endMarkerOptions.anchor(0.5f, 1.0f);
	        } else {
	        	endMarkerOptions.anchor(0.5f, 0.5f);
	        }
		
			if (endMarker != null) {
				endMarker.remove();
				endMarker = null;
			}
			
			endMarker = googleMap.addMarker(endMarkerOptions);
	        
	        // Draw red polyline
			if (polyline != null) {
				polyline.remove();
				polyline = null;
			}
			
			// Normally created in onMapReady; this builds the same red 4 dp style if it is still
			// missing.
			if (polylineOptions == null) {
				polylineOptions = new PolylineOptions()
				          .color(Color.RED)
				          .width(DensityUtils.dpToPixels(4f, this));
			}
			
            // Clearing the reused options' points keeps the new line to just the two endpoints
            // instead of adding to earlier ones.
            List<LatLng> points = polylineOptions.getPoints();
            if (points != null) {
            	points.clear();
            }
            
            polylineOptions.add(startPoint, endPoint);
            
            polyline = googleMap.addPolyline((polylineOptions));

			// Vibrate the phone for 50 ms
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(50);			
			
			coordinatesView.setText(formatCoordinates(endPoint.latitude, endPoint.longitude));
		}		
	}
	
	// Shows the attribution text for the chosen map layer
	public void updateAttribution (int mapType) {
		// -1 is passed for Google base types; 8 and any other unlisted number fall to the default
		// and clear the text.
		TextView attributionText = findViewById(R.id.attribution);
		switch(mapType) {
			case -1:
				attributionText.setText("");
				break;
			case 5:
				attributionText.setText("© OpenStreetMap contributors | ESRI");
				break;
			case 6:
				attributionText.setText("© OpenStreetMap contributors");
				break;
			case 7:
				attributionText.setText("© OpenStreetMap contributors | ESRI");
				break;
			case 9:
				attributionText.setText("© OSM contributors | OpenTopoMap (CC-BY-SA)");
				break;
			case 10:
				attributionText.setText("© Government of Canada | Toporama");
				break;
			case 11:
				attributionText.setText("© US Government, National Map | ESRI");
				break;				
			default:
				attributionText.setText("");
		}
	}	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.map_option_menu, menu);
	}
	
	/**
	 * Opens the context menu registered on the layers button in onCreate.
	 */
	public void showMapLayersMenu (View v) {
		v.showContextMenu();
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// With no map the selection is consumed and nothing changes.
		if (googleMap == null) {
			return true;
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext());
		switch (item.getItemId()) {
		case R.id.menu_normal_map:
			if (tileOverlay != null) {
				tileOverlay.remove();
				tileOverlay = null;
			}
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			// Built-in types save their GoogleMap constant (1, 4 or 3) and clear any overlay and
			// attribution, while tile items save 5 to 11 for onMapReady to restore; commit writes
			// synchronously.
			settings.edit().putInt("map_type", 1).commit();
			updateAttribution(-1);
			return true;
		case R.id.menu_satellite_map:
			if (tileOverlay != null) {
				tileOverlay.remove();
				tileOverlay = null;
			}
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			settings.edit().putInt("map_type", 4).commit();
			updateAttribution(-1);
			return true;
		case R.id.menu_terrain_map:
			if (tileOverlay != null) {
				tileOverlay.remove();
				tileOverlay = null;
			}
			googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			settings.edit().putInt("map_type", 3).commit();
			updateAttribution(-1);
			return true;
		case R.id.menu_topo_map:
			applyTileLayer(5);
			settings.edit().putInt("map_type", 5).commit();
			return true;
		case R.id.menu_osm_map:
			applyTileLayer(6);
			settings.edit().putInt("map_type", 6).commit();
			return true;	
		case R.id.menu_cyclosm_map:
			applyTileLayer(7);
			settings.edit().putInt("map_type", 7).commit();
			return true;	
		case R.id.menu_opentopo_map:
			applyTileLayer(9);
			settings.edit().putInt("map_type", 9).commit();
			return true;
		case R.id.menu_canvec_map:
			applyTileLayer(10);
			settings.edit().putInt("map_type", 10).commit();
			return true;		
		case R.id.menu_usgs_topo_map:
			applyTileLayer(11);
			settings.edit().putInt("map_type", 11).commit();
			return true;	
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// Re-read on each resume so coordinates placed after a settings change use the new format.
		coordinateFormat = prefs.getString("coordinate_pref", "degrees");
		if (coordinateFormat.equals("degrees")) {
			prefs.edit().putString("coordinate_pref", "degrees").commit();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Load ad if conditions are appropriate.
		if (!adLoaded && !isPurchased) {
			// Posted rather than run directly; onStop removes it if it has not run yet.
			handler.post(loadAdTask);
		}		
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// When offline, shows the internet dialog, whose secondary action opens the system
		// settings.
		if (!isNetworkAvailable()) {
			CalcDialogFragment.newInstance(
							R.layout.enable_internet_dialog, R.string.enbl_inet_title, -1,
							-1, -1, -1, true).show(getSupportFragmentManager(), "enbl_inet_dlg");
		}		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
		onLowMemory();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Drops a pending ad load so it cannot run while the activity is stopped.
		handler.removeCallbacks(loadAdTask);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Release the ad view and the map
		if (adView != null) {
			adView.destroy();
		}	
		if (googleMap != null) {
			googleMap.clear();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishing here without setResult leaves the caller with the default cancelled result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);			
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Clears both markers and the line and returns to the first stage, so the next center press
	 * places a new start point.
	 */
	public void resetPoints(View view) {
		if (googleMap == null) {
			return;
		}
		if (startMarker != null) {
			startMarker.remove();
			startMarker = null;
		}
		if (endMarker != null) {
			endMarker.remove();
			endMarker = null;
		}			
		if (polyline != null) {
			polyline.remove();
			polyline = null;
		}
		Button plotButton = findViewById(R.id.save_points_button);
		plotButton.setText("Save Point 1");
		startPoint = null;
		endPoint = null;
		awaitingEndPoint = false;
	}
	
	/**
	 * Advances the two-stage selection: confirms the start point, warns when a required marker is
	 * missing, or returns both points once both are placed.
	 */
	public void savePinPoint(View view) {
		
		// Start placed and not yet confirmed: relabel the button and switch placeMarker to the end
		// point.
		if (startPoint != null && endPoint == null && !awaitingEndPoint) {
			Button plotButton = findViewById(R.id.save_points_button);
			plotButton.setText("Save Point 2");
			awaitingEndPoint = true;
			return;
		}
		
		// Nothing placed yet, so only a warning dialog is shown.
		if (startPoint == null && endPoint == null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertTheme);
			alertDialogBuilder.setTitle(R.string.dlg_warning)
			.setMessage(R.string.must_place_a_marker)
			.setPositiveButton(R.string.dismiss_dialog,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							dialog.dismiss();
						}
					});			
			
			alertDialogBuilder.show();
			return;
		}
		
		// Start confirmed but no end marker yet: prompt for the end point.
		if (startPoint != null && endPoint == null && awaitingEndPoint) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertTheme);
			alertDialogBuilder.setTitle(R.string.dlg_warning)
			.setMessage(R.string.place_end_marker)
			.setPositiveButton(R.string.dismiss_dialog,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							dialog.dismiss();
						}
					});			
			
			alertDialogBuilder.show();
			return;			
		}
		
		if (startPoint != null && endPoint != null) {
			Intent returnIntent = new Intent();

			// Pack both points as latitude/longitude pairs.
			double[] latLons = { startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude};
			// The extra holds four doubles in order: start latitude, start longitude, end
			// latitude, end longitude; 89021 is passed as the result code.
			returnIntent.putExtra("endpoints", latLons);
 
			setResult(resultCode, returnIntent);
			finish();
		}
		
		
	}


	
}
