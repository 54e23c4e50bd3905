/*
 * Holds one recommended product's id, cover image address, name and link, all fixed at
 * construction.
 */
package com.synolix.niraliprakashan.data;

public class RecommendedProduct {

    private final String productId, image, name, href;

    public RecommendedProduct(String productId, String image, String name, String href) {
        this.productId = productId;
        this.image = image;
        this.name = name;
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

    /**
     * Returns the href passed to the constructor.
     */
    public String getUrl() {
        return href;
    }
}
