package flipboard.toolbox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for objects that tell their listeners about changes. Listeners may be added,
 * removed and notified from any thread; a listener added twice is kept once.
 */
public class Notifier<S, M, D> {
    private final CopyOnWriteArrayList<Listener<S, M, D>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener<S, M, D> listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener<S, M, D> listener) {
        listeners.remove(listener);
    }

    /** Calls every listener with this object as the sender, on the calling thread. */
    @SuppressWarnings("unchecked")
    public void notifyObservers(M message, D data) {
        for (Listener<S, M, D> listener : listeners) {
            listener.onEvent((S) this, message, data);
        }
    }

    public List<Listener<S, M, D>> observers() {
        return listeners;
    }
}
