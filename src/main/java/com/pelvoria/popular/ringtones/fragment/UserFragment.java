/*
 * Shows the downloaded ringtones or the favourite ringtones in one list, switched by two buttons.
 * showDownloadView selects the source, and reloadData restyles the buttons and then loads that
 * source. reloadData runs on every resume, on each button click and on each download update event.
 * loadData resets the shared player, then either builds and wires an adapter the first time or
 * passes new data to the existing one.
 */
package com.pelvoria.popular.ringtones.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvoria.popular.ringtones.R;
import com.pelvoria.popular.ringtones.RingtonePlayer;
import com.pelvoria.popular.ringtones.UserActivity;
import com.pelvoria.popular.ringtones.adapter.ListRingtoneAdapter;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.listener.Event;
import com.pelvoria.popular.ringtones.listener.EventListener;
import com.pelvoria.popular.ringtones.model.Ringtone;

import java.util.ArrayList;
import java.util.List;

public class UserFragment extends BaseFragment<UserActivity> implements View.OnClickListener {

    /**
     * True shows downloads and false shows favourites, and each new view starts on downloads.
     */
    private boolean showDownloadView = true;
    private Button btnDownload;
    private Button btnFavorite;

    @Override
    protected void processCreateView(View view) {
        try {
            mListView = view.findViewById(R.id.list_data_user);
            mListView.setVisibility(View.VISIBLE);
            waitProgressBar = view.findViewById(R.id.progress_bar_loading);
            btnDownload = view.findViewById(R.id.download_user);
            btnDownload.setOnClickListener(this);

            btnFavorite = view.findViewById(R.id.favorite_user);
            btnFavorite.setOnClickListener(this);
            showDownloadView = true;
        } catch (Exception e) {
            Commons.LOG(e, "Error: ");
        }
    }

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_user, container, false);
    }

    private void loadData(List<Ringtone> list) {
        // The shared player is reset before every reload.
        RingtonePlayer.getInstance().reset();
        // A null list becomes empty so that the size checks below hold.
        if (list == null)
            list = new ArrayList<>();
        // The adapter is taken from the list view, so listeners are attached and the scroll
        // position restored only when it is first built.
        ListRingtoneAdapter adapter = (ListRingtoneAdapter) mListView.getAdapter();
        if (adapter == null) {
            adapter = new ListRingtoneAdapter(getHostActivity(), list);
            adapter.setLoadViewListener(loadListener);
            adapter.addUpdateEventListener(updateListener);
            mListView.setOnScrollListener(scrollListener);
            mListView.setAdapter(adapter);
            mListView.setSelection(currentScrollIndex);
        } else {
            adapter.setDataChange(list);
        }
        if (list.size() > 0) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (list.size() == 0) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    private EventListener<Ringtone> updateListener = new EventListener<Ringtone>() {
        @Override
        public void onEvent(final Event<Ringtone> event) {
            // Events that arrive before the adapter exists, or with a negative currentPosition,
            // are only logged.
            if (mListView == null || mListView.getAdapter() == null || currentPosition < 0) {
                Commons.LOG("update from outside activity");
                return;
            }
            if (event.getEventType().equals(Commons.UpdateDownloadList)) {
                // A download update reloads the tab that is shown.
                reloadData();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Any click that is not on the download button selects favourites, and only the two
        // buttons use this listener.
        showDownloadView = v.getId() == R.id.download_user;
        reloadData();
    }

    private void reloadData() {
        setStyleForButton();
        loadData(showDownloadView ? Commons.dataDownloaded() : Commons.getRingtoneFavorite(getContext()));
    }

    /**
     * The selected button gets the highlighted background and text_rate colour, and the other gets
     * a transparent background and colorText.
     */
    private void setStyleForButton() {
        if (showDownloadView) {
            btnDownload.setBackgroundResource(R.drawable.bg_btn_user_selected);
            btnDownload.setTextColor(this.getResources().getColor(R.color.text_rate));
            btnFavorite.setBackgroundResource(R.color.transparent);
            btnFavorite.setTextColor(this.getResources().getColor(R.color.colorText));
        } else {
            btnDownload.setBackgroundResource(R.color.transparent);
            btnDownload.setTextColor(this.getResources().getColor(R.color.colorText));
            btnFavorite.setBackgroundResource(R.drawable.bg_btn_user_selected);
            btnFavorite.setTextColor(this.getResources().getColor(R.color.text_rate));
        }
    }

    @Override
    public void onResume() {
        // The list is rebuilt from Commons each time the fragment resumes, before super.onResume
        // runs.
        reloadData();
        super.onResume();
    }
}
