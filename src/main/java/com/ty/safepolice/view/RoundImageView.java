/*
 * An ImageView that paints its drawable through a BitmapShader clipped to a circle or a rounded
 * rectangle, without calling the normal ImageView drawing. onMeasure squares the view in circle
 * mode and records the radius, and onSizeChanged records the bounds rectangle in round-rect mode.
 * onDraw rebuilds the shader from the current drawable before filling the shape. Type and corner
 * radius come from the riv_type and riv_borderRadius attributes, can be changed with setType and
 * setBorderRadius, and are kept across instance-state saves.
 */
package com.ty.safepolice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.ty.safepolice.R;

public class RoundImageView extends ImageView {

    public static final int TYPE_CIRCLE = 0;
    public static final int TYPE_ROUND_RECT = 1;

    /**
     * Converted to pixels in the constructor when the attribute is absent.
     */
    private static final int DEFAULT_BORDER_RADIUS = 10;//dp
    private static final String KEY_INSTANCE_STATE = "state_instance";
    private static final String KEY_TYPE = "state_type";
    private static final String KEY_BORDER_RADIUS = "state_border_radius";
    /**
     * Corner radius in pixels, used only in round-rect mode.
     */
    private int borderRadius;
    private int type;
    private Paint paint;
    private BitmapShader shader;
    private Matrix matrix;
    private RectF rect;
    /**
     * Both are set by onMeasure, and only in circle mode.
     */
    private int radius;
    private int diameter;

    private Handler handler = new Handler();
    private Bitmap bitmap;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        matrix = new Matrix();
        paint = new Paint();
        paint.setAntiAlias(true);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        // Example: with no attribute at display density 3, the radius is 30 px.
        borderRadius = typedArray.getDimensionPixelSize(R.styleable.RoundImageView_riv_borderRadius,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BORDER_RADIUS, getResources()
                        .getDisplayMetrics()));
        type = typedArray.getInt(R.styleable.RoundImageView_riv_type, TYPE_CIRCLE);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (type == TYPE_CIRCLE) {
            // Example: a 300x200 measure gives diameter 200, radius 100 and a 200x200 view.
            diameter = Math.min(getMeasuredWidth(), getMeasuredHeight());
            radius = diameter / 2;
            setMeasuredDimension(diameter, diameter);
        }
    }

    private void updateShader() {
        Drawable drawable = getDrawable();
        if (null == drawable) {
            return;
        }

        Bitmap bitmap = toBitmap(drawable);
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        float scale = 1.0f;
        if (type == TYPE_CIRCLE) {
            int bSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // Example: diameter 200 and a 400x600 bitmap give scale 0.5, so the short side exactly
            // spans the circle.
            scale = 1.0f * diameter / bSize;

        } else if (type == TYPE_ROUND_RECT && (bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight())) {
            // Scales so the image covers both sides. A 300x200 view and a 150x150 bitmap give
            // max(2, 1.33) = 2, and the 300x300 result is cut at the bottom.
            scale = Math.max(getWidth() * 1.0f / bitmap.getWidth(), getHeight() * 1.0f / bitmap.getHeight());
        }

        // The matrix scales about the origin, so the image is pinned to the top-left and any
        // excess is cut at the right or bottom.
        matrix.setScale(scale, scale);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (null == drawable) {
            return;
        }

        // Rebuilding on every draw means a new drawable or size shows on the next frame.
        updateShader();
        if (type == TYPE_ROUND_RECT) {
            canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
        } else {
            // The circle sits in the top-left square of side diameter, which onMeasure made the
            // whole view.
            canvas.drawCircle(radius, radius, radius, paint);
        }
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (type == TYPE_ROUND_RECT) {
            // In circle mode rect is left as it was.
            rect = new RectF(0, 0, w, h);
        }
    }

    /**
     * Other drawables are painted into a new ARGB_8888 bitmap at their intrinsic size, or 1x1 for
     * one without a size (a plain colour). Each call allocates a fresh bitmap.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The parent's state is nested under its own key so that onRestoreInstanceState can unwrap
        // it.
        bundle.putParcelable(KEY_INSTANCE_STATE, super.onSaveInstanceState());
        bundle.putInt(KEY_TYPE, type);
        bundle.putInt(KEY_BORDER_RADIUS, borderRadius);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(((Bundle) state).getParcelable(KEY_INSTANCE_STATE));
            // The saved values are already in pixels, so they skip the dp conversion.
            type = bundle.getInt(KEY_TYPE);
            borderRadius = bundle.getInt(KEY_BORDER_RADIUS);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public void setBorderRadius(int borderRadius) {
        // Takes dp: 8 dp at density 2 becomes 16 px, and an unchanged value triggers no redraw.
        int pxVal = dpToPx(borderRadius);
        if (this.borderRadius != pxVal) {
            this.borderRadius = pxVal;
            invalidate();
        }
    }

    public void setType(int type) {
        if (this.type != type) {
            this.type = type;
            if (this.type != TYPE_ROUND_RECT && this.type != TYPE_CIRCLE) {
                this.type = TYPE_CIRCLE;
            }
            // requestLayout rather than invalidate, because circle mode changes the measured size.
            // The round rect spans the current bounds until onSizeChanged gives new ones.
            rect = new RectF(0, 0, getWidth(), getHeight());
            requestLayout();
        }
    }

    public int dpToPx(int dp) {
        // The float result is truncated, so 3 dp at density 1.5 gives 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    private class RecycleTask extends AsyncTask<Bitmap, Integer, Integer> {
        @Override
        protected Integer doInBackground(final Bitmap... bitmaps) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RoundImageView.this.recycleBitmap(bitmaps[0]);
                }
            });
            return null;
        }
    }

}
