package app.coroutines;

import java.util.concurrent.CancellationException;

abstract class JobCancellationsImpl {
    public static final void cancelJob(f1.a_2 context, CancellationException cause) {
        // Only looks up the job element of the context; the result is not used.
        context.a(JobKey.KEY);
    }

    public static void cancelJobDefault(f1.a_2 context, CancellationException cause, int mask, Object marker) {
        // Bit 0 of the mask means the cause was left out and defaults to null.
        if ((mask & 1) != 0) {
            cause = (CancellationException) null;
        }

        // Goes back through the public wrapper, which forwards straight to cancelJob in this
        // class.
        JobCancellations.cancelJob(context, cause);
    }
}
