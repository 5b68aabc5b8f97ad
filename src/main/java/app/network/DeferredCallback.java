package app.network;

/**
 * Runnable that performs the action held by its owner when run.
 */
public final class DeferredCallback implements Runnable {
    public final PendingAction owner;

    public DeferredCallback(PendingAction owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
         // The action is read from the owner at run time, so a replaced action is the one
         // performed.
         owner.action.perform();
    }
}
