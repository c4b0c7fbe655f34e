/*
 * Shared empty sequence. Its iterator is the shared EmptyIterator, and its parent is the same
 * EmptySequence instance.
 */
package app.sequence;

import app.collections.EmptyIterator;

import java.util.Iterator;

public final class EmptySequence implements Sequence,ParentSequence {
  public static final EmptySequence EMPTY = new EmptySequence();

  @Override
  public final Iterator iterator() {
    return EmptyIterator.INSTANCE;
  }

  @Override public final Sequence parent() { return EmptySequence.EMPTY; }
}
