/*
 * Overlay view that draws the map activity's screenPaths as one stroked line with a drop shadow.
 * On each onDraw() call it rebuilds its Path from the point lists held by MainMapActivity, and
 * only while that activity's drawingEnabled is true.
 */
package com.torlenex.android.landcalculator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import app.survey.DensityUtils;

public class DummyView extends View {
    private Paint paint;
    private MainMapActivity mapActivity;
    public Path path;

    public DummyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When the context is not a MainMapActivity, mapActivity stays null and onDraw() draws
        // nothing.
        try {
            mapActivity = (MainMapActivity) context;
        } catch (ClassCastException e) {
        }
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DensityUtils.dpToPixels(4f, context));
        paint.setColor(0xBBFF9500);
        paint.setShadowLayer(3f, 3f, 3f, Color.BLACK);
        path = new Path();
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mapActivity == null) {
            return;
        }
        if (mapActivity.drawingEnabled) {

            // The path is rebuilt on every draw, so it always reflects the current screenPaths.
            path.reset();
            if (mapActivity.screenPaths == null || mapActivity.screenPaths.size() == 0) {
                return;
            }
            // moveTo is applied only to the very first point of all the lists, so consecutive
            // point lists are joined into a single continuous line.
            boolean moveTo = true;
            for (ArrayList<Point> points : mapActivity.screenPaths) {
                if (points == null || points.size() <= 0) {
                    continue;
                }
                for (Point point : points) {
                    if (moveTo) {
                        path.moveTo(point.x, point.y);
                        moveTo = false;
                    }
                    path.lineTo(point.x, point.y);
                }
            }
            canvas.drawPath(path, paint);
        }

    }
}
