package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import common.LayoutIds;
import common.StringIds;
import common.ViewIds;

/**
 * Asks for a new name and hands it to the listener. An empty name is refused.
 */
public class RenameDialog extends Dialog {
    private RenameListener listener;

    public RenameDialog(Context context) {
        super(context);
        setContentView(LayoutIds.dialog_name);
        ((TextView) findViewById(ViewIds.dialog_title)).setText(StringIds.rename_playlist);
        final EditText nameEdit = findViewById(ViewIds.et_name);
        findViewById(ViewIds.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                if (name.isEmpty()) {
                    Toast.makeText(getContext(), StringIds.name_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (listener != null) {
                    listener.onRenamed(name);
                }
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

    public void setRenameListener(RenameListener listener) {
        this.listener = listener;
    }

    public interface RenameListener {
        void onRenamed(String name);
    }
}
