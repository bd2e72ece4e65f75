package model;

/**
 * One file of a play list.
 */
public class MediaItem {
    private String path = "";
    private String name = "";
    private long size;
    private boolean selected;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** The size in bytes as text: a device reads exactly that many bytes of the file. */
    public String getDetail() {
        return String.valueOf(size);
    }
}
