/*
 * Tests the search screen: deep links mapped to search keys, the tag cloud, local matches followed
 * by server pages, empty results, and server suggestions. Searches start from the main screen's
 * top bar, and the helpers wait until the tags or an exact number of result rows appear. Result
 * counts add the local matches to the server's page of 20, so a change to either side shows up as
 * a wrong count.
 */
package com.pelvoria.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvoria.popular.ringtones.tablayout.TagFlowLayout;
import com.pelvoria.popular.ringtones.ui.RingAutoCompleteTextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

// Native graphics: the suggestion dropdown needs a visible window, which draws its frames.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest extends AppTest {

    private static SearchActivity openSearch(MainActivity main) throws Exception {
        // Tapping the top bar starts the search screen.
        main.findViewById(R.id.layout_topbar).performClick();
        Intent search = nextStarted();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        return launch(SearchActivity.class, search);
    }

    private static TagFlowLayout tags(SearchActivity search) throws Exception {
        // Tags arrive after the screen opens, so the layout is awaited until it has at least one
        // child.
        TagFlowLayout tags = search.findViewById(R.id.id_flowlayout);
        waitFor("the tags", () -> tags.getChildCount() > 0);
        return tags;
    }

    private static ListView results(SearchActivity search, int count) throws Exception {
        ListView list = search.findViewById(R.id.listsearch_ringtone);
        // Waiting for an exact count means partly loaded results fail to match rather than pass
        // early.
        waitFor(count + " results", () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && list.getAdapter().getCount() == count);
        return list;
    }

    private static void search(SearchActivity search, String key) {
        ((TextView) search.findViewById(R.id.edt_search)).setText(key);
        search.findViewById(R.id.button_search_top).performClick();
    }

    private static String extraOf(String link) throws Exception {
        // The link is handed to `StartActivity`, and 1100 ms of clock pass before the next started
        // activity is read.
        launch(StartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        advance(1100);
        return nextStarted().getStringExtra("onSearchKey");
    }

    @Test
    public void deepLinksGiveTheirSearchKey() throws Exception {
        // Hyphens and underscores in the slug become spaces, and a doubled hyphen gives a single
        // space: "love--song_2" yields "love song 2".
        assertEquals("love song 2", extraOf("https://ringtones.example/tim-kiem/love--song_2.html"));
        assertEquals("rock anthem", extraOf("https://ringtones.example/bai-hat/rock-anthem.html"));
        // The category segment gives its last path part as the key, with no ".html" needed.
        assertEquals("pop", extraOf("https://ringtones.example/danh-muc/pop"));
        assertEquals("topnew", extraOf("https://ringtones.example/top-news"));
        assertEquals("topdown", extraOf("https://ringtones.example/top-downloads"));
        // A path with no mapping gives no search key.
        assertEquals(null, extraOf("https://ringtones.example/about"));
    }

    @Test
    public void aDeepLinkOpensTheSearchOfItsKey() throws Exception {
        MainActivity main = startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ringtones.example/tim-kiem/love-song.html")));
        Intent intent = nextStarted();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("love song", intent.getStringExtra("keySearch"));
        SearchActivity search = launch(SearchActivity.class, intent);
        ListView list = results(search, 2);
        assertEquals("Love Song", rowName(list, 0));
        assertEquals("Love Song", rowName(list, 1));
        // The key is sent to the server as the "q" parameter.
        assertEquals("love song", backend.requests("/rest/ringtones").get(0).get("q"));
    }

    @Test
    public void anEmptyQueryShowsTheServersTagsAndATagSearchesIt() throws Exception {
        SearchActivity search = openSearch(startApp());
        TagFlowLayout tags = tags(search);
        // 13 tags: the two top lists first, then the server's keywords, with "love" at index 2.
        assertEquals(13, tags.getChildCount());
        assertEquals(search.getString(R.string.top_new), ((TextView) tags.getChildAt(0)).getText());
        assertEquals(search.getString(R.string.top_downloads), ((TextView) tags.getChildAt(1)).getText());
        assertEquals("love", ((TextView) tags.getChildAt(2)).getText());

        tags.getChildAt(2).performClick();
        ListView list = results(search, 6);
        // Picking a tag hides the cloud and puts the tag into the search field.
        assertEquals(View.GONE, tags.getVisibility());
        assertEquals("love", ((TextView) search.findViewById(R.id.edt_search)).getText().toString());

        // The bundled list's header row named "topnew" matches too.
        tags.getChildAt(0).performClick();
        // 1 + 20 rows: the bundled list's header row plus one page of 20 from the top-new
        // endpoint.
        results(search, 1 + 20);
        assertEquals(1, backend.requests("/rest/ringtopnew").size());
    }

    @Test
    public void withoutTheServersKeywordsTheBundledOnesShow() throws Exception {
        MainActivity main = startApp();
        // The backend is taken down only after the app has started, so just the keyword request
        // fails.
        standin.Backend.down();
        TagFlowLayout tags = tags(openSearch(main));
        assertEquals("love", ((TextView) tags.getChildAt(2)).getText());
        // The bundled fallback gives 8 tags, still with "love" at index 2.
        assertEquals(8, tags.getChildCount());
    }

    @Test
    public void searchShowsOfflineMatchesThenTheServersPagesAsItScrolls() throws Exception {
        SearchActivity search = openSearch(startApp());
        RingAutoCompleteTextView input = search.findViewById(R.id.edt_search);
        search(search, "e");
        // 9 + 20 rows: nine bundled matches plus the server's first page of 20.
        ListView list = results(search, 9 + 20);
        // Reaching row 28, the last one, and letting 1500 ms pass asks for the next page.
        row(list, 28);
        advance(1500);
        row(list, 27);
        // The next page adds 4 rows, and the list keeps its scroll position rather than jumping to
        // the top.
        results(search, 9 + 24);
        advance(20);
        assertTrue(list.getFirstVisiblePosition() > 0);
        List<Map<String, String>> pages = backend.requests("/rest/ringtones");
        // The second page is asked for from offset 20.
        assertEquals("20", pages.get(pages.size() - 1).get("offset"));

        // The first back press clears the query and shows the tags again, and the second closes
        // the screen.
        search.onBackPressed();
        assertEquals("", input.getText().toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.id_flowlayout).getVisibility());
        search.onBackPressed();
        assertTrue(search.isFinishing());
    }

    @Test
    public void eachSearchShowsItsBundledMatchesAtOnceAlsoWithoutANetwork() throws Exception {
        SearchActivity search = openSearch(startApp());
        search(search, "piano");
        results(search, 2);
        offline();
        search(search, "golden");
        // Bundled matches show even with no network.
        assertEquals("Golden Hour", rowName(results(search, 1), 0));
    }

    @Test
    public void aSearchWithoutMatchesSaysSo() throws Exception {
        SearchActivity search = openSearch(startApp());
        search(search, "zzz");
        waitFor("the toast", () -> search.getString(R.string.empty_result).equals(ShadowToast.getTextOfLatestToast()));
        // The toast is reset so that the offline wait cannot pass on the earlier toast.
        ShadowToast.reset();
        offline();
        search(search, "qqq");
        waitFor("the toast offline", () -> search.getString(R.string.empty_result).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSearchViewDestroyedWhileAPageLoadsComesBackWorking() throws Exception {
        SearchActivity search = openSearch(startApp());
        search(search, "e");
        Fragment fragment = search.getSupportFragmentManager().findFragmentById(R.id.container_search);
        // Detaching destroys the fragment's view while the page request is still in flight.
        search.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        settle();
        // After reattaching, the tags and a fresh search must work again.
        search.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        tags(search);
        search(search, "piano");
        results(search, 2);
    }

    @Test
    public void typingTwoLettersShowsTheServersSuggestionsAndPickingOneSearchesIt() throws Exception {
        SearchActivity search = openSearch(startApp());
        RingAutoCompleteTextView input = search.findViewById(R.id.edt_search);
        // The window manager shows the screen's window, so that its dropdown may show.
        search.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        input.requestFocus();
        input.setText("lo");
        // Two letters are enough to ask for suggestions, and the dropdown must be showing with
        // five entries.
        waitFor("the suggestions", () -> input.getAdapter().getCount() == 5 && input.isPopupShowing());
        assertEquals(View.GONE, search.findViewById(R.id.pb_loading_indicator).getVisibility());
        // Suggestions are asked for with a "limit" of 5.
        assertEquals("5", backend.requests("/rest/suggestion").get(0).get("limit"));
        // The dropdown list is reached through the private "mPopup" field by reflection, because
        // `AutoCompleteTextView` does not expose it.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView dropdown = ((ListPopupWindow) popup.get(input)).getListView();
        // Picking the second entry fills the field and starts a search for it.
        dropdown.performItemClick(dropdown.getChildAt(1), 1, 1);
        assertEquals("Sweet Melody", input.getText().toString());
        ListView list = results(search, 1);
        assertEquals("Sweet Melody", rowName(list, 0));
    }
}
