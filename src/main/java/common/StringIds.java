/*
 * Gathers string resource ids as constants, each holding the R.string value of the same name.
 */
package common;

import com.syvovio.chassistant.R;

/**
 * The app's strings that the code shows.
 */
public final class StringIds {
    public static final int add_group = R.string.add_group;
    /**
     * exitHint and networkError are resource names as they stand, not renamed ones.
     */
    public static final int exitHint = R.string.exitHint;
    public static final int networkError = R.string.networkError;
    public static final int status_error = R.string.status_error;
    public static final int add_playlist = R.string.add_playlist;
    public static final int rename_playlist = R.string.rename_playlist;
    public static final int name_empty = R.string.name_empty;
}
