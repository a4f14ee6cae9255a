/*
 * A shared screen helper that each activity builds after setContentView. It loads a banner ad,
 * wires the overflow menu, and drives the loading, error and update overlays, which it finds by id
 * in that activity's layout, so every layout using it must contain those views. Callers pair
 * startLoading with stopLoading or showError around network work. checkUpdate compares the
 * installed version code with the server's and may open the update panel and set updateWinowOn,
 * which Home and Settings read in onBackPressed to close the panel before leaving.
 */
package com.hr.emails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;

public class Nav {
    /**
     * True only while the update panel opened by checkUpdate is visible; hideUpdate clears it.
     */
    public boolean updateWinowOn = false;
    Activity context;
    ImageView ivMenu;
    RelativeLayout loadingContainer;
    TextView tvInfo, tvLoading, tvUpdateNote;
    LinearLayout updateContainer;
    Button butUpdateNow;
    PopupMenu popupMenu;
    public Nav(Activity context){

        // The completion listener is empty, so the ad request below does not wait for
        // initialization to finish.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        AdView mAdView = context.findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        this.context = context;
        ivMenu = context.findViewById(R.id.ivMenu);
        loadingContainer = context.findViewById(R.id.loadingContainer);
        tvInfo = context.findViewById(R.id.tvInfo);
        tvLoading = context.findViewById(R.id.tvLoading);
        updateContainer = context.findViewById(R.id.updateContainer);
        tvUpdateNote = context.findViewById(R.id.tvUpdate);
        butUpdateNow = context.findViewById(R.id.butUpdateNow);

        // Every screen starts with the loading overlay, the loading text and the info text hidden.
        hideLoading();

        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new menu is built on each tap. Items are matched by title text in the listener
                // below, so the titles here and there must stay identical.
                popupMenu = new PopupMenu(context, view);
                popupMenu.getMenuInflater();
                popupMenu.getMenu().add("Help");
                popupMenu.getMenu().add("About US");
                popupMenu.getMenu().add("Settings");
                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        String menuTitle = menuItem.getTitle().toString();
                        if (menuTitle.equals("Help")){
                            Intent i = new Intent(context, WebViewer.class);
                            i.putExtra("website", "https://hr-contacts.example/hremail/help.php");
                            context.startActivity(i);
                        }else if(menuTitle.equals("About US")){
                            Intent i = new Intent(context, WebViewer.class);
                            i.putExtra("website", "https://hr-contacts.example/hremail/about.php");
                            context.startActivity(i);
                        }else if(menuTitle.equals("Settings")){
                            Intent i = new Intent(context, Settings.class);
                            context.startActivity(i);
                        }
                        // Returning true marks the click as handled for any item.
                        return true;
                    }
                });
            }
        });
    }

    public void hideLoading(){
        loadingContainer.setVisibility(View.INVISIBLE);
        tvLoading.setVisibility(View.INVISIBLE);
        tvInfo.setVisibility(View.INVISIBLE);
    }
    public void startLoading(){
        loadingContainer.setVisibility(View.VISIBLE);
        tvLoading.setVisibility(View.VISIBLE);
    }
    public void stopLoading(){
        hideLoading();
    }

    /**
     * Reuses the loading overlay as an error panel: the loading text is hidden and the message is
     * shown in tvInfo.
     */
    public void showError(String message, boolean retry){
        loadingContainer.setVisibility(View.VISIBLE);
        tvLoading.setVisibility(View.INVISIBLE);
        tvInfo.setVisibility(View.VISIBLE);
        tvInfo.setText(message);
        if (retry){
            // restart the current activity to retry
            tvInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = context.getIntent();
                    context.startActivity(i);
                    context.finish();
                }
            });
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Null means there is no active network; a network that exists but is not connected also
        // returns false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void checkUpdate(){

        if (isNetworkAvailable()){
            // versionCode is the integer compared with the server's "version" string after
            // Integer.parseInt.
            PackageInfo info = null;
            try {
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            final int versionNumber = info.versionCode;
            // The request runs asynchronously, and its result is handled in the callback, which
            // updates views of the hosting activity.
            Ion.with(context)
                    .load("https://hr-contacts.example/hremail/update.php")
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // A failed request is only logged; the user sees no message.
                            if (e != null) {
                                e.printStackTrace();
                                return;
                            }
                            try {
                                JSONArray jArray = new JSONArray(result);
                                // Only the first object of the returned array is read, for its
                                // version, note and url.
                                final String version = jArray.getJSONObject(0).getString("version");
                                final String note = jArray.getJSONObject(0).getString("note");
                                final String url = jArray.getJSONObject(0).getString("url");

                                // Equal codes give a toast, a higher server code opens the panel,
                                // and a lower server code does nothing. For example, installed 5
                                // and server "6" shows the note and wires butUpdateNow to open the
                                // url.
                                if (versionNumber == Integer.parseInt(version)) {
                                    Toast.makeText(context, "You are already updated", Toast.LENGTH_SHORT).show();
                                }else if (versionNumber < Integer.parseInt(version)) {
                                    // The view intent is built once and reused by every tap on the
                                    // update button.
                                    final Intent updateIntent = new Intent(Intent.ACTION_VIEW);
                                    updateIntent.setData(Uri.parse(url));

                                    updateContainer.setVisibility(View.VISIBLE);
                                    tvUpdateNote.setText("New Update Available\nNote: " + note);
                                    updateWinowOn = true;
                                    butUpdateNow.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            context.startActivity(updateIntent);
                                        }
                                    });
                                }
                            }catch (JSONException j){
                                j.printStackTrace();
                            }
                        }
                    });
        }else {
            // When offline, no request is made and only a toast is shown.
            Toast.makeText(context, "You have no internet connection..", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the panel and clears the flag so that the next Back leaves the screen normally.
     */
    public void hideUpdate(){
        updateContainer.setVisibility(View.INVISIBLE);
        updateWinowOn = false;
    }
}
