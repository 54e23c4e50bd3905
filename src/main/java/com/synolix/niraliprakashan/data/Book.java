/*
 * Holds one library entry's fields as strings fixed at construction and read through getters.
 */
package com.synolix.niraliprakashan.data;

/**
 * A book of the library. type is "ebook" or another type; addedDate reads "yyyy-MM-dd HH:mm:ss".
 */
public class Book {

    /**
     * LibraryActivity fills details, image, type, filePath and addedDate with optString, so they
     * are empty strings, not null, when the JSON lacks them.
     */
    private final String id, name, details, image, type, filePath, addedDate;

    public Book(String id, String name, String details, String image, String type, String filePath, String addedDate) {
        this.id = id;
        this.name = name;
        this.details = details;
        this.image = image;
        this.type = type;
        this.filePath = filePath;
        this.addedDate = addedDate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    public String getImage() {
        return image;
    }

    public String getType() {
        return type;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getAddedDate() {
        return addedDate;
    }
}
