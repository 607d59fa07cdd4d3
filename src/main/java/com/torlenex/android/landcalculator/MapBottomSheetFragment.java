/*
 * Shows the map layer bottom sheet, reports which of seven option views was tapped to the hosting
 * context, and then closes itself. onCreateView inflates the layout, onViewCreated wires a click
 * handler onto each option, and onAttach takes the host as the listener, so the host must
 * implement OnItemSelectedListener.
 */
package com.torlenex.android.landcalculator;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class MapBottomSheetFragment extends BottomSheetDialogFragment {


    public interface OnItemSelectedListener {
        void onItemSelected(int viewId); // receives the id of the clicked view
    }

    public static String TAG = "mapbottomsheetfragment";


    private OnItemSelectedListener listener;

    /**
     * Reports first and then dismisses; listener is set in onAttach, which runs before any view is
     * created.
     */
    private void onItemClicked(int viewId, View view) {
        listener.onItemSelected(viewId);
        dismiss();
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public MapBottomSheetFragment() {
    }

    public static MapBottomSheetFragment newInstance() {
        return new MapBottomSheetFragment();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        int[] mapListIDs = {R.id.map_layer_normal, R.id.map_layer_satellite, R.id.map_layer_terrain,
                R.id.map_layer_hybrid, R.id.poi_markers, R.id.open_markers, R.id.emergency_mode};

        // Each id must exist in map_layer_bottom_sheet; a missing one yields null, and the
        // listener setup below then throws.
        View[] mapListViews = new View[]{view.findViewById(mapListIDs[0]), view.findViewById(mapListIDs[1]),
                view.findViewById(mapListIDs[2]), view.findViewById(mapListIDs[3]), view.findViewById(mapListIDs[4]),
                view.findViewById(mapListIDs[5]), view.findViewById(mapListIDs[6])};

        Map<Integer, View> map = new HashMap();


        for (int i = 0; i < mapListIDs.length; i++) {

            map.put(mapListIDs[i], mapListViews[i]);
        }

        for (int i = 0; i < mapListIDs.length; i++) {

            int mapListID = mapListIDs[i];
            // The id is copied into a per-iteration local, so each lambda captures its own loop
            // value.
            map.get(mapListID).setOnClickListener(v -> onItemClicked(mapListID, v));
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnItemSelectedListener fails here with a
        // ClassCastException.
        listener = (OnItemSelectedListener) context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_layer_bottom_sheet, container, false);
    }
}
