package app.support;

import java.util.ArrayList;
import java.util.Iterator;

public final class PendingCallbacks {
    public final ArrayList<hd.a_2> callbacks;
    public boolean completed;

    public final Object lock;

    public PendingCallbacks(ReportExecutor executor, ReportAction action) {
        sc.a_2.j("executor", executor);
        this.lock = new Object();
        this.callbacks = new ArrayList<>();
    }

    /**
     * Marks completion and invokes each queued callback while holding the lock. The list is then
     * emptied so no callback runs twice.
     */
    public final void runPending() {
        synchronized (this.lock) {
            this.completed = true;
            Iterator<hd.a_2> it = this.callbacks.iterator();
            while (it.hasNext()) {
                hd.a_2 next = it.next();
                next.invoke();
            }
            this.callbacks.clear();
        }
    }
}
