/*
 * Holds a static one-element int array named for theme attributes.
 */
package app.theme;

public abstract class ThemeAttrs {
  public static final int[] themeAttrs = {
      2130969022
  };
}
