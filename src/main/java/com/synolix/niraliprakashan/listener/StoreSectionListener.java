/*
 * Receives a top-sold product when its section changes.
 */
package com.synolix.niraliprakashan.listener;

import com.synolix.niraliprakashan.data.TopSoldProduct;

public interface StoreSectionListener {

    void onTopSoldUpdated(TopSoldProduct topSoldProduct);
}
