/*
 * Shows debug rows in a ListView under a title, passing the rows through a static map rather than
 * the intent. startCommonListActivity stores the filtered list under a fresh integer key and puts
 * only the key and title in the intent. onCreate then takes the list back by that key. Subclasses
 * may call showItems again with their own rows.
 */
package com.velsavan.core.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavan.core.ui.listview.ListItem;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows a list of debug rows under a title. The rows stay in this process, handed over by a key
 * in the intent.
 */
public class ZenCommonListActivity extends AppCompatActivity {
    private static final String EXTRA_ITEMS_KEY = "items_key";
    private static final String EXTRA_TITLE = "title";
    private static final Map<Integer, List<ListItem>> pendingItems = new ConcurrentHashMap<>();
    private static final AtomicInteger nextKey = new AtomicInteger();

    /**
     * Entries that are not ListItems are left out.
     */
    public static void startCommonListActivity(List<?> items, String title, Context context) {
        List<ListItem> listItems = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof ListItem) {
                listItems.add((ListItem) item);
            }
        }
        // incrementAndGet starts at 1, so 0, the default of getIntExtra, never names a list.
        int key = nextKey.incrementAndGet();
        pendingItems.put(key, listItems);
        Intent intent = new Intent(context, ZenCommonListActivity.class);
        intent.putExtra(EXTRA_ITEMS_KEY, key);
        intent.putExtra(EXTRA_TITLE, title);
        // A context with no activity behind it, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (UIHelper.getActivityByContext(context) == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    protected ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        // remove hands the list to a single onCreate. A recreated activity, for example after
        // rotation, finds nothing under its key and shows an empty list.
        List<ListItem> items = pendingItems.remove(getIntent().getIntExtra(EXTRA_ITEMS_KEY, 0));
        showItems(items == null ? new ArrayList<>() : items);
    }

    protected void showItems(List<ListItem> items) {
        listView = new ListView(this);
        listView.setAdapter(new ZenListViewAdapter(items, this));
        // Clicks read the same list the adapter shows, so positions line up.
        listView.setOnItemClickListener((parent, view, position, id) -> items.get(position).onItemClick(this, view));
        setContentView(listView);
    }
}
