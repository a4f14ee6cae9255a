/*
 * Fetches one page of contacts from the server for a city and search filter and shows them in a
 * list with a paging footer. The filters and page number arrive as intent extras and are
 * normalized in initVals, then posted by loadList. makeList parses the JSON reply into Contact
 * objects held in contactList, which the adapter renders. Each page change launches a fresh
 * instance of this activity with new extras rather than reloading in place, and rows are marked as
 * viewed using ids stored in Mydb.
 */
package com.hr.emails;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends AppCompatActivity {
    ListView lvMain;
    MyListAdapter listAdapter;
    ArrayList<Contact> contactList;
    ImageView footerLeft, footerRight;
    TextView footerPage;
    /**
     * 1-based; replaced by the PAGE extra in initVals.
     */
    int page = 1;
    /**
     * The defaults are the literal strings "ALL" and "NULL", and they are posted to the server as
     * they are.
     */
    String city, search;
    Mydb mydb;
    Nav nav;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        nav = new Nav(ListActivity.this);
        mydb = new Mydb(ListActivity.this);

        lvMain = findViewById(R.id.lvMain);
        contactList = new ArrayList<>();

        listAdapter = new MyListAdapter(ListActivity.this, contactList);
        lvMain.setAdapter(listAdapter);
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes contactList directly because the list has no header views;
                // the footer sits after the last item and is added as not selectable.
                Contact selected = contactList.get(i);
                ImageView ivView = view.findViewById(R.id.ivView);
                // Marks the tapped row at once; ContactVIewer then records the id, so rows drawn
                // later keep the icon through Mydb.
                ivView.setImageResource(R.drawable.viewed);
                Intent in = new Intent(ListActivity.this, ContactVIewer.class);
                in.putExtra("id", selected.getId());
                in.putExtra("company", selected.getCompany());
                in.putExtra("email", selected.getEmail());
                in.putExtra("phone", selected.getPhone());
                in.putExtra("website", selected.getWebsite());
                in.putExtra("city", selected.getCity());
                in.putExtra("date", selected.getDate());
                startActivity(in);
            }
        });

        // The footer must be inflated and its views looked up before initVals runs, because
        // initVals sets the page text and hides the left arrow.
        View footer = getLayoutInflater().inflate(R.layout.list_footer, null, true);
        lvMain.addFooterView(footer, null, false);

        footerLeft = footer.findViewById(R.id.ivLeft);
        footerRight = footer.findViewById(R.id.ivRight);
        footerPage = footer.findViewById(R.id.tvPage);
        footerLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prePage();
            }
        });
        footerRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPage();
            }
        });

        // initVals must run first so loadList gets the resolved page and filters rather than
        // nulls.
        initVals();
        loadList(search, city,page);
    }

    /**
     * Does nothing on page 1, which matches the hidden left arrow. On any other page it starts the
     * previous page with the same filters and finishes this instance.
     */
    void prePage(){
        if (page!= 1){
            Intent i = new Intent(ListActivity.this, ListActivity.class);
            i.putExtra(Const.PAGE, page-1);
            i.putExtra(Const.SEARCH, search);
            i.putExtra(Const.CITY, city);
            startActivity(i);
            finish();
        }
    }
    /**
     * Starts the next page without finishing this one, so Back returns here. There is no upper
     * bound; a page past the end relies on loadList's NO_DATA handling.
     */
    void nextPage(){
        Intent i = new Intent(ListActivity.this, ListActivity.class);
        i.putExtra(Const.PAGE, page+1);
        i.putExtra(Const.SEARCH, search);
        i.putExtra(Const.CITY, city);
        startActivity(i);
    }

    void initVals(){
        Intent in = getIntent();
        if (in.hasExtra(Const.PAGE)){
            Bundle extras = in.getExtras();
            page = extras.getInt(Const.PAGE);
        }else {
            page = 1;
        }
        footerPage.setText("Page: "+page);
        // Only page 1 hides the previous arrow; other pages keep the visibility set in the layout.
        if (page == 1){
            footerLeft.setVisibility(View.INVISIBLE);
        }
        if (in.hasExtra(Const.CITY)){
            Bundle extras = in.getExtras();
            city = extras.getString(Const.CITY);
        }else  {
            city = "ALL";
        }
        if (in.hasExtra(Const.SEARCH)){
            Bundle e = in.getExtras();
            search = e.getString(Const.SEARCH);
        }else{
            search = "NULL";
        }
    }

    /**
     * Posts PAGE, CITY and SEARCH as form fields and handles the reply in Ion's callback. The
     * loading overlay stays up until a usable reply arrives. With no network nothing is sent and a
     * retry message is shown instead.
     */
    void loadList (final String search, final String city, final int page){
        nav.startLoading();
        if (nav.isNetworkAvailable()) {

            Ion.with(this)
                    .load("https://hr-contacts.example/hremail/get_contact.php")
                    .setBodyParameter(Const.PAGE, String.valueOf(page))
                    .setBodyParameter(Const.CITY, city)
                    .setBodyParameter(Const.SEARCH, search)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // A reply containing NO_DATA anywhere counts as no results, and no
                            // retry is offered; the contains check already covers the equals
                            // check.
                            if (result != null && (result.equals("NO_DATA") || result.contains("NO_DATA"))){
                                nav.showError("Sorry no data found.", false);
                            }else if (result != null && !result.equals("")) {
                                nav.stopLoading();
                                makeList(result);
                            }else {
                                nav.showError("Error loading. \n Click to retry", true);
                            }
                        }
                    });
        }else {
            nav.showError("You have no internet connection. \n Click to retry", true);
        }
    }

    /**
     * Appends to contactList rather than replacing it, which works because each instance loads
     * only once. For example, a reply of two objects adds two Contacts, and the adapter redraws
     * two rows above the footer.
     */
    void makeList(String result){
        try {
            JSONArray jarray = new JSONArray(result);
            for(int x = 0; x < jarray.length(); x++){
                JSONObject json = jarray.getJSONObject(x);

                String id = json.getString("id");
                String company = json.getString("company");
                String email = json.getString("email");
                String phone = json.getString("phone");
                String web = json.getString("website");
                String city = json.getString("city");
                // The server's reg_date field becomes the Contact's date.
                String date = json.getString("reg_date");

                contactList.add(new Contact(id, company, email, phone, web, city, date));
            }
            listAdapter.notifyDataSetChanged();
        }catch (JSONException e){
            e.printStackTrace();
            nav.showError("Error loading. \n Click to retry", true);
        }
    }


    /**
     * Renders each Contact as a city and company row, checking Mydb for the viewed icon.
     */
    public class MyListAdapter extends ArrayAdapter<Contact> {
        Activity context;
        ArrayList<Contact> contactList;
        public MyListAdapter(Activity context, ArrayList <Contact> contactList){
            super(context,R.layout.list_style, contactList);

            this.context = context;
            this.contactList = contactList;
        }

        @Override
        public View getView(int position,View view,ViewGroup parent) {
            // A new row is inflated on every call, and the recycled view is ignored.
            View row = context.getLayoutInflater().inflate(R.layout.list_style, null,true);

            Contact contact = contactList.get(position);
            String id = contact.getId();
            String company = contact.getCompany();
            String city = contact.getCity();

            TextView tvCity = row.findViewById(R.id.tvCity);
            TextView tvCompany = row.findViewById(R.id.tvCompany);
            ImageView ivView = row.findViewById(R.id.ivView);

            // Each call rereads and splits the whole stored id list.
            if (mydb.isSet(id)){
                ivView.setImageResource(R.drawable.viewed);
            }

            tvCity.setText(city);
            tvCompany.setText(company);


            return row;
        }
    }



    /**
     * Holds one contact's string fields as parsed from the server reply.
     */
    class Contact{
        String id, company, email, phone, website, city, date;

        public Contact(String id, String company, String email, String phone, String website, String city, String date) {
            this.id = id;
            this.company = company;
            this.email = email;
            this.phone = phone;
            this.website = website;
            this.city = city;
            this.date = date;
        }

        public String getId() {
            return id;
        }

        public String getCompany() {
            return company;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        public String getWebsite() {
            return website;
        }

        public String getCity() {
            return city;
        }

        public String getDate() {
            return date;
        }
    }
}
