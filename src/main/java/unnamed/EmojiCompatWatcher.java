/*
 * Text watcher that runs emoji processing over text added to an EmojiTextField. When the shared
 * EmojiProcessor is loaded (state 1), the changed range is processed at once. In states 0 and 3 a
 * ReprocessCallback is handed to the processor under its write lock, and any other state is
 * ignored. reprocessText is the static helper that processes a whole EditText while keeping its
 * selection.
 */
package unnamed;

import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Arrays;
import java.util.concurrent.locks.ReadWriteLock;

public final class EmojiCompatWatcher implements TextWatcher {
    public boolean enabled;
    public final EmojiTextField textView;
    public ReprocessCallback initCallback;

    public EmojiCompatWatcher(EmojiTextField textView) {
        this.textView = textView;
        this.enabled = true;
    }

    /**
     * Works only when loadState is 1 and the field is non-null and attached to a window; then it
     * processes the full text from 0 to its length.
     */
    public static void reprocessText(EditText editText, int loadState) {
        if (loadState == 1) {
            if (editText == null || !editText.isAttachedToWindow()) return;
            Editable editable = editText.getEditableText();
            // Read before processing. A negative value means that bound is absent, so only
            // non-negative bounds are restored below.
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            EmojiProcessor instance = EmojiProcessor.get();
            instance.process(editable, 0, editable == null ? 0 : editable.length());
            // Restore the selection that processing may have moved.
            if (selectionStart >= 0 && selectionEnd >= 0) {
                Selection.setSelection(editable, selectionStart, selectionEnd);
            } else if (selectionStart >= 0) {
                Selection.setSelection(editable, selectionStart);
            } else if (selectionEnd >= 0) {
                Selection.setSelection(editable, selectionEnd);
            }
        }
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Skipped in layout editor previews.
        if (this.textView.isInEditMode()) return;
        EmojiProcessor current = EmojiProcessor.instance;
        // Only edits that do not shrink the text (before <= count) on Spannable text are handled,
        // and nothing happens while no processor instance exists.
        if (this.enabled && current != null && before <= count && (charSequence instanceof Spannable)) {
            // State 2, or any value other than 0, 1 and 3, returns without work.
            int state = EmojiProcessor.get().getLoadState();
            if (state == 0 || state == 1) {
                if (state == 1) {
                    Spannable spannable = (Spannable) charSequence;
                    EmojiProcessor compat = EmojiProcessor.get();
                    // Processes just the changed range, from start to start + count.
                    compat.process(spannable, start, count + start);
                    return;
                }
            } else if (state != 3) {
                return;
            }
            // Not loaded yet: register a callback that reprocesses once loading ends.
            EmojiProcessor compat = EmojiProcessor.get();
            // Created once and reused by every later edit while loading is pending.
            if (this.initCallback == null) {
                EmojiTextField textView = this.textView;
                this.initCallback = new ReprocessCallback(textView);
            }
            ReprocessCallback callback = this.initCallback;
            Checks.requireNotNull(callback, "initCallback cannot be null");
            ReadWriteLock lock = (ReadWriteLock) compat.lock;
            // The state check and the queueing happen under the write lock as one step. If loading
            // has already ended (state 1 or 2), the callback is posted to the main handler with
            // that state instead of being queued.
            lock.writeLock().lock();
            try {
                if (compat.loadState == 1 || compat.loadState == 2) {
                    Handler handler = compat.mainHandler;
                    int localState = compat.loadState;
                    handler.post(new CallbackDispatcher(Arrays.asList(callback), localState, null));
                } else {
                    compat.initCallbacks.add(callback);
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    @Override public final void afterTextChanged(Editable editable) {}

    @Override public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
}
