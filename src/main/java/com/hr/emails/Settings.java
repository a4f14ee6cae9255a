/*
 * Settings screen whose only action is a manual update check through Nav. Back closes the update
 * panel first if that check opened it, and otherwise leaves the screen.
 */
package com.hr.emails;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class Settings extends AppCompatActivity {

    Button buttonUpdate;
    Nav nav;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        nav = new Nav(Settings.this);

        buttonUpdate = findViewById(R.id.buttonupdate);
        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a new request; a matching version shows the "already updated"
                // toast.
                nav.checkUpdate();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (nav.updateWinowOn){
            nav.hideUpdate();
        }else {
            super.onBackPressed();
        }
    }
}
