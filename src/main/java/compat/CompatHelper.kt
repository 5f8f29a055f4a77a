/*
 * Adapts either an edit text or a flow source, keeping only the part that its constructor sets. An
 * edit text gets an EmojiWatcher installed and kept; a source is kept so that collect can forward
 * to it.
 */
package compat

import android.text.TextWatcher

import emoji.EmojiWatcher
import flow.FlowSink
import flow.FlowSource
import widget.EditTextView

/**
 * Built around an edit text, it attaches the text's [EmojiWatcher]; built around a source, collecting
 * it passes that source's values on.
 */
class CompatHelper : FlowSource {
    @JvmField val watcher: TextWatcher?
    @JvmField val source: FlowSource?

    constructor(editText: EditTextView) {
        val emojiWatcher = EmojiWatcher(editText)
        // The watcher is attached before it is stored, so it sees every text change made after
        // construction.
        editText.addTextChangedListener(emojiWatcher)
        watcher = emojiWatcher
        source = null
    }

    constructor(source: FlowSource) {
        watcher = null
        this.source = source
    }

    override suspend fun collect(collector: FlowSink) {
        // Only the source constructor sets source, so collecting a helper built from an edit text
        // throws NullPointerException here.
        source!!.collect(collector)
    }
}
