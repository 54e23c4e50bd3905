/*
 * Builds the library screen from two intent extras. The "books" JSON array is parsed into Book
 * objects, and "viewMode" picks a grid or a list layout for a BookAdapter fed those books. The
 * search field passes its text to the adapter's filter on every change. The activity is also the
 * adapter's BookClickListener: a tap opens the downloaded file in another app by its MIME type,
 * and a long press shows the name and details in a dialog.
 */
package com.synolix.niraliprakashan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.synolix.niraliprakashan.R;
import com.synolix.niraliprakashan.adapter.BookAdapter;
import com.synolix.niraliprakashan.data.Book;
import com.synolix.niraliprakashan.listener.BookClickListener;
import com.synolix.niraliprakashan.util.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library: the books of the intent's "books" JSON array as a list, or as a grid of covers when
 * its "viewMode" is "GridView", with a search over them.
 */
public class LibraryActivity extends Activity implements BookClickListener {

    /**
     * Set in onCreate before the search watcher is attached, so the watcher always finds it.
     */
    private BookAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        // Any value other than exactly "GridView", including a missing extra, falls back to
        // "ListView".
        String viewMode = "GridView".equals(getIntent().getStringExtra("viewMode")) ? "GridView" : "ListView";
        ArrayList<Book> books = new ArrayList<>();
        // A malformed array or an entry lacking "id" or "name" stops the loop at that entry. Books
        // added before that point stay in the list, so the screen still opens with them.
        try {
            JSONArray array = new JSONArray(getIntent().getStringExtra("books"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject book = array.getJSONObject(i);
                // getString makes id and name required. optString gives an empty string, not null,
                // for an absent details, image, type, filePath or addedDate.
                books.add(new Book(book.getString("id"), book.getString("name"), book.optString("details"), book.optString("image"),
                        book.optString("type"), book.optString("filePath"), book.optString("addedDate")));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        RecyclerView recyclerView = findViewById(R.id.library_recycler_view);
        // Grid mode darkens the flipper, shows three covers per row with the grid item layout, and
        // hands the mode string to the adapter.
        if (viewMode.equals("GridView")) {
            findViewById(R.id.library_flipper).setBackgroundColor(Color.DKGRAY);
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
            adapter = new BookAdapter(this, books, R.layout.library_grid_item, viewMode, this);
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new BookAdapter(this, books, R.layout.library_list_item, viewMode, this);
        }
        recyclerView.setAdapter(adapter);

        ((EditText) findViewById(R.id.library_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change re-runs the filter with the field's whole current text, not just the
                // typed characters.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Opens the book's file with a viewer when it is on the device.
     */
    @Override
    public void onBookClick(Book book, View view) {
        File file = new File(NetworkUtils.getBookFilePath(this, book.getFilePath()));
        // An empty path would resolve to the files folder itself, which exists, so the empty check
        // must come first to report the book as not downloaded.
        if (book.getFilePath().isEmpty() || !file.exists()) {
            Toast.makeText(this, R.string.book_not_downloaded, Toast.LENGTH_SHORT).show();
            return;
        }
        // The type comes from the name's extension: "a.pdf" gives "pdf", then the platform's
        // mapping for it. An unknown or missing extension leaves the type null.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        startActivity(intent);
    }

    @Override
    public void onBookLongClick(Book book, View view) {
        // Name and details are parsed as HTML, so their markup shows as formatted text.
        new AlertDialog.Builder(this).setTitle(Html.fromHtml(book.getName())).setMessage(Html.fromHtml(book.getDetails())).show();
    }
}
