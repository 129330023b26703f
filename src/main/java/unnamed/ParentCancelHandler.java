/*
 * Completion node that links a job with a CancellableChild. childCancelled forwards the cause to
 * the job's cancelForChild, and cancelParent hands the job to the child through parentCancelled.
 */
package unnamed;

public final class ParentCancelHandler extends CompletionNode implements ChildLink {
    public final CancellableChild parent;

    public ParentCancelHandler(CancellableChild parent) {
        this.parent = parent;
    }

    @Override
    public final boolean childCancelled(Throwable th) {
        return this.getJob().cancelForChild(th);
    }

    @Override
    public final boolean handlesCancellation() {
        return true;
    }

    @Override
    public final void cancelParent(Throwable th) {
        this.parent.parentCancelled(this.getJob());
    }
}
