/*
 * Builds a long-duration toast from the message_toast layout, with the given text in its
 * toast_text view and a background colour picked by kind. The toast is made once in the
 * constructor, and show displays it.
 */
package geo.convert;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import trbw.note_2b16.R;

/**
 * A toast with the app's own look: kind 3 is a warning (red), other kinds report success (green).
 */
public class MessageToast {
    private final Toast toast;

    public MessageToast(Context context, ViewGroup root, String text, int kind) {
        // The root only supplies layout parameters during inflation; with attachToRoot false the
        // view is not added to it.
        View view = LayoutInflater.from(context).inflate(R.layout.message_toast, root, false);
        view.setBackgroundColor(kind == 3 ? Color.rgb(183, 28, 28) : Color.rgb(46, 125, 50));
        ((TextView) view.findViewById(R.id.toast_text)).setText(text);
        toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
    }

    public void show() {
        toast.show();
    }
}
