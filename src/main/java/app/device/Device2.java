/*
 * A plain record of one found device, whose public fields are set and read directly; only selected
 * also has an accessor pair.
 */
package app.device;

/**
 * A device found by discovery.
 */
public class Device2 {
    public String id = "";
    public String name = "";
    public String address = "";
    public String details = "";
    public long lastTime;
    public boolean selected;
    public boolean bRemoved;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
