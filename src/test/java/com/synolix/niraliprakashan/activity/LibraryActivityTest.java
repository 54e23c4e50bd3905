/*
 * Tests the library screen built from a JSON list of books passed as an intent extra. It covers
 * list and grid items, search, adding and removing books across searches, and what taps and long
 * taps open. Each test starts a TestServer for cover images and creates 1.pdf, so that book counts
 * as downloaded. open() builds a fresh activity and points the books field at its RecyclerView;
 * the item helpers read view holders from it.
 */
package com.synolix.niraliprakashan.activity;

import static com.synolix.niraliprakashan.TestServer.settle;
import static com.synolix.niraliprakashan.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synolix.niraliprakashan.R;
import com.synolix.niraliprakashan.TestServer;
import com.synolix.niraliprakashan.adapter.BookAdapter;
import com.synolix.niraliprakashan.data.Book;
import com.synolix.niraliprakashan.util.NetworkUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

    private TestServer server;
    private LibraryActivity activity;
    private RecyclerView books;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Only 1.pdf is created; 2.pdf never exists, so book 2 stays not downloaded.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "1.pdf").createNewFile();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String book(String id, String name, String details, String type, String filePath, long daysAgo) {
        // A negative daysAgo gives an empty date. Otherwise the date is that many whole days back,
        // so 1 means this moment yesterday, in local time.
        String added = daysAgo < 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"details\":\"" + details + "\",\"image\":\"https://www.bookstore.example/image/" + id
                + ".png\",\"type\":\"" + type + "\",\"filePath\":\"" + filePath + "\",\"addedDate\":\"" + added + "\"}";
    }

    private void open(String viewMode) throws Exception {
        // The four entries are: book 1, a downloaded ebook with bold markup, added a day ago; book
        // 2, an ebook whose file is missing, added ten days ago; book 3, a print book with no
        // date; and a second entry with id 2.
        String json = "[" + book("1", "Engineering <b>Mathematics</b>", "Patil", "ebook", "1.pdf", 1) + "," + book("2", "Engineering Physics", "Joshi", "ebook", "2.pdf", 10)
                + "," + book("3", "Pharmacognosy", "Kulkarni", "print", "", -1) + "," + book("2", "Engineering Physics II", "Joshi", "ebook", "", 10) + "]";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class).putExtra("books", json).putExtra("viewMode", viewMode);
        activity = Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
        books = activity.findViewById(R.id.library_recycler_view);
        // settle lets layout and cover loading run.
        settle();
    }

    private View item(int position) {
        // Only positions that have been laid out have holders; any other position throws
        // NullPointerException.
        return books.findViewHolderForAdapterPosition(position).itemView;
    }

    private int icon(int position) {
        ImageView icon = item(position).findViewById(R.id.book_depiction);
        // Returns the drawable's resource id when the icon is visible, otherwise the visibility
        // constant, so one assertEquals covers both cases.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : icon.getVisibility();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void listModeShowsEachBookAndGridModeItsCovers() throws Exception {
        open("ListView");
        // Waits until the cover from the server has loaded into a BitmapDrawable.
        waitFor(() -> ((ImageView) item(0).findViewById(R.id.book_image)).getDrawable() instanceof BitmapDrawable);

        // The name is shown with its markup rendered, so the text has no tags.
        assertEquals("Engineering Mathematics", ((TextView) item(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Patil", ((TextView) item(0).findViewById(R.id.details)).getText().toString());
        // Downloaded gets the success icon, a missing file the cloud icon, and a print book no
        // icon.
        assertEquals(R.drawable.success_icon, icon(0));
        assertEquals(R.drawable.cloud_icon, icon(1));
        assertEquals(View.INVISIBLE, icon(2));
        // The new-book label shows for the book added a day ago and not for the one added ten days
        // ago.
        assertEquals(View.VISIBLE, item(0).findViewById(R.id.new_book_text_view).getVisibility());
        assertEquals(View.GONE, item(1).findViewById(R.id.new_book_text_view).getVisibility());

        // Reopening replaces the activity and books fields with the new screen's.
        open("GridView");
        // Position 3 exists, so the duplicate id is kept as its own item.
        waitFor(() -> ((ImageView) item(3).findViewById(R.id.book_image)).getDrawable() instanceof BitmapDrawable);
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.no_result_found_text)).getCurrentTextColor());
    }

    @Test
    public void searchFiltersByNameOrDetailsAndOffersMore() throws Exception {
        open("ListView");
        EditText search = activity.findViewById(R.id.library_search);

        // Name matching ignores case, so "PHYSICS" finds both Physics books.
        search.setText("PHYSICS");
        waitFor(() -> books.getAdapter().getItemCount() == 2);
        // Two matches show the find-more layout and store the query in NetworkUtils.
        assertEquals(View.VISIBLE, shown(R.id.search_find_more_books_layout));
        assertEquals("PHYSICS", NetworkUtils.getSearchQuery());

        // The only match for this name is in details, and lowercase finds nothing, so details
        // matching is case-sensitive.
        search.setText("kulkarni");
        waitFor(() -> books.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, shown(R.id.search_results_no_books_found));
        assertEquals(View.GONE, shown(R.id.search_find_more_books_layout));

        search.setText("Kulkarni");
        waitFor(() -> books.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, shown(R.id.search_results_no_books_found));

        // With three matches the find-more layout is hidden and the stored query is reset to "".
        search.setText("engineering");
        waitFor(() -> books.getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, shown(R.id.search_find_more_books_layout));
        assertEquals("", NetworkUtils.getSearchQuery());

        search.setText("");
        // Empty text brings back all four entries, duplicate included.
        waitFor(() -> books.getAdapter().getItemCount() == 4);
    }

    @Test
    public void addBookAndRemoveBookHoldAcrossSearches() throws Exception {
        open("ListView");
        BookAdapter adapter = (BookAdapter) books.getAdapter();
        EditText search = activity.findViewById(R.id.library_search);

        adapter.addBook(new Book("5", "Std 10 Science", "", "", "print", "", ""));
        // Removal goes by id only, so both id-2 entries go: 4 plus 1 minus 2 leaves 3.
        adapter.removeBook(new Book("2", "", "", "", "", "", ""));

        assertEquals(3, adapter.getItemCount());
        // The added book is appended after books 1 and 3.
        assertEquals("5", adapter.getBooks().get(2).getId());

        search.setText("science");
        waitFor(() -> adapter.getItemCount() == 1);
        // Changes made while filtered are made to the full list too; clearing the search shows 1,
        // 3 and the new 6, without 5.
        adapter.removeBook(new Book("5", "", "", "", "", "", ""));
        adapter.addBook(new Book("6", "Std 12 Chemistry", "", "", "print", "", ""));
        search.setText("");
        waitFor(() -> adapter.getItemCount() == 3);
        assertEquals("6", adapter.getBooks().get(2).getId());

        // A fresh adapter with no books passed in; books added before any filtering are still
        // searched.
        BookAdapter added = new BookAdapter(activity, R.layout.library_list_item, "ListView", activity);
        added.addBook(new Book("5", "Std 10 Science", "", "", "print", "", ""));
        added.addBook(new Book("6", "Std 12 Chemistry", "", "", "print", "", ""));
        // Filtering finishes later, so it has to be waited for.
        added.getFilter().filter("science");
        waitFor(() -> added.getItemCount() == 1);
    }

    @Test
    public void aTapOpensADownloadedBookAndALongTapShowsItsDetails() throws Exception {
        open("ListView");

        item(0).performClick();
        // Tapping the downloaded book starts an ACTION_VIEW whose data points at the file in the
        // app's files directory.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(new File(activity.getFilesDir(), "1.pdf").getPath(), viewer.getData().getPath());

        item(1).performClick();
        // Tapping a book that is not downloaded shows a toast instead of starting anything.
        assertEquals(activity.getString(R.string.book_not_downloaded), ShadowToast.getTextOfLatestToast());

        item(0).performLongClick();
        // A long tap shows a dialog with the plain name as title and the details as message.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Engineering Mathematics", dialog.getTitle().toString());
        assertEquals("Patil", dialog.getMessage().toString());
    }
}
