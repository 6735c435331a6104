package trbw.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import trbw.note_2b16.R;

/**
 * The plan of the target fire screen, scaled to fit: the target with its number, the KNP and the
 * fire position with their labels, the ON direction and the two ranges from the fire position, and
 * the front line. Coordinates are strings of X (north, up) and Y (east, right) in metres; entries
 * that are no numbers are left out.
 */
public class DrawPlacePoints extends View {
    public Activity owner;
    /** PrefColor theme: 0 tinted, 1 transparent */
    public int drawMode;
    /** ON in large divisions, -1 when there is none */
    public int firePhase = -1;
    public int azimuthDivisions = 60;
    /** kind of plan; the screen sets 1, the only kind there is */
    public int drawType = 1;
    /** the two ranges, m, drawn round the fire position in red and magenta as the maps show them */
    public int range1, range2;
    /** size of the marks, px */
    public int markSize = 30;
    public ArrayList<String> targetNumbers, targetXs, targetYs;
    /** the KNP and the fire position, the latter labelled R.string.FP_1 */
    public ArrayList<String> pointLabels, pointXs, pointYs;
    /** the front line */
    public ArrayList<String> lineXs, lineYs;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double midX, midY, scale;

    public DrawPlacePoints(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawMode == 0) canvas.drawColor(Color.argb(120, 180, 180, 120));
        int ink = drawMode == 0 ? Color.BLUE : Color.BLACK;
        double[] box = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        fit(box, targetXs, targetYs);
        fit(box, pointXs, pointYs);
        fit(box, lineXs, lineYs);
        if (box[0] > box[1]) return;
        float margin = 2 * markSize;
        midX = (box[0] + box[1]) / 2;
        midY = (box[2] + box[3]) / 2;
        scale = Math.min((getWidth() - 2 * margin) / Math.max(box[3] - box[2], 100),
                (getHeight() - 2 * margin) / Math.max(box[1] - box[0], 100));
        paint.setTextSize(markSize * 0.8f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ink);
        paint.setStrokeWidth(6);
        Path line = new Path();
        for (int i = 0; i < size(lineXs, lineYs); i++) {
            double x = number(lineXs, i), y = number(lineYs, i);
            if (Double.isNaN(x) || Double.isNaN(y)) continue;
            if (line.isEmpty()) line.moveTo(sx(y), sy(x));
            else line.lineTo(sx(y), sy(x));
        }
        canvas.drawPath(line, paint);
        paint.setStrokeWidth(3);

        String fpLabel = owner.getString(R.string.FP_1);
        for (int i = 0; i < size(pointXs, pointYs); i++) {
            double x = number(pointXs, i), y = number(pointYs, i);
            if (Double.isNaN(x) || Double.isNaN(y) || !fpLabel.equals(text(pointLabels, i))) continue;
            if (firePhase >= 0) {
                double a = 2 * Math.PI * firePhase / azimuthDivisions;
                float reach = getWidth() + getHeight();
                paint.setColor(ink);
                canvas.drawLine(sx(y), sy(x), sx(y) + (float) (reach * Math.sin(a)),
                        sy(x) - (float) (reach * Math.cos(a)), paint);
            }
            paint.setColor(Color.RED);
            canvas.drawCircle(sx(y), sy(x), (float) (range1 * scale), paint);
            paint.setColor(Color.MAGENTA);
            canvas.drawCircle(sx(y), sy(x), (float) (range2 * scale), paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ink);
        for (int i = 0; i < size(pointXs, pointYs); i++) {
            double x = number(pointXs, i), y = number(pointYs, i);
            if (Double.isNaN(x) || Double.isNaN(y)) continue;
            canvas.drawCircle(sx(y), sy(x), markSize / 4f, paint);
            canvas.drawText(text(pointLabels, i), sx(y) + markSize / 2f, sy(x) - markSize / 4f, paint);
        }
        paint.setColor(Color.RED);
        for (int i = 0; i < size(targetXs, targetYs); i++) {
            double x = number(targetXs, i), y = number(targetYs, i);
            if (Double.isNaN(x) || Double.isNaN(y)) continue;
            float half = markSize / 4f;
            canvas.drawRect(sx(y) - half, sy(x) - half, sx(y) + half, sy(x) + half, paint);
            canvas.drawText(text(targetNumbers, i), sx(y) + markSize / 2f, sy(x) - markSize / 4f, paint);
        }
    }

    private float sx(double y) {
        return (float) (getWidth() / 2.0 + (y - midY) * scale);
    }

    private float sy(double x) {
        return (float) (getHeight() / 2.0 - (x - midX) * scale);
    }

    /** widens box {minX, maxX, minY, maxY} to the points of the two lists */
    private static void fit(double[] box, ArrayList<String> xs, ArrayList<String> ys) {
        for (int i = 0; i < size(xs, ys); i++) {
            double x = number(xs, i), y = number(ys, i);
            if (Double.isNaN(x) || Double.isNaN(y)) continue;
            box[0] = Math.min(box[0], x);
            box[1] = Math.max(box[1], x);
            box[2] = Math.min(box[2], y);
            box[3] = Math.max(box[3], y);
        }
    }

    private static int size(ArrayList<String> xs, ArrayList<String> ys) {
        return xs == null || ys == null ? 0 : Math.min(xs.size(), ys.size());
    }

    private static String text(ArrayList<String> list, int i) {
        return list == null || i >= list.size() ? "" : list.get(i);
    }

    private static double number(ArrayList<String> list, int i) {
        try {
            return Double.parseDouble(list.get(i).trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
