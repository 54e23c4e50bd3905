/*
 * Tests the application's two background syncs, top-sold products and categories, against a
 * TestServer. It checks when a top-sold fetch happens (refresh flag, last call over a day old,
 * empty table) and what reaches the sync listener. Every test stores customer 42 and installs a
 * proxy listener that records only the names of the callbacks it gets, so assertions compare
 * sequences of method names. Because the syncs finish off the main thread, each step ends with
 * waitFor on an outcome, or settle when none can be waited for. A shared analytics instance and
 * the reset of an older database are checked too.
 */
package com.synolix.niraliprakashan;

import static com.synolix.niraliprakashan.TestServer.CATEGORIES;
import static com.synolix.niraliprakashan.TestServer.TOP_SOLD;
import static com.synolix.niraliprakashan.TestServer.products;
import static com.synolix.niraliprakashan.TestServer.settle;
import static com.synolix.niraliprakashan.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.synolix.niraliprakashan.data.LocalDatabase;
import com.synolix.niraliprakashan.listener.StoreClickListener;
import com.synolix.niraliprakashan.util.NetworkUtils;
import com.synolix.niraliprakashan.util.PreferenceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EventLog.class, instrumentedPackages = "com.google.firebase.analytics")
public class SynolixApplicationTest {

    /**
     * This is the app's top-sold cache table, read through ids() and seeded by cacheRow().
     */
    private static final String TABLE = "listing_top_sold_products";

    private TestServer server;
    private SynolixApplication app;
    private PreferenceManager prefs;
    private LocalDatabase db;
    /**
     * Synchronized because callbacks may arrive from any thread. It is never cleared, so calling
     * listen() again keeps earlier names and counts keep rising.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        app = (SynolixApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getInstance(app);
        prefs.putString("CUSTOMER_ID", "42");
        db = LocalDatabase.getInstance(app);
        listen();
    }

    @After
    public void tearDown() {
        EventLog.events.clear();
        server.stop();
    }

    /** Sets a listener that records the callbacks it gets, as the store screen's would run. */
    private void listen() {
        // The proxy records only the method name; the callback's arguments are dropped.
        app.setSyncListener((StoreClickListener) Proxy.newProxyInstance(StoreClickListener.class.getClassLoader(),
                new Class[]{StoreClickListener.class}, (proxy, method, args) -> calls.add(method.getName())));
    }

    private List<String> ids(String table) {
        List<String> ids = new ArrayList<>();
        for (java.util.HashMap<String, String> row : db.query(table, null, null, -1)) {
            // Product rows are keyed by product_id, category rows by level:parent_name:name:url. A
            // top-level category with no url reads "0::School:", which shows blanks are stored as
            // empty strings.
            ids.add(row.containsKey("product_id") ? row.get("product_id") : row.get("level") + ":" + row.get("parent_name") + ":" + row.get("name") + ":" + row.get("url"));
        }
        return ids;
    }

    /**
     * The single row holds only product_id "old", so a fetch that rewrites the cache shows up as
     * that id disappearing.
     */
    private void cacheRow() {
        ContentValues row = new ContentValues();
        row.put("product_id", "old");
        db.insertRows(TABLE, Collections.singletonList(row));
    }

    @Test
    public void refreshFlagEmptiesTheCacheAndFetches() throws Exception {
        cacheRow();
        // A fresh call time alone would skip the fetch, as the cached-rows test shows, so here
        // only the refresh flag can cause it.
        prefs.putString("LAST_TIME_STORE_MANUFACTURER_TOP_SOLD_API_CALL", String.valueOf(System.currentTimeMillis()));
        prefs.putString("REFRESH_STORE_MANUFACTURER_TOP_SOLD", "1");
        server.bodies.put(TOP_SOLD, products(2));

        app.checkTopSoldSync();
        waitFor(() -> calls.size() == 1);

        assertEquals(Arrays.asList("loadTopSoldProducts"), calls);
        // The server sends ids with a leading space, such as " 1", so the stored "1" shows they
        // are trimmed. The missing "old" shows the cache was emptied before the insert.
        assertEquals(Arrays.asList("1", "2"), ids(TABLE));
        // The flag is set back to "0" after the fetch, so the next check does not force another.
        assertEquals("0", prefs.getString("REFRESH_STORE_MANUFACTURER_TOP_SOLD"));
        // Exactly one request was made, with its form parameters in this order.
        assertEquals(Arrays.asList(TOP_SOLD + " filter_manufacturer_id=111&no_of_days=30&customer_id=42&login_source=android_app_SAMPLEPUBLISHER"), server.requests);
    }

    @Test
    public void fetchesWithNoCallTimeAfterADayAndOnAnEmptyTable() throws Exception {
        server.bodies.put(TOP_SOLD, products(1));
        app.checkTopSoldSync();
        waitFor(() -> calls.size() == 1);
        assertEquals(1, server.count(TOP_SOLD));

        // 86400000 ms is 24 hours; the extra 60000 ms puts the call time clearly past one day.
        long dayAgo = System.currentTimeMillis() - 86400000L - 60000L;
        prefs.putString("LAST_TIME_STORE_MANUFACTURER_TOP_SOLD_API_CALL", String.valueOf(dayAgo));
        listen();
        app.checkTopSoldSync();
        waitFor(() -> calls.size() == 2);
        assertEquals(2, server.count(TOP_SOLD));

        // The call time is now recent, so only the empty table can trigger the third fetch.
        db.execute("DELETE FROM " + TABLE);
        listen();
        app.checkTopSoldSync();
        waitFor(() -> calls.size() == 3);
        assertEquals(3, server.count(TOP_SOLD));
        assertEquals(Arrays.asList("1"), ids(TABLE));
    }

    @Test
    public void cachedRowsGoToTheListenerWithoutARequest() throws Exception {
        cacheRow();
        prefs.putString("LAST_TIME_STORE_MANUFACTURER_TOP_SOLD_API_CALL", String.valueOf(System.currentTimeMillis()));

        app.checkTopSoldSync();
        // settle gives a late request time to reach the server, which makes the zero count
        // meaningful.
        settle();

        assertEquals(Arrays.asList("loadTopSoldProducts"), calls);
        assertEquals(0, server.requests.size());
    }

    @Test
    public void offlineTheListenerHearsNoInternet() throws Exception {
        // A null active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        app.checkTopSoldSync();
        settle();

        assertEquals(Arrays.asList("hideTopSoldLayout"), calls);
        assertEquals(0, server.requests.size());
    }

    @Test
    public void aRunningFetchIsNotStartedTwice() throws Exception {
        server.bodies.put(TOP_SOLD, products(1));

        app.checkTopSoldSync();
        // The second check runs while the first fetch is still going.
        app.checkTopSoldSync();
        waitFor(() -> calls.size() == 1);
        // settle after the callback so a late duplicate fetch would still be counted.
        settle();

        assertEquals(1, server.count(TOP_SOLD));
        assertEquals(Arrays.asList("loadTopSoldProducts"), calls);
    }

    @Test
    public void topSoldSyncKeepsSixRowsAndEmptiesTheTableOnNoDataOrFailure() throws Exception {
        server.bodies.put(TOP_SOLD, products(10));
        // startTopSoldSync skips the when-to-fetch checks; of 10 products, only ids 1 to 6 are
        // kept.
        app.startTopSoldSync(System.currentTimeMillis());
        waitFor(() -> calls.size() == 1);
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6"), ids(TABLE));

        server.bodies.put(TOP_SOLD, "[]");
        listen();
        app.startTopSoldSync(System.currentTimeMillis());
        waitFor(() -> calls.size() == 2);
        // The list keeps the first sync's callback, so the empty answer adds only
        // hideTopSoldSection and empties the table.
        assertEquals(Arrays.asList("loadTopSoldProducts", "hideTopSoldSection"), calls);
        assertTrue(ids(TABLE).isEmpty());

        // With no body the server answers 500.
        server.bodies.remove(TOP_SOLD);
        cacheRow();
        listen();
        app.startTopSoldSync(System.currentTimeMillis());
        // A failed fetch brings no callback, so the wait is on the table, whose cached row is
        // cleared.
        waitFor(() -> ids(TABLE).isEmpty());
        settle();
        // Still two: the failure added no callback.
        assertEquals(2, calls.size());
    }

    @Test
    public void categoriesSyncFlattensTheTreeAndKeepsItOnFailure() throws Exception {
        // Two top-level categories, one with a child; School has no url and no children.
        server.bodies.put(CATEGORIES, "[{\"name\":\"Pharmacy\",\"url\":\"https://s/ph\",\"children\":[{\"name\":\"B.Pharm\",\"url\":\"https://s/bp\"}]},"
                + "{\"name\":\"School\",\"children\":[]}]");
        app.startCategoriesSync(app);
        waitFor(() -> ids("store_category").size() == 3);
        // The tree is flattened with each parent before its children; children get level 1 and
        // their parent's name.
        assertEquals(Arrays.asList("0::Pharmacy:https://s/ph", "1:Pharmacy:B.Pharm:https://s/bp", "0::School:"), ids("store_category"));
        // Unlike top-sold, this request carries only the customer and login source.
        assertEquals(CATEGORIES + " customer_id=42&login_source=android_app_SAMPLEPUBLISHER", server.requests.get(0));

        server.bodies.remove(CATEGORIES);
        app.startCategoriesSync(app);
        waitFor(() -> server.requests.size() == 2);
        settle();
        // A 500 answer leaves the three earlier rows in place.
        assertEquals(3, ids("store_category").size());

        server.bodies.put(CATEGORIES, "[]");
        app.startCategoriesSync(app);
        // An empty list, unlike a failure, empties the table.
        waitFor(() -> ids("store_category").isEmpty());
    }

    @Test
    public void oneAnalyticsLogsTheTrackedEvents() {
        // The app hands out one analytics instance, not a new one per call.
        assertSame(app.getAnalytics(), app.getAnalytics());

        // The call reaches the shadowed logEvent; its second and third arguments land in value_1
        // and value_2.
        NetworkUtils.trackEvent("Store_Menu", "42", "Pharmacy");

        assertEquals(Arrays.asList("Store_Menu 42 Pharmacy"), EventLog.events);
    }

    @Test
    public void anOlderDatabaseIsReset() {
        assertFalse(LocalDatabase.needsReset(app));
        // Opens the app's own database file directly and lowers its version, so it looks like an
        // older install.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(LocalDatabase.DATABASE_NAME), null);
        old.setVersion(LocalDatabase.DATABASE_VERSION - 1);
        old.close();
        assertTrue(LocalDatabase.needsReset(app));

        LocalDatabase.reset(app);

        assertFalse(LocalDatabase.needsReset(app));
        // After reset both tables can be queried and are empty.
        assertTrue(ids(TABLE).isEmpty() && ids("store_category").isEmpty());
    }
}
