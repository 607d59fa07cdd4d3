package com.torlenex.android.landcalculator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/** Lists the maker's other apps (those the app links to); a touch opens the app's store page. */
public class OtherApps extends AppCompatActivity {

    static final String[] APPS = {"com.example.navigator", "com.example.navigation",
            "com.example.polarisnavigation", "com.example.android.polarisnavigation",
            "com.example.gpswaypointsnavigator"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, APPS));
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + APPS[position]))));
        setContentView(list);
    }
}
