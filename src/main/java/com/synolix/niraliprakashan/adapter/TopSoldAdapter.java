/*
 * Binds TopSoldProduct entries to the shared product card, adding the two price texts, and reports
 * a tapped product to the StoreClickListener. Products are appended one at a time with addProduct,
 * which does not notify the RecyclerView, so a notify call on the main thread is needed before new
 * cards appear.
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
import com.synolix.niraliprakashan.data.TopSoldProduct;
import com.synolix.niraliprakashan.listener.StoreClickListener;
import com.synolix.niraliprakashan.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-sold products: cover, name and both prices; a tap gives onTopSoldClicked.
 */
public class TopSoldAdapter extends RecyclerView.Adapter<TopSoldAdapter.ProductViewHolder> {

    private Context context;
    private StoreClickListener listener;
    /**
     * Positions in this list match adapter positions; the click handler reads it through
     * getAdapterPosition.
     */
    private List<TopSoldProduct> products = new ArrayList<>();

    public TopSoldAdapter(Context context, StoreClickListener storeClickListener) {
        this.context = context;
        this.listener = storeClickListener;
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {

        ImageView coverImage;
        TextView nameView, price1View, price2View;

        public ProductViewHolder(View itemView) {
            super(itemView);

            coverImage = itemView.findViewById(R.id.product_image);
            nameView = itemView.findViewById(R.id.product_name);
            price1View = itemView.findViewById(R.id.product_price_1);
            price2View = itemView.findViewById(R.id.product_price_2);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();

                    // A tap that arrives while rows are being rebound has no position and is
                    // dropped.
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onTopSoldClicked(products.get(position));
                    }
                }
            });
        }
    }

    public void addProduct(TopSoldProduct product) {
        products.add(product);
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_product_item, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        TopSoldProduct product = products.get(position);

        // Spaces become %20, so "img/top seller.jpg" gives "img/top%20seller.jpg". The cover
        // appears only once its background load finishes.
        NetworkUtils.getInstance(context).loadImage(product.getImage().replaceAll(" ", "%20"), holder.coverImage);
        holder.nameView.setText(product.getName());
        // Both prices are shown as the stored text, with no formatting.
        holder.price1View.setText(product.getPrice1());
        holder.price2View.setText(product.getPrice2());
    }

    @Override
    public int getItemCount() {
        return products.size();
    }
}
