package de.torralix.fleetbutler.helper

import android.text.Spannable

/**
 * What to span and how, for [spanWith].
 */
class SpanSpec {
    var what: Any? = null
    var flags: Int = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
}

/**
 * Spans the first occurrence of target; does nothing if target doesn't occur.
 */
fun Spannable.spanWith(target: String, apply: SpanSpec.() -> Unit) {
    val start = indexOf(target)
    if (start < 0) return
    val spec = SpanSpec().apply(apply)
    setSpan(spec.what, start, start + target.length, spec.flags)
}
