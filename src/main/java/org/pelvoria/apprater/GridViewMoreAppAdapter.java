/*
 * Binds a list of Model entries to grid cells that show a title and an icon. Each cell reuses a
 * view holder stored as a view tag and also carries its current Model under a second tag, which
 * the click handler in AppRater reads. Icons download asynchronously from mStoreData joined with
 * each model's image path, and titles take the model's title color when one is set.
 */
package org.pelvoria.apprater;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.pelvoria.apprater.model.Model;
import org.pelvoria.apprater.model.RaterModel;
import org.pelvoria.apprater.request.DownloadImageTask;
import org.pelvoria.apprater.request.LoadImageInfo;

/**
 * adapter display more apps.
 */
public class GridViewMoreAppAdapter extends BaseAdapter {
	private RaterModel raterModel;
	private List<Model> mListData;
	private String mStoreData;
	public GridViewMoreAppAdapter(RaterModel raterModel, List<Model> mListData, String mStoreData) {
		this.raterModel = raterModel;
		this.mListData = mListData;
		this.mStoreData = mStoreData;
	}

	@Override
	public int getCount() {
		return mListData.size();
	}

	@Override
	public Model getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vHolder = null;
		if (convertView == null) {
			vHolder  = new ViewHolder();
			convertView = LayoutInflater.from(raterModel.context()).inflate(R.layout.signle_more_app, parent, false);
			vHolder.mImgIconMoreApp = convertView.findViewById(R.id.icon_more_app);
			vHolder.mTvTitle = convertView.findViewById(R.id.title_more_app);
			// The holder is kept under its own tag id so the id_set_itemmodel tag can hold the
			// model separately.
			convertView.setTag(R.id.id_setvewholder, vHolder);
		} else {
			vHolder = (ViewHolder) convertView.getTag(R.id.id_setvewholder);
		}
		// Set on every bind, recycled cells included, so a click always sees the model currently
		// shown.
		convertView.setTag(R.id.id_set_itemmodel, getItem(position));
		vHolder.mTvTitle.setText(getItem(position).getTitle());
		processTextColor(vHolder.mTvTitle);
		// Plain concatenation: a store base "base/" and an image path "a.png" give "base/a.png".
		String imgUrl = mStoreData + getItem(position).getLinkImage();
		// A download starts on every bind, including for recycled views; the package name passed
		// is that of the RaterModel class.
		DownloadImageTask.newDownloadImageTask(LoadImageInfo.newLoadImageInfo(raterModel.context(), vHolder.mImgIconMoreApp).
				packageName(raterModel.getClass().getPackage().getName()))
				.execute(imgUrl);
		return convertView;
	}

	/**
	 * process text color of moreApp.
	 */
	private void processTextColor(TextView mTvTitle) {
		if (raterModel.titleColor() != RaterModel.NO_COLOR) {
			mTvTitle.setTextColor(raterModel.titleColor());
		}
	}

	private class ViewHolder {
		private TextView mTvTitle;
		private ImageView mImgIconMoreApp;
	}
}
