/*
 * Single-method callback passed one keyword string, which it declares final.
 */
package com.pelvoria.popular.ringtones.listener;

/**
 *
 * SearchListener
 */
public interface SearchListener {

    void doSearch(final String keyword);
}
