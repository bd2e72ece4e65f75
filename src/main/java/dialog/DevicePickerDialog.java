/*
 * Lists the given items in a RecyclerView through a SelectableListAdapter under the given title.
 * The checked row is passed to the adapter as a name. That name is found by matching a path
 * against the items' paths, both when the dialog is built and in setCurrentPath.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.SelectableListAdapter;

import common.LayoutIds;
import common.ViewIds;

import model.MediaItem;

import java.util.ArrayList;

/**
 * Shows the play list's files with the one now playing checked.
 */
public class DevicePickerDialog extends Dialog {
    private final ArrayList<MediaItem> items;
    private final SelectableListAdapter adapter;

    public DevicePickerDialog(Context context, ArrayList<MediaItem> items, String title, String currentPath) {
        super(context);
        // Kept so that nameOf can search the same list the adapter shows.
        this.items = items;
        setContentView(LayoutIds.dialog_device_picker);
        ((TextView) findViewById(ViewIds.dialog_title)).setText(title);
        RecyclerView recyclerView = findViewById(ViewIds.dialog_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter receives the matched item's name, or null when no item has that path.
        adapter = new SelectableListAdapter(items, nameOf(currentPath));
        recyclerView.setAdapter(adapter);
    }

    /** Checks the file at this path instead. */
    public void setCurrentPath(String currentPath) {
        adapter.setSelected(nameOf(currentPath));
    }

    /**
     * Takes the first item whose path equals the given one, so duplicate paths resolve to the
     * earliest. A null path matches nothing and gives null.
     */
    private String nameOf(String path) {
        for (MediaItem item : items) {
            if (item.getPath().equals(path)) {
                return item.getName();
            }
        }
        return null;
    }
}
