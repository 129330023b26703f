package unnamed;

import kotlin.coroutines.Continuation;

/** The continuation a store's update resumes with its result. */
public interface ResumeCallback extends Continuation<Object> {
}
