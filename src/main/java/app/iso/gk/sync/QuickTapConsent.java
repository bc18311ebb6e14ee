/*
 * Answers a consent request once: the first decide call wins, and later calls return without
 * effect, even when they come from other threads.
 */
package app.iso.gk.sync;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Decides a Quick Tap consent request exactly once. */
public final class QuickTapConsent {
    private final BooleanSupplier authorized;
    private final Consumer<Boolean> answer;
    private final AtomicBoolean decided = new AtomicBoolean();

    public QuickTapConsent(BooleanSupplier authorized, Consumer<Boolean> answer) {
        this.authorized = authorized;
        this.answer = answer;
    }

    public void decide(boolean requestedAcceptance) {
        // compareAndSet lets only one caller flip the flag, so answer runs at most once.
        if (!decided.compareAndSet(false, true)) return;
        boolean accepted = false;
        // A declined request never consults the supplier, and a RuntimeException from the check
        // counts as refusal.
        if (requestedAcceptance) {
            try {
                accepted = authorized.getAsBoolean();
            } catch (RuntimeException denied) {
                accepted = false;
            }
        }
        answer.accept(accepted);
    }
}
