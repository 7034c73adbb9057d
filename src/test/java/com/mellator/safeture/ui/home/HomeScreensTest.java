/*
 * Runs the main activity against the GwsServer stub and reads the results through views and the
 * WebView's last loaded URL. The helpers below rebuild ListView children so that rows can be read
 * and clicked. The failure tests stop the stub server and restart it in finally through server(),
 * so later tests still have a server. Opening an alert and then going back must change its dot
 * from solid to outline.
 */
package com.mellator.safeture.ui.home;

import static com.mellator.TestSupport.answer;
import static com.mellator.TestSupport.awaitFragment;
import static com.mellator.TestSupport.holdServerCalls;
import static com.mellator.TestSupport.idleUntil;
import static com.mellator.TestSupport.mainScreen;
import static com.mellator.TestSupport.navigate;
import static com.mellator.TestSupport.runFor;
import static com.mellator.TestSupport.server;
import static com.mellator.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.mellator.AppTest;
import com.mellator.common.ApplicationState;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.MainActivity;
import com.mellator.safeture.R;

import gwsstub.GwsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

/** The main screen's alerts, region info, local news and country choice. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest extends AppTest {

    /**
     * Waits until the adapter has at least one item, then creates the child views so getChildAt
     * can return rows.
     */
    private static ListView shownList(Activity main) {
        ListView list = main.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Passes the adapter's item id, as a real click would, so listeners that use the id receive
     * the right value.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /**
     * Rebuilds the rows first so the dot reflects the current adapter data. It then returns the
     * drawable resource id that the severity image was created from.
     */
    private static int dot(ListView list, int position) {
        shadowOf(list).populateItems();
        ImageView severity = list.getChildAt(position).findViewById(R.id.image_severity);
        return shadowOf(severity.getDrawable()).getCreatedFromResId();
    }

    private static String loadedUrl(Activity main) {
        WebView web = main.findViewById(R.id.webView);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void alertIsMarkedReadAndOpensItsPage() {
        Activity main = mainScreen();
        ListView alerts = shownList(main);
        assertTrue(texts(alerts.getChildAt(0)).contains("Winter storm warning for the north-east: travel is disrupted."));
        // Before anything is opened, alert 0 shows a solid red dot and alert 1 a solid green one.
        assertEquals(R.drawable.dot_solid_red, dot(alerts, 0));
        assertEquals(R.drawable.dot_solid_green, dot(alerts, 1));

        tap(alerts, 0);
        awaitFragment(main, R.id.frame, IncidentWebFragment.class);
        // Alert 0 opens its page with key 1001.
        assertEquals("https://localhost:18443/alert?key=1001", loadedUrl(main));
        main.onBackPressed();
        awaitFragment(main, R.id.frame, AlertsFragment.class);
        // The list is fetched again after going back. Alert 0 now has an outline red dot, which
        // marks it as read, while alert 1 keeps its solid green dot.
        alerts = shownList(main);
        assertEquals(R.drawable.dot_outline_red, dot(alerts, 0));
        assertEquals(R.drawable.dot_solid_green, dot(alerts, 1));
    }

    @Test
    public void refreshWithoutTheServerShowsTheDownloadFailed() {
        Activity main = mainScreen();
        // With the server stopped before the refresh, the download fails and the alerts text shows
        // the error.
        GwsServer.stop();
        try {
            shadowOf(main).clickMenuItem(R.id.action_refresh);
            idleUntil(() -> texts(main.findViewById(R.id.alerts_textview)).contains("Could not download incidents"));
        } finally {
            server();
        }
    }

    @Test
    public void refreshWhoseNewsFailShowsTheDownloadFailed() {
        Activity main = mainScreen();
        // The refresh starts while server calls are held. answer releases the held calls, and
        // stopping the server straight after makes the calls that follow fail.
        CountDownLatch held = holdServerCalls();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        answer(held);
        GwsServer.stop();
        try {
            idleUntil(() -> texts(main.findViewById(R.id.alerts_textview)).contains("Could not download incidents"));
        } finally {
            server();
        }
    }

    @Test
    public void regionInfoShowsTheRegionsPageAndFollowsItsChange() {
        Activity main = mainScreen();
        navigate(main, R.id.regioninfo);
        awaitFragment(main, R.id.frame, CountryCardFragment.class);
        // The initial region gives regionId 1 in the country card URL.
        assertEquals("https://localhost:18443/countrycard?regionId=1&version=2", loadedUrl(main));

        Intent changed = new Intent(ApplicationState.REGION_CHANGED).putExtra("com.mellator.common.EXTRA_REGION_KEY", "GB");
        LocalBroadcastManager.getInstance(main).sendBroadcast(changed);
        runFor(100);
        // After the GB broadcast and 100 ms, the page reloads with regionId 3 and the subtitle
        // shows the region's name.
        assertEquals("https://localhost:18443/countrycard?regionId=3&version=2", loadedUrl(main));
        assertEquals("United Kingdom", ((MainActivity) main).getSupportActionBar().getSubtitle());
    }

    @Test
    public void localNewsListsTheStoredNewsAndOpensTheirLinks() throws Exception {
        Activity main = mainScreen();
        navigate(main, R.id.localnews);
        awaitFragment(main, R.id.frame, LocalNewsFragment.class);
        ListView news = shownList(main);
        assertTrue(texts(news).contains("Airports expect record holiday traffic"));
        // Fetching the news stores them in localnews_US.json.
        assertTrue(main.getFileStreamPath("localnews_US.json").exists());
        // The stored file is replaced with an item that has no date, and ALERT_DATA_CHANGED is
        // broadcast. The tap below must still open the earlier item's link, news id 12.
        try (FileOutputStream broken = new FileOutputStream(main.getFileStreamPath("localnews_US.json"))) {
            broken.write("{\"items\":[{\"title\":\"No date\"}]}".getBytes("UTF-8"));
        }
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.mellator.common.ALERT_DATA_CHANGED"));
        runFor(100);

        tap(news, 1);
        awaitFragment(main, R.id.frame, IncidentWebFragment.class);
        assertEquals("https://localhost:18443/news?id=12", loadedUrl(main));
    }

    @Test
    public void choosingACountryReloadsItsAlertsAndNews() {
        MainActivity main = (MainActivity) mainScreen();
        shadowOf(main).clickMenuItem(R.id.action_home_country);
        awaitFragment(main, R.id.frame, CountrySelectFragment.class);
        ListView countries = shownList(main);
        // The country picker shows three rows, with a check mark visible and Sweden in row 1.
        assertEquals(3, countries.getCount());
        assertTrue(main.findViewById(R.id.text_check_mark).isShown());
        assertTrue(texts(countries.getChildAt(1)).contains("Sweden"));

        tap(countries, 1);
        awaitFragment(main, R.id.frame, AlertsFragment.class);
        // Tapping Sweden saves SE as the custom country, sets the subtitle and returns to the
        // alerts.
        assertEquals("SE", PrefsUtil.getCustomCountry(main).getIsoCode());
        assertEquals("Sweden", main.getSupportActionBar().getSubtitle());
        ListView alerts = shownList(main);
        // The SE alerts arrive later, so the test waits for exactly one row and rebuilds the views
        // before reading them.
        idleUntil(() -> alerts.getCount() == 1);
        shadowOf(alerts).populateItems();
        assertTrue(texts(alerts).contains("Strike in public transport in Stockholm on Monday."));

        navigate(main, R.id.localnews);
        awaitFragment(main, R.id.frame, LocalNewsFragment.class);
        // Local news follows the chosen country too.
        assertTrue(texts(shownList(main)).contains("Snow slows traffic around Stockholm"));
    }
}
