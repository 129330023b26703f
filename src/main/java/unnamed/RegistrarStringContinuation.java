package unnamed;

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApiRegistrar;
import kotlin.coroutines.Continuation;

public final class RegistrarStringContinuation extends Continuation2 {
    public Object result;
    public int label;
    public final SharedPreferencesAsyncApiRegistrar registrar;

    public RegistrarStringContinuation(SharedPreferencesAsyncApiRegistrar sharedPreferencesAsyncApiRegistrar, Continuation continuation) {
        super(continuation);
        this.registrar = sharedPreferencesAsyncApiRegistrar;
    }

    /**
     * Stores the result and flags label's top bit as a resumption. getString is re-entered with
     * null arguments, since this frame carries the state.
     */
    @Override // unnamed.Continuation2
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.registrar.getString(null, null, this);
    }
}
