/*
 * Holds a single reassignable static int, navigation_list, in an abstract class that cannot be
 * instantiated directly.
 */
package app.resources2;

public abstract class ListLayoutIds {
    public static int navigation_list = 2130903040;
}
