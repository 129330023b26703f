package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An edit field whose text is run through emoji processing.
 */
public class EmojiTextField extends EditText {
    public EmojiTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
