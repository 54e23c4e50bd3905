/*
 * Shows Book objects in RecyclerView rows inflated from a caller-supplied layout: the cover image,
 * the name and details in "ListView" mode, a downloaded-or-cloud icon for ebooks, and a "new"
 * badge for recent additions. Clicks and long clicks look up the book at the row's adapter
 * position in books and pass it to the BookClickListener. getFilter searches allBooks by name or
 * details, replaces books with the matches, toggles the host activity's no-results and find-more
 * views, and passes the query to NetworkUtils.setSearchQuery. addBook and removeBook change both
 * lists, so a later search sees the same set.
 */
package com.synolix.niraliprakashan.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synolix.niraliprakashan.R;
import com.synolix.niraliprakashan.listener.BookClickListener;
import com.synolix.niraliprakashan.data.Book;
import com.synolix.niraliprakashan.util.NetworkUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Book list adapter with name search. books is what is displayed and clicked; allBooks is the
 * list each search runs against.
 */
public class BookAdapter extends RecyclerView.Adapter<BookAdapter.BookViewHolder> implements Filterable {

    /**
     * Layout resource inflated for every row; it must contain every view BookViewHolder looks up.
     */
    private int layoutId;
    // Books added within this many days show the "new" badge
    private int newBookDays = 3;
    /**
     * Fixed when the adapter is built, so badges are judged against that moment and not against
     * the time each row binds.
     */
    private Date currentDate;
    /**
     * Found in the host activity by setupNoResultsViews; publishResults switches their visibility.
     */
    private LinearLayout noResultsLayout, findMoreLayout;

    private Context context;

    /**
     * Compared with "ListView" and "GridView". It must not be null, because onBindViewHolder calls
     * equals on it outside any try.
     */
    private String viewMode;

    private BookClickListener listener;

    private List<Book> books = new ArrayList<>();
    private List<Book> allBooks = new ArrayList<>();

    /**
     * books and allBooks start as two separate empty lists, so addBook puts each book into both.
     */
    public BookAdapter(Context context, int layoutId, String viewMode, BookClickListener bookClickListener) {
        this.context = context;
        this.layoutId = layoutId;
        this.viewMode = viewMode;
        this.listener = bookClickListener;
        this.currentDate = new Date();

        setupNoResultsViews();
    }

    /**
     * Both fields hold the same list until a filter result replaces books.
     */
    public BookAdapter(Context context, List<Book> books, int layoutId, String viewMode, BookClickListener bookClickListener) {
        this.context = context;
        this.books = books;
        this.allBooks = books;
        this.layoutId = layoutId;
        this.viewMode = viewMode;
        this.listener = bookClickListener;
        this.currentDate = new Date();

        setupNoResultsViews();
    }

    /**
     * Lets the caller display one list while searches run against another; addBook adds to the
     * second only when the two are different objects.
     */
    public BookAdapter(Context context, List<Book> books, List<Book> allBooks, int layoutId, String viewMode, BookClickListener bookClickListener) {
        this.context = context;
        this.books = books;
        this.allBooks = allBooks;
        this.layoutId = layoutId;
        this.viewMode = viewMode;
        this.listener = bookClickListener;
        this.currentDate = new Date();

        setupNoResultsViews();
    }

    public class BookViewHolder extends RecyclerView.ViewHolder {

        ImageView coverImage;
        ImageView ebookIcon;

        TextView nameView;
        TextView detailsView;
        TextView newBookBadge;

        public BookViewHolder(final View itemView) {
            super(itemView);

            coverImage = itemView.findViewById(R.id.book_image);
            ebookIcon = itemView.findViewById(R.id.book_depiction);
            nameView = itemView.findViewById(R.id.name);
            detailsView = itemView.findViewById(R.id.details);
            newBookBadge = itemView.findViewById(R.id.new_book_text_view);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition returns NO_POSITION while the data is changing and not
                    // yet laid out. Such clicks are dropped so books is never indexed with -1.
                    int position = BookViewHolder.this.getAdapterPosition();

                    if (position != RecyclerView.NO_POSITION) {
                        listener.onBookClick(books.get(position), itemView);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int position = BookViewHolder.this.getAdapterPosition();

                    if (position != RecyclerView.NO_POSITION) {
                        listener.onBookLongClick(books.get(position), itemView);
                    }
                    // Returning true consumes the long press, so the plain click listener does not
                    // also fire.
                    return true;
                }
            });
        }
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new BookViewHolder(view);
    }

    /**
     * Parses stringDate as yyyy-MM-dd HH:mm:ss in the default locale and adds whole calendar days.
     * If parsing fails, the calendar keeps the current time, so the result is now plus
     * number_of_days; with 3 days, that lies after currentDate and the badge shows.
     */
    public Date addDaysToDate(String stringDate, int number_of_days) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Calendar calendar = Calendar.getInstance();

        try {
            Date date = dateFormat.parse(stringDate);
            calendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        calendar.add(Calendar.DATE, number_of_days);

        return calendar.getTime();
    }

    public void setupNoResultsViews() {
        try {
            // Requires context to be an Activity whose library_flipper holds the no-results view.
            // A ClassCastException or NullPointerException here is caught and leaves the fields
            // unset. View modes other than the two named keep the layout's own text colours.
            noResultsLayout = ((Activity) context).findViewById(R.id.library_flipper).findViewById(R.id.search_results_no_books_found);
            findMoreLayout = ((Activity) context).findViewById(R.id.search_find_more_books_layout);

            if (viewMode.equals("ListView")) {

                ((TextView) noResultsLayout.findViewById(R.id.no_result_found_text)).setTextColor(Color.parseColor("#959393"));
                ((TextView) noResultsLayout.findViewById(R.id.no_result_found_sub_text)).setTextColor(Color.parseColor("#959393"));

            } else if (viewMode.equals("GridView")) {

                ((TextView) noResultsLayout.findViewById(R.id.no_result_found_text)).setTextColor(Color.WHITE);
                ((TextView) noResultsLayout.findViewById(R.id.no_result_found_sub_text)).setTextColor(Color.WHITE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {

        Book book = books.get(position);

        // Only spaces are escaped in the image URL before loadImage receives it.
        NetworkUtils.getInstance(context).loadImage(book.getImage().replaceAll(" ", "%20"), holder.coverImage);

        if (viewMode.equals("ListView")) {
            // Name and details are rendered as HTML; in any other view mode these text views are
            // left untouched.
            holder.nameView.setText(Html.fromHtml(book.getName()));
            holder.detailsView.setText(Html.fromHtml(book.getDetails()));
        }

        if (!book.getType().equals("ebook")) {

            // INVISIBLE keeps the icon's space in the row, while only non-ebook rows get 12 px
            // side padding on the badge.
            holder.ebookIcon.setVisibility(View.INVISIBLE);
            holder.newBookBadge.setPadding(12, holder.newBookBadge.getPaddingTop(), 12, holder.newBookBadge.getPaddingBottom());

        } else {

            holder.ebookIcon.setVisibility(View.VISIBLE);

            String bookPath = book.getFilePath();
            boolean bookExists = false;
            if (bookPath != null && !bookPath.isEmpty()) {

                // The success icon appears only when a non-empty file path resolves through
                // getBookFilePath to an existing file; every other ebook shows the cloud icon.
                File eBookFile = new File(NetworkUtils.getBookFilePath(context, bookPath));
                bookExists = eBookFile.exists();
            }

            if (bookExists) {
                holder.ebookIcon.setImageResource(R.drawable.success_icon);
            } else {
                holder.ebookIcon.setImageResource(R.drawable.cloud_icon);
            }
        }

        // The badge stays visible until currentDate passes the added time plus newBookDays. With
        // no added date it is hidden.
        String addedDate = book.getAddedDate();

        if (addedDate != null && !addedDate.isEmpty()) {

            try {

                Date dateAdded = addDaysToDate(addedDate, newBookDays);

                // after is strict, so at exactly the cutoff instant the badge still shows.
                if (currentDate.after(dateAdded)) {
                    holder.newBookBadge.setVisibility(View.GONE);
                } else {
                    holder.newBookBadge.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.newBookBadge.setVisibility(View.GONE);
        }
    }

    public void addBook(Book book) {
        books.add(book);
        // Also kept in the searched list, so a later search and a cleared query still show it
        if (allBooks != books) {
            allBooks.add(book);
        }
        notifyDataSetChanged();
    }

    public List<Book> getBooks() {
        return books;
    }

    public void removeBook(Book book) {

        String bookId = book.getId();

        // Iterates a copy so removing from books does not break the loop. Every book with the same
        // id is removed, from the shown and the searched list.
        for (Book b : new ArrayList<Book>(books)) {
            if (b.getId().equals(bookId)) {
                books.remove(b);
            }
        }
        for (Book b : new ArrayList<Book>(allBooks)) {
            if (b.getId().equals(bookId)) {
                allBooks.remove(b);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {

        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                FilterResults filterResults = new FilterResults();

                // performFiltering runs on the Filter's worker thread and reads allBooks there,
                // while publishResults later runs on the main thread.
                String charString = charSequence.toString();

                // An empty query shows allBooks again.
                if (!charString.isEmpty() && charSequence.length() > 0) {

                    List<Book> matchingBooks = new ArrayList<>();

                    for (Book book : allBooks) {
                        // Name matching ignores case but details matching does not: the query
                        // "alg" finds the name "Algebra", yet details must contain "alg" in that
                        // same case.
                        if (book.getName().toLowerCase().contains(charString.toLowerCase()) || book.getDetails().contains(charSequence)) {
                            matchingBooks.add(book);
                        }
                    }

                    filterResults.values = matchingBooks;
                    filterResults.count = matchingBooks.size();

                } else {

                    // Not a copy: after publishResults, books and allBooks are the same list
                    // object, so addBook then adds each book once.
                    filterResults.values = allBooks;
                    filterResults.count = allBooks.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                String searchText = "";

                // No match shows the empty view; one or two matches offer to find more books
                if (filterResults.count <= 0 && allBooks.size() > 0) {
                    noResultsLayout.setVisibility(View.VISIBLE);
                    findMoreLayout.setVisibility(View.GONE);
                    searchText = charSequence.toString();
                } else if (filterResults.count > 0 && filterResults.count <= 2 && allBooks.size() > 0) {
                    findMoreLayout.setVisibility(View.VISIBLE);
                    noResultsLayout.setVisibility(View.GONE);
                    searchText = charSequence.toString();
                } else {
                    // Reached for three or more matches, or whenever allBooks is empty; searchText
                    // stays empty, so setSearchQuery receives an empty string.
                    findMoreLayout.setVisibility(View.GONE);
                    noResultsLayout.setVisibility(View.GONE);
                }

                // Called on every publish, so the stored query is cleared whenever neither extra
                // view is shown.
                NetworkUtils.setSearchQuery(searchText);

                // books now refers to the result list, or to allBooks itself for an empty
                // query.
                books = (ArrayList<Book>) filterResults.values;
                // A full refresh, because the whole list object behind the adapter has been
                // swapped.
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        // Counts books, the filtered list, so binding and click handling index the same list this
        // count describes.
        return books.size();
    }
}
