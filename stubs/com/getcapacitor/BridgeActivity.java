// Stand-in for Capacitor's BridgeActivity: shows a WebView, JavaScript on, and keeps it in a Bridge.
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

public class BridgeActivity extends ComponentActivity {
    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Loads no page, unlike Capacitor, which serves the app's web assets.
        setContentView(webView);
        bridge = new Bridge(webView);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
