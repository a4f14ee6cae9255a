/*
 * Start screen that sends the user to ListActivity: unfiltered, filtered by one of three cities,
 * or with a typed search term. It also starts an update check on launch through Nav, and Back
 * first closes the update panel if that check opened it.
 */
package com.hr.emails;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Home extends AppCompatActivity implements View.OnClickListener {
    LinearLayout butAll, butDubai, butAbhu, butSharjah;
    ImageView ivSearch;

    EditText etSearch;
    Nav nav;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        butAll = findViewById(R.id.butAll);
        butDubai = findViewById(R.id.butDubai);
        butAbhu = findViewById(R.id.butAbu);
        butSharjah = findViewById(R.id.butSharjah);
        etSearch= findViewById(R.id.etSearch);
        ivSearch = findViewById(R.id.ivSearch);

        butAll.setOnClickListener(this);
        butDubai.setOnClickListener(this);
        butAbhu.setOnClickListener(this);
        butSharjah.setOnClickListener(this);
        ivSearch.setOnClickListener(this);

        nav = new Nav(Home.this);
        // Runs asynchronously; if a newer version is found it sets nav.updateWinowOn, which
        // onBackPressed reads.
        nav.checkUpdate();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // One intent serves every branch; only the extra put on it differs.
        Intent i = new Intent(Home.this, ListActivity.class);
        if (id == butAll.getId()){
            // No CITY extra here, so ListActivity falls back to its "ALL" city value.
            startActivity(i);
        }else if(id == butDubai.getId()){
            i.putExtra(Const.CITY, "Dubai");
            startActivity(i);
        }else if(id == butAbhu.getId()){
            i.putExtra(Const.CITY, "Abu Dhabi");
            startActivity(i);
        }else if(id == butSharjah.getId()){
            i.putExtra(Const.CITY,"Sharjah");
            startActivity(i);
        }else if(id == ivSearch.getId()){
            String search = etSearch.getText().toString();
            // Only an empty string or exactly one space is rejected; other whitespace is sent as
            // the search term.
            if (search.isEmpty() || search.equals(" ")){
                Toast.makeText(Home.this, "Please type something to search..", Toast.LENGTH_SHORT).show();
            }else {
                i.putExtra(Const.SEARCH, search);
                startActivity(i);
            }
        }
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
