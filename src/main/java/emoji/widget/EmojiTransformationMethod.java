/*
 * Wraps another TransformationMethod, or none. It takes the wrapped result, or the source when
 * nothing is wrapped, and passes it through EmojiCompat once that is configured. Focus changes go
 * to the wrapped method only.
 */
package emoji.widget;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * Shows the text as the wrapped transformation does, with its emoji marked.
 */
final class EmojiTransformationMethod implements TransformationMethod {
    private final TransformationMethod transformationMethod;

    EmojiTransformationMethod(TransformationMethod transformationMethod) {
        this.transformationMethod = transformationMethod;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // A null wrapped method leaves the source as it is.
        CharSequence text = transformationMethod == null ? source : transformationMethod.getTransformation(source, view);
        // Null text, or an unconfigured EmojiCompat, returns the text unmarked rather than
        // failing.
        return text == null || !EmojiCompat.isConfigured() ? text : EmojiCompat.get().process(text);
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        // With nothing wrapped there is nothing to notify.
        if (transformationMethod != null) {
            transformationMethod.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * Exposes the wrapped method so callers can restore it.
     */
    TransformationMethod getOriginalTransformationMethod() {
        return transformationMethod;
    }
}
