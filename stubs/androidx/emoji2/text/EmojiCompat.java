// Stand-in for androidx.emoji2's EmojiCompat (not served here; it draws emoji from its own font):
// it is configured once init is called, and processing marks each emoji in a Spannable with an
// EmojiSpan, as EmojiCompat does, without a font to draw them with.
package androidx.emoji2.text;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

public final class EmojiCompat {
    private static volatile EmojiCompat instance;

    public static EmojiCompat init() {
        instance = new EmojiCompat();
        return instance;
    }

    public static boolean isConfigured() {
        return instance != null;
    }

    public static EmojiCompat get() {
        if (instance == null) {
            throw new IllegalStateException("EmojiCompat is not initialized");
        }
        return instance;
    }

    /** The text with its emoji marked; a Spannable is marked in place. */
    public CharSequence process(CharSequence text) {
        Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        for (int i = 0; i < spannable.length(); ) {
            int codePoint = Character.codePointAt(spannable, i);
            int end = i + Character.charCount(codePoint);
            if (isEmoji(codePoint) && spannable.getSpans(i, end, EmojiSpan.class).length == 0) {
                spannable.setSpan(new EmojiSpan(), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i = end;
        }
        return spannable;
    }

    private static boolean isEmoji(int codePoint) {
        return codePoint >= 0x1F000 && codePoint <= 0x1FAFF || codePoint >= 0x2600 && codePoint <= 0x27BF;
    }
}
