/*
 * Single-method callback that passes an implementer one int through onValue.
 */
package app.resources2;

public interface ValueListener {
    void onValue(int id);
}
