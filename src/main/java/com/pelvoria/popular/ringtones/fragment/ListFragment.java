/*
 * Shows the default ringtone list for MainActivity. getDefaultRingtones picks the online defaults
 * or falls back to offline ones, and loadData binds them to the list, creating the adapter on the
 * first call and refreshing it afterwards. Adapter update events go to UpdateDownloadListener,
 * which reloads the whole list on a download-list update once a row has been opened.
 */
package com.pelvoria.popular.ringtones.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvoria.popular.ringtones.MainActivity;
import com.pelvoria.popular.ringtones.R;
import com.pelvoria.popular.ringtones.adapter.ListRingtoneAdapter;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.listener.Event;
import com.pelvoria.popular.ringtones.listener.EventListener;
import com.pelvoria.popular.ringtones.model.Ringtone;

import java.util.List;

public class ListFragment extends BaseFragment<MainActivity> {

    /**
     * A single instance is registered with the adapter when it is first created.
     */
    private EventListener<Ringtone> updateListener = new UpdateDownloadListener();

    @Override
    protected void processCreateView(View rootView) {

        try {
            mListView = rootView.findViewById(R.id.listview_ringtone);
            mListView.setVisibility(View.VISIBLE);

            waitProgressBar = rootView.findViewById(R.id.progress_bar_loading);

            loadData();

        } catch (Exception ex) {

            Commons.LOG(ex, "Error: ");

        }

    }

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_home_list, container, false);
    }

    /** Load data */
    @SuppressWarnings("all")
    private void loadData() {
        List<Ringtone> list = getDefaultRingtones();

        // Each newly inflated root view has no adapter, so the first load after onCreateView
        // builds one; later loads reuse it.
        ListRingtoneAdapter listRingtoneAdapter = (ListRingtoneAdapter) mListView.getAdapter();
        if (listRingtoneAdapter == null) {
            listRingtoneAdapter = new ListRingtoneAdapter(getHostActivity(), list);
            listRingtoneAdapter.setLoadViewListener(loadListener);
            listRingtoneAdapter.addUpdateEventListener(updateListener);
            mListView.setOnScrollListener(scrollListener);
            mListView.setAdapter(listRingtoneAdapter);
        } else {
            listRingtoneAdapter.setList(list);
            listRingtoneAdapter.notifyDataSetChanged();
        }

        // Restores the scroll offset recorded by the scroll listener.
        mListView.setSelection(currentScrollIndex);

        // A non-empty list fills the parent, and an empty one collapses to its content.
        if (list.size() > 0) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (list.size() == 0) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /** Online default ringtones, falling back to the offline ones */
    private List<Ringtone> getDefaultRingtones() {
        List<Ringtone> list = Commons.dataDefaultOnline();

        // The offline defaults are used when the online list is null or empty.
        if (list == null || list.isEmpty()) {
            list = Commons.dataDefaultOffline(getHostActivity());
        }

        return Commons.processSetDownloadRingtone(list);
    }

    /**
     * Fire when user download a ringtone
     */
    private class UpdateDownloadListener implements EventListener<Ringtone> {

        @Override
        public void onEvent(Event<Ringtone> event) {
            // currentPosition is set by goToDetailActivity, so events that arrive before the view
            // is ready or before any row was opened are logged and dropped.
            if (mListView == null || mListView.getAdapter() == null || currentPosition < 0) {
                Commons.LOG("update from outside activity");
                return;
            }

            // Only the download-list update event triggers a full reload; other event types are
            // ignored.
            if (event.getEventType().equals(Commons.UpdateDownloadList)) {
                loadData();
            }
        }
    }
}
