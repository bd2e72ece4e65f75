/*
 * Lets the user manage the stored play lists in a sliding list whose adapter is built from the
 * list the store returns, so removing and renaming change that list in place. The add button opens
 * a dialog that gets this screen's handler; a row click opens PlayListActivity with the handler
 * wrapped in a Messenger, and code 10 on the handler rereads the lists from the store. The save
 * button writes the list with Gson into shared preferences and closes; back closes without
 * writing.
 */
package com.syvovio.mmp.syncplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.PlayListAdapter;

import com.syvovio.mmp.syncplayer.recyclerView.SlideRecyclerView;
import com.google.gson.Gson;

import common.AppStore;

import dialog.AddPlayListDialog;
import dialog.DeleteConfirmDialog;
import dialog.RenameDialog;

import model.PlayListItem;

import java.util.ArrayList;

public class EditPlayListActivity extends Activity {
    public AppStore store;
    private Button saveButton;
    private Button addButton;
    private PlayListAdapter adapter;
    private SlideRecyclerView recyclerView;
    /**
     * Taken from the store in onCreate and reread on message 10; the adapter and every row
     * callback index into it.
     */
    private ArrayList<PlayListItem> playLists;
    /**
     * Set to this activity in onCreate and used by the toasts, dialogs and intent.
     */
    private Context context;

    /**
     * Given to the add dialog and, as a Messenger, to PlayListActivity; code 10 is the only one
     * handled.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("EditPlayListActivity", "handleMessage:" + msg.what);
            switch (msg.what) {
                case 10:
                    // play lists changed, reload them
                    playLists = store.getPlayLists();
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    private void bindViews() {
        saveButton = (Button) findViewById(common.ViewIds.btn_save);
        addButton = (Button) findViewById(common.ViewIds.btn_add);
        recyclerView = (SlideRecyclerView) findViewById(common.ViewIds.playlist_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PlayListAdapter(playLists);
        recyclerView.setAdapter(adapter);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the list under the key list; only this button saves, so back leaves the
                // stored copy as it was.
                storeList("list", playLists);
                finish();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nine lists is the cap: with 9 or more a long toast refuses and no dialog opens.
                if (playLists.size() >= 9) {
                    Toast.makeText(context, "播放列表已满，请删除后再进行添加", Toast.LENGTH_LONG).show();
                } else {
                    AddPlayListDialog addPlayListDialog = new AddPlayListDialog(context, handler);
                    addPlayListDialog.show();
                }
            }
        });

        // The play-click callback asks for confirmation and then deletes the row; position is
        // fixed at click time and must still name that row when confirmed.
        adapter.setPlayListener(new PlayListAdapter.OnPlayClickListener() {
            @Override
            public void onPlayClick(final int position) {
                DeleteConfirmDialog confirmDialog = new DeleteConfirmDialog(context);
                confirmDialog.setConfirmListener(new DeleteConfirmDialog.DeleteConfirmListener() {
                    @Override
                    public void onConfirm() {
                        playLists.remove(position);
                        adapter.notifyDataSetChanged();
                        // Collapses the swiped row after it is removed.
                        recyclerView.closeSlidingView();
                    }
                });
                confirmDialog.show();
            }
        });

        // The delete-click callback renames the list at that position.
        adapter.setDeleteListener(new PlayListAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(final int position) {
                RenameDialog renameDialog = new RenameDialog(context);
                renameDialog.setRenameListener(new RenameDialog.RenameListener() {
                    @Override
                    public void onRenamed(String name) {
                        // Compared before setName so the old name still matches, keeping the
                        // store's current name on the renamed list.
                        if (store.getCurrentName().equals(playLists.get(position).getName())) {
                            store.setCurrentName(name);
                        }
                        playLists.get(position).setName(name);
                        adapter.notifyItemChanged(position);
                    }
                });
                renameDialog.show();
            }
        });

        adapter.setItemListener(new PlayListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(context, PlayListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("name", playLists.get(position).getName());
                // A Messenger is Parcelable, so the handler can travel in the intent and the
                // opened screen can post back to it.
                final Messenger messenger = new Messenger(handler);
                intent.putExtra("handler", messenger);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Gson turns the list into JSON by reflection; apply writes the preferences file
     * asynchronously, so finish may follow at once.
     */
    private void storeList(String key, ArrayList list) {
        Log.i("EditPlayListActivity", "storeListToSp");
        SharedPreferences sp = context.getSharedPreferences("MASTER_PLAYER_APP_SP_KEY", MODE_PRIVATE);
        Gson gson = new Gson();
        String str = gson.toJson(list);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, str);
        editor.apply();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back finishes on key-down without calling storeList, so nothing is written to the
        // preferences.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * playLists and context are set before bindViews builds the adapter and its listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(common.LayoutIds.activity_edit_playlist);
        store = AppStore.getInstance();
        playLists = store.getPlayLists();
        context = this;
        bindViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
