/*
 * Shows a list of tracked SDK events, each with a Detail button that opens a detail screen for
 * that event, plus a final button that re-sends every listed event through the tracking manager.
 * The events arrive as the "events" parcelable array argument; onCreate turns them into list items
 * stored in mContent, and onViewCreated later binds that list to the ListView, so the items must
 * exist before the view is built.
 */
package com.velsavan.tracking.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.velsavan.core.ui.ZenCallable;
import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.util.AlertDialogUtil;
import com.velsavan.tracking.R;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.manager.protocol.TKSDKEvent;

import java.util.ArrayList;
import java.util.List;

public class TKUserActEventsFragment extends Fragment {

    /**
     * Items in display order; the position passed to the item click listener indexes straight into
     * this list.
     */
    private List<ListItem> mContent;

    public void setContent(List<ListItem> mContent) {
        this.mContent = mContent;
    }

    /**
     * A null list returns early and leaves mContent as it was. For n events the result holds n+1
     * items, the last being the send-all button.
     */
    public void setUserActEvents(final List<TKSDKEvent> eventList) {
        if (eventList == null) {
            return;
        }

        List<ListItem> items = new ArrayList<>();
        for (TKSDKEvent event : eventList) {
            items.add(new ButtonItem(event.name, "version: " + event.version, "Detail", new ZenCallable<View, Activity>() {
                @Override
                public Object call(View itemView, Activity activity) throws Exception {
                    Bundle args = new Bundle();
                    // The detail screen receives the event under the "event" key.
                    args.putParcelable("event", event);
                    Navigation.findNavController(itemView).navigate(R.id.fragment_tk_user_act_event_detail, args);
                    return null;
                }
            }, getActivity()));
        }

        items.add(new ButtonItem("Send All Above Events", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (TKSDKEvent event : eventList) {
                    // Each event is handed to the dispatcher with the flag true; the toast then
                    // reports the list size, e.g. "3 events sent." for three events.
                    TKManager.getInstance().getEventDispatcher().trackSDKEvent(event, true);
                }
                AlertDialogUtil.toastMessage(eventList.size() + " events sent.", getContext());
            }
        }));

        setContent(items);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            List<TKSDKEvent> eventList = getArguments().getParcelableArrayList("events");
            setUserActEvents(eventList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tk_user_act_events, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView contentList = view.findViewById(R.id.content_list);
        contentList.setAdapter(new ZenListViewAdapter(mContent, getContext()));
        contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Delegates the click to the item at that position, so each item type decides its
                // own action.
                mContent.get(position).onItemClick(getContext(), view);
            }
        });
    }
}
