/*
 * Binds RecommendedProduct entries to product cards. Each bind starts a background load of the
 * cover into the card's image and sets the name. A tap looks up the product at the holder's
 * current adapter position and passes it to the StoreClickListener.
 */
package com.synolix.niraliprakashan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synolix.niraliprakashan.R;
import com.synolix.niraliprakashan.data.RecommendedProduct;
import com.synolix.niraliprakashan.listener.StoreClickListener;
import com.synolix.niraliprakashan.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Recommended products: cover and name; a tap gives onRecommendedClicked.
 */
public class RecommendationAdapter extends RecyclerView.Adapter<RecommendationAdapter.ProductViewHolder> {

    private Context context;
    private StoreClickListener listener;
    /**
     * An index in this list equals an adapter position, which the click handler relies on.
     */
    private List<RecommendedProduct> products = new ArrayList<>();

    public RecommendationAdapter(Context context, StoreClickListener storeClickListener) {
        this.context = context;
        this.listener = storeClickListener;
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {

        ImageView coverImage;
        TextView nameView;

        public ProductViewHolder(View itemView) {
            super(itemView);

            coverImage = itemView.findViewById(R.id.product_image);
            nameView = itemView.findViewById(R.id.product_name);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();

                    // Taps during a pending data change have no position and are ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onRecommendedClicked(products.get(position));
                    }
                }
            });
        }
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the same product card layout as TopSoldAdapter, whose price views stay unset here.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_product_item, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        RecommendedProduct product = products.get(position);

        // Spaces are turned into %20 so the address parses as a URL: "img/a b.jpg" becomes
        // "img/a%20b.jpg". Other characters pass unchanged.
        NetworkUtils.getInstance(context).loadImage(product.getImage().replaceAll(" ", "%20"), holder.coverImage);
        holder.nameView.setText(product.getName());
    }

    @Override
    public int getItemCount() {
        return products.size();
    }
}
