package app.support;

import java.util.ArrayList;
import java.util.List;

/** Holds the back dispatchers registered with it. */
public class BackInvokerHost {
    public final List<BackDispatcher> backDispatchers = new ArrayList<>();

    public static void _access$addObserverForBackInvoker(BackInvokerHost host, BackDispatcher dispatcher) {
        host.backDispatchers.add(dispatcher);
    }
}
