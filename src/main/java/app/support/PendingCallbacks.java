/*
 * Collects callbacks and runs them under a lock: runPending sets completed, invokes each queued
 * callback in list order, then empties the list. The executor is only null-checked.
 */
package app.support;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PendingCallbacks {
    public final ArrayList<Function0<?>> callbacks;
    public boolean completed;

    public final Object lock;

    public PendingCallbacks(Executor executor, Function0<Unit> action) {
        checks.NullChecks.checkParameterNotNull("executor", executor);
        this.lock = new Object();
        this.callbacks = new ArrayList<>();
    }

    /**
     * If a callback throws, the loop stops and the list keeps all its entries, while completed is
     * already true.
     */
    public final void runPending() {
        synchronized (this.lock) {
            this.completed = true;
            Iterator<Function0<?>> it = this.callbacks.iterator();
            while (it.hasNext()) {
                Function0<?> next = it.next();
                next.invoke();
            }
            this.callbacks.clear();
        }
    }
}
