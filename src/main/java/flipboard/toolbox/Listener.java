package flipboard.toolbox;

/**
 * Receives the messages a {@link Notifier} sends: who sent it, what happened, and any data.
 */
public interface Listener<S, M, D> {
    void onEvent(S sender, M event, D value);
}
