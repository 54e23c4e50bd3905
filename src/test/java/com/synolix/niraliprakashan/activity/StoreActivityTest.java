/*
 * Tests the store screen against a TestServer that serves 8 top-sold products and a two-level
 * category tree for customer 42. It covers both top-sold paths, by whether permissions were
 * granted, the hiding of an empty section, and when categories are read from the table or synced.
 * Taps are checked through the address each one opens and the analytics event it logs. open()
 * builds a new activity each time and load() waits for the categories section, which loads last.
 * assertOpened consumes both the started intent and the oldest event, so each check sees only the
 * latest tap.
 */
package com.synolix.niraliprakashan.activity;

import static com.synolix.niraliprakashan.TestServer.CATEGORIES;
import static com.synolix.niraliprakashan.TestServer.TOP_SOLD;
import static com.synolix.niraliprakashan.TestServer.products;
import static com.synolix.niraliprakashan.TestServer.settle;
import static com.synolix.niraliprakashan.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.synolix.niraliprakashan.EventLog;
import com.synolix.niraliprakashan.R;
import com.synolix.niraliprakashan.TestServer;
import com.synolix.niraliprakashan.data.LocalDatabase;
import com.synolix.niraliprakashan.util.AppConstants;
import com.synolix.niraliprakashan.util.PreferenceManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EventLog.class, instrumentedPackages = "com.google.firebase.analytics")
public class StoreActivityTest {

    /**
     * Two parents with one and two children flatten to 5 rows.
     */
    private static final String TREE = "[{\"name\":\"Pharmacy\",\"url\":\"https://s/ph\",\"children\":[{\"name\":\"B.Pharm\",\"url\":\"https://s/bp\"}]},"
            + "{\"name\":\"School\",\"children\":[{\"name\":\"Std 10\",\"url\":\"https://s/10\"},{\"name\":\"Std 12\",\"url\":\"https://s/12\"}]}]";

    private TestServer server;
    private Application app;
    private StoreActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Eight products are served so the six-item limit shows.
        server.bodies.put(TOP_SOLD, products(8));
        server.bodies.put(CATEGORIES, TREE);
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getInstance(app).putString("CUSTOMER_ID", "42");
    }

    @After
    public void tearDown() {
        server.stop();
        EventLog.events.clear();
    }

    private RecyclerView open() throws Exception {
        // Each call creates, starts and resumes a new activity; earlier ones are left as they are.
        activity = Robolectric.setupActivity(StoreActivity.class);
        return load();
    }

    /** Waits for the categories, the screen's last section, and lays it out. */
    private RecyclerView load() throws Exception {
        RecyclerView categories = activity.findViewById(R.id.category_view);
        waitFor(() -> categories.isShown());
        settle();
        return categories;
    }

    private RecyclerView topSold() {
        return activity.findViewById(R.id.manufacturer_top_sold_recycler_view);
    }

    private int rows(String table) {
        return LocalDatabase.getInstance(app).query(table, null, null, -1).size();
    }

    private void tap(RecyclerView list, int position) throws Exception {
        // settle first, so the list has laid out the holder for the position.
        settle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The address opened by the last tap and the event it logged, or nulls. */
    private void assertOpened(String url, String event) {
        // getNextStartedActivity removes the intent it returns, so a later call will not see it
        // again.
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, intent == null ? null : intent.getDataString());
        // Events are taken oldest first, one per call.
        assertEquals(event, EventLog.events.isEmpty() ? null : EventLog.events.remove(0));
    }

    @Test
    public void withoutPermissionsTopSoldComeFromTheServer() throws Exception {
        // Nothing is granted, so the activity asks for STORE_PERMISSIONS while showing its
        // progress bar.
        activity = Robolectric.setupActivity(StoreActivity.class);
        assertTrue(activity.findViewById(R.id.store_progressBar).isShown());
        assertArrayEquals(AppConstants.STORE_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        load();

        // Eight are served and six are shown.
        assertEquals(6, topSold().getAdapter().getItemCount());
        assertEquals(app.getResources().getInteger(R.integer.store_top_sold_product_grid_span_count), ((GridLayoutManager) topSold().getLayoutManager()).getSpanCount());
        assertTrue(activity.findViewById(R.id.manufacturer_top_sold_view_more_button).isShown());
        assertFalse(activity.findViewById(R.id.store_progressBar).isShown());
        // This path does not cache, so the table stays empty.
        assertEquals(0, rows("listing_top_sold_products"));
        assertEquals(1, server.count(TOP_SOLD));
    }

    @Test
    public void withPermissionsTopSoldComeThroughTheSyncAndTheTable() throws Exception {
        // Granting before the activity opens means it never asks.
        shadowOf(app).grantPermissions(AppConstants.STORE_PERMISSIONS);
        open();
        waitFor(() -> topSold().getAdapter().getItemCount() == 6);

        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The six shown products are also stored.
        assertEquals(6, rows("listing_top_sold_products"));
        assertTrue(server.requests.get(0).endsWith("android_app_SAMPLEPUBLISHER"));
        // 5 rows, two parents and three children, as the tree flattens.
        waitFor(() -> rows("store_category") == 5);
    }

    @Test
    public void theTopSoldSectionHidesWithoutProducts() throws Exception {
        server.bodies.put(TOP_SOLD, "[]");
        open();
        waitFor(() -> !activity.findViewById(R.id.store_progressBar).isShown());

        assertEquals(View.GONE, activity.findViewById(R.id.manufacturer_top_sold_layout).getVisibility());
    }

    @Test
    public void categoriesComeFromTheTableThenSyncAtOnceThenAfterTwoDays() throws Exception {
        shadowOf(app).grantPermissions(AppConstants.STORE_PERMISSIONS);
        ContentValues parent = new ContentValues(), child = new ContentValues();
        parent.put("name", "Cached");
        parent.put("level", 0);
        child.put("name", "Child");
        child.put("parent_name", "Cached");
        child.put("level", 1);
        LocalDatabase.getInstance(app).insertRows("store_category", Arrays.asList(parent, child));

        RecyclerView categories = open();
        // The two cached rows show as three items before any sync returns.
        assertEquals(3, categories.getAdapter().getItemCount());
        waitFor(() -> rows("store_category") == 5);
        // Cached rows do not stop the first sync, since no call time was stored yet.
        assertEquals(1, server.count(CATEGORIES));

        open();
        settle();
        // Within the window, reopening requests nothing.
        assertEquals(1, server.count(CATEGORIES));

        // 172800000 ms is two days; one minute more makes the stored call time stale.
        PreferenceManager.getInstance(app).putString("OTHER_STORE_LAST_API_CALL_TIME", String.valueOf(System.currentTimeMillis() - 172800000L - 60000L));
        open();
        waitFor(() -> server.count(CATEGORIES) == 2);
    }

    @Test
    public void tapsOpenTheirAddressAndLogTheirEvent() throws Exception {
        RecyclerView categories = open();

        tap(topSold(), 0);
        // value_1 is " 1", the id as served with its leading space, so the event has two spaces.
        assertOpened("https://www.bookstore.example/p1", "Store_Manufacturer_Top_Sold_Product  1 42");
        // Pharmacy unfolded with B.Pharm and a blank, then School folded
        tap(categories, 1);
        assertOpened("https://s/bp", "Store_Menu 42 B.Pharm");
        tap(categories, 2);
        assertOpened(null, null);
        // School has no url, so tapping it opens and logs nothing and only changes which rows
        // show.
        tap(categories, 3);
        assertOpened(null, null);
        assertEquals(6, categories.getAdapter().getItemCount());
        tap(categories, 0);
        assertOpened("https://s/ph", "Store_Menu 42 Pharmacy");
        assertEquals(4, categories.getAdapter().getItemCount());
        activity.findViewById(R.id.manufacturer_top_sold_view_more_button).performClick();
        // The test pins the address with its two trailing spaces and an event whose value_2 is
        // empty.
        assertOpened("https://www.bookstore.example/Publisher-Store?sort=2  ", "Store_Manufacturer_Top_Sold_Product_View_More 42 ");

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Offline, the tap opens nothing and logs nothing; a toast explains instead.
        tap(topSold(), 0);
        assertOpened(null, null);
        assertEquals(app.getString(R.string.no_network_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRecommendationsButtonOpensTheirPage() throws Exception {
        open();
        activity.findViewById(R.id.recommendation_button).performClick();
        // This button logs no event.
        assertOpened(AppConstants.RECOMMENDATIONS_URL, null);
    }

    @Test
    public void scrollingDownHidesTheActionBarAndUpShowsIt() throws Exception {
        open();
        NestedScrollView scrollView = activity.findViewById(R.id.nested_scroll_view);

        scrollView.scrollTo(0, 200);
        settle();
        assertFalse(activity.getActionBar().isShowing());
        // 100 is still scrolled down, so it is the upward direction, not the position, that shows
        // the bar again.
        scrollView.scrollTo(0, 100);
        settle();
        assertTrue(activity.getActionBar().isShowing());
    }
}
