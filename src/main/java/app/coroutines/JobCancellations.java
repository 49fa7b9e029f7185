package app.coroutines;

import java.util.concurrent.CancellationException;

public abstract class JobCancellations {
    /**
     * Both entry points only forward to JobCancellationsImpl; this class holds no logic itself.
     */
    public static final void cancelJob(f1.a_2 context, CancellationException cause) {
        JobCancellationsImpl.cancelJob(context, cause);
    }

    public static void cancelJobDefault(f1.a_2 context, CancellationException cause, int mask, Object marker) {
        JobCancellationsImpl.cancelJobDefault(context, cause, mask, marker);
    }
}
