/*
 * Decides between a rating dialog and an exit dialog listing more apps, using a don't-show-again
 * flag and a timestamp kept in the preferences of the supplied RaterModel. The rating dialog
 * either exits the app, records a delayed reminder, or on a high rating opens this app's store
 * page. The exit dialog loads an app list in a background task when the network is connected,
 * fills a grid with it and shows the dialog once loading ends; without a network or with an empty
 * list it collapses to a short header. Store pages open through openById, which tags plain ids
 * with a referrer parameter and falls back to a web URL.
 */
package org.pelvoria.apprater;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.pelvoria.apprater.model.Model;
import org.pelvoria.apprater.model.RaterModel;
import org.pelvoria.apprater.request.HttpRequestApps;

/**
 * show app rate this app.
 * @see #newAppRate(RaterModel)
 * @see #showRateAlertDialog()
 */
public class AppRater {
	private static final String TAG = AppRater.class.getSimpleName();
	/**
	 * Preference key for the flag that makes showRateAlertDialog skip the rating dialog.
	 */
	private static final String KEY_SAVE_DONT_SHOW_AGAIN = "dontshowagain";
	/**
	 * Preference key for the millisecond timestamp saved with the flag; 0 means the flag never
	 * expires.
	 */
	private static final String KEY_TIME = "timeLive";

	private RaterModel raterModel;
	/**
	 * Grid filled by GetDataTask.onPostExecute; it is set in showMoreApp before the task starts.
	 */
	private GridView gvMoreApp;

	/**
	 * create instance of AppRater but no show.
	 *
	 * @see #showRateAlertDialog()
	 */
	private AppRater(RaterModel raterModel) {
		this.raterModel = raterModel;
	}

	/**
	 * create instance of AppRater but no show.
	 *
	 * @see #showRateAlertDialog()
	 */
	public synchronized static AppRater newAppRate(RaterModel raterModel) {
		return new AppRater(raterModel);
	}

	/**
	 * Shrinks the exit dialog to a header: the app name in capitals, with the divider and grid
	 * hidden and the layout height set to the minHeight_fragment dimension.
	 */
	private static void processResetHeight(MyDialog dialogShowMoreApps) {
		LinearLayout linearLayout = dialogShowMoreApps.findViewById(R.id.fragmentdialog);
		TextView noteMoreApp = linearLayout.findViewById(R.id.tv_note_more_app);
		noteMoreApp.setText(R.string.app_name);
		noteMoreApp.setAllCaps(true);
		linearLayout.findViewById(R.id.line2).setVisibility(View.GONE);
		linearLayout.findViewById(R.id.gridview).setVisibility(View.GONE);
		ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
		layoutParams.height = (int) (linearLayout.getContext().getResources().getDimension(R.dimen.minHeight_fragment));
		linearLayout.setLayoutParams(layoutParams);
	}

	public static void openById(Context context, String packName) {
		openById(context, packName, null);
	}

	/**
	 * When a stream is passed, only its first line is read and the stream is closed before the
	 * store page is opened; errors from the launch are logged, not thrown.
	 */
	private static void openById(Context context, String packName, InputStream is) {
		if (is != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			try {
				reader.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			// Values that already contain "referrer" or "policy" are left alone; others get a
			// referrer parameter built from this app's package name with dots turned into
			// underscores, so a package "a.b" contributes "a_b".
			if (packName.indexOf("referrer") < 0 && packName.indexOf("policy") < 0) {
				packName = packName + "&referrer=utm_source%3Dtpcom%26utm_medium%3D"
						+ context.getPackageName().replace(".", "_") + "%26utm_campaign%3Dmoreapp";
			}
			// Values starting with "http" open as web links; anything else is treated as a package
			// id.
			if (packName.startsWith("http")) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(packName)));
			} else {
				try {
					// Targets the store app's URL handler activity directly; if that activity is
					// not installed, the catch opens the same id on the store's website.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packName));
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClassName("com.android.vending",
							"com.google.android.finsky.activities.LaunchUrlHandlerActivity");
					context.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=" + packName)));
				}
			}
		} catch (Exception e) {
			Log.e("Error: ", "tag", e);
		}
	}

	/**
	 * show rate App to User if User not mark rate this app.
	 */
	public void showRateAlertDialog() {
		// Trace: after "later" the flag is true with the current time; more than five days
		// (432,000,000 ms) later the flag is cleared, the exit dialog still shows this time, and
		// the next call shows the rating dialog. After a rating the time is 0, so the flag is
		// never cleared.
		if (raterModel.sharedPreferences().getBoolean(KEY_SAVE_DONT_SHOW_AGAIN, false)) {
			long time = raterModel.sharedPreferences().getLong(KEY_TIME, 0);
			if (time > 0 && (System.currentTimeMillis() - time) > (1000L * 60 * 60 * 24 * 5)) {
				saveSetting(false, 0);
			}
			showPopupExit();
		} else {
			showRating();
		}
	}

	private void saveSetting(boolean value, long time) {
		SharedPreferences.Editor editor = raterModel.sharedEditor();
		editor.putBoolean(KEY_SAVE_DONT_SHOW_AGAIN, value);
		editor.putLong(KEY_TIME, time);
		// commit writes synchronously, so the flag is stored before the dialog exits.
		editor.commit();
	}

	private void saveDontShowAgainSetting(long time) {
		saveSetting(true, time);
	}

	private String getString(int resId, Object ... args) {
		return raterModel.context().getString(resId, args);
	}

	private String getString(int resId) {
		return raterModel.context().getString(resId);
	}

	private void showRating() {
		final MyDialog dialog = new MyDialog(raterModel.activity());
		dialog.setContentView(R.layout.ratingbar);
		String nameApp = "Rate This Application";
		// Falls back to a fixed English title if formatting the title resource fails.
		try {
			nameApp = getString(R.string.dialog_title, getString(R.string.app_name));
		} catch (Exception e) {
			// do not process this case.
		}
		TextView noteMoreApp = dialog.findViewById(R.id.tv_note_more_app);
		noteMoreApp.setText(nameApp);
		// A custom background drawable takes precedence over the background color; the header text
		// color is applied only in the drawable case.
		if (!processBackGroundResource(dialog)) {
			processBackGroundColor(dialog);
		} else {
			processTextColorMoreApp(dialog);
		}
		// The no button exits without saving anything; the later button saves the flag with the
		// current time before exiting.
		dialog.findViewById(R.id.btn_rate_no).setOnClickListener(new MyOnClickListener(dialog));
		dialog.findViewById(R.id.btn_later_yes).setOnClickListener(new MyOnClickListener(dialog, true));

		RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
		ratingBar.setRating(4.5f);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float value, boolean fromUser) {
				// Any rating change ends the dialog and saves the flag with time 0; only ratings
				// above 3.5, such as 4 or 5 stars, also open this app's store page first.
				if (value > 3.5) {
					clickMoreThreeStar();
				}
				exitDialogRated(dialog);
			}
		});
		dialog.show();
	}

	/**
	 * show MoreApp fragment.
	 */
	public void showPopupExit() {
		final MyDialog dialog = new MyDialog(raterModel.activity());
		dialog.setContentView(R.layout.fragment_dialog);
		// Yes leaves the app through onExit; no only closes the dialog and drops the model.
		dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.onExit();
			}
		});
		dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				raterModel = null;
				dialog.cancel();
			}
		});
		// With a network the dialog is shown later by GetDataTask.onPostExecute; without one it is
		// reduced to its header and shown at once.
		if (RateUtils.isNetworkConnected(raterModel.context())) {
			showMoreApp(dialog);
		} else {
			processResetHeight(dialog);
			processTextColorMoreApp(dialog);
			processTextColorTitle(dialog);
			dialog.show();
		}
	}

	private void showMoreApp(MyDialog dialog) {
		gvMoreApp = dialog.findViewById(R.id.gridview);
		GetDataTask.doExecuteGetdata(AppRater.this, raterModel.moreAppUrl(), dialog);
	}

	private void processBackGroundColor(MyDialog dialog) {
		// NO_COLOR marks an unset color, which falls back to the bg_default resource.
		if (raterModel.backgroundColor() != RaterModel.NO_COLOR) {
			dialog.findViewById(R.id.fragmentdialog).setBackgroundColor(raterModel.backgroundColor());
		} else {
			dialog.findViewById(R.id.fragmentdialog).setBackgroundResource(R.color.bg_default);
		}
	}

	private boolean processBackGroundResource(MyDialog dialog) {
		if (raterModel.backgroundDrawable() != null) {
			// The window background is made transparent so only the drawable on the layout is
			// visible.
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.findViewById(R.id.fragmentdialog).setBackground(raterModel.backgroundDrawable());
			return true;
		}
		return false;
	}

	private void processTextColorMoreApp(MyDialog dialog) {
		if (raterModel.headerColor() != RaterModel.NO_COLOR) {
			((TextView) dialog.findViewById(R.id.tv_note_more_app)).setTextColor(raterModel.headerColor());
		}
	}

	private void processTextColorTitle(MyDialog dialog) {
		if (raterModel.titleColor() != RaterModel.NO_COLOR) {
			((TextView) dialog.findViewById(R.id.tv_show_note)).setTextColor(raterModel.titleColor());
		}
	}

	private void clickMoreThreeStar() {
		AppRater.openById(raterModel.context(), raterModel.context().getPackageName());
	}

	private void exitDialogRated(MyDialog dialog) {
		try {
			saveDontShowAgainSetting(0L);
			dialog.onExit();
		} catch (Exception e) {
			Log.e("Error: ", TAG, e);
		}
	}

	/**
	 * Dialog bound to an activity that announces itself through CLOSE_WAIT broadcasts, the dismiss
	 * one carrying showRater true, and that can shut the activity down.
	 */
	private class MyDialog extends Dialog {
		private Activity activity;

		public MyDialog(Activity activity) {
			super(activity);
			this.activity = activity;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		@Override
		public void show() {
			try {
				// If showing fails, the dialog goes straight to the exit path.
				super.show();
				activity.sendBroadcast(new Intent("CLOSE_WAIT"));
			} catch (Exception ex) {
				onExit();
			}
		}
		@Override
		public void dismiss() {
			if (activity != null) {
				Intent sendIntent = new Intent("CLOSE_WAIT");
				sendIntent.putExtra("showRater", true);
				activity.sendBroadcast(sendIntent);
			}
			super.dismiss();
		}

		/**
		 * Thanks the user, closes the dialog, broadcasts EXIT_APP and finishes the activity; with
		 * no activity it ends the process instead.
		 */
		public void onExit() {
			if (activity != null) {
				Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
				cancel();
				Intent intent = new Intent("EXIT_APP");
				activity.sendBroadcast(intent);
				activity.finish();
				raterModel = null;
				System.gc();
			} else {
				System.exit(0);
			}
		}
	}

	private class MyOnClickListener implements View.OnClickListener {
		private MyDialog	dialog;
		private boolean		isYes = false;

		public MyOnClickListener(MyDialog dialog) {
			this.dialog = dialog;
		}

		public MyOnClickListener(MyDialog dialog, boolean isYes) {
			this.dialog = dialog;
			this.isYes = isYes;
		}

		@Override
		public void onClick(View v) {
			if (isYes) {
				saveDontShowAgainSetting(System.currentTimeMillis());
			}
			dialog.onExit();
		}
	}

	/**
	 * Sends a GET to the given URL on the thread pool and discards the response, only closing the
	 * stream.
	 */
	private static class TaskRequestCode extends AsyncTask<String, Void, Void> {
		public TaskRequestCode() {
		}

		public static void doExecuteRequestTask(String url) {
			new TaskRequestCode().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				InputStream in = HttpRequestApps.sendGetInputStream(params[0]);
				if (in != null)
					in.close();
			} catch (Exception e) {
				Log.e("Error: ", TAG, e);
			}
			return null;
		}
	}

	private static class GetDataTask extends AsyncTask<String, Void, List<Model>>
			implements AdapterView.OnItemClickListener {
		private AppRater	apprate;
		private MyDialog	dialogShowMore;

		public GetDataTask(AppRater apprate, MyDialog dialogShowMoreApps) {
			super();
			this.apprate = apprate;
			this.dialogShowMore = dialogShowMoreApps;
		}

		public static void doExecuteGetdata(AppRater apprate, String url, MyDialog dialogShowMoreApps) {
			new GetDataTask(apprate, dialogShowMoreApps)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}

		@Override
		protected List<Model> doInBackground(String... params) {
			// Download or read failures are logged and leave response null, which is still passed
			// to getListModel.
			InputStream is = null;
			String response = null;
			try {
				is = HttpRequestApps.sendGetInputStream(params[0]);
				response = HttpRequestApps.getString(is);
			} catch (Exception e) {
				Log.e("Error: ", TAG, e);
			}
			return HttpRequestApps.getListModel(response);
		}

		@Override
		public void onItemClick(AdapterView<?> container, View view, int position, long id) {
			// The model comes from the view tag set by GridViewMoreAppAdapter.getView.
			Model model = (Model) view.getTag(R.id.id_set_itemmodel);
			String packageName = model.getLink();
			if (!RateUtils.isEmpty(packageName)) {
				AppRater.openById(apprate.raterModel.context(), packageName);
			}
			// requestAppUrl is a format string whose argument is the chosen model's id.
			if (!RateUtils.isEmpty(apprate.raterModel.requestAppUrl())) {
				TaskRequestCode.doExecuteRequestTask(String.format(apprate.raterModel.requestAppUrl(), model.getId()));
			}
			dialogShowMore.onExit();
		}

		@Override
		protected void onPostExecute(List<Model> result) {
			super.onPostExecute(result);
			// An empty list collapses the dialog to its header; either way the dialog is shown
			// only here, after loading ends.
			if (result.isEmpty()) {
				AppRater.processResetHeight(dialogShowMore);
			} else {
				apprate.gvMoreApp.setAdapter(new GridViewMoreAppAdapter(apprate.raterModel, result, apprate.raterModel.storeData()));
				apprate.gvMoreApp.setOnItemClickListener(this);
				apprate.processTextColorMoreApp(dialogShowMore);
				apprate.processTextColorTitle(dialogShowMore);
			}
			dialogShowMore.show();
		}
	}
}
