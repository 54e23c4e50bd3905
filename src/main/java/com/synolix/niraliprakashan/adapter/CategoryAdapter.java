/*
 * Flattens a list of categories into the rows of a RecyclerView grid. Each category is a
 * full-width header, followed by its sub-category items while it is expanded. addCategory only
 * collects categories and rows holds what refresh last built, so a new category stays invisible
 * until refresh runs. Tapping a header toggles it, rebuilds the rows and reports it as a MenuItem.
 * Tapping an item reports that CategoryItem to the StoreClickListener.
 */
package com.synolix.niraliprakashan.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.synolix.niraliprakashan.R;
import com.synolix.niraliprakashan.data.CategoryItem;
import com.synolix.niraliprakashan.data.MenuItem;
import com.synolix.niraliprakashan.listener.StoreClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Categories as header rows with their sub-categories beneath, spanCount to a row. A folded
 * category shows its sub-category names under its header instead. addCategory only stores, so it
 * can run on a background thread; refresh, on the main thread, rebuilds the rows.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.RowViewHolder> {

    private static final int TYPE_HEADER = 0, TYPE_ITEM = 1;

    private Context context;
    private StoreClickListener listener;

    /**
     * Every category added, in insertion order; touched only inside synchronized methods.
     */
    private final List<Category> categories = new ArrayList<>();
    // A row is a Category header or one of its CategoryItems
    private final List<Object> rows = new ArrayList<>();

    /**
     * expanded starts from the first flag of addCategory and is toggled by header taps.
     */
    private static class Category {
        String name, url;
        List<CategoryItem> items;
        List<String> subCategoryNames;
        boolean expanded;
    }

    public CategoryAdapter(Context context, RecyclerView recyclerView, StoreClickListener storeClickListener, final int spanCount) {
        this.context = context;
        this.listener = storeClickListener;

        // The adapter creates and installs its own layout manager, so the caller passes only the
        // RecyclerView.
        GridLayoutManager layoutManager = new GridLayoutManager(context, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers span the whole row and items take one cell. With spanCount 3, a header
                // and five items lay out as a header line, then rows of 3 and 2.
                return getItemViewType(position) == TYPE_HEADER ? spanCount : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(this);
    }

    public class RowViewHolder extends RecyclerView.ViewHolder {

        TextView nameView, subNamesView;

        public RowViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.category_name);
            subNamesView = itemView.findViewById(R.id.category_sub_names);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();

                    // NO_POSITION arises while the data is changing and layout has not caught up,
                    // so such a tap is dropped.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Object row = rows.get(position);
                    if (row instanceof Category) {
                        Category category = (Category) row;
                        // Toggling and then refreshing inserts or removes this category's items
                        // right after its header. The listener hears of the tap only after the
                        // rows are rebuilt.
                        category.expanded = !category.expanded;
                        refresh();
                        listener.onMenuItemClicked(new MenuItem(category.name, category.url));
                    } else {
                        listener.onCategoryClicked((CategoryItem) row);
                    }
                }
            });
        }
    }

    public synchronized void addCategory(String name, String url, List<CategoryItem> items, List<String> subCategoryNames, boolean first) {
        Category category = new Category();
        category.name = name;
        category.url = url;
        category.items = items;
        category.subCategoryNames = subCategoryNames;
        category.expanded = first;
        categories.add(category);
    }

    public synchronized int getCategoryCount() {
        return categories.size();
    }

    public synchronized void refresh() {
        // Rebuilt from scratch in category order. For example, A expanded with items a1 and a2,
        // and B folded, give the rows A, a1, a2, B.
        rows.clear();
        for (Category category : categories) {
            rows.add(category);
            if (category.expanded) {
                rows.addAll(category.items);
            }
        }
        // notifyDataSetChanged redraws every row and, like other RecyclerView updates, must run on
        // the main thread.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof Category ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Headers and items inflate different layouts; only header rows use subNamesView.
        int layoutId = viewType == TYPE_HEADER ? R.layout.store_category_header : R.layout.store_category_item;
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        Object row = rows.get(position);

        if (row instanceof Category) {
            Category category = (Category) row;
            holder.nameView.setText(category.name);
            holder.subNamesView.setText(TextUtils.join(", ", category.subCategoryNames));
            // The joined names stand in for the hidden items, so they show only while folded;
            // ["X", "Y"] reads "X, Y".
            holder.subNamesView.setVisibility(category.expanded ? View.GONE : View.VISIBLE);
        } else {
            holder.nameView.setText(((CategoryItem) row).getName());
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
