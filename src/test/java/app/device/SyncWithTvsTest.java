/*
 * Runs the sync player's main and control screens under Robolectric against TvStandIn servers on
 * loopback addresses. It checks discovery, selection, file sending, shared playback controls, and
 * how failing TVs are shown. setUp writes two temporary media files, clears the AppStore singleton
 * and saves play list "A" in preferences, so each screen starts as it would for a returning user.
 * TVs made by tv() and screens made by mainScreen() or open() are kept in lists; tearDown closes
 * them, screens first. Most tests go through play(), which selects, discovers, waits for the
 * expected row count, presses play and opens the ControlActivity intent that the main screen
 * started.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvovio.mmp.syncplayer.ControlActivity;
import com.syvovio.mmp.syncplayer.MainActivity;

import common.AppStore;
import common.DrawableIds;
import common.ViewIds;
import model.MediaItem;
import model.PlayListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dart.Await;
import tv.TvStandIn;

/**
 * The sync player against TV stand-ins on loopback: 127.0.0.1 for one TV, 127.0.0.2 and 127.0.0.3
 * (added to the loopback interface, as .ci/run does) for two.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncWithTvsTest {
    /**
     * A fresh folder for each test, deleted after it, holds the media files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The store is a process-wide singleton, so setUp resets its play lists, current name and exit
     * flag before every test.
     */
    private final AppStore store = AppStore.getInstance();
    private final List<TvStandIn> tvs = new ArrayList<>();
    /**
     * Every screen built is kept here so tearDown can pause, stop and destroy it. A test that
     * destroys one itself removes it from this list first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The two media files of list "A", 5000 and 7000 bytes long.
     */
    private File a;
    private File b;

    @Before
    public void setUp() throws IOException {
        a = file("a.mp4", 5000);
        b = file("b.mp4", 7000);
        store.setPlayLists(new ArrayList<>());
        store.setCurrentName("");
        store.setExited(false);
        storeList(item(a), item(b));
    }

    /** Stores play list "A" with these files, as a user who used the app before. */
    private void storeList(MediaItem... items) {
        PlayListItem list = new PlayListItem();
        list.setName("A");
        list.setItems(new ArrayList<>(Arrays.asList(items)));
        // "instruction" is stored as the JSON text "false", quotes included. "list" is stored as a
        // Gson array holding the one play list.
        context.getSharedPreferences("MASTER_PLAYER_APP_SP_KEY", Context.MODE_PRIVATE).edit()
                .putString("instruction", "\"false\"")
                .putString("list", new com.google.gson.Gson().toJson(Arrays.asList(list)))
                .commit();
    }

    @After
    public void tearDown() {
        // Screens are taken down before the TVs they talk to are closed.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (TvStandIn tv : tvs) {
            tv.close();
        }
    }

    @Test
    public void discoverListsTheTvAndSelectModeTogglesIt() throws IOException {
        tv("127.0.0.1", "Living Room");
        ActivityController<MainActivity> screen = mainScreen();
        MainActivity main = screen.get();
        main.findViewById(ViewIds.selectButton).performClick();
        main.findViewById(ViewIds.discoverButton).performClick();
        RecyclerView rows = main.findViewById(ViewIds.deviceRecyclerView);
        // the TV may first be reported by its instance name, until its name record arrives
        Await.until(() -> rows.getChildCount() == 1 && text(rows.getChildAt(0), ViewIds.device_name).equals("Living Room"));

        View row = rows.getChildAt(0);
        // In select mode a newly found TV starts checked, and a click unchecks it.
        assertEquals(DrawableIds.ic_checked, backgroundOf(row, ViewIds.device_icon));
        row.performClick();
        assertEquals(DrawableIds.ic_unchecked, backgroundOf(row, ViewIds.device_icon));
        // the rows are bound again when the screen comes back, and keep what the user chose
        screen.pause().stop().start().resume();
        assertEquals(DrawableIds.ic_unchecked, backgroundOf(row, ViewIds.device_icon));
        row.performClick();
        assertEquals(DrawableIds.ic_checked, backgroundOf(row, ViewIds.device_icon));
        // Leaving select mode unchecks the row, whatever it showed before.
        main.findViewById(ViewIds.selectButton).performClick();
        assertEquals(DrawableIds.ic_unchecked, backgroundOf(row, ViewIds.device_icon));

        // Closing the TV makes the list drop its row.
        tvs.remove(0).close();
        Await.until(() -> rows.getChildCount() == 0);

        // a screen destroyed other than through its exit paths stops browsing too
        screens.remove(screen.pause().stop().destroy());
        // No Wi-Fi lock may still be held once the screen is gone.
        assertEquals(0, shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    }

    @Test
    public void playSendsTheFilesAndTheScreenFollowsTheTv() throws IOException {
        TvStandIn tv = tv("127.0.0.1", "Living Room");
        // One TV is expected, so play() waits for exactly one row.
        ControlActivity control = play(main(), 1);
        View row = ((RecyclerView) control.findViewById(ViewIds.recycler_view)).getChildAt(0);

        // The TV has received both files and has started the first.
        Await.until(() -> tv.received.size() == 2 && tv.index() == 0);
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), tv.received);
        // tv() gives every TV a fileLength of 60000; the control screen is expected to show
        // 00:01:00.
        Await.until(() -> text(control, ViewIds.time_text).equals("00:01:00"));
        assertEquals(a.getPath(), text(control, ViewIds.file_name_text));
        // A TV that took the files shows the done icon on its row.
        assertEquals(DrawableIds.ic_status_done, backgroundOf(row, ViewIds.device_icon));

        // Next moves the TV to index 1 and the screen to the second file's path.
        control.findViewById(ViewIds.btn_next).performClick();
        Await.until(() -> tv.index() == 1 && text(control, ViewIds.file_name_text).equals(b.getPath()));
    }

    @Test
    public void theControlsReachEveryTvAndTheLastToStopClosesTheScreen() throws IOException {
        // These two addresses need the loopback aliases named above the class.
        TvStandIn first = tv("127.0.0.2", "Living Room");
        TvStandIn second = tv("127.0.0.3", "Bedroom");
        // The second TV starts playing 3000 ms after the first.
        second.startDelay = 3000;
        MainActivity main = main();
        ControlActivity control = play(main, 2);
        Await.until(() -> first.index() == 0 && second.index() == 0);
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), second.received);
        // the second TV, three seconds late, asks for the first one's position and catches up
        Await.until(() -> second.heard.stream().anyMatch(c -> c.startsWith("CURRENT_POSITION#")));
        // After catching up, the two positions differ by less than 250.
        assertTrue(Math.abs(first.position() - second.position()) < 250);

        control.findViewById(ViewIds.btn_play_pause).performClick();
        Await.until(() -> first.isPaused() && second.isPaused());
        // leaving the screen and coming back plays on, and the button pauses again
        screens.get(screens.size() - 1).pause().stop().start().resume();
        // Two seconds of main-looper time run the work posted on resume before the TVs are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Await.until(() -> !first.isPaused() && !second.isPaused());
        control.findViewById(ViewIds.btn_play_pause).performClick();
        Await.until(() -> first.isPaused() && second.isPaused());
        control.findViewById(ViewIds.btn_play_pause).performClick();
        Await.until(() -> !first.isPaused() && !second.isPaused());
        control.findViewById(ViewIds.btn_next).performClick();
        Await.until(() -> first.index() == 1 && second.index() == 1);
        control.findViewById(ViewIds.btn_previous).performClick();
        Await.until(() -> first.index() == 0 && second.index() == 0);
        // Forward and rewind each send one SEEK# command to every TV, which makes two per TV.
        control.findViewById(ViewIds.btn_forward).performClick();
        control.findViewById(ViewIds.btn_rewind).performClick();
        Await.until(() -> first.heard.stream().filter(c -> c.startsWith("SEEK#")).count() == 2
                && second.heard.stream().filter(c -> c.startsWith("SEEK#")).count() == 2);

        RecyclerView rows = control.findViewById(ViewIds.recycler_view);
        // the rows follow the order in which the TVs were found
        View bedroom = text(rows.getChildAt(0), ViewIds.device_name).equals("Bedroom") ? rows.getChildAt(0) : rows.getChildAt(1);
        // Removing a row stops that TV and drops its player connection. The other TV keeps playing
        // and one row is left.
        bedroom.findViewById(ViewIds.btn_remove).performClick();
        Await.until(() -> second.isStopped() && !second.isPlayerConnected());
        assertFalse(first.isStopped());
        assertEquals(1, rows.getChildCount());

        // Clearing what each TV heard means the next checks see only the coming press.
        first.heard.clear();
        second.heard.clear();
        control.findViewById(ViewIds.btn_play_pause).performClick();
        Await.until(first::isPaused);
        // The removed TV no longer gets the play/pause command.
        assertFalse(second.heard.contains("PAUSE_PLAY"));

        // Back with one TV left stops that TV, finishes the control screen and marks the store as
        // exited.
        control.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_BACK));
        Await.until(first::isStopped);
        assertTrue(control.isFinishing());
        assertTrue(store.isExited());
    }

    @Test
    public void whenTheLastTvStopsTheScreenClosesAndMainLeavesSelectMode() throws IOException {
        TvStandIn tv = tv("127.0.0.1", "Living Room");
        ActivityController<MainActivity> mainScreen = mainScreen();
        ControlActivity control = play(mainScreen.get(), 1);
        Await.until(() -> tv.index() == 0);
        // The main screen's select button is pressed again while the control screen is open.
        mainScreen.get().findViewById(ViewIds.selectButton).performClick();

        RecyclerView rows = control.findViewById(ViewIds.recycler_view);
        rows.getChildAt(0).findViewById(ViewIds.btn_remove).performClick();
        // Removing the only TV closes the control screen and stops that TV.
        Await.until(control::isFinishing);
        assertTrue(tv.isStopped());

        // When it comes back, the main screen binds its rows again and the TV's row is unchecked.
        mainScreen.pause().stop().start().resume();
        View row = ((RecyclerView) mainScreen.get().findViewById(ViewIds.deviceRecyclerView)).getChildAt(0);
        assertEquals(DrawableIds.ic_unchecked, backgroundOf(row, ViewIds.device_icon));
    }

    @Test
    public void aPlayListLongerThanOneFrameReachesTheTv() throws IOException {
        // Twelve entries with names over 200 characters make a long play list message; each file
        // is only 100 bytes.
        MediaItem[] items = new MediaItem[12];
        for (int i = 0; i < items.length; i++) {
            // For i = 0 the name is "0-", then 200 x's, then ".mp4": 206 characters.
            items[i] = item(file(i + "-" + "x".repeat(200) + ".mp4", 100));
        }
        storeList(items);
        TvStandIn tv = tv("127.0.0.1", "Living Room");
        play(main(), 1);
        // All twelve files must arrive, and playback must start at the first.
        Await.until(() -> tv.received.size() == 12 && tv.index() == 0);
    }

    @Test
    public void aTvThatRefusesLacksMemoryOrCannotBeReachedShowsSo() throws IOException {
        TvStandIn refusing = tv("127.0.0.2", "Refusing");
        refusing.refuse = true;
        TvStandIn full = tv("127.0.0.3", "Full");
        full.lowMemory = true;
        ControlActivity control = control(item("127.0.0.2", "Refusing"), item("127.0.0.3", "Full"),
                item("127.0.0.4", "Gone"));
        RecyclerView rows = control.findViewById(ViewIds.recycler_view);

        // The unreachable device is reported in a toast that names it.
        Await.until(() -> "设备:Gone连接失败！".equals(ShadowToast.getTextOfLatestToast()));
        // Row 1 is the low-memory TV. It gets a status text and a visible error icon.
        Await.until(() -> text(rows.getChildAt(1), ViewIds.device_status).equals("空间不足"));
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(ViewIds.device_icon).getVisibility());
        assertEquals(DrawableIds.ic_status_error, backgroundOf(rows.getChildAt(1), ViewIds.device_icon));
        // The store ends with two device addresses out of the three given.
        Await.until(() -> store.getDeviceAddresses().size() == 2);
        // Row 0, the refusing TV, shows neither a status nor an icon.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(ViewIds.device_status).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(ViewIds.device_icon).getVisibility());
        // Neither reachable TV was sent any file.
        assertTrue(refusing.received.isEmpty());
        assertTrue(full.received.isEmpty());
    }

    /** Selects every TV found, then plays the current list and opens the control screen it asks for. */
    private ControlActivity play(MainActivity main, int tvCount) {
        RecyclerView rows = main.findViewById(ViewIds.deviceRecyclerView);
        main.findViewById(ViewIds.selectButton).performClick();
        main.findViewById(ViewIds.discoverButton).performClick();
        Await.until(() -> rows.getChildCount() == tvCount);
        main.findViewById(ViewIds.playButton).performClick();
        Intent intent = null;
        // Every started activity is drained, and the last one aimed at ControlActivity is kept.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(ControlActivity.class.getName())) {
                intent = next;
            }
        }
        // Fails here if the play button started no control screen.
        assertNotNull(intent);
        return open(intent);
    }

    /** The control screen for the current list with these devices, as the main screen leaves them. */
    private ControlActivity control(DownloadItem... items) {
        // Sets the current items and download items directly, so the control screen starts without
        // going through the main screen.
        store.setCurrentItems(new ArrayList<>(Arrays.asList(item(a), item(b))));
        store.setDownloadItems(new ArrayList<>(Arrays.asList(items)));
        return open(new Intent(context, ControlActivity.class).putExtra("name", "A"));
    }

    private ControlActivity open(Intent intent) {
        // setup() runs create, start and resume. The controller is kept for tearDown.
        ActivityController<ControlActivity> screen = Robolectric.buildActivity(ControlActivity.class, intent).setup();
        screens.add(screen);
        // Two seconds of main-looper time let the screen's delayed posts run before the test looks
        // at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return screen.get();
    }

    private MainActivity main() {
        return mainScreen().get();
    }

    private ActivityController<MainActivity> mainScreen() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(screen);
        return screen;
    }

    private TvStandIn tv(String address, String name) throws IOException {
        TvStandIn tv = new TvStandIn(address, name);
        // Every TV reports a file length of 60000.
        tv.fileLength = 60000;
        tvs.add(tv);
        // The TV is listed before start(), so tearDown closes it even if starting throws.
        return tv.start();
    }

    private static DownloadItem item(String address, String name) {
        DownloadItem item = new DownloadItem();
        item.setDevice(name, address, "tv-" + address);
        return item;
    }

    private static MediaItem item(File file) {
        MediaItem item = new MediaItem();
        item.setPath(file.getPath());
        item.setName(file.getName());
        // The size is the real file length, for example 5000 for a.mp4.
        item.setSize(file.length());
        return item;
    }

    private File file(String name, int size) throws IOException {
        File file = folder.newFile(name);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is i * 31 plus the name length, cast to a byte. For "a.mp4" (length 5) the
            // file starts 5, 36, 67, 98.
            bytes[i] = (byte) (i * 31 + name.length());
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int backgroundOf(View root, int id) {
        // Compares the resource id the drawable was created from, so it can be checked against the
        // DrawableIds constants.
        return shadowOf(root.findViewById(id).getBackground()).getCreatedFromResId();
    }
}
