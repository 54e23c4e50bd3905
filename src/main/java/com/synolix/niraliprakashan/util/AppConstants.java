/*
 * Fixed values shared by the store: a default day range, the storage permissions it needs and the
 * recommendations page address.
 */
package com.synolix.niraliprakashan.util;

import android.Manifest;

public class AppConstants {

    // Day range of the top-sold request when none is stored
    public static final int DEFAULT_TOP_SOLD_DAYS = 30;

    // The store caches its sections in local tables only with these granted
    public static final String[] STORE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * NetworkUtils.showRecommendations opens this in another app when a network is available.
     */
    public static final String RECOMMENDATIONS_URL = "https://www.bookstore.example/index.php?route=product/recommendations";
}
