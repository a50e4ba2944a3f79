/*
 * Supplies an icon resource for each page index and the number of pages.
 */
package com.pelvoria.popular.ringtones.ui;

public interface IconPagerAdapter {
    int getIconResId(int index);
    int getCount();
}
