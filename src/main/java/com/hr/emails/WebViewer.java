package com.hr.emails;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewer extends AppCompatActivity {
    WebView webView;
    Nav nav;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_viewer);

        webView = findViewById(R.id.webView);
        if(getIntent().hasExtra("website")){
            String site = getIntent().getStringExtra("website");
            if (!site.startsWith("http://") && !site.startsWith("https://")){
                site = "http://" + site;
            }
            webView.loadUrl(site);
            webView.setWebViewClient(new WebClient());

            // Nav is built only when a site is given, so without the extra the ad and menu are
            // never set up.
            nav = new Nav(WebViewer.this);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        }else {
            super.onBackPressed();
        }
    }
    class WebClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Loading the URL in this WebView and returning true keeps navigation from going to an
            // external browser.
            webView.loadUrl(url);
            return true;
        }
    }

}
