/*
 * A Sequence that can also report a parent Sequence through parent().
 */
package app.sequence;

public interface ParentSequence extends Sequence {
  Sequence parent();
}
