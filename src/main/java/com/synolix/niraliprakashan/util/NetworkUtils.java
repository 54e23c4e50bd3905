/*
 * Static helpers used across the app: a form POST that returns the response body as a string, a
 * connectivity check, opening a link in another app, a permission check, analytics events, and the
 * path of a downloaded book. The only instance method, loadImage, fetches a bitmap off the main
 * thread and sets it on an ImageView afterwards. Both network calls pass their address through
 * route first. It also holds one process-wide search query, shared through its static setter and
 * getter.
 */
package com.synolix.niraliprakashan.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.synolix.niraliprakashan.R;
import com.synolix.niraliprakashan.SynolixApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network, browser, analytics and permission helpers. The system property store.server (such as
 * http://127.0.0.1:8080) sends the store's requests to that server instead of the host in the
 * address.
 */
public class NetworkUtils {

    /**
     * Created on the first call and then shared; getInstance keeps no reference to the context.
     */
    private static NetworkUtils instance;
    /**
     * Starts empty and lives as long as the process.
     */
    private static String searchQuery = "";

    public static synchronized NetworkUtils getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkUtils();
        }
        return instance;
    }

    private static String route(String url) {
        String server = System.getProperty("store.server");
        return server == null || server.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    /**
     * Posts the form-encoded data and returns the response body, or null when the request fails.
     */
    public static String httpPostRequest(Context context, String url, String data) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(route(url)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Connect and read each time out after 15 seconds. The call blocks, so it must run off
            // the main thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // data must already be form-encoded; it is sent as its UTF-8 bytes.
                out.write(data.getBytes("UTF-8"));
            }
            // Any status other than 200, including other 2xx codes, gives null, just as an
            // exception does.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads 4096-byte chunks until end of stream, then decodes the whole body at once,
                // so multi-byte characters split across chunks stay intact.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A null active network means there is no connection at all.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK allows starting from a non-Activity context such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showNoNetworkMessage(Context context) {
        Toast.makeText(context, R.string.no_network_message, Toast.LENGTH_SHORT).show();
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first permission that is not granted; an empty array yields true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void trackEvent(String event, String first, String second) {
        Bundle bundle = new Bundle();
        bundle.putString("value_1", first);
        bundle.putString("value_2", second);
        // The two values are logged under the parameter names value_1 and value_2.
        SynolixApplication.getInstance().getAnalytics().logEvent(event, bundle);
    }

    public static void showRecommendations(Context context) {
        if (isNetworkAvailable(context)) {
            openUrl(context, AppConstants.RECOMMENDATIONS_URL);
        } else {
            showNoNetworkMessage(context);
        }
    }

    /**
     * Loads the image on the parallel pool and shows it in the view on the main thread.
     */
    public void loadImage(final String url, final ImageView imageView) {
        // Each call starts its own task on the shared pool, so several loads run at once and may
        // finish in any order.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try (InputStream in = new URL(route(url)).openStream()) {
                    // decodeStream returns null for data it cannot decode, which is then treated
                    // like a failed download.
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // On failure the view keeps whatever image it already had.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Where a downloaded book's file lies: under the app's files folder.
     */
    public static String getBookFilePath(Context context, String bookPath) {
        // bookPath is taken relative to the files folder; an empty path gives the folder itself.
        return new File(context.getFilesDir(), bookPath).getPath();
    }

    /**
     * The library's last search query, kept while its search shows a message.
     */
    public static void setSearchQuery(String query) {
        searchQuery = query;
    }

    public static String getSearchQuery() {
        return searchQuery;
    }
}
