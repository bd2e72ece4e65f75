package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import common.AppStore;
import common.LayoutIds;
import common.StringIds;
import common.ViewIds;

import model.PlayListItem;

/**
 * Asks for a name and adds an empty play list of that name to the store's lists, then sends
 * message 10 (the lists changed) to the given handler. An empty name is refused.
 */
public class AddPlayListDialog extends Dialog {
    private static final int MSG_REFRESH_LIST = 10;

    public AddPlayListDialog(Context context, final Handler handler) {
        super(context);
        setContentView(LayoutIds.dialog_name);
        ((TextView) findViewById(ViewIds.dialog_title)).setText(StringIds.add_playlist);
        final EditText nameEdit = findViewById(ViewIds.et_name);
        findViewById(ViewIds.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                if (name.isEmpty()) {
                    Toast.makeText(getContext(), StringIds.name_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                PlayListItem item = new PlayListItem();
                item.setName(name);
                AppStore.getInstance().getPlayLists().add(item);
                handler.sendEmptyMessage(MSG_REFRESH_LIST);
                dismiss();
            }
        });
        findViewById(ViewIds.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }
}
