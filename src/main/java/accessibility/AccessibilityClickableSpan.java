package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilityClickableSpan extends ClickableSpan {
    private final int actionId;
    private final AccessibilityDelegate callback;
    private final int spanId;

    public AccessibilityClickableSpan(int spanId, AccessibilityDelegate accessibilityDelegate, int actionId) {
        this.spanId = spanId;
        this.callback = accessibilityDelegate;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View view) {
        // The span id travels in the bundle under ACCESSIBILITY_CLICKABLE_SPAN_ID, so the delegate
        // can tell which span was clicked.
        Bundle bundle = new Bundle();
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.callback.performAction(this.actionId, bundle);
    }
}
