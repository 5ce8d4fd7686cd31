package com.dortabex.center.ui.widget.wheelview.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 在用来提供数据源的Adapter中要实现的接口
 */
public interface WheelViewAdapter {
  /**
   * Implementations return the view shown where no item is displayed; convertView, when not null,
   * may be reused the same way as cachedView in getView.
   */
  public View getEmptyView(View convertView, ViewGroup parent);
  /**
   * Get a View that displays the data at the specified position in the data set
   * 
   * @param index
   *          The index of the item whose view we want
   * @param cachedView
   *          the old view to reuse if possible
   * @param parent
   *          the parent that this view will eventually be attached to
   * @return A View corresponding to the data at the specified position
   */
  public View getView(int index, View cachedView, ViewGroup parent);

  /**
   * Register an observer that is called when changes happen to the data used
   * by this adapter.
   *
   * @param observer the object that gets notified when the data set changes.
   */
  public void registerDataSetObserver(DataSetObserver observer);

  /**
   * Unregister an observer that has previously been registered with this
   * adapter via {@link #registerDataSetObserver}.
   * 
   * @param observer the object to unregister.
   */
  public void unregisterDataSetObserver(DataSetObserver observer);
  
  /**
   * Get the size of adapter
   * 
   * @return the size of Adapter
   */
  public int getItemCount();
}
