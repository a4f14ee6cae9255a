/*
 * Shows one contact passed in as string extras, records its id as viewed in Mydb, and turns the
 * email, phone and website rows into actions. The extras come from ListActivity's item click.
 * Email and phone go to the system mail and dialer apps, while the website opens in the in-app
 * WebViewer.
 */
package com.hr.emails;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ContactVIewer extends AppCompatActivity {
    /**
     * Filled only from the launching intent's extras; they stay null when no "company" extra is
     * present.
     */
    String id, company, email, phone, website, city, date;
    TextView tvCompany, tvCity, tvDate, tvEmail, tvPhone, tvWebsite;
    RelativeLayout butEmail, butPhone, butWebsite;
    Mydb mydb;
    Nav nav;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_viewer);

        // Nav must be built after setContentView, since it looks up its shared views in this
        // layout.
        nav = new Nav(this);
        mydb = new Mydb(this);

        tvCompany = findViewById(R.id.tvCompany);
        tvCity = findViewById(R.id.tvCity);
        tvDate = findViewById(R.id.tvDate);
        tvEmail = findViewById(R.id.tvEmail);
        tvPhone = findViewById(R.id.tvPhone);
        tvWebsite = findViewById(R.id.tvWebsite);
        butEmail = findViewById(R.id.butEmail);
        butPhone = findViewById(R.id.butPhone);
        butWebsite = findViewById(R.id.butWebsite);

        // All seven keys are read only when "company" is present.
        if (getIntent().hasExtra("company")) {
            Bundle extra = getIntent().getExtras();
            id = extra.getString("id");
            company = extra.getString("company");
            email = extra.getString("email");
            phone = extra.getString("phone");
            website = extra.getString("website");
            city = extra.getString("city");
            date = extra.getString("date");

            // remember this contact as viewed
            if (!mydb.isSet(id)){
                mydb.addId(id);
            }

            tvCompany.setText(company);
            tvCity.setText(city);
            tvDate.setText(date);
            tvEmail.setText(email);
            tvPhone.setText(phone);
            tvWebsite.setText(website);
        }

        butEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty value or a single space both count as missing; a longer run of spaces
                // would still be treated as an address.
                if (email.isEmpty() || email.equals(" ")){
                    Toast.makeText(ContactVIewer.this, "Sorry this company has no email address.", Toast.LENGTH_SHORT).show();
                }else {
                    // ACTION_SENDTO with a mailto: URI limits the chooser to email apps, with the
                    // address filled in.
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    i.setData(Uri.parse("mailto:" + email));
                    startActivity(i);
                }
            }
        });

        butPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phone.isEmpty() || phone.equals(" ")){
                    Toast.makeText(ContactVIewer.this, "Sorry this company has no phone number.", Toast.LENGTH_SHORT).show();
                }else {
                    // ACTION_DIAL only opens the dialer with the number prefilled, so no call
                    // permission is involved.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + phone));
                    startActivity(callIntent);
                }
            }
        });
        butWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (website.isEmpty() || website.equals(" ")){
                    Toast.makeText(ContactVIewer.this, "Sorry this company has no website address.", Toast.LENGTH_SHORT).show();
                }else {
                    Intent i = new Intent(ContactVIewer.this, WebViewer.class);
                    i.putExtra("website", website);
                    startActivity(i);
                }

            }
        });
    }
}
