package net.solledor.collection.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import net.solledor.collection.R;

public class CanvasView extends View {
    private Paint mPaint;
    private Path mPath;
    Context context;
    /**
     * X coordinate of the shared bottom end point; it is 0 (the left edge) until it is set.
     */
    private float widthPosition;
    /**
     * Each view keeps its own line count, so one page's setLines leaves the other pages' canvases.
     */
    int lines;

    public void setLines(int pLines) { lines = pLines;}

    public CanvasView(Context context,  AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
        mPath = new Path();
        mPaint = new Paint();
        mPaint.setColor(ContextCompat.getColor(this.context, R.color.colorMobisRed));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(10f);
        // Each dash is drawn for 50 px, followed by a 20 px gap.
        float[] intervals={50,20};
        mPaint.setPathEffect(new DashPathEffect(intervals, 0));
    }

    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if (mPath == null) {
            // Reset
            mPath = new Path();
        } else {
            // rewind empties the path from the previous draw while keeping its storage, so lines
            // do not pile up across frames.
            mPath.rewind();
        }
    // Start points use integer division of the width; with a width of 600, two lines start at 150
    // and 450, and three lines start at 300, 100 and 500.
    if (lines == 1) {
        mPath.moveTo(canvas.getWidth()/2, 0);
        mPath.lineTo(widthPosition,canvas.getHeight());
    }
 if (lines == 2) {
        mPath.moveTo(canvas.getWidth()/4, 0);
        mPath.lineTo(widthPosition,canvas.getHeight());
        mPath.moveTo(canvas.getWidth()*3/4, 0);
        mPath.lineTo(widthPosition,canvas.getHeight());
    }
 if (lines == 3) {
        mPath.moveTo(canvas.getWidth()/2, 0);
        mPath.lineTo(widthPosition,canvas.getHeight());
        mPath.moveTo(canvas.getWidth()/6, 0);
        mPath.lineTo(widthPosition,canvas.getHeight());
        mPath.moveTo(canvas.getWidth()*5/6, 0);
        mPath.lineTo(widthPosition,canvas.getHeight());
    }

        canvas.drawPath(mPath, mPaint);
    }


    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    public void invalidate() {
        super.invalidate();
    }
    public void setWidthPosition(float f){
        widthPosition = f;
    }
}
