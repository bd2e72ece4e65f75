/*
 * Runs the start screen of the sync player: it loads saved play lists from SharedPreferences,
 * shows them in a four-column grid with one extra tile that opens the editor, and browses for
 * "_obrorio._tcp" services into a device list. Pressing play takes the play list whose name
 * AppStore holds as current and pairs it with the selected devices. It stores both in AppStore and
 * starts ControlActivity. The playLists list is handed to AppStore and the grid adapter, written
 * back on every onStop, and redrawn when handler messages arrive. Browsing goes through a
 * DNSSDEmbedded service created at the end of onCreate and stopped on exit or destroy.
 */
package com.syvovio.mmp.syncplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvovio.mmp.dnssd.DNSSDEmbedded;
import com.syvovio.mmp.dnssd.DiscoveryService;
import com.google.gson.Gson;

import discovery.DiscoveryListener;

import common.AppStore;
import common.LayoutIds;
import common.StringIds;
import common.ViewIds;

import app.ui.ControlListAdapter;
import app.ui.DeviceAdapter;

import model.MediaItem;
import model.PlayListItem;
import com.google.gson.reflect.TypeToken;

import dialog.AddPlayListDialog;

import app.device.Device2;
import app.device.DownloadItem;
import util.NetworkUtils;
import util.SpaceItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen. Shows the play lists and the discovered "_obrorio._tcp" devices, and starts a sync
 * on the selected devices.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MS-MainActivity";

    /**
     * Requested together under request code 1; onRequestPermissionsResult looks only at the first
     * result, which belongs to READ_EXTERNAL_STORAGE.
     */
    private static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private boolean controlVisible = true;
    private RelativeLayout mainLayout, controlLayout;
    private Button selectButton;
    private Button discoverButton;
    private Button addPlayListButton;
    private Button exitButton;
    private Button playButton;
    private RecyclerView deviceRecyclerView;
    private DeviceAdapter deviceAdapter;
    private RecyclerView mediaRecyclerView;
    private ControlListAdapter mediaAdapter;
    /**
     * Discovered devices in the order first found; entries are replaced or flagged in place and
     * only the clear at the start of a new browse empties it, while startPlayer reads
     * devices.get(i) for adapter position i.
     */
    private ArrayList<Device2> devices = new ArrayList<>();
    private ArrayList<String> ids = new ArrayList<>();
    /**
     * downloadItems and deviceIds are rebuilt on each startPlayer call: one DownloadItem per
     * distinct non-empty id among the selected devices, with deviceIds holding those ids in the
     * same order.
     */
    private ArrayList<DownloadItem> downloadItems = new ArrayList<>();
    private ArrayList<String> deviceIds = new ArrayList<>();
    private Context context;
    /**
     * Created at the end of onCreate and set back to null by either exit path or by onDestroy;
     * startDiscovery expects it to be set.
     */
    private DiscoveryService discoveryService = null;
    private long lastTime = 0;

    /**
     * Empties the device list and starts one browse for "_obrorio._tcp". The discovering flag is
     * set only in onStartSucceed and cleared only in onStopSucceed, so a repeated tap is ignored
     * only once the service has reported a successful start.
     */
    private void startDiscovery() {
        if (discovering) return;

        devices.clear();
        ids.clear();
        deviceAdapter.refresh();

        browseStartTime = System.currentTimeMillis();

        discoveryService.browse("_obrorio._tcp", new DiscoveryListener() {
            // Merges a found service by id: an existing entry is swapped for the new Device2 only
            // when its name or address changed, carrying over the user's selection, and an unseen
            // id is appended already selected. For example, a device that was unchecked and
            // reappears at a new address stays unchecked.
            @Override
            public void onServiceFounded(String type, Device2 device) {
                device.lastTime = System.currentTimeMillis();

                boolean hasRecord = false;
                for (int i = 0; i < devices.size(); i++) {
                    if (device.id.equals(devices.get(i).id)) {
                        if (!devices.get(i).name.equals(device.name) || !devices.get(i).address.equals(device.address)) {
                            device.selected = devices.get(i).selected;
                            devices.set(i, device);
                        }
                        hasRecord = true;
                    }
                }
                if (!hasRecord) {
                    device.selected = true;
                    devices.add(device);
                }

                deviceAdapter.refresh();
            }

            // Lost devices are only flagged with bRemoved, so indices into devices do not shift;
            // only the first entry with that id is marked.
            @Override
            public void onServiceLost(String type, Device2 device) {
                for (Device2 item : devices) {
                    if (device.id.equals(item.id)) {
                        item.bRemoved = true;
                        break;
                    }
                }

                deviceAdapter.refresh();
            }

            @Override
            public void onStartSucceed(String type) {
                Log.d("[INFO]", "onStartSucceed:" + type);
                discovering = true;
            }

            @Override
            public void onStartFailed(String type, int errorCode) {
                Log.d("[E]", "onStartFailed:" + type + ", err:" + errorCode);
            }

            @Override
            public void onStopSucceed(String type) {
                Log.d("[INFO]", "onStopSucceed:" + type);
                discovering = false;
            }

            @Override
            public void onStopFailed(String type, int errorCode) {
                Log.d("[E]", "onStopFailed:" + type + ", err:" + errorCode);
            }
        });
    }

    public AppStore appStore;
    public ArrayList<PlayListItem> playLists = new ArrayList<>();
    public ArrayList<MediaItem> currentItems = new ArrayList<>();
    /**
     * Stays -1 until a play list is chosen by onCreate, a grid click or the first
     * MSG_REFRESH_LIST; that message picks index 0 only while the value is still -1.
     */
    int selectedIndex = -1;

    /**
     * Checks only READ_EXTERNAL_STORAGE, but when it is missing both entries of PERMISSIONS are
     * requested, and the answer arrives in onRequestPermissionsResult with code 1. When already
     * granted it only shows a toast.
     */
    private void requestStoragePermission() {
        int permission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(MainActivity.this, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        } else {
            Toast.makeText(this, "已授权成功！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Drops, in place, each item whose path no longer exists on disk. After a removal j steps back
     * so the element that slid into slot j is tested too: for [a missing, b], a is removed at j=0,
     * j goes to -1 and then 0, and b is checked.
     */
    private void removeMissingFiles(ArrayList<MediaItem> items) {
        if (items.size() > 0) {
            for (int j = 0; j < items.size(); j++) {
                String path = items.get(j).getPath();
                File file = new File(path);
                if (!file.exists()) {
                    items.remove(j);
                    j--;
                }
            }
        }
    }

    private void showAddPlayListDialog() {
        Log.d(TAG, "createList");
        new AddPlayListDialog(this, handler).show();
    }

    private void openEditPlayList() {
        Intent intent = new Intent(MainActivity.this, EditPlayListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Replaces playLists with the stored list and hands it to AppStore; when nothing is stored an
     * empty list is used instead. Gson builds an ArrayList for a List type, which the cast relies
     * on. Returns whether at least one play list exists, which onCreate uses to choose the layout.
     */
    private boolean loadPlayLists(){
        playLists = (ArrayList<PlayListItem>) readStoreList("list");
        if(playLists==null) {
            playLists = new ArrayList<>();
        }
        appStore.setPlayLists(playLists);
        return playLists.size()>0;
    }

    /**
     * Reads a value that writeStoreData saved JSON-encoded and decodes it back to a plain String,
     * so the stored text "\"true\"" comes back as "true"; returns null when nothing is stored
     * under key.
     */
    private String readStoreData(String key) {
        Log.i(TAG, "getStoreDataFromSp");
        SharedPreferences sp = getApplication().getSharedPreferences("MASTER_PLAYER_APP_SP_KEY", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String data = sp.getString(key, "");
        if (data != "") {
            data = gson.fromJson(data, new TypeToken<String>() {
            }.getType());
        } else {
            return null;
        }
        return data;
    }

    /**
     * Reads the play lists that onStop writes under "list". Returns null when nothing has been
     * stored yet.
     */
    private List<PlayListItem> readStoreList(String key) {
        Log.i(TAG, "getStoreListFromSp");
        SharedPreferences sp = getApplication().getSharedPreferences("MASTER_PLAYER_APP_SP_KEY", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String data = sp.getString(key, "");
        if (data != "") {
            return gson.fromJson(data, new TypeToken<List<PlayListItem>>() {
            }.getType());
        } else {
            return null;
        }
    }

    /**
     * Must run after loadPlayLists, because the grid adapter is built over the playLists object
     * assigned there, and before anything uses mediaAdapter or deviceAdapter.
     */
    private void initViews() {
        mainLayout = findViewById(ViewIds.mainLayout);
        controlLayout = findViewById(ViewIds.controlLayout);

        exitButton = findViewById(ViewIds.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops browsing before finishing, the same steps as the second back press.
                if (discoveryService != null) {
                    discoveryService.stop();
                    discoveryService = null;
                }

                MainActivity.this.finish();
            }
        });
        addPlayListButton = findViewById(ViewIds.addPlayListButton);
        addPlayListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPlayListDialog();
            }
        });

        discoverButton = findViewById(ViewIds.discoverButton);
        discoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDiscovery();
            }
        });

        playButton = findViewById(ViewIds.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "start play.");
                // Starts the player for every play list whose name matches the current name, and
                // does nothing when no name is current. The chosen list's items go to startPlayer,
                // which removes missing files from the list it receives.
                if (!appStore.getCurrentName().equals("")){
                    for (int i = 0; i < playLists.size(); i++){
                        if (playLists.get(i).getName().equals(appStore.getCurrentName())){
                            currentItems = playLists.get(i).getItems();
                            startPlayer(currentItems);
                        }
                    }
                }
            }
        });

        selectButton = findViewById(ViewIds.selectButton);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceAdapter.toggleSelectionMode();
            }
        });

        mediaRecyclerView = findViewById(ViewIds.mediaRecyclerView);
        LinearLayoutManager mediaLayoutManager = new LinearLayoutManager(this);
        mediaLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mediaRecyclerView.setLayoutManager(mediaLayoutManager);
        mediaRecyclerView.addItemDecoration(new SpaceItemDecoration(20));
        // This grid manager, set second, replaces the horizontal LinearLayoutManager above, so the
        // play lists are laid out in four columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(MainActivity.this, 4);
        mediaRecyclerView.setLayoutManager(gridLayoutManager);
        mediaAdapter = new ControlListAdapter(this, playLists);
        mediaRecyclerView.setAdapter(mediaAdapter);

        deviceRecyclerView = findViewById(ViewIds.deviceRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        deviceRecyclerView.setLayoutManager(layoutManager);
        deviceRecyclerView.addItemDecoration(new SpaceItemDecoration(4));
        deviceAdapter = new DeviceAdapter(devices);
        deviceRecyclerView.setAdapter(deviceAdapter);

        mediaAdapter.setOnItemClickListener(new ControlListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Log.d(TAG, "enter onItemClick");
                // The item after the last play list opens the play list editor
                if (playLists.size() != position){
                    // A play list with an empty name can never become the current one.
                    if (!playLists.get(position).getName().equals("")){
                        appStore.setCurrentName(playLists.get(position).getName());
                        selectedIndex = position;
                    }
                } else{
                    openEditPlayList();
                }
            }
        });
    }

    /**
     * Shows InstructionActivity when no "instruction" value is stored, saving "true" that first
     * time, and again on every start while the stored value is "true". Only another stored value
     * skips it, and this class writes nothing but "true".
     */
    private void showInstructionIfFirstRun() {
        String hasUsed = readStoreData("instruction");
        if (hasUsed == null || hasUsed.equals("true")){
            if (hasUsed == null){
                writeStoreData("instruction", "true");
            }
            Intent intent = new Intent(context, InstructionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Stores data JSON-encoded, so readStoreData has to decode it; apply queues the write without
     * waiting for it to finish.
     */
    private void writeStoreData(String key, String data) {
        Log.i(TAG, "storeDataToSp");
        SharedPreferences mSpf = getApplication().getSharedPreferences("MASTER_PLAYER_APP_SP_KEY", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        data = gson.toJson(data);
        SharedPreferences.Editor edit = mSpf.edit();
        edit.putString(key, data);
        edit.apply();
    }

    /**
     * Serializes the whole list with Gson under key, replacing the previous value; onStop uses it
     * for the play lists that loadPlayLists reads back.
     */
    private void writeStoreList(String key, ArrayList data) {
        Log.i(TAG, "storeListToSp");
        SharedPreferences mSpf = getApplication().getSharedPreferences("MASTER_PLAYER_APP_SP_KEY", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(data);
        SharedPreferences.Editor edit = mSpf.edit();
        edit.putString(key, json);
        edit.apply();
    }

    private long browseStartTime = 0;
    private boolean discovering = false;
    private boolean syncing = false;
    /**
     * True for two seconds after the first back press, until MSG_CANCEL_EXIT clears it.
     */
    private boolean exitPending = false;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back has to be pressed twice within two seconds to exit
                if (!exitPending) {
                    exitPending = true;

                    Toast.makeText(getApplicationContext(), StringIds.exitHint, Toast.LENGTH_SHORT).show();
                    // The delayed MSG_CANCEL_EXIT clears exitPending, which closes the two-second
                    // window.
                    handler.sendEmptyMessageDelayed(MSG_CANCEL_EXIT, 2000);
                } else {
                    if (discoveryService != null) {
                        discoveryService.stop();
                        discoveryService = null;
                    }
                    MainActivity.this.finish();
                }
                // Back is consumed in both branches, so the default handling that would finish the
                // activity never runs.
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Collects the selected devices into downloadItems, prunes missing files from mediaItems, and
     * publishes items, targets, ids and the full device list to AppStore before any check. It then
     * shows a toast instead of launching when no device or no media is left, checking devices
     * first. Otherwise it starts ControlActivity with the current play list name in the "name"
     * extra and ends selection mode.
     */
    private void startPlayer(ArrayList<MediaItem> mediaItems) {
        Log.d(TAG, "toStartPlayer");

        downloadItems.clear();
        deviceIds.clear();
        for (int i = 0; i < deviceAdapter.getCount(); i++) {
            if (deviceAdapter.isSelected(i)) {
                // Rows with an empty id and ids already taken are skipped, so two rows sharing an
                // id give a single DownloadItem.
                if ((!devices.get(i).id.equals("")) && deviceIds.indexOf(devices.get(i).id) == -1) {
                    deviceIds.add(devices.get(i).id);
                    DownloadItem downloadItem = new DownloadItem();
                    downloadItem.setDevice(devices.get(i).name, devices.get(i).address, devices.get(i).id);
                    Log.d(TAG, "add curr_device.");
                    downloadItems.add(downloadItem);
                }
            }
        }

        removeMissingFiles(mediaItems);

        // AppStore is updated even when one of the checks below prevents the launch.
        appStore.setCurrentItems(mediaItems);
        appStore.setDownloadItems(downloadItems);
        appStore.setDeviceIds(deviceIds);
        appStore.setDevices(devices);

        if (downloadItems.size() == 0) {
            Toast.makeText(context, "请选择要同步的设备", Toast.LENGTH_LONG).show();
        } else if (mediaItems.size() == 0) {
            Toast.makeText(context, "请在播单中添加要同步的媒体文件", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(context, ControlActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("name",appStore.getCurrentName());
            context.startActivity(intent);

            deviceAdapter.exitSelectionMode();
        }
    }

    /**
     * true shows controlLayout and hides mainLayout, false does the reverse, so exactly one of the
     * two is visible.
     */
    private void showControlView(boolean show) {
        Log.i(TAG, "viewControl: " + show);
        if (show) {
            mainLayout.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.GONE);
        }
    }

    /**
     * finish() does not return, so after the no-network toast the rest of onCreate still runs
     * before the screen is torn down. With at least one stored play list the first one is
     * highlighted and made current. The discovery service is created last, so browsing can only
     * start after this point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityMain);

        appStore = AppStore.getInstance();
        context = this;
        if (!NetworkUtils.isAvailable(this)) {
            Toast.makeText(this, getResources().getString(StringIds.networkError), Toast.LENGTH_SHORT).show();
            finish();
        }
        requestStoragePermission();
        boolean enableControl = loadPlayLists();
        initViews();
        showControlView(enableControl);
        if (enableControl) {
            mediaAdapter.select(0);
            appStore.setCurrentName(playLists.get(0).getName());
            selectedIndex = 0;
        }
        showInstructionIfFirstRun();
        discoveryService = new DNSSDEmbedded(context.getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Browsing ends with the screen, however it goes: also on a configuration change or the
        // no-network finish, not only through the two exit paths.
        if (discoveryService != null) {
            discoveryService.stop();
            discoveryService = null;
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "授权成功！", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "授权被拒绝！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    /**
     * Runs again each time the screen comes back from another activity, so it picks the layout
     * from the current play list count and redraws both lists. AppStore's exited flag is read and
     * cleared here, so selection mode ends only once per exit.
     */
    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        if (playLists.size() >0){
            showControlView(true);
        } else{
            showControlView(false);
        }
        mediaAdapter.refresh();
        deviceAdapter.refresh();
        if (appStore.isExited()) {
            deviceAdapter.exitSelectionMode();
            appStore.setExited(false);
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        // Play lists are written back at every stop, under the same "list" key that loadPlayLists
        // reads: a process the system kills in the background never reaches onDestroy.
        writeStoreList("list", playLists);
    }

    private static final int MSG_SERVER_SOCKET_CLOSE = 8;
    private static final int MSG_REFRESH_LIST = 10;
    private static final int MSG_CANCEL_EXIT = 99;
    /**
     * Bound to the thread that creates the activity and passed to AddPlayListDialog. Returning
     * false from the callback lets Handler.handleMessage run as well, which does nothing in a
     * plain Handler.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SERVER_SOCKET_CLOSE:
                    Log.d(TAG, "MSG_SERVER_SOCKET_CLOSE");
                    break;
                case MSG_REFRESH_LIST:
                    // Switches to the control layout and redraws the grid. When nothing is
                    // selected yet the first play list becomes current, which requires playLists
                    // to be non-empty at this point.
                    showControlView(true);
                    mediaAdapter.refresh();
                    if (selectedIndex == -1) {
                        mediaAdapter.select(0);
                        appStore.setCurrentName(playLists.get(0).getName());
                        selectedIndex = 0;
                    }
                    break;
                case MSG_CANCEL_EXIT:
                    exitPending = false;
                    break;
                default:
                    break;
            }
            return false;
        }
    });
}
