package emoji.widget;

import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

import androidx.emoji2.text.EmojiSpan;

/**
 * An input method's connection to the view: deleting one character before the cursor removes a
 * marked emoji whole; all else goes to the wrapped connection.
 */
final class EmojiInputConnection extends InputConnectionWrapper {
    private final TextView textView;

    EmojiInputConnection(TextView textView, InputConnection inputConnection, EditorInfo outAttrs) {
        super(inputConnection, false);
        this.textView = textView;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        Editable content = textView.getEditableText();
        int cursor = textView.getSelectionEnd();
        if (content != null && beforeLength == 1 && afterLength == 0 && cursor > 0) {
            EmojiSpan span = EmojiKeyListener.emojiEndingAt(content, cursor);
            if (span != null) {
                return super.deleteSurroundingText(cursor - content.getSpanStart(span), 0);
            }
        }
        return super.deleteSurroundingText(beforeLength, afterLength);
    }
}
