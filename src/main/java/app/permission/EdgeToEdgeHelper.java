/*
 * Makes an activity draw behind the system bars and pads its top bar so its content stays clear of
 * the status bar.
 */
package app.permission;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import app.resources2.ViewIds;

public abstract class EdgeToEdgeHelper {

    /**
     * Only the left, top and right sizes of the bars are used, and the bottom is set to 0, so the
     * bar never reserves room for the navigation bar. The insets are returned unchanged so other
     * views can still use them.
     */
    private static WindowInsetsCompat applyPadding(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        view.setPadding(
                bars.left,
                bars.top,
                bars.right,
                0
        );
        return insets;
    }

    public static void setupEdgeToEdge(Activity activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);

        View topBar = activity.findViewById(ViewIds.actionbar);

        ViewCompat.setOnApplyWindowInsetsListener(topBar, (v, insets) -> {
            return applyPadding(v, insets);
        });

        // Asks for an insets pass right away, so the padding is applied without waiting for a
        // later layout change.
        ViewCompat.requestApplyInsets(topBar);
    }
}
