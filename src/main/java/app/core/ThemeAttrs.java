/*
 * Holds a one-element int array as a shared public constant.
 */
package app.core;

public abstract class ThemeAttrs {

    public static final int[] themeAttrs = new int[] {
            2130771968
    };
}
