/*
 * A TextWatcher that, while enabled, has EmojiCompat mark emoji in the EditText's whole editable
 * text after each insertion. Turning it on from off marks the text already present. Nothing
 * happens before EmojiCompat is configured.
 */
package emoji.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

/**
 * Marks the emoji typed into an EditText while enabled; enabling marks those already there.
 */
final class EmojiTextWatcher implements TextWatcher {
    private final EditText editText;
    private boolean enabled;

    EmojiTextWatcher(EditText editText, boolean enabled) {
        this.editText = editText;
        this.enabled = enabled;
    }

    void setEnabled(boolean enabled) {
        // Acts only on a real change, so enabling it twice processes the text once.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled && EmojiCompat.isConfigured()) {
                EmojiCompat.get().process(editText.getEditableText());
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // count > 0 skips pure deletions. The identity check ignores changes reported for any text
        // other than the view's current editable. The whole editable is processed, not only the
        // inserted range.
        if (enabled && count > 0 && EmojiCompat.isConfigured() && editText.getEditableText() == s) {
            EmojiCompat.get().process(editText.getEditableText());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
