/*
 * Drives the sync player's screens through Robolectric: the guide, the main grid of play lists,
 * the list editor, the files screen and the control screen. All screens share the AppStore
 * singleton, which is emptied before each test, and saved state lives in the
 * MASTER_PLAYER_APP_SP_KEY shared preferences. Taps and swipes are real touch events dispatched to
 * the activity, so the lists' own touch handling runs, and the main looper is idled after actions
 * whose effects are posted. startedOf drains the queue of started activities, so each call sees
 * only the starts since the previous one.
 */
package com.syvovio.mmp.syncplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.device.DownloadItem;
import common.AppStore;
import common.DrawableIds;
import common.ViewIds;
import model.MediaItem;
import model.PlayListItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncPlayerScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The singleton outlives single tests, so resetStore empties the fields these screens read.
     */
    private final AppStore store = AppStore.getInstance();

    @Before
    public void resetStore() {
        store.setPlayLists(new ArrayList<>());
        store.setCurrentName("");
        store.setCurrentItems(new ArrayList<>());
        store.setDownloadItems(new ArrayList<>());
        store.setExited(false);
    }

    @Test
    public void guideShowsOnFirstStartUntilDontShowAgain() {
        // No guide flag is saved yet, so the first launch starts the guide.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(startedOf(InstructionActivity.class));

        InstructionActivity guide = Robolectric.buildActivity(InstructionActivity.class).setup().get();
        // Checking the box before confirming saves the guide as seen, so the later launch starts
        // nothing of that class.
        guide.findViewById(ViewIds.cb_dont_show).performClick();
        guide.findViewById(ViewIds.btn_confirm).performClick();
        assertTrue(guide.isFinishing());

        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(startedOf(InstructionActivity.class));
    }

    @Test
    public void mainScreenAddsANamedListToTheGridAndMakesItCurrent() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no lists, the control area is hidden.
        assertEquals(View.GONE, main.findViewById(ViewIds.controlLayout).getVisibility());

        main.findViewById(ViewIds.addPlayListButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming with an empty name shows a toast and keeps the dialog open.
        dialog.findViewById(ViewIds.btn_ok).performClick();
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(ViewIds.et_name)).setText("Morning Mix");
        dialog.findViewById(ViewIds.btn_ok).performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, main.findViewById(ViewIds.controlLayout).getVisibility());
        RecyclerView grid = main.findViewById(ViewIds.mediaRecyclerView);
        // The grid holds the new list followed by one more cell, the last.
        assertEquals(2, grid.getChildCount());
        // Names are cut to five characters plus three dots, so Morning Mix becomes Morni...
        assertEquals("Morni...", text(grid.getChildAt(0), ViewIds.control_name));
        assertEquals(DrawableIds.ic_checked, backgroundOf(grid.getChildAt(0), ViewIds.control_check));
        assertEquals("添加播单", text(grid.getChildAt(1), ViewIds.control_name));
        assertEquals("Morning Mix", store.getCurrentName());

        // The last cell opens the list editor.
        grid.getChildAt(1).performClick();
        assertNotNull(startedOf(EditPlayListActivity.class));
    }

    @Test
    public void playWithNoDeviceSelectedShowsTheHint() {
        store.getPlayLists().add(list("A"));
        // The store has no download items, so there is no device for play to use.
        startWithStoredLists("A");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(ViewIds.playButton).performClick();
        assertEquals("请选择要同步的设备", ShadowToast.getTextOfLatestToast());
        assertNull(startedOf(ControlActivity.class));
    }

    @Test
    public void listsSurviveARestart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        first.get().findViewById(ViewIds.addPlayListButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.et_name)).setText("Kids");
        dialog.findViewById(ViewIds.btn_ok).performClick();
        idle();
        // sent to the background, where the system may end the process without onDestroy
        first.pause().stop();
        // Clearing the store leaves the next launch only what was saved while stopping.
        resetStore();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = again.findViewById(ViewIds.mediaRecyclerView);
        assertEquals(View.VISIBLE, again.findViewById(ViewIds.controlLayout).getVisibility());
        assertEquals("Kids", text(grid.getChildAt(0), ViewIds.control_name));
        assertEquals("Kids", store.getCurrentName());
    }

    @Test
    public void editListsRenamesTheCurrentListAndDeletesAfterConfirmation() {
        store.getPlayLists().addAll(Arrays.asList(list("A"), list("B")));
        store.setCurrentName("A");
        EditPlayListActivity edit = Robolectric.buildActivity(EditPlayListActivity.class).setup().get();
        RecyclerView rows = edit.findViewById(ViewIds.playlist_recycler_view);

        // This button's dialog takes a name; since A is current, renaming it also changes the
        // store's current name.
        rows.getChildAt(0).findViewById(ViewIds.btn_delete).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(ViewIds.et_name)).setText("Evening");
        rename.findViewById(ViewIds.btn_ok).performClick();
        assertEquals("Evening", store.getCurrentName());
        assertEquals("Evening", text(rows.getChildAt(0), ViewIds.playlist_name));

        // a left swipe slides the row's menu out, a right swipe back in
        View second = rows.getChildAt(1);
        swipe(edit, second, 300, 100);
        // The row scrolls by 160 pixels to show its menu after a 200-pixel drag, and it returns to
        // 0 on the reverse swipe.
        assertEquals(160, second.getScrollX());
        swipe(edit, second, 100, 300);
        assertEquals(0, second.getScrollX());
        // a left swipe that a parent cancels settles the same way
        swipe(edit, second, 300, 100, MotionEvent.ACTION_CANCEL);
        assertEquals(160, second.getScrollX());
        // A touch tap on the slid-out button opens a confirmation, and the count below stays at
        // two until its OK is clicked.
        tap(edit, second.findViewById(ViewIds.btn_play));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(2, store.getPlayLists().size());
        confirm.findViewById(ViewIds.btn_ok).performClick();
        assertEquals(1, store.getPlayLists().size());
        assertEquals(1, rows.getChildCount());
    }

    @Test
    public void editListsAddsUpToNine() {
        // Eight lists are stored first, so the add below makes the ninth.
        for (int i = 0; i < 8; i++) {
            store.getPlayLists().add(list("L" + i));
        }
        EditPlayListActivity edit = Robolectric.buildActivity(EditPlayListActivity.class).setup().get();
        edit.findViewById(ViewIds.btn_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(ViewIds.et_name)).setText("Ninth");
        add.findViewById(ViewIds.btn_ok).performClick();
        idle();
        RecyclerView rows = edit.findViewById(ViewIds.playlist_recycler_view);
        assertEquals(9, rows.getChildCount());
        assertEquals("Ninth", text(rows.getChildAt(8), ViewIds.playlist_name));

        edit.findViewById(ViewIds.btn_add).performClick();
        // A tenth add is refused with a toast and opens no new dialog: the latest dialog is still
        // the add dialog.
        assertEquals("播放列表已满，请删除后再进行添加", ShadowToast.getTextOfLatestToast());
        assertEquals(add, ShadowDialog.getLatestDialog());
    }

    @Test
    public void editListsOpensAListAndSaves() {
        store.getPlayLists().add(list("A"));
        EditPlayListActivity edit = Robolectric.buildActivity(EditPlayListActivity.class).setup().get();
        RecyclerView rows = edit.findViewById(ViewIds.playlist_recycler_view);
        rows.getChildAt(0).performClick();
        Intent open = startedOf(PlayListActivity.class);
        assertEquals("A", open.getStringExtra("name"));
        // The files screen gets the list name and a handler extra, the Messenger it reports to on
        // save.
        assertTrue(open.hasExtra("handler"));

        edit.findViewById(ViewIds.btn_save).performClick();
        assertTrue(edit.isFinishing());
        // Saving writes the lists as JSON under the list key, so the saved text holds list A's
        // name field.
        String saved = context.getSharedPreferences("MASTER_PLAYER_APP_SP_KEY", Context.MODE_PRIVATE)
                .getString("list", "");
        assertTrue(saved, saved.contains("\"name\":\"A\""));
    }

    @Test
    public void filesScreenAddsPickedFilesRemovesOneAndSavesForTheCaller() throws IOException {
        File a = file("a.mp4"), b = file("b.mp4"), c = file("c.mp4");
        List<Integer> told = new ArrayList<>();
        // The caller's handler records each message's what, which is how the save notice is
        // checked.
        Handler caller = new Handler(Looper.getMainLooper(), msg -> told.add(msg.what));
        PlayListActivity files = openFiles("A", new Messenger(caller));
        // An empty list shows the empty layout and hides the rows.
        assertEquals(View.VISIBLE, files.findViewById(ViewIds.emptyLayout).getVisibility());
        assertEquals(View.GONE, files.findViewById(ViewIds.recyclerView).getVisibility());

        Intent picker = pickFiles(files);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The first result uses setData for one file and the second uses ClipData for two, so both
        // result shapes are read, giving three rows in total.
        shadowOf(files).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(a)));
        ClipData several = ClipData.newRawUri("", Uri.fromFile(b));
        several.addItem(new ClipData.Item(Uri.fromFile(c)));
        Intent result = new Intent();
        result.setClipData(several);
        shadowOf(files).receiveResult(picker, Activity.RESULT_OK, result);

        RecyclerView rows = files.findViewById(ViewIds.recyclerView);
        assertEquals(View.GONE, files.findViewById(ViewIds.emptyLayout).getVisibility());
        assertEquals(3, rows.getChildCount());
        // Swiping the first row reveals its remove button, which then takes a touch tap; removing
        // a makes b the first row.
        swipe(files, rows.getChildAt(0), 300, 100);
        tap(files, rows.getChildAt(0).findViewById(ViewIds.btn_remove));
        assertEquals("b.mp4", text(rows.getChildAt(0), ViewIds.media_name));
        assertEquals(2, rows.getChildCount());

        files.findViewById(ViewIds.saveButton).performClick();
        idle();
        // Saving sends one message with what 10 to the caller, then stores the two remaining files
        // in order, with c second.
        assertEquals(Arrays.asList(10), told);
        assertTrue(files.isFinishing());
        assertEquals(2, store.getPlayLists().get(0).getCount());
        assertEquals(c.getPath(), store.getPlayLists().get(0).getItems().get(1).getPath());
    }

    @Test
    public void filesScreenBackSavesTheList() throws IOException {
        File a = file("a.mp4");
        PlayListActivity files = openFiles("A", null);
        shadowOf(files).receiveResult(pickFiles(files), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(a)));
        // Back through dispatchKeyEvent saves just as the save button does. The stored size is the
        // file's length: 5 bytes for a.mp4, since file writes the file's own name into it.
        files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(files.isFinishing());
        assertEquals("A", store.getPlayLists().get(0).getName());
        assertEquals(a.length(), store.getPlayLists().get(0).getItems().get(0).getSize());
    }

    @Test
    public void controlScreenShowsTheListItsFilesAndDevices() throws IOException {
        ControlActivity control = openControl(file("a.mp4"), file("b.mp4"));
        // The title comes from the name extra, and the file label comes from the first current
        // item.
        assertEquals("A", text(control.getWindow().getDecorView(), ViewIds.title_text));
        assertEquals(store.getCurrentItems().get(0).getPath(), text(control.getWindow().getDecorView(), ViewIds.file_name_text));
        RecyclerView rows = control.findViewById(ViewIds.recycler_view);
        assertEquals("TV1", text(rows.getChildAt(0), ViewIds.device_name));

        control.findViewById(ViewIds.btn_device).performClick();
        Dialog files = ShadowDialog.getLatestDialog();
        RecyclerView list = files.findViewById(ViewIds.dialog_list);
        assertEquals(2, list.getChildCount());
        // In the file dialog, only the current file, the first one, shows its check mark.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(ViewIds.item_check).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(ViewIds.item_check).getVisibility());
    }

    @Test
    public void controlScreenFollowsTheDevicesMessages() throws IOException {
        ControlActivity control = openControl(file("a.mp4"), file("b.mp4"));
        View row = ((RecyclerView) control.findViewById(ViewIds.recycler_view)).getChildAt(0);
        control.findViewById(ViewIds.btn_device).performClick();
        View files = ShadowDialog.getLatestDialog().findViewById(ViewIds.dialog_list);

        // The second progress message names an address that no device has, so the row keeps 40%.
        control.handler.obtainMessage(5, 40, 0, "127.0.0.2").sendToTarget();
        control.handler.obtainMessage(5, 90, 0, "127.0.0.9").sendToTarget();
        idle();
        assertEquals("40%", text(row, ViewIds.device_status));
        // Message 4 for the device replaces the percentage with a status text; message 6 then
        // hides the status and sets the done icon.
        control.handler.obtainMessage(4, "127.0.0.2").sendToTarget();
        idle();
        assertEquals("空间不足", text(row, ViewIds.device_status));
        control.handler.obtainMessage(6, "127.0.0.2").sendToTarget();
        idle();
        assertEquals(View.GONE, row.findViewById(ViewIds.device_status).getVisibility());
        assertEquals(DrawableIds.ic_status_done, backgroundOf(row, ViewIds.device_icon));

        // Message 3 with arg1 set to 1 moves to the second file, which the file label and the
        // dialog's check mark then show.
        control.handler.obtainMessage(3, 1, 0).sendToTarget();
        // Message 8 carries position and duration in milliseconds. 3725000 is 1 h 2 min 5 s, shown
        // as 01:02:05, and 1862500 is half of it, so the bar reads 50.
        control.handler.obtainMessage(8, 1862500, 3725000).sendToTarget();
        idle();
        View screen = control.getWindow().getDecorView();
        assertEquals(store.getCurrentItems().get(1).getPath(), text(screen, ViewIds.file_name_text));
        assertEquals(View.VISIBLE, ((RecyclerView) files).getChildAt(1).findViewById(ViewIds.item_check).getVisibility());
        assertEquals("01:02:05", text(screen, ViewIds.time_text));
        assertEquals(50, ((android.widget.ProgressBar) control.findViewById(ViewIds.progress_bar)).getProgress());
    }

    private ControlActivity openControl(File... files) {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (File f : files) {
            MediaItem item = new MediaItem();
            item.setPath(f.getPath());
            item.setName(f.getName());
            item.setSize(f.length());
            items.add(item);
        }
        store.setCurrentItems(items);
        DownloadItem tv = new DownloadItem();
        tv.setDevice("TV1", "127.0.0.2", "tv-1");
        store.setDownloadItems(new ArrayList<>(Arrays.asList(tv)));
        Intent intent = new Intent(context, ControlActivity.class).putExtra("name", "A");
        return Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
    }

    /**
     * The Messenger is optional; without it, the handler extra is left out.
     */
    private PlayListActivity openFiles(String name, Messenger caller) {
        Intent intent = new Intent(context, PlayListActivity.class).putExtra("name", name);
        if (caller != null) {
            intent.putExtra("handler", caller);
        }
        return Robolectric.buildActivity(PlayListActivity.class, intent).setup().get();
    }

    /** Marks the guide as seen and stores the store's lists, as a user who used the app before. */
    private void startWithStoredLists(String current) {
        context.getSharedPreferences("MASTER_PLAYER_APP_SP_KEY", Context.MODE_PRIVATE).edit()
                .putString("instruction", "\"false\"")
                .putString("list", new com.google.gson.Gson().toJson(store.getPlayLists()))
                .commit();
        store.setCurrentName(current);
    }

    private File file(String name) throws IOException {
        // The file holds the bytes of its own name, so its length is nonzero and known, for
        // example 5 for a.mp4.
        File f = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(name.getBytes());
        }
        return f;
    }

    private static PlayListItem list(String name) {
        PlayListItem item = new PlayListItem();
        item.setName(name);
        return item;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int backgroundOf(View root, int id) {
        // Compares by the drawable's source resource id, which the shadow records.
        return shadowOf(root.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** A finger's swipe along the row from one x to another; then the list settles the row as it draws. */
    private static void swipe(Activity screen, View row, int fromX, int toX) {
        swipe(screen, row, fromX, toX, MotionEvent.ACTION_UP);
    }

    /** The same swipe, ending in lastAction rather than the finger's lift. */
    private static void swipe(Activity screen, View row, int fromX, int toX, int lastAction) {
        // Idling first lets the list lay out the row, so its position in the window is real.
        idle();
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float y = at[1] + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Four moves 10 ms apart cover the distance evenly: going from 300 to 100 passes 250, 200,
        // 150 and 100.
        for (int i = 1; i <= 4; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + i * (toX - fromX) / 4f, y, 0));
        }
        // The last event comes 50 ms after the down, at toX; idling a second then lets any settle
        // animation finish before the frame is drawn.
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, lastAction, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = screen.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A finger's tap on the middle of the view, where it is on the screen. */
    private static void tap(Activity screen, View view) {
        // Dispatching at the view's window position sends the touch through the parents' touch
        // handling, unlike performClick.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent pickFiles(PlayListActivity files) {
        // The permission is granted first, so the click goes on to start the picker whose intent
        // is returned.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        files.findViewById(ViewIds.addFileButton).performClick();
        return shadowOf(files).getNextStartedActivityForResult().intent;
    }

    /** The newest activity of this class started since the last look, or null. */
    private static Intent startedOf(Class<?> type) {
        Intent found = null;
        // Every started activity is taken off the queue, matching or not, and the last match wins.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                found = next;
            }
        }
        return found;
    }
}
