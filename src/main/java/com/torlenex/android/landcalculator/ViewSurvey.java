/*
 * Shows one saved land survey read-only on a Google map, with its perimeter and, for closed
 * shapes, its area in the user's chosen units. onCreate loads the survey's points from a
 * per-survey table and its perimeter, area and zoom from the shared SurveyTable, then asks for the
 * map asynchronously. MapSetupCallback finishes the setup once the map exists: it applies the
 * stored map type or tile overlay, moves the camera and draws the points as a filled polygon or an
 * open polyline. The context menu changes the base layer and saves the choice under "map_type",
 * and the unit handlers rewrite the two labels from the loaded perimeter and area.
 */
package com.torlenex.android.landcalculator;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;

import app.survey.DatabaseProvider;
import app.survey.DensityUtils;
import app.survey.PerimeterAreaDialog;
import app.survey.PerimeterAreaListener;
import app.survey.WmsTileSource;
import app.survey.XyzTileSource;

import com.google.android.gms.maps.MapsInitializer;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ViewSurvey extends AppCompatActivity implements PerimeterAreaListener, CalcDialogFragment.DialogActionListener {

    /**
     * Shared database handle from DatabaseProvider, used only in onCreate to create and read the
     * survey tables.
     */
    private SQLiteDatabase db;
    private ImageView loadingIndicator;
    private SharedPreferences prefs;
    private RotateAnimation spinAnimation;
    /**
     * Current custom tile layer; kept so that a switch of layer can remove it before another is
     * added or a built-in map type is chosen.
     */
    private TileOverlay tileOverlay;
    private String coordinatePref;

    private final String surveyTableName = "SurveyTable";
    private final String surveyNameColumn = "SurveyName";
    private final String perimeterColumn = "Perimeter";
    private final String areaColumn = "Area";
    private final String relatedTableColumn = "RelatedTableName";
    private final String surveyDateColumn = "SurveyDate";
    private final String zoomColumn = "Zoom";
    private final String idColumn = "Id";

    public SupportMapFragment mapFragment;
    public GoogleMap map;
    private TextView perimeterText;
    private TextView areaText;

    public int screenHeight;
    public boolean isActive = false;

    /**
     * Raw list of LatLng built in onCreate; stays null when the survey table has no rows, and
     * every later use checks for null first.
     */
    public ArrayList surveyPoints;
    /**
     * isClosed and isOpenPath are set in onCreate and never both true; they decide whether
     * onMapReady draws a polygon or a polyline.
     */
    private boolean isClosed = false;
    private boolean isOpenPath = false;
    private LatLng lastLatLng;
    /**
     * Stays true for open paths, which keeps the area label from being made visible or filled in
     * by the unit handlers.
     */
    public boolean perimeterOnly = true;
    public double perimeter = 0;
    public double area = 0;
    private int polylineColor = 0xFFFF9500;
    private int polygonColor = 0x95FF9500;
    /**
     * Fallback camera zoom when SurveyTable has no row for this survey; onMapReady may lower it
     * for some overlays.
     */
    private int zoomLevel = 10;

    // Tile server URLs for the overlay map types
    private String esriTileUrl = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}.png";
    private String osmTileUrl = "https://c.tile.openstreetmap.org/{z}/{x}/{y}.png";
    private String cyclosmTileUrl = "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/{z}/{x}/{y}.png";
    private String wikimediaTileUrl = "https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}.png";
    private String opentopoTileUrl = "https://a.tile.opentopomap.org/{z}/{x}/{y}.png";
    /**
     * WMS request prefix ending in BBOX=; type 10 pairs it with WmsTileSource instead of the XYZ
     * source that the {z}/{x}/{y} templates use.
     */
    private String canvecWmsUrl = "https://maps.geogratis.gc.ca/wms/canvec_en?TRANSPARENT=FALSE&VERSION=1.1.1&SERVICE=WMS&REQUEST=GetMap&LAYERS=canvec&STYLES=default&SRS=epsg:4269&BBOX=";
    private String usgsTileUrl = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window flags and the no-title feature are set before super.onCreate and setContentView,
        // since a window feature requested after the content is set throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_survey);
        perimeterText = findViewById(R.id.perimeter);
        areaText = findViewById(R.id.area);
        // Selecting the labels lets a marquee-ellipsized TextView scroll its text if the layout
        // sets that mode.
        perimeterText.setSelected(true);
        areaText.setSelected(true);

        // Failures of map initialization are ignored here; map setup below still runs only when
        // the Play Services check passes.
        try {
            MapsInitializer.initialize(this);
        } catch (Exception e) {

        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final Intent intent = this.getIntent();
        registerForContextMenu(findViewById(R.id.imageButton));

        // The caller must supply "surveyName" and "tableName" extras: the first picks the
        // SurveyTable row, the second names the table holding the points.
        Bundle extras = intent.getExtras();
        final String surveyName = extras.getString("surveyName");
        final String tableName = extras.getString("tableName");
        TextView labelText = findViewById(R.id.textView11);
        labelText.setText(surveyName);

        //get lat lng data from database
        db = DatabaseProvider.getDatabase(getApplicationContext());
        // Creating the points table if absent makes the SELECT below return no rows for a new name
        // instead of failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName +
                " (SurveyName TEXT, Lat REAL, Lng REAL);");
        final Cursor pointsCursor = db.rawQuery("SELECT * FROM " + tableName, null);
        if (pointsCursor.moveToFirst()) {
            surveyPoints = new ArrayList();
            do {
                double latitude = pointsCursor.getDouble(pointsCursor.getColumnIndexOrThrow("Lat"));
                double longitude = pointsCursor.getDouble(pointsCursor.getColumnIndexOrThrow("Lng"));
                // lastLatLng ends up holding the final point in table order.
                lastLatLng = new LatLng(latitude, longitude);
                surveyPoints.add(lastLatLng);
            }while (pointsCursor.moveToNext());
        }
        pointsCursor.close();

        //get perimeter, area and map metadata from database
        db.execSQL("CREATE TABLE IF NOT EXISTS " + surveyTableName + "(" + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                surveyNameColumn + " TEXT, " + surveyDateColumn + " REAL, " + relatedTableColumn +
                " TEXT, " + perimeterColumn + " REAL, " + areaColumn + " REAL, " + zoomColumn +
                " INTEGER)");
        // The name is bound as a parameter; only the first matching row is read, so duplicate
        // names resolve to whichever row the query returns first.
        Cursor surveyCursor = db.rawQuery("SELECT * FROM " + surveyTableName + " WHERE " + surveyNameColumn +
                " = ?", new String[]{String.valueOf(surveyName)});

        if (surveyCursor.moveToFirst()) {
            zoomLevel = surveyCursor.getInt(surveyCursor.getColumnIndexOrThrow
                    (zoomColumn));
            area = surveyCursor.getDouble(surveyCursor.getColumnIndexOrThrow
                    (areaColumn));
            perimeter = surveyCursor.getDouble(surveyCursor.getColumnIndexOrThrow
                    (perimeterColumn));
        }
        surveyCursor.close();

        // A shape counts as closed when its first and last points are equal LatLng values. For A,
        // B, C, A the polygon is drawn and area shown; for A, B, C it is an open path with
        // perimeter only. An empty table is also treated as an open path, but nothing is drawn.
        if (surveyPoints != null) {
            if (surveyPoints.get(0).equals(surveyPoints.get(surveyPoints.size() - 1))){
                isClosed = true;
                perimeterOnly = false;
            } else {
                isOpenPath = true;
            }
        } else {
            isOpenPath = true;
        }

        loadingIndicator = findViewById(R.id.loading_indicator);

        // Spins the loading image about its own centre, one turn per 1.5 s at constant speed,
        // until onMapReady cancels it.
        spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setDuration(1500);
        spinAnimation.setInterpolator(new LinearInterpolator());
        loadingIndicator.setAnimation(spinAnimation);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;

        // With no connected network a dialog is shown; its secondary action in onSecondaryAction
        // opens system settings.
        if (!isNetworkAvailable()) {
            CalcDialogFragment.newInstance(R.layout.alert_logo, R.string.enable_internet,
                            -1, -1, -1, -1, true)
                    .show(getSupportFragmentManager(),
                            "enbl_inet_dlg");
        }

        if (MainMapActivity.checkPlayServices(this)) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mymapFragment);
            // Without Play Services no map is requested, so the loading indicator keeps spinning
            // and map stays null, which the menu handlers check for.
            mapFragment.getView().setLayerType(View.LAYER_TYPE_NONE, null);
            mapFragment.getMapAsync(new MapSetupCallback(this));
        }
        // Labels are filled right away from the loaded values, without waiting for the map.
        applyUnitsPreference();
    }

    /**
     * Static callback holding the activity explicitly; it writes the map into the activity and
     * reads its fields, so it must run after onCreate has loaded the points.
     */
    private static class MapSetupCallback implements OnMapReadyCallback {
        private ViewSurvey activity;

        private MapSetupCallback(ViewSurvey activity) {
            this.activity = activity;
        }



        @Override
        public void onMapReady(GoogleMap map) {
            activity.map = map;
            // Sets the process-wide HTTP user agent before any tile overlay is added below.
            System.setProperty("http.agent", "com.torlenex.android.landcalculator");
            activity.spinAnimation.cancel();
            ViewGroup group = activity.findViewById(R.id.loadingIndicatorParent);
            group.setVisibility(View.GONE);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    activity.getApplicationContext());
            // Values 1, 3 and 4 are passed straight to setMapType, matching GoogleMap's built-in
            // type constants; values above 4 select a custom overlay. The default 4 is the hybrid
            // satellite map.
            int mapTypeValue = prefs.getInt("map_type", 4);
            if (mapTypeValue > 4) {
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                activity.addTileOverlay(mapTypeValue);
                // Caps the starting zoom for overlay types 9, 10 and 11; for example a saved zoom
                // of 18 with type 11 opens at 15, while a saved 14 is left as is.
                if (mapTypeValue == 11 && activity.zoomLevel > 15) {
                    activity.zoomLevel = 15;
                } else if (mapTypeValue == 10 && activity.zoomLevel > 16) {
                    activity.zoomLevel = 16;
                } else if (mapTypeValue == 9 && activity.zoomLevel > 15) {
                    activity.zoomLevel = 15;
                }
            } else {
                map.setMapType(mapTypeValue);
            }
            // The camera centres on the first survey point; with no points it stays where the map
            // starts.
            if (activity.surveyPoints != null && !activity.surveyPoints.isEmpty()) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom((LatLng)
                        activity.surveyPoints.get(0), activity.zoomLevel));
            }
            UiSettings settings = map.getUiSettings();
            settings.setZoomControlsEnabled(true);
            settings.setCompassEnabled(true);
            settings.setMapToolbarEnabled(false);
            settings.setZoomGesturesEnabled(true);
            map.setIndoorEnabled(false);
            // Enabling the my-location layer throws SecurityException without location permission;
            // the map then works without it.
            try {
                map.setMyLocationEnabled(true);
            } catch (SecurityException e) {
            }
            // Colours are stored as hex ARGB strings. Long.parseLong then a cast to int is used
            // because a value such as "FFFF9500" exceeds Integer.MAX_VALUE; the cast wraps it to
            // the matching negative int.
            activity.polylineColor = (int) Long.parseLong(activity.prefs.getString("polyline_color_pref", "FFFF9500"), 16);
            activity.polygonColor = (int) Long.parseLong(activity.prefs.getString("polygon_color_pref", "95FF9500"), 16);

            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.color(activity.polylineColor);
            // Stroke widths are 5 dp converted to pixels, so lines look the same thickness on any
            // screen density.
            polylineOptions.width(DensityUtils.dpToPixels(5, activity));

            PolygonOptions polygonOptions = new PolygonOptions();
            polygonOptions.fillColor(activity.polygonColor);
            polygonOptions.strokeColor(activity.polylineColor);
            polygonOptions.strokeWidth(DensityUtils.dpToPixels(5, activity));

            if (activity.surveyPoints != null && activity.isClosed && !activity.surveyPoints.isEmpty()) {
                // The options are seeded with one point, then setPoints on the returned Polygon
                // replaces it with the full list, closing point included.
                polygonOptions.add((LatLng) activity.
                        surveyPoints.get(0));
                activity.map.addPolygon(polygonOptions).setPoints(activity.surveyPoints);
            }
            if (activity.surveyPoints != null && activity.isOpenPath && !activity.surveyPoints.isEmpty()) {
                polylineOptions.add((LatLng) activity.
                        surveyPoints.get(0));
                activity.map.addPolyline(polylineOptions).setPoints(activity.surveyPoints);
            }
        }
    }

    /**
     * Reads the "perim_area" mode saved as 0 to 5 and calls the matching unit handler; any other
     * value leaves the labels as the layout set them.
     */
    private void applyUnitsPreference() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        final int perimAreaMode = prefs.getInt("perim_area", 0);
        switch (perimAreaMode) {
            case 0:
                onDefaultModeSelected();
                break;
            case 1:
                onFirstModeSelected();
                break;
            case 2:
                onSecondModeSelected();
                break;
            case 3:
                onThirdModeSelected();
                break;
            case 4:
                onFourthModeSelected();
                break;
            case 5:
                onFifthModeSelected();
                break;
        }
    }

    /**
     * Returns false when there is no active network at all (getActiveNetworkInfo gives null) or
     * when the active one is not connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Handles the layer menu. Until the map is ready every choice is consumed with no effect.
     * Built-in types first remove any tile overlay, since it would otherwise stay drawn over the
     * new base map, then clear the attribution text. Each choice is written with commit(), a
     * synchronous write, so onMapReady restores it the next time this screen opens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (map == null) {
            return true;
        }
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(
                        getApplicationContext());
        int id = item.getItemId();
        if (id == R.id.normal_setting) {
            if (tileOverlay != null) { tileOverlay.remove(); tileOverlay = null; }
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            prefs.edit().putInt("map_type", 1).commit();
            setAttribution(-1);
            return true;
        } else if (id == R.id.terrain_setting) {
            if (tileOverlay != null) { tileOverlay.remove(); tileOverlay = null; }
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            prefs.edit().putInt("map_type", 3).commit();
            setAttribution(-1);
            return true;
        } else if (id == R.id.satellite_setting) {
            if (tileOverlay != null) { tileOverlay.remove(); tileOverlay = null; }
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            prefs.edit().putInt("map_type", 4).commit();
            setAttribution(-1);
            return true;
        } else if (id == R.id.esri_topo_map) {
            addTileOverlay(5);
            prefs.edit().putInt("map_type", 5).commit();
            return true;
        } else if (id == R.id.open_street_maps) {
            addTileOverlay(6);
            prefs.edit().putInt("map_type", 6).commit();
            return true;
        } else if (id == R.id.open_cycle_maps) {
            addTileOverlay(7);
            prefs.edit().putInt("map_type", 7).commit();
            return true;
        } else if (id == R.id.opentopo_map) {
            addTileOverlay(9);
            prefs.edit().putInt("map_type", 9).commit();
            return true;
        } else if (id == R.id.usgs_topo_map) {
            addTileOverlay(11);
            prefs.edit().putInt("map_type", 11).commit();
            return true;
        } else if (id == R.id.canvec_topo_map) {
            addTileOverlay(10);
            prefs.edit().putInt("map_type", 10).commit();
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.map_setting, menu);
    }

    /**
     * Replaces the current layer with a custom tile source. Tiles are 256 px scaled by screen
     * density, so at density 2.0 each tile is 512 px. The base map type is set to none so only the
     * tiles show, and zIndex -1 keeps them beneath the survey polygon or polyline, which use the
     * default zIndex of 0.
     */
    private void addTileOverlay(int mapTypeValue) {
        if (map == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setAttribution(mapTypeValue);
        String url = "";
        switch (mapTypeValue) {
            case 5: url = esriTileUrl; break;
            case 6: url = osmTileUrl; break;
            case 7: url = cyclosmTileUrl; break;
            case 8: url = wikimediaTileUrl; break;
            case 9: url = opentopoTileUrl; break;
            case 10: url = canvecWmsUrl; break;
            case 11: url = usgsTileUrl; break;
        }
        if (tileOverlay != null) {
            tileOverlay.remove();
        }
        map.setMapType(GoogleMap.MAP_TYPE_NONE);
        TileProvider tileSource;
        // Type 10 is the only WMS source; all other types use the XYZ templates.
        if (mapTypeValue == 10) {
            tileSource = new WmsTileSource((int)(256 * density), (int)(256 * density), url);
        } else {
            tileSource = new XyzTileSource((int)(256 * density), (int)(256 * density), url);
        }
        TileOverlayOptions overlayOptions = new TileOverlayOptions()
                .tileProvider(tileSource)
                .zIndex(-1F);
        tileOverlay = map.addTileOverlay(overlayOptions);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isActive = false;
        this.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the coordinate format preference with "degrees" as the default.
        coordinatePref = prefs.
                getString("coordinate_pref", "degrees");
        if (coordinatePref.equals("degrees")) {
            prefs.edit().putString("coordinate_pref", "degrees").
                    commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (map != null) {
            map.clear();
        }
    }

    /**
     * Unit handlers are also the PerimeterAreaListener callbacks. This mode shows metres to 2
     * decimals and square metres to 3: 1234.567 m shows as 1234.57 m.
     */
    @Override
    public void onDefaultModeSelected() {
        perimeterText.setText("Perimeter = " + Math.round(perimeter * 100.0) / 100.0 + " m");
        if (!perimeterOnly) {
            areaText.setVisibility(View.VISIBLE);
            areaText.setText("Area = " + Math.round(area * 1000.0) / 1000.0 + " m\u00B2");
        }
    }

    @Override
    public void onFirstModeSelected() {
        // Kilometres to 2 decimals and square kilometres to 4: 1234.567 m becomes 1.234567, then
        // 123.4567 after the ×100, rounds to 123 and shows as 1.23 km.
        perimeterText.setText("Perimeter = " + Math.round(perimeter / 1000.0 * 100.0) / 100.0 + " km");
        if (!perimeterOnly) {
            areaText.setVisibility(View.VISIBLE);
            areaText.setText("Area = " + Math.round(area / 1000000. * 10000.0) / 10000.0 + " km\u00B2");
        }
    }

    @Override
    public void onSecondModeSelected() {
        perimeterText.setText("Perimeter = " + Math.round(perimeter / 1000.0 * 100.0) / 100.0 + " km");
        if (!perimeterOnly) {
            areaText.setVisibility(View.VISIBLE);
            // Area in hectares (m² / 10000) to 4 decimals: 25000 m² shows as 2.5 Hectare.
            areaText.setText("Area = " + Math.round(area / 10000. * 10000.0) / 10000.0 + " Hectare");
        }
    }

    @Override
    public void onThirdModeSelected() {
        // Feet to one decimal and acres to 5: 10000 m² × 0.000247105 shows as 2.47105 acre.
        perimeterText.setText("Perimeter = " + Math.round(perimeter * 3.28084 * 10.0) / 10.0 + " ft");
        if (!perimeterOnly) {
            areaText.setVisibility(View.VISIBLE);
            areaText.setText("Area = " + Math.round(0.000247105 * area * 100000.0) / 100000.0 + " acre");
        }
    }

    @Override
    public void onFourthModeSelected() {
        perimeterText.setText("Perimeter = " + Math.round(perimeter * 3.28084 * 100.0) / 100.0 + " ft");
        if (!perimeterOnly) {
            areaText.setVisibility(View.VISIBLE);
            // Feet and square feet to 2 decimals: 10000 m² × 10.7639 shows as 107639.0 ft².
            areaText.setText("Area = " + Math.round(10.7639 * area * 100.0) / 100.0 + " ft\u00B2");
        }
    }

    @Override
    public void onFifthModeSelected() {
        // Miles to 3 decimals and square miles to 5: 1609.34 m × 0.000621371 is about 0.99999,
        // which rounds to 1.0 mi.
        perimeterText.setText("Perimeter = " + Math.round(0.000621371 * perimeter * 1000.0) / 1000.0 + " mi");
        if (!perimeterOnly) {
            areaText.setVisibility(View.VISIBLE);
            areaText.setText("Area = " + Math.round(3.86102E-7 * area * 100000.0) / 100000.0 + " mi\u00B2");
        }
    }

    /**
     * Sets the credit line for each overlay type; built-in types pass -1, and any type without a
     * case, such as 8, gets an empty string.
     */
    public void setAttribution(int mapTypeValue) {
        TextView attribution = findViewById(R.id.dynAttrib);
        switch (mapTypeValue) {
            case 5: attribution.setText("© OpenStreetMap contributors | ESRI"); break;
            case 6: attribution.setText("© OpenStreetMap contributors"); break;
            case 7: attribution.setText("© OpenStreetMap contributors | ESRI"); break;
            case 9: attribution.setText("© OSM contributors | OpenTopoMap (CC-BY-SA)"); break;
            case 10: attribution.setText("© Government of Canada | Toporama"); break;
            case 11: attribution.setText("© US Government, National Map | ESRI"); break;
            default: attribution.setText(""); break;
        }
    }

    /**
     * Button handler that opens the layer menu registered on the image button in onCreate and
     * inflated in onCreateContextMenu.
     */
    public void showMapLayersMenu(View openMenuButton) {
        openMenuButton.showContextMenu();
    }

    public void showUnitsDialog(View dialogButton) {
        PerimeterAreaDialog.newInstance().show(getSupportFragmentManager(), "UnitsSelectorDialogFragment");
    }

    @Override
    public void onPrimaryAction(int layoutResId, int messageResId) {

    }

    /**
     * Reacts only to the no-internet dialog, identified by its alert_logo layout, by opening
     * system settings with a fade transition.
     */
    @Override
    public void onSecondaryAction(int layoutResId, int messageResId) {
        if (layoutResId != -1 && layoutResId == R.layout.alert_logo) {
            Intent i = new Intent(Settings.ACTION_SETTINGS);
            startActivity(i);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
