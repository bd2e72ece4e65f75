/*
 * Gathers view ids as constants, each the build-generated value of the R.id entry of the same
 * name. Ids form one flat namespace shared by all layouts, so an id used in several layouts has a
 * single value. findViewById finds it only within the view it is called on and returns null
 * elsewhere.
 */
package common;

import com.syvovio.chassistant.R;

/**
 * The view ids of the app's layouts.
 */
public final class ViewIds {
    /**
     * addFileButton, addPlayListButton and btn_add are distinct ids; the constant chosen must
     * match the id in the layout being searched.
     */
    public static final int addFileButton = R.id.addFileButton;
    public static final int addPlayListButton = R.id.addPlayListButton;
    public static final int btn_add = R.id.btn_add;
    public static final int btn_confirm = R.id.btn_confirm;
    public static final int btn_delete = R.id.btn_delete;
    public static final int btn_device = R.id.btn_device;
    /**
     * btn_exit and exitButton are two different ids, as are btn_save and saveButton, and btn_play
     * and playButton.
     */
    public static final int btn_exit = R.id.btn_exit;
    public static final int btn_forward = R.id.btn_forward;
    public static final int btn_next = R.id.btn_next;
    public static final int btn_play = R.id.btn_play;
    public static final int btn_play_pause = R.id.btn_play_pause;
    public static final int btn_previous = R.id.btn_previous;
    public static final int btn_remove = R.id.btn_remove;
    public static final int btn_rewind = R.id.btn_rewind;
    public static final int btn_save = R.id.btn_save;
    public static final int btn_stop = R.id.btn_stop;
    public static final int cb_dont_show = R.id.cb_dont_show;
    public static final int controlLayout = R.id.controlLayout;
    public static final int control_check = R.id.control_check;
    public static final int control_icon = R.id.control_icon;
    public static final int control_name = R.id.control_name;
    public static final int deviceRecyclerView = R.id.deviceRecyclerView;
    public static final int device_icon = R.id.device_icon;
    public static final int device_name = R.id.device_name;
    public static final int device_status = R.id.device_status;
    public static final int discoverButton = R.id.discoverButton;
    public static final int emptyLayout = R.id.emptyLayout;
    public static final int exitButton = R.id.exitButton;
    public static final int file_name_text = R.id.file_name_text;
    public static final int item_check = R.id.item_check;
    public static final int item_name = R.id.item_name;
    public static final int mainLayout = R.id.mainLayout;
    public static final int mediaRecyclerView = R.id.mediaRecyclerView;
    public static final int playButton = R.id.playButton;
    public static final int playlist_count = R.id.playlist_count;
    public static final int playlist_name = R.id.playlist_name;
    public static final int playlist_recycler_view = R.id.playlist_recycler_view;
    public static final int progress_bar = R.id.progress_bar;
    /**
     * recyclerView, recycler_view, playlist_recycler_view, deviceRecyclerView and
     * mediaRecyclerView are five distinct ids; one that is absent from the layout searched yields
     * null.
     */
    public static final int recyclerView = R.id.recyclerView;
    public static final int recycler_view = R.id.recycler_view;
    public static final int saveButton = R.id.saveButton;
    public static final int selectButton = R.id.selectButton;
    public static final int time_text = R.id.time_text;
    /**
     * titleView, title_text and dialog_title are distinct ids, and so are item_name, media_name,
     * device_name and control_name.
     */
    public static final int titleView = R.id.titleView;
    public static final int title_text = R.id.title_text;
    /**
     * btn_ok and btn_cancel are separate from btn_confirm; using one in place of another finds a
     * different view or none.
     */
    public static final int btn_ok = R.id.btn_ok;
    public static final int btn_cancel = R.id.btn_cancel;
    public static final int et_name = R.id.et_name;
    public static final int dialog_title = R.id.dialog_title;
    public static final int dialog_list = R.id.dialog_list;
    public static final int media_name = R.id.media_name;
    public static final int media_size = R.id.media_size;
}
