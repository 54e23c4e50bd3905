/*
 * Holds one top-sold product as fixed strings, with the same fields as the columns of
 * listing_top_sold_products: product_id, image, name, price_1, price_2 and href.
 */
package com.synolix.niraliprakashan.data;

public class TopSoldProduct {

    private final String productId, image, name, price1, price2, href;

    public TopSoldProduct(String productId, String image, String name, String price1, String price2, String href) {
        this.productId = productId;
        this.image = image;
        this.name = name;
        this.price1 = price1;
        this.price2 = price2;
        this.href = href;
    }

    public String getProductId() {
        return productId;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getPrice1() {
        return price1;
    }

    public String getPrice2() {
        return price2;
    }

    /**
     * Returns href. The prices are kept as text and shown as given.
     */
    public String getUrl() {
        return href;
    }
}
