/*
 * Collects back-press dispatchers in a plain list that a static helper appends to.
 */
package app.support;

import androidx.activity.OnBackPressedDispatcher;

import java.util.ArrayList;
import java.util.List;

/** Holds the back dispatchers registered with it. */
public class BackInvokerHost {
    public final List<OnBackPressedDispatcher> backDispatchers = new ArrayList<>();

    /**
     * The helper appends without checking, so the same dispatcher can be added twice.
     */
    public static void _access$addObserverForBackInvoker(BackInvokerHost host, OnBackPressedDispatcher dispatcher) {
        host.backDispatchers.add(dispatcher);
    }
}
