/*
 * Wraps another KeyListener and forwards every call to it, with one exception. On a delete key
 * press, if the cursor is collapsed and sits at the end of an EmojiSpan, the whole span's range is
 * deleted and the key is consumed. emojiEndingAt is package-visible, and EmojiInputConnection uses
 * it for the same whole-emoji deletion when an input method deletes one character.
 */
package emoji.widget;

import android.text.Editable;
import android.text.Spanned;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;

import androidx.emoji2.text.EmojiSpan;

/**
 * Passes keys to the wrapped listener, except that delete removes a marked emoji whole.
 */
final class EmojiKeyListener implements KeyListener {
    private final KeyListener keyListener;

    EmojiKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    @Override
    public int getInputType() {
        return keyListener.getInputType();
    }

    @Override
    public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event) {
        // deleteEmoji runs only for the delete key. When it removes an emoji, returning true keeps
        // the wrapped listener from deleting another character.
        if (keyCode == KeyEvent.KEYCODE_DEL && deleteEmoji(content)) {
            return true;
        }
        return keyListener.onKeyDown(view, content, keyCode, event);
    }

    @Override
    public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
        return keyListener.onKeyUp(view, text, keyCode, event);
    }

    @Override
    public boolean onKeyOther(View view, Editable text, KeyEvent event) {
        return keyListener.onKeyOther(view, text, event);
    }

    @Override
    public void clearMetaKeyState(View view, Editable content, int states) {
        keyListener.clearMetaKeyState(view, content, states);
    }

    /** Deletes the marked emoji that ends at the cursor. */
    private static boolean deleteEmoji(Editable content) {
        int cursor = android.text.Selection.getSelectionEnd(content);
        // A cursor at 0 has nothing before it. A selected range (start differs from end) is left
        // to the wrapped listener's ordinary deletion.
        if (cursor <= 0 || cursor != android.text.Selection.getSelectionStart(content)) {
            return false;
        }
        EmojiSpan span = emojiEndingAt(content, cursor);
        if (span == null) {
            return false;
        }
        // Deletes from the span's start up to the cursor. For example, with a span over 3..5 and
        // the cursor at 5, delete(3, 5) removes both characters at once.
        content.delete(content.getSpanStart(span), cursor);
        return true;
    }

    /** The marked emoji that ends at the cursor, or null. */
    static EmojiSpan emojiEndingAt(Spanned content, int cursor) {
        // getSpans returns the spans that touch the last character before the cursor. Only a span
        // ending exactly at the cursor is taken, so one that covers the cursor but runs past it is
        // skipped. Callers must pass a cursor above 0.
        for (EmojiSpan span : content.getSpans(cursor - 1, cursor, EmojiSpan.class)) {
            if (content.getSpanEnd(span) == cursor) {
                return span;
            }
        }
        return null;
    }
}
