/*
 * Holds a sub-category's name, index and url, fixed at construction. The category adapter shows
 * the name and passes the whole item to the listener on a tap.
 */
package com.synolix.niraliprakashan.data;

/**
 * A sub-category; index is its place under its category.
 */
public class CategoryItem {

    private final String name, url;
    private final int index;

    public CategoryItem(String name, int index, String url) {
        this.name = name;
        this.index = index;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
