package com.dortabex.center.ui.widget;

import android.support.v4.view.PagerAdapter;

/**
 * Base of the app's view pagers' adapters; each subclass supplies its pages.
 */
public abstract class PagerAdapterBase extends PagerAdapter {
}
