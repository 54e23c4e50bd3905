/*
 * Builds a store screen with a grid of top-selling products, a horizontal recommendation row and a
 * list of categories grouped under top-level headings. onViewCreated binds the views and
 * onActivityCreated configures the lists, then after a short delay picks data sources. With store
 * permissions, it registers itself as the application's sync listener, starts a top-sold sync
 * check and loads categories from the local database or the server. Without them, it fetches both
 * sections from the server. Background tasks hand products to the adapter one at a time through
 * progress updates, and item clicks open the item's URL and record an analytics event when the
 * network is available.
 */
package com.synolix.niraliprakashan.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.synolix.niraliprakashan.SynolixApplication;
import com.synolix.niraliprakashan.R;
import com.synolix.niraliprakashan.adapter.CategoryAdapter;
import com.synolix.niraliprakashan.adapter.RecommendationAdapter;
import com.synolix.niraliprakashan.adapter.TopSoldAdapter;
import com.synolix.niraliprakashan.activity.StoreActivity;
import com.synolix.niraliprakashan.listener.StoreClickListener;
import com.synolix.niraliprakashan.listener.StoreSectionListener;
import com.synolix.niraliprakashan.data.BannerItem;
import com.synolix.niraliprakashan.data.CategoryItem;
import com.synolix.niraliprakashan.data.LocalDatabase;
import com.synolix.niraliprakashan.data.MenuItem;
import com.synolix.niraliprakashan.data.RecommendedProduct;
import com.synolix.niraliprakashan.data.TopSoldProduct;
import com.synolix.niraliprakashan.util.AppConstants;
import com.synolix.niraliprakashan.util.NetworkUtils;
import com.synolix.niraliprakashan.util.PreferenceManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class OtherStoreFragment extends Fragment implements StoreSectionListener, StoreClickListener {

    /**
     * Used as the log tag when the top-sold API response is logged.
     */
    private final String TAG = OtherStoreFragment.class.getName();

    /**
     * Assigned in onActivityCreated; every task and click handler reads it, so none of them may
     * run before that method.
     */
    private Context context;
    /**
     * Read from preferences in onActivityCreated and URL-encoded into both API request bodies.
     */
    private String customerId;
    /**
     * Holds this fragment as a StoreSectionListener so the delayed Runnable can hand it to the
     * application without referring to the outer instance.
     */
    private StoreClickListener listener;

    //UI Components
    private NestedScrollView scrollView;
    /**
     * Hidden by either top-sold task when it finishes, whether it succeeded or not.
     */
    private ProgressBar progressBar;

    private LinearLayout topSoldLayout;
    private RecyclerView topSoldRecyclerView;
    private TopSoldAdapter topSoldAdapter;
    private Button viewMoreButton;

    private LinearLayout recommendationLayout;
    private Button recommendationButton;
    private RecyclerView recommendationRecyclerView;
    private RecommendationAdapter recommendationAdapter;

    private RecyclerView categoryRecyclerView;
    private CategoryAdapter categoryAdapter;

    /**
     * Reloads the top-sold section from the local table rather than the network; the thread-pool
     * executor lets it run alongside tasks started with execute(), which share the serial
     * executor.
     */
    @Override
    public void loadTopSoldProducts() {
        CachedTopSoldTask cachedTopSoldTask = new CachedTopSoldTask();
        cachedTopSoldTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCategoryClicked(CategoryItem item) {
        // A null or empty URL makes the click do nothing, with no message and no analytics event.
        String url = item.getUrl();

        if (url != null && !url.equals("")) {

            // Without network only a message is shown and nothing is recorded; with network the
            // page opens first, then the category name is logged with the customer id.
            if (NetworkUtils.isNetworkAvailable(context)) {
                NetworkUtils.openUrl(context, url);
                NetworkUtils.trackEvent("Store_Menu", customerId, item.getName());
            } else {
                NetworkUtils.showNoNetworkMessage(context);
            }
        }
    }

    @Override
    public void onMenuItemClicked(MenuItem item) {
        // Same flow as category clicks, and it uses the same "Store_Menu" event name, so menu and
        // category clicks log identical event types.
        String url = item.getUrl();

        if (url != null && !url.equals("")) {

            if (NetworkUtils.isNetworkAvailable(context)) {
                NetworkUtils.openUrl(context, url);
                NetworkUtils.trackEvent("Store_Menu", customerId, item.getName());
            } else {
                NetworkUtils.showNoNetworkMessage(context);
            }
        }
    }

    @Override
    public void onRecommendedClicked(RecommendedProduct product) {
        // Unlike the menu events, the product id is passed before the customer id here.
        String url = product.getUrl();

        if (url != null && !url.equals("")) {

            if (NetworkUtils.isNetworkAvailable(context)) {
                NetworkUtils.openUrl(context, url);

                // analytics
                NetworkUtils.trackEvent("Store_Recommended_Product", product.getProductId(), customerId);
            } else {
                NetworkUtils.showNoNetworkMessage(context);
            }
        }
    }

    /**
     * Banner clicks are accepted but have no effect in this fragment.
     */
    @Override
    public void onBannerClicked(BannerItem item) {
    }

    @Override
    public void onTopSoldClicked(TopSoldProduct topSoldProduct) {
        // Same null-or-empty URL guard as the other click handlers; the event records the product
        // id, then the customer id.
        String url = topSoldProduct.getUrl();
        if (url != null && !url.equals("")) {

            if (NetworkUtils.isNetworkAvailable(context)) {
                NetworkUtils.openUrl(context, url);

                // analytics
                NetworkUtils.trackEvent("Store_Manufacturer_Top_Sold_Product", topSoldProduct.getProductId(), customerId);
            } else {
                NetworkUtils.showNoNetworkMessage(context);
            }
        }
    }

    @Override
    public void hideTopSoldLayout() {
        // Hides the entire top-sold block, heading and view-more button included.
        topSoldLayout.setVisibility(View.GONE);
    }

    /**
     * Intentionally empty: single-product updates are ignored by this fragment.
     */
    @Override
    public void onTopSoldUpdated(TopSoldProduct topSoldProduct) {

    }

    @Override
    public void hideTopSoldSection() {
        // Same effect as hideTopSoldLayout; both listener callbacks hide the same layout.
        topSoldLayout.setVisibility(View.GONE);
    }

    /**
     * Async task to fetch top sold products
     *
     */
    private class TopSoldFetchTask extends AsyncTask<Void, TopSoldProduct, Boolean> {

        /**
         * Posts a form-encoded body to the top-sold endpoint and returns true only when the
         * response is a non-empty JSON array. For example, a 10-item array publishes its first six
         * products and returns true, while "[]", a null response or malformed JSON returns false.
         * Any exception, including one from encoding the customer id, is caught and also yields
         * false.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                int daysRange = PreferenceManager.getInstance(context).getInt("STORE_MANUFACTURER_NO_OF_DAYS_TOP_SOLD_PRODUCTS");
                // A stored value of zero or below falls back to the default day range, so a
                // preference of 0 becomes DEFAULT_TOP_SOLD_DAYS.
                if (daysRange <= 0) {
                    daysRange = AppConstants.DEFAULT_TOP_SOLD_DAYS;
                }

                String apiUrl = "https://www.bookstore.example/index.php?route=product/listing/topSoldProducts";

                String httpData = "filter_manufacturer_id=" + URLEncoder.encode("111", "UTF-8");
                httpData += "&no_of_days=" + daysRange;
                httpData += "&customer_id=" + URLEncoder.encode(customerId, "UTF-8");
                httpData += "&login_source=" + URLEncoder.encode("android_app_PUBLISHER", "UTF-8");

                // A null response skips parsing and ends in false, which hides the section.
                String json = NetworkUtils.httpPostRequest(context, apiUrl, httpData);
                // The full response body is written to the log at error level.
                Log.e(TAG, "StoreManufacturerTopSoldProducts API: " + json);
                if (json != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(json);
                        int size = jsonArray.length();

                        if (size > 0) {
                            // at most six products are shown
                            for (int i = 0; i < size && i < 6; i++) {
                                // Each field is required; a missing key throws, the loop stops and
                                // false is returned, but products already published stay in the
                                // adapter.
                                JSONObject object = jsonArray.getJSONObject(i);
                                String productId = object.getString("product_id");
                                String image = object.getString("image");
                                String name = object.getString("name");
                                String price1 = object.getString("price_1");
                                String price2 = object.getString("price_2");
                                String href = object.getString("href");
                                TopSoldProduct topSoldProduct = new TopSoldProduct(productId, image, name, price1, price2, href);

                                // Publishing each product moves it to onProgressUpdate on the main
                                // thread, so the adapter is only changed there.
                                publishProgress(topSoldProduct);
                            }
                            return true;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /* progress bar will be hidden */
        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);

            progressBar.setVisibility(View.GONE);
            // Success shows both the section and its view-more button; failure hides the section
            // and leaves the button's own visibility untouched.
            if (status) {
                topSoldLayout.setVisibility(View.VISIBLE);
                viewMoreButton.setVisibility(View.VISIBLE);
            } else {
                topSoldLayout.setVisibility(View.GONE);
            }

            // Redraws the whole grid once, after every published product has been added.
            topSoldAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(TopSoldProduct... topSoldProducts) {
            super.onProgressUpdate(topSoldProducts);
            // Each publishProgress call carries exactly one product, so only index 0 is read.
            topSoldAdapter.addProduct(topSoldProducts[0]);
        }
    }

    /**
     * Async task to load cached top sold products
     */
    private class CachedTopSoldTask extends AsyncTask<Void, TopSoldProduct, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Reads every cached top-sold row. Unlike the network task, no six-item cap is
                // applied, so each row becomes a product.
                List<HashMap<String, String>> records = LocalDatabase.getInstance(context).query("listing_top_sold_products", null, null, -1);
                if (records != null && records.size() > 0) {
                    HashMap<String, String> record;
                    for (int i = 0; i < records.size(); i++) {
                        record = records.get(i);

                        // A column missing from a row gives a null field, because HashMap.get
                        // returns null.
                        String productId = record.get("product_id");
                        String image = record.get("image");
                        String name = record.get("name");
                        String price1 = record.get("price_1");
                        String price2 = record.get("price_2");
                        String href = record.get("href");
                        TopSoldProduct topSoldProduct = new TopSoldProduct(productId, image, name, price1, price2, href);

                        publishProgress(topSoldProduct);
                    }
                    // Returns true for any non-empty table; an empty or null result returns false
                    // and hides the section.
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // Same visibility rules as the network task: show the section and button on success,
            // hide the section otherwise.
            progressBar.setVisibility(View.GONE);
            if (status) {
                topSoldLayout.setVisibility(View.VISIBLE);
                viewMoreButton.setVisibility(View.VISIBLE);
            } else {
                topSoldLayout.setVisibility(View.GONE);
            }

            topSoldAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(TopSoldProduct... topSoldProducts) {
            super.onProgressUpdate(topSoldProducts);
            topSoldAdapter.addProduct(topSoldProducts[0]);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views were already bound in onViewCreated, which the fragment lifecycle runs before this
        // method.
        context = getContext();

        PreferenceManager prefs = PreferenceManager.getInstance(context);
        customerId = prefs.getString("CUSTOMER_ID");
        listener = this;

        //Manufacturer Top Sold section settings
        topSoldRecyclerView.setHasFixedSize(true);
        // The grid sits inside the NestedScrollView, so its own nested scrolling is turned off and
        // the outer view scrolls the page.
        topSoldRecyclerView.setNestedScrollingEnabled(false);

        /*
        * span count of the grid, taken from the integer resources
        * */
        int topSoldGridSpanCount = getResources().getInteger(R.integer.store_top_sold_product_grid_span_count);
        GridLayoutManager topSoldLayoutManager = new GridLayoutManager(context, topSoldGridSpanCount);
        topSoldRecyclerView.setLayoutManager(topSoldLayoutManager);

        // The fragment is passed as the click listener, so onTopSoldClicked receives taps on grid
        // items.
        topSoldAdapter = new TopSoldAdapter(context, this);
        topSoldRecyclerView.setAdapter(topSoldAdapter);


        //Recommendation Section
        RecyclerView.LayoutManager recommendedLayoutManager = new LinearLayoutManager(context,
                LinearLayout.HORIZONTAL, false);
        recommendationRecyclerView.setLayoutManager(recommendedLayoutManager);
        recommendationRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Taps on recommendations come back to onRecommendedClicked.
        recommendationAdapter = new RecommendationAdapter(context, this);
        recommendationRecyclerView.setAdapter(recommendationAdapter);


        // Category section settings
        categoryRecyclerView.setHasFixedSize(true);
        categoryRecyclerView.setNestedScrollingEnabled(false);

        // The category adapter receives the RecyclerView itself along with this fragment as its
        // click listener.
        categoryAdapter = new CategoryAdapter(context, categoryRecyclerView, this, 2);

        // Created on the main thread, so the delayed Runnable runs on the main thread and may
        // start AsyncTasks there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without network nothing is loaded at all. With permissions, categories come from
                // the cache when rows exist and from the server otherwise; top-sold data then
                // arrives through the sync listener.
                boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);
                if (networkAvailable) {
                    if (NetworkUtils.hasPermissions(context, AppConstants.STORE_PERMISSIONS)) {
                        // Any required database reset happens before the sync check and before the
                        // cached category queries read the tables.
                        if (LocalDatabase.needsReset(context)) {
                            LocalDatabase.reset(context);
                        }
                        SynolixApplication app = SynolixApplication.getInstance();
                        // The listener is registered before the sync check starts, so a sync that
                        // finishes quickly can still reach this fragment.
                        app.setSyncListener(listener);
                        app.checkTopSoldSync();

                        // Cached categories are used only when store_category has rows. The
                        // statement passed in lists the columns that CachedCategoryTask queries:
                        // name, parent_name, url and level.
                        if (LocalDatabase.hasRows(context, "store_category", "CREATE TABLE IF NOT EXISTS store_category(id INTEGER PRIMARY KEY,name TEXT,parent_name TEXT,url TEXT,level INTEGER)")) {
                            CachedCategoryTask task = new CachedCategoryTask();
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            CategoryFetchTask categoryFetchTask = new CategoryFetchTask();
                            categoryFetchTask.execute();
                        }
                    } else {
                        // Without permissions the sync listener is never registered, so both
                        // sections are fetched directly from the server on the serial executor.
                        TopSoldFetchTask task = new TopSoldFetchTask();
                        task.execute();

                        CategoryFetchTask categoryFetchTask = new CategoryFetchTask();
                        categoryFetchTask.execute();
                    }
                }
            }
        }, 500);


        //Handle on click event of buttons
        viewMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(context)) {
                    String url = "https://www.bookstore.example/Publisher-Store?sort=2  ";
                    NetworkUtils.openUrl(context, url);
                    // The view-more event carries the customer id and an empty label.
                    NetworkUtils.trackEvent("Store_Manufacturer_Top_Sold_Product_View_More", customerId, "");
                } else {
                    NetworkUtils.showNoNetworkMessage(context);
                }
            }
        });

        //Handle on click event of buttons
        recommendationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the recommendations screen without checking the network here.
                NetworkUtils.showRecommendations(context);
            }
        });

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Only the scroll direction is forwarded to the host: down when Y grows, up when
                // it shrinks, and neither when it is unchanged.
                if (scrollY > oldScrollY) {
                    // The cast assumes the host is a StoreActivity; the null check skips the call
                    // once the fragment is detached.
                    StoreActivity activity = (StoreActivity) getActivity();
                    if (activity != null) {
                        activity.onScrollDown();
                    }
                }
                if (scrollY < oldScrollY) {
                    StoreActivity activity = (StoreActivity) getActivity();
                    if (activity != null) {
                        activity.onScrollUp();
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the inflated view to the container to the fragment
        // manager.
        return inflater.inflate(R.layout.store_other_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every view field used by onActivityCreated and the tasks is assigned here.
        scrollView = view.findViewById(R.id.nested_scroll_view);
        progressBar = view.findViewById(R.id.store_progressBar);

        //UI Elements of Manufacturer Top Sold section
        topSoldLayout = view.findViewById(R.id.manufacturer_top_sold_layout);
        topSoldRecyclerView = view.findViewById(R.id.manufacturer_top_sold_recycler_view);
        viewMoreButton = view.findViewById(R.id.manufacturer_top_sold_view_more_button);

        //Recommendation Section
        recommendationLayout = view.findViewById(R.id.recommendation_layout);
        recommendationButton = view.findViewById(R.id.recommendation_button);
        recommendationRecyclerView = view.findViewById(R.id.recommendation_view);

        categoryRecyclerView = view.findViewById(R.id.category_view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A sync that ends after the views are gone no longer reports to this fragment
        SynolixApplication.getInstance().setSyncListener(null);
    }

    /**
     * CachedCategoryTask load cached categories
     */

    private class CachedCategoryTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                List<HashMap<String, String>> categories;
                // Level 0 rows are the top-level categories. Children of each are found by
                // matching parent_name against its name.
                categories = LocalDatabase.getInstance(context).query("store_category", " WHERE level = 0", null, -1);

                String name, url;

                for (int i = 0; i < categories.size(); i++) {

                    HashMap<String, String> category = categories.get(i);

                    name = category.get("name");
                    url = category.get("url");
                    // quotes in the name are doubled so the SQL literal stays intact
                    String escapedName = name != null ? name.replace("'", "''") : null;
                    // For example, the name O'Brien becomes parent_name = 'O''Brien'. A null name
                    // yields the text null between the quotes.
                    String where = " WHERE parent_name = '" + escapedName + "'";
                    List<HashMap<String, String>> subCategories = LocalDatabase.getInstance(context).query("store_category", where, null, -1);

                    // this list will be used to store categories in adapter items
                    ArrayList<CategoryItem> categoryItems = new ArrayList<>();

                    // this list will be used to store sub-category names
                    LinkedList<String> subCategoryNames = new LinkedList<>();

                    // Position of each subcategory within its group, counted from 0.
                    int categoryIndex = 0;
                    for (HashMap<String, String> subCategory : subCategories) {
                        String subCategoryName = subCategory.get("name");
                        String subCategoryUrl = subCategory.get("url");
                        categoryItems.add(new CategoryItem(subCategoryName, categoryIndex, subCategoryUrl));
                        subCategoryNames.add(subCategoryName);
                        categoryIndex += 1;
                    }

                    // pad to an even number of items
                    if ((categoryIndex % 2) != 0) {
                        // For example, three subcategories get indexes 0, 1 and 2, plus a blank
                        // item at index 3, making four. A group with no subcategories gets no
                        // blank.
                        categoryItems.add(new CategoryItem("", categoryIndex, ""));
                    }

                    // The last argument is true only for the first top-level category.
                    categoryAdapter.addCategory(name, url, categoryItems, subCategoryNames, i == 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The list is shown and refreshed only when at least one category was added.
            if (categoryAdapter.getCategoryCount() > 0) {
                categoryRecyclerView.setVisibility(View.VISIBLE);
                categoryAdapter.refresh();
            }
            // Throttles background resyncs. With no stored time, a sync starts at once; otherwise
            // it starts only when more than 172,800,000 ms (2 × 24 × 3,600 × 1,000) have passed.
            // Math.abs also treats a clock set backwards as elapsed time. For example, a stored
            // 1,000,000 and a current 200,000,000 differ by 199,000,000, so a sync starts.
            boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);
            if (networkAvailable) {
                long currentTime = System.currentTimeMillis();
                PreferenceManager prefs = PreferenceManager.getInstance(context);
                String lastCall = prefs.getString("OTHER_STORE_LAST_API_CALL_TIME");
                if (lastCall == null || lastCall.isEmpty()) {
                    if (NetworkUtils.hasPermissions(context, AppConstants.STORE_PERMISSIONS)) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            ((SynolixApplication) (activity.getApplication())).startCategoriesSync(context);
                        }
                    }
                } else {
                    long lastTime = Long.parseLong(lastCall);
                    long diff = Math.abs(currentTime - lastTime);
                    // sync again only after two days
                    if (diff > 172800000L) {
                        if (NetworkUtils.hasPermissions(context, AppConstants.STORE_PERMISSIONS)) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                ((SynolixApplication) (activity.getApplication())).startCategoriesSync(context);
                            }
                        }
                    } else {
                        // Within the two-day window the method returns early, so the stored time
                        // stays unchanged.
                        return;
                    }
                }
                // Stored whenever the network was up and the window had passed or no time existed,
                // even if missing permissions or a detached activity kept the sync from starting.
                prefs.putString("OTHER_STORE_LAST_API_CALL_TIME", String.valueOf(currentTime));
            }
        }
    }

    /**
     * CategoryFetchTask fetches the list of store categories
     */

    private class CategoryFetchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String apiUrl = "https://www.bookstore.example/index.php?route=account/applogin/getCategoriesList";
                // This request sends only the customer id and the login source.
                String httpData = "customer_id=" + URLEncoder.encode(customerId, "UTF-8");
                httpData += "&login_source=" + URLEncoder.encode("android_app_PUBLISHER", "UTF-8");

                String json = NetworkUtils.httpPostRequest(context, apiUrl, httpData);
                if (json != null) {
                    // Expects a top-level JSON array. Each entry has a name, an optional url and a
                    // required children array whose items need both name and url. A missing key
                    // stops the loop, and categories already added remain.
                    JSONArray jsonArray = new JSONArray(json);

                    String name, url;

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject category = jsonArray.getJSONObject(i);

                        name = category.getString("name");
                        if (category.has("url")) {
                            url = category.getString("url");
                        } else {
                            url = "";
                        }

                        // This is the same object as category, looked up again by index.
                        JSONArray subCatArray = jsonArray.getJSONObject(i).getJSONArray("children");

                        // this list will be used to store categories in adapter items
                        ArrayList<CategoryItem> categoryItems = new ArrayList<>();

                        // this list will be used to store sub-category names
                        LinkedList<String> subCategoryNames = new LinkedList<>();

                        int categoryIndex = 0;
                        for (int j = 0; j < subCatArray.length(); j++) {
                            JSONObject subCat = subCatArray.getJSONObject(j);
                            String subCategoryName = subCat.getString("name");
                            String subCategoryUrl = subCat.getString("url");
                            categoryItems.add(new CategoryItem(subCategoryName, categoryIndex, subCategoryUrl));
                            subCategoryNames.add(subCategoryName);
                            categoryIndex += 1;
                        }

                        // pad to an even number of items
                        if ((categoryIndex % 2) != 0) {
                            categoryItems.add(new CategoryItem("", categoryIndex, ""));
                        }

                        // Categories are added in server order, so the first entry in the response
                        // gets the first-item flag.
                        categoryAdapter.addCategory(name, url, categoryItems, subCategoryNames, i == 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Visibility follows the same rule as the cached path.
            if (categoryAdapter.getCategoryCount() > 0) {
                categoryRecyclerView.setVisibility(View.VISIBLE);
                categoryAdapter.refresh();
            }
            boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);
            // After a server fetch, a sync starts whenever network and permissions allow, with no
            // two-day check and no update to the stored call time.
            if (networkAvailable &&
                    NetworkUtils.hasPermissions(context, AppConstants.STORE_PERMISSIONS)) {
                Activity activity = getActivity();
                if (activity != null) {
                    ((SynolixApplication) (activity.getApplication())).startCategoriesSync(context);
                }
            }
        }
    }
}
