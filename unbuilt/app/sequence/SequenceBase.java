/*
 * Abstract class that declares nothing beyond what it inherits.
 */
package app.sequence;

public abstract class SequenceBase extends android.support.v4.media.session.a_2 {
}
