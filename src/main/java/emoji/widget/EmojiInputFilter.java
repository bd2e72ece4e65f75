package emoji.widget;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

/**
 * Marks the emoji in text set on or typed into a TextView; before EmojiCompat is configured the
 * text passes as it is.
 */
final class EmojiInputFilter implements InputFilter {
    private final TextView textView;

    EmojiInputFilter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (!EmojiCompat.isConfigured()) {
            return null;
        }
        return EmojiCompat.get().process(source.subSequence(start, end));
    }
}
