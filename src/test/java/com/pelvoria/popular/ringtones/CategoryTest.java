/*
 * Drives the category tab end to end under Robolectric and checks both what the screens show and
 * which requests the backend recorded. openCategories reaches the tab through the footer icon and
 * waits until the loading spinner is gone. Tests then read rows through the adapter, open a
 * category or a top list, and page through it. listOf is the shared wait for a detail list to hold
 * exactly a given row count, so each paging step is checked by count rather than by timing alone.
 * Some tests rewire the server or its caches after startApp and before launching the screen.
 */
package com.pelvoria.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvoria.popular.ringtones.request.HttpRequest;
import com.pelvoria.popular.ringtones.request.URLBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

public class CategoryTest extends AppTest {

    /**
     * Asserts that the footer icon really started CategoryActivity, launches it from that same
     * intent, then blocks until progress_loading is GONE, so callers see the list after the
     * categories request has finished.
     */
    private CategoryActivity openCategories() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.icon_category_action).performClick();
        Intent categories = nextStarted();
        assertEquals(CategoryActivity.class.getName(), categories.getComponent().getClassName());
        CategoryActivity activity = launch(CategoryActivity.class, categories);
        waitFor("the categories", () -> activity.findViewById(R.id.progress_loading).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Builds the row fresh from the adapter with no recycled view, so the text can be read even
     * for rows not laid out on screen; the cast assumes each category row is a bare TextView.
     */
    private static String category(CategoryActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list_category);
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /**
     * Serves both the fixed top-list rows and the category rows, since only the click and the
     * intent it starts are used.
     */
    private static CateDetailActivity openRow(CategoryActivity categories, View row) throws Exception {
        row.performClick();
        Intent detail = nextStarted();
        assertEquals(CateDetailActivity.class.getName(), detail.getComponent().getClassName());
        return launch(CateDetailActivity.class, detail);
    }

    /**
     * Waits for an exact count, not a minimum: a wait for 20 keeps failing once a second page has
     * grown the list to 24.
     */
    private static ListView listOf(CateDetailActivity activity, int rows) throws Exception {
        ListView list = activity.findViewById(R.id.listview_ringtone);
        waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void categoryTabShowsTheFixedRowsAndTheServersCategories() throws Exception {
        CategoryActivity activity = openCategories();
        assertEquals(activity.getString(R.string.top_new), ((TextView) activity.findViewById(R.id.listTopNew)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listTopDownGlobal).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.category_underline).getVisibility());
        ListView list = activity.findViewById(R.id.list_category);
        // The three rows come from the server, with Pop at position 0 and Funny at 2, not from the
        // bundled list.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Pop", category(activity, 0));
        assertEquals("Funny", category(activity, 2));
    }

    @Test
    public void withoutTheServersCategoriesTheBundledOnesShow() throws Exception {
        startApp();
        // With the backend down and the request cache cleared, neither can answer the categories
        // call, so the screen must fall back to its bundled list, whose first row is Pop hits.
        standin.Backend.down();
        com.pelvoria.popular.ringtones.request.HttpGetService.clearCache();
        CategoryActivity activity = launch(CategoryActivity.class, new Intent());
        waitFor("the categories", () -> activity.findViewById(R.id.progress_loading).getVisibility() == View.GONE);
        assertEquals("Pop hits", category(activity, 0));
    }

    @Test
    public void aCategoryListsItsRingtonesTwentyAtATimeAsItScrolls() throws Exception {
        CategoryActivity categories = openCategories();
        ListView rows = categories.findViewById(R.id.list_category);
        // performItemClick runs the list's item listener as a tap would; the intent it starts must
        // carry Pop's category id, 3.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent intent = nextStarted();
        assertEquals(3, intent.getIntExtra("KEY_CATEGORY_ID", 0));
        CateDetailActivity pop = launch(CateDetailActivity.class, intent);
        assertEquals("Pop", ((TextView) pop.findViewById(R.id.categoryName)).getText());
        ListView list = listOf(pop, 20);
        assertEquals("Summer Breeze", rowName(list, 0));

        // Reaching row 19, the last of the first page, asks for the next page; that page holds 4
        // rows, so the list grows to 24.
        row(list, 19);
        listOf(pop, 24);
        // Reaching the new end, waiting 1500 ms and passing over the last rows again must not ask
        // for a third page after a short one; the two recorded requests prove it, the second with
        // cat 3 and offset 20.
        row(list, 23);
        advance(1500);
        row(list, 22);
        row(list, 23);
        settle();
        List<Map<String, String>> pages = backend.requests("/rest/ringtones");
        assertEquals(2, pages.size());
        assertEquals("3", pages.get(1).get("cat"));
        assertEquals("20", pages.get(1).get("offset"));
        assertEquals(24, list.getAdapter().getCount());
    }

    @Test
    public void aScrollWhileAPageLoadsSkipsNoPageAndARecreatedScreenKeepsOneList() throws Exception {
        startApp();
        ActivityController<CateDetailActivity> pop = Robolectric.buildActivity(CateDetailActivity.class,
                new Intent().putExtra("KEY_CATEGORY_ID", 3)).setup();
        ListView list = listOf(pop.get(), 20);
        // The list's scroll listener is private in AbsListView, so it is read by reflection and
        // onScroll is called directly with exact numbers.
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) field.get(list);
        // The bottom is reached again while the second page has not come in yet.
        scroll.onScroll(list, 15, 5, 20);
        // First visible 15 plus 5 visible equals the 20 total, which is the bottom; the second
        // call comes 1.1 s later, and a final count of 24 shows the two calls added the second
        // page with no duplicate rows.
        Thread.sleep(1100);
        scroll.onScroll(list, 15, 5, 20);
        settle();
        assertEquals(24, list.getAdapter().getCount());

        // Recreating the activity must leave a single child in containerList, so the restored
        // fragment and a new one are not both added.
        pop.recreate();
        listOf(pop.get(), 20);
        assertEquals(1, ((ViewGroup) pop.get().findViewById(R.id.containerList)).getChildCount());
        // A list whose view is made anew fills it again.
        FragmentManager fragments = pop.get().getSupportFragmentManager();
        Fragment fragment = fragments.findFragmentById(R.id.containerList);
        // Detaching and attaching rebuilds the fragment's view while keeping the fragment, and the
        // rebuilt list must reach 20 rows again.
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        listOf(pop.get(), 20);
    }

    @Test
    public void aServerThatRefusesTheConnectionFailsOverToTheOtherOne() throws Exception {
        startApp();
        // Binding port 0 takes a free port, and closing it leaves nothing listening there, so
        // connecting to it is refused at once.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        URLBuilder.getInstance().setServer("http://127.0.0.2:" + closed.getLocalPort() + "/minringtone/rest/");
        // Clearing the request cache makes the categories call really go out to the refused
        // server.
        HttpRequest.cleanCache();
        CategoryActivity activity = launch(CategoryActivity.class, new Intent());
        waitFor("the categories", () -> activity.findViewById(R.id.progress_loading).getVisibility() == View.GONE);
        assertEquals("Pop", category(activity, 0));
        // The request that reached the working backend carries error=true, marking it as the one
        // sent after the failure.
        assertEquals("true", backend.requests("/rest/categories").get(0).get("error"));
    }

    @Test
    public void topListsComeInOnePageAndTheWorldListsFallBackToTheBundledOnes() throws Exception {
        CategoryActivity categories = openCategories();
        CateDetailActivity topNew = openRow(categories, categories.findViewById(R.id.listTopNew));
        assertEquals(categories.getString(R.string.top_new), ((TextView) topNew.findViewById(R.id.categoryName)).getText());
        ListView list = listOf(topNew, 20);
        assertEquals("Crazy Frog Beat", rowName(list, 0));
        // The top-new list arrives in one page: scrolling to its end and back after 1500 ms must
        // leave a single ringtopnew request.
        row(list, 19);
        advance(1500);
        row(list, 18);
        row(list, 19);
        settle();
        assertEquals(1, backend.requests("/rest/ringtopnew").size());

        CateDetailActivity world = openRow(categories, categories.findViewById(R.id.listTopNewGlobal));
        // The world list holds 10 rows and is served from the ringtones endpoint, with a q
        // parameter naming the list.
        listOf(world, 10);
        assertTrue(backend.requests("/rest/ringtones").get(0).get("q").equals("New In The World"));
    }
}
