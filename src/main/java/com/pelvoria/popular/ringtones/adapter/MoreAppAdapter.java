/*
 * Shows App entries as rows with a name and an icon loaded in the background. Each row's four
 * views carry the App as their tag and share one click listener. A click opens the app's URL
 * through AppRater when it has one, records an analytics event, and sends a background GET to the
 * click-tracking URL for that app's id.
 */
package com.pelvoria.popular.ringtones.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvoria.popular.ringtones.MainApplication;
import com.pelvoria.popular.ringtones.R;
import com.pelvoria.popular.ringtones.model.App;
import com.pelvoria.popular.ringtones.request.AbsURL;
import com.pelvoria.popular.ringtones.request.HttpGetService;
import com.pelvoria.popular.ringtones.request.URLBuilder;

import java.util.ArrayList;
import java.util.List;

import org.pelvoria.apprater.AppRater;
import org.pelvoria.apprater.request.DownloadImageTask;
import org.pelvoria.apprater.request.LoadImageInfo;

public class MoreAppAdapter extends BaseAdapter {
	private Activity activity;
	private List<App> mListApp = new ArrayList<App>();
	private LayoutInflater mInflater;
	private final String CLICK_MOREAPP = "ClickMoreApp";

	public MoreAppAdapter(Activity activity, List<App> mListApp) {
		super();
		this.activity = activity;
		this.mListApp = mListApp;
		mInflater = LayoutInflater.from(activity);
	}

	public void setList(List<App> mApps) {
		mListApp = mApps;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (mListApp == null) {
			return 0;
		}
		return mListApp.size();
	}

	@Override
	public App getItem(int position) {
		return mListApp.get(position);
	}
 
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is reused when possible, but the holder is rebuilt and tags and listeners
		// reassigned so a recycled row points at the current App.
		if (convertView == null) { 
			convertView = mInflater.inflate(R.layout.moreapp_listview, null);
		}

		App app = getItem(position);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.appName = convertView
				.findViewById(R.id.txt_nameMoreApp);
		viewHolder.appIcon = convertView
				.findViewById(R.id.img_moreApp);
		viewHolder.install = convertView.findViewById(R.id.btn_install);
		viewHolder.detailApp = convertView.findViewById(R.id.containerDetailApp);
		viewHolder.target(app).onClick(onClickApp);
		// A new image download starts on the thread pool on every bind, including for recycled
		// rows; the package name comes from the activity's class.
		DownloadImageTask.newDownloadImageTask(
				LoadImageInfo.newLoadImageInfo(activity, viewHolder.appIcon)
						.packageName(
								activity.getClass().getPackage().getName()))
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						app.getUrlImg());
		return convertView;
	}

	private View.OnClickListener onClickApp = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Works for any of the four views because target tagged each one with the same App.
			App app = (App) v.getTag();
			// Opening only happens for a non-null, non-empty URL, but the event and the click
			// report below are sent either way.
			if (app.getUrl() != null && !app.getUrl().isEmpty()) {
				AppRater.openById(v.getContext(), app.getUrl());
			}
			((MainApplication) activity.getApplication()).recordEvent(
					CLICK_MOREAPP, CLICK_MOREAPP, "1");
			new MoreAppGetServerTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					URLBuilder.getInstance().clickadvertis(app.getId()));
		}
	};

	/**
	 * Being static, the task holds no reference to the adapter or activity.
	 */
	private static class MoreAppGetServerTask extends
			AsyncTask<AbsURL, Integer, Void> {

		@Override
		protected Void doInBackground(AbsURL... urls) {
			// Only the first URL is requested and the response is discarded.
			HttpGetService.getSource(urls[0], false);
			return null;
		}

	}

	private class ViewHolder {
		private TextView appName;
		private ImageView appIcon;
		private View detailApp;
		private View install;

		/**
		 * Throws before any view is touched if the layout lacks the name or icon view.
		 */
		private void validateNull() {
			if (appName == null || appIcon == null)
				throw new NullPointerException(
						"Need set value for title and urlImage");
		}

		/**
		 * Returns this so the listener can be attached in the same chain.
		 */
		private ViewHolder target(App app) {
			validateNull();
			appName.setText(app.getName());
			appIcon.setTag(app);
			appName.setTag(app);
			install.setTag(app);
			detailApp.setTag(app);
			return this;
		}

		private ViewHolder onClick(View.OnClickListener listener) {
			validateNull();
			appIcon.setOnClickListener(listener);
			appName.setOnClickListener(listener);
			install.setOnClickListener(listener);
			detailApp.setOnClickListener(listener);
			return this;
		}
	}

}
