/*
 * Geocodes a free-text query on a background AsyncTask and then, on the main thread, moves the
 * activity's map to the first match and marks it. The activity is held through a WeakReference, so
 * a pending search does not keep it alive, and each stage re-reads the reference and stops if it
 * has been cleared. doInBackground returns a status string, which showResults turns into a toast
 * or a camera move.
 */
package app.survey;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torlenex.android.landcalculator.MainMapActivity;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.MarkerOptions;

public class AddressSearch {

    private GeocodeWorker worker;
    private String query;
    private WeakReference activityRef;
    private SearchResult results[];
    private long startTime;


    public AddressSearch(MainMapActivity activity, String query) {
        this.activityRef = new WeakReference(activity);
        this.query = query;
        // startTime is captured when the search object is created, not when search() runs.
        startTime = new Date().getTime();
    }


    /**
     * Each call builds and executes a fresh worker from the stored query; the field keeps only the
     * latest one.
     */
    public void search() {
        worker = new GeocodeWorker(query, results, startTime, activityRef);
        worker.execute();
    }



    /**
     * Static, so the task holds no implicit reference to an outer instance; it reaches the
     * activity only through the weak reference.
     */
    private static class GeocodeWorker extends AsyncTask<Void, Void, String> {

        private String query;
        private WeakReference activityRef;
        private SearchResult[] results;
        private long startTime;

        public GeocodeWorker(String query, SearchResult[] results, long startTime, WeakReference activityRef) {
            this.query = query;
            this.activityRef = activityRef;
            this.results = results;
            this.startTime = startTime;
        }

        @Override
        protected String doInBackground(Void... voids) {
            MainMapActivity activity = (MainMapActivity) activityRef.get();
            if (activity == null) {
                // A null result means the activity was gone before geocoding started.
                return null;
            }
            boolean addressFound = false;
            Geocoder geoCoder = new Geocoder(activity, Locale.getDefault());
            List<Address> addresses;
            try {
                // Throwing here sends a device without a geocoder backend into the catch, which
                // reports "Geocoder not available".
                if (!Geocoder.isPresent()) throw new Exception("Geocoder backend not implemented");
                // Asks for at most five candidates; results is sized to however many come back,
                // but only results[0] is shown later.
                addresses = geoCoder.getFromLocationName(query, 5);

                if (addresses != null && addresses.size() > 0) {
                    results = new SearchResult[addresses.size()];
                    int i = 0;
                    for (Address address : addresses) {
                        String addressText = "";
                        if (address.getMaxAddressLineIndex() > -1)
                            addressText = address.getAddressLine(0);
                        // Falls back to locality and country when there is no address line, with
                        // missing parts as empty strings; for example, no locality and country
                        // "France" gives ", France".
                        if (addressText == null || addressText.equals("")) {
                            // Prevent NPE if getLocality or getCountryName return null
                            String locality = (address.getLocality() != null) ? address.getLocality() : "";
                            String countryName = (address.getCountryName() != null) ? address.getCountryName() : "";
                            addressText = locality + ", " + countryName;
                        }
                        addressText = addressText.replace("null ,", "");
                        addressText = addressText.replace(", ,", ",");
                        // Strips the leading comma left by an empty locality, so ", France"
                        // becomes " France".
                        if (addressText.charAt(0) == ',') {
                            // Replacing only the first occurrence
                            addressText = addressText.replaceFirst(",", "");
                        }
                        addressText = addressText.replace("United States", "U.S.A.");
                        double latitude = address.getLatitude();
                        double longitude = address.getLongitude();
                        SearchResult result = new SearchResult(addressText, latitude, longitude);
                        results[i] = result;
                        i++;
                        addressFound = true;
                    }
                }
                if (addresses != null && addressFound) {
                    return "success";
                }
            } catch (Exception e1) {
                // In case Geocoder is not available, or the above fails for some unknown reason
                return "Geocoder not available";
            }
            // Reached when the geocoder returned null or an empty list.
            return "No matching address found.";
        }

        protected void handleCancelled(String result) {

        }

        @Override
        protected void onCancelled(String result) {
            // Sends cancelled tasks to handleCancelled, whose body is empty, so a cancelled search
            // shows neither a toast nor a marker.
            handleCancelled(result);
        }

        public void showResults(String result) {
            final MainMapActivity activity = (MainMapActivity) activityRef.get();
            // The cancel check and the null check keep a late result from showing toasts or
            // touching the map of an activity that has been collected.
            if (!this.isCancelled() && activity != null) {
                if (activity.googleMap == null) {
                    // Maps initialization failed. Abort.
                    return;
                }
                if (result == null) {
                    Toast.makeText(activity, "No matching address found.", Toast.LENGTH_LONG).show();
                } else {
                    // Any string other than "success" is an error message from doInBackground and
                    // is shown as it is.
                    if (!result.equals("success")) {
                        Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                    } else {
                        if (results.length == 0) {
                            Toast.makeText(activity, "No matching address found.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Moves the map only while the activity is resumed; otherwise a successful
                        // result is dropped without a message.
                        if (activity.resumed) {
                            try {
                                // Removing the old marker first leaves at most one search marker
                                // on the map.
                                if (activity.currentMarker != null) {
                                    activity.currentMarker.remove();
                                }
                                // Centres the camera on the first match at zoom level 16.
                                activity.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(results[0].latitude, results[0].longitude), 16f));
                                activity.currentMarker = activity.googleMap.addMarker((new MarkerOptions()).title(results[0].address).position(new LatLng(results[0].latitude, results[0].longitude)));
                            } catch (Exception e) {
                                // This can happen if the marker is removed (i.e. Google Map cleared) before this code runs.
                            }
                        }
                    }
                }
            }
        }

        protected void onPostExecute(String result) {
            showResults(result);
        }
    }

    /**
     * Value holder for one geocoded match: the display text plus coordinates in degrees.
     */
    public static class SearchResult {
        public String address;
        public double latitude;
        public double longitude;

        public SearchResult (String address, double latitude, double longitude) {
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
