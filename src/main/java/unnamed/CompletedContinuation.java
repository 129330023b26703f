/*
 * Immutable record of a finished continuation's result, together with its cancellation handler,
 * cancellation callback, idempotent-resume token and cancellation cause. Two extra entry points
 * take a bit mask in the style of default arguments: the mask constructor and copy decide, bit by
 * bit, whether each field takes the passed value or a default. equals, hashCode and toString all
 * cover the same five fields.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class CompletedContinuation {
    public final Object result;
    public final CancellationHandler cancelHandler;
    public final CancellationCallback onCancellation;
    public final Object idempotentResume;
    public final Throwable cancelCause;

    public CompletedContinuation(Object result, CancellationHandler cancelHandler, CancellationCallback onCancellation, Throwable cancelCause, int mask) {
        // Bit 2 nulls the handler, bit 4 nulls the callback and bit 0x10 nulls the cause, while
        // idempotentResume is always null here. For example, mask 6 keeps only result and
        // cancelCause.
        this(result, (mask & 2) != 0 ? null : cancelHandler, (mask & 4) != 0 ? null : onCancellation, null, (mask & 0x10) != 0 ? null : cancelCause);
    }

    /**
     * Returns a new instance and leaves state unchanged; result, onCancellation and
     * idempotentResume always come from state. A set 2 bit keeps the old handler and a set 0x10
     * bit keeps the old cause, so mask 0x12 yields a copy equal to state.
     */
    public static CompletedContinuation copy(CompletedContinuation state, CancellationHandler cancelHandler, Throwable cancelCause, int mask) {
        Object result = state.result;
        CancellationHandler newCancelHandler = (mask & 2) != 0 ? state.cancelHandler : cancelHandler;
        CancellationCallback onCancellation = state.onCancellation;
        Object idempotentResume = state.idempotentResume;
        Throwable newCancelCause = (mask & 0x10) != 0 ? state.cancelCause : cancelCause;
        return new CompletedContinuation(result, newCancelHandler, onCancellation, idempotentResume, newCancelCause);
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof CompletedContinuation)) return false;
        CompletedContinuation other = (CompletedContinuation) object;
        return Intrinsics.areEqual(this.result, other.result) &&
                Intrinsics.areEqual(this.cancelHandler, other.cancelHandler) &&
                Intrinsics.areEqual(this.onCancellation, other.onCancellation) &&
                Intrinsics.areEqual(this.idempotentResume, other.idempotentResume) &&
                Intrinsics.areEqual(this.cancelCause, other.cancelCause);
    }

    @Override
    public final int hashCode() {
        Object obj = this.result;
        // Combines the fields in declaration order with the usual factor of 31, counting null
        // fields as 0, so objects that are equal always hash alike.
        int result = (obj == null ? 0 : obj.hashCode()) * 31;
        CancellationHandler cancelHandler = this.cancelHandler;
        result = (result + (cancelHandler == null ? 0 : cancelHandler.hashCode())) * 31;
        CancellationCallback onCancellation = this.onCancellation;
        result = (result + (onCancellation == null ? 0 : onCancellation.hashCode())) * 31;
        Object idempotentResume = this.idempotentResume;
        result = (result + (idempotentResume == null ? 0 : idempotentResume.hashCode())) * 31;
        Throwable cancelCause = this.cancelCause;
        return result + (cancelCause != null ? cancelCause.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "CompletedContinuation(result=" + this.result + ", cancelHandler=" + this.cancelHandler + ", onCancellation=" + this.onCancellation + ", idempotentResume=" + this.idempotentResume + ", cancelCause=" + this.cancelCause + ")";
    }

    public CompletedContinuation(Object result, CancellationHandler cancelHandler, CancellationCallback onCancellation, Object idempotentResume, Throwable cancelCause) {
        this.result = result;
        this.cancelHandler = cancelHandler;
        this.onCancellation = onCancellation;
        this.idempotentResume = idempotentResume;
        this.cancelCause = cancelCause;
    }
}
