/*
 * Holds the input, bounds and next-match function that RegexMatchIterator reads; each iterator()
 * call creates a new iterator.
 */
package app.regex

import app.sequence.Sequence

internal class RegexMatchSequence(
    val input: CharSequence,
    val start: Int,
    val end: Int,
    val nextFunction: (MatchResult, Int) -> MatchResult?
) : Sequence<MatchResult> {

    override fun iterator(): Iterator<MatchResult> = RegexMatchIterator(this)
}
