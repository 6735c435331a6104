/*
 * Robolectric test that opens the main activity, then the activity from MainActivity.SCREENS whose
 * simple name equals the screen property, lets it settle, renders its decor view to a PNG under
 * target and prints every visible non-empty text depth-first.
 */
package caltaro.anote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would: MainActivity, then the screen named by -Dscreen=Name through
 * its entry. Writes target/Name.png and prints the texts on screen. Run it with
 * mvn -q test -Dtest=AppStart -Dscreen=Name
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "MainActivity");
        Activity shown = StartFromMain.main(true);
        // Every entry is checked, so with duplicate simple names the last match is shown; with no
        // match, shown stays the main activity.
        for (Class<?> entry : MainActivity.SCREENS) {
            if (entry.getSimpleName().equals(screen)) shown = StartFromMain.open(entry.asSubclass(Activity.class));
        }
        // The default "MainActivity" passes here without a loop match, because shown already is
        // that activity.
        if (!shown.getClass().getSimpleName().equals(screen)) throw new IllegalArgumentException("no entry for " + screen);
        StartFromMain.settle();
        View root = shown.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of 0, so a root that was never measured
        // still yields a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen + " (" + shown.getTitle() + ") written to " + png);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
