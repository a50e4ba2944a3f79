/*
 * Runs the ringtone search screen, where a text field with suggestions drives one or more
 * registered search listeners and a fragment placed in the search container shows the results.
 * Every way of searching ends in doSearchListener: the keyboard action, picking a suggestion, the
 * search button, the top bar and the back key. doSearchListener hides the keyboard for a non-empty
 * key and passes the key to each listener. A keyword from the launching intent is put into the
 * field on create and again on each resume, until getKeySearch consumes it.
 */
package com.pelvoria.popular.ringtones;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.pelvoria.popular.ringtones.adapter.SearchRingtoneAdapter;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.fragment.SearchFragment;
import com.pelvoria.popular.ringtones.listener.Event;
import com.pelvoria.popular.ringtones.listener.EventListener;
import com.pelvoria.popular.ringtones.listener.SearchListener;
import com.pelvoria.popular.ringtones.model.Ringtone;
import com.pelvoria.popular.ringtones.ui.RingAutoCompleteTextView;

import java.util.HashMap;
import java.util.Map;

public class SearchActivity extends BaseAdsActivity {
	private RingAutoCompleteTextView inputSearch;
	/**
	 * Listeners are keyed by a caller-chosen id, so registering again with the same id replaces
	 * the earlier listener and each id gets at most one call per search.
	 */
	private Map<String, SearchListener> searchListeners = new HashMap<>();
	/**
	 * Keyword from the "keySearch" intent extra; it is null when the extra is absent, and
	 * getKeySearch empties it after handing it out.
	 */
	private String searchKeyword = "";
	private ImageButton btnSearch;
	/**
	 * Minimum typed length passed to setThreshold on the field.
	 */
	private final static int THRESHOLD = 2;
	/**
	 * Receives key events from the field; the event type string is used as the field's current
	 * text.
	 */
	private EventListener<KeyEvent> editListener = new EventListener<KeyEvent>() {
		@Override
		public void onEvent(Event<KeyEvent> event) {
			KeyEvent keyEvent = event.getSource();
			int action = keyEvent.getAction();
			String keySearch = event.getEventType();
			int keyCode = keyEvent.getKeyCode();

			// A search runs on the listed actions or Enter, and also when delete is pressed while
			// the text has at most one character.
			if (action == EditorInfo.IME_ACTION_SEARCH
					|| action == EditorInfo.IME_ACTION_DONE
					|| action == EditorInfo.IME_ACTION_GO
					|| keyCode == KeyEvent.KEYCODE_ENTER
					|| (keyCode == KeyEvent.KEYCODE_DEL && keySearch
							.length() <= 1)) {

				// In the delete case the key is sent as empty, e.g. text "a" plus delete searches
				// with "" instead of "a".
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					keySearch = "";
				}
				doSearchListener(keySearch);
				inputSearch.dismissDropDown();
			}
		}
	};
	private View layoutTopBar;

	@Override
	public void afterOnCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_search);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getSupportActionBar().hide();
		initAds();
		layoutTopBar = findViewById(R.id.layout_topbar);
		if (layoutTopBar != null) {
			layoutTopBar.setVisibility(View.VISIBLE);
			layoutTopBar.setOnClickListener(this);
		}
		inputSearch = findViewById(R.id.edt_search);
		if (inputSearch != null) {
			inputSearch.setTypeface(getFontRegular());
			inputSearch.setEventListener(editListener);
			inputSearch.setThreshold(THRESHOLD);
			inputSearch.setAdapter(new SearchRingtoneAdapter(this));
			inputSearch.setLoadingIndicator(findViewById(R.id.pb_loading_indicator));
			// Picking a suggestion records its name on the adapter, writes it into the field and
			// searches it at once.
			inputSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					Ringtone ringtone = (Ringtone) parent.getItemAtPosition(position);
					SearchRingtoneAdapter adapter = (SearchRingtoneAdapter) parent.getAdapter();
					adapter.setLastKeySearch(ringtone.getName());
					inputSearch.setText(ringtone.getName());
					doSearchListener(ringtone.getName());
				}
			});
		}
		btnSearch = findViewById(R.id.button_search_top);
		btnSearch.setOnClickListener(this);

		searchKeyword = getIntent().getStringExtra("keySearch");
		if (searchKeyword != null && !searchKeyword.isEmpty()) {
			// The intent keyword fills the field without leaving the suggestion dropdown open.
			inputSearch.setText(searchKeyword);
			inputSearch.dismissDropDown();
		}
		View view = findViewById(R.id.layout_add_request);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playback is reset before the request screen opens.
				RingtonePlayer.getInstance().reset();
				Intent intent = new Intent(getApplicationContext(), RequestRingtoneActivity.class);
				startActivity(intent);
			}
		});
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container_search, new SearchFragment())
				.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// While the intent keyword has not been consumed, each resume refills the field with its
		// trimmed value and shows the keyboard.
		if (searchKeyword != null && !searchKeyword.isEmpty()) {
			setTextSearch(searchKeyword.trim());
			setVisibilityEditText(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// The top bar stops playback, clears the field and searches with the now empty text.
		if (v == layoutTopBar) {
			RingtonePlayer.getInstance().reset();
			inputSearch.dismissDropDown();
			setVisibilityEditText(View.VISIBLE);
			setTextSearch("");
			doSearchListener(inputSearch.getText().toString());
		}

		if (v == btnSearch) {
			inputSearch.dismissDropDown();
			doSearchListener(inputSearch.getText().toString());
		}
	}

	@Override
	public void onBackPressed() {
		// A first back press clears a non-empty search and sends an empty key to the listeners;
		// only a back press with an empty field leaves the screen.
		if (inputSearch.getText() != null
				&& !inputSearch.getText().toString().isEmpty()) {
			setTextSearch("");
			doSearchListener("");
			RingtonePlayer.getInstance().reset();
		} else {
			super.onBackPressed();
		}
	}

	public void setSearchListener(String id, SearchListener searchListener) {
		searchListeners.put(id, searchListener);
	}

	/**
	 * Call event search text change
	 * 
	 * @param keySearch
	 */
	private void doSearchListener(String keySearch) {
		if (keySearch.length() >= 0) {
			if (keySearch.length() > 0) {
				// The keyboard is hidden only for a non-empty key, so the empty key sent when
				// clearing does not hide it.
				hideInputSearch();
			}
			// Listeners are called in HashMap order, which is not fixed; an exception in one is
			// logged and the rest are still called.
			for (SearchListener li : searchListeners.values()) {
				try {
					li.doSearch(keySearch);
				} catch (Exception e) {
					Commons.LOG(e, "doSearchListener");
				}
			}
		}
	}

	public void hideInputSearch() {
		inputSearch.requestFocus();
		InputMethodManager imm = (InputMethodManager) SearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(inputSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void setTextSearch(String key) {
		// The key is recorded on the adapter before it is written into the field.
		SearchRingtoneAdapter adapter = (SearchRingtoneAdapter) inputSearch.getAdapter();
		adapter.setLastKeySearch(key);
		inputSearch.setText(key);
	}

	/**
	 * Returns the intent keyword once; later calls return an empty string, and onResume stops
	 * refilling the field.
	 */
	public String getKeySearch() {
		String currentKey = searchKeyword;
		searchKeyword = "";
		return currentKey;
	}

	/**
	 * Shows the search field with the soft keyboard, or hides the keyboard otherwise.
	 */
	private void setVisibilityEditText(int visibility) {
		inputSearch.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			inputSearch.requestFocus();
			InputMethodManager imm = (InputMethodManager) SearchActivity.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(inputSearch,
						InputMethodManager.SHOW_IMPLICIT);
			}
		} else {
			hideInputSearch();
		}
	}
	
}
