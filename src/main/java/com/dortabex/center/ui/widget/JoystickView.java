/*
 * Sizes itself as a square, builds bitmaps from its drawables during measure, and draws the base
 * stretched to the square with the thumb bitmap at thumbPoint. setAxis maps an axis pair to a
 * thumb offset within maxOffset of the centre, with a small dead zone. setAction swaps the pressed
 * and normal thumb only while the stick is centred.
 */
package com.dortabex.center.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dortabex.center.R;

/**
 * Draws a thumb over an optional base image. The thumb is positioned from values passed to
 * setAxis, not from this view's own touches.
 */
public class JoystickView extends View {
    private int size;

    /**
     * Both points are top-left corners for the thumb bitmap, not the thumb's centre.
     */
    private Point centerPoint;
    private Point thumbPoint;

    private Paint paint;

    private Bitmap bitmapBase;
    private Bitmap bitmapNormal;
    private Bitmap bitmapPressed;
    private Bitmap bitmapCurrent;

    private boolean isCentered = true;
    /**
     * Furthest the thumb may move from centerPoint, in pixels.
     */
    private float maxOffset;

    private Drawable baseDrawable;
    private Drawable thumbDrawable;
    private Drawable pressedDrawable;

    public JoystickView(Context context) {
        this(context, null);
    }

    public JoystickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JoystickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attribute 0 is the optional base, 1 the thumb and 2 the optional pressed thumb; the
        // thumb is converted in onMeasure without a null check, so it must be set.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JoystickView,
            defStyleAttr, 0);
        if (a.hasValue(0)) {
            baseDrawable = a.getDrawable(0);
        }
        thumbDrawable = a.getDrawable(1);
        if (a.hasValue(2)) {
            pressedDrawable = a.getDrawable(2);
        }
        a.recycle();

        paint = new Paint();
        centerPoint = new Point();
        thumbPoint = new Point();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = getSpecSize(heightMeasureSpec);
        int widthSize = getSpecSize(widthMeasureSpec);

        // The smaller side is used so the view is square; an UNSPECIFIED side counts as 200 px.
        size = Math.min(widthSize, heightSize);

        setMeasuredDimension(size, size);

        // Example: size 200 and a 60 px thumb give centerPoint (70, 70) and maxOffset 70 × 0.95 =
        // 66.5.
        if (bitmapBase == null) {
            if (baseDrawable != null) {
                bitmapBase = toBitmap(baseDrawable);
            }
            bitmapNormal = toBitmap(thumbDrawable);
            centerPoint.x = ((size - bitmapNormal.getWidth()) / 2);
            centerPoint.y = ((size - bitmapNormal.getHeight()) / 2);
            bitmapCurrent = bitmapNormal;
            if (pressedDrawable != null) {
                bitmapPressed = toBitmap(pressedDrawable);
            }
            maxOffset = (size - bitmapNormal.getWidth()) / 2f * 0.95f;
        }
        // Each measure recentres the thumb.
        thumbPoint.x = centerPoint.x;
        thumbPoint.y = centerPoint.y;
    }

    private int getSpecSize(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            return 200;
        } else {
            return size;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmapBase != null) {
            Matrix matrix = scaleMatrix(bitmapBase);
            canvas.drawBitmap(bitmapBase, matrix, paint);
        }
        canvas.drawBitmap(bitmapCurrent, thumbPoint.x, thumbPoint.y, paint);
    }

    private Bitmap toBitmap(Drawable drawable) {
        // A BitmapDrawable gives its own bitmap; other drawables are rendered at intrinsic size,
        // drawn no larger than size on each side, with alpha only when not opaque.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE
                        ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width > size ? size : width, height > size ? size : height);
        drawable.draw(canvas);
        return bitmap;
    }

    public void setAxis(float x, float y) {
        if (size > 0) {
            float dis = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            // A magnitude of 0.2 or less counts as centred.
            if (dis <= 0.2f) {
                thumbPoint.x = centerPoint.x;
                thumbPoint.y = centerPoint.y;
                isCentered = true;
            } else {
                // Leaving the dead zone shows the normal thumb, dropping a pressed image.
                if (isCentered) {
                    isCentered = false;
                    bitmapCurrent = bitmapNormal;
                }
                // Beyond magnitude 1 the vector is normalised so the thumb stops on the rim;
                // example: (1, 1) has magnitude 1.414 and moves 66.5 × 0.707 ≈ 47 px on each axis,
                // while (0.6, 0.8) moves 39.9 and 53.2 px. Positive y moves down.
                if (dis > 1f) {
                    thumbPoint.x = (int) (centerPoint.x + (x / dis) * maxOffset);
                    thumbPoint.y = (int) (centerPoint.y + (y / dis) * maxOffset);
                } else {
                    thumbPoint.x = (int) (centerPoint.x + (x * maxOffset));
                    thumbPoint.y = (int) (centerPoint.y + (y * maxOffset));
                }
            }
            invalidate();
        }
    }

    /**
     * Ignored while off centre; DOWN shows the pressed thumb if one exists, and any other action
     * the normal one.
     */
    public void setAction(int action) {
        if (!isCentered) {
            return;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            if (bitmapPressed != null) {
                bitmapCurrent = bitmapPressed;
                invalidate();
            }
        } else {
            if (bitmapNormal != null) {
                bitmapCurrent = bitmapNormal;
                invalidate();
            }
        }
    }

    private Matrix scaleMatrix(Bitmap source) {
        Matrix matrix = new Matrix();
        // Each axis is scaled separately, so a non-square base is stretched to fill the square.
        float widthScale = (float) size / source.getWidth();
        float heightScale = (float) size / source.getHeight();
        matrix.postScale(widthScale, heightScale);
        return matrix;
    }


}
