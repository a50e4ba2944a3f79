/*
 * Contract for a page indicator bound to a ViewPager: it receives page changes, can select an
 * item, forwards page events and redraws on data change.
 */
package com.pelvoria.popular.ringtones.ui;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);
    void setViewPager(ViewPager view, int initialPosition);
    void setCurrentItem(int item);
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    void notifyDataSetChanged();
}
