/*
 * Adapts a list of ListItem rows to a ListView. Counts and items come straight from the list, and
 * each row builds its own view through getView(context). updateItems swaps in a new list and
 * refreshes.
 */
package com.velsavan.core.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velsavan.core.ui.listview.ListItem;

import java.util.List;

public class ZenListViewAdapter extends BaseAdapter {
    /** The caller's own list: rows it adds or removes show on the next notify or re-set. */
    private List<ListItem> items;
    private final Context context;

    public ZenListViewAdapter(List<ListItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void updateItems(List<ListItem> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every row shown builds a new view.
        return items.get(position).getView(context);
    }
}
