package common;

import com.syvovio.chassistant.R;

/**
 * The app's colours that the code sets.
 */
public final class Colors {
    public static final int accent = R.color.accent;
    public static final int text_error = R.color.text_error;
    public static final int text_normal = R.color.text_normal;
}
