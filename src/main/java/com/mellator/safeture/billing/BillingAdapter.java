/*
 * Adapter for a product list in a ListView. getView inflates a row only when no recycled view is
 * given. It caches the row's two TextViews in a holder stored as the row's tag, then fills them
 * from the SafetureProduct at that position.
 */
package com.mellator.safeture.billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists products in rows of the given layout, with the description in text1 and the price in
 * text2; each row's tag holds its product id.
 */
public class BillingAdapter extends BaseAdapter {

    /**
     * productId is rewritten on every bind, so it always matches the product the row shows now.
     */
    public static class SafetureProductHolder {
        public String productId;
        public TextView description;
        public TextView price;
    }

    protected Context context;
    protected int layoutResourceId;
    /**
     * Holds the caller's list itself, not a copy, so changes made to that list show up here.
     */
    protected List list;

    public BillingAdapter(Context context, int layoutResourceId, List<SafetureProduct> list) {
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.list = list;
    }

    public void update(List<SafetureProduct> products) {
        // Only the reference is swapped. The shown code does not tell the list view to redraw.
        list = products;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        SafetureProductHolder holder;
        // A recycled row already carries its holder, which skips the findViewById lookups.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
            holder = new SafetureProductHolder();
            holder.description = (TextView) row.findViewById(android.R.id.text1);
            holder.price = (TextView) row.findViewById(android.R.id.text2);
            row.setTag(holder);
        } else {
            holder = (SafetureProductHolder) row.getTag();
        }
        // The cast assumes every element is a SafetureProduct, as the constructor and update
        // require.
        SafetureProduct product = (SafetureProduct) list.get(position);
        holder.description.setText(product.getDescription());
        holder.price.setText(product.getPrice());
        holder.productId = product.getProductId();
        return row;
    }
}
