package com.hr.emails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The jobs of shared/JOBS.md, as a user runs them from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    Backend backend;
    int port;

    @Before
    public void serve() throws Exception {
        backend = Start.serve(0);
        port = backend.server.getAddress().getPort();
    }

    @After
    public void stop() {
        backend.stop();
    }

    static <T extends Activity> T open(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    static Intent clicked(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the list that the intent asks for and waits until it has loaded or failed. */
    static ListActivity list(Intent intent) throws InterruptedException {
        ListActivity list = open(ListActivity.class, intent);
        Start.await(() -> list.findViewById(R.id.tvLoading).getVisibility() != View.VISIBLE);
        return list;
    }

    /** Each row's company and city, as the list shows them. */
    static List<String> rows(ListActivity list) {
        List<String> rows = new ArrayList<>();
        for (int x = 0; x < list.listAdapter.getCount(); x++) {
            View row = list.listAdapter.getView(x, null, list.lvMain);
            rows.add(((TextView) row.findViewById(R.id.tvCompany)).getText() + ", "
                    + ((TextView) row.findViewById(R.id.tvCity)).getText());
        }
        return rows;
    }

    static int image(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.ivView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeChecksForUpdateAtStartAndBackClosesTheNewerVersionsPanel() throws Exception {
        Activity home = Start.launch();
        assertEquals("You are already updated", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.updateContainer).getVisibility());
        for (int id : new int[] {R.id.butAll, R.id.butDubai, R.id.butAbu, R.id.butSharjah, R.id.etSearch}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }

        ShadowToast.reset();
        backend.update.put("version", "2");
        home = Start.launch();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, home.findViewById(R.id.updateContainer).getVisibility());
        home.onBackPressed();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.updateContainer).getVisibility());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void cityButtonsListThatCitysContacts() throws Exception {
        Activity home = Start.launch();
        assertFalse(clicked(home, R.id.butAll).hasExtra(Const.CITY));
        assertEquals("Abu Dhabi", clicked(home, R.id.butAbu).getStringExtra(Const.CITY));
        Intent dubai = clicked(home, R.id.butDubai);
        List<String> rows = rows(list(dubai));
        assertEquals(10, rows.size());
        for (String row : rows) {
            assertTrue(row, row.endsWith(", Dubai"));
        }
        assertEquals("Pearl Coast Shipping, Dubai", rows.get(0));
    }

    @Test
    public void searchListsTheMatchingContactsAndNeedsText() throws Exception {
        Activity home = Start.launch();
        EditText search = home.findViewById(R.id.etSearch);
        search.setText(" ");
        assertNull(clicked(home, R.id.ivSearch));
        assertEquals("Please type something to search..", ShadowToast.getTextOfLatestToast());

        search.setText("FALCON");
        Intent found = clicked(home, R.id.ivSearch);
        assertEquals(List.of("Falcon Wing Aviation, Abu Dhabi", "Sand Falcon Logistics, Dubai"),
                rows(list(found)));
    }

    @Test
    public void pagesGoForwardAndBackWithTheSameCityAndSearch() throws Exception {
        ListActivity first = list(new Intent());
        assertEquals("Page: 1", text(first, R.id.tvPage));
        assertEquals(View.INVISIBLE, first.footerLeft.getVisibility());
        Intent second = clicked(first, R.id.ivRight);
        assertEquals(2, second.getIntExtra(Const.PAGE, 0));
        assertEquals("ALL", second.getStringExtra(Const.CITY));
        assertEquals("NULL", second.getStringExtra(Const.SEARCH));

        ListActivity page2 = list(second);
        assertEquals("Page: 2", text(page2, R.id.tvPage));
        assertEquals(10, rows(page2).size());
        assertFalse(rows(page2).contains(rows(first).get(0)));
        Intent back = clicked(page2, R.id.ivLeft);
        assertEquals(1, back.getIntExtra(Const.PAGE, 0));
        assertTrue(page2.isFinishing());

        assertEquals(5, rows(list(clicked(page2, R.id.ivRight).putExtra(Const.PAGE, 3))).size());
    }

    @Test
    public void listShowsLoadingNoDataAndErrorsWhoseTapRetriesTheSamePage() throws Exception {
        Intent dubai2 = new Intent().putExtra(Const.CITY, "Dubai").putExtra(Const.PAGE, 2);
        ListActivity waiting = list(dubai2);
        waiting.loadList("NULL", "Dubai", 2);
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.tvLoading).getVisibility());

        ListActivity empty = list(new Intent().putExtra(Const.PAGE, 4));
        assertEquals("Sorry no data found.", text(empty, R.id.tvInfo));

        backend.stop();
        ListActivity failed = list(dubai2);
        assertEquals("Error loading. \n Click to retry", text(failed, R.id.tvInfo));
        backend.start(port);
        Intent retry = clicked(failed, R.id.tvInfo);
        assertTrue(failed.isFinishing());
        assertEquals(List.of("Harbor Gate Security, Dubai", "Date Palm Foods, Dubai"), rows(list(retry)));

        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("You have no internet connection. \n Click to retry", text(list(dubai2), R.id.tvInfo));
    }

    @Test
    public void aTappedContactOpensWithItsFieldsAndShowsAsViewed() throws Exception {
        ListActivity list = list(new Intent().putExtra(Const.CITY, "Sharjah"));
        View row = list.listAdapter.getView(0, null, list.lvMain);
        assertEquals(R.drawable.not_viewed, image(row));
        list.lvMain.performItemClick(row, 0, 0);
        assertEquals(R.drawable.viewed, image(row));

        ContactVIewer contact = open(ContactVIewer.class, shadowOf(list).getNextStartedActivity());
        assertEquals("Heritage Lane Printing", text(contact, R.id.tvCompany));
        assertEquals("Sharjah", text(contact, R.id.tvCity));
        assertEquals("2026-11-08", text(contact, R.id.tvDate));
        assertEquals("hr@heritagelane.example", text(contact, R.id.tvEmail));
        assertEquals("+971 4 555 1777", text(contact, R.id.tvPhone));
        assertEquals("", text(contact, R.id.tvWebsite));

        ListActivity again = list(new Intent().putExtra(Const.CITY, "Sharjah"));
        assertEquals(R.drawable.viewed, image(again.listAdapter.getView(0, null, again.lvMain)));
        assertEquals(R.drawable.not_viewed, image(again.listAdapter.getView(1, null, again.lvMain)));
    }

    static Intent contact(String email, String phone, String website) {
        return new Intent().putExtra("id", "7").putExtra("company", "Golden Souk Retail")
                .putExtra("email", email).putExtra("phone", phone).putExtra("website", website);
    }

    @Test
    public void contactActionsMailDialAndBrowseOrSayTheFieldIsEmpty() {
        ContactVIewer full = open(ContactVIewer.class,
                contact("hr@goldensouk.example", "+971 4 555 1259", "www.goldensouk.example"));
        Intent mail = clicked(full, R.id.butEmail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:hr@goldensouk.example", mail.getDataString());
        Intent dial = clicked(full, R.id.butPhone);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+971 4 555 1259", dial.getDataString());
        Intent web = clicked(full, R.id.butWebsite);
        assertEquals(WebViewer.class.getName(), web.getComponent().getClassName());
        assertEquals("www.goldensouk.example", web.getStringExtra("website"));

        ContactVIewer empty = open(ContactVIewer.class, contact("", " ", ""));
        assertNull(clicked(empty, R.id.butEmail));
        assertEquals("Sorry this company has no email address.", ShadowToast.getTextOfLatestToast());
        assertNull(clicked(empty, R.id.butPhone));
        assertEquals("Sorry this company has no phone number.", ShadowToast.getTextOfLatestToast());
        assertNull(clicked(empty, R.id.butWebsite));
        assertEquals("Sorry this company has no website address.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webViewerAddsTheSchemeKeepsLinksInsideAndGoesBackFirst() {
        WebViewer viewer = open(WebViewer.class, new Intent().putExtra("website", "www.goldensouk.example"));
        WebView web = viewer.findViewById(R.id.webView);
        assertEquals("http://www.goldensouk.example", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("http://www.goldensouk.example");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://goldensouk.example/jobs"));
        assertEquals("https://goldensouk.example/jobs", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("https://goldensouk.example/jobs");

        viewer.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(viewer.isFinishing());
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void everyScreenHasTheMenuAndTheBanner() throws Exception {
        Intent contact = contact("a@b.example", "1", "b.example");
        Activity[] screens = {Start.launch(), list(new Intent()), open(ContactVIewer.class, contact),
                open(WebViewer.class, new Intent().putExtra("website", "b.example")),
                open(Settings.class, new Intent())};
        for (Activity screen : screens) {
            assertTrue(screen.findViewById(R.id.ad_view) instanceof AdView);
            screen.findViewById(R.id.ivMenu).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            Menu menu = popup.getMenu();
            assertEquals("Help", menu.getItem(0).getTitle());
            PopupMenu.OnMenuItemClickListener choose = shadowOf(popup).getOnMenuItemClickListener();
            choose.onMenuItemClick(menu.getItem(0));
            assertEquals("http://hr-contacts.example/hremail/help.php",
                    shadowOf(screen).getNextStartedActivity().getStringExtra("website"));
            assertEquals("About US", menu.getItem(1).getTitle());
            choose.onMenuItemClick(menu.getItem(1));
            assertEquals("http://hr-contacts.example/hremail/about.php",
                    shadowOf(screen).getNextStartedActivity().getStringExtra("website"));
            assertEquals("Settings", menu.getItem(2).getTitle());
            choose.onMenuItemClick(menu.getItem(2));
            assertEquals(Settings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void settingsUpdateButtonShowsTheNewerVersionAndItsUrl() throws Exception {
        Settings settings = open(Settings.class, new Intent());
        backend.update.put("version", "2");
        settings.findViewById(R.id.buttonupdate).performClick();
        Start.await(() -> settings.nav.updateWinowOn);
        assertEquals("New Update Available\nNote: Faster search and new contacts.", text(settings, R.id.tvUpdate));
        Intent update = clicked(settings, R.id.butUpdateNow);
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://hr-contacts.example/download", update.getDataString());
        settings.onBackPressed();
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.updateContainer).getVisibility());
        assertFalse(settings.isFinishing());

        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        settings.findViewById(R.id.buttonupdate).performClick();
        assertEquals("You have no internet connection..", ShadowToast.getTextOfLatestToast());
    }
}
