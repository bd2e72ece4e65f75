package app.device;

/**
 * A device taking part in a sync, keyed by its address, with the state of its download: 1 the
 * percentage, 2 too little memory, 3 done, -1 refused or unreachable.
 */
public class DownloadItem {
    public String name = "";
    public String address = "";
    public String id = "";
    public String key = "";
    private int state;
    private int progress;

    public void setDevice(String name, String address, String id) {
        this.name = name;
        this.address = address;
        this.id = id;
        this.key = address;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getStatusText() {
        return progress + "%";
    }
}
