package com.pelvoria.popular.ringtones.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.pelvoria.popular.ringtones.CateDetailActivity;
import com.pelvoria.popular.ringtones.R;
import com.pelvoria.popular.ringtones.adapter.ListRingtoneAdapter;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.model.Ringtone;
import com.pelvoria.popular.ringtones.request.HttpGetService;
import com.pelvoria.popular.ringtones.request.URLBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Category list that fetches further pages from the server as the user scrolls to the bottom.
 */
public class ListCateDetailFragment extends BaseFragment<CateDetailActivity> {

    private ListRingtoneAdapter mAdapter;
    private boolean hasNext = true; // whether another page can be loaded
    private int lastPage = -1;
    private int keyId = -1; // id of the category to load
    private List<Ringtone> ringtones = new ArrayList<>(); //list my ringtone
    private CateDetailFragmentTask cateDetailFragmentTask; // Retrieve next page

    /**
     * Hides the base scrollListener, so loadData attaches this one, which also triggers paging.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        private long lastRun = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {

            // Record the first visible index to restore it after reloading
            currentScrollIndex = firstVisibleItem;
            // Load more if we have reached the end of the list
            final int lastItem = firstVisibleItem + visibleItemCount;
            // Loads only when the list is longer than the screen and the last row is visible. A
            // first page that fits on screen never loads more.
            if (visibleItemCount < totalItemCount && totalItemCount != 0 && lastItem == totalItemCount) {

                long timeNow = System.currentTimeMillis();

                // At most one request per second, and none while a page is still loading, since
                // that page is already counted in lastPage. Without arguments keyId stays -1 and
                // nothing is paged.
                if (hasNext && keyId > 0 && timeNow - lastRun > 1000L
                        && (cateDetailFragmentTask == null || cateDetailFragmentTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    lastRun = timeNow;
                    if (cateDetailFragmentTask != null) {
                        cateDetailFragmentTask.cancel(true);
                    }
                    cateDetailFragmentTask = new CateDetailFragmentTask(ListCateDetailFragment.this);
                    cateDetailFragmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyId);
                }
            }
        }
    };

    @Override
    protected void processCreateView(View rootView) {
        try {
            mListView = rootView.findViewById(R.id.listview_ringtone);
            waitProgressBar = rootView.findViewById(R.id.progress_bar_loading);

            // Get id of category from the fragment arguments
            Bundle bundle = getArguments();
            if (bundle != null) {
                keyId = bundle.getInt(CateDetailActivity.KEY_CATEGORY_ID);
            }

            // Pages are 1-based: each request pre-increments lastPage, so the first request asks
            // for page 1.
            lastPage = 0;
            ringtones = new ArrayList<>();
            // A new view gets a new adapter for the reloaded pages.
            mAdapter = null;

            cateDetailFragmentTask = new CateDetailFragmentTask(ListCateDetailFragment.this);
            cateDetailFragmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyId);

        } catch (Exception ex) {
            Commons.LOG(ex, "Error: ");
        }

    }

    @Override
    public View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_home_list, container, false);
    }

    /** Append the loaded ringtones and refresh the list */
    @SuppressWarnings("all")
    private void loadData(List<Ringtone> result) {

        // Results are appended. A null or empty page leaves the data unchanged but still refreshes
        // the list.
        if (result != null && result.size() > 0) {
            ringtones.addAll(result);
        }

        if (mAdapter == null) {
            mAdapter = new ListRingtoneAdapter(getHostActivity(), ringtones);
            mAdapter.setLoadViewListener(loadListener); // Handle onClick listener for each item view
            mListView.setOnScrollListener(scrollListener);
            mListView.setAdapter(mAdapter); // Init adapter
        } else {
            mAdapter.setList(ringtones); // Update list
            mAdapter.notifyDataSetChanged();
        }

        // Sets the selection of list, used to retain position list when user change screen
        mListView.setSelection(currentScrollIndex);

        // A non-empty list fills its parent; an empty one wraps its content.
        if (ringtones.size() > 0) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (ringtones.size() == 0) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    @Override
    public void onDestroy() {
        if (cateDetailFragmentTask != null) {
            cateDetailFragmentTask.cancel(true);
            cateDetailFragmentTask = null;
        }
        super.onDestroy();
    }

    /** Get ringtones from server */
    private static class CateDetailFragmentTask extends AsyncTask<Integer, ProgressBar, List<Ringtone>> {

        /**
         * Held weakly so a slow request doesn't keep a destroyed fragment alive. Each callback
         * checks for null.
         */
        private WeakReference<ListCateDetailFragment> weakReference;

        private CateDetailFragmentTask(ListCateDetailFragment fragment) {
            this.weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ListCateDetailFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.showWaitingBar();
                // hasNext is reset here, before doInBackground runs, which may clear it again for
                // the unpaged top lists.
                fragment.hasNext = true;
            }
        }

        @Override
        public List<Ringtone> doInBackground(Integer... params) {

            ListCateDetailFragment fragment = weakReference.get();

            if (fragment == null || fragment.getContext() == null) {
                cancel(true);
                return new ArrayList<>();
            }

            int id = params[0];

            // keyId is compared against these resource ids. The two non-global top lists arrive in
            // a single response, so paging stops for them.
            if (id == R.id.listTopNew) {

                fragment.hasNext = false;
                return HttpGetService.topnewRingtone();

            } else if (id == R.id.listTopDownload) {

                fragment.hasNext = false;
                return HttpGetService.topdownRingtone();

            } else if (id == R.id.listTopNewGlobal) {

                return HttpGetService.topNewInTheWorld(++fragment.lastPage);

            } else if (id == R.id.listTopDownGlobal) {

                return HttpGetService.topdownInTheWorld(++fragment.lastPage);

            } else {

                return HttpGetService.ringtoneCategory(id, ++fragment.lastPage);

            }

        }

        @Override
        public void onPostExecute(List<Ringtone> result) {

            ListCateDetailFragment fragment = weakReference.get();

            if (fragment == null || fragment.getContext() == null || result == null) {
                cancel(true);
                return;
            }

            // A page shorter than URLBuilder.LIMIT (20) items marks the end. For example, 13 results stop further
            // loads.
            fragment.hasNext = fragment.hasNext && result.size() >= URLBuilder.LIMIT;
            fragment.hideWaitingBar();
            fragment.loadData(result);
        }
    }
}
