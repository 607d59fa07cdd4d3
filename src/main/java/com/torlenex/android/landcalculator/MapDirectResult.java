/*
 * Shows two points from the launching intent as markers joined by a red geodesic path on a Google
 * map, and lets the user switch base layers. onCreate sizes the container, builds the layer menu
 * and spinner, and requests the map. MapReadyCallback then stores the GoogleMap in the map field,
 * restores the saved layer, draws the markers and path, hides the spinner and fits the camera.
 * Layer choices are saved under the map_type preference: Google types are stored as their own
 * constants, and values 5 to 11 select tile overlays built by setMapType. The coordinate_pref
 * preference decides how formatCoordinates writes marker snippets.
 */
package com.torlenex.android.landcalculator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.List;

import app.survey.DensityUtils;
import app.survey.WmsTileSource;
import app.survey.XyzTileSource;

public class MapDirectResult extends AppCompatActivity
        implements CalcDialogFragment.DialogActionListener {

    /**
     * Default shared preferences, assigned in onCreate and read again in onResume, which always
     * runs after it.
     */
    private SharedPreferences prefs;
    /**
     * One of degminsec, degmin or degrees. It is refreshed from coordinate_pref in onCreate and
     * onResume and read by formatCoordinates.
     */
    private String coordinateFormat = "degrees";

    public Context context;

    public SupportMapFragment mapFragment;
    /**
     * Stays null until MapReadyCallback assigns it, so setMapType and the layer menu return early
     * before the map is ready.
     */
    private GoogleMap map;
    /**
     * Set true only as the last step of onMapReady.
     */
    public boolean mapLoaded = false;
    public ViewGroup loadingView;

    private ImageView spinner;
    private RotateAnimation spinAnimation;
    private LatLng startPoint, endPoint;
    /**
     * The single custom tile overlay on the map, or null while a Google map type is showing. It is
     * removed before any new layer is applied, so overlays never stack.
     */
    private TileOverlay tileOverlay;
    /**
     * Pixel size given to the map container in onCreate, reused as the viewport for the camera
     * bounds in onMapReady.
     */
    private int mapWidth, mapHeight;

    /**
     * Templates passed to XyzTileSource. Placeholder order differs between them (z/y/x or z/x/y),
     * so each string must keep its own order.
     */
    private String arcgisTopoUrl = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}.png";
    private String osmUrl   = "https://c.tile.openstreetmap.org/{z}/{x}/{y}.png";
    private String cyclosmUrl   = "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png";
    private String wikimediaUrl = "https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}.png";
    private String opentopoUrl  = "https://a.tile.opentopomap.org/{z}/{x}/{y}.png";
    /**
     * Request prefix handed to WmsTileSource instead of an XYZ template; the string here ends at
     * BBOX= with no box value.
     */
    private String canvecUrl =
            "https://maps.geogratis.gc.ca/wms/canvec_en?" +
                    "TRANSPARENT=FALSE&VERSION=1.1.1&SERVICE=WMS&REQUEST=GetMap&" +
                    "LAYERS=canvec&STYLES=default&SRS=epsg:4269&" +
                    "BBOX=";
    private String usgsTopoUrl  = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}";

    /**
     * Replaces any existing overlay with the tile layer for a selection from 5 to 11 and blanks
     * the Google base map beneath it, so only the tiles show. Example: at density 2.0, each tile
     * is requested at 512 by 512 pixels.
     */
    private void setMapType(int selection) {
        if (map == null) return;

        double density = getResources().getDisplayMetrics().density;
        TileProvider tileSource;
        String urlFormat = "";

        // The attribution label is updated first, so it matches the layer that replaces the old
        // overlay below.
        setAttributionText(selection);

        switch (selection) {

            case 5: // ARCGIS Topo
                urlFormat = arcgisTopoUrl;
                break;

            case 6: // OpenStreetMap
                urlFormat = osmUrl;
                break;

            case 7: // Cyclosm
                urlFormat = cyclosmUrl;
                break;

            case 8: // Wikimedia
                urlFormat = wikimediaUrl;
                break;

            case 9: // Opentopo
                urlFormat = opentopoUrl;
                break;

            case 10: // canvec
                urlFormat = canvecUrl;
                break;

            case 11: // usgs topo
                urlFormat = usgsTopoUrl;
                break;
        }

        // Removing the previous overlay first keeps a single tile layer on the map; the field is
        // overwritten below.
        if (tileOverlay != null) {
            tileOverlay.remove();
        }
        // MAP_TYPE_NONE stops Google base tiles from being drawn under the overlay.
        map.setMapType(GoogleMap.MAP_TYPE_NONE);

        // Select the appropriate source type to add to the overlay.
        if (selection == 10) {
            // Only selection 10 carries a WMS request string; all other selections are XYZ
            // templates.
            tileSource = new WmsTileSource((int) (256 * density), (int) (256 * density), urlFormat);
        } else {
            tileSource = new XyzTileSource((int) (256 * density), (int) (256 * density), urlFormat);
        }

        // A zIndex of -1 draws the tiles beneath the path polyline, whose default z-index is 0.
        // Markers are always drawn above overlays.
        tileOverlay = map.addTileOverlay(new TileOverlayOptions()
                .tileProvider(tileSource)
                .zIndex(-1f));
    }


    /**
     * The primary button of this screen's dialog needs no handling here.
     */
    @Override
    public void onPrimaryAction(int layoutResId, int messageResId) {
        // no op
    }

    @Override
    public void onSecondaryAction(int layoutResId, int messageResId) {
        // Only the no-network dialog from onPostCreate uses this layout id. Its secondary button
        // opens the system Settings screen so the user can turn on Wi-Fi or mobile data.
        if (layoutResId == R.layout.activity_bearing_distance) {
            // Network alert dialog.
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Builds the marker snippet for one point in the current coordinateFormat. Example in degrees:
     * 45.1234567 is scaled to 45123456.7, rounded to 45123457 and divided back to 45.123457, shown
     * as 45.123457°. An unrecognised format leaves both parts empty, which gives "Lat: , Lon: ".
     */
    public String formatCoordinates(double lat, double lng) {
        String latFormatted = "", lngFormatted = "";
        if (coordinateFormat.equals("degminsec")) {
            // 2 = format Lat or Lng as Dg Min Sec (dd:mm:sss)
            latFormatted = Location.convert(lat, Location.FORMAT_SECONDS);
            lngFormatted = Location.convert(lng, Location.FORMAT_SECONDS);
        } else if (coordinateFormat.equals("degmin")) {
            // 1 = format Lat or Lng as Dg Decimal Min (dd:mm.mmm)
            latFormatted = Location.convert(lat, Location.FORMAT_MINUTES);
            lngFormatted = Location.convert(lng, Location.FORMAT_MINUTES);
        } else if (coordinateFormat.equals("degrees")) {
            // Decimal degrees rounded to six places
            latFormatted = Math.round(lat * 1000000.000000) / 1000000.000000 + "\u00B0";
            lngFormatted = Math.round(lng * 1000000.000000) / 1000000.000000 + "\u00B0";
        }

        return "Lat: " + latFormatted + ", Lon: " + lngFormatted;
    }

    /* Checks if network connection exists */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check
        // if we are connected
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shows the credit line for the active layer. A value of -1, and any selection without its own
     * case such as 8, clears the text.
     */
    public void setAttributionText(int selection) {
        TextView txtView = findViewById(R.id.map_attribution_text);

        switch (selection) {

            case 5: // ARCGIS Topo
                txtView.setText("© OpenStreetMap contributors | ESRI");
                return;

            case 6: // OpenStreetMap
                txtView.setText("© OpenStreetMap contributors");
                return;

            case 7: // Cyclosm
                txtView.setText("© OpenStreetMap contributors | ESRI");
                return;

            case 9: // Opentopo
                txtView.setText("© OSM contributors | OpenTopoMap (CC-BY-SA)");
                return;

            case 10: // canvec
                txtView.setText("© Government of Canada | Toporama");
                return;

            case 11: // usgs topo
                txtView.setText("© US Government, National Map | ESRI");
                return;

            case -1: // Google Maps provides its own text.
            default:
                txtView.setText("");
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, so it comes directly after
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_map_direct_result);
        context = this;
        View btn_mapType = findViewById(R.id.map_type_btn);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Size the map to 90% of the screen.
        ViewGroup mapView = findViewById(R.id.direct_result_container);
        ViewGroup.LayoutParams p = mapView.getLayoutParams();
        // Example: a 1080 by 2400 pixel display gives a 972 by 2160 container. These values are
        // kept in mapWidth and mapHeight for the camera bounds later.
        mapHeight = p.height = (int) (metrics.heightPixels * .9);
        mapWidth = p.width = (int) (metrics.widthPixels * .9);
        mapView.setLayoutParams(p);

        // The layer menu is anchored to the map type button and is opened by that button's click
        // listener below.
        final PopupMenu popupMenu = new PopupMenu(this, btn_mapType);
        popupMenu.inflate(R.menu.map_menu);
        popupMenu.setOnMenuItemClickListener(item -> {
            // Choices made before the map is ready are consumed and ignored.
            if (map == null) {
                return true;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            switch (item.getItemId()) {
                // Each of the three Google map types removes and forgets any tile overlay, stores
                // its GoogleMap constant as map_type, and clears the attribution through the -1
                // case.
                case R.id.normal: {
                        if (tileOverlay != null) {
                            tileOverlay.remove();
                            tileOverlay = null;
                        }
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        // commit writes synchronously, so the choice is stored before onMapReady
                        // next reads map_type.
                        prefs.edit().putInt("map_type", GoogleMap.MAP_TYPE_NORMAL).commit();
                        setAttributionText(-1);
                    return true;
                }
                case R.id.hybrid: {
                    if (tileOverlay != null) {
                        tileOverlay.remove();
                        tileOverlay = null;
                    }
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    prefs.edit().putInt("map_type", GoogleMap.MAP_TYPE_HYBRID).commit();
                    setAttributionText(-1);
                    return true;
                }
                case R.id.terrain: {
                    if (tileOverlay != null) {
                        tileOverlay.remove();
                        tileOverlay = null;
                    }
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    prefs.edit().putInt("map_type", GoogleMap.MAP_TYPE_TERRAIN).commit();
                    setAttributionText(-1);
                    return true;
                }
                // Custom layers store their selection number (5 to 11) as map_type; onMapReady
                // treats any value above 4 as one of these.
                case R.id.canvec: {
                    setMapType(10);
                    prefs.edit().putInt("map_type", 10).commit();
                    return true;
                }
                case R.id.osm_standard: {
                    setMapType(6);
                    prefs.edit().putInt("map_type", 6).commit();
                    return true;
                }
                case R.id.cyclosm_topo: {
                    setMapType(7);
                    prefs.edit().putInt("map_type", 7).commit();
                    return true;
                }
                case R.id.arcgis_topo: {
                    setMapType(5);
                    prefs.edit().putInt("map_type", 5).commit();
                    return true;
                }
                case R.id.openstopo_topo: {
                    setMapType(9);
                    prefs.edit().putInt("map_type", 9).commit();
                    return true;
                }
                case R.id.usgs_topo: {
                    setMapType(11);
                    prefs.edit().putInt("map_type", 11).commit();
                    return true;
                }
                default:
                    return true;
            }
        });


        btn_mapType.setOnClickListener(v -> popupMenu.show());

        loadingView = findViewById(R.id.direct_progress_display);
        spinner = findViewById(R.id.direct_progress_spinner);
        // Turns the spinner a full circle about its own centre every 1.5 seconds, at constant
        // speed and without end, until onMapReady cancels it.
        spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setDuration(1500);
        spinAnimation.setInterpolator(new LinearInterpolator());
        spinner.setAnimation(spinAnimation);

        // Must be set here, before onResume reads it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Get status of Google Play services on device
        if (MainMapActivity.checkPlayServices(this)) {

            // Get coordinate preference
            coordinateFormat = prefs.getString("coordinate_pref", "degrees");

            // Instantiate the map
            mapFragment = (SupportMapFragment)
                    getSupportFragmentManager().findFragmentById(R.id.direct_result_map);
            mapFragment.getView().setLayerType(View.LAYER_TYPE_NONE, null);
            // The map is requested only when Play services are available. Otherwise map stays
            // null, the layer menu does nothing and the spinner keeps turning. The callback runs
            // on the main thread once the map can be used.
            mapFragment.getMapAsync(new MapReadyCallback(this));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the markers, the polyline and any tile overlay from the map.
        if (map != null) map.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back finishes the screen with a fade instead of the default transition.
            case KeyEvent.KEYCODE_BACK: {
                this.finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.onLowMemory();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Alert the user that there is no network connection, so
        // they can try to enable wifi or cell.
        if (!isNetworkAvailable()) {
            // On creation with no connection, offers the dialog whose secondary button is handled
            // in onSecondaryAction.
            CalcDialogFragment.newInstance(R.layout.activity_bearing_distance,
                    R.string.enbl_inet_dlg_ttl, -1, -1,
                    -1, -1, true)
                    .show(getSupportFragmentManager(), "enbl_inet_dlg");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read so that a format changed elsewhere applies when the user returns. Markers
        // already on the map keep their earlier snippets.
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");

        // When the key is missing, the default degrees is returned and then stored, so the
        // preference exists from then on.
        if (coordinateFormat.equals("degrees")) {
            prefs.edit().putString("coordinate_pref", "degrees").commit();
        }
    }

    public void showMapLayersMenu(View view) {
    }

    /**
     * This is the callback to populate the google map data
     */
    private static class MapReadyCallback implements OnMapReadyCallback {

        /**
         * The nested class is static and holds the activity explicitly, which lets it set the
         * private map and point fields.
         */
        private MapDirectResult activity;

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Stored first, because setMapType below returns early while map is null.
            activity.map = googleMap;

            // Set before the tile overlay below can be added, so the agent string is already in
            // place.
            System.setProperty("http.agent", "com.torlenex.android.landcalculator");
            // Throws SecurityException when location permission is missing; the map still loads,
            // just without the location layer.
            try {
                activity.map.setMyLocationEnabled(true);
            } catch (SecurityException ex) {
                // ignore
            }
            UiSettings mapSettings = activity.map.getUiSettings();
            mapSettings.setCompassEnabled(true);
            mapSettings.setMapToolbarEnabled(false);
            mapSettings.setZoomControlsEnabled(true);
            activity.map.setIndoorEnabled(false);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            // Hybrid is used until the user picks a layer. Values 0 to 4 are GoogleMap type
            // constants and are applied directly; any higher value is a custom tile layer.
            // Example: 9 gives a blank base map with the overlay from setMapType(9).
            int type = prefs.getInt("map_type", GoogleMap.MAP_TYPE_HYBRID);
            if (type > 4 ) {
                activity.map.setMapType(GoogleMap.MAP_TYPE_NONE);
                activity.setMapType(type);
            } else {
                activity.map.setMapType(type);
            }


            Intent intent = activity.getIntent();
            // Expects four doubles in this order: start latitude, start longitude, end latitude,
            // end longitude.
            double[] coordinates = intent.getDoubleArrayExtra("coordinates");


            /* create start and end location with marker and path */
            activity.startPoint = new LatLng(coordinates[0], coordinates[1]);
            activity.endPoint = new LatLng(coordinates[2], coordinates[3]);

            googleMap.addMarker(new MarkerOptions()
                    .position(activity.startPoint)
                    .icon(BitmapDescriptorFactory.defaultMarker())
                    .title("Point 1")
                    .snippet(activity.formatCoordinates(coordinates[0],coordinates[1]))
            );
            googleMap.addMarker(new MarkerOptions()
                    .position(activity.endPoint)
                    .icon(BitmapDescriptorFactory.defaultMarker())
                    .title("Point 2")
                    .snippet(activity.formatCoordinates(coordinates[2],coordinates[3]))
            );

            List<LatLng> geodesicPoints =
                    GeoUtils.buildPathPoints(activity.startPoint, activity.endPoint);

            // The points from GeoUtils are drawn as a 3 dp red line; geodesic(true) makes each
            // segment follow the Earth's curve.
            googleMap.addPolyline(new PolylineOptions()
                    .color(Color.RED)
                    .width(DensityUtils.dpToPixels(3.0f, activity))
                    .addAll(geodesicPoints)
                    .geodesic(true));

            // The spinner is stopped and the loading view hidden only after the markers and the
            // path are on the map.
            activity.spinAnimation.cancel();
            activity.findViewById(R.id.direct_progress_display).setVisibility(View.GONE);

            // The bounds cover just the two points. The overload with explicit width and height is
            // used because it does not need the map view to be laid out yet; 40 dp is the padding
            // kept around the points.
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            bounds.include(activity.startPoint);
            bounds.include(activity.endPoint);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                    bounds.build(), activity.mapWidth, activity.mapHeight,
                    DensityUtils.dpToPixels(40.0f, activity)));
            activity.mapLoaded = true;
        }

        private MapReadyCallback(MapDirectResult activity) {
            this.activity = activity;
        }
    }
}
