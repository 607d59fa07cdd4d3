/*
 * Lets the user pick one point on a map, shown between two given points, and returns that point's
 * coordinates to the caller. onCreate reads preferences, works out whether ads are removed, sets
 * up the banner ad and starts the asynchronous map load. MapReadyCallback then draws the two
 * markers and the geodesic line, applies the saved map layer and wires the pin button. setPinPoint
 * drops a marker at the screen centre, and savePinPoint returns it with result code 5053. The
 * layer context menu swaps between built-in map types and URL tile overlays and saves each choice
 * for later sessions.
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
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.survey.DensityUtils;
import app.survey.WmsTileSource;
import app.survey.XyzTileSource;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

public class MapSetPinPoint extends AppCompatActivity implements CalcDialogFragment.DialogActionListener {

    /**
     * Holds the formatted coordinates of the current pin. It is marked selected in onCreate, which
     * lets a marquee ellipsized TextView scroll.
     */
    public TextView coordinateView;
    private ImageView spinner;
    private RotateAnimation spinAnimation;
    private AdView adView;
    private View purchaseView;
    /**
     * Set once the banner reports a load, so onStart stops posting adLoadTask.
     */
    private boolean adLoaded = false;
    private Runnable adLoadTask;
    private final Handler handler = new Handler();
    public boolean purchased = false;
    /**
     * Full display size in pixels, read in onCreate and passed to the camera bounds update in
     * onMapReady.
     */
    private int screenWidth, screenHeight;
    private SharedPreferences prefs;
    public SupportMapFragment mapFragment;
    private GoogleMap map;
    private String coordFormat;
    private PolylineOptions lineOverlay;
    private MarkerOptions startMarker, endMarker;
    /**
     * Stays null until the pin button is pressed; savePinPoint uses null to tell that no point was
     * chosen.
     */
    private LatLng pinPoint = null;
    private Marker pinMarker;
    /**
     * Built once, on the first setPinPoint, from the plotPointStyle read in onCreate, then reused
     * for every later pin.
     */
    private Bitmap pinIcon;
    /**
     * Result code handed to setResult with the coordinate_pair extra when a point is saved.
     */
    private final int resultCode = 5053;
    private String plotPointStyle = "reticule";
    /**
     * The custom tile layer now on the map, or null. It is removed before a new layer is added so
     * that layers never pile up.
     */
    private TileOverlay tileOverlay;

    /**
     * Tile URL templates with {z}, {x} and {y} placeholders for XyzTileSource. The two
     * ArcGIS-style templates put y before x.
     */
    private String esriTopoUrl =
            "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}.png";
    private String osmUrl =
            "https://c.tile.openstreetmap.org/{z}/{x}/{y}.png";
    private String cyclosmUrl =
            "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png";
    private String wikimediaUrl =
            "https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}.png";
    private String opentopoUrl =
            "https://a.tile.opentopomap.org/{z}/{x}/{y}.png";
    /**
     * WMS request prefix ending at BBOX=, used only for type 10 through WmsTileSource.
     */
    private String canvecUrl =
            "https://maps.geogratis.gc.ca/wms/canvec_en?TRANSPARENT=FALSE&VERSION=1.1.1&SERVICE=WMS&REQUEST=GetMap&LAYERS=canvec&STYLES=default&SRS=epsg:4269&BBOX=";
    private String usgsTopoUrl =
            "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}";
            

    @Override
    public void onPrimaryAction(int layoutResId, int messageResId) {
    }
    
    
    
    /**
     * Decodes the reticule drawable and scales it to a 26dp square, so it shows at the same
     * physical size on any screen density.
     */
    private Bitmap loadReticuleBitmap() {
    	Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.map_point_reticule);
    	int px = DensityUtils.dpToPixels(26, this);
        return Bitmap.createScaledBitmap(b, px, px, true);
    }
    
    /**
     * Same as the reticule loader but at 98dp, so the pushpin shows much larger.
     */
    private Bitmap loadPushpinBitmap() {
    	Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_google_pin);
    	int px = DensityUtils.dpToPixels(98, this);
        return Bitmap.createScaledBitmap(b, px, px, true);
    }

    /**
     * Fallback when the compass can't be moved. The SecurityException that setMyLocationEnabled
     * can throw without location permission is ignored.
     */
    private void disableMyLocation() {
        if (map == null) return;
        try {
            map.setMyLocationEnabled(false);
        } catch (SecurityException ex) {
        }
    }

    private void disableZoomControls() {
        if (map == null) return;
        map.getUiSettings().setZoomControlsEnabled(false);
    }

    /**
     * Looks up a view in the map fragment's layout by the id parsed from "1", then a sibling by
     * the id parsed from "2" in its parent. That ImageView is moved to the top-right corner. If
     * any lookup fails, it turns off the my-location layer instead.
     */
    private void positionCompass() {
        if (mapFragment == null || map == null) return;

        // Get the root view of the fragment
        View mapView = mapFragment.getView();
        if (mapView == null) {
            disableMyLocation();
            return;
        }

        int compassId = Integer.parseInt("1");

        View compass = mapView.findViewById(compassId);
        if (compass == null) {
            disableMyLocation();
            return;
        }

        if (compass.getParent() == null || !(compass.getParent() instanceof View)) {
            disableMyLocation();
            return;
        }

        int compassImageViewId = Integer.parseInt("2");

        View imageView = ((View) compass.getParent()).findViewById(compassImageViewId);
        if (imageView == null) {
            disableMyLocation();
            return;
        }

        if (!(imageView instanceof ImageView)) {
            disableMyLocation();
            return;
        }

        ImageView compassImage = (ImageView) imageView;
        // Get the original width and height of the compass:
        int width = compassImage.getDrawable().getIntrinsicWidth();
        int height = compassImage.getDrawable().getIntrinsicHeight();

        // Place the compass at the right edge, below the top
        RelativeLayout.LayoutParams compassParams = new RelativeLayout.LayoutParams(width, height);
        compassParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // Margins run left, top, right, bottom: 90dp down from the top and 12dp in from the right
        // edge.
        compassParams.setMargins(0, DensityUtils.dpToPixels(90, this), DensityUtils.dpToPixels(12, this), 0);
        imageView.setLayoutParams(compassParams);
    }

    /**
     * Finds the view tagged GoogleMapZoomInButton and moves its parent container to the top right,
     * 205dp down, which puts it below the compass at 90dp. If the view or its parent is missing,
     * zoom controls are hidden instead.
     */
    private void positionZoomControls() {
        if (mapFragment == null || map == null) return;

        // Get the root view of the fragment
        View mapView = mapFragment.getView();
        if (mapView == null) {
            disableZoomControls();
            return;
        }

        String childTagName = "GoogleMapZoomInButton";

        View zoomControls = mapView.findViewWithTag(childTagName);
        if (zoomControls == null) {
            disableZoomControls();
            return;
        }

        if (zoomControls.getParent() == null || !(zoomControls.getParent() instanceof View)) {
            disableZoomControls();
            return;
        }

        View zoomLayout = (View) zoomControls.getParent();

        // Position the container
        RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(
                zoomLayout.getLayoutParams().width,
                zoomLayout.getLayoutParams().height);

        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        zoomParams.setMargins(0,
                DensityUtils.dpToPixels(205, this),
                DensityUtils.dpToPixels(12, this),
                0);

        zoomLayout.setLayoutParams(zoomParams);
    }

    /**
     * Shows one of the custom tile layers, types 5 to 11, in place of Google's base map. It
     * updates the attribution, removes the previous overlay, blanks the base map and adds a new
     * overlay. It does nothing until onMapReady has set map.
     */
    private void applyMapType(int type) {
        if (map == null) return;

        // Tiles are requested at 256 pixels times the screen density; at density 2.0 each tile is
        // 512 pixels.
        double density = this.getResources()
                .getDisplayMetrics()
                .density;

        updateAttribution(type);

        String urlTemplate;
        switch (type) {
            case 5:  // ESRI Topo
                urlTemplate = esriTopoUrl;
                break;
            case 6:  // OSM
                urlTemplate = osmUrl;
                break;
            case 7:  // CycOSM
                urlTemplate = cyclosmUrl;
                break;
            case 8:  // Wikimedia
                urlTemplate = wikimediaUrl;
                break;
            case 9:  // OpenTopoMap
                urlTemplate = opentopoUrl;
                break;
            case 10: // WMS CanVec
                urlTemplate = canvecUrl;
                break;
            case 11: // USGS Topo
                urlTemplate = usgsTopoUrl;
                break;
            default:
                urlTemplate = "";
        }

        // Remove any previously added tile overlay
        if (tileOverlay != null) {
            tileOverlay.remove();
        }

        // MAP_TYPE_NONE stops Google's base tiles from drawing under the custom layer.
        map.setMapType(GoogleMap.MAP_TYPE_NONE);

        // build options

        UrlTileProvider tileSource;

        // Type 10 is a WMS service, so it needs the bounding-box request builder rather than the
        // z/x/y template filler.
        if (type == 10) {
            tileSource = new WmsTileSource(
                    (int) (256 * density),
                    (int) (256 * density),
                    urlTemplate
            );
        } else {
            tileSource = new XyzTileSource(
                    (int) (256 * density),
                    (int) (256 * density),
                    urlTemplate
            );
        }

        // Create and store the new overlay
        TileOverlayOptions options = new TileOverlayOptions()
                .tileProvider(tileSource)
                .zIndex(-1);
        tileOverlay = map
                .addTileOverlay(options);

    }

    /**
     * Builds the "Lat: ..., Lon: ..." text in the format set by coordinate_pref. coordFormat must
     * already be assigned, which happens at the end of onCreate and again in onResume. Any other
     * value leaves both parts empty.
     */
    public String formatCoordinates(double lat, double lon) {

        String LAT = "";
        String LON = "";

        if (coordFormat.equals("degminsec")) {
            LAT = Location.convert(lat, Location.FORMAT_SECONDS);
            LON = Location.convert(lon, Location.FORMAT_SECONDS);

        } else if (coordFormat.equals("degmin")) {
            LAT = Location.convert(lat, Location.FORMAT_MINUTES);
            LON = Location.convert(lon, Location.FORMAT_MINUTES);

        } else if (coordFormat.equals("degrees")) {
            // Rounds to six decimals: 45.1234567 times 1000000 rounds to 45123457, and dividing by
            // 1000000.0 gives 45.123457, followed by a degree sign.
            LAT = (Math.round(lat * 1000000)) / 1000000.0 + "\u00B0";
            LON = (Math.round(lon * 1000000)) / 1000000.0 + "\u00B0";
        }

        return "Lat: " + LAT + ", Lon: " + LON;
    }

    /**
     * Static class with an explicit activity reference, so it needs no implicit outer this. It
     * does all map setup once the GoogleMap exists.
     */
    private static class MapReadyCallback implements OnMapReadyCallback {

        private MapSetPinPoint activity;

        private MapReadyCallback(MapSetPinPoint activity) {
            this.activity = activity;
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            activity.map = googleMap;

            // Sets the process-wide http.agent system property, which URL connections send as the
            // User-Agent header, including tile requests.
            System.setProperty("http.agent", "com.torlenex.android.landcalculator");

            activity.spinAnimation.cancel();
            ViewGroup loadingScreen = activity.findViewById(R.id.activity_map_loadingpanel);

            // Make the "Loading" animation go away
            loadingScreen.setVisibility(View.GONE);

            try {
                googleMap.setMyLocationEnabled(true);
            } catch (SecurityException ex) {
                // Location permission not granted.
            }

            // Values 1 to 4 match GoogleMap's built-in type constants (4 is hybrid, the default)
            // and go straight to setMapType. Larger values are custom layers handled by
            // applyMapType.
            int mapType = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getInt("map_type", 4);
            if (mapType > 4) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);

                activity.applyMapType(mapType);
            } else {
                googleMap.setMapType(mapType);

            }
            UiSettings settings = googleMap.getUiSettings();
            settings.setCompassEnabled(true);
            settings.setMapToolbarEnabled(false);
            settings.setZoomControlsEnabled(true);
            googleMap.setIndoorEnabled(false);

            Intent intent = activity.getIntent();
            // The launching intent must supply at least four doubles in this order: latitude 1,
            // longitude 1, latitude 2, longitude 2.
            double[] lineCoordinates = intent.getDoubleArrayExtra("line_coordinates");

            final LatLng point1 = new LatLng(lineCoordinates[0], lineCoordinates[1]);
            final LatLng point2 = new LatLng(lineCoordinates[2], lineCoordinates[3]);

            activity.startMarker = new MarkerOptions()
                    .position(point1)
                    .icon(BitmapDescriptorFactory.defaultMarker())
                    .title("Point 1")
                    .snippet(activity.formatCoordinates(lineCoordinates[0], lineCoordinates[1]));
            googleMap.addMarker(activity.startMarker);

            // Add a marker at the ending point
            activity.endMarker = new MarkerOptions()
                    .position(point2)
                    .icon(BitmapDescriptorFactory.defaultMarker())
                    .title("Point 2")
                    .snippet(activity.formatCoordinates(lineCoordinates[2], lineCoordinates[3]));
            googleMap.addMarker(activity.endMarker);

            // Add the line between both points, built from intermediate path points.
            activity.lineOverlay = new PolylineOptions()
                    .color(Color.RED)
                    .width(DensityUtils.dpToPixels(3, activity))
                    .addAll(GeoUtils.buildPathPoints(point1, point2))
                    .geodesic(true);
            googleMap.addPolyline(activity.lineOverlay);

            // Fits both end points on screen with 40dp padding. The explicit width and height
            // overload is used because it does not depend on the map view having been laid out.
            googleMap.animateCamera(CameraUpdateFactory
                    .newLatLngBounds(
                            new LatLngBounds.Builder()
                                    .include(point1)
                                    .include(point2)
                                    .build(),
                            activity.screenWidth,
                            activity.screenHeight,
                            DensityUtils.dpToPixels(40, activity)
                    ));

            // Any failure while rearranging the map's own views falls back to disabling that
            // feature, so that map setup can go on.
            try {
                activity.positionCompass();
            } catch (Exception ex) {
                activity.disableMyLocation();
            }
            try {
                activity.positionZoomControls();
            } catch (Exception ex) {
                activity.disableZoomControls();
            }

            activity.findViewById(R.id.set_pin_point_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (googleMap != null) {
                        // The camera target is the point at the centre of the map view, so the pin
                        // lands under the screen centre.
                        LatLng ll = googleMap.getCameraPosition().target;
                        activity.setPinPoint(ll);
                    }

                }
            });
        }
    }

    /**
     * Reports whether the active network is connected. It returns false when there is no active
     * network.
     */
    public boolean isNetworkAvailable() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces any previous pin, so at most one pin marker exists. It stores the point for
     * savePinPoint, gives a 50 ms vibration and shows the coordinates. It is ignored before the
     * map is ready.
     */
    public void setPinPoint(LatLng ll) {

        if (map == null) return;

        if (pinMarker != null) {
            pinMarker.remove();
        }

        pinPoint = ll;


        if (pinIcon == null) {
            if (plotPointStyle.equals("pushpin")) {
                pinIcon = loadPushpinBitmap();
            } else {
                pinIcon = loadReticuleBitmap();
            }
        }

        MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(pinIcon))
                .position(pinPoint);

        // A pushpin is anchored at its bottom centre so that its tip sits on the point; a reticule
        // is centred on the point.
        if (plotPointStyle.equals("pushpin")) {
            options.anchor(0.5f, 1.0f);
        } else {
            options.anchor(0.5f, 0.5f);
        }

        pinMarker = map.addMarker(options);

        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        v.vibrate(50);

        coordinateView.setText(formatCoordinates(pinPoint.latitude, pinPoint.longitude));
    }

    /**
     * Shows the credit text for the chosen tile layer. Callers pass -1 for built-in Google types
     * to clear it.
     */
    public void updateAttribution(int type) {
        TextView overlayAttribution = findViewById(R.id.overlay_tile_attribution);

        switch (type) {
            case 5:  // ESRI Topo
                overlayAttribution.setText("© OpenStreetMap contributors | ESRI");
                break;
            case 6:  // OSM
                overlayAttribution.setText("© OpenStreetMap contributors");
                break;
            case 7:  // CycOSM
                overlayAttribution.setText("© OpenStreetMap contributors | ESRI");
                break;
            case 9:  // OpenTopoMap
                overlayAttribution.setText("© OSM contributors | OpenTopoMap (CC-BY-SA)");
                break;
            case 10: // Toporama
                overlayAttribution.setText("© Government of Canada | Toporama");
                break;
            case 11: // US National Map
                overlayAttribution.setText("© US Government, National Map | ESRI");
                break;
            default: // Standard map types blank
                overlayAttribution.setText("");
                break;
        }
    }

    /**
     * Swaps the purchase button for the banner once an ad has loaded.
     */
    public static class BannerAdListener extends AdListener {

        private MapSetPinPoint activity;


        private BannerAdListener(MapSetPinPoint activity) {
            this.activity = activity;
        }

        @Override
        public void onAdClosed() {

        }

        @Override
        public void onAdLoaded() {
            activity.adLoaded = true;
            activity.purchaseView.setVisibility(View.GONE);
            activity.adView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdOpened() {

        }
    }

    /**
     * Handles the layer menu. Built-in types drop the custom overlay and clear the attribution;
     * custom types go through applyMapType. Each choice is stored in map_type, which onMapReady
     * reads on the next launch. commit writes it synchronously.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (map == null) return true;

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        switch (item.getItemId()) {
            case R.id.topo_menu:
                applyMapType(10);
                defaultPrefs.edit().putInt("map_type", 10).commit();
                return true;
            case R.id.satellite_menu:
                if (tileOverlay != null) {
                    tileOverlay.remove();
                    tileOverlay = null;
                }
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                defaultPrefs.edit().putInt("map_type", 4).commit();
                updateAttribution(-1);
                return true;
            case R.id.terrain_menu:
                if (tileOverlay != null) {
                    tileOverlay.remove();
                    tileOverlay = null;
                }
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                defaultPrefs.edit().putInt("map_type", 3).commit();
                updateAttribution(-1);
                return true;
            case R.id.normal_menu:
                if (tileOverlay != null) {
                    tileOverlay.remove();
                    tileOverlay = null;
                }
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                defaultPrefs.edit().putInt("map_type", 1).commit();
                updateAttribution(-1);
                return true;
            case R.id.esri_topo_menu:
                applyMapType(5);
                defaultPrefs.edit().putInt("map_type", 5).commit();
                return true;
            case R.id.osm_menu:
                applyMapType(6);
                defaultPrefs.edit().putInt("map_type", 6).commit();
                return true;
            case R.id.cyclosm_menu:
                applyMapType(7);
                defaultPrefs.edit().putInt("map_type", 7).commit();
                return true;
            case R.id.opentopomap_menu:
                applyMapType(9);
                defaultPrefs.edit().putInt("map_type", 9).commit();
                return true;
            case R.id.usgs_topo_menu:
                applyMapType(11);
                defaultPrefs.edit().putInt("map_type", 11).commit();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Posted by onStart and removed in onStop. It requests a banner only while the AdView exists
     * and the ads have not been removed.
     */
    private static class AdLoadTask implements Runnable {

        private MapSetPinPoint activity;

        private AdLoadTask(MapSetPinPoint activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (activity.adView != null && !activity.purchased) {
                AdRequest.Builder builder = new AdRequest.Builder();
                builder.addKeyword("tools");
                AdRequest adRequest = builder.build();
                activity.adView.loadAd(adRequest);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fullscreen and no title must be requested before setContentView, which comes after both.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);	// eliminates the default title bar

        setContentView(R.layout.activity_map_layout);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        plotPointStyle = prefs.getString("plot_point_pref", "reticule");

        // Get the screen dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        adLoadTask = new AdLoadTask(this);

        coordinateView = findViewById(R.id.textview_coordinate);
        coordinateView.setSelected(true);

        registerForContextMenu(findViewById(R.id.press));

        spinner = findViewById(R.id.spinner_view);
        // The spinner turns a full circle about its centre and is cancelled in onMapReady when the
        // loading panel is hidden.
        spinAnimation = new RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );

        // Parameters: 0f,360f = rotate full circle;
        // pivot point is center (0.5f, 0.5f)
        spinAnimation.setRepeatCount(Animation.INFINITE); // Repeat forever
        spinAnimation.setDuration(1500); // 1.5 seconds per rotation
        spinAnimation.setInterpolator(new LinearInterpolator()); // Constant speed

        spinner.setAnimation(spinAnimation);

        // Check to see if the "remove ads" has been purchased.
        SharedPreferences purchasePref = getSharedPreferences("purchase_pref", 0);
        purchased = purchasePref.getBoolean("appIsPurchased", false);

        // Also check the purchase history database
        String productId = "";
        SQLiteDatabase db = this.getApplicationContext().openOrCreateDatabase("purchaseDb", MODE_PRIVATE, null);
        // Creating the table if it is missing lets the query below run on a first launch, when the
        // table would not exist yet.
        db.execSQL("CREATE TABLE IF NOT EXISTS history(_id TEXT PRIMARY KEY,"
                + " state INTEGER, productId TEXT, developerPayload TEXT, purchaseTime INTEGER)");
        Cursor cursor = db.rawQuery("SELECT * FROM history", null);
        if (cursor.moveToFirst()) {
            while (productId == "") {
                productId = cursor.getString(cursor.getColumnIndexOrThrow("productId"));
                // A history row with product id purchase_ads3 marks the ads as removed.
                if (productId.equals("purchase_ads3")) {
                    break;
                }
                cursor.moveToNext();
            }
        }

        if (productId.equals("purchase_ads3")) {
            purchased = true;
        }

        cursor.close();
        db.close();

        // Add the AdView
        if (!purchased) {
            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
            LinearLayout layout = findViewById(R.id.AdLayout);
            layout.addView(adView);

            // Set the AdListener.
            adView.setAdListener(new BannerAdListener(this));

            purchaseView = findViewById(R.id.map_purchase_button);

            purchaseView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.navigator"));
                    startActivity(i);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        }

        if (purchaseView != null && purchased) {
            purchaseView.setClickable(false);
            purchaseView.setVisibility(View.GONE);
        }

        // Without Play services the map fragment is never asked for a map, so map stays null and
        // the map-dependent methods return early.
        if (!MainMapActivity.checkPlayServices(this)) {
            return;
        }

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapfragment);

        mapFragment.getView().setLayerType(View.LAYER_TYPE_NONE, null);
            
            // Get a handle to the GoogleMap object and display marker.
        mapFragment.getMapAsync(new MapReadyCallback(this));

        coordFormat = prefs.getString("coordinate_pref", "degrees");  // Get the user's preference set with the preference menu. The default is Decimal Degrees.
    }

    /**
     * Inflates the layer menu for the view registered in onCreate; showMapLayersMenu opens it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_map_layers, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
        }

        // Removes markers, the line and overlays from the map when the activity is destroyed.
        if (map != null) {
            map.clear();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the screen with a fade and returns no result.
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

        // pause the AdView
        if (adView != null) {
            adView.pause();
        }
        // Also calls the activity's own onLowMemory each time it pauses.
        this.onLowMemory();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate; without a connection it shows a dialog whose secondary action,
        // handled in onSecondaryAction, opens device Settings.
        if (!isNetworkAvailable()) {
            // Alert the user that internet is needed
            CalcDialogFragment.newInstance(
                    R.layout.dialog_internet,
                    R.string.enableInternetTitle,
                    -1, -1, -1, -1, true
            ).show(getSupportFragmentManager(), "enbl_inet_dlg");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume the AdView.
        if (adView != null) {
            adView.resume();
        }

        // Reloads the format in case it was changed while this screen was in the background.
        coordFormat = prefs.getString("coordinate_pref", "degrees");  // Get the user's preference set with the preference menu. The default is Decimal Degrees.
        // Store the decimal degrees format when it is the one in use
        if (coordFormat.equals("degrees")) {
            prefs.edit().putString("coordinate_pref", "degrees").commit();
        }

    }

    @Override
    public void onStart() {

        super.onStart();

        // Post the ad loading task
        if (!adLoaded && !purchased) {
            // Posting through the handler runs the ad request after the current start-up work on
            // the main thread.
            handler.post(adLoadTask);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancel any pending ad loading task
        handler.removeCallbacks(adLoadTask);
    }

    /**
     * Called when the user clicks the 'save' button
     */
    public void savePinPoint(View view) {

        // Returns the pin as [latitude, longitude] under coordinate_pair and closes. Without a
        // pin, it shows a dialog and stays open.
        if (pinPoint != null) {
            Intent intent = new Intent();
            double[] pair = new double[2];
            pair[0] = pinPoint.latitude;
            pair[1] = pinPoint.longitude;
            intent.putExtra("coordinate_pair", pair);
            setResult(resultCode, intent);
            finish();

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(MapSetPinPoint.this, R.style.AlertStyle);
            builder.setTitle(R.string.no_pin_point_on_line_title);
            builder.setMessage("Press the marker button to set a point.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    public void showMapLayersMenu(View view) {
        view.showContextMenu();
    }

    /**
     * Only the internet dialog has a secondary action; other layouts are ignored.
     */
    @Override
    public void onSecondaryAction(int layoutResId, int messageResId) {
        switch (layoutResId) {

            case R.layout.dialog_internet:
                startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)); //go to Settings
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }
}
