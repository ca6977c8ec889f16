/*
 * Lists a silent entry followed by every notification sound from RingtoneManager, each as a uri
 * and title pair, for a single-choice list. getView checks the row whose uri equals selectedUri.
 * selectedUri is public, so changing it changes which row the next getView checks.
 */
package com.ctc.common.util;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/** The phone's notification sounds after a silent entry (empty URI); the selected one is checked. */
public class RingtoneListAdapter extends BaseAdapter {
    public static class Item {
        public final String uri;
        public final String title;

        Item(String uri, String title) {
            this.uri = uri;
            this.title = title;
        }
    }

    public final ArrayList<Item> items = new ArrayList<>();
    public String selectedUri;
    private final Context context;

    public RingtoneListAdapter(Context context, String selectedUri) {
        this.context = context;
        this.selectedUri = selectedUri;
        items.add(new Item("", "静音"));
        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = manager.getCursor();
        // RingtoneManager's cursor columns are 0 for the id, 1 for the title and 2 for the base
        // URI; joining the base, a slash and the id gives the sound's own URI.
        while (cursor.moveToNext()) {
            items.add(new Item(cursor.getString(2) + "/" + cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
    }

    @Override public int getCount() {
        return items.size();
    }

    @Override public Item getItem(int position) {
        return items.get(position);
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so setChecked must run for every row to clear a check left over from
        // an earlier position.
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView : View.inflate(context,
                android.R.layout.simple_list_item_single_choice, null));
        Item item = items.get(position);
        view.setText(item.title);
        view.setChecked(item.uri.equals(selectedUri));
        return view;
    }
}
