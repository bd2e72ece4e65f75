/*
 * Shows a dialog titled with the given string id and holding a text field. On OK the trimmed text
 * is checked. An empty result shows a short toast and keeps the dialog open. Any other result is
 * passed to the subclass's onName, and then the dialog is dismissed. Cancel closes the dialog
 * without calling onName.
 */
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
 * Asks for a play list's name under the given title; an empty name is refused, any other is
 * handed to onName and the dialog closes.
 */
abstract class NameDialog extends Dialog {
    NameDialog(Context context, int title) {
        super(context);
        setContentView(LayoutIds.dialog_name);
        ((TextView) findViewById(ViewIds.dialog_title)).setText(title);
        final EditText nameEdit = findViewById(ViewIds.et_name);
        findViewById(ViewIds.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so "  " counts as empty and is refused, and " Rock "
                // reaches onName as "Rock".
                String name = nameEdit.getText().toString().trim();
                if (name.isEmpty()) {
                    Toast.makeText(getContext(), StringIds.name_empty, Toast.LENGTH_SHORT).show();
                    // Returning here leaves the dialog open so the name can be corrected.
                    return;
                }
                onName(name);
                // Dismissal follows onName, so the dialog stays open if onName throws.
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

    /**
     * Called only with a non-empty, trimmed name, on the button's click.
     */
    abstract void onName(String name);
}
