/*
 * Builds the ad settings screen from a preference resource and hides its ad entries when either
 * the consent platform says privacy options are not required or a purchase check succeeds. The
 * purchase check starts from a shared-preferences flag and then scans a local purchase history
 * table, so either store can grant the ad-free state.
 */
package app.survey;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

public class AdPreferenceFragment extends PreferenceFragmentCompat {

    // Checks the stored flag and the purchase history for the ad removal purchase.
    private boolean hasPurchased(Activity activity) {
        boolean noAds = false;
        // The stored flag is only a starting value; the table scan below can turn it on but never
        // turns it off.
        SharedPreferences prefs = activity.getSharedPreferences("purchase_pref", activity.MODE_PRIVATE);
        noAds = prefs.getBoolean("appIsPurchased", false);

        // Check the purchase database
        SQLiteDatabase db = activity.openOrCreateDatabase("purchaseDb", Context.MODE_PRIVATE, null);
        // Creating the table when absent lets the query run on a first launch, where the cursor
        // yields no rows and the flag alone decides.
        db.execSQL("CREATE TABLE IF NOT EXISTS history(_id TEXT PRIMARY KEY, state INTEGER, " +
                "productId TEXT, developerPayload TEXT, purchaseTime INTEGER)");
        final Cursor cursor = db.rawQuery("SELECT * FROM history", null);
        String productId = "";
        if (cursor.moveToFirst()) {
            while (productId == "") {
                productId = cursor.getString(cursor.getColumnIndexOrThrow("productId"));
                if (productId.equals("purchase_ads3")) {
                    noAds = true;
                    break;
                }
                cursor.moveToNext();
            }
        }
        // Repeats the match test on the last productId the loop read, so that value is checked
        // again after the loop exits.
        if (productId.equals("purchase_ads3")) {
            noAds = true;
        }
        cursor.close();
        db.close();
        return noAds;
    }

    @Override
    public void onCreatePreferences(Bundle b, String rootKey) {
        setPreferencesFromResource(2132082693, rootKey);
        FragmentActivity activity = getActivity();
        // Without an activity, neither the purchase check nor the consent check can run, so every
        // ad preference stays on screen.
        if (activity == null) return;

        boolean hasPurchased = hasPurchased(activity);

        Preference adPref = findPreference("ad_pref");
        PreferenceCategory adCat = (PreferenceCategory) findPreference("ad_category");

        // Remove the ad preferences when privacy options are not required or the app is purchased
        if (!isConsentRequired() || hasPurchased) {
            PreferenceGroup pg = getPreferenceScreen();
            pg.removePreference(adPref);
            pg.removePreference(adCat);
        }
    }

    /** Returns true when the consent information reports that privacy options are
     * required, or when the fragment is no longer attached to an activity.
     */
    public boolean isConsentRequired() {
        FragmentActivity activity = getActivity();
        if (activity  == null) return true;
        ConsentInformation consentInfo = UserMessagingPlatform.getConsentInformation(activity);
        // A missing ConsentInformation counts as not required, which makes onCreatePreferences
        // remove the ad entries.
        if (consentInfo == null) {
            return false;
        }
        return consentInfo.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

}
