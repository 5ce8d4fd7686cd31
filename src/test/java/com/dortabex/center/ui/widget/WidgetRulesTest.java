package com.dortabex.center.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.dortabex.center.R;
import com.dortabex.center.ui.widget.seekbar.BubbleSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The widget rules the jobs rest on: the splash countdown's 100 that ends the wait, the switch's
 * change events (a row bound with the NoEvent setter must not write a mode), and the seek bar
 * reporting every progress it sets.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void countdownReports100OnceWhenTheTimeIsUpAndNotAfterStop() {
        CircleTextProgressbar bar = new CircleTextProgressbar(activity);
        activity.setContentView(bar);
        final List<Integer> done = new ArrayList<>();
        bar.setProgressListener(7, new CircleTextProgressbar.ProgressListener() {
            @Override
            public void onProgress(int what, int progress) {
                assertEquals(7, what);
                if (progress == 100) {
                    done.add(progress);
                }
            }
        });
        bar.setTimeMillis(1000);
        bar.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(done.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, done.size());

        bar.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        bar.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, done.size());
    }

    @Test
    public void switchCallsItsListenerOnTapAndSetCheckedButNotOnTheNoEventSetter() {
        SwitchButton button = new SwitchButton(activity);
        final List<Boolean> events = new ArrayList<>();
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                events.add(isChecked);
            }
        });
        button.setCheckedImmediatelyNoEvent(true);
        assertTrue(button.isChecked());
        assertTrue(events.isEmpty());

        button.performClick();
        assertFalse(button.isChecked());
        button.setChecked(true);
        button.setCheckedImmediately(false);
        assertEquals(3, events.size());
        assertEquals(Boolean.FALSE, events.get(2));
    }

    @Test
    public void seekBarClampsAndReportsEveryProgressFromSetterAndDrag() {
        BubbleSeekBar seekBar = new BubbleSeekBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bsb_min, "50").addAttribute(R.attr.bsb_max, "1000").build());
        final List<String> calls = new ArrayList<>();
        seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress, float progressFloat) {
                calls.add("changed " + progress);
            }

            @Override
            public void onStartTrackingTouch(int progress, float progressFloat) {
                calls.add("start " + progress);
            }

            @Override
            public void onStopTrackingTouch(int progress, float progressFloat) {
                calls.add("stop " + progress);
            }
        });
        seekBar.setProgress(2000);
        seekBar.setProgress(1000);
        seekBar.setProgress(10);
        assertEquals("[changed 1000, changed 1000, changed 50]", calls.toString());

        calls.clear();
        seekBar.layout(0, 0, 1000, 100);
        long now = SystemClock.uptimeMillis();
        seekBar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 50, 0));
        seekBar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2000, 50, 0));
        seekBar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 2000, 50, 0));
        assertEquals("[start 50, changed 50, changed 1000, stop 1000]", calls.toString());
    }
}
