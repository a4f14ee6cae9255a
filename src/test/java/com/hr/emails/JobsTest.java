/*
 * Robolectric tests that drive the app's screens as a user would, against Backend, a local HTTPS
 * server that Start.serve starts and points Ion's proxy at. Each test gets a fresh backend from
 * serve() and has it stopped by stop(). The helpers open an activity through its full lifecycle,
 * click a view and take the intent that click started, and wait with Start.await until a list has
 * loaded. To steer the app, tests change backend.update so the update check sees a newer version,
 * stop and restart the backend to cause load errors, and call offline() to remove the network.
 */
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
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What a user does with the app, from its launcher activity, against the backend's replacement. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Tests mutate its update JSON and stop or restart it, so it is rebuilt for every test rather
     * than shared.
     */
    Backend backend;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the proxy take any free port; serve also sets Ion's SSL proxy and trust, so
        // the app's unchanged HTTPS URLs reach this backend.
        backend = Start.serve(0);
    }

    @After
    public void stop() throws Exception {
        backend.stop();
    }

    /**
     * setup() runs create, start, resume and visible, so views exist and any request made in
     * onCreate has already been sent.
     */
    static <T extends Activity> T open(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Returns the activity the click started, or null when it started none; tests use null to
     * prove a toast was shown instead of navigating. Each started intent is consumed when read, so
     * a later call sees only newer ones.
     */
    static Intent clicked(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * With no active network info, the app's connection check fails before any request is made.
     */
    static void offline() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Opens the list that the intent asks for and waits until it has loaded or failed. */
    static ListActivity list(Intent intent) throws InterruptedException {
        ListActivity list = open(ListActivity.class, intent);
        // The loading label hides on success, on no data and on error alike; await gives up after
        // ten seconds without failing, so a stuck list shows up as a failed assertion later.
        Start.await(() -> list.findViewById(R.id.tvLoading).getVisibility() != View.VISIBLE);
        return list;
    }

    /** Each row as the list shows it: company, city. */
    static List<String> rows(ListActivity list) {
        List<String> rows = new ArrayList<>();
        // Asking the adapter with a null convertView builds a fresh row for each position,
        // independent of which rows the ListView has laid out.
        for (int x = 0; x < list.listAdapter.getCount(); x++) {
            View row = list.listAdapter.getView(x, null, list.lvMain);
            rows.add(((TextView) row.findViewById(R.id.tvCompany)).getText() + ", "
                    + ((TextView) row.findViewById(R.id.tvCity)).getText());
        }
        return rows;
    }

    static int image(View row) {
        // The resource the icon was inflated from tells viewed rows from not-viewed ones.
        return shadowOf(((ImageView) row.findViewById(R.id.ivView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeChecksForUpdateAtStartAndBackClosesTheNewerVersionsPanel() throws Exception {
        // The backend's version is not newer than the app's, so the check only toasts; after
        // setting version 2 the launch shows the update panel and no toast.
        Start.launch();
        assertEquals("You are already updated", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        backend.update.put("version", "2");
        Activity home = Start.launch();
        assertNull(ShadowToast.getTextOfLatestToast());
        // The first back only hides the update panel; the second one finishes the activity.
        home.onBackPressed();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.updateContainer).getVisibility());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void cityButtonsListThatCitysContacts() throws Exception {
        Activity home = Start.launch();
        // The "all" button sends no city at all, while the city buttons send the city name.
        assertFalse(clicked(home, R.id.butAll).hasExtra(Const.CITY));
        assertEquals("Abu Dhabi", clicked(home, R.id.butAbu).getStringExtra(Const.CITY));
        List<String> rows = rows(list(clicked(home, R.id.butDubai)));
        assertEquals(10, rows.size());
        for (String row : rows) {
            assertTrue(row, row.endsWith(", Dubai"));
        }
    }

    @Test
    public void searchListsTheMatchingContactsAndNeedsText() throws Exception {
        Activity home = Start.launch();
        EditText search = home.findViewById(R.id.etSearch);
        // A search of only whitespace counts as empty: no list is started and a toast is shown.
        search.setText(" ");
        assertNull(clicked(home, R.id.ivSearch));
        assertEquals("Please type something to search..", ShadowToast.getTextOfLatestToast());

        // The backend lowercases both sides and matches company or email, so upper-case text finds
        // both rows, newest registration first.
        search.setText("FALCON");
        assertEquals(List.of("Falcon Wing Aviation, Abu Dhabi", "Sand Falcon Logistics, Dubai"),
                rows(list(clicked(home, R.id.ivSearch))));
    }

    @Test
    public void pagesGoForwardAndBackWithTheSameCityAndSearch() throws Exception {
        // An empty intent means page 1, every city, no search; the left arrow is hidden on the
        // first page.
        ListActivity first = list(new Intent());
        assertEquals("Page: 1", text(first, R.id.tvPage));
        assertEquals(View.INVISIBLE, first.footerLeft.getVisibility());
        Intent second = clicked(first, R.id.ivRight);
        // The next page carries the literal "ALL" and "NULL" strings, which the backend reads as
        // no city and no search filter.
        assertEquals("2 ALL NULL", second.getIntExtra(Const.PAGE, 0) + " "
                + second.getStringExtra(Const.CITY) + " " + second.getStringExtra(Const.SEARCH));

        ListActivity page2 = list(second);
        assertEquals("Page: 2", text(page2, R.id.tvPage));
        assertEquals(10, rows(page2).size());
        assertFalse(rows(page2).contains(rows(first).get(0)));
        // Going left starts the previous page and finishes this one; page 3 holds only 5 rows, so
        // page 4 starts at contact 30 of 25 and gets NO_DATA.
        assertEquals(1, clicked(page2, R.id.ivLeft).getIntExtra(Const.PAGE, 0));
        assertTrue(page2.isFinishing());
        assertEquals(5, rows(list(clicked(page2, R.id.ivRight))).size());
    }

    @Test
    public void listShowsLoadingNoDataAndErrorsWhoseTapRetriesTheSamePage() throws Exception {
        Intent dubai2 = new Intent().putExtra(Const.CITY, "Dubai").putExtra(Const.PAGE, 2);
        ListActivity loading = list(dubai2);
        // Arguments run search, city, page; calling it directly shows the loading label again
        // while the request is in flight.
        loading.loadList("NULL", "Dubai", 2);
        assertEquals(View.VISIBLE, loading.findViewById(R.id.tvLoading).getVisibility());
        assertEquals("Sorry no data found.", text(list(new Intent().putExtra(Const.PAGE, 4)), R.id.tvInfo));

        // Ion's proxy setting still names this port, so the backend must restart on the same one
        // for the retry to reach it.
        int port = backend.proxy.getLocalPort();
        backend.stop();
        ListActivity failed = list(dubai2);
        assertEquals("Error loading. \n Click to retry", text(failed, R.id.tvInfo));
        backend.start(port);
        // Tapping the error starts the same city and page again and finishes the failed screen;
        // Dubai's page 2 holds the last 2 of its 12 contacts.
        Intent retry = clicked(failed, R.id.tvInfo);
        assertTrue(failed.isFinishing());
        assertEquals(List.of("Harbor Gate Security, Dubai", "Date Palm Foods, Dubai"), rows(list(retry)));

        offline();
        // With no network the list shows its own message, without making a request.
        assertEquals("You have no internet connection. \n Click to retry", text(list(dubai2), R.id.tvInfo));
    }

    @Test
    public void aTappedContactOpensWithItsFieldsAndShowsAsViewed() throws Exception {
        ListActivity list = list(new Intent().putExtra(Const.CITY, "Sharjah"));
        View row = list.listAdapter.getView(0, null, list.lvMain);
        assertEquals(R.drawable.not_viewed, image(row));
        // Tapping a row marks it viewed at once and starts the contact screen with that contact's
        // fields.
        list.lvMain.performItemClick(row, 0, 0);
        assertEquals(R.drawable.viewed, image(row));

        ContactVIewer contact = open(ContactVIewer.class, shadowOf(list).getNextStartedActivity());
        String shown = "";
        for (int id : new int[] {R.id.tvCompany, R.id.tvCity, R.id.tvDate, R.id.tvEmail, R.id.tvPhone, R.id.tvWebsite}) {
            shown += text(contact, id) + "|";
        }
        // The website is empty, so the joined text ends with an empty field before the last
        // separator.
        assertEquals("Heritage Lane Printing|Sharjah|2026-11-08|hr@heritagelane.example|+971 4 555 1777||", shown);

        // Scrolling to the last row brings the footer into view so its page label can be hit by a
        // synthesized touch.
        list.lvMain.setSelection(list.contactList.size() - 1);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofSeconds(1));
        View footer = (View) list.footerPage.getParent();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The touch lands one pixel inside the page label, offset by the footer's position in
            // the list.
            list.lvMain.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    footer.getLeft() + list.footerPage.getLeft() + 1, footer.getTop() + 1, 0));
        }
        looper.idleFor(Duration.ofSeconds(1));
        // A tap on the footer is not an item click, so no contact screen is started.
        assertNull(shadowOf(list).getNextStartedActivity());

        ListActivity again = list(new Intent().putExtra(Const.CITY, "Sharjah"));
        // A fresh list of the same city still shows row 0 as viewed, so the viewed mark outlives
        // the activity; row 1 was never tapped.
        assertEquals(R.drawable.viewed, image(again.listAdapter.getView(0, null, again.lvMain)));
        assertEquals(R.drawable.not_viewed, image(again.listAdapter.getView(1, null, again.lvMain)));
    }

    /**
     * Fixed id and company; only the three action fields vary between tests.
     */
    static Intent contact(String email, String phone, String website) {
        return new Intent().putExtra("id", "7").putExtra("company", "Golden Souk Retail")
                .putExtra("email", email).putExtra("phone", phone).putExtra("website", website);
    }

    @Test
    public void contactActionsMailDialAndBrowseOrSayTheFieldIsEmpty() {
        ContactVIewer full = open(ContactVIewer.class, contact("hr@souk.example", "+971 4 555", "souk.example"));
        Intent mail = clicked(full, R.id.butEmail);
        assertEquals(Intent.ACTION_SENDTO + " mailto:hr@souk.example", mail.getAction() + " " + mail.getData());
        Intent dial = clicked(full, R.id.butPhone);
        assertEquals(Intent.ACTION_DIAL + " tel:+971 4 555", dial.getAction() + " " + dial.getData());
        Intent web = clicked(full, R.id.butWebsite);
        assertEquals(WebViewer.class.getName(), web.getComponent().getClassName());
        assertEquals("souk.example", web.getStringExtra("website"));

        // A phone of one space counts as empty too, like the empty email and website.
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
        WebViewer viewer = open(WebViewer.class, new Intent().putExtra("website", "souk.example"));
        WebView web = viewer.findViewById(R.id.webView);
        assertEquals("http://souk.example", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("http://souk.example");
        // Returning true keeps the link in this WebView, which loads it itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://souk.example/jobs"));
        assertEquals("https://souk.example/jobs", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("https://souk.example/jobs");

        // With two history entries, the first back goes back a page; the next back has no history
        // left and finishes.
        viewer.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(viewer.isFinishing());
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void everyScreenHasTheMenuAndTheBanner() throws Exception {
        // Every screen, the launcher through Settings, carries the banner and the menu icon.
        Activity[] screens = {Start.launch(), list(new Intent()), open(ContactVIewer.class, contact("", "", "")),
                open(WebViewer.class, new Intent().putExtra("website", "souk.example")),
                open(Settings.class, new Intent())};
        String[] opens = {"https://hr-contacts.example/hremail/help.php",
                "https://hr-contacts.example/hremail/about.php", Settings.class.getName()};
        for (Activity screen : screens) {
            assertTrue(screen.findViewById(R.id.ad_view) instanceof AdView);
            screen.findViewById(R.id.ivMenu).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            Menu menu = popup.getMenu();
            assertEquals("Help, About US, Settings", menu.getItem(0).getTitle() + ", "
                    + menu.getItem(1).getTitle() + ", " + menu.getItem(2).getTitle());
            for (int x = 0; x < opens.length; x++) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(x));
                Intent opened = shadowOf(screen).getNextStartedActivity();
                // Help and About open the web viewer with the backend's page URL; Settings opens
                // the Settings activity by class.
                assertEquals(opens[x], x < 2 ? opened.getStringExtra("website") : opened.getComponent().getClassName());
            }
        }
    }

    @Test
    public void settingsUpdateButtonChecksAndShowsTheNewerVersionsUrl() throws Exception {
        Settings settings = open(Settings.class, new Intent());
        settings.findViewById(R.id.buttonupdate).performClick();
        Start.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You are already updated", ShadowToast.getTextOfLatestToast());
        backend.update.put("version", "2");
        settings.findViewById(R.id.buttonupdate).performClick();
        // The panel opens only after the response arrives, so the test waits on the flag the
        // screen sets when the panel is shown.
        Start.await(() -> settings.nav.updateWinowOn);
        assertEquals("New Update Available\nNote: Faster search and new contacts.", text(settings, R.id.tvUpdate));
        Intent update = clicked(settings, R.id.butUpdateNow);
        assertEquals(Intent.ACTION_VIEW + " https://hr-contacts.example/download", update.getAction() + " " + update.getData());
        // Back hides the panel instead of leaving Settings.
        settings.onBackPressed();
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.updateContainer).getVisibility());
        assertFalse(settings.isFinishing());

        ShadowToast.reset();
        backend.stop();
        settings.findViewById(R.id.buttonupdate).performClick();
        // With the backend stopped the check fails without a toast; waiting until Ion has no
        // pending requests shows the failure has already come back.
        Start.await(() -> Ion.getDefault(settings).getPendingRequestCount(settings) == 0);
        assertNull(ShadowToast.getTextOfLatestToast());

        offline();
        settings.findViewById(R.id.buttonupdate).performClick();
        // The offline toast comes at once, since no request is made.
        assertEquals("You have no internet connection..", ShadowToast.getTextOfLatestToast());
    }
}
