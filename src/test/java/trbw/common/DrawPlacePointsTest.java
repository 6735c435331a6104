package trbw.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import trbw.note_2b16.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawPlacePointsTest {

    @Test
    public void targetNorthOfTheFirePositionIsDrawnAboveIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawPlacePoints plan = new DrawPlacePoints(activity, null);
        plan.owner = activity;
        plan.drawMode = 1;
        plan.targetNumbers = list("12");
        plan.targetXs = list("12000");
        plan.targetYs = list("10000");
        plan.pointLabels = list(activity.getString(R.string.FP_1));
        plan.pointXs = list("10000");
        plan.pointYs = list("10000");
        plan.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        plan.draw(new Canvas(bitmap));
        // marks of 30 px leave 60 px each side: 2000 m take the 80 px between, centred
        assertEquals(Color.RED, bitmap.getPixel(100, 60));
        assertEquals(Color.BLACK, bitmap.getPixel(100, 140));
        assertEquals(0, bitmap.getPixel(140, 100));
    }

    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
