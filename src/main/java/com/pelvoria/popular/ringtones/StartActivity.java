/*
 * Splash screen that closes itself about one second after resuming and opens the main screen on
 * its way out. When it is launched with a URI, beforeLoadActivity turns that URI into a search
 * key, which is handed on as the "onSearchKey" extra. The countdown timer is created once by
 * doWaitingToFinish and cancelled in finish.
 */
package com.pelvoria.popular.ringtones;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Window;

import com.pelvoria.popular.ringtones.common.Commons;

import java.util.Arrays;
import java.util.List;

public class StartActivity extends BaseActivity {
	private MyCountDownTimer countDownTimer;
	private String keySearch = "";
	/**
	 * Only onFinish does any work: it calls finish, which opens the main screen.
	 */
	private class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			finish();
		}
	}

	/**
	 * The null check stops repeated resumes from starting a second timer; it runs 1000 ms in
	 * total, and its 200 ms ticks do nothing.
	 */
	private synchronized void doWaitingToFinish() {
		if (countDownTimer == null) {
			countDownTimer = new MyCountDownTimer(1000, 200);
			countDownTimer.start();
		}
	}

	@Override
	public void afterOnCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start);
		beforeLoadActivity();
	}

	private void beforeLoadActivity(){
		Intent activityIntent = getIntent();
		if(activityIntent!=null && activityIntent.getData()!=null){
			String uriString = String.valueOf(activityIntent.getData());
			List<String> keyCode = Arrays.asList("/tim-kiem/", "/bai-hat/", "/danh-muc/", "/top-news", "/top-downloads");
			// The first marker in list order that is found at an index above zero decides the key:
			// two markers map to fixed keys and the others take the rest of the URI.
			for(String code : keyCode){
				int index = uriString.indexOf(code);
				if(index > 0){
					if(code.equals("/top-news")){
						keySearch = "topnew";
						break;
					}else if(code.equals("/top-downloads")){
						keySearch = "topdown";
						break;
					}
					keySearch = uriString.substring(index+code.length());
					// Example: the remainder "love_song-2.html" becomes "love song 2" once ".html"
					// is dropped and the separators turn into spaces.
					keySearch = keySearch.replace(".html", "")
							.replace("_", " ")
							.replace("-"," ")
							.replace("%20"," ")
							.replace("+", " ")
							.replace(".", " ");
					// Repeated replacement collapses any run of spaces to one; leading or trailing
					// spaces stay.
					while(keySearch.contains("  ")){
						keySearch = keySearch.replace("  ", " ");
					}
					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		doWaitingToFinish();
		super.onResume();
	}

	@Override
    public void finish() {
		// Cancelling covers a finish that comes before the timer ends; the main screen is opened
		// before this activity finishes.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		openMainActivity();
		super.finish();
	}

	private void openMainActivity() {
		try {
			Intent mainActivity = new Intent(getApplicationContext(),MainActivity.class);
			mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle bundle = ActivityOptions.makeCustomAnimation(
					getApplicationContext(), R.anim.show_main_activity,
					R.anim.hide_activity).toBundle();
			// The extra is added only when a key was extracted.
			if(!TextUtils.isEmpty(keySearch)){
				mainActivity.putExtra("onSearchKey",keySearch);
			}
			startActivity(mainActivity, bundle);
		} catch (Exception e) {
			// If the animated start throws, the error is logged and the main screen is started
			// again without animation, with flags that clear the task.
			Commons.LOG(e);
			Intent mainActivity = new Intent(getApplicationContext(),MainActivity.class);
			mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			if(!TextUtils.isEmpty(keySearch)){
				mainActivity.putExtra("onSearchKey",keySearch);
			}
			startActivity(mainActivity);
		}
	}
}
