package dialog;

import android.content.Context;

import common.StringIds;

/**
 * Asks for a new name and hands it to the listener. An empty name is refused.
 */
public class RenameDialog extends NameDialog {
    private RenameListener listener;

    public RenameDialog(Context context) {
        super(context, StringIds.rename_playlist);
    }

    public void setRenameListener(RenameListener listener) {
        this.listener = listener;
    }

    @Override
    void onName(String name) {
        if (listener != null) {
            listener.onRenamed(name);
        }
    }

    public interface RenameListener {
        void onRenamed(String name);
    }
}
