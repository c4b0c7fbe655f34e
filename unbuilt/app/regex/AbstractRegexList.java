/*
 * Abstract class that adds no members to AbstractMatchCollection.
 */
package app.regex;

public abstract class AbstractRegexList extends AbstractMatchCollection {}
