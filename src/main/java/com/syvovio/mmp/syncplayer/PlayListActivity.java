/*
 * Edits the media items of one play list, named by the "name" intent extra. onCreate takes the
 * play lists from AppStore and copies the named list's items into mediaItems, dropping files that
 * no longer exist. It shows them in a list with removable rows and an empty-state view. Files
 * picked in the document picker become paths that are appended unless already present. The save
 * button and the back key both write mediaItems into the matching play list or a new one, and only
 * the save button also sends message 10 through the Messenger from the "handler" extra.
 */
package com.syvovio.mmp.syncplayer;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.MediaItemAdapter;

import com.syvovio.mmp.syncplayer.recyclerView.SlideRecyclerView;

import common.AppStore;
import common.LayoutIds;
import common.ViewIds;

import model.MediaItem;
import model.PlayListItem;

import util.PermissionUtils;
import util.SpaceItemDecoration;
import util.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PlayListActivity extends Activity {

    private static final String TAG = "PlayListActivity";

    /**
     * Matched in onActivityResult; results with other request codes only clear the picked state.
     */
    private static final int REQUEST_CODE_FILE_SELECTION = 38;

    public AppStore appStore;
    /**
     * Taken from AppStore in onCreate; savePlayList changes this list, and nothing in this class
     * writes it to storage.
     */
    public ArrayList<PlayListItem> playLists;
    private MediaItemAdapter adapter;
    private SlideRecyclerView recyclerView;
    private Button addFileButton;
    private Button saveButton;
    private RelativeLayout emptyLayout;
    /**
     * Items of the play list being edited; null until loadPlayList runs, which must happen before
     * initViews builds the adapter over it.
     */
    private ArrayList<MediaItem> mediaItems;
    private String listName;
    private TextView titleView;
    Context context;
    private Messenger messenger;

    private String mimeType = "video/*";
    private String[] mMimeTypes = {"video/*"};
    /**
     * Filled with path-to-URI pairs for each pick result and cleared at the start of every result.
     */
    private HashMap<String, Uri> uriMap = new HashMap<>();
    private long totalSize = 0;
    private String pendingPath = "";
    private boolean allowEdit = true;
    private boolean filesPicked = true;
    /**
     * Paths from the latest pick result, in pick order; addFiles reads this field directly.
     */
    ArrayList<String> pickedPaths = new ArrayList<>();
    /**
     * dispatchMessage calls super first, so any callback or handleMessage sees the message before
     * this switch. what 3 re-prunes and redraws the list, and what 4 only redraws it.
     */
    public Handler handler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            Log.i(TAG, "dispatchMessage:" + msg.what );
            switch (msg.what) {
                case MSG_UPDATE_LIST:
                    refreshList();
                    break;
                case MSG_UPDATE_FILE_NAME:
                    adapter.refresh();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Opens the system document picker for videos with multiple selection allowed, and the result
     * returns to onActivityResult under REQUEST_CODE_FILE_SELECTION. Without permission it only
     * asks for it, and the user has to tap again after granting.
     */
    private void openFilePicker() {
        if (PermissionUtils.hasPermission(this)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mMimeTypes);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            startActivityForResult(intent, REQUEST_CODE_FILE_SELECTION);
        } else {
            PermissionUtils.requestPermission(this);
        }
    }

    /**
     * Shows exactly one of the empty placeholder and the list, based on the item count.
     */
    private void updateEmptyView() {
        if (mediaItems.size() == 0){
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else{
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the row at position and then also drops any items whose files have vanished, so more
     * than one row can disappear: removing 0 from [a, b missing, c] leaves [c]. The open sliding
     * row is closed after the refresh.
     */
    private void removeItem(int position){
        mediaItems.remove(position);
        if (mediaItems.size() > 0) {
            for (int j = 0; j < mediaItems.size(); j++) {
                String path = mediaItems.get(j).getPath();
                File file = new File(path);
                if (!file.exists()) {
                    mediaItems.remove(j);
                    j--;
                }
            }
        }
        adapter.refresh();
        recyclerView.closeSlidingView();
        if (mediaItems.size() == 0){
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else{
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the items of the last play list whose name equals listName, because the loop keeps
     * going past a match, while savePlayList stops at the first. With no match an empty list is
     * used, and items whose file is gone are dropped with the same step-back loop.
     */
    private void loadPlayList(){
        for (int i = 0; i < playLists.size(); i++){
            if (playLists.get(i).getName().equals(listName)){
                mediaItems = playLists.get(i).getItems();
            }
        }
        if(mediaItems==null) {
            mediaItems = new ArrayList<>();
        }
        if (mediaItems.size() > 0) {
            for (int j = 0; j < mediaItems.size(); j++) {
                String path = mediaItems.get(j).getPath();
                File file = new File(path);
                if (!file.exists()) {
                    mediaItems.remove(j);
                    j--;
                }
            }
        }
    }

    private void initViews() {
        addFileButton = findViewById(ViewIds.addFileButton);
        saveButton = findViewById(ViewIds.saveButton);
        emptyLayout = findViewById(ViewIds.emptyLayout);
        recyclerView = findViewById(ViewIds.recyclerView);
        titleView = findViewById(ViewIds.titleView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MediaItemAdapter(this, mediaItems);
        recyclerView.addItemDecoration(new SpaceItemDecoration(1));
        recyclerView.setAdapter(adapter);

        titleView.setText(listName);
        addFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });

        // The play list is updated before the message is sent. A failed send is only printed, and
        // the screen still closes.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePlayList();
                if (messenger != null) {
                    Message msg = new Message();
                    // MS_MSG_REFRESH_LIST is 10, the same value MainActivity's handler treats as
                    // MSG_REFRESH_LIST.
                    msg.what = MS_MSG_REFRESH_LIST;
                    try {
                        messenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                PlayListActivity.this.finish();
            }
        });

        adapter.setOnRemoveListener(new MediaItemAdapter.OnMediaItemRemoveListener() {
            @Override
            public void onRemove(int position) {
                removeItem(position);
            }
        });
    }

    /**
     * Writes mediaItems into the first play list named listName. When none matches it appends a
     * new PlayListItem with that name, so a name not yet in playLists grows the list by one.
     * Called from both the save button and the back key.
     */
    private void savePlayList() {
        Log.d(TAG, "savePlayList mVideoList size = " + mediaItems.size());
        boolean listExist = false;
        for (int i = 0; i < playLists.size(); i++){
            if (playLists.get(i).getName().equals(listName)){
                listExist = true;
                playLists.get(i).setItems(mediaItems);
                break;
            }
        }
        if (!listExist){
            PlayListItem playListItem = new PlayListItem();
            playListItem.setName(listName);
            playListItem.setItems(mediaItems);
            playLists.add(playListItem);
        }
    }
    /**
     * Appends one MediaItem per picked path not already in mediaItems, comparing whole path
     * strings, with name and size taken from the file and the item marked selected. The loop reads
     * the pickedPaths field, which is the same list the only caller passes in. File.length()
     * returns 0 for a path that does not exist.
     */
    private void addFiles(ArrayList<String> paths) {
        for (int i = 0; i < pickedPaths.size(); i++) {
            boolean pathExist = false;
            for (int j = 0; j < mediaItems.size(); j++) {
                if (pickedPaths.get(i).equals(mediaItems.get(j).getPath())) {
                    pathExist = true;
                }
            }
            if (!pathExist) {
                MediaItem mediaFile = new MediaItem();
                mediaFile.setPath(pickedPaths.get(i));
                File file = new File(pickedPaths.get(i));
                totalSize = file.length();
                Log.d(TAG, "totalSize = " + totalSize);
                mediaFile.setSize(totalSize);
                mediaFile.setName(file.getName());
                mediaFile.setSelected(true);
                mediaItems.add(mediaFile);
            }
        }
        updateEmptyView();
        adapter.refresh();
    }

    /**
     * Re-checks each item's file, drops missing ones with the step-back loop, then updates
     * visibility and redraws; this runs for message what 3.
     */
    private void refreshList() {
        if (mediaItems.size() > 0) {
            for (int j = 0; j < mediaItems.size(); j++) {
                String path = mediaItems.get(j).getPath();
                File file = new File(path);
                if (!file.exists()) {
                    mediaItems.remove(j);
                    j--;
                }
            }
        }
        updateEmptyView();
        adapter.refresh();
    }

    /**
     * Back saves and closes, but unlike the save button it sends nothing through the messenger.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                savePlayList();
                PlayListActivity.this.finish();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Turns a pick result into file paths in pickedPaths: several documents arrive as ClipData and
     * a single one as getData. A file URI gives its path directly, and any other scheme goes
     * through UriUtils.getFilePath. The picked state is cleared for every result, so a cancelled
     * pick leaves pickedPaths empty.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uriMap.clear();
        pickedPaths.clear();
        if (requestCode == REQUEST_CODE_FILE_SELECTION) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "FileTrans--requestCode == " + requestCode);

                if (data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    Log.d(TAG, "FileTrans--clipData.size:" + data);
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        StringBuilder filePaths = new StringBuilder();
                        Uri uri = clipData.getItemAt(i).getUri();
                        if ("file".equalsIgnoreCase(uri.getScheme())) {
                            filePaths.append(uri.getPath());
                        } else {
                            filePaths.append(UriUtils.getFilePath(this, uri));
                        }
                        uriMap.put(filePaths.toString(), uri);
                        pickedPaths.add(filePaths.toString());
                    }
                } else {
                    StringBuilder filePaths = new StringBuilder();
                    Uri uri = data.getData();
                    Log.d(TAG, "FileTrans--" + uri.toString());
                    if ("file".equalsIgnoreCase(uri.getScheme())) {
                        filePaths.append(uri.getPath());
                    } else {
                        filePaths.append(UriUtils.getFilePath(this, uri));
                    }
                    uriMap.put(filePaths.toString(), uri);
                    pickedPaths.add(filePaths.toString());
                }

                if (pickedPaths.size() > 0) {
                    addFiles(pickedPaths);
                    filesPicked = true;
                } else {
                    filesPicked = false;
                }
            } else {
                filesPicked = false;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The order matters: playLists and listName must be set before loadPlayList, and mediaItems
     * must exist before initViews builds the adapter. getParcelableExtra returns null when the
     * "handler" extra is absent, and then saving only updates the play lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityPlayList);
        context = this;
        Log.i(TAG, "onCreate");

        appStore = AppStore.getInstance();
        playLists = appStore.getPlayLists();
        Intent t = getIntent();
        listName = t.getStringExtra("name");
        Log.i(TAG, "mListName :" + listName);
        messenger = (Messenger) t.getParcelableExtra("handler");
        loadPlayList();
        initViews();
        updateEmptyView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    /**
     * MS_MSG_REFRESH_LIST is sent out through the messenger, and the other two are handled by this
     * activity's own handler.
     */
    private static final int MS_MSG_REFRESH_LIST = 10;
    private static final int MSG_UPDATE_FILE_NAME = 4;
    private static final int MSG_UPDATE_LIST = 3;
}
