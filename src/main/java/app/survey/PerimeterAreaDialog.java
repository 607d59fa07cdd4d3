/*
 * Shows a six-option picker for the perimeter/area mode and keeps it in the shared preference
 * "perim_area". onAttach stores the host as the listener and loads preferences; onCreateDialog
 * inflates the layout, wires each option to a select method and, once shown, reapplies the stored
 * choice. Each select method saves its index with commit, marks only that option red and calls the
 * matching listener callback, so the host is also notified of the stored mode each time the dialog
 * opens. Values outside 0 to 5 highlight nothing and trigger no callback.
 */
package app.survey;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.torlenex.android.landcalculator.R;

public class PerimeterAreaDialog extends DialogFragment {

    /**
     * Set in onAttach from the host context; every select method calls it without a null check.
     */
    private PerimeterAreaListener listener;
    private SharedPreferences prefs;
    /**
     * Index i holds the option whose selection stores i in "perim_area"; the select methods assume
     * all six are filled by onCreateDialog.
     */
    private TextView[] textViews = new TextView[6];

    public static PerimeterAreaDialog newInstance() {
        return new PerimeterAreaDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Null parent because AlertDialog supplies its own container for the custom view.
        ViewGroup viewGroup = (ViewGroup) requireActivity().getLayoutInflater().inflate(R.layout.look_map_radio_dialog,
                null);
        builder.setView(viewGroup);

        // The order here defines the mapping from array index to stored preference value.
        textViews[0] = viewGroup.findViewById(R.id.radioZero);
        textViews[1] = viewGroup.findViewById(R.id.radioOne);
        textViews[2] = viewGroup.findViewById(R.id.radioTwo);
        textViews[3] = viewGroup.findViewById(R.id.radioThree);
        textViews[4] = viewGroup.findViewById(R.id.radioFour);
        textViews[5] = viewGroup.findViewById(R.id.radioFive);

        // Each option's click leads to the select method with the same index, which saves,
        // recolors and notifies.
        textViews[0].setOnClickListener(v -> onDefaultClicked(v));
        textViews[1].setOnClickListener(v -> onFirstClicked(v));
        textViews[2].setOnClickListener(v -> onSecondClicked(v));
        textViews[3].setOnClickListener(v -> onThirdClicked(v));
        textViews[4].setOnClickListener(v -> onFourthClicked(v));
        textViews[5].setOnClickListener(v -> onFifthClicked(v));

        // Closing only dismisses; the last selection has already been saved and reported.
        viewGroup.findViewById(R.id.closeView).setOnClickListener(v -> onCloseClicked(v));

        // Create the AlertDialog object and return it
        AlertDialog modalDialog = builder.create();

        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        modalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Selection is restored on show rather than on create, so the views exist; because the
        // select method re-saves and notifies, the listener hears the stored mode on every show.
        modalDialog.setOnShowListener(dialog -> {
            // Fallback in case onAttach has not set prefs.
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            }
            // Defaults to 0, the default option, when nothing has been saved yet.
            int selectedIndex = prefs.getInt("perim_area", 0);

            switch (selectedIndex) {
                case 0:
                    selectDefault();
                    break;
                case 1:
                    selectFirst();
                    break;
                case 2:
                    selectSecond();
                    break;
                case 3:
                    selectThird();
                    break;
                case 4:
                    selectFourth();
                    break;
                case 5:
                    selectFifth();
                    break;
            }
        });
        return modalDialog;
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void onDefaultClicked(View v) {
        selectDefault();
    }

    private void onFirstClicked(View v) {
        selectFirst();
    }

    private void onSecondClicked(View v) {
        selectSecond();
    }

    private void onThirdClicked(View v) {
        selectThird();
    }

    private void onFourthClicked(View v) {
        selectFourth();
    }

    private void onFifthClicked(View v) {
        selectFifth();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PerimeterAreaListener; otherwise this cast throws
        // ClassCastException when the dialog is attached.
        listener = (PerimeterAreaListener) context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }


    /**
     * Saves mode 5 synchronously with commit, resets every option to white, then marks only this
     * one red before notifying the listener; the other select methods follow the same steps for
     * their index.
     */
    public void selectFifth() {
        prefs.edit().putInt("perim_area", 5).commit();
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setTextColor(Color.WHITE);
        }
        textViews[5].setTextColor(Color.RED);
        listener.onFifthModeSelected();
    }

    /**
     * Mode 0 is also what the dialog restores when the preference is missing.
     */
    public void selectDefault() {
        prefs.edit().putInt("perim_area", 0).commit();
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setTextColor(Color.WHITE);
        }
        textViews[0].setTextColor(Color.RED);
        listener.onDefaultModeSelected();
    }

    public void selectFirst() {
        prefs.edit().putInt("perim_area", 1).commit();
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setTextColor(Color.WHITE);
        }
        textViews[1].setTextColor(Color.RED);
        listener.onFirstModeSelected();
    }

    public void selectSecond() {
        prefs.edit().putInt("perim_area", 2).commit();
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setTextColor(Color.WHITE);
        }
        textViews[2].setTextColor(Color.RED);
        listener.onSecondModeSelected();
    }

    public void selectThird() {
        prefs.edit().putInt("perim_area", 3).commit();
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setTextColor(Color.WHITE);
        }
        textViews[3].setTextColor(Color.RED);
        listener.onThirdModeSelected();
    }

    public void selectFourth() {
        prefs.edit().putInt("perim_area", 4).commit();
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setTextColor(Color.WHITE);
        }
        textViews[4].setTextColor(Color.RED);
        listener.onFourthModeSelected();
    }

}
