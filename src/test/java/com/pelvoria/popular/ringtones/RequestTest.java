/*
 * Tests the ringtone request form, opened from the drawer and from the search screen, and which
 * requests reach the server. `fill` sets every field and presses send in one step, so each call is
 * a complete submission.
 */
package com.pelvoria.popular.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class RequestTest extends AppTest {

    private static RequestRingtoneActivity openForm(Intent intent) throws Exception {
        // The started intent must target the form before it is launched.
        assertEquals(RequestRingtoneActivity.class.getName(), intent.getComponent().getClassName());
        return launch(RequestRingtoneActivity.class, intent);
    }

    private static void fill(RequestRingtoneActivity form, String title, String singer, String email) {
        ((Spinner) form.findViewById(R.id.request_type)).setSelection(2);
        ((EditText) form.findViewById(R.id.request_title)).setText(title);
        ((EditText) form.findViewById(R.id.request_singer)).setText(singer);
        ((EditText) form.findViewById(R.id.request_email)).setText(email);
        form.findViewById(R.id.request_send).performClick();
    }

    @Test
    public void aRequestFromTheDrawerReachesTheServer() throws Exception {
        MainActivity main = startApp();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // The drawer's item is selected by calling the listener directly, with no drawer being
        // opened.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.request_ringtone));
        RequestRingtoneActivity form = openForm(nextStarted());
        fill(form, "Rain & Thunder", "The Clouds", "fan@mail.example");
        // A valid submission shows the sent toast and closes the form.
        assertEquals(form.getString(R.string.request_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        settle();
        // `settle` above lets the request reach the backend before its fields are read.
        Map<String, String> request = arrived("/rest/requirering").get(0);
        assertEquals("Alarm", request.get("type"));
        assertEquals("Rain & Thunder", request.get("title"));
        assertEquals("The Clouds", request.get("singer"));
        assertEquals("fan@mail.example", request.get("email"));
    }

    @Test
    public void theSearchScreensRowOpensTheFormWhichRefusesABadEmailAndNoTitle() throws Exception {
        startApp().findViewById(R.id.layout_topbar).performClick();
        SearchActivity search = launch(SearchActivity.class, nextStarted());
        search.findViewById(R.id.layout_add_request).performClick();
        RequestRingtoneActivity form = openForm(nextStarted());
        // An address without a dot in its domain is refused with the invalid-email toast.
        fill(form, "Rain", "The Clouds", "fan@mail");
        assertEquals(form.getString(R.string.request_email_invalid), ShadowToast.getTextOfLatestToast());
        // A title of only a space counts as empty.
        fill(form, " ", "The Clouds", "fan@mail.example");
        assertEquals(form.getString(R.string.request_title_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        settle();
        // Neither refused submission reaches the request endpoint.
        assertTrue(backend.requests("/rest/requirering").isEmpty());
    }
}
