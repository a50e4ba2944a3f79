/*
 * Turns a list of Ringtone items into list rows and inflates a new row on every getView call.
 * Items that are not ringtones become centred header rows. The first three positions get fixed
 * header text, and the items at positions 1 and 2 have their names written into Commons keys.
 * Ringtone rows pick a status icon from the play status and the online flag. The playing row hands
 * its progress bar and icon to the RingtonePlayer singleton. The listener list is static, so every
 * adapter instance shares it.
 */
package com.pelvoria.popular.ringtones.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvoria.popular.ringtones.MainActivity;
import com.pelvoria.popular.ringtones.R;
import com.pelvoria.popular.ringtones.RingtonePlayer;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.listener.EventListener;
import com.pelvoria.popular.ringtones.listener.LoadViewListener;
import com.pelvoria.popular.ringtones.model.Ringtone;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class ListRingtoneAdapter extends BaseAdapter {

	private List<Ringtone> mList;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Shared across all instances; addUpdateEventListener keeps it at no more than one entry.
	 */
	private static List<EventListener<Ringtone>> listenerList = new ArrayList<EventListener<Ringtone>>();
	private LoadViewListener loadViewListener;

	public ListRingtoneAdapter(Context context, List<Ringtone> list) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mList = list;
	}

	/**
	 * Returns the static field itself, so callers see and change the shared list.
	 */
	public static List<EventListener<Ringtone>> getUpdateEventListeners() {
		return listenerList;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		if (mList == null) {
			return 0;
		}
		return mList.size();
	}

	@Override
	public Ringtone getItem(int position) {
		// A null or empty list yields a blank Ringtone instead of throwing, so getView can still
		// build a row.
		if (getCount() <= 0) {
			return new Ringtone();
		}
		// Clamps a position past the end to the last item; e.g. position 7 with 5 items steps down
		// to 4.
		while (position >= getCount()) {
			position--;
		}
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Swaps the list without notifying, so the caller must trigger a refresh.
	 */
	public void setList(List<Ringtone> list) {
		mList = list;
	}

	/**
	 * A null list is ignored and the old one kept; otherwise the player's current position is
	 * reset to -1 because positions in the old list no longer match the new one.
	 */
	public void setDataChange(List<Ringtone> list){ 
		if (list == null) {
			return;
		}		
		mList = list;
		RingtonePlayer.getInstance().setCurrentPos(-1);
		notifyDataSetChanged();	
	}

	public void setLoadViewListener(LoadViewListener loadViewListener) {
		this.loadViewListener = loadViewListener;
	}

	/**
	 * Clearing first means only the most recent listener survives, for every adapter at once since
	 * the list is static.
	 */
	public void addUpdateEventListener(EventListener<Ringtone> listener) {
		if (listenerList.size() > 0) {
			listenerList.clear();
		}
		listenerList.add(listener);
	}

	@SuppressLint({ "NewApi", "DefaultLocale" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int padding;
		// The recycled convertView is discarded and a fresh row inflated, so the holder always
		// describes this row alone.
		ViewHolder holder = new ViewHolder();
		convertView = mInflater.inflate(R.layout.ringtone_listview, null);
		Resources res = mContext.getResources();
		holder.position = position;
		holder.layout = convertView
				.findViewById(R.id.list_ringtone_layout);
		holder.imgStatus = convertView
				.findViewById(R.id.icon_list_ringtone_status);
		holder.proBarTime = convertView
				.findViewById(R.id.progressBarTimeRingDetail);
		holder.tvRingtoneName = convertView
				.findViewById(R.id.ringtone_list_name);
		holder.btnClick = convertView.findViewById(R.id.btn_click_detail);

		final Ringtone ringtone = getItem(position);
		// The item is stored on the layout so anything holding that view can get the Ringtone back
		// through getTag.
		holder.layout.setTag(ringtone);
		if (!ringtone.isRingtone()) {
			holder.btnClick.setVisibility(View.GONE);
			holder.imgStatus.setVisibility(View.GONE);
			View tvCountRing = convertView.findViewById(R.id.count_ringtone);
			tvCountRing.setVisibility(View.GONE);
			holder.tvRingtoneName.setGravity(Gravity.CENTER);
			padding = res.getDimensionPixelOffset(R.dimen.padding_list);
			holder.tvRingtoneName
					.setPadding(0, padding, padding, padding);
		} else {
			if (Commons.Status.playing.equals(ringtone.getStatus())) {
				// Only the playing row registers its views with the player, re-pointing the player
				// at the newly inflated widgets.
				RingtonePlayer.getInstance().setChangeView(holder.proBarTime,
						holder.imgStatus);
				holder.imgStatus.setImageResource(R.drawable.icon_playing);
			} else if (Commons.Status.pause.equals(ringtone
					.getStatus())) {
				holder.imgStatus.setImageResource(R.drawable.icon_pause);
			} else if (ringtone.isOnline()) {
				holder.imgStatus.setImageResource(R.drawable.icon_normal);
			} else {
				holder.imgStatus
						.setImageResource(R.drawable.icon_download_status);
			}
			// Both playing and paused rows show the bar, filled from the player's current progress
			// position.
			if (Commons.Status.playing.equals(ringtone.getStatus())
					|| Commons.Status.pause.equals(ringtone
							.getStatus())) {
				holder.proBarTime.setProgress(RingtonePlayer.getInstance()
						.getCurrentProgressPosition());
				holder.proBarTime.setVisibility(View.VISIBLE);
			}
		}

		// Header text depends on position: 0 is caps and bold, while 1 and 2 record the item's
		// name into Commons as a side effect of being drawn.
		if (!ringtone.isRingtone()) {
			if (position == 0) {
				holder.tvRingtoneName.setAllCaps(true);
				holder.tvRingtoneName.setTypeface(null, Typeface.BOLD);
				holder.tvRingtoneName.setText(R.string.search_trends);
			} else if (position == 2) {
				holder.tvRingtoneName.setText(R.string.top_downloads);
				Commons.TOPDOWNKEY = ringtone.getName();
			} else if (position == 1) {
				Commons.TOPNEWKEY = ringtone.getName();
				holder.tvRingtoneName.setText(R.string.top_new);
			} else {
				// Other header positions explicitly reset caps and style to plain text.
				holder.tvRingtoneName.setAllCaps(false);
				holder.tvRingtoneName.setTypeface(null, Typeface.NORMAL);
				holder.tvRingtoneName.setText(ringtone.getName());
			}
		} else {
			holder.tvRingtoneName.setText(ringtone.getName());
		}

		// The first header row keeps its bold style in the app's font.
		holder.tvRingtoneName.setTypeface(MainActivity.getTypefaceFont(),
				position == 0 && !ringtone.isRingtone() ? Typeface.BOLD : Typeface.NORMAL);
		convertView.setTag(holder);
		
		// The optional listener receives every finished row before it is returned.
		if (loadViewListener != null) {
			loadViewListener.setListener(convertView);
		}

		return convertView;
	}

	public class ViewHolder {
		public int position;
		public RelativeLayout layout;
		public ImageView imgStatus;
		public TextView tvRingtoneName;
		public View btnClick;
		public ProgressBar proBarTime;
	}
}
