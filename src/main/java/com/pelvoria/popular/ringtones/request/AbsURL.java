/*
 * Request address base whose toString returns the address built by url().
 */
package com.pelvoria.popular.ringtones.request;

abstract public class AbsURL {
    @Override
    public String toString() {
        return url();
    }

    public abstract String url();
}
