/*
 * Shows the HTML ad passed in the "html" intent extra in a WebView with JavaScript enabled; the
 * activity closes on the close button, or at once when no HTML was given.
 */
package com.veldavel.ozonerider;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

public class ViewAdActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_ad);
        String stringExtra = getIntent().getStringExtra("html");
        ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (stringExtra != null) {
            WebView webView = (WebView) findViewById(R.id.webview);
            webView.getSettings().setJavaScriptEnabled(true);
            String base_url = "";
            String content_type = "text/html";
            String encoding = "UTF-8";
            // The HTML string itself becomes the page content, read as UTF-8 text/html rather than
            // fetched from a URL.
            webView.loadDataWithBaseURL(base_url, stringExtra, content_type, encoding, base_url);
        }
        else
            finish();
    }
}
