/*
 * Shows 照片 (photo) and 视频 (video) side by side and slides them so the chosen label sits in a fixed
 * centre window drawn in the active colour. In onTouch, a tap on the other label or a horizontal
 * drag past 100 px calls switchPage. switchPage animates offset and reports progress and the final
 * page to the OnPageChangeListener. startAutoSlide separately grows two bars along the top strip
 * over ten seconds and calls onAutoSlideEnd when they meet. Pages are 1 and 2, and setOnlyPic
 * blocks page 2.
 */
package com.ty.safepolice.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ty.safepolice.base.CommonUtils;

/*
照片-视频 滑动指示器
* */
public class TextSlideIndicator extends View implements GestureDetector.OnGestureListener, View.OnTouchListener {

    private Context context;
    private OnPageChangeListener pageChangeListener;

    /**
     * Horizontal shift of both labels in px: 0 with page 1 centred, -(textWidth + 70) with page 2
     * centred.
     */
    private float offset = 0;
    private int switchDuration = 300;
    private Paint textPaint;
    private int activeColor;
    private int inactiveColor;
    private float textSize;
    private RectF textRect;
    private int viewWidth;
    private int viewHeight;
    /**
     * Width of 照片 at the label size; both labels use it as their slot width.
     */
    private float textWidth;
    private int bgColor = Color.parseColor("#ffffff");
    /**
     * Width of each top bar grown by the auto slide, from 0 up to half the view width.
     */
    private float slideProgress = 0;
    private ValueAnimator autoAnimator;
    private int currentPage = 1;
    private ValueAnimator switchAnimator;

    private boolean onlyPic = false;
    /**
     * Set by the gesture detector on a tap, then read and cleared on ACTION_UP in onTouch.
     */
    private boolean tapped = false;
    private GestureDetector gestureDetector;

    private float downX = 0;
    private float upX = 0;

    public TextSlideIndicator(Context context) {
        super(context);
        init(context);
    }

    public TextSlideIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextSlideIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
        activeColor = Color.parseColor("#27b5fe");
        inactiveColor = Color.parseColor("#757575");
        textSize = CommonUtils.dp2px(context, 12.0F);
        textRect = new RectF();

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textWidth = textPaint.measureText("照片");

        // Touches go through onTouch, which feeds the gesture detector before its own checks.
        setOnTouchListener(this);
        gestureDetector = new GestureDetector(context, this);
    }

    private void drawLabels(Canvas canvas) {
        //照片
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        // Photo slot, centred on the view and moved by offset, in a band from y 26 to 10 px above
        // the bottom. Example: width 400 and textWidth 24 give 188..212 at offset 0.
        textRect.set((viewWidth - textWidth) / 2 + offset, 26, (viewWidth + textWidth) / 2 + offset, viewHeight - 10);
        // A baseline that centres the text vertically in the band, taken from the font's top and
        // bottom metrics.
        int baseline = (int) (textRect.bottom + textRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
        textPaint.setColor(inactiveColor);
        canvas.drawText("照片", textRect.centerX(), baseline, textPaint);
        // Drawn twice: whole in the inactive colour, then in the active colour clipped to the
        // fixed centre window. Only the part of a label inside that window turns active as it
        // slides through.
        canvas.save();
        textPaint.setColor(activeColor);
        canvas.clipRect((viewWidth - textWidth) / 2, 26, (viewWidth + textWidth) / 2, viewHeight - 10);
        canvas.drawText("照片", textRect.centerX(), baseline, textPaint);
        canvas.restore();

        //视频
        textRect.set((viewWidth + textWidth) / 2 + 70 + offset, 26, (viewWidth + textWidth) / 2 + 70 + textWidth + offset, viewHeight - 10);
        baseline = (int) (textRect.bottom + textRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
        textPaint.setColor(inactiveColor);
        canvas.drawText("视频", textRect.centerX(), baseline, textPaint);
        canvas.save();
        textPaint.setColor(activeColor);
        canvas.clipRect((viewWidth - textWidth) / 2, 26, (viewWidth + textWidth) / 2, viewHeight - 10);
        canvas.drawText("视频", textRect.centerX(), baseline, textPaint);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes are taken on each draw, and touch tests and the auto slide use the last drawn
        // values.
        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();
        drawBackground(canvas);

        //绘制下方指示点
        textPaint.setColor(activeColor);
        canvas.drawCircle(viewWidth / 2, 22, 4, textPaint);

        drawLabels(canvas);
    }

    private void drawBackground(Canvas canvas) {
        textPaint.setColor(bgColor);
        canvas.drawRect(0, 0, viewWidth, 8, textPaint);

        textPaint.setColor(activeColor);
        canvas.drawRect(0, 0, slideProgress, 8, textPaint);
        canvas.drawRect(viewWidth - slideProgress, 0, viewWidth, 8, textPaint);
    }

    /**
     * Called when a switch finishes: a white strip for page 1 and the inactive grey for any other
     * page.
     */
    private void setIndicatorBgColor(int page) {
        switch (page) {
            case 1:
                bgColor = Color.parseColor("#ffffff");
                break;
            default:
                bgColor = Color.parseColor("#757575");
                break;
        }
    }

    public void startAutoSlide() {
        clearAnimation();
        // A slide still running is cancelled first, so only the new one reports its end.
        if (autoAnimator != null)
            autoAnimator.cancel();
        // Each bar reaches half the width, so the two meet in the middle after 10000 ms.
        autoAnimator = ValueAnimator.ofFloat(0, viewWidth / 2.0F);
        autoAnimator.setDuration(10000);
        autoAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                slideProgress = (float) animation.getAnimatedValue();
                postInvalidate();
                // The last frame gives exactly the end value, which is how the end is detected
                // here.
                if (slideProgress == viewWidth / 2.0F) {
                    autoAnimator.cancel();
                    if (pageChangeListener != null)
                        pageChangeListener.onAutoSlideEnd();
                }
            }
        });
        autoAnimator.start();
    }

    public void stopAutoSlide() {
        slideProgress = 0;
        postInvalidate();
        if (autoAnimator != null) {
            if (autoAnimator.isStarted())
                autoAnimator.cancel();
        }
    }

    public void setOnlyPic(boolean enable) {
        this.onlyPic = enable;
    }

    private void switchPage(final int page) {
        if (currentPage == page) return;

        // With onlyPic set, page 2 is refused with a toast and currentPage stays as it was.
        if (page == 2 && onlyPic) {
            CommonUtils.showShortToast(context.getApplicationContext(), "不支持摄像功能");
            return;
        }

        // Set before the animation, so the update listener knows the direction and a touch during
        // the slide is tested against the new page.
        currentPage = page;
        // clearAnimation only affects View animations, so a switch still running is cancelled
        // here and only the new one moves the labels.
        clearAnimation();
        if (switchAnimator != null)
            switchAnimator.cancel();
        switchAnimator = ValueAnimator.ofFloat(0, textWidth + 70);
        switchAnimator.setDuration(switchDuration);
        switchAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (currentPage == 1) {
                    // Offset runs from -(textWidth + 70) to 0, and progress is reported from 1
                    // down to 0, so 0 always means page 1 is centred.
                    offset = value - textWidth - 70;
                    if (pageChangeListener != null) {
                        pageChangeListener.onPageScrolled((textWidth + 70 - value) / (textWidth + 70));
                    }
                } else {
                    // Offset runs from 0 to -(textWidth + 70), with progress going from 0 up to 1.
                    offset = 0 - value;
                    if (pageChangeListener != null) {
                        pageChangeListener.onPageScrolled(value / (textWidth + 70));
                    }
                }
                postInvalidate();
                // On the final frame the strip colour is set and onPageSelected reports the page.
                if (value == textWidth + 70) {
                    switchAnimator.cancel();
                    setIndicatorBgColor(currentPage);
                    if (pageChangeListener != null) {
                        pageChangeListener.onPageSelected(currentPage);
                    }
                }
            }
        });
        switchAnimator.start();
    }

    public void setOnPageChange(OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearAnimation();
        if (autoAnimator != null)
            autoAnimator.cancel();
        if (switchAnimator != null)
            switchAnimator.cancel();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The detector's return values are ignored because onTouch discards its result; only
        // onSingleTapUp has an effect.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Runs inside the gestureDetector call at the start of onTouch, so the ACTION_UP branch
        // there already sees it.
        tapped = true;
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            upX = downX;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            upX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (tapped) {//点击事件
                // On page 1 a tap counts only inside the video slot's resting place, right of the
                // centre window. On page 2 it counts only inside the photo slot's place, left of
                // the window.
                if (currentPage == 1 && (event.getX() > (viewWidth + textWidth) / 2 + 70 && event.getX() < (viewWidth + textWidth) / 2 + 70 + textWidth)
                        && (event.getY() > 26 && event.getY() < viewHeight - 10)) {
                    switchPage(2);
                } else if (currentPage == 2 && (event.getX() > (viewWidth - textWidth) / 2 - 70 - textWidth && event.getX() < (viewWidth
                        - textWidth) / 2 - 70)
                        && (event.getY() > 26 && event.getY() < viewHeight - 10)) {
                    switchPage(1);
                }
            } else {//滑动
                // A drag of over 100 px to the right brings page 1, and over 100 px to the left
                // brings page 2. Example: down at 300 and last move at 180 give -120, so page 2.
                if (upX - downX > 100) {
                    switchPage(1);
                } else if (upX - downX < -100) {
                    switchPage(2);
                }
            }
            tapped = false;
        }
        return true;
    }

    public interface OnPageChangeListener {
        public void onPageSelected(int page);

        public void onPageScrolled(float progress);//0~1 表示滑动距离

        public void onAutoSlideEnd();
    }
}
