package dialog;

import android.content.Context;
import android.os.Handler;

import common.AppStore;
import common.StringIds;

import model.PlayListItem;

/**
 * Asks for a name and adds an empty play list of that name to the store's lists, then sends
 * message 10 (the lists changed) to the given handler. An empty name is refused.
 */
public class AddPlayListDialog extends NameDialog {
    private static final int MSG_REFRESH_LIST = 10;
    private final Handler handler;

    public AddPlayListDialog(Context context, Handler handler) {
        super(context, StringIds.add_playlist);
        this.handler = handler;
    }

    @Override
    void onName(String name) {
        PlayListItem item = new PlayListItem();
        item.setName(name);
        AppStore.getInstance().getPlayLists().add(item);
        handler.sendEmptyMessage(MSG_REFRESH_LIST);
    }
}
