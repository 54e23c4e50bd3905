/*
 * Keeps app-wide state and runs two background syncs that fetch JSON from the store server with a
 * form-encoded POST and cache it in local tables through LocalDatabase. checkTopSoldSync decides
 * from preference values and the cached table whether a top-sold fetch is due. If one is due, it
 * calls startTopSoldSync, which runs TopSoldTask on the thread pool. The task's main-thread
 * callback rewrites listing_top_sold_products and notifies the single registered
 * StoreClickListener. startCategoriesSync runs CategoriesTask the same way to rewrite
 * store_category, with no listener. customerId and loginSource are shared fields: each start
 * method sets them on the caller's thread before its task reads them in the background.
 */
package com.synolix.niraliprakashan;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.synolix.niraliprakashan.listener.StoreClickListener;
import com.synolix.niraliprakashan.data.LocalDatabase;
import com.synolix.niraliprakashan.util.AppConstants;
import com.synolix.niraliprakashan.util.NetworkUtils;
import com.synolix.niraliprakashan.util.PreferenceManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SynolixApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null to anything that runs before the platform calls
     * onCreate.
     */
    private static SynolixApplication instance;

    private FirebaseAnalytics analytics;
    /**
     * Written by both start methods just before a task starts and read by that task's background
     * thread. A null customer id makes URLEncoder.encode throw inside the fetch, which catches it
     * and returns a null result.
     */
    private String customerId, loginSource;
    private boolean pending = false;
    /**
     * Prevents overlapping top-sold fetches. Only checkTopSoldSync sets it, before starting a
     * fetch, and saveTopSold clears it at its end, so checks made in between start nothing.
     */
    private boolean topSoldRunning = false;

    /**
     * Set and cleared only on the main thread: by setSyncListener, by checkTopSoldSync, and by
     * saveTopSold, which AsyncTask runs after the background work.
     */
    private StoreClickListener syncListener;

    /**
     * Log tag used by both inner tasks, which read it from the enclosing application object.
     */
    private final String tag = SynolixApplication.class.getName();

    public static SynolixApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, which comes before onCreate, so classes held in secondary dex
        // files can be loaded by onCreate and all later code.
        MultiDex.install(this);
    }

    /**
     * Leaves topSoldRunning to the caller; checkTopSoldSync sets it before calling here.
     */
    public void startTopSoldSync(long currentTime) {
        customerId = PreferenceManager.getInstance(this).getString("CUSTOMER_ID");
        loginSource = "android_app_SAMPLEPUBLISHER";

        // Clear the refresh flag
        PreferenceManager.getInstance(this).putString("REFRESH_STORE_MANUFACTURER_TOP_SOLD", "0");

        // The task gets the application itself as its context. The call time is stored right after
        // the task starts, not when it succeeds, so a failed fetch still restarts the 24-hour
        // window. A null result empties the table, though, so the next checkTopSoldSync takes the
        // empty-table branch and fetches again.
        TopSoldTask topSoldTask = new TopSoldTask(SynolixApplication.this);
        // The empty String array arrives in doInBackground as params, which is why the cast to
        // String[] there succeeds. The thread pool lets this task run alongside the categories
        // task instead of queuing behind it.
        topSoldTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        // Store the last time called for TopSold API
        PreferenceManager.getInstance(this).putString("LAST_TIME_STORE_MANUFACTURER_TOP_SOLD_API_CALL", String.valueOf(currentTime));
    }

    /**
     * Raw AsyncTask: the String returned by doInBackground travels as an Object to onPostExecute,
     * which casts it back.
     */
    private class TopSoldTask extends AsyncTask {

        /**
         * Stays null unless the POST returns; an exception while building or sending the request
         * leaves it null, and that null goes to saveTopSold.
         */
        private String result = null;
        private Context context;

        public TopSoldTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchTopSold((String[]) params);
        }

        protected String fetchTopSold(String... params) {

            try {

                String fetchTopSoldUrl = "https://www.ebookstore.example/index.php?route=product/listing/topSoldProducts";
                // A stored value of zero or less is replaced by AppConstants.DEFAULT_TOP_SOLD_DAYS
                // before it goes into the request.
                int no_of_days = PreferenceManager.getInstance(context).getInt("STORE_MANUFACTURER_NO_OF_DAYS_TOP_SOLD_PRODUCTS");

                if (no_of_days <= 0) {
                    no_of_days = AppConstants.DEFAULT_TOP_SOLD_DAYS;
                }

                // The string fields are URL-encoded and no_of_days is a plain int that needs no
                // encoding. UTF-8 is always supported, so these encode calls throw only on a null
                // value.
                String data = "filter_manufacturer_id=" + URLEncoder.encode("111", "UTF-8") + "&no_of_days=" + no_of_days + "&customer_id=" + URLEncoder.encode(customerId, "UTF-8") + "&login_source=" + URLEncoder.encode(loginSource, "UTF-8");

                result = NetworkUtils.httpPostRequest(context, fetchTopSoldUrl, data);
                Log.e(tag, "StoreManufacturerTopSoldProducts API: " + result);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object object) {
            saveTopSold((String) object);
        }

        /**
         * Runs on the main thread. A non-empty array replaces the rows and calls
         * loadTopSoldProducts. An empty array clears the table and calls hideTopSoldSection. A null
         * result clears the table without a callback. A parse error leaves both table and listener as they were.
         * topSoldRunning is cleared in every one of these cases.
         */
        protected void saveTopSold(String result) {

            super.onPostExecute(result);

            if (result != null) {

                try {

                    JSONArray products = new JSONArray(result);
                    int product_length = products.length();

                    if (product_length > 0) {

                        // At most 6 products are cached
                        List<ContentValues> values = new ArrayList<>();
                        // Example: a response with 10 products stores positions 0 to 5, and one
                        // with 4 products stores all 4.
                        for (int pos = 0; pos < product_length && pos < 6; pos++) {
                            JSONObject productObject = products.getJSONObject(pos);
                            ContentValues contentValues = new ContentValues();
                            // Only product_id is trimmed; the other five fields are stored exactly
                            // as received, and a missing key makes getString throw.
                            contentValues.put("product_id", productObject.getString("product_id").trim());
                            contentValues.put("image", productObject.getString("image"));
                            contentValues.put("name", productObject.getString("name"));
                            contentValues.put("price_1", productObject.getString("price_1"));
                            contentValues.put("price_2", productObject.getString("price_2"));
                            contentValues.put("href", productObject.getString("href"));
                            values.add(contentValues);
                        }

                        // The row list is built in full before this DELETE runs, so a product
                        // missing a key fails before the old rows are removed.
                        LocalDatabase.getInstance(context).execute("DELETE FROM listing_top_sold_products");
                        LocalDatabase.getInstance(context).insertRows("listing_top_sold_products", values);

                        if (syncListener != null) {
                            syncListener.loadTopSoldProducts();
                            syncListener = null;
                        }

                    } else {

                        LocalDatabase.getInstance(context).execute("DELETE FROM listing_top_sold_products");

                        if (syncListener != null) {
                            syncListener.hideTopSoldSection();
                            syncListener = null;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                LocalDatabase.getInstance(context).execute("DELETE FROM listing_top_sold_products");
            }

            topSoldRunning = false;
        }
    }

    /**
     * Uses the caller's context for both the preference read and the task, where the top-sold sync
     * uses the application. Nothing guards against overlap, so each call sends another request.
     */
    public void startCategoriesSync(Context context) {
        customerId = PreferenceManager.getInstance(context).getString("CUSTOMER_ID");
        loginSource = "android_app_SAMPLEPUBLISHER";
        CategoriesTask categoriesTask = new CategoriesTask(context);
        categoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    private class CategoriesTask extends AsyncTask {

        private Context context;
        /**
         * Stays null when the request throws, and saveCategories then does nothing.
         */
        private String response = null;

        public CategoriesTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCategories((String[]) params);
        }

        protected String fetchCategories(String... params) {

            try {

                String categoriesAPIUrl = "https://www.ebookstore.example/index.php?route=account/applogin/getCategoriesList";
                String parameters = "customer_id=" + URLEncoder.encode(customerId, "UTF-8") + "&login_source=" + URLEncoder.encode(loginSource, "UTF-8");

                response = NetworkUtils.httpPostRequest(context, categoriesAPIUrl, parameters);
                Log.i(tag, "GetCategoriesList API: " + response);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object object) {
            saveCategories((String) object);
        }

        /**
         * Unlike saveTopSold, a null result leaves store_category as it was, and no listener is
         * told about any outcome.
         */
        protected void saveCategories(String result) {
            super.onPostExecute(result);
            if (result != null) {

                try {

                    // Flattens a two-level tree into rows of name, parent_name, url and level,
                    // each parent followed by its children. Example:
                    // [{"name":"Books","children":[{"name":"Maths","url":"u"}]}] gives ("Books",
                    // "", "", 0) then ("Maths", "Books", "u", 1).
                    JSONArray categories = new JSONArray(result);
                    int length = categories.length();

                    if (length > 0) {

                        List<ContentValues> values = new ArrayList<>();
                        for (int i = 0; i < length; i++) {

                            JSONObject category = categories.getJSONObject(i);
                            String parentName = category.getString("name");
                            String parentURL = "";

                            // A parent may omit url and then stores an empty string. Every child
                            // needs a url and every parent a children array, or getString or
                            // getJSONArray throws and the whole response is dropped.
                            if (category.has("url")) {
                                parentURL = category.getString("url");
                            }

                            ContentValues parentValue = new ContentValues();
                            parentValue.put("name", parentName);
                            parentValue.put("parent_name", "");
                            parentValue.put("url", parentURL);
                            parentValue.put("level", 0);

                            values.add(parentValue);

                            JSONArray children = categories.getJSONObject(i).getJSONArray("children");
                            for (int j = 0; j < children.length(); j++) {

                                JSONObject childCategory = children.getJSONObject(j);
                                String childName = childCategory.getString("name");
                                String childURL = childCategory.getString("url");

                                ContentValues childValue = new ContentValues();
                                childValue.put("name", childName);
                                childValue.put("parent_name", parentName);
                                childValue.put("url", childURL);
                                childValue.put("level", 1);

                                values.add(childValue);
                            }
                        }

                        // The table is replaced only after every category has parsed, so a failure
                        // partway through the list keeps the previous rows.
                        LocalDatabase.getInstance(context).execute("DELETE FROM store_category");
                        LocalDatabase.getInstance(context).insertRows("store_category", values);

                    } else {
                        LocalDatabase.getInstance(context).execute("DELETE FROM store_category");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The listener gets at most one of loadTopSoldProducts, hideTopSoldSection or
     * hideTopSoldLayout and is then cleared. Set it before checkTopSoldSync to hear about data that is already cached.
     */
    public void setSyncListener(StoreClickListener storeClickListener) {
        syncListener = storeClickListener;
    }

    /**
     * synchronized, so two threads asking at once still create a single instance. The instance is
     * built on first use, not at startup.
     */
    public synchronized FirebaseAnalytics getAnalytics() {

        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        return analytics;
    }

    /**
     * Decides whether to fetch top-sold products, checked in this order: refresh flag "1", no
     * recorded call time, more than 24 hours since the last call, empty table. If none holds, the
     * cached rows are reported through loadTopSoldProducts.
     */
    public void checkTopSoldSync() {

        // Read once and passed to startTopSoldSync, so the stored call time is the same instant
        // this check measured against.
        long currentTime = System.currentTimeMillis();

        boolean callApi = false;

        String refreshFlag = PreferenceManager.getInstance(this).getString("REFRESH_STORE_MANUFACTURER_TOP_SOLD");

        // A null flag counts like any value other than "1" and falls through to the time checks.
        if (refreshFlag != null && refreshFlag.equals("1")) {

            // Clear cached top sold products
            if (LocalDatabase.hasRows(this, "listing_top_sold_products", "CREATE TABLE IF NOT EXISTS listing_top_sold_products(id INTEGER PRIMARY KEY,product_id TEXT,image TEXT,name TEXT,price_1 TEXT,price_2 TEXT,href TEXT)")) {
                LocalDatabase.getInstance(this).execute("DELETE FROM listing_top_sold_products");
            }

            // Clear the refresh flag
            PreferenceManager.getInstance(this).putString("REFRESH_STORE_MANUFACTURER_TOP_SOLD", "0");

            // Need to refresh Top Sold data immediately
            callApi = true;
            Log.i(tag, "StoreManufacturerTopSoldAPI: Already sync, but need to refresh");

        } else {
            String lastTimeCalled = PreferenceManager.getInstance(this).getString("LAST_TIME_STORE_MANUFACTURER_TOP_SOLD_API_CALL");

            if (lastTimeCalled == null || lastTimeCalled.isEmpty()) {

                callApi = true;
                Log.i(tag, "StoreManufacturerTopSoldAPI: Sync first time");

            } else {

                // Math.abs also makes a stored time more than 24 hours in the future count as due.
                // Example: a stored time 90,000,000 ms ago gives a diff above 86,400,000, so a
                // fetch starts; 3,600,000 ms ago fetches only if the table is empty. A stored
                // string that is not a number makes Long.parseLong throw NumberFormatException,
                // which this method does not catch.
                long diff = currentTime - Long.parseLong(lastTimeCalled);

                // 24 hours in milliseconds
                if (Math.abs(diff) > 86400000L) {

                    callApi = true;
                    Log.i(tag, "StoreManufacturerTopSoldAPI: Sync api after 24 hours");

                } else {
                    if (LocalDatabase.hasRows(this, "listing_top_sold_products", "CREATE TABLE IF NOT EXISTS listing_top_sold_products(id INTEGER PRIMARY KEY,product_id TEXT,image TEXT,name TEXT,price_1 TEXT,price_2 TEXT,href TEXT)")) {
                        // The cache is fresh and non-empty, so the listener loads from the table
                        // and no request is sent.
                        if (syncListener != null) {
                            syncListener.loadTopSoldProducts();
                            syncListener = null;
                        }
                        Log.i(tag, "StoreManufacturerTopSoldAPI: Already Sync");
                    } else {
                        callApi = true;
                        Log.i(tag, "StoreManufacturerTopSoldAPI: Already sync but data doesn't exists");
                    }
                }
            }
        }

        if (callApi) {
            if (NetworkUtils.isNetworkAvailable(this)) {
                // While a fetch is running, a second check starts nothing and leaves the listener
                // set, so the running task's saveTopSold will be the one to notify it.
                if (!topSoldRunning) {
                    topSoldRunning = true;
                    startTopSoldSync(currentTime);
                }
            } else {
                // Without a network the listener is told to hide the layout. The refresh branch
                // may already have emptied the table, and it stays empty until a later check finds
                // a connection.
                if (syncListener != null) {
                    syncListener.hideTopSoldLayout();
                    syncListener = null;
                }
            }
        }
    }
}
