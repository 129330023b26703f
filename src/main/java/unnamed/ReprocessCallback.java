package unnamed;

import java.lang.ref.WeakReference;

/**
 * Reprocesses a field's text once emoji loading ends. The field is held weakly, so a callback
 * queued with the engine does not keep the view alive.
 */
public final class ReprocessCallback {
    public final WeakReference<EmojiTextField> field;

    public ReprocessCallback(EmojiTextField field) {
        this.field = new WeakReference<>(field);
    }

    public void onLoadState(int loadState) {
        EmojiCompatWatcher.reprocessText(this.field.get(), loadState);
    }
}
