// Stand-in for androidx.emoji2 (see EmojiCompat.java): the mark on an emoji.
package androidx.emoji2.text;

public final class EmojiSpan {
}
