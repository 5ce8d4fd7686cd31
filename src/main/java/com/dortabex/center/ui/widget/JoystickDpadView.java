package com.dortabex.center.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.dortabex.center.R;

/**
 * 键位检测中的方向键：十字的四个方向，按下的方向高亮。The state is a bit mask, 1 down, 2 up,
 * 4 left, 8 right (the hat axes' directions); any pressed direction also selects the view.
 */
public class JoystickDpadView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int dpadState;

    public JoystickDpadView(Context context) {
        super(context);
    }

    public JoystickDpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** D-pad key from a key event: down sets its direction, up clears it. */
    public void onKeyAction(int keyCode, int action) {
        int bit = 0;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            bit = 1;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            bit = 2;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            bit = 4;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            bit = 8;
        }
        setDpadState(action == KeyEvent.ACTION_DOWN ? dpadState | bit : dpadState & ~bit);
    }

    public void setDpadState(int state) {
        dpadState = state;
        setSelected(state != 0);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), third = Math.min(w, h) / 3f;
        float cx = w / 2f, cy = h / 2f, half = third / 2f;
        drawArm(canvas, 2, cx - half, cy - 3 * half, cx + half, cy - half);
        drawArm(canvas, 1, cx - half, cy + half, cx + half, cy + 3 * half);
        drawArm(canvas, 4, cx - 3 * half, cy - half, cx - half, cy + half);
        drawArm(canvas, 8, cx + half, cy - half, cx + 3 * half, cy + half);
    }

    private void drawArm(Canvas canvas, int bit, float left, float top, float right, float bottom) {
        paint.setColor(getResources().getColor((dpadState & bit) != 0 ? R.color.bt_key_pressed : R.color.bt_key_normal));
        canvas.drawRect(left, top, right, bottom, paint);
    }
}
