package emoji.widget;

import android.text.Editable;
import android.text.SpannableStringBuilder;

/**
 * The editable text of an emoji-aware EditText: it keeps the emoji marks across edits.
 */
final class EmojiEditableFactory extends Editable.Factory {
    private static final EmojiEditableFactory INSTANCE = new EmojiEditableFactory();

    public static Editable.Factory getInstance() {
        return INSTANCE;
    }

    @Override
    public Editable newEditable(CharSequence source) {
        return new SpannableStringBuilder(source);
    }
}
