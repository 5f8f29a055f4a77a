/*
 * Marks emoji in edit text. EmojiWatcher is notified of each change and, depending on the shared
 * EmojiRegistry's load state, either marks the changed range or hands one reusable callback to the
 * registry. The static process method does the marking for both paths. EmojiKeyWrapper forwards
 * every KeyListener call to the listener it wraps.
 */
package emoji

import android.text.Annotation
import android.text.Editable
import android.text.Spannable
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.KeyListener
import android.widget.EditText
import android.widget.TextView

import emojicompat.EmojiRegistry

class EmojiKeyWrapper(@JvmField val listener: KeyListener) : KeyListener by listener

class EmojiViewHelper(@JvmField val view: TextView)

/**
 * While enabled, typed text is processed once the registry has loaded; while it is loading, the
 * init callback waits in the registry and processes the whole text when loading ends.
 */
class EmojiWatcher(@JvmField val editText: EditText) : TextWatcher {
    /**
     * While false, changes made in the meantime stay unmarked until something processes the whole
     * text again.
     */
    @JvmField var enabled = true
    @JvmField var initCallback: Runnable? = null

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (!enabled) {
            return
        }
        val registry = EmojiRegistry.getInstance()
        if (registry.getLoadState() == EmojiRegistry.LOADED) {
            // Only the inserted range, start to start + count, is scanned. The cast assumes the
            // edited text is Spannable.
            process(s as Spannable, start, start + count)
        } else {
            // The callback is created once and kept, so repeated edits while loading register the
            // same Runnable, and the registry's set holds it only once.
            val callback = initCallback ?: Runnable { processOnEnable(editText, registry.getLoadState()) }
            initCallback = callback
            registry.register(callback)
        }
    }

    override fun afterTextChanged(s: Editable) {}

    companion object {
        @JvmStatic
        fun processOnEnable(editText: EditText, loadState: Int) {
            if (loadState == EmojiRegistry.LOADED) {
                // Run from EmojiRegistry.onLoaded, this sees LOADED, because onLoaded sets the
                // state before running callbacks; any other state does nothing.
                process(editText.text, 0, editText.length())
            }
        }

        /**
         * Marks each supplementary symbol (an emoji such as U+1F600) that has no mark yet with an
         * "emoji" [Annotation] span.
         */
        @JvmStatic
        fun process(text: Spannable, start: Int, end: Int) {
            var i = start
            while (i < end) {
                val codePoint = Character.codePointAt(text, i)
                val next = i + Character.charCount(codePoint)
                // next - i is 2 only for a code point made of two chars, so a letter such as "a"
                // advances by 1 and is skipped. An Annotation already spanning the symbol keeps it
                // from being marked twice.
                if (next - i == 2 && Character.getType(codePoint) == Character.OTHER_SYMBOL.toInt() &&
                    text.getSpans(i, next, Annotation::class.java).isEmpty()
                ) {
                    text.setSpan(Annotation("emoji", ""), i, next, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                i = next
            }
        }
    }
}
