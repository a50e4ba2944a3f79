/*
 * Screen that shows a grid of other apps. On creation it sets the layout and starts MoreAppTask on
 * the thread pool, but only when a network is connected. The task fetches the list in the
 * background, then on the main thread hides the loading view and fills the grid through
 * showMoreApp. onDestroy cancels the task, and Back always goes to MainActivity.
 */
package com.pelvoria.popular.ringtones;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.pelvoria.popular.ringtones.adapter.MoreAppAdapter;
import com.pelvoria.popular.ringtones.common.InternetChecker;
import com.pelvoria.popular.ringtones.model.App;
import com.pelvoria.popular.ringtones.request.HttpGetService;

import java.lang.ref.WeakReference;
import java.util.List;

public class MoreAppActivity extends BaseActivity {
    private MoreAppAdapter mAdapter;
    private GridView gridView;
    private MoreAppTask moreAppTask;
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        getSupportActionBar().hide();
        setContentView(R.layout.activity_more_app);
        gridView = findViewById(R.id.list_moreApp);
        initViewFooter(R.id.icon_more_app_action);
        moreAppTask = new MoreAppTask(this);
        // Offline, no task runs, so the loading view is never hidden.
        if (InternetChecker.isNetworkConnected(getApplicationContext())) {
            moreAppTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onBackPressed() {
        changeActivity(MainActivity.class, false);
    }

    @Override
    protected void onDestroy() {
        if (moreAppTask != null) {
            moreAppTask.cancel(true);
            moreAppTask = null;
        }
        super.onDestroy();
    }

    /**
     * The first call creates and attaches the adapter; later calls swap its list and refresh the
     * grid.
     */
    private void showMoreApp(List<App> apps) {
        if (mAdapter == null) {
            mAdapter = new MoreAppAdapter(this, apps);
            gridView.setAdapter(mAdapter);
        } else {
            mAdapter.setList(apps);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        onClickChangeActivityView(view.getId());
    }

    /**
     * Get more applications of store
     */
    private static class MoreAppTask extends AsyncTask<String, Integer, List<App>> {
        /**
         * A weak reference lets a destroyed activity be collected while the request is still
         * running.
         */
        private WeakReference<MoreAppActivity> weakReference;

        private MoreAppTask(MoreAppActivity cxt) {
            weakReference = new WeakReference<>(cxt);
        }

        @Override
        public List<App> doInBackground(String... params) {
            return HttpGetService.getMoreApps();
        }

        @Override
        public void onPostExecute(List<App> apps) {
            super.onPostExecute(apps);
            MoreAppActivity activity = weakReference.get();
            // A null result also returns early here, leaving the loading view visible.
            if (activity == null || activity.getApplicationContext() == null || apps == null) {
                cancel(true);
                return;
            }
            // Hide loading
            activity.findViewById(R.id.progress_loading).setVisibility(View.GONE);
            activity.showMoreApp(apps);
        }
    }
}
