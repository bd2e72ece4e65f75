package emoji.widget;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Helper for better emoji support for {@link EditText}.
 *
 * <p>Emoji processing can be switched on and off at any time by calling {@link
 * #setEnabled(boolean)}.
 *
 * @see #setEnabled(boolean)
 * @see #getKeyListener(KeyListener)
 * @see #onCreateInputConnection(InputConnection, EditorInfo)
 */
public final class EmojiEditTextHelper {

  /** Default value for {@link #maxEmojiCount} */
  private static final int MAX_EMOJI_COUNT = Integer.MAX_VALUE;

  /** Default value for {@link #emojiCount} */
  private static final int EMOJI_COUNT_UNLIMITED = 0;

  private final HelperBase delegate;

  private int maxEmojiCount;

  private int emojiCount;

  public EmojiEditTextHelper(@NonNull EditText editText, boolean enabled) {
    this.maxEmojiCount = MAX_EMOJI_COUNT;
    this.emojiCount = EMOJI_COUNT_UNLIMITED;
    androidx.core.util.Preconditions.checkNotNull(editText, "editText cannot be null");
    // The delegate is built last. Its constructor registers a text watcher and replaces the
    // editable factory on the view, so creating this helper changes editText.
    delegate = new EnabledHelper(editText, enabled);
  }

  /**
   * Returns a key listener that can handle emoji.
   *
   * @param keyListener original key listener
   * @return wrapped key listener
   */
  public @Nullable KeyListener getKeyListener(@Nullable KeyListener keyListener) {
    return delegate.getKeyListener(keyListener);
  }

  /**
   * Call to notify the helper that EditText.onCreateInputConnection has been called by the
   * framework. Helper wraps the original InputConnection unless it is already wrapped.
   *
   * @param inputConnection InputConnection instance returned from super method
   * @param outAttrs EditorInfo that is passed to {@link EditText#onCreateInputConnection(EditorInfo)}
   *
   * @return InputConnection that can be passed to the system, or null if none was given
   */
  public @Nullable InputConnection onCreateInputConnection(
      final @Nullable InputConnection inputConnection, @NonNull final EditorInfo outAttrs) {
    // A null connection is returned as null without reaching the delegate, whose methods accept
    // only non-null connections.
    if (inputConnection == null) {
      return null;
    }
    return delegate.onCreateInputConnection(inputConnection, outAttrs);
  }

  /**
   * Enables or disables processing of emoji on the {@link EditText}.
   *
   * @param enabled true if emoji processing is enabled
   * @see #getKeyListener(KeyListener)
   * @see #onCreateInputConnection(InputConnection, EditorInfo)
   */
  public void setEnabled(boolean enabled) {
    delegate.setEnabled(enabled);
  }

  /**
   * Every method here throws NullPointerException via throw null, so only subclass versions are
   * meant to be called.
   */
  static class HelperBase {
    // always overridden
    @Nullable
    KeyListener getKeyListener(@Nullable KeyListener keyListener) {
      throw null;
    }

    @NonNull
    InputConnection onCreateInputConnection(
        @NonNull InputConnection inputConnection, @NonNull EditorInfo outAttrs) {
      throw null;
    }

    void setEnabled(boolean enabled) {
      throw null;
    }
  }

  private static class EnabledHelper extends HelperBase {

    private final EditText editText;
    private final EmojiTextWatcher watcher;

    EnabledHelper(EditText editText, boolean enabled) {
      this.editText = editText;
      this.watcher = new EmojiTextWatcher(editText, enabled);
      // The watcher is registered once per helper, and the enabled flag passed in is its starting
      // state.
      editText.addTextChangedListener(watcher);
      editText.setEditableFactory(EmojiEditableFactory.getInstance());
    }

    @Nullable
    @Override
    KeyListener getKeyListener(@Nullable KeyListener keyListener) {
      // wrap the key listener only once for each editText
      if (keyListener instanceof EmojiKeyListener) {
        return keyListener;
      } else if (keyListener == null) {
        return null;
      } else if (keyListener instanceof NumberKeyListener) {
        // NumberKeyListener is left unwrapped
        return keyListener;
      }

      // Any other listener gets a new wrapper on each call. Returning existing wrappers above
      // keeps repeated calls from nesting them.
      return new EmojiKeyListener(keyListener);
    }

    @NonNull
    @Override
    InputConnection onCreateInputConnection(@NonNull InputConnection inputConnection,
        @NonNull EditorInfo outAttrs) {
      // An already-wrapped connection is returned as is, so calling this twice does not stack
      // wrappers.
      if (inputConnection instanceof EmojiInputConnection) {
        return inputConnection;
      }
      return new EmojiInputConnection(editText, inputConnection, outAttrs);
    }

    @Override
    void setEnabled(boolean enabled) {
      // Only the watcher is toggled. Key listeners and input connections handed out earlier stay
      // wrapped.
      watcher.setEnabled(enabled);
    }
  }
}
