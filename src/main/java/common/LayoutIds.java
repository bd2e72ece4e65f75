/*
 * Gathers layout resource ids as constants, each the build-generated value of its R.layout entry;
 * the values can change between builds, so only the names are stable.
 */
package common;

import com.syvovio.chassistant.R;

/**
 * The app's layouts.
 */
public final class LayoutIds {
    /**
     * Only activityMain and activityPlayList are renamed: they hold activity_main and
     * activity_play_list, and every other constant keeps its resource's name.
     */
    public static final int activityMain = R.layout.activity_main;
    public static final int activityPlayList = R.layout.activity_play_list;
    public static final int activity_control = R.layout.activity_control;
    public static final int activity_edit_playlist = R.layout.activity_edit_playlist;
    public static final int activity_instruction = R.layout.activity_instruction;
    public static final int item_control = R.layout.item_control;
    public static final int item_device = R.layout.item_device;
    public static final int item_playing_device = R.layout.item_playing_device;
    public static final int item_playlist = R.layout.item_playlist;
    public static final int item_selectable = R.layout.item_selectable;
    public static final int item_media = R.layout.item_media;
    public static final int dialog_name = R.layout.dialog_name;
    public static final int dialog_confirm = R.layout.dialog_confirm;
    public static final int dialog_device_picker = R.layout.dialog_device_picker;
}
