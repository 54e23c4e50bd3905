/*
 * Callback from the store's views to the screen that hosts them. The first five methods report a
 * tapped item of each kind, and the last three report how the top-sold sync ended.
 */
package com.synolix.niraliprakashan.listener;

import com.synolix.niraliprakashan.data.BannerItem;
import com.synolix.niraliprakashan.data.CategoryItem;
import com.synolix.niraliprakashan.data.MenuItem;
import com.synolix.niraliprakashan.data.RecommendedProduct;
import com.synolix.niraliprakashan.data.TopSoldProduct;

/**
 * Taps on the store's items, and the outcome of the application's top-sold sync.
 */
public interface StoreClickListener {

    void onCategoryClicked(CategoryItem item);

    /**
     * CategoryAdapter calls this with a header's name and url after it toggles that header.
     */
    void onMenuItemClicked(MenuItem item);

    void onRecommendedClicked(RecommendedProduct product);

    void onBannerClicked(BannerItem item);

    void onTopSoldClicked(TopSoldProduct topSoldProduct);

    // The sync cached products
    void loadTopSoldProducts();

    // The server has no top-sold products
    void hideTopSoldSection();

    // No network to sync with
    void hideTopSoldLayout();
}
