/*
 * Draws a translucent grey frame around the edge of the view as a finder overlay. Because onDraw
 * does not call the superclass, the view's own image is not drawn; only the frame appears.
 */
package com.symerel.snowcap.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CameraFinderImageView extends ImageView {
    Paint mPaint = null;

    public CameraFinderImageView(Context context) {
        super(context);
        init();
    }

    public CameraFinderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraFinderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#88888888"));
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is one twelfth of the view width and is centred on the rectangle edge, so
        // insetting by half the stroke keeps it inside the view. For a 240-pixel-wide view the
        // stroke is 20 and the inset is 10.
        float width = this.getWidth() / 12.0f;
        mPaint.setStrokeWidth(width);
        float ofs = width / 2.0f;
        canvas.drawRect(ofs, ofs, this.getWidth() - ofs, this.getHeight() - ofs, mPaint);
    }
}
