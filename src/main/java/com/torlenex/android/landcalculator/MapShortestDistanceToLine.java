/*
 * Shows two line endpoints and an off-line point on a map, draws the segment between the
 * endpoints, and reports the shortest distance from the off-line point to that segment along with
 * the segment's length. When the map is ready, MapReadyCallback reads the three points from the
 * intent's "coordinates" extra and starts DistanceComputeRunnable on a background thread. That
 * thread stores the closest point and the two distances in shared fields, then sends message -99
 * to resultHandler, which draws markers and polylines on the main thread. The chosen base map or
 * third-party tile overlay is stored under "map_type" and restored on the next map load. A banner
 * ad is requested unless a purchase flag or a purchase-history row marks the app as purchased.
 */
package com.torlenex.android.landcalculator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import app.survey.DensityUtils;
import app.survey.WmsTileSource;
import app.survey.XyzTileSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Also receives button callbacks from CalcDialogFragment; only the enable-internet dialog's
 * secondary action does anything here.
 */
public class MapShortestDistanceToLine extends AppCompatActivity implements CalcDialogFragment.DialogActionListener {

	private Context context;
	private int screenWidth;
	private int screenHeight;
	private GoogleMap map;
	private TextView distanceLabel;
	/**
	 * point1, point2 and pointOffLine come from the intent in onMapReady. closestPoint is written
	 * by the background computation before message -99 is sent.
	 */
	private LatLng point1, point2, pointOffLine, closestPoint;
	private Marker point1Marker, point2Marker, closestMarker, offLineMarker;
	/**
	 * Both distances are in meters, because formatDistance treats its argument as meters; they
	 * stay 0 until the computation finishes.
	 */
	private double redLineLength = 0;
	private double distanceToRedLine = 0;
	private SupportMapFragment mapFragment;
	/**
	 * Main-thread handler used only to post and cancel adLoader in onStart and onStop.
	 */
	private Handler handler = new Handler();
	private SharedPreferences prefs;
	private String unitPreference, coordinateFormat;
	/**
	 * Receives the computed path from the worker thread and draws it on the main looper.
	 */
	private Handler resultHandler;
	private AdView adView;
	private boolean adLoaded = false;
	/**
	 * Posted on each start until an ad loads, and removed in onStop.
	 */
	private Runnable adLoader;
	private ImageView loadingIcon;
	private RotateAnimation spinAnimation;
	private View purchaseBanner;

	/**
	 * Scaled pin bitmap, created lazily the first time a result is drawn and reused after that.
	 */
	private Bitmap markerIcon;

	/**
	 * Set from the "appIsPurchased" preference or from the purchase-history table in onCreate.
	 * When true, no AdView is created at all.
	 */
	private boolean isPurchased = false;

	// Tile source URLs for third-party map tiles
	private TileOverlay tileOverlay;
	/**
	 * XYZ tile templates use {z}, {x} and {y} placeholders; this one and the USGS template put {y}
	 * before {x}.
	 */
	private String arcgisTopoUrl = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}.png";
	private String osmUrl = "https://c.tile.openstreetmap.org/{z}/{x}/{y}.png";
	private String cyclosmUrl = "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png";
	private String wikimediaUrl = "https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}.png";
	private String opentopoUrl = "https://a.tile.opentopomap.org/{z}/{x}/{y}.png";
	/**
	 * WMS GetMap request that ends at an empty BBOX parameter, so it goes to WmsTileSource instead
	 * of the XYZ source.
	 */
	private String canvecUrl = "https://maps.geogratis.gc.ca/wms/canvec_en?TRANSPARENT=FALSE&VERSION=1.1.1&SERVICE=WMS&REQUEST=GetMap&LAYERS=canvec&STYLES=default&SRS=epsg:4269&BBOX=";
	private String usgsUrl = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}";

	/**
	 * Decodes the pin drawable and scales it to a 98dp square so it stays the same physical size
	 * on any screen density.
	 */
	private Bitmap createMarkerIcon() {

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_pin);

		int iconSize = DensityUtils.dpToPixels(98, this);
		return Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);

	}

	/**
	 * Fallback used when the zoom buttons cannot be repositioned.
	 */
	private void disableZoomControls() {
		// Fallback for a null map: there is nothing to configure, so it returns.
		if (map == null) return;
			map.getUiSettings().setZoomControlsEnabled(false);
	}

	/**
	 * Moves the zoom buttons to the top-right corner of the map. Falls back to
	 * disableZoomControls() when the buttons cannot be found.
	 */
	private void repositionZoomControls() {
		// Both the fragment and the map must exist, because the zoom buttons live inside the
		// fragment's view hierarchy.
		if (mapFragment == null || map == null) return;

		View fragmentView = mapFragment.getView();
		if (fragmentView == null) {
			disableZoomControls();
			return;
		}
		// Locates the built-in zoom-in button by its view tag; its parent is the container that
		// holds both zoom buttons.
		View zoomInButton = fragmentView.findViewWithTag("GoogleMapZoomInButton");
		if (zoomInButton == null) {
			disableZoomControls();
			return;
		}
		if (zoomInButton.getParent() != null && zoomInButton.getParent() instanceof View) {
			View zoomControls = (View) zoomInButton.getParent();
			// Reuses the container's existing width and height and replaces only its position:
			// top-right, 160dp down from the top and 12dp in from the right edge.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(zoomControls.getLayoutParams().width,
					zoomControls.getLayoutParams().height);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			params.setMargins(0, DensityUtils.dpToPixels(160, this), DensityUtils.dpToPixels(12, this), 0);
			zoomControls.setLayoutParams(params);
			return;
		}
		disableZoomControls();
	}

	/**
	 * Applies a tile overlay with the given map type ID (5-11).
	 * This clears the base map and overlays the chosen
	 * third-party map on top.
	 */
	private void applyTileOverlay(int mapTypeId) {
		// Type ids 5 to 11 are kept apart from Google's built-in map types 1 to 4, which is how
		// onMapReady tells the two kinds apart.
		if (map == null) return;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Tiles are requested at 256 pixels times the screen density, for example 512 pixels on a
		// density-2.0 screen, so they stay sharp on dense displays.
		final double density = metrics.density;

		// Show the attribution text for the chosen map type
		updateAttribution(mapTypeId);

		// Select tile source and URL for the chosen overlay
		String url;
		// Maps each overlay id to its tile template. Id 8 has a template here but no menu item in
		// onContextItemSelected.
		switch (mapTypeId) {
			case 5:
				url = arcgisTopoUrl;
				break;
			case 6:
				url = osmUrl;
				break;
			case 7:
				url = cyclosmUrl;
				break;
			case 8:
				url = wikimediaUrl;
				break;
			case 9:
				url = opentopoUrl;
				break;
			case 10:
				url = canvecUrl;
				break;
			case 11:
				url = usgsUrl;
				break;
			default:
				url = "";
				break;
		}

		// Remove existing overlay if present
		if (tileOverlay != null) {
			// Removes the previous overlay before adding the new one, so switching layers never
			// stacks two tile layers.
			tileOverlay.remove();
		}

		// Hide the Google base map beneath the overlay
		map.setMapType(GoogleMap.MAP_TYPE_NONE);

		// Create tile source - use WmsTileSource for CanVec, XyzTileSource for others
		TileProvider tileSource;
		// Id 10 is the only WMS source; every other id uses the XYZ template provider.
		if (mapTypeId == 10) {
			// CanVec uses WMS protocol
			tileSource = new WmsTileSource((int) (256 * density), (int) (256 * density), url);
		} else {
			tileSource = new XyzTileSource((int) (256 * density), (int) (256 * density), url);
		}

		// Add the tile overlay
		tileOverlay = map.addTileOverlay(new TileOverlayOptions()
				.tileProvider(tileSource)
				.zIndex(-1f));
	}

    /**
     * The primary dialog button needs no action in this activity.
     */
    @Override
    public void onPrimaryAction(int layoutResId, int messageResId) {
        // No primary action needed for this activity
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Menu choices are ignored until the map has loaded, but they are still reported as
		// handled.
		if (map == null) {
			return true;
		}

		// Every choice is saved under "map_type" with commit(), so onMapReady restores the same
		// layer the next time the activity opens.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		switch (item.getItemId()) {
			// Google Maps base types - remove overlay first, then set base type
			case R.id.normalmap:
				// Google base types clear and null the overlay first, otherwise the tile layer
				// would keep covering the base map.
				if (tileOverlay != null) { tileOverlay.remove(); tileOverlay = null; }
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				prefs.edit().putInt("map_type", GoogleMap.MAP_TYPE_NORMAL).commit();
				updateAttribution(-1);
				return true;
			case R.id.terrainmap:
				if (tileOverlay != null) { tileOverlay.remove(); tileOverlay = null; }
				map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				prefs.edit().putInt("map_type", GoogleMap.MAP_TYPE_TERRAIN).commit();
				updateAttribution(-1);
				return true;
			case R.id.hybridmap:
				if (tileOverlay != null) { tileOverlay.remove(); tileOverlay = null; }
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				prefs.edit().putInt("map_type", GoogleMap.MAP_TYPE_HYBRID).commit();
				updateAttribution(-1);
				return true;
			// Third-party tile overlay types
			case R.id.arcgis_topo_map:
				applyTileOverlay(5);
				prefs.edit().putInt("map_type", 5).commit();
				return true;
			case R.id.usgs_map:
				applyTileOverlay(11);
				prefs.edit().putInt("map_type", 11).commit();
				return true;
			case R.id.osm_map:
				applyTileOverlay(6);
				prefs.edit().putInt("map_type", 6).commit();
				return true;
			case R.id.cyclo_map:
				applyTileOverlay(7);
				prefs.edit().putInt("map_type", 7).commit();
				return true;
			case R.id.opentopo_map:
				applyTileOverlay(9);
				prefs.edit().putInt("map_type", 9).commit();
				return true;
			case R.id.canvec_map:
				applyTileOverlay(10);
				prefs.edit().putInt("map_type", 10).commit();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The fullscreen flag is set before super.onCreate. requestWindowFeature must run before
		// setContentView, because window features cannot be requested once content has been added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map_shortest_distance_to_line);
		context = this;

		// === Action bar and screen dimensions ===
		this.getSupportActionBar().setElevation(2);
		this.getSupportActionBar().setBackgroundDrawable(null);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		// Created here so onStart, which runs after onCreate, always has a runnable to post.
		adLoader = new AdLoaderRunnable(this);


		// === Distance display label + context menu ===
		distanceLabel = findViewById(R.id.distance_text);
		// Selecting the label lets a marquee-style TextView scroll a result line that is too long
		// to fit.
		distanceLabel.setSelected(true);
		registerForContextMenu(findViewById(R.id.map_layers));

		// === Loading spinner ===
		loadingIcon = findViewById(R.id.loading);
		// The spinner turns once every 1.5 s around its own centre, forever, until onMapReady
		// cancels it.
		spinAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		spinAnimation.setRepeatCount(Animation.INFINITE);
		spinAnimation.setDuration(1500);
		spinAnimation.setInterpolator(new LinearInterpolator());
		loadingIcon.setAnimation(spinAnimation);


		// === Premium/ad check via SQLite purchase database + SharedPreferences ===
		SharedPreferences purchaseBillingPrefs = getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);
		// The purchase state comes from two sources: the "appIsPurchased" preference, or the
		// product id read from the local history table.
		isPurchased = purchaseBillingPrefs.getBoolean("appIsPurchased", false);
		SQLiteDatabase purchaseDatabase = null;
		purchaseDatabase = getApplicationContext().openOrCreateDatabase("purchaseDb",
				Context.MODE_PRIVATE, null);
		// Creating the table when it is missing keeps the query below from failing on a fresh
		// install.
		purchaseDatabase.execSQL("CREATE TABLE IF NOT EXISTS history(_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, developerPayload TEXT, purchaseTime INTEGER)");
		Cursor historyCursor = purchaseDatabase.rawQuery("SELECT * FROM history", null);
		String productId = "";
		// Reads the product id from the history rows and stops as soon as the ad-removal product
		// id is found.
		if (historyCursor.moveToFirst()) {
			while (productId == "") {
				productId = historyCursor.getString(historyCursor.getColumnIndexOrThrow("productId"));
				if (productId.equals("purchase_ads3")){
					break;
				}
				historyCursor.moveToNext();
			}
		}
		if (productId.equals("purchase_ads3")) {
			isPurchased = true;
		}
		historyCursor.close();
		purchaseDatabase.close();
		// Unpurchased users get a banner AdView and a clickable purchase banner that opens the
		// store page with a fade transition.
		if (!isPurchased) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
			adLayout.addView(adView);
			adView.setAdListener(new AdStateListener(this));
			purchaseBanner = (View) findViewById(R.id.apppurchase_link);
			purchaseBanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.android.polarisnavigation"));
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			});
		}
		// purchaseBanner is only assigned in the unpurchased branch, so for purchased users it is
		// normally null here.
		if (purchaseBanner != null && isPurchased) {
			purchaseBanner.setClickable(false);
			purchaseBanner.setVisibility(View.GONE);
		}


		// === Load preferences ===
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// === Initialize Maps SDK and map fragment ===
		if (MainMapActivity.checkPlayServices(this)) {
			// The map is set up only when Play Services are available; otherwise map stays null
			// and every map-dependent method returns early.
			mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			mapFragment.getView().setLayerType(View.LAYER_TYPE_NONE, null);
			mapFragment.getMapAsync(new MapReadyCallback(this));
		}


		// === Handler for processing split-path results and drawing map geometry ===
		resultHandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message inMsg) {
				// The message object is the list of path points from GeoUtils.buildSplitPath; for
				// what 99 it is not read.
				@SuppressWarnings("unchecked")
				ArrayList<LatLng> coordSets = (ArrayList<LatLng>) inMsg.obj;

				// A message may arrive when there is no map to draw on, so it is dropped.
				if (map == null) {
					return;
				}
				switch (inMsg.what) {
					// === Split-path result: draw final geometry on map ===
					case -99:
						// Draw red line (3dp) over black line (6dp)
						int lineWidth3dp = DensityUtils.dpToPixels(3, MapShortestDistanceToLine.this);
						// The 3dp red line is drawn over a 6dp black line so the red path shows a
						// dark outline. The black line is added first, so it sits underneath.
						PolylineOptions lineOutline = new PolylineOptions().color(Color.RED)
								.width(lineWidth3dp).geodesic(true);
						lineOutline.addAll(coordSets);
						PolylineOptions lineBase = new PolylineOptions()
								.color(Color.BLACK).width(lineWidth3dp * 2).geodesic(true);
						lineBase.addAll(coordSets);
						// create markers
						MarkerOptions pointOptions = new MarkerOptions();

						// The same MarkerOptions object is moved and retitled for each marker. The
						// default icon set here carries over to point 2 and the closest point, and
						// only the off-line marker switches to the scaled pin.
						MarkerOptions point1options = pointOptions.position(point1).icon(BitmapDescriptorFactory.defaultMarker())
								.title("Point 1");
						point1options.snippet(formatLatLng(point1.latitude, point1.longitude));
						point1Marker = map.addMarker(pointOptions);

						MarkerOptions point2options = pointOptions.position(point2)
								.title("Point 2");
						point2options.snippet(formatLatLng(point2.latitude, point2.longitude));
						point2Marker = map.addMarker(pointOptions);

						MarkerOptions closestPointOptions = pointOptions.position(closestPoint)
								.title("Closest Point");
						closestPointOptions.snippet(formatLatLng(closestPoint.latitude, closestPoint.longitude));
						closestMarker = map.addMarker(pointOptions);

						// The pin bitmap is built only once and reused by both drawing branches.
						if (markerIcon == null) {
							markerIcon = createMarkerIcon();
						}
						// Each marker's snippet uses formatLatLng, so it follows the coordinate
						// format that was current when it was drawn; onResume rewrites it later.
						MarkerOptions offLineMarkerOptions = pointOptions.position(pointOffLine).icon(BitmapDescriptorFactory.fromBitmap(markerIcon)).title("Point off line");
						offLineMarkerOptions.snippet(formatLatLng(pointOffLine.latitude, pointOffLine.longitude));
						offLineMarker = map.addMarker(pointOptions);


						// The black line goes on before the red one, so the red line is drawn on
						// top.
						map.addPolyline(lineBase);
						map.addPolyline(lineOutline);

						// Draw the shortest-distance line to the red line:
						// blue line (3dp) over yellow line (6dp)
						PolylineOptions distanceLineOutline = new PolylineOptions()
								.color(Color.BLUE).width(lineWidth3dp).geodesic(true);
						// The shortest-distance segment from the off-line point to the closest
						// point uses the same outline scheme: blue 3dp over yellow 6dp.
						PolylineOptions distanceLineBase = new PolylineOptions()
								.color(Color.YELLOW)
								.width(lineWidth3dp * 2).geodesic(true);
						distanceLineOutline.add(pointOffLine, closestPoint);
						distanceLineBase.add(pointOffLine, closestPoint);
						map.addPolyline(distanceLineBase);
						map.addPolyline(distanceLineOutline);

						// Update distance labels
						distanceLabel
								.setText("Distance to RED line = "
										+ formatDistance(distanceToRedLine)
										+ "; Red Line Length = "
										+ formatDistance(redLineLength));
						((TextView) findViewById(R.id.distance_text_tablet))
								.setText("Distance to RED line = "
										+ formatDistance(distanceToRedLine)
										+ "\nRed Line Length = "
										+ formatDistance(redLineLength));

						break;

						// A simpler drawing that uses fixed 10-pixel widths, a magenta connector
						// and no titles or snippets; it does not assign the marker fields that
						// onResume checks.
						case 99:
						// Draw the lines and markers without titles or labels
						PolylineOptions line = new PolylineOptions().color(Color.RED)
								.width(10).geodesic(true);
						line.add(point1, point2);
						map.addPolyline(line);

						// The same options object is moved to each position in turn; only the last
						// marker gets the custom pin icon.
						MarkerOptions markerOptions = new MarkerOptions().position(point1).icon(BitmapDescriptorFactory.defaultMarker());
						map.addMarker(markerOptions);
						markerOptions.position(point2);
						map.addMarker(markerOptions);
						markerOptions.position(closestPoint);
						map.addMarker(markerOptions);
						if (markerIcon == null) {
							markerIcon = createMarkerIcon();
						}
						markerOptions.position(pointOffLine).icon(BitmapDescriptorFactory.fromBitmap(markerIcon));
						map.addMarker(markerOptions);
						PolylineOptions purpleLine = new PolylineOptions().color(Color.MAGENTA)
								.width(10).geodesic(true);
						purpleLine.add(pointOffLine, closestPoint);
						map.addPolyline(purpleLine);

						break;
				}
			}
		};
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		// Fills the layers menu that is registered on the map_layers view in onCreate.
		inflater.inflate(R.menu.block_layers_menu, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_map_menu, menu);
		return true;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the AdView, which exists only for unpurchased users, and clears any drawn
		// shapes from the map.
		if (adView != null) adView.destroy();
		if (map != null) {
			map.clear();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity with a fade instead of the default transition.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// Each base-type option needs the map, falls through to the superclass when it is
			// missing, and changes neither the tile overlay nor the stored "map_type".
			case R.id.normal_view:
				if (map == null) return super.onOptionsItemSelected(item);
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case R.id.satellite_view:
				if (map == null) return super.onOptionsItemSelected(item);
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;
			case R.id.terrain_view:
				if (map == null) return super.onOptionsItemSelected(item);
				map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				break;
			case R.id.hybrid_view:
				if (map == null) return super.onOptionsItemSelected(item);
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;
			// Opens the preferences screen. On return, onResume reapplies any changed coordinate
			// and unit settings.
			case R.id.about_polaris:
				Intent i = new Intent(this, AppPreferencesActivity.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) adView.pause();
		// Calls the activity's low-memory callback on every pause.
		onLowMemory();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// When there is no active connected network, offers a dialog whose secondary action (see
		// onSecondaryAction) opens system settings.
		if (!isNetworkAvailable()) {
			CalcDialogFragment dialog = CalcDialogFragment.newInstance(
					R.layout.dialog_enable_internet,
					R.string.enable_internet,
					-1, -1, -1, -1, true);
			dialog.show(getSupportFragmentManager(), "enbl_inet_dlg");
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) adView.resume();

		// Read again on every resume so changes made in the preferences screen take effect for
		// snippets and labels.
		coordinateFormat = prefs.getString("coordinate_pref", "degrees");

		// Default to degrees if no preference has been set
		if (coordinateFormat.equals("degrees")) {
			// Writes "degrees" back only when the stored value, or the default for a missing key,
			// is already "degrees".
			prefs.edit().putString("coordinate_pref", "degrees").commit();
		}

		// Re-format marker titles and distance labels with current coordinate preference
		if (offLineMarker != null && point1Marker != null && point2Marker != null && closestMarker != null) {
			point1Marker.setSnippet(formatLatLng(point1.latitude, point1.longitude));
			point2Marker.setSnippet(formatLatLng(point2.latitude, point2.longitude));
			offLineMarker.setSnippet(formatLatLng(pointOffLine.latitude, pointOffLine.longitude));
			closestMarker.setSnippet(formatLatLng(closestPoint.latitude, closestPoint.longitude));

			distanceLabel.setText("Distance to RED line = "
					+ formatDistance(distanceToRedLine) + "; Red Line Length = "
					+ formatDistance(redLineLength));
			((TextView) findViewById(R.id.distance_text_tablet))
					.setText("Distance to RED line = "
							+ formatDistance(distanceToRedLine) + "\nRed Line Length = "
							+ formatDistance(redLineLength));
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// adLoaded stays false until the ad listener's onAdLoaded() runs, so each start retries the request
		// until one load completes.
		if (!adLoaded && !isPurchased) {
			// Runs again on every start while no ad has loaded. onStop cancels it if it has not
			// yet run.
			handler.post(adLoader);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels a pending ad request so it does not run while the activity is stopped.
		handler.removeCallbacks(adLoader);
	}

	public String formatDistance(double meters) {

		String distanceString = "";

		// The unit preference is read on each call, so the labels follow the current setting; it
		// defaults to "si".
		unitPreference = prefs.getString("unit_pref", "si");

		if (unitPreference.equals("si")) {
			// Below 1000 m the value is rounded to whole meters, for example 742.6 becomes "743
			// m".
			if (meters < 1000) {
				distanceString = Math.round(meters) + " m";
			} else {
				// Kilometres keep three decimals: 1234.5 m rounds to 1235, then 1235 / 1000.0
				// gives "1.235 km".
				distanceString = Math.round((meters / 1000) * 1000) / 1000.0 + " km";
			}
		} else {
			// Non-SI output uses feet below 160 m; for example 100 m × 3.28084 is about 328.08,
			// which rounds to "328 ft".
			if (meters < 160) {
				distanceString = Math.round(meters * 3.28084) + " ft";
			} else {
				// Miles with three decimals: 1609 m × 0.621371 is about 999.79, which rounds to
				// 1000, then / 1000.0 gives "1.0 mi".
				distanceString = Math.round(meters * 0.621371) / 1000.0 + " mi";
			}
		}
		return distanceString;
	}

	public String formatLatLng(double latitude, double longitude) {

		String latString = "";
		String lngString = "";

		// The two sexagesimal formats use Location.convert; its output is in
		// degrees:minutes:seconds or degrees:minutes form.
		if (coordinateFormat.equals("degminsec")) {
			latString = Location.convert(latitude, Location.FORMAT_SECONDS);
			lngString = Location.convert(longitude, Location.FORMAT_SECONDS);

		} else if (coordinateFormat.equals("degmin")) {
			latString = Location.convert(latitude, Location.FORMAT_MINUTES);
			lngString = Location.convert(longitude, Location.FORMAT_MINUTES);
		} else if (coordinateFormat.equals("degrees")) {
			// Decimal degrees rounded to six places: 45.1234567 × 1e6 rounds to 45123457, giving
			// "45.123457°". Any unrecognised format leaves both parts empty.
			latString = Math.round(latitude * 1000000) / 1000000.0 + "\u00B0";
			lngString = Math.round(longitude * 1000000) / 1000000.0 + "\u00B0";
		}

		return "Lat: " + latString + ", Lon: " + lngString;
	}

	/**
	 * Shows the map layers context menu (called from onClick in layout).
	 */
	public void showMapLayersMenu(View v) {

		// Opens the context menu registered for this view, so the layers button shows
		// block_layers_menu.
		v.showContextMenu();

	}

	/**
	 * Checks whether an internet connection is available.
	 *
	 * @return true if connected to the internet
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// Reports false when there is no active network, as well as when one exists but is not
		// connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Updates the attribution TextView with appropriate credit text
	 * for the currently selected map type.
	 */
	public void updateAttribution(int mapTypeId) {
		TextView attributionText = findViewById(R.id.attribution_text);
		// Uses the same ids as applyTileOverlay; callers pass -1 for Google base types, which
		// falls to the empty default.
		switch (mapTypeId) {
			case 5: // ArcGIS Topo
				attributionText.setText("© OpenStreetMap contributors | ESRI");
				break;
			case 6: // Open Street Map
				attributionText.setText("© OpenStreetMap contributors");
				break;
			case 7: // CyclOSM
				attributionText.setText("© OpenStreetMap contributors | ESRI");
				break;
			case 9: // OpenTopoMap
				attributionText.setText(
						"© OSM contributors | OpenTopoMap (CC-BY-SA)");
				break;
			case 10: // CanVec
				attributionText.setText(
						"© Government of Canada | Toporama");
				break;
			case 11: // USGS Topo
				attributionText.setText("© US Government, National Map | ESRI");
				break;
			default: // Google Maps base types and others
				attributionText.setText("");
				break;
		}
	}

	@Override
	public void onSecondaryAction(int layoutResId, int messageResId) {
		// layoutResId is compared against the layout id passed to CalcDialogFragment.newInstance
		// in onPostCreate.
		if (layoutResId == -1) return;
		// Only the enable-internet dialog triggers an action here: it opens the system settings
		// screen.
		if (layoutResId == R.layout.dialog_enable_internet) {
			startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	/**
	 * Holds a strong reference to the activity; onStop removes it from the handler so it is not
	 * kept pending.
	 */
	private static class AdLoaderRunnable implements Runnable {
		private MapShortestDistanceToLine activity;

		private AdLoaderRunnable(MapShortestDistanceToLine activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Does nothing when no AdView was created or the app counts as purchased.
			if (activity.adView == null || activity.isPurchased) return;
			AdRequest.Builder builder = new AdRequest.Builder();
			builder.addKeyword("tools");
			activity.adView.loadAd(builder.build());
		}

	}

	/**
	 * Posted 1600 ms after the map is ready. It holds the activity weakly so the delayed post does
	 * not keep a finished activity alive.
	 */
	private static class AnimateLabelRunnable implements Runnable {
		private WeakReference activityRef;

		private AnimateLabelRunnable(MapShortestDistanceToLine activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void run() {
			// Returns quietly when the activity has already been garbage-collected.
			MapShortestDistanceToLine activity = (MapShortestDistanceToLine) activityRef.get();
			if (activity == null) {
				return;
			}
			activity.zoomToFitPoints();
			final TextView label = activity.findViewById(R.id.distance_text_tablet);
			if (label == null)
				return;
			try {
				// Slides the tablet label in from one own-width to the right to its place, over
				// 380 ms. fillAfter keeps it at its final position, and it becomes visible when
				// the slide starts.
				Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
						0.0f, Animation.RELATIVE_TO_SELF, 0);
				animation.setFillAfter(true);
				animation.setDuration(380);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
						label.setVisibility(View.VISIBLE);
					}

				});
				label.startAnimation(animation);
			} catch (Exception ex) {

			}

		}

	}

	/**
	 * Runs on a worker thread started in onMapReady, after the three input points have been
	 * assigned.
	 */
	private static class DistanceComputeRunnable implements Runnable {
		private MapShortestDistanceToLine activity;

		private DistanceComputeRunnable(MapShortestDistanceToLine activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The result's values array holds the distance to the line at [0], the closest point's
			// latitude and longitude at [1] and [2], and the line length at [3].
			GeoUtils.PathResult result =
				GeoUtils.buildSplitPath(
					activity.pointOffLine.latitude, activity.pointOffLine.longitude,
					activity.point1.latitude, activity.point1.longitude,
					activity.point2.latitude, activity.point2.longitude
				);

			double[] values = result.values;
			ArrayList<LatLng> points = result.points;

			// The fields are written before the message is sent, so the main-thread handler reads
			// complete values when it draws.
			activity.closestPoint = new LatLng(values[1], values[2]);
			activity.distanceToRedLine = values[0];
			activity.redLineLength = values[3];

			// Message -99 carries the path points, which the handler draws as the red line.
			activity.resultHandler.obtainMessage(-99, points)
					.sendToTarget();

		}
	}

	/**
	 * Updates the activity when the banner request finishes loading.
	 */
	public static class AdStateListener extends AdListener {

		private MapShortestDistanceToLine activity;

		private AdStateListener(MapShortestDistanceToLine activity) {
			this.activity = activity;
		}

		@Override
		public void onAdClosed() {
		}

		@Override
		public void onAdLoaded() {
			// Setting adLoaded stops onStart from posting further ad requests; the purchase banner
			// is hidden in favour of the loaded ad.
			activity.adLoaded = true;
			activity.purchaseBanner.setVisibility(View.GONE);
			activity.adView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAdOpened() {

		}

	}

	/**
	 * Sets up the map once it is ready and starts the distance computation.
	 */
	private static class MapReadyCallback implements OnMapReadyCallback {

		/**
		 * A weak reference keeps the pending map callback from holding the activity alive after it
		 * finishes.
		 */
		private WeakReference activityRef;

		private MapReadyCallback(MapShortestDistanceToLine activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void onMapReady(GoogleMap map) {
			MapShortestDistanceToLine activity = (MapShortestDistanceToLine) activityRef.get();
			if (activity == null) {
				return;
			}

			// Once map is stored, the menu handlers, applyTileOverlay and zoomToFitPoints stop
			// returning early.
			activity.map = map;

			// Sets the process-wide http.agent system property before any tile overlay is added
			// below.
			System.setProperty("http.agent", "com.example.android.landcalculator");
			activity.spinAnimation.cancel();
			activity.findViewById(R.id.intro_text).setVisibility(View.GONE);

			// Restore saved map type
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			// The default is HYBRID. Values up to 4 are Google map-type constants; values above 4
			// are this activity's overlay ids.
			int basemap = prefs.getInt("map_type", GoogleMap.MAP_TYPE_HYBRID);
			if (basemap > 4) {
				// Third-party tile overlay type
				map.setMapType(GoogleMap.MAP_TYPE_NONE);
				activity.applyTileOverlay(basemap);
			} else {
				// Google Maps base type (normal, satellite, terrain, hybrid)
				map.setMapType(basemap);
			}

			try {
				// The my-location layer is turned off; the SecurityException is caught in case the
				// call is rejected for lack of permission.
				map.setMyLocationEnabled(false);
			} catch (SecurityException e) {
				// Location permission not granted
			}

			// Moves the info-window anchor for the custom off-line pin so its bubble sits at
			// 0.6/0.7 of the icon instead of the default top centre.
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					if (marker.equals(activity.offLineMarker)) {
						activity.offLineMarker.setInfoWindowAnchor(.6f, .7f);
					}
					// Returning false keeps the default marker-click behaviour: centring the
					// camera and showing the info window.
					return false;
				}
			});

			// Configure UI elements
			UiSettings uiSettings = map.getUiSettings();
			// Compass and zoom buttons are on, while the map toolbar and indoor maps are off.
			uiSettings.setCompassEnabled(true);
			uiSettings.setMapToolbarEnabled(false);
			uiSettings.setZoomControlsEnabled(true);
			map.setIndoorEnabled(false);

			// Reposition zoom controls
			try {
				// Any exception from reaching into the map's internal views falls back to hiding
				// the zoom buttons.
				activity.repositionZoomControls();
			} catch (Exception e) {
				// Fallback: disable zoom controls if repositioning fails
				activity.disableZoomControls();
			}

			// Read map-specific data from Intent
			Intent intent = activity.getIntent();
			// The extra must hold at least six doubles: point 1 latitude and longitude, then point
			// 2, then the off-line point.
			double[] coordinateArray = intent.getDoubleArrayExtra("coordinates");

			// Extract coordinates from flat array and store as class fields
			activity.point1 = new LatLng(coordinateArray[0], coordinateArray[1]);
			// Assigned before the worker thread starts and before the delayed label animation
			// runs, because both read these fields.
			activity.point2 = new LatLng(coordinateArray[2], coordinateArray[3]);
			activity.pointOffLine = new LatLng(coordinateArray[4], coordinateArray[5]);

			// Centres on the off-line point right away; AnimateLabelRunnable later zooms to fit
			// all three points.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(activity.pointOffLine);
			map.moveCamera(cameraUpdate);
			// The 1600 ms delay gives the camera and first tiles time to appear before the
			// fit-to-bounds animation and the label slide-in.
			new Handler().postDelayed(new AnimateLabelRunnable(activity), 1600);
			// buildSplitPath runs off the main thread, and its result comes back through
			// resultHandler.
			new Thread(new DistanceComputeRunnable(activity)).start();

		}

	}

	/**
	 * Zooms the map camera to fit the two line points and the off-line point in view.
	 */
	public void zoomToFitPoints() {
		if (map == null) {
			return;
		}
		// The bounds cover both endpoints and the off-line point, but not the computed closest
		// point.
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		boundsBuilder.include(point1);
		boundsBuilder.include(point2);
		boundsBuilder.include(pointOffLine);
		LatLngBounds bounds = boundsBuilder.build();
		// Passing explicit screen dimensions and 15dp padding lets the bounds update be built
		// without depending on the map view's measured size.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, screenHeight,
				DensityUtils.dpToPixels(15, context));
		map.animateCamera(cameraUpdate);
	}

}
