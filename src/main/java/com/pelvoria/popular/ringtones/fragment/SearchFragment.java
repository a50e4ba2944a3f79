/*
 * Searches ringtones by keyword and shows either a cloud of suggested keyword tags or a paged
 * result list. A search starts from the host activity's keyword, a tapped tag or a tapped
 * suggestion row. An empty keyword fetches tags with KeyWordTask, while a non-empty one shows
 * matching offline ringtones at once and queues an online page request. TaskSearch starts queued
 * SearchRingtoneTask objects one at a time, and each finished page adds its results to mList and
 * starts the next queued request. Scrolling to the bottom queues further pages until a page comes
 * back empty, and the paging fields are written both on the UI thread and in background work.
 */
package com.pelvoria.popular.ringtones.fragment;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvoria.popular.ringtones.MainApplication;
import com.pelvoria.popular.ringtones.R;
import com.pelvoria.popular.ringtones.RingtonePlayer;
import com.pelvoria.popular.ringtones.SearchActivity;
import com.pelvoria.popular.ringtones.adapter.ListRingtoneAdapter;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.common.InternetChecker;
import com.pelvoria.popular.ringtones.listener.Event;
import com.pelvoria.popular.ringtones.listener.EventListener;
import com.pelvoria.popular.ringtones.listener.LoadViewListener;
import com.pelvoria.popular.ringtones.listener.SearchListener;
import com.pelvoria.popular.ringtones.model.Ringtone;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;
import com.pelvoria.popular.ringtones.request.HttpGetService;
import com.pelvoria.popular.ringtones.tablayout.FlowLayout;
import com.pelvoria.popular.ringtones.tablayout.TagAdapter;
import com.pelvoria.popular.ringtones.tablayout.TagFlowLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class SearchFragment extends BaseFragment<SearchActivity> {
    /**
     * Kept so that onDestroyView can cancel the keyword fetch.
     */
    private KeyWordTask keyWordTask;
    /**
     * Passed as the first two arguments of recordEvent for each keyword search page.
     */
    private final String SEARCH_KEYWORD = "SearchKeyword";
    private TagFlowLayout mFlowLayout;
    private LayoutInflater mInflater;
    private ListRingtoneAdapter mAdapter;
    /**
     * First visible row, saved on every scroll and reapplied by loadData; doSearch and the first
     * page of a keyword search reset it to 0.
     */
    private int currentScrollIndex = 0;
    /**
     * Offline matches followed by every online page of the current search.
     */
    private List<Ringtone> mList = new ArrayList<>();

    /**
     * Set when a page comes back null or empty, and it then blocks scroll-triggered loads until
     * doSearch clears it.
     */
    private boolean isLastPage = false;
    /**
     * False from a page task's onPreExecute until its onPostExecute, so TaskSearch.run holds
     * scroll-triggered pages while one is in flight.
     */
    private boolean isDone = false;
    /**
     * Each SearchRingtoneTask increments this before fetching, so the first request after doSearch
     * asks for page 1.
     */
    private int lastPage = 0;
    /**
     * Trimmed keyword of the current search; empty means the tag cloud is showing and no page
     * request starts.
     */
    private String keepKeySearch = "";
    private String setKeyword = "";
    /**
     * True when the queued page comes from doSearch and false when it comes from scrolling; only a
     * doSearch page may start while another page is in flight.
     */
    private boolean isDoSearch=false;
    /**
     * One queue per fragment instance, created with the fragment rather than with its view.
     */
    private TaskSearch taskSearch = new TaskSearch();
    /**
     * Number of leading server keywords treated as fixed tags; the FIXED_KEYWORD_NUM preference
     * overrides the default in processCreateView.
     */
    private int fixedKeywordNum = 4;

    @Override
    protected void processCreateView(View view) {
        try {
            mListView = view.findViewById(R.id.listsearch_ringtone);
            waitProgressBar = view.findViewById(R.id.progress_bar_loading);
            mInflater = LayoutInflater.from(getContext());
            mFlowLayout = view.findViewById(R.id.id_flowlayout);
            // A new view gets a new adapter.
            mAdapter = null;
            fixedKeywordNum = RingtonePreferences.getInstance().getInteger(RingtonePreferences.ReferenceKey.FIXED_KEYWORD_NUM, fixedKeywordNum);

            //enable searching when initializing the fragment
            SearchActivity activity = getHostActivity();
            activity.setSearchListener(getClass().getName(), searchListener);
            setKeyword = activity.getKeySearch();
            // A null or empty activity keyword becomes "" and opens the tag cloud; any other
            // keyword is searched at once.
            String key = !TextUtils.isEmpty(setKeyword) ? setKeyword : "";
            searchListener.doSearch(key);
        } catch (Exception e) {
            Commons.LOG(e, "Error: ");
        }
    }

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    /**
     * The first call for a view builds the adapter and attaches its listeners and the scroll
     * listener, and later calls hand the new data to that same adapter.
     */
    private void loadData(List<Ringtone> list) {
        // Only a non-empty list is passed to checkDownloadedRing.
        if (list != null && list.size() > 0)
            Commons.checkDownloadedRing(list);
        if (mAdapter == null) {
            mAdapter = new ListRingtoneAdapter(getHostActivity(), list);
            mAdapter.setLoadViewListener(loadListenerSearch);
            mAdapter.addUpdateEventListener(updateListener);
            mListView.setOnScrollListener(scrollListener);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setDataChange(list);
        }
        // Reapplies the row saved by the scroll listener, so appending a page keeps the user's
        // place.
        mListView.setSelection(currentScrollIndex);
        // MATCH_PARENT when there are rows and WRAP_CONTENT when the list is empty.
        if (list.size() > 0) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (list.size() == 0) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Saves the scroll position and queues the next page when the bottom row comes into view.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        // Time of the last page request made from scrolling, used for the 1000 ms throttle.
        private long lastRun = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            currentScrollIndex = firstVisibleItem;
            // Paging only happens when the list is longer than the screen: with the first visible
            // row 12, 8 rows visible and 20 in total, 12 + 8 = 20 reaches the bottom and the next
            // page loads.
            if (visibleItemCount < totalItemCount && totalItemCount != 0) {
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    long now = System.currentTimeMillis();
                    // No request is made after the last page, while the tag cloud shows, or within
                    // 1000 ms of the previous request, because onScroll keeps firing while the
                    // bottom row stays visible.
                    if (!isLastPage
                            && keepKeySearch != null && keepKeySearch.length() > 0 && (now - lastRun) > 1000) {
                        lastRun = now;
                        // Marks this as a scroll load, so run waits until the current page is
                        // done.
                        isDoSearch=false;
                        taskSearch.addTask(new SearchRingtoneTask(SearchFragment.this)).run();
                    }
                }
            }
        }
    };

    /**
     * Copies the online flag and file from the event's ringtone onto the adapter item at
     * currentPosition and stores that row's view in updateItem; events before the adapter exists
     * or with a negative currentPosition are only logged.
     */
    private EventListener<Ringtone> updateListener = new EventListener<Ringtone>() {
        @Override
        public void onEvent(final Event<Ringtone> event) {
            if (mAdapter == null || currentPosition < 0) {
                Commons.LOG("update from outside activity(Search)");
                return;
            }
            if (event.getEventType().equals(Commons.UpdateDownloadList)) {
                Ringtone ringtone = event.getSource();
                Ringtone item = mAdapter.getItem(currentPosition);
                if (item != null) {
                    item.online(ringtone.isOnline()).file(ringtone.getFile());
                }
                //remember the row view of the updated item
                int first = mListView.getFirstVisiblePosition();
                // The child index is relative to the first visible row: currentPosition 15 with
                // first visible row 10 gives child 5, and a row that is off screen gives null.
                updateItem = mListView.getChildAt(currentPosition - first);
            }
        }
    };

    private SearchListener searchListener = new SearchListener() {
        @Override
        public void doSearch(String key) {
            // A new search starts at the top, from page 0, with paging open, and isDoSearch lets
            // its first page start even while an older page is in flight.
            currentScrollIndex = 0;
            lastPage = 0;
            isLastPage = false;
            isDoSearch=true;
            // key must not be null, and a key made only of spaces trims to empty and opens the tag
            // cloud.
            keepKeySearch = key.trim();
            if (keepKeySearch.length() == 0 || keepKeySearch.isEmpty()) {
                mList.clear();
                keyWordTask = new KeyWordTask(SearchFragment.this);
                keyWordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mFlowLayout.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            } else {
                mFlowLayout.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                // Case-insensitive substring match against the bundled offline list, shown at once.
                // mList is a new list, and online pages are appended to it in onPostExecute.
                List<Ringtone> ringtones = Commons.dataDefaultOffline(getContext());
                mList = new ArrayList<>();
                for (Ringtone ringtone : ringtones) {
                    if (ringtone.getName().toLowerCase().contains(keepKeySearch.toLowerCase()))
                        mList.add(ringtone);
                }
                loadData(mList);
                // Offline matches are already shown, so without a network the toast appears only
                // when nothing matched.
                if (InternetChecker.isNetworkConnected(getContext())) {
                    taskSearch.addTask(new SearchRingtoneTask(SearchFragment.this)).run();
                } else if (mList.isEmpty()) {
                    showToast(R.string.empty_result);
                }
            }
        }
    };

    /**
     * One click listener serves the row, its status icon, its name and both detail buttons, and it
     * is bound each time the adapter sets up a row view.
     */
    private LoadViewListener loadListenerSearch = new LoadViewListener() {
        @Override
        public void setListener(View view) {
            final ListRingtoneAdapter.ViewHolder holder = (ListRingtoneAdapter.ViewHolder) view.getTag();
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Ringtone ring = (Ringtone) holder.layout.getTag();
                    // A ringtone row opens details from the detail buttons and plays from any
                    // other view, while a non-ringtone row with a URL acts as a keyword suggestion
                    // and starts a new search for its name.
                    if (ring.isRingtone()) {
                        int id = v.getId();
                        if (v.getId() == R.id.btn_click_detail || v.getId() == R.id.btn_click_img) {
                            goToDetailActivity(ring, false, holder.position);
                        } else {
                            // A tap on the status icon uses that icon, and taps on the other views
                            // use the holder's icon.
                            ImageView imageStatus = id == R.id.icon_list_ringtone_status ? (ImageView) v : holder.imgStatus;
                            playRingtone(holder.proBarTime, imageStatus, (Ringtone) holder.layout.getTag(), holder.position);
                        }
                    } else if (ring.getUrl() != null) {
                        setKeyword = ring.getName();
                        getHostActivity().setTextSearch(ring.getName());
                        searchListener.doSearch(ring.getName());
                    }
                }
            };
            holder.layout.setOnClickListener(clickListener);
            holder.imgStatus.setOnClickListener(clickListener);
            holder.tvRingtoneName.setOnClickListener(clickListener);
            holder.btnClick.setOnClickListener(clickListener);
            holder.btnClick.findViewById(R.id.btn_click_img).setOnClickListener(clickListener);
            Ringtone ring = (Ringtone) holder.layout.getTag();
            // Rows are reused, so the player's progress bar and icon move to this row when it
            // holds the ringtone now playing, matched by comparing currentPlay as a string with
            // the id.
            if (ring != null && String.valueOf(currentPlay).equals(ring.getId())) {
                RingtonePlayer.getInstance().setChangeView(holder.proBarTime, holder.imgStatus);
            }
        }
    };

    /**
     * Posts the toast to the UI thread so both TaskSearch.run and onPostExecute can call it; a
     * failure is only logged.
     */
    private void showToast(final int message) {
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Commons.LOG(e, "showToast()");
                }
            }
        });
    }

    /**
     * Fetches one page for the keyword given to execute. It reaches the fragment through a
     * WeakReference, so each step first checks that the fragment and its context still exist.
     */
    private static class SearchRingtoneTask extends AsyncTask<String, ProgressBar, List<Ringtone>> {
        private WeakReference<SearchFragment> weakReference;

        private SearchRingtoneTask(SearchFragment fragment) {
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            SearchFragment fragment = weakReference.get();
            if (fragment != null && fragment.getContext() != null) {
                fragment.showWaitingBar();
                // Cleared before the fetch so that scroll loads queue instead of starting.
                fragment.isDone = false;
            }
        }

        @SuppressWarnings("all")
        @Override
        protected List<Ringtone> doInBackground(String... strings) {
            SearchFragment fragment = weakReference.get();
            if (fragment != null && fragment.getContext() != null) {
                String keyword = "";
                if (strings.length > 0) {
                    keyword = strings[0];
                }
                List<Ringtone> ringtones = null;
                // Incremented here, on the background thread, before the request.
                fragment.lastPage = fragment.lastPage + 1;
                // The two special keys have only one page: page 1 is fetched, and any later page
                // returns an empty list, which sets isLastPage and stops paging.
                if (keyword.equals(Commons.TOPDOWNKEY)) {
                    ringtones = new ArrayList<>();
                    if (fragment.lastPage == 1)
                        ringtones = HttpGetService.topdownRingtone();
                } else if (keyword.equals(Commons.TOPNEWKEY)) {
                    ringtones = new ArrayList<>();
                    if (fragment.lastPage == 1)
                        ringtones = HttpGetService.topnewRingtone();
                } else {
                    try {
                        // Recording is best effort, and a failure does not stop the search.
                        MainApplication.getInstance().recordEvent(fragment.SEARCH_KEYWORD, fragment.SEARCH_KEYWORD, "1");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only the first page goes back to the top; later pages keep the position.
                    if (fragment.lastPage == 1)
                        fragment.currentScrollIndex = 0;
                    ringtones = HttpGetService.searchRingtone(keyword, fragment.lastPage);
                }
                return ringtones;
            }
            // Once cancelled, the task gets onCancelled from AsyncTask instead of onPostExecute.
            cancel(true);
            return Collections.emptyList();
        }

        @Override
        protected void onPostExecute(List<Ringtone> list) {
            SearchFragment fragment = weakReference.get();
            if (fragment != null && fragment.getContext() != null) {
                // A null or empty page marks the end of the results, and a non-empty one is
                // appended after the offline matches and earlier pages.
                if (list != null && list.size() > 0){
                    fragment.mList.addAll(list);
                    fragment.loadData(fragment.mList);
                    fragment.isLastPage = false;
                }else {
                    fragment.isLastPage = true;
                }
                fragment.isDone = true;
                // The toast shows only when neither the offline matches nor any page gave results.
                if (fragment.mList.size() == 0) {
                    fragment.showToast(R.string.empty_result);
                }
                fragment.hideWaitingBar();
                // Starts the next queued page now that isDone is true.
                fragment.taskSearch.run();
                fragment.getHostActivity().hideInputSearch();
            }
        }
    }

    /**
     * Page requests are queued here and started one at a time; doSearch and the scroll listener
     * add tasks and call run, and each finished page calls run again.
     */
    private class TaskSearch {
        private Queue<SearchRingtoneTask> tasks = null;

        private TaskSearch addTask(SearchRingtoneTask task) {
            if (tasks == null) {
                tasks = new LinkedBlockingQueue<>();
            }
            tasks.add(task);
            return this;
        }

        private void addTasks(Collection<SearchRingtoneTask> tasks) {
            for (SearchRingtoneTask task : tasks) {
                addTask(task);
            }
        }

        private void clearTask() {
            try {
                if (tasks != null && tasks.size() > 0) {
                    tasks.clear();
                }
            } catch (Exception e) {
                Commons.LOG(e, "clear tasks failed");
            }
        }

        @SuppressWarnings("all")
        private synchronized void run() {
            // A scroll load waits while a page is in flight, and its task stays queued until that
            // page's onPostExecute calls run.
            if (!isDoSearch && !isDone)
                return;
            if (tasks != null) {
                // Without a network the toast shows and the queue is kept for a later run.
                if (!InternetChecker.isNetworkConnected(getContext())) {
                    showToast(R.string.internet_disconnected);
                    return;
                }
                // The queue is detached, one task is polled and started, and the rest are added
                // back into a fresh queue.
                Queue<SearchRingtoneTask> oldTasks = this.tasks;
                this.tasks = null;
                if(!isDoSearch) {
                    try {
                        // A scroll load waits 200 ms on the calling thread before starting.
                        Thread.sleep(200);
                    } catch (Exception e) {
                        Commons.LOG(e, "Error wait");
                    }
                }
                SearchRingtoneTask task = oldTasks.poll();
                // With an empty keyword the polled task is dropped without starting.
                if (task != null && keepKeySearch != null && keepKeySearch.length() > 0)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,keepKeySearch);
                addTasks(oldTasks);
            }
        }
    }

    @Override
    public void onDestroyView() {
        RingtonePlayer.getInstance().removePlayEventListener(getClass().getSimpleName());

        // Pending page requests are discarded and the keyword fetch is cancelled with the view.
        // The queue itself stays: a running page still calls it, and so does a recreated view.
        if (taskSearch != null) {
            taskSearch.clearTask();
        }
        if (keyWordTask != null) {
            keyWordTask.cancel(true);
            keyWordTask = null;
        }
        super.onDestroyView();
    }

    /**
     * Fetches the server keywords, fills the tag cloud, and makes a tap on a tag fill the search
     * box and run doSearch with that tag's keyword.
     */
    private static class KeyWordTask extends AsyncTask<Void, Integer, List<String>> {
        private WeakReference<SearchFragment> weakReference;

        private KeyWordTask(SearchFragment fragment) {
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            SearchFragment fragment = weakReference.get();
            if (fragment != null && fragment.getContext() != null) {
                fragment.showWaitingBar();
            }
        }

        @Override
        public List<String> doInBackground(Void... voids) {
            // Runs without touching the fragment, so it skips the weak-reference check.
            return HttpGetService.getKeywords();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecute(final List<String> keywords) {
            super.onPostExecute(keywords);
            final SearchFragment fragment = weakReference.get();
            if (fragment != null && fragment.getContext() != null) {
                fragment.hideWaitingBar();
                // With no keywords only the waiting bar hides, and the tag cloud stays as it was.
                if (keywords.size() == 0)
                    return;

                // Example: fixedKeywordNum 4 and 20 keywords give fixedCount 4. That takes keywords
                // 1-3 in order, then 11 of keywords 5-19 shuffled, for 14 tags. Keywords 0 and 4
                // are not shown.
                final List<String> data = new ArrayList<>();
                int fixedCount = Math.min(fragment.fixedKeywordNum, keywords.size());
                data.addAll(keywords.subList(1, fixedCount)); //don't get first data in keywords
                if (keywords.size() > fixedCount) {
                    List<String> otherKeywords = new ArrayList<>();
                    for (int i = fixedCount + 1; i < keywords.size(); i++) {
                        otherKeywords.add(keywords.get(i));
                    }
                    Collections.shuffle(otherKeywords);
                    // At most 11 shuffled keywords are added after the fixed ones.
                    data.addAll(otherKeywords.subList(0, Math.min(11, otherKeywords.size())));
                }
                fragment.mFlowLayout.setAdapter(new TagAdapter<String>(data) {
                    @Override
                    public View getView(FlowLayout parent, int position, String s) {
                        TextView tv = (TextView) fragment.mInflater.inflate(R.layout.textkeyword,
                                fragment.mFlowLayout, false);
                        // The first two tags show fixed labels in place of their text, but a tap
                        // on them still searches with the keyword stored in data.
                        if (position == 0) {
                            tv.setText(R.string.top_new);
                        } else if (position == 1) {
                            tv.setText(R.string.top_downloads);
                        } else {
                            tv.setText(s);
                        }
                        return tv;
                    }
                });

                fragment.mFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                    @Override
                    public boolean onTagClick(View view, int position, FlowLayout parent) {
                        SearchActivity activity = fragment.getHostActivity();
                        activity.setTextSearch(data.get(position));
                        fragment.searchListener.doSearch(data.get(position));
                        return true;
                    }
                });

            } else {
                cancel(true);
            }
        }
    }
}
