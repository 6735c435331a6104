/*
 * Item decoration that gives every RecyclerView item the same fixed pixel insets, set once in the
 * constructor.
 */
package decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing around each item of a RecyclerView, in pixels.
 */
public class ItemSpacing extends RecyclerView.ItemDecoration {
    private final int left, top, right, bottom;

    public ItemSpacing(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every position gets the same four offsets, so adjacent items in a vertical list sit
        // bottom plus top pixels apart.
        outRect.set(left, top, right, bottom);
    }
}
