/*
 * Lists ringtone categories and opens the category detail screen for a chosen entry. On creation
 * it inflates its content stub and wires the top bar and four fixed "top" entries to its click
 * handler. It then starts a background task that fetches categories over HTTP, hides the progress
 * bar and binds them to the list. Fixed entries and fetched rows both end in gotoListCate, which
 * puts a name and an integer id into the detail activity's extras.
 */
package com.pelvoria.popular.ringtones;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.model.Category;
import com.pelvoria.popular.ringtones.request.HttpGetService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryActivity extends BaseAdsActivity {

    private ListView listViewCategories;
    /**
     * Kept so onDestroy can cancel the fetch. It is set to null afterwards, so a second destroy
     * skips the cancel.
     */
    private LoadingCategoriesTask cateTask;

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_category);

        // The activity layout holds only a ViewStub placeholder. list_category and
        // progress_loading exist only after inflate() swaps in the category content.
        ViewStub v = findViewById(R.id.content_container);
        v.setLayoutResource(R.layout.content_category);
        v.inflate();

        this.findViewById(R.id.layout_topbar).setOnClickListener(this);
        this.findViewById(R.id.listTopNew).setOnClickListener(this);
        this.findViewById(R.id.listTopDownload).setOnClickListener(this);
        this.findViewById(R.id.listTopNewGlobal).setOnClickListener(this);
        this.findViewById(R.id.listTopDownGlobal).setOnClickListener(this);

        this.listViewCategories = findViewById(R.id.list_category);
        // Runs on the thread pool executor, so the fetch does not queue behind other AsyncTasks on
        // the default serial executor.
        cateTask = new LoadingCategoriesTask(this);
        cateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        initViewFooter(R.id.icon_category_action);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // A true result means the shared handler already acted on a navigation id, so nothing else
        // runs for this click.
        if (onClickChangeActivityView(id)) {
            return;
        }

        if (id == R.id.listTopNew ||
                id == R.id.listTopDownload ||
                id == R.id.listTopNewGlobal ||
                id == R.id.listTopDownGlobal) {

            // The fixed entries are TextViews. Their visible label becomes the category name, and
            // the view's resource id is passed as the category id.
            String name = ((TextView) v).getText().toString();
            gotoListCate(id, name);
        }

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            changeActivity(MainActivity.class, false);
        }
    }

    /**
     * Any exception while building the extras or starting the activity is logged and the click is
     * dropped.
     */
    private void gotoListCate(int id, String name) {
        try {
            Intent intent = new Intent(this, CateDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(CateDetailActivity.KEY_CATEGORY_NAME, name);
            bundle.putInt(CateDetailActivity.KEY_CATEGORY_ID, id);
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (Exception e) {
            Commons.LOG(e);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling with interrupt stops a running fetch. The task's callbacks also stop on their
        // own if the weak reference is already cleared.
        if (cateTask != null) {
            cateTask.cancel(true);
            cateTask = null;
        }
        super.onDestroy();
    }

    /**
     * Each Category becomes a map with "id" and "name". Only "name" is bound to the row view; "id"
     * is read back on click.
     */
    private void renderAdapter(List<Category> list) {
        final List<Map<String, String>> data = new ArrayList<>();
        for (Category category : list) {
            Map<String, String> map = new HashMap<>();
            map.put("id", category.getId());
            map.put("name", category.getName());
            data.add(map);
        }

        SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),
                data,
                R.layout.category_row,
                new String[]{"name"},
                new int[]{R.id.categoryName}
        );

        this.listViewCategories.setAdapter(adapter);
        this.listViewCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position indexes data because the adapter was built from the same list in
                    // the same order. Integer.valueOf turns an id of "12" into category 12. A
                    // non-numeric or null id throws, and the exception is logged.
                    Map<String, String> cate = data.get(position);
                    gotoListCate(Integer.valueOf(cate.get("id")), cate.get("name"));
                } catch (Exception e) { Commons.LOG(e); }
            }
        });
    }

    /**
     * Static, with a weak reference, so a pending task does not keep a destroyed activity
     * reachable. Each callback re-reads the reference and stops when it is gone.
     */
    private static class LoadingCategoriesTask extends AsyncTask<Void, ProgressBar, List<Category>> {

        private WeakReference<CategoryActivity> weakReference;

        private LoadingCategoriesTask(CategoryActivity activity) {
            this.weakReference = new WeakReference<>(activity);
        }


        @Override
        public void onPreExecute() {
            CategoryActivity activity = this.weakReference.get();
            if (activity == null || activity.getApplicationContext() == null) {
                this.cancel(true);
                return;
            }

            super.onPreExecute();
        }

        @Override
        public List<Category> doInBackground(Void... params) {

            CategoryActivity activity = this.weakReference.get();
            if (activity == null || activity.getApplicationContext() == null) {
                this.cancel(true);
                return Collections.emptyList();
            }

            return HttpGetService.getCategories(activity.getApplicationContext());
        }

        @Override
        public void onPostExecute(List<Category> result) {
            CategoryActivity activity = this.weakReference.get();
            // A null result leaves the spinner showing and the list empty. An empty list hides the
            // spinner and binds no rows.
            if (activity == null || activity.getApplicationContext() == null || result == null) {
                this.cancel(true);
                return;
            }

            activity.findViewById(R.id.progress_loading).setVisibility(View.GONE);
            activity.renderAdapter(result);
        }
    }


}
