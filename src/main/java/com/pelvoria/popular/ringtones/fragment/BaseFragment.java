/*
 * Shared base for ringtone list fragments: subclasses supply the layout through getRootView and
 * wire their list in processCreateView. This class then sends each row click either to inline
 * playback through the RingtonePlayer singleton or to DetailActivity. Subclasses share its
 * playback fields. currentPlay lets rebound rows reattach their progress views, currentPosition
 * and updateItem let onResume redraw the row opened in detail, and currentScrollIndex lets
 * subclasses restore the scroll offset. The listen limit and interstitial flag are read from
 * preferences after processCreateView runs, and playback is paused whenever the fragment pauses.
 */
package com.pelvoria.popular.ringtones.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.pelvoria.popular.ringtones.BaseActivity;
import com.pelvoria.popular.ringtones.DetailActivity;
import com.pelvoria.popular.ringtones.MainApplication;
import com.pelvoria.popular.ringtones.R;
import com.pelvoria.popular.ringtones.RingtonePlayer;
import com.pelvoria.popular.ringtones.adapter.ListRingtoneAdapter;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.listener.LoadViewListener;
import com.pelvoria.popular.ringtones.model.Ringtone;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;

/**
 * T is the host activity type, captured once in onCreate by an unchecked cast of getActivity().
 */
public abstract class BaseFragment<T extends BaseActivity> extends Fragment {

    /** ========== paging support ==================================================================== */
    protected int currentPlay = -1; // id of the ringtone being played
    /**
     * Set by goToDetailActivity and reset to -1 by onResume after the row is redrawn; -1 means
     * there is nothing to redraw.
     */
    protected int currentPosition = -1; // position clicked in the list view
    /**
     * onResume redraws a row only when both this view and currentPosition are set.
     */
    protected View updateItem = null; // Store view clicked
    protected int currentScrollIndex = 0; // first visible index of the list view

    /** ========== common component =================================================================== */
    protected ListView mListView; // listview
    protected ProgressBar waitProgressBar;
    private T activity;
    /**
     * Default listener that only records the first visible index; subclasses may install their own
     * instead.
     */
    protected AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            currentScrollIndex = firstVisibleItem;
        }
    };
    private View rootView = null;
    /**
     * Read from preferences in onCreateView; together with maxListen it decides whether a new play
     * opens the detail screen.
     */
    private boolean isSupportInter;
    private int maxListen;
    private RingtonePlayer.OnPlayRingStateListener onPlayListener = new RingtonePlayer.OnPlayRingStateListener() {

        @Override
        public void onBeforePlay(Ringtone ringtone) {
            // Local ringtones skip the waiting bar; for online ones it stays visible until onPlay,
            // onStop or onError hides it.
            if (ringtone != null && ringtone.isOnline()) {
                getHostActivity().keepScreenOn();
                showWaitingBar();
            }
        }

        @Override
        public void onPlay(Ringtone ringtone) {
            hideWaitingBar();
        }

        @Override
        public void onPause(Ringtone ringtone) {

        }

        @Override
        public void onResume(Ringtone ringtone) {

        }

        @Override
        public void onStop(Ringtone ringtone) {
            // Releases the keep-screen-on that onBeforePlay set for online ringtones.
            getHostActivity().clearScreenOn();
            hideWaitingBar();
        }

        @Override
        public void onError(Ringtone ringtone) {
            hideWaitingBar();
        }
    };

    protected LoadViewListener loadListener = new LoadViewListener() {
        @Override
        public void setListener(View view) {

            // The adapter must have stored a ViewHolder as the view tag, or this cast fails.
            final ListRingtoneAdapter.ViewHolder holder = (ListRingtoneAdapter.ViewHolder) view.getTag();

            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final int id = v.getId();

                    // Both detail buttons open DetailActivity without autoplay; every other
                    // registered view toggles playback.
                    if (v.getId() == R.id.btn_click_detail || v.getId() == R.id.btn_click_img) {
                        goToDetailActivity((Ringtone) holder.layout.getTag(), false, holder.position);
                    } else {
                        // A click on the status icon updates that icon; clicks elsewhere in the
                        // row update the holder's icon.
                        ImageView imageView = id == R.id.icon_list_ringtone_status ? (ImageView) v : holder.imgStatus;
                        playRingtone(holder.proBarTime, imageView, (Ringtone) holder.layout.getTag(), holder.position);
                    }
                }
            };

            holder.layout.setOnClickListener(clickListener);
            holder.imgStatus.setOnClickListener(clickListener);
            holder.tvRingtoneName.setOnClickListener(clickListener);
            holder.btnClick.setOnClickListener(clickListener);
            // The inner image of btnClick also gets the listener, so its clicks take the detail
            // branch by id.
            holder.btnClick.findViewById(R.id.btn_click_img).setOnClickListener(clickListener);

            // Set the correct state of the playback progress when returning from another screen
            final Ringtone tag = (Ringtone) holder.layout.getTag();

            // currentPlay is an int and ringtone ids are strings, so they are compared as text:
            // for example, currentPlay 42 matches id "42", and the rebound row hands its bar and
            // icon to the player.
            if (tag != null && String.valueOf(BaseFragment.this.currentPlay).equals(tag.getId()))
                RingtonePlayer.getInstance().setChangeView(holder.proBarTime, holder.imgStatus);

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.activity = (T) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Remove the old root view from its parent before reusing it
        if (rootView != null) {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) parent.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A fresh view is inflated on each call. The null container means no parent layout params
        // are applied to its root.
        rootView = getRootView(inflater, null);

        try {

            processCreateView(rootView);

            // The fallback is the field's current value: 0 on the first create, and the previously
            // read value after that.
            maxListen = RingtonePreferences.getInstance().getInteger(RingtonePreferences.ReferenceKey.MAX_LISTEN, maxListen);
            isSupportInter = RingtonePreferences.getInstance().isSupportInter();
        } catch (Exception ex) {
            Commons.LOG(ex, "Error: ");
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops audible playback whenever the fragment leaves the foreground.
        RingtonePlayer.getInstance().pause();
    }

    @Override
    public void onResume() {
        try {
            // Calling getView with updateItem as the convert view redraws that row in place before
            // the whole list is notified.
            if (updateItem != null && currentPosition >= 0) {
                mListView.getAdapter()
                        .getView(currentPosition, updateItem, mListView);
                currentPosition = -1;
                ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
            }
        } catch (Exception ex) {
            Commons.LOG(ex, getClass().getSimpleName() + "update list view failed");
        }

        super.onResume();
    }

    /** Get the root view of this Fragment */
    protected abstract View getRootView(LayoutInflater inflater, ViewGroup container);

    /**
     * Process all event for specific fragment
     * @param rootView The root view of this fragment
     * */
    protected abstract void processCreateView(View rootView);

    protected T getHostActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        // Returns the application context whenever the fragment has a context, and null otherwise.
        Context context = super.getContext();
        if (context != null) {
            return MainApplication.getInstance().getApplicationContext();
        }
        return context;
    }

    /** Open detail activity and play the specific ringtone automatically or not */
    protected void goToDetailActivity(Ringtone myRingtone, boolean shouldPlay, int position) {
        // Resets the player before leaving so inline playback does not continue behind the detail
        // screen.
        RingtonePlayer.getInstance().reset(); // Reset player
        // Recorded so that onResume can redraw this row when the user returns.
        currentPosition = position;
        Intent detailActivity = new Intent(getContext(), DetailActivity.class);
        detailActivity.putExtra(DetailActivity.keyRingtone, new Gson().toJson(myRingtone));
        detailActivity.putExtra("isPlay", shouldPlay);
        // NEW_TASK is needed because getContext returns the application context, not an activity.
        detailActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(detailActivity);
    }

    /**
     * Play the specific ringtone
     * @param proBarTime Progress time bar view
     * @param imageView State icon, Like: play icon, pause icon
     * @param myRingtone Ringtone object
     * */
    protected void playRingtone(ProgressBar proBarTime, ImageView imageView, Ringtone myRingtone, int position) {
        try {

            // The ringtone id must parse as an int; otherwise a NumberFormatException is logged
            // and nothing plays.
            int itemClicked = Integer.valueOf(myRingtone.getId());
            RingtonePlayer player = RingtonePlayer.getInstance();

            // Clicking the ringtone the player already holds toggles pause and resume instead of
            // restarting it.
            if (player.getPos() != itemClicked) {

                // For example, with maxListen 5 and interstitials supported, a seventh new play
                // (counter 6) opens the detail screen with autoplay instead of playing inline.
                if (Commons.getPlayCounter() > maxListen && isSupportInter) {

                    goToDetailActivity(myRingtone, true, position);

                } else {

                    // Set before playing so that rows rebound during playback reattach to the
                    // player.
                    currentPlay = itemClicked;

                    // Registered under the subclass name, so each fragment type registers its own
                    // listener.
                    player.addPlayEventListener(getClass().getSimpleName(), onPlayListener);
                    player.play(myRingtone, getHostActivity(), proBarTime, imageView);

                    // Only inline plays advance the counter; plays redirected to the detail screen
                    // do not.
                    Commons.upPlayCounter();

                }

            } else {

                player.pauseResume();

            }

        } catch (Exception ex) {
            Commons.LOG(ex);
        }
    }

    /** Show progressbar */
    protected void showWaitingBar() {
        if (waitProgressBar != null) waitProgressBar.setVisibility(View.VISIBLE);
    }

    /** Hide progressbar */
    protected void hideWaitingBar() {
        if (waitProgressBar != null) waitProgressBar.setVisibility(View.GONE);
    }
}
