/*
 * Debounces auto-complete filtering: each filter request is deferred through a Handler, and a
 * newer request within the delay replaces the pending one. An optional progress bar is shown when
 * a request is queued and hidden when filtering completes. Key presses can be reported to a
 * listener together with the current text.
 */
package com.pelvoria.popular.ringtones.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

import com.pelvoria.popular.ringtones.R;
import com.pelvoria.popular.ringtones.listener.Event;
import com.pelvoria.popular.ringtones.listener.EventListener;

/**
 * An auto complete view that shows/hides a progress bar when filling the drop down.
 * Use the method:
 *  {@link RingAutoCompleteTextView#setLoadingIndicator(android.widget.ProgressBar)}
 * To set the indicator to display when populating the drop down.
 */
public class RingAutoCompleteTextView extends AutoCompleteTextView {
    /**
     * Delay in milliseconds between the last filter request and the actual filtering.
     */
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 100;
    /**
     * Identifies queued filter requests so removeMessages can drop the pending one.
     */
    private static final int MESSAGE_TEXT_CHANGED = 101220;
    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;
    private ProgressBar mLoadingIndicator;
    private EventListener<KeyEvent> editListener = null;

    public RingAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDropDownBackgroundResource(R.color.backgroundDefault);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        mLoadingIndicator = progressBar;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
        // Dropping the pending request first is what debounces: typing "a", "ab", "abc" within 100
        // ms filters only "abc". The key code travels in arg1 and the text in obj.
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text),
                mAutoCompleteDelay);
    }

    @Override
    public void onFilterComplete(int count) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the view; it calls the superclass filtering directly, bypassing the override that would
     * queue the message again.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RingAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The listener runs before super handles the key, so the text it receives does not yet
        // include that key's effect.
        if (editListener != null) {
            Event<KeyEvent> objectEvent = new Event<>(getText().toString(), keyEvent);
            editListener.onEvent(objectEvent);
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    public void setEventListener(EventListener<KeyEvent> eventListener) {
        editListener = eventListener;
    }
}
