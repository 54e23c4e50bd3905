/*
 * Pairs a name with a url; the category adapter builds one from a tapped header.
 */
package com.synolix.niraliprakashan.data;

public class MenuItem {

    private final String name, url;

    public MenuItem(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
