package common;

import app.device.Device2;
import app.device.DownloadItem;

import model.MediaItem;
import model.PlayListItem;

import java.util.ArrayList;

/**
 * What the sync player's screens share while the app runs: the play lists, the current list and
 * its files, and the devices chosen for a sync.
 */
public class AppStore {
    private static final AppStore INSTANCE = new AppStore();

    private ArrayList<PlayListItem> playLists = new ArrayList<>();
    private String currentName = "";
    private ArrayList<MediaItem> currentItems = new ArrayList<>();
    private ArrayList<DownloadItem> downloadItems = new ArrayList<>();
    private ArrayList<String> deviceIds = new ArrayList<>();
    private ArrayList<Device2> devices = new ArrayList<>();
    private ArrayList<String> deviceAddresses = new ArrayList<>();
    private ArrayList<String> hostList = new ArrayList<>();
    private boolean exited = false;

    public static AppStore getInstance() {
        return INSTANCE;
    }

    public ArrayList<PlayListItem> getPlayLists() {
        return playLists;
    }

    public void setPlayLists(ArrayList<PlayListItem> playLists) {
        this.playLists = playLists;
    }

    public String getCurrentName() {
        return currentName;
    }

    public void setCurrentName(String currentName) {
        this.currentName = currentName;
    }

    public ArrayList<MediaItem> getCurrentItems() {
        return currentItems;
    }

    public void setCurrentItems(ArrayList<MediaItem> currentItems) {
        this.currentItems = currentItems;
    }

    public ArrayList<DownloadItem> getDownloadItems() {
        return downloadItems;
    }

    /**
     * Also gives each socket client its own list of the devices' addresses, as each drops the
     * addresses that it cannot reach.
     */
    public void setDownloadItems(ArrayList<DownloadItem> downloadItems) {
        this.downloadItems = downloadItems;
        deviceAddresses = new ArrayList<>();
        for (DownloadItem item : downloadItems) {
            deviceAddresses.add(item.key);
        }
        hostList = new ArrayList<>(deviceAddresses);
    }

    public void setDeviceIds(ArrayList<String> deviceIds) {
        this.deviceIds = deviceIds;
    }

    public void setDevices(ArrayList<Device2> devices) {
        this.devices = devices;
    }

    /** The addresses that DeviceSocketClient connects to. */
    public ArrayList<String> getDeviceAddresses() {
        return deviceAddresses;
    }

    public void setDeviceAddresses(ArrayList<String> deviceAddresses) {
        this.deviceAddresses = deviceAddresses;
    }

    /** The addresses that PlayerClientSocket connects to. */
    public ArrayList<String> getHostList() {
        return hostList;
    }

    public void saveHostList(ArrayList<String> hostList) {
        this.hostList = hostList;
    }

    /** Set when the control screen closes, so that the main screen leaves select mode. */
    public boolean isExited() {
        return exited;
    }

    public void setExited(boolean exited) {
        this.exited = exited;
    }
}
