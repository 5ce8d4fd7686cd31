package com.dortabex.center.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.dortabex.center.R;

/**
 * Switch drawn as a back drawable with a square thumb sliding from left (unchecked) to right
 * (checked). A tap toggles it; setChecked slides the thumb, the Immediately variants jump, and
 * setCheckedImmediatelyNoEvent does not call the OnCheckedChangeListener.
 */
public class SwitchButton extends CompoundButton {
    private Drawable backDrawable;
    private Drawable thumbDrawable;
    /** Width of the back as a multiple of its height (the thumb is a square of that height). */
    private float backMeasureRatio = 1.8f;
    private long animationDuration = 250;
    /** Thumb position, 0 at the unchecked end and 1 at the checked end. */
    private float thumbPosition;
    private ValueAnimator animator;
    private OnCheckedChangeListener checkedChangeListener;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        backDrawable = createBack();
        backDrawable.setCallback(this);
        thumbDrawable = getResources().getDrawable(R.drawable.bg_switch_thumb);
        thumbPosition = isChecked() ? 1 : 0;
    }

    /** Default back: the checked colour and the unchecked colour tell the two states apart. */
    private Drawable createBack() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_checked}, roundRect(getResources().getColor(R.color.switch_back_on)));
        states.addState(new int[]{}, roundRect(getResources().getColor(R.color.switch_back_off)));
        return states;
    }

    private Drawable roundRect(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(getResources().getDisplayMetrics().density * 100);
        return drawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec)
                : getResources().getDimensionPixelSize(R.dimen.switch_height) + getPaddingTop() + getPaddingBottom();
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthMeasureSpec)
                : (int) ((height - getPaddingTop() - getPaddingBottom()) * backMeasureRatio) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        if (backDrawable != null) {
            backDrawable.setBounds(left, top, right, bottom);
            backDrawable.draw(canvas);
        }
        if (thumbDrawable != null) {
            int size = bottom - top;
            int thumbLeft = left + (int) ((right - left - size) * thumbPosition);
            thumbDrawable.setBounds(thumbLeft, top, thumbLeft + size, bottom);
            thumbDrawable.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (backDrawable != null && backDrawable.isStateful()) {
            backDrawable.setState(getDrawableState());
        }
        if (thumbDrawable != null && thumbDrawable.isStateful()) {
            thumbDrawable.setState(getDrawableState());
        }
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == backDrawable || who == thumbDrawable;
    }

    /**
     * Slides the thumb to the new state; also called by the framework's constructor, before the
     * fields are set, and by a tap through toggle().
     */
    @Override
    public void setChecked(boolean checked) {
        if (checked != isChecked()) {
            slideThumb(checked ? 1 : 0);
        }
        super.setChecked(checked);
    }

    private void slideThumb(float target) {
        if (animator != null) {
            animator.cancel();
        }
        if (animationDuration <= 0 || !isLaidOut()) {
            thumbPosition = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(thumbPosition, target);
        animator.setDuration((long) (animationDuration * Math.abs(target - thumbPosition)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                thumbPosition = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /** Sets the state without the slide; the listener is still called on a change. */
    public void setCheckedImmediately(boolean checked) {
        if (animator != null) {
            animator.cancel();
        }
        super.setChecked(checked);
        thumbPosition = checked ? 1 : 0;
        invalidate();
    }

    /** Sets the state without the slide and without calling the listener. */
    public void setCheckedImmediatelyNoEvent(boolean checked) {
        OnCheckedChangeListener listener = checkedChangeListener;
        super.setOnCheckedChangeListener(null);
        setCheckedImmediately(checked);
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    public void setBackMeasureRatio(float backMeasureRatio) {
        this.backMeasureRatio = backMeasureRatio;
        requestLayout();
    }

    public void setBackDrawable(Drawable drawable) {
        setDrawable(backDrawable, drawable);
        backDrawable = drawable;
    }

    public void setThumbDrawable(Drawable drawable) {
        setDrawable(thumbDrawable, drawable);
        thumbDrawable = drawable;
    }

    private void setDrawable(Drawable old, Drawable drawable) {
        if (old != null) {
            old.setCallback(null);
        }
        if (drawable != null) {
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
        }
        invalidate();
    }
}
