package app.network;

/**
 * Holds the action that a DeferredCallback performs when it runs; the action may be replaced
 * until then.
 */
public final class PendingAction {
    public interface Action {
        void perform();
    }

    /**
     * Read when the callback runs, so the last assigned action is the one performed.
     */
    public Action action;

    public PendingAction(Action action) {
        this.action = action;
    }
}
