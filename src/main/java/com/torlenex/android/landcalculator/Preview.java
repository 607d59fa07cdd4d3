/*
 * Shows a full-screen map of the route recorded by WalkingSurveyRecordingService and redraws it as
 * the service broadcasts updates. onCreate sizes and wires the map-type popup menu and requests
 * the map asynchronously. MapSetupCallback then applies the saved "map_type" preference, where
 * values above 4 become tile overlays through showMapType, and centres the camera on the point
 * passed in the intent. onStart binds to the service when it is running, and onBinderReceived and
 * bindRecorder store it. Between onResume and onPause, SurveyBroadcastReceiver reads the service's
 * points, perimeter and last location to refresh the distance text, polyline, heading marker and
 * camera.
 */
package com.torlenex.android.landcalculator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import app.survey.DensityUtils;
import app.survey.RecordingServiceListener;
import app.survey.WmsTileSource;
import app.survey.XyzTileSource;

public class Preview extends AppCompatActivity implements RecordingServiceListener, CalcDialogFragment.DialogActionListener {

    /**
     * Assigned only when the Play services check in onCreate passes; otherwise it stays null and
     * so does map.
     */
    public SupportMapFragment mapFragment;
    /**
     * Registered in onResume and unregistered in onPause, so route updates are handled only while
     * the activity is in the foreground.
     */
    private SurveyBroadcastReceiver surveyReceiver;
    private TextView distanceView;
    private WalkingSurveyServiceConnection serviceConnection;
    /**
     * Null until bindRecorder or onBinderReceived supplies it; map setup and the receiver read its
     * points, perimeter and lastLocation directly.
     */
    private WalkingSurveyRecordingService recordingService;
    /**
     * Null until onMapReady runs; showMapType, the popup menu and the receiver skip their map work
     * while it is null.
     */
    private GoogleMap map;
    /**
     * Replaced on every broadcast: the old line is removed and the whole route is drawn again from
     * the service's points.
     */
    private Polyline routeLine;
    private Marker positionMarker;
    /**
     * Built lazily by createMarkerIcon the first time a broadcast needs a position marker, then
     * reused.
     */
    private Bitmap markerIcon;
    public Context mapContext;
    public Activity hostActivity;
    /**
     * ARGB colour of the route line; it is reset to this same value before each draw.
     */
    private int routeColor = 0xFFF300FF;
    /**
     * Starts at 18 and is lowered in onMapReady for overlay types that have lower caps; it is used
     * for the initial camera and for the first zoom after a broadcast.
     */
    private int zoomLevel = 18;
    /**
     * The custom overlay currently on the map; it is removed before a new one is added or a
     * built-in type is picked, so this code keeps at most one on the map.
     */
    private TileOverlay tileOverlay;

    /**
     * Templates whose {z}, {x} and {y} placeholders are filled in by XyzTileSource; this one and
     * the USGS template list {y} before {x}, so placeholder order belongs to each template.
     */
    private String topoTileUrl = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}.png";
    private String osmTileUrl = "https://c.tile.openstreetmap.org/{z}/{x}/{y}.png";
    private String cycloTileUrl = "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png";
    private String wikimediaTileUrl = "https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}.png";
    private String openTopoTileUrl = "https://a.tile.opentopomap.org/{z}/{x}/{y}.png";
    /**
     * Ends at an open BBOX= parameter and is only passed to WmsTileSource, for map type 10.
     */
    private String canvecWmsUrl = "https://maps.geogratis.gc.ca/wms/canvec_en?TRANSPARENT=FALSE&VERSION=1.1.1&SERVICE=WMS&REQUEST=GetMap&LAYERS=canvec&STYLES=default&SRS=epsg:4269&BBOX=";
    private String usgsTopoTileUrl = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}";

    /**
     * Lets the first broadcast that has points apply zoomLevel once; later broadcasts only pan, so
     * the user's own zoom is kept.
     */
    private boolean initialZoomSet = false;
    /**
     * "si" selects kilometres in the distance text; any other stored value selects miles.
     */
    private String unitPref = "si";
    /**
     * Set through setRecording; onStop unbinds from the service only while it is true.
     */
    private boolean serviceBound = false;

    /**
     * Builds the scaled icon used for the current position marker.
     */
    private void createMarkerIcon() {
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.info_bubble_opt);
        // 46 dp converted to pixels for this screen; using the same size for width and height
        // keeps the icon square, and the filter flag smooths the scaling.
        int sizePixels = DensityUtils.dpToPixels(46, this);
        markerIcon = Bitmap.createScaledBitmap(bm, sizePixels, sizePixels, true);
    }

    /**
     * Switches the map type and applies a tile overlay for custom providers.
     */
    private void showMapType(int mapType) {

        // When called before the map is ready nothing is drawn, although the menu still saves the
        // chosen type for onMapReady to apply.
        if (map == null) {
            return;
        }

        // Tiles are requested at 256 px times the screen density, so a density of 3.0 gives 768 px
        // tiles and a density of 2.75 gives (int) 704.0 = 704.
        float density = getResources().getDisplayMetrics().density;
        // The attribution text is updated first, so it changes even if building the overlay fails
        // later.
        updateAttribution(mapType);

        String url = "";
        switch (mapType) {
            case 5:
                url = topoTileUrl;
                break;
            case 6:
                url = osmTileUrl;
                break;
            case 7:
                url = cycloTileUrl;
                break;
            case 8:
                url = wikimediaTileUrl;
                break;
            case 9:
                url = openTopoTileUrl;
                break;
            case 10:
                url = canvecWmsUrl;
                break;
            case 11:
                url = usgsTopoTileUrl;
                break;
        }
        // Removing the previous overlay keeps tiles from two providers from stacking when
        // switching types.
        if (tileOverlay != null) {
            tileOverlay.remove();
        }

        // Hides the base map so only the overlay tiles are visible.
        map.setMapType(GoogleMap.MAP_TYPE_NONE);

        TileProvider tileProvider;
        // Type 10 is the only WMS source; all other custom types use XYZ tile paths.
        if (mapType == 10) {
            tileProvider = new WmsTileSource((int) (256 * density), (int) (256 * density), url);
        } else {
            tileProvider = new XyzTileSource((int) (256 * density), (int) (256 * density), url);
        }

        // A z-index of -1 keeps the tiles below the route polyline and the marker, which use the
        // default z-index of 0.
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions()
                .tileProvider(tileProvider)
                .zIndex(-1);

        tileOverlay = map.addTileOverlay(tileOverlayOptions);
    }

    public boolean isNetworkConnected() {
        // Returns false when there is no active network at all; onCreate uses the result to offer
        // the no-internet dialog.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Updates the attribution text based on the active map type.
     */
    public void updateAttribution(int idOfMapType) {
        // Looked up on every call rather than cached.
        TextView attribution = findViewById(R.id.userMsg);

        // Types 5 and 7 share one text; built-in types (passed as -1 by the menu) and any unlisted
        // value such as 8 clear the text.
        switch (idOfMapType) {
            case 6:
                attribution.setText("© OpenStreetMap contributors");
                break;
            case 9:
                attribution.setText("© OSM contributors | OpenTopoMap (CC-BY-SA)");
                break;
            case 7:
            case 5:
                attribution.setText("© OpenStreetMap contributors | ESRI");
                break;
            case 10:
                attribution.setText("© Government of Canada | Toporama");
                break;
            case 11:
                attribution.setText("© US Government, National Map | ESRI");
                break;
            default:
                attribution.setText("");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Requesting a window feature has to happen before setContentView, because doing it after
        // content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);
        // Both fields refer to this activity.
        mapContext = this;
        hostActivity = this;
        distanceView = findViewById(R.id.distance);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read only once here, so a unit change made elsewhere takes effect only after the
        // activity is recreated.
        unitPref = preferences.getString("unit_pref", "si");

        // Set popup window size.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup layout = findViewById(R.id.plmenuholder);
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        // The popup holder takes 75 % of the screen height and 90 % of the width, so a 1080×2400
        // px screen gives 972×1800 px.
        layoutParams.height = (int) (dm.heightPixels * 0.75);
        layoutParams.width = (int) (dm.widthPixels * 0.9);
        layout.setLayoutParams(layoutParams);

        final View menuItemHolder = findViewById(R.id.plmenu);
        // Anchored to the plmenu view and shown by that view's click listener below.
        final PopupMenu popupMenu = new PopupMenu(this, menuItemHolder);
        popupMenu.inflate(R.menu.popup_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // Clicks that arrive before the map is ready are consumed without changing or
                // saving anything.
                if (map == null) {
                    return true;
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                switch (item.getItemId()) {
                    case R.id.mapTypeNormal:
                        // Built-in types first drop any custom overlay and null the field so a
                        // later showMapType has nothing stale to remove.
                        if (tileOverlay != null) {
                            tileOverlay.remove();
                            tileOverlay = null;
                        }
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        // Stores the GoogleMap constant itself (MAP_TYPE_NORMAL is 1, TERRAIN 3,
                        // HYBRID 4), so onMapReady can pass it straight to setMapType. commit
                        // writes synchronously.
                        preferences.edit().putInt("map_type", 1).commit();
                        updateAttribution(-1);
                        return true;

                    case R.id.mapTypeTerrain:
                        if (tileOverlay != null) {
                            tileOverlay.remove();
                            tileOverlay = null;
                        }
                        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        preferences.edit().putInt("map_type", 3).commit();
                        updateAttribution(-1);
                        return true;

                    case R.id.mapTypeHybrid:
                        if (tileOverlay != null) {
                            tileOverlay.remove();
                            tileOverlay = null;
                        }
                        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        preferences.edit().putInt("map_type", 4).commit();
                        updateAttribution(-1);
                        return true;

                    case R.id.canvec:
                        // Custom types store the same number that is passed to showMapType;
                        // onMapReady treats any stored value above 4 as an overlay.
                        showMapType(10);
                        preferences.edit().putInt("map_type", 10).commit();
                        return true;

                    case R.id.usgsTopo:
                        showMapType(11);
                        preferences.edit().putInt("map_type", 11).commit();
                        return true;

                    case R.id.esriTopo:
                        showMapType(5);
                        preferences.edit().putInt("map_type", 5).commit();
                        return true;

                    case R.id.openStreetMaps:
                        showMapType(6);
                        preferences.edit().putInt("map_type", 6).commit();
                        return true;

                    case R.id.cyclo:
                        showMapType(7);
                        preferences.edit().putInt("map_type", 7).commit();
                        return true;

                    case R.id.openTopo:
                        showMapType(9);
                        preferences.edit().putInt("map_type", 9).commit();
                        return true;
                }
                // Default behavior.
                return true;
            }
        });

        menuItemHolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupMenu.show();
            }
        });

        surveyReceiver = new SurveyBroadcastReceiver(this);

        // Only offers the dialog; the map is still set up, and its secondary action opens the
        // system settings through onSecondaryAction.
        if (isNetworkConnected() == false) {
            CalcDialogFragment.newInstance(R.layout.no_internet_dialog_map,
                            2131952304, -1, -1, -1, -1, true)
                    .show(getSupportFragmentManager(), "enbl_inet_dlg");
        }

        // If the Play services check fails, mapFragment and map stay null, so the menu and the
        // receiver draw nothing.
        if (MainMapActivity.checkPlayServices(this)) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // Sets the fragment view's layer type to LAYER_TYPE_NONE, turning off any off-screen
            // layer for it.
            mapFragment.getView().setLayerType(View.LAYER_TYPE_NONE, null);
            mapFragment.getMapAsync(new MapSetupCallback(this));
        }
    }

    /**
     * Static nested class that reaches all activity state through the preview reference set in its
     * constructor.
     */
    private static class MapSetupCallback implements OnMapReadyCallback {

        @Override
        public void onMapReady(GoogleMap googleMap) {

            // Storing the map first matters because showMapType, called below, returns early while
            // preview.map is null.
            preview.map = googleMap;

            // Identify the app to the tile servers through the http user agent.
            System.setProperty("http.agent", "com.torlenex.android.landcalculator");

            UiSettings settings = googleMap.getUiSettings();
            settings.setMapToolbarEnabled(false);
            settings.setZoomControlsEnabled(true);
            googleMap.setIndoorEnabled(false);

            try {
                // Turns off the my-location layer; a SecurityException is ignored.
                googleMap.setMyLocationEnabled(false);
            } catch (SecurityException ignore) {
            }

            // Map types above 4 are custom tile overlays.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(preview.getApplicationContext());
            // Defaults to 4, hybrid, when no type has been saved yet.
            int mapTypeInt = preferences.getInt("map_type", 4);
            if (mapTypeInt > 4) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                preview.showMapType(mapTypeInt);
                // Caps are applied only here, after showMapType and before the camera move below:
                // for example, saved type 11 with the default 18 opens at zoom 15. Switching types
                // from the menu later does not change zoomLevel.
                if (mapTypeInt == 11 && preview.zoomLevel > 15) {
                    preview.zoomLevel = 15;
                } else if (mapTypeInt == 10 && preview.zoomLevel > 16) {
                    preview.zoomLevel = 16;
                } else if (mapTypeInt == 9 && preview.zoomLevel > 15) {
                    preview.zoomLevel = 15;
                }
            } else {
                // Values 1 to 4 are passed through directly as GoogleMap map-type constants.
                googleMap.setMapType(mapTypeInt);
            }

            LatLng currentLatLngPassedByIntent = preview.getIntent().getParcelableExtra("last_recorded_point");
            if (currentLatLngPassedByIntent != null) {
                // A latitude or longitude of 999 means there is no usable point, and the camera is
                // left where it is.
                if (currentLatLngPassedByIntent.latitude != 999 && currentLatLngPassedByIntent.longitude != 999) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLngPassedByIntent, preview.zoomLevel));
                }
            }
            preview.routeColor = 0xFFF300FF;

            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.color(preview.routeColor);
            lineOptions.width(DensityUtils.dpToPixels(9, preview));

            // If the service is already bound and has points, the route is drawn now instead of
            // waiting for the next broadcast; the line starts with the first point, and setPoints
            // then replaces it with the full list.
            if (preview.recordingService != null) {
                if (preview.recordingService.points != null && !preview.recordingService.points.isEmpty()) {
                    lineOptions.add(preview.recordingService.points.get(0));
                    preview.routeLine = googleMap.addPolyline(lineOptions);
                    preview.routeLine.setPoints(preview.recordingService.points);
                }
            }
        }

        private MapSetupCallback(Preview preview) {
            this.preview = preview;
        }

        private Preview preview;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle key events.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the activity with a fade instead of the default transition.
            finish();
            overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister LocalBroadcastManager object.
        LocalBroadcastManager.getInstance(
                getApplicationContext()).unregisterReceiver(
                surveyReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register LocalBroadcastManager object.
        LocalBroadcastManager.getInstance(
                getApplicationContext()).registerReceiver(
                surveyReceiver,
                new IntentFilter("com.torlenex.landcalculator.surveyrecordingbroadcast"));
    }

    @Override
    public void bindRecorder(WalkingSurveyRecordingService recorder) {
        // Gives the receiver and map setup direct access to the service's recorded data.
        this.recordingService = recorder;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds only when the service is already running, naming its component explicitly.
        if (WalkingSurvey.isServiceRunning
                (
                        WalkingSurveyRecordingService.class
                        , this))
        {
            // Bind to the service.
            Intent bindIntent = new Intent();
            bindIntent.setComponent(new ComponentName(
                    "com.torlenex.android.landcalculator",
                    "com.torlenex.android.landcalculator.WalkingSurveyRecordingService"));
            // Reuses a connection that is still held; onStop nulls it after unbinding, so a new
            // one is made on the next start.
            if (serviceConnection == null) {
                serviceConnection = new WalkingSurveyServiceConnection(this);
            }
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onBinderReceived(IBinder iBinder)
    {
        // A null binder is ignored and recordingService keeps its previous value.
        if (iBinder == null)
        {
            return;
        }
        // Assumes the binder is the service's LocalBinder; any other binder type would throw
        // ClassCastException.
        this.recordingService = ((WalkingSurveyRecordingService.LocalBinder) iBinder).getService();
    }

    @Override
    public void setRecording(boolean areWeRecording) {
        // The flag only decides whether onStop unbinds.
        this.serviceBound = areWeRecording;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both checks are needed: the connection exists only after onStart has bound, and
        // serviceBound comes from setRecording.
        if (this.serviceConnection != null && this.serviceBound) {
            this.serviceBound = false;
            // Un-bind to the service.
            this.unbindService(this.serviceConnection);
            this.serviceConnection = null;
        }
    }

    @Override
    public void onPrimaryAction(int layoutResId, int messageResId) {
    }

    @Override
    public void onSecondaryAction(int layoutResId, int messageResId) {
        // -1 means the dialog has no layout to act on.
        if (layoutResId == -1) {
            return;
        }
        // Only the no-internet dialog's secondary action opens the system settings screen.
        if (layoutResId == R.layout.no_internet_dialog_map) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }
    }

    /**
     * Redraws the recorded route when the recording service broadcasts an update.
     */
    private static class SurveyBroadcastReceiver extends BroadcastReceiver {
        private Preview preview;

        private SurveyBroadcastReceiver(Preview preview) {
            this.preview = preview;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored until a service reference is held.
            if (preview.recordingService == null) {
                return;
            }

            String distance;

            // The converted value v is rounded to three decimals as Math.round(v * 1000) / 1000.0;
            // for example, 1.2345 becomes 1235 / 1000.0 = 1.235.
            if (preview.unitPref.equals("si")) {
                // Convert from meters to kilometers.
                distance = "Distance: " + Math.round(DensityUtils.metersToKilometers(preview.recordingService.perimeter) * 1000.0) / 1000.0 + " km";
            } else {
                // Convert to miles.
                distance = "Distance: " + Math.round(DensityUtils.metersToMiles(preview.recordingService.perimeter) * 1000.0) / 1000.0 + " mi";
            }

            // The distance text is updated even while the map is not yet ready.
            preview.distanceView.setText(distance);

            if (preview.map != null) {

                if (preview.routeLine != null) {
                    // The old line is removed even when the new point list turns out to be empty,
                    // in which case nothing is redrawn.
                    preview.routeLine.remove();
                }

                preview.routeColor = 0xFFF300FF;

                // Draw the polyline.
                // Replace polyline if there is already one there.
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.color(preview.routeColor);
                polylineOptions.width(DensityUtils.dpToPixels(9, preview));

                if (!preview.recordingService.points.isEmpty()) {
                    polylineOptions.add(preview.recordingService.points.get(0));
                    preview.routeLine = preview.map.addPolyline(polylineOptions);
                    preview.routeLine.setPoints(preview.recordingService.points);

                    // The old marker is always removed, but a new one is added only when a bearing
                    // is known, so without a bearing no marker is shown.
                    if (preview.positionMarker != null) {
                        preview.positionMarker.remove();
                    }

                    // The last recorded point is treated as the current position.
                    LatLng markerPosition = preview.recordingService.points.get(preview.recordingService.points.size() - 1);
                    if (preview.markerIcon == null) {
                        preview.createMarkerIcon();
                    }

                    // The recorder provides a bearing when available.
                    float bearing = -999f;
                    if (preview.recordingService.lastLocation != null) {
                        if (preview.recordingService.lastLocation.hasBearing()) {
                            bearing = preview.recordingService.lastLocation.getBearing();
                        }
                    }

                    if (bearing != -999f) {
                        // The flat marker is rotated by the bearing and anchored at its centre, so
                        // it turns around the position instead of around its bottom edge.
                        MarkerOptions markerOptions = new MarkerOptions()
                                .position(markerPosition)
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromBitmap(preview.markerIcon))
                                .rotation(bearing)
                                .flat(true);

                        preview.positionMarker = preview.map.addMarker(markerOptions);
                    }

                    // Zooms only once, so a zoom the user changes later is not reset by further
                    // updates.
                    if (preview.initialZoomSet == false) {
                        preview.map.moveCamera(CameraUpdateFactory.zoomTo(preview.zoomLevel));
                        preview.initialZoomSet = true;
                    }

                    // Set map camera on new position.
                    preview.map.moveCamera(CameraUpdateFactory.newLatLng(preview.recordingService.points.get(preview.recordingService.points.size() - 1)));
                }
            }
        }
    }

    public void showMapLayersMenu(View view) {
    }
}
