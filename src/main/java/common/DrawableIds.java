/*
 * Gathers drawable resource ids as constants, each the build-generated value of the R.drawable
 * entry of the same name.
 */
package common;

import com.syvovio.chassistant.R;

/**
 * The app's images that the code sets.
 */
public final class DrawableIds {
    public static final int bg_status = R.drawable.bg_status;
    /**
     * checkbox_checked, checkbox_unchecked and ic_checked, ic_unchecked are separate drawables,
     * not aliases of one another.
     */
    public static final int checkbox_checked = R.drawable.checkbox_checked;
    public static final int checkbox_unchecked = R.drawable.checkbox_unchecked;
    public static final int ic_add = R.drawable.ic_add;
    public static final int ic_checked = R.drawable.ic_checked;
    public static final int ic_group = R.drawable.ic_group;
    public static final int ic_pause = R.drawable.ic_pause;
    public static final int ic_play = R.drawable.ic_play;
    public static final int ic_status_done = R.drawable.ic_status_done;
    public static final int ic_status_error = R.drawable.ic_status_error;
    public static final int ic_unchecked = R.drawable.ic_unchecked;
}
