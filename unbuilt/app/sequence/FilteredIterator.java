/*
 * Lazily walks a source iterator in one of two modes. Mode 0 serves a FilteringSequence and yields
 * each item whose predicate result equals sendWhen. Mode 1 serves a TakeWhileSequence and yields
 * items until the predicate first rejects one. hasNext and next both compute the next item only
 * when state is -1, so repeated hasNext calls do not skip elements. remove always throws.
 */
package app.sequence;

import app.markers.MutableIteratorMarker;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteredIterator implements Iterator, MutableIteratorMarker {
  public final Iterator iterator;
  public final int mode;
  public final Sequence source;
  /**
   * -1 means not yet computed, 0 means exhausted and 1 means value holds the next item.
   */
  public int state;
  public Object value;

  public FilteredIterator(FilteringSequence source) {
    this.mode = 0;
    this.source = source;
    this.iterator = source.sequence.iterator();
    this.state = -1;
  }

  public FilteredIterator(TakeWhileSequence source) {
    this.mode = 1;
    this.source = source;
    this.iterator = ((Sequence)source.sequence).iterator();
    this.state = -1;
  }

  @Override
  public final boolean hasNext() {
    int mode = this.mode;
    switch (mode) {
      case 0:
        if (this.state == -1) {
          this.advanceMatching();
        }
        break;
    }
    // In mode 0 the matching step has already set state to 0 or 1, so this branch only runs the
    // take-while step in mode 1.
    if (this.state == -1) {
      this.advanceNonMatching();
    }
    int nextState = this.state;
    return nextState == 1;
  }

  @Override
  public final Object next() {
    int mode = this.mode;
    switch (mode) {
      case 0:
        if (this.state == -1) {
          this.advanceMatching();
        }
        break;
    }

    if (this.state == -1) {
      this.advanceNonMatching();
    }

    int nextState = this.state;
    // Exhaustion raises NoSuchElementException instead of returning a stale value.
    if (nextState == 0) {
      throw new NoSuchElementException();
    }
    Object result = this.value;
    // The value is cleared and state reset to -1 so the next call fetches a fresh item.
    this.value = null;
    this.state = -1;
    return result;
  }

  @Override public final void remove() {
    int mode = this.mode;
    switch (mode) {
      case 0:
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }

  public void advanceMatching() {
    while (true) {
      if (!this.iterator.hasNext()) {
        this.state = 0;
        return;
      }
      final Object item = this.iterator.next();
      
      FilteringSequence eqItem = (FilteringSequence) this.source;
        // The test compares against sendWhen, so the same predicate can keep or drop matches; with
        // predicate "is even", sendWhen false, over 1, 2, 3 it yields 1 and 3.
        if (((Boolean) eqItem.predicate.invoke(item)).booleanValue() == eqItem.sendWhen) {
        this.value = item;
        this.state = 1;
        return;
      }
    }
  }

  // Takes a single element; the sequence ends at the first one the predicate rejects.
  public void advanceNonMatching() {
    if (this.iterator.hasNext()) {
      final Object item = this.iterator.next();
    
      if (((Boolean) ((TakeWhileSequence) this.source).predicate.invoke(item)).booleanValue()) {
        this.state = 1;
        this.value = item;
        return;
      }
    }
    // State 0 is never reset, so after predicate "less than 3" rejects 5 in 1, 2, 5, 1, the
    // trailing 1 is never returned.
    this.state = 0;
  }
}
