package com.dortabex.center;

import android.app.Activity;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the screens a test builds and destroys them after it, so that none stays registered on
 * the app's static event bus for the next test.
 */
public class Screens extends ExternalResource {
    private final List<ActivityController<?>> open = new ArrayList<>();

    public <T extends Activity> T show(ActivityController<T> screen) {
        open.add(screen);
        return screen.setup().get();
    }

    public void close(ActivityController<?> screen) {
        open.remove(screen);
        screen.destroy();
    }

    @Override
    protected void after() {
        for (ActivityController<?> screen : open) {
            screen.destroy();
        }
        open.clear();
    }
}
