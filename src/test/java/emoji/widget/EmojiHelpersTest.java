/*
 * Checks the emoji widget helpers on Robolectric EditText and TextView objects. Each test hands a
 * helper a key listener, input connection, filter array or transformation and asserts what comes
 * back. It then counts EmojiSpan marks in the text to see whether emoji processing ran.
 */
package emoji.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.method.QwertyKeyListener;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TextKeyListener;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmojiHelpersTest {
    /**
     * One surrogate pair, two chars forming a single code point, so each copy should gain one
     * EmojiSpan.
     */
    private static final String SMILE = "\uD83D\uDE00";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void configureEmojiCompat() {
        // Runs before each test so the helpers find EmojiCompat set up.
        EmojiCompat.init();
    }

    @Test
    public void theEditTextHelperWrapsOnceAndMarksEmojiWhileEnabled() {
        EditText editText = new EditText(context);
        EmojiEditTextHelper helper = new EmojiEditTextHelper(editText, true);

        KeyListener qwerty = QwertyKeyListener.getInstance(false, TextKeyListener.Capitalize.NONE);
        KeyListener wrapped = helper.getKeyListener(qwerty);
        assertTrue(wrapped instanceof EmojiKeyListener);
        // Wrapping happens once: a listener that is already an EmojiKeyListener comes back as is,
        // a DigitsKeyListener is left unwrapped, and null stays null.
        assertSame(wrapped, helper.getKeyListener(wrapped));
        DigitsKeyListener digits = DigitsKeyListener.getInstance();
        assertSame(digits, helper.getKeyListener(digits));
        assertNull(helper.getKeyListener(null));

        InputConnection connection = new BaseInputConnection(editText, true);
        InputConnection emojiConnection = helper.onCreateInputConnection(connection, new EditorInfo());
        assertTrue(emojiConnection instanceof EmojiInputConnection);
        // The input connection follows the same rule: it is wrapped once, and null in gives null
        // out.
        assertSame(emojiConnection, helper.onCreateInputConnection(emojiConnection, new EditorInfo()));
        assertNull(helper.onCreateInputConnection(null, new EditorInfo()));

        // The emoji set with the text and the appended copy give 2 spans. The copy appended while
        // disabled gets none, and re-enabling processes the text again, giving 3.
        editText.setText("a" + SMILE);
        editText.getText().append(SMILE);
        assertEquals(2, emoji(editText.getText()));
        helper.setEnabled(false);
        editText.getText().append(SMILE);
        assertEquals(2, emoji(editText.getText()));
        helper.setEnabled(true);
        assertEquals(3, emoji(editText.getText()));
    }

    @Test
    public void theTextViewHelperAddsAndRemovesItsFilterAndTransformation() {
        TextView textView = new TextView(context);
        EmojiTextViewHelper helper = new EmojiTextViewHelper(textView, true);
        InputFilter[] filters = helper.getFilters(new InputFilter[0]);
        assertEquals(1, filters.length);
        assertTrue(filters[0] instanceof EmojiInputFilter);
        // An array that already holds the emoji filter comes back unchanged rather than gaining a
        // second one.
        assertSame(filters, helper.getFilters(filters));

        textView.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        // setAllCaps wraps the current SingleLineTransformationMethod in an
        // EmojiTransformationMethod.
        helper.setAllCaps(true);
        assertTrue(textView.getTransformationMethod() instanceof EmojiTransformationMethod);
        // The filters go on before setText so that the emoji filter marks the new text.
        textView.setFilters(filters);
        textView.setText("b" + SMILE);
        assertEquals(1, emoji((Spanned) textView.getText()));

        helper.setEnabled(false);
        // Disabling unwraps back to the original transformation and strips the emoji filter,
        // leaving an empty array.
        assertSame(SingleLineTransformationMethod.getInstance(), textView.getTransformationMethod());
        assertArrayEquals(new InputFilter[0], textView.getFilters());

        textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        helper.setEnabled(true);
        // A transformation set while the helper is disabled stays unwrapped when it is enabled
        // again.
        assertSame(PasswordTransformationMethod.getInstance(), textView.getTransformationMethod());
    }

    @Test
    public void aDisabledTextViewHelperBypassesUntilEmojiCompatIsConfigured() {
        // Clearing the static instance makes EmojiCompat look unconfigured to the helper.
        ReflectionHelpers.setStaticField(EmojiCompat.class, "instance", null);
        TextView textView = new TextView(context);
        EmojiTextViewHelper helper = new EmojiTextViewHelper(textView, false);
        InputFilter[] none = new InputFilter[0];
        assertSame(none, helper.getFilters(none));

        EmojiCompat.init();
        // The same disabled helper now adds the filter, so it checks EmojiCompat again on a later
        // call.
        assertEquals(1, helper.getFilters(none).length);
    }

    private static int emoji(Spanned text) {
        return text.getSpans(0, text.length(), EmojiSpan.class).length;
    }
}
