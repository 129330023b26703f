/*
 * A suspend block with two modes, fixed by kind when the object is built. Kind 0 writes a double
 * into the holder's SharedPreferences as a string with a fixed prefix and returns whether the
 * commit succeeded. Kind 1 sets the double under a typed key in a PreferenceStore that arrives as
 * the receiver. invoke always builds a fresh copy through create and runs it at once, so each call
 * works on its own state.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

import android.content.SharedPreferences;

public final class DoublePreferenceWriter extends SuspendLambda implements BooleanAction {
    public final int kind;
    public final double value;
    public Object target;
    public final Object key;

    /**
     * Builds a kind 0 instance whose target is the holder whose preferences are written.
     */
    public DoublePreferenceWriter(double value, FileSourceHolder holder, String key, Continuation completion) {
        super(2, completion);
        this.kind = 0;
        this.value = value;
        this.target = holder;
        this.key = key;
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                // Kind 0 returns the Boolean from the commit, while kind 1 runs for its effect and
                // returns Unit.
                return ((DoublePreferenceWriter) create((Continuation) completion, (CoroutineScope) receiver)).invokeSuspend(unit);
            default:
                ((DoublePreferenceWriter) create((Continuation) completion, (PreferenceStore) receiver)).invokeSuspend(unit);
                return unit;
        }
    }

    @Override
    public final Continuation create(Continuation completion, Object value) {
        switch (this.kind) {
            case 0:
                FileSourceHolder holder = (FileSourceHolder) this.target;
                String name = (String) this.key;
                return new DoublePreferenceWriter(this.value, holder, name, completion);
            default:
                // Kind 1 copies the key and value and takes the receiver as its target, which is
                // the store to write.
                DoublePreferenceWriter doublePreferenceWriter = new DoublePreferenceWriter((PreferenceKey) this.key, this.value, completion);
                doublePreferenceWriter.target = value;
                return doublePreferenceWriter;
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int kind = this.kind;
        final double value = this.value;
        final Object key = this.key;
        switch (kind) {
            case 0:
                ResultKt.throwOnFailure(result);
                // For example, 2.5 becomes "2.5", so the stored string is the fixed prefix
                // followed by "2.5".
                String stringValue = String.valueOf(value);
                SharedPreferences sharedPreferences = ((FileSourceHolder) this.target).preferences;
                // preferences must be initialized before this block runs; if not, the
                // uninitialized-property error is thrown and nothing is written.
                if (sharedPreferences == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("preferences");
                    throw null;
                }
                // commit writes synchronously, and its success flag is returned as the block's
                // result.
                return Boolean.valueOf(sharedPreferences.edit().putString((String) key, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu" + stringValue).commit());
            default:
                PreferenceStore preferenceStore = (PreferenceStore) this.target;
                ResultKt.throwOnFailure(result);
                preferenceStore.set((PreferenceKey) key, value);
                return Unit.INSTANCE;
        }
    }

    /**
     * Kind 1 constructor; target stays unset until create assigns the receiver to it.
     */
    public DoublePreferenceWriter(PreferenceKey key, double value, Continuation completion) {
        super(2, completion);
        this.kind = 1;
        this.key = key;
        this.value = value;
    }
}
