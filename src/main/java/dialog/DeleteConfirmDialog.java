/*
 * Shows a dialog with OK and cancel buttons. OK calls the listener's onConfirm, if one is set, and
 * then dismisses the dialog. Cancel only cancels, so the listener never hears of it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import common.LayoutIds;
import common.ViewIds;

/**
 * Asks whether to delete; the listener hears only a confirmation.
 */
public class DeleteConfirmDialog extends Dialog {
    /**
     * Null until setConfirmListener is called. OK still closes the dialog without it.
     */
    private DeleteConfirmListener listener;

    public DeleteConfirmDialog(Context context) {
        super(context);
        setContentView(LayoutIds.dialog_confirm);
        findViewById(ViewIds.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
                // Runs after the listener returns. If onConfirm throws, the dialog stays open.
                dismiss();
            }
        });
        findViewById(ViewIds.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel rather than dismiss, so any cancel listener set on the Dialog runs before
                // it closes.
                cancel();
            }
        });
    }

    public void setConfirmListener(DeleteConfirmListener listener) {
        this.listener = listener;
    }

    public interface DeleteConfirmListener {
        void onConfirm();
    }
}
