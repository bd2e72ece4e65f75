/*
 * Drives synchronized playback on remote devices from one screen: buttons send play, pause, seek,
 * next, previous and stop commands through a PlayerClientSocket, and a DeviceSocketClient created
 * in startSocket reports back. Both clients post numbered messages to the shared handler, which
 * updates the progress bar, the file name and the per-device rows held in the store's lists.
 * Connection is lazy: each button command acts only while the device client runs, and first calls
 * initSocket, which blocks until the player sockets are ready. The first connection happens on a
 * worker thread, queued by onResume as message 11 two seconds later, and onDestroy shuts both
 * clients down.
 */
package com.syvovio.mmp.syncplayer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.PlayingDeviceAdapter;

import com.syvovio.mmp.syncplayer.recyclerView.SlideRecyclerView;

import dialog.DevicePickerDialog;

import app.device.DownloadItem;

import model.MediaItem;

import app.device.DeviceSocketClient;
import app.device.PlayerClientSocket;

import java.util.ArrayList;

public class ControlActivity extends Activity {
    /**
     * Created once by initSocket and kept for the activity's life; it is null until then, so every
     * caller checks it before use.
     */
    private PlayerClientSocket playerClient = null;
    public common.AppStore store;
    /**
     * Stays null until startPlayer first runs; stopSocket skips the disconnect while it is null.
     */
    private DeviceSocketClient syncServer = null;
    private PlayingDeviceAdapter adapter;
    private ArrayList<DownloadItem> downloadItems;
    private ArrayList<MediaItem> mediaItems;
    /**
     * Volatile because a worker thread sets it in startPlayer and the UI thread reads it; message
     * 1 clears it, and the button commands do nothing while it is false.
     */
    private volatile boolean serverRunning = false;
    /**
     * Cleared by message 2; the next command calls initSocket again, which returns at once while
     * playerClient exists.
     */
    private volatile boolean playerConnected = false;
    /**
     * Decides which action the play/pause button sends next, and stops the local progress tick
     * while true.
     */
    private volatile boolean paused = false;
    /**
     * Set when leaving through stop, exit, back or message 9, and ends the once-per-second
     * progress messages.
     */
    private boolean stopped = false;
    /**
     * Length of the current file in milliseconds, taken from message 8's arg2.
     */
    private int duration;
    private String currentPath;
    private String title;
    private ProgressBar progressBar;
    private TextView timeView;
    private TextView titleView;
    private TextView fileNameView;
    private Button playPauseButton;
    private Button nextButton;
    private Button forwardButton;
    private Button rewindButton;
    private Button stopButton;
    private Button exitButton;
    private Button previousButton;
    private Button deviceButton;
    private SlideRecyclerView recyclerView;
    DevicePickerDialog deviceDialog;
    private static String[] PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Built while the activity is constructed on the main thread, so each case may touch views;
     * the worker thread and both socket clients report here by message code.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("controlActivity", "handleMessage:" + msg.what);
            switch (msg.what) {
                case 1:
                    Log.d("controlActivity", "receive MSG_DEVICE_SERVER_SOCKET_CLOSED");
                    serverRunning = false;
                    break;
                case 2:
                    Log.d("controlActivity", "receive MSG_PLAYER_SERVER_SOCKET_CLOSED");
                    playerConnected = false;
                    break;

                case 3:
                    Log.d("controlActivity", "receive MSG_PLAYER_NEW_FILE");
                    // arg1 indexes mediaItems; an index outside the list throws here.
                    int playIndex = msg.arg1;
                    fileNameView.setText(mediaItems.get(playIndex).getPath());
                    currentPath = mediaItems.get(playIndex).getPath();
                    // Keeps an open device picker in step with the file now playing.
                    if (deviceDialog != null) {
                        deviceDialog.setCurrentPath(currentPath);
                    }
                    break;
                case 8:
                    Log.d("controlActivity", "receive MSG_FILE_PROGRESS");
                    // arg1 is the position and arg2 the length, both in milliseconds; a zero
                    // length skips the update, which also avoids dividing by zero.
                    duration = msg.arg2;
                    if (duration != 0) {
                        // For example 30000 of 120000 ms gives 25; arg1 * 100 stays within int
                        // range only up to about 21,474,836 ms.
                        int progress = msg.arg1 * 100 / duration;
                        progressBar.setProgress(progress);
                        // Shows the file length, not the position: 3,725,000 ms is 3725 s, printed
                        // as 01:02:05.
                        String time = String.format("%02d:%02d:%02d",
                                duration / 1000 / 3600, duration / 1000 % 3600 / 60,
                                duration / 1000 % 3600 % 60);
                        timeView.setText(time);
                        // keep advancing the progress locally once per second while playing
                        if (!stopped && !paused && msg.arg1 < duration) {
                            Message msgNext = handler.obtainMessage(8);
                            msgNext.arg1 = msg.arg1 + 1000;
                            msgNext.arg2 = duration;
                            // Dropping every pending code 8 message first keeps a single tick
                            // queued, even when the player also sends progress.
                            handler.removeMessages(8);
                            handler.sendMessageDelayed(msgNext, 1000);
                        }
                    } else {
                        Log.d("controlActivity", "duration = 0");
                    }
                    break;
                case 5:
                    Log.d("controlActivity", "receive MSG_DOWNLOAD_PERCENTAGE");
                    int percentage = msg.arg1;
                    // obj carries the device key and must be non-null; the loop does not break, so
                    // every row with that key changes.
                    String key = msg.obj.toString();
                    for (int i = 0; i < downloadItems.size(); i++) {
                        if (downloadItems.get(i).key.equals(key)) {
                            // State 1 goes with a download percentage; the cases below set 3 when
                            // downloaded, -1 when refused or on code 14, and 2 when memory is
                            // short.
                            downloadItems.get(i).setState(1);
                            downloadItems.get(i).setProgress(percentage);
                            adapter.notifyItemChanged(i);
                        }
                    }
                    break;
                case 6:
                    Log.d("controlActivity", "receive MSG_DOWNLOADED");
                    key = msg.obj.toString();
                    for (int i = 0; i < downloadItems.size(); i++) {
                        if (downloadItems.get(i).key.equals(key)) {
                            downloadItems.get(i).setState(3);
                            adapter.notifyItemChanged(i);
                        }
                    }
                    break;
                case 9:
                    Log.d("controlActivity", "receive MSG_ALL_STOPPED");
                    // All devices report stopped, so the screen leaves as the stop button does,
                    // but sends no stop command itself.
                    stopped = true;
                    store.setExited(true);
                    finish();
                    break;
                case 7:
                    Log.d("controlActivity", "receive MSG_TV_REFUSE");
                    key = msg.obj.toString();
                    for (int i = 0; i < downloadItems.size(); i++) {
                        if (downloadItems.get(i).key.equals(key)) {
                            downloadItems.get(i).setState(-1);
                            adapter.notifyItemChanged(i);
                        }
                    }
                    break;
                case 4:
                    Log.d("controlActivity", "receive MSG_MEMORY_NOT_ENOUGH");
                    key = msg.obj.toString();
                    for (int i = 0; i < downloadItems.size(); i++) {
                        if (downloadItems.get(i).key.equals(key)) {
                            downloadItems.get(i).setState(2);
                            adapter.notifyItemChanged(i);
                        }
                    }
                    break;
                case 14:
                    key = msg.obj.toString();
                    for (int i = 0; i < downloadItems.size(); i++) {
                        if (downloadItems.get(i).key.equals(key)) {
                            downloadItems.get(i).setState(-1);
                            adapter.notifyItemChanged(i);
                        }
                    }
                    break;
                case 11:
                    // connect off the UI thread, initSocket blocks until ready
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            startPlayer();
                        }
                    }).start();
                    break;
                case 12:
                    playNext();
                    break;
                case 13:
                    // a device could not be connected
                    key = msg.obj.toString();
                    // Stays empty when no row holds the key; with several matches the last row's
                    // name wins.
                    String msgText = "";
                    for (int i = 0; i < downloadItems.size(); i++) {
                        if (downloadItems.get(i).key.equals(key)) {
                            msgText = "设备:" + downloadItems.get(i).name + "连接失败！";
                        }
                    }
                    Toast.makeText(ControlActivity.this, msgText, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Acts only once the device client runs; the local paused flag, not a reply from the player,
     * picks startPlay or pausePlay and the next button icon.
     */
    private void togglePlayback() {
        Log.d("controlActivity", "pausePlayer");
        if (serverRunning) {
            if (!playerConnected) {
                initSocket();
                playerConnected = true;
            }
            if (playerClient != null) {
                if (paused) {
                    playerClient.startPlay();
                    paused = false;
                    playPauseButton.setBackgroundResource(common.DrawableIds.ic_pause);
                } else {
                    playerClient.pausePlay();
                    paused = true;
                    playPauseButton.setBackgroundResource(common.DrawableIds.ic_play);
                }
            }
        }
    }

    private void playPrevious() {
        Log.d("controlActivity", "playLast");
        if (serverRunning) {
            if (!playerConnected) {
                initSocket();
                playerConnected = true;
            }
            if (playerClient != null) {
                playerClient.sendPlayLast();
            }
        }
    }

    /**
     * Also reached through message 12.
     */
    private void playNext() {
        Log.d("controlActivity", "playNext");
        if (serverRunning) {
            if (!playerConnected) {
                initSocket();
                playerConnected = true;
            }
            if (playerClient != null) {
                playerClient.sendPlayNext();
            }
        }
    }

    /**
     * delta is in milliseconds: the forward and rewind buttons pass 15000 and -15000.
     */
    private void seekPlayer(int delta) {
        Log.d("controlActivity", "seekPlayer");
        if (serverRunning) {
            if (!playerConnected) {
                initSocket();
                playerConnected = true;
            }
            if (playerClient != null) {
                playerClient.seek(delta);
            }
        }
    }

    /**
     * Reached through message 11, on a worker thread, one call at a time. The first call connects
     * the player and then starts the device socket client. Later calls only resume and start
     * playback. A screen left while the player was connecting starts nothing: onDestroy has
     * stopped the player already.
     */
    private synchronized void startPlayer() {
        Log.d("controlActivity", "startPlayer");
        if (!playerConnected) {
            initSocket();
            playerConnected = true;
        }
        if (isDestroyed()) {
            return;
        }
        // The first run connects the device client; serverRunning then stays true until message 1,
        // so later runs, one per onResume, resume playback instead.
        if (!serverRunning) {
            startSocket();
            serverRunning = true;
        } else {
            if (playerClient != null) {
                playerClient.resumePlay();
                playerClient.startPlay();
                // playing again, so the toggle pauses next
                paused = false;
                // This method runs on a worker thread, and views may change only on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playPauseButton.setBackgroundResource(common.DrawableIds.ic_pause);
                    }
                });
            }
        }
    }

    /**
     * The client gets this activity's handler, so its reports arrive as the numbered cases above;
     * playback starts from the first media item.
     */
    private void startSocket() {
        Log.i("controlActivity", "startSocket");
        syncServer = new DeviceSocketClient(this, mediaItems, handler);
        syncServer.connect();
        syncServer.setPlayIndex(0);
    }

    private void stopPlayer() {
        Log.d("controlActivity", "stopPlayer");
        if (serverRunning) {
            if (!playerConnected) {
                initSocket();
                playerConnected = true;
            }
            if (playerClient != null) {
                playerClient.stopPlay();
            }
        }
        // Cleared even when no command was sent, so a later toggle first sends startPlay.
        paused = false;
    }

    /**
     * key is a download row's key and names the one device to stop.
     */
    private void stopSinglePlayer(String key) {
        Log.d("controlActivity", "stopSinglePlayer");
        if (serverRunning) {
            if (!playerConnected) {
                initSocket();
                playerConnected = true;
            }
            if (playerClient != null) {
                playerClient.stopSinglePlay(key);
            }
        }
    }

    private void stopSocket() {
        Log.i("controlActivity", "stopSocket");
        if (syncServer != null)
            syncServer.disconnect();
    }

    /**
     * Does nothing once playerClient exists. It polls isSocketsReady every 500 ms with no timeout.
     * An interrupt is printed and the loop keeps waiting. One caller at a time, so one client is
     * made.
     */
    private synchronized void initSocket() {
        Log.d("controlActivity", "initSocket");
        if (playerClient == null) {
            playerClient = new PlayerClientSocket(this, handler);
            playerClient.connectServers();
            playerClient.setPlayListSize(mediaItems.size());
            // wait until all player sockets are connected
            while (!playerClient.isSocketsReady()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Must run after onCreate has set mediaItems, downloadItems and title; it reads item 0, so an
     * empty media list throws.
     */
    private void bindViews() {
        playPauseButton = (Button) findViewById(common.ViewIds.btn_play_pause);
        nextButton = (Button) findViewById(common.ViewIds.btn_next);
        forwardButton = (Button) findViewById(common.ViewIds.btn_forward);
        rewindButton = (Button) findViewById(common.ViewIds.btn_rewind);
        stopButton = (Button) findViewById(common.ViewIds.btn_stop);
        exitButton = (Button) findViewById(common.ViewIds.btn_exit);
        previousButton = (Button) findViewById(common.ViewIds.btn_previous);
        deviceButton = (Button) findViewById(common.ViewIds.btn_device);
        recyclerView = findViewById(common.ViewIds.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter draws from downloadItems, so the message cases and the remove listener
        // change that list and then notify the adapter.
        adapter = new PlayingDeviceAdapter(downloadItems);
        recyclerView.setAdapter(adapter);
        titleView = findViewById(common.ViewIds.title_text);
        fileNameView = findViewById(common.ViewIds.file_name_text);
        timeView = findViewById(common.ViewIds.time_text);
        progressBar = findViewById(common.ViewIds.progress_bar);

        titleView.setText(title);
        fileNameView.setText(mediaItems.get(0).getPath());
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNext();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekPlayer(15 * 1000);
            }
        });

        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekPlayer(-15 * 1000);
            }
        });

        // Stop and exit do the same: stop all players, set stopped so the progress tick ends, mark
        // the store as exited, then close.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayer();
                stopped = true;
                store.setExited(true);
                finish();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrevious();
            }
        });

        deviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceDialog();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayer();
                stopped = true;
                store.setExited(true);
                finish();
            }
        });

        // Stops that device before removing the row, since its key is read from the list at that
        // position.
        adapter.setRemoveListener(new PlayingDeviceAdapter.OnRemoveClickListener() {
            @Override
            public void onRemoveClick(int position) {
                stopSinglePlayer(downloadItems.get(position).key);
                downloadItems.remove(position);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A new dialog each time; cancelling clears the field so message 3 stops updating it.
     */
    private void showDeviceDialog() {
        deviceDialog = new DevicePickerDialog(this, mediaItems, title, currentPath);
        deviceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                deviceDialog = null;
            }
        });
        deviceDialog.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled, so back acts once per press; returning true keeps the
        // default back handling from running.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                stopPlayer();
                stopped = true;
                store.setExited(true);
                finish();
                return true;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reads the shared lists from the AppStore singleton before bindViews uses them; the
     * connection starts later, from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(common.LayoutIds.activity_control);
        store = common.AppStore.getInstance();
        Intent intent = getIntent();
        mediaItems = store.getCurrentItems();
        downloadItems = store.getDownloadItems();
        title = intent.getStringExtra("name");
        currentPath = mediaItems.get(0).getPath();
        bindViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d("controlActivity", "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("controlActivity", "onDestroy");
        // Clearing the queue drops the progress tick and any pending message 11 before the player
        // listener and device client are shut.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (playerClient != null)
            playerClient.stopServerListener();
        stopSocket();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("controlActivity", "onResume");
        // Each resume queues one message 11, so startPlayer connects or resumes two seconds after
        // the screen returns.
        handler.sendEmptyMessageDelayed(11, 2000);
    }

}
