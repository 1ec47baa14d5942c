/*
 * Turns touches into strokes and draws them back. onTouchEvent feeds each gesture's points into
 * the held SignatureValue, tells the touch listener and invalidates, so that onDraw paints every
 * stroke of that value as one path of straight segments. The value is shared with whoever passes
 * it to setSignature: strokes land in that object, and clear() empties it in place.
 */
package com.renvaro.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvaro.common.SignatureValue;

/**
 * A drawing pad for a signature. Each stroke the finger draws goes into the SignatureValue the
 * pad is given, and the pad shows that value's strokes; a disabled pad takes no strokes.
 */
public class SignatureView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SignatureValue signature = new SignatureValue();
    private SignatureTouchListener touchListener;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // 3 dp in pixels; at density 2.0 the line is 6 px wide.
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setTouchListener(SignatureTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setSignature(SignatureValue signature) {
        this.signature = signature;
        invalidate();
    }

    public void clear() {
        signature.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unclaimed, so no stroke starts and the listener is
        // not told.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                signature.startStroke(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event batches the samples since the previous one; adding them oldest
                // first, before the current point, keeps fast strokes smooth and in order.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    signature.addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                signature.addPoint(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                signature.addPoint(event.getX(), event.getY());
                break;
            default:
                break;
        }

        // Called for every event an enabled pad takes, including actions the switch ignores.
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (float[] stroke : signature.getStrokes()) {
            Path path = new Path();
            path.moveTo(stroke[0], stroke[1]);
            // A lone point is drawn as a dot.
            path.lineTo(stroke.length > 2 ? stroke[2] : stroke[0] + 0.1f, stroke.length > 2 ? stroke[3] : stroke[1]);
            // Points after the second start at index 4; for {10,20,30,40,50,60} the path runs to
            // (30,40) and then (50,60), while {10,20} ends at (10.1,20).
            for (int i = 4; i < stroke.length; i += 2) {
                path.lineTo(stroke[i], stroke[i + 1]);
            }
            canvas.drawPath(path, paint);
        }
    }
}
