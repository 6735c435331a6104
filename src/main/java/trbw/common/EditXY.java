package trbw.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import geo.convert.AutoAdvanceWatcher;

/**
 * A coordinate field that hands the focus on once it holds a whole coordinate.
 */
public class EditXY extends EditText {

    public EditXY(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Moves the focus to next once the text is len characters long. */
    public void setNextField(int len, EditText next) {
        addTextChangedListener(new AutoAdvanceWatcher(this, next, len));
    }
}
