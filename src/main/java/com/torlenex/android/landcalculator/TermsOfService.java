/*
 * Shows the terms of service from an HTML file bundled in the app assets inside a WebView, under a
 * toolbar with an up arrow. Both the back key and the up arrow finish the screen with no
 * transition animation, returning to whatever screen opened it.
 */
package com.torlenex.android.landcalculator;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class TermsOfService extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Fullscreen is set before super.onCreate and the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_tos);

        Toolbar toolbar = findViewById(R.id.tos_toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists here because the toolbar was just installed as the support action
        // bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.terms_of_service);
        actionBar.setDisplayHomeAsUpEnabled(true);

        WebView webView = findViewById(R.id.webview);

        // Load the content from your local HTML file in the assets folder
        webView.loadUrl("file:///android_asset/tos/tos.html");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            // Passing 0 for both animations closes the screen with no transition.
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(0, 0);
        }
        // Returning true marks every menu item as handled, though only the home item closes the
        // screen.
        return true;
    }
}
