/*
 * Abstract class that adds no members to RegexBase.
 */
package app.regex;

public abstract class AbstractMatchCollection extends RegexBase {}
