package emoji.widget;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Helper that adds emoji processing to a {@link TextView} through an input filter and a
 * transformation method.
 */
public final class EmojiTextViewHelper {

  private final TextViewHelperBase delegate;

  /**
   * Creates the helper for the given TextView.
   *
   * @param textView TextView that wraps a custom transformation method
   * @param enabled true to always process emoji, false to use a helper that is bypassed while
   *     the emoji library check fails
   */
  public EmojiTextViewHelper(@NonNull TextView textView, boolean enabled) {
    androidx.core.util.Preconditions.checkNotNull(textView, "textView cannot be null");
    // With enabled false, the helper runs shouldBypass on every call, so processing starts once
    // that check passes without rebuilding the helper.
    if (!enabled) {
      delegate = new ConditionalTextViewHelper(textView);
    } else {
      delegate = new EnabledTextViewHelper(textView);
    }
  }

  /**
   * Returns the filters that should be added to the TextView.
   * <p>
   * When processing is enabled, this helper's {@link EmojiInputFilter} is appended to a copy of
   * {@code filters} unless it is already there. When it is disabled, all
   * {@link EmojiInputFilter}s are removed.
   *
   * @param filters InputFilter[] from the attribute
   *
   * @return array of input filters
   */
  @NonNull
  public InputFilter[] getFilters(@NonNull InputFilter[] filters) {
    return delegate.getFilters(filters);
  }

  /**
   * Call to let EmojiTextViewHelper know about {@link TextView#setAllCaps(boolean)} method is
   * called on the view. When all caps is turned on, the transformation method of the view is
   * wrapped again.
   *
   * @param allCap {@code allCap} parameter passed to {@link TextView#setAllCaps}
   */
  public void setAllCaps(boolean allCap) {
    delegate.setAllCaps(allCap);
  }

  /**
   * Enables or disables emoji processing on the TextView.
   *
   * @param enabled {@code true} to enable emoji replacement on the TextView,
   * {@code false} to disable.
   */
  public void setEnabled(boolean enabled) {
    delegate.setEnabled(enabled);
  }

  static class TextViewHelperBase {
    // always overridden
    @NonNull
    InputFilter[] getFilters(@NonNull InputFilter[] filters) {
      throw null;
    }

    void setAllCaps(boolean enabled) {
      throw null;
    }

    void setEnabled(boolean enabled) {
      throw null;
    }
  }

  private static class EnabledTextViewHelper extends TextViewHelperBase {

    private final TextView textView;

    private boolean enabled;
    private final EmojiInputFilter emojiFilter;

    EnabledTextViewHelper(@NonNull TextView textView) {
      this.textView = textView;
      // Starts enabled. The conditional helper changes this only through setEnabled or
      // setEnabledInternal.
      this.enabled = true;
      this.emojiFilter = new EmojiInputFilter(this.textView);
    }

    @NonNull
    private InputFilter[] addEmojiFilter(@NonNull InputFilter[] inputFilters) {
      final int count = inputFilters.length;
      for (int index = 0; index < count; index++) {
        // This is an identity check, so an EmojiInputFilter owned by another helper does not count
        // and one is added beside it.
        if (inputFilters[index] == this.emojiFilter) {
          return inputFilters;
        }
      }

      final InputFilter[] newArray = new InputFilter[inputFilters.length + 1];
      System.arraycopy(inputFilters, 0, newArray, 0, count);
      newArray[count] = this.emojiFilter;
      return newArray;
    }

    @NonNull
    private SparseArray<InputFilter> collectEmojiFilters(@NonNull InputFilter[] inputFilters) {
      // Keys are positions in inputFilters, so removal can skip those entries by index.
      final SparseArray<InputFilter> sparseArray = new SparseArray<>(1);
      for (int index = 0; index < inputFilters.length; index++) {
        final InputFilter inputFilter = inputFilters[index];
        if (inputFilter instanceof EmojiInputFilter) {
          sparseArray.put(index, inputFilter);
        }
      }
      return sparseArray;
    }

    @NonNull
    private InputFilter[] removeEmojiFilters(@NonNull InputFilter[] inputFilters) {
      final SparseArray<InputFilter> sparseArray = collectEmojiFilters(inputFilters);
      if (sparseArray.size() == 0) {
        // With no emoji filter present, the same array is returned, not a copy.
        return inputFilters;
      }

      final int size = inputFilters.length;
      final InputFilter[] newArray = new InputFilter[inputFilters.length - sparseArray.size()];
      int newIndex = 0;
      for (int index = 0; index < size; index++) {
        if (sparseArray.indexOfKey(index) < 0) {
          newArray[newIndex] = inputFilters[index];
          newIndex++;
        }
      }

      return newArray;
    }

    @NonNull
    private TransformationMethod unwrapTransformation(@Nullable TransformationMethod transformationMethod) {
      if (transformationMethod instanceof EmojiTransformationMethod) {
        return ((EmojiTransformationMethod) transformationMethod).getOriginalTransformationMethod();
      }
      return transformationMethod;
    }

    /**
     * Runs the view's current filters through getFilters, so the result follows the current
     * enabled flag.
     */
    private void updateFilters() {
      final InputFilter[] filters = textView.getFilters();
      textView.setFilters(getFilters(filters));
    }

    @Nullable
    private TransformationMethod wrapTransformation(@Nullable TransformationMethod transformationMethod) {
      // An already-wrapped method is returned as is so wrappers do not nest.
      if (transformationMethod instanceof EmojiTransformationMethod) {
        return transformationMethod;
      }
      // PasswordTransformationMethod is never wrapped
      if (transformationMethod instanceof PasswordTransformationMethod) {
        return transformationMethod;
      }

      return new EmojiTransformationMethod(transformationMethod);
    }

    @NonNull
    @Override
    InputFilter[] getFilters(@NonNull InputFilter[] filters) {
      if (!enabled) {
        return removeEmojiFilters(filters);
      } else {
        return addEmojiFilter(filters);
      }
    }

    @Override
    void setEnabled(boolean enabled) {
      // The flag must be set first, because both updates below read it.
      this.enabled = enabled;
      updateTransformationMethod();
      updateFilters();
    }

    void updateTransformationMethod() {
      final TransformationMethod transformationMethod = transformMethod(textView.getTransformationMethod());
      textView.setTransformationMethod(transformationMethod);
    }

    TransformationMethod transformMethod(TransformationMethod transformationMethod) {
      if (enabled) {
        return wrapTransformation(transformationMethod);
      } else {
        return unwrapTransformation(transformationMethod);
      }
    }

    @Override
    void setAllCaps(boolean enabled) {
      // TextView.setAllCaps(true) installs its own transformation method, so it has to be wrapped
      // again. Turning caps off needs no change.
      if (enabled) {
        updateTransformationMethod();
      }
    }

    /**
     * Stores the flag without touching the view, so calls after the bypass ends use the last
     * requested state.
     */
    void setEnabledInternal(boolean enabled) {
      this.enabled = enabled;
    }
  }

  private static class ConditionalTextViewHelper extends TextViewHelperBase {

    private final EnabledTextViewHelper delegate;

    ConditionalTextViewHelper(@NonNull TextView textView) {
      delegate = new EnabledTextViewHelper(textView);
    }

    @NonNull
    @Override
    InputFilter[] getFilters(@NonNull InputFilter[] filters) {
      if (shouldBypass()) {
        return filters;
      }

      return delegate.getFilters(filters);
    }

    @Override
    void setAllCaps(boolean enabled) {
      if (shouldBypass()) {
        return;
      }

      delegate.setAllCaps(enabled);
    }

    @Override
    void setEnabled(boolean enabled) {
      if (shouldBypass()) {
        // While bypassed, only the flag is recorded, and filters and transformation method are
        // left as they are.
        delegate.setEnabledInternal(enabled);
      } else {
        delegate.setEnabled(enabled);
      }
    }

    private boolean shouldBypass() {
      return !androidx.emoji2.text.EmojiCompat.isConfigured();
    }
  }
}
