/*
 * Presents the groups of a regex Matcher as a read-only list. Index 0 is the whole match and later
 * indexes are the capture groups. Searches go through the inherited implementations but only for
 * String arguments; any other type is reported as absent.
 */
package app.regex;

import app.matching.MatcherHolder;

import app.collections.AbstractList;

import java.util.regex.Matcher;

public final class MatcherGroupList extends AbstractList {
  public final MatcherHolder matcherHolder;

  public MatcherGroupList(MatcherHolder matcherHolder) {
    super();
    this.matcherHolder = matcherHolder;
  }

  @Override
  public final boolean contains(Object element) {
    if (element instanceof String) {
      return super.contains((String)element);
    }
    return false;
  }

 
  
  @Override
  public final int getSize() {
    // groupCount excludes group 0, hence the +1; pattern "(a)(b)?" gives a size of 3.
    return ((Matcher)this.matcherHolder.matcher).groupCount() + 1;
  }

  @Override 
  public final Object get(int index) {
    Matcher matcher = ((Matcher)matcherHolder.matcher);
    
    String result = matcher.group(index);
    // A group that did not take part in the match comes back as "", not null; "(a)(b)?" matched
    // against "a" gives "" at index 2.
    return result != null ? result : "";
  }
  @Override
  public final int indexOf(Object element) {
    if (element instanceof String) {
      return super.indexOf((String)element);
    }
    return -1;
  }

  @Override public final int lastIndexOf(Object element) {
    if (element instanceof String) {
      return super.lastIndexOf((String)element);
    }
    return -1;
  }
}
