package app.model2;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls its target's onTick on the main looper every interval, from scheduleTicks until stop.
 */
public class RepeatingTimer {

    public interface TimerTarget {
        void onTick();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TimerTarget target;
    private final long intervalMs;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            handler.postDelayed(this, intervalMs);
            target.onTick();
        }
    };

    private RepeatingTimer(TimerTarget target, long intervalMs) {
        this.target = target;
        this.intervalMs = intervalMs;
    }

    /**
     * Creates a timer for the target; it does not tick until scheduleTicks is called.
     */
    public static RepeatingTimer start(TimerTarget target, long intervalMs) {
        return new RepeatingTimer(target, intervalMs);
    }

    public boolean isRunning() {
        return running;
    }

    public void scheduleTicks() {
        if (running) return;
        running = true;
        handler.postDelayed(tick, intervalMs);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
