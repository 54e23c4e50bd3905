/*
 * Receives a tap or long press on a book, together with the view that was touched.
 */
package com.synolix.niraliprakashan.listener;

import android.view.View;

import com.synolix.niraliprakashan.data.Book;

public interface BookClickListener {

    void onBookClick(Book book, View view);

    void onBookLongClick(Book book, View view);
}
