/*
 * Application subclass that, when the process starts, stores itself as a singleton, sets up
 * preferences, analytics and the Audience Network SDK, then starts a background task that works
 * out the user's country and loads a JSON configuration. The configuration comes from the first
 * source that answers: a primary URL, a region-specific URL, then Firebase Remote Config. It is
 * saved to RingtonePreferences and then used to refresh a cached default ringtone list. The task's
 * result decides, back on the main thread, whether an open activity is told to reload its lists
 * now or the active-server flag is turned on after a 15-minute timer. Shared state lives in static
 * fields and in RingtonePreferences, which onCreate must create before the task reads it. The
 * analytics helpers at the end send events and screen views through one lazily created tracker.
 */
package com.pelvoria.popular.ringtones;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.pelvoria.popular.ringtones.ads.InterstitialManager;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.common.DefaultDataManager;
import com.pelvoria.popular.ringtones.fragment.ListFragment;
import com.pelvoria.popular.ringtones.model.CommonInfo;
import com.pelvoria.popular.ringtones.model.JsonSetting;
import com.pelvoria.popular.ringtones.model.Ring;
import com.pelvoria.popular.ringtones.model.Ringtone;
import com.pelvoria.popular.ringtones.model.Settings;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;
import com.pelvoria.popular.ringtones.request.HttpGetService;
import com.pelvoria.popular.ringtones.request.HttpRequest;
import com.pelvoria.popular.ringtones.request.URLBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Application level
 */
public class MainApplication extends MultiDexApplication {
	/**
	 * Set in onCreate, so getInstance returns null before the application has been created.
	 */
	private static MainApplication _instance;
	/**
	 * Replaced in onCreate by the device's secure ID plus "_sdk" and the API level, for example
	 * "<id>_sdk28" on API 28.
	 */
	public static String ANDROID_ID = "08A3885D9463AE365B56C859AF40041A";
	/**
	 * Appended to the analytics event category and to screen names, so hits can be told apart by
	 * app version.
	 */
	public static String VERSION = "1.0.6";
	public static final String NOTIFICATION_CHANNEL_ID = "d12popularringtones_notify_channel";
	private static GoogleAnalytics sAnalytics;
	private static Tracker globalTracker;
	/**
	 * Lets processBestStorage run at most once per process, however often an activity reports
	 * itself active.
	 */
	private static boolean runBestStorage = false;
	/**
	 * Entries are language_COUNTRY pairs; getCountryByLang matches them by prefix on the language,
	 * and the first match wins.
	 */
	private static final List<String> langCountryCode = Arrays.asList(
			("ar_SA,az_AZ,bg_BG,cs_CZ,da_DK,de_DE,el_GR,es_ES,fa_IR,fi_FI,fr_FR,hr_HR,"
					+ "hu_HU,in_ID,it_IT,iw_IL,ja_JP,ko_KR,lt_LT,lv_LV,mr_IN,ms_MY,nl_NL,"
					+ "pl_PL,pt_BR,ro_RO,ru_RU,sk_SK,sr_RS,sv_SE,th_TH,tr_TR,uk_UA,vi_VN,"
					+ "zh_TW,cn_TW,hk_TW").split(","));
	/**
	 * Written by setActiveActivity on the UI side and read by the background task to decide
	 * whether to refresh data and send broadcasts.
	 */
	private boolean isActiveActivity = false;

	public static MainApplication getInstance() {
		return _instance;
	}

	private static String getCountryCode(String urlCountry, String country) {
		return getCountryCode(urlCountry, country, true);
	}

	/**
	 * A lookup happens only when the stored country is "OT" and a lookup URL is given; otherwise
	 * the input is returned unchanged. The request adds the device language, for example
	 * "?lang=en". A reply of " us\n" becomes "US", is saved as COUNTRY_KEY and is returned. Any
	 * other reply falls back to the language-derived country when isGetDeviceCountry is true, and
	 * otherwise to the input. An exception leaves the input country as the result.
	 */
	private static String getCountryCode(String urlCountry, String country,
			boolean isGetDeviceCountry) {
		if (!"OT".equalsIgnoreCase(country) || urlCountry.isEmpty()) {
			return country;
		}
		String countryCode = country;
		try {
			String countryResponse = HttpRequest.sendGetServer(urlCountry
					.concat("?lang=").concat(Locale.getDefault().getLanguage()));
			if (countryResponse != null) {
				countryCode = countryResponse.trim().toUpperCase();
			}
			if (countryResponse != null && countryCode.length() == 2) {
				RingtonePreferences.getInstance().putValue(RingtonePreferences.ReferenceKey.COUNTRY_KEY,
						countryCode);
			} else {
				// A failed lookup answers "", which keeps the stored country.
				countryCode = isGetDeviceCountry ? getCountryByLang() : country;
			}

		} catch (Exception e) {
			Commons.LOG(e, "getCountryCode()");
		}
		return countryCode;
	}

	/**
	 * Lowercases the device language and strips "lang_" from the first matching entry. For example
	 * "de" gives "DE" and "zh" gives "TW", and the result is stored through setCountry. With no
	 * match, such as "en", it returns "OT" and stores nothing.
	 */
	public static String getCountryByLang() {
		String lang = Locale.getDefault().getLanguage().toLowerCase();
		for (String lc : langCountryCode) {
			if (lc.startsWith(lang)) {
				String country = lc.replace(lang + "_", "");
				RingtonePreferences.getInstance().setCountry(country);
				return country;
			}
		}
		return "OT";
	}

	/**
	 * The country is compared in lowercase against the EU set first and then the Asia set; each
	 * rewrites the storage path segment and the region name in the URL. Countries in neither set
	 * get the URL unchanged.
	 */
	private static String getURLByRegion(String countryCode, String oldUrl) {
		String urlInfo = oldUrl;
		if (Commons.EU_REGION.contains(countryCode.toLowerCase())) {
			urlInfo = urlInfo.replace("/configstorage/", "/configstorageeu/");
			urlInfo = urlInfo.replace("us-west-2", "eu-west-2");
		} else {
			if (Commons.ASIA_REGION.contains(countryCode.toLowerCase())) {
				urlInfo = urlInfo.replace("/configstorage/",
						"/configstorageasia/");
				urlInfo = urlInfo.replace("us-west-2", "ap-southeast-1");
			}
		}
		return urlInfo;
	}

	/**
	 * A null, blank or failed response all become "", so callers only need to test isEmpty().
	 */
	private static String getInfoConfiguration(String urlServerInfo) {
		try {
			String infoConfig = HttpRequest.sendGetServer(urlServerInfo);
			if (infoConfig != null && !infoConfig.trim().isEmpty()) {
				return infoConfig;
			}
		} catch (Exception e) {
			Commons.LOG(e, "MainApplication");
		}
		return "";
	}

	private static CommonInfo loadConfiguration(MainApplication application,
			InputStream inputStream) {
		// When a stream is given, its first line is read and discarded and the stream is closed.
		// initializationApplication always passes null.
		if (inputStream != null) {
			final BufferedReader in = new BufferedReader(
					new InputStreamReader(inputStream));
			try {
				in.readLine();
			} catch (IOException e) {
				Commons.LOG(e, "Exception");
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					Commons.LOG(e, "Exception");
				}
			}
		}
		// Get settings server
		RingtonePreferences pref = RingtonePreferences.getInstance();
		// Passing false keeps "OT" on a failed lookup instead of guessing from the device
		// language; processAfterSaveConfig makes that guess later.
		String country = getCountryCode(URLBuilder.urlCountry,
				pref.getCountry(), false);
		try {
			// get info from server
			String infoConfig = getInfoConfiguration(URLBuilder.urlServerInfo2);
			// A reply that contains "firebase" is not parsed here; it falls through to the
			// regional URL and then to Remote Config.
			if (!infoConfig.isEmpty() && !infoConfig.contains("firebase")) {
				return saveConfiguration(infoConfig);
			}
			infoConfig = getInfoConfiguration(getURLByRegion(country,
					URLBuilder.urlServerInfo));
			if (!infoConfig.isEmpty()) {
				return saveConfiguration(infoConfig);
			}
			// get info configuration from firebase
			FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
			// Reading the "configs" key through Commons.getFirebaseRemoteKey gives an empty string
			// when nothing usable is cached, and that ends in the preferences fallback below.
			infoConfig = config.getString(Commons.getFirebaseRemoteKey(
					application.getApplicationContext(), "configs"));
			CommonInfo info = null;
			// Escaped JSON is parsed only while the server is not yet active. Otherwise info stays
			// null and the preferences-built CommonInfo is returned.
			if (infoConfig.contains("&quot;")) {
				// Escaped json, unescape quotes before parsing
				if (!pref.isActiveServer()) {
					info = saveConfiguration(infoConfig.replace("&quot;", "\""));
				}
			} else if (!infoConfig.isEmpty()) {
				info = saveConfiguration(infoConfig);
			}
			if (info != null) {
				return info;
			}
		} catch (Exception e) {
			Commons.LOG(e, "MainApplication");
		}
		return CommonInfo.newCommonInfo(pref);
	}

	public static CommonInfo saveConfiguration(String infoConfig) {
		return saveConfiguration(infoConfig, null);
	}

	/**
	 * Parses the JSON with Gson and copies the CommonInfo fields into preferences in one chained
	 * write. It overrides two URLBuilder statics only when the configuration supplies non-empty
	 * values. Malformed JSON, or a missing commonInfo, throws here; the exception is logged and a
	 * CommonInfo built from the stored preferences is returned instead.
	 */
	private static CommonInfo saveConfiguration(String configuration, InputStream inputStream) {
		if (inputStream != null) {
			final BufferedReader in = new BufferedReader(
					new InputStreamReader(inputStream));
			try {
				in.readLine();
			} catch (IOException e) {
				Commons.LOG(e, "Exception");
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					Commons.LOG(e, "Exception");
				}
			}
		}
		// Gson yields null for empty input, so the getCommonInfo call below throws and reaches the
		// catch.
		JsonSetting jsonSetting = null;
		try {
			jsonSetting = new Gson().fromJson(configuration,
					JsonSetting.getType());
			// Save configuration
			CommonInfo commonInfo = jsonSetting.getCommonInfo();
			RingtonePreferences.getInstance()
					.putValue(RingtonePreferences.ReferenceKey.SERVER_KEY, commonInfo.getServer())
					.putValue(RingtonePreferences.ReferenceKey.STORAGE_KEY, commonInfo.getStorage())
					.putValue(RingtonePreferences.ReferenceKey.SERVER_NTF, commonInfo.getServerNtf())
					.putValue(RingtonePreferences.ReferenceKey.AWAIT_SEND, commonInfo.getAwaitSend())
					.putValue(RingtonePreferences.ReferenceKey.MAX_LISTEN, commonInfo.getMaxListen())
					.putValue(RingtonePreferences.ReferenceKey.STYLE_ADS_KEY, commonInfo.getTypeAds())
					.putValue(RingtonePreferences.ReferenceKey.SUPPORT_NATIVE, commonInfo.isSupportNative())
					.putValue(RingtonePreferences.ReferenceKey.SUPPORT_INTER, commonInfo.isSupportInter())
					.putValue(RingtonePreferences.ReferenceKey.SUPPORT_IRONSRC, commonInfo.isSupportIronsrc())
					.putValue(RingtonePreferences.ReferenceKey.WAITING_SHOW_INTER,
							commonInfo.getWaitingShowInter())
					.putValue(RingtonePreferences.ReferenceKey.LOG_PLAY, commonInfo.isLogPlay())
					.putValue(RingtonePreferences.ReferenceKey.PLAY_HANDLER, commonInfo.isPlayHandler())
					.putValue(RingtonePreferences.ReferenceKey.KEEP_SCREEN_ON, commonInfo.isKeepScreenOn())
					.putValue(RingtonePreferences.ReferenceKey.SUPPORT_OPENWEB, commonInfo.getSupportOpenWeb())
					.putValue(RingtonePreferences.ReferenceKey.COORDINATOR, commonInfo.isCoordinator())
					.putValue(RingtonePreferences.ReferenceKey.INTER_UNIT_ID, commonInfo.getInterUnitId())
					.putValue(RingtonePreferences.ReferenceKey.FIXED_KEYWORD_NUM,
							commonInfo.getFixedKeywordNum()).clearKeepValues();
			// An empty value keeps whatever pattern URLBuilder already holds rather than clearing
			// it.
			if (!TextUtils.isEmpty(commonInfo.getOriginStoragePattern())) {
				URLBuilder.originStoragePattern = commonInfo
						.getOriginStoragePattern();
			}
			if (!TextUtils.isEmpty(commonInfo.getUrlStorageFailed())) {
				URLBuilder.STORAGE_FAILED = commonInfo.getUrlStorageFailed();
			}
			return commonInfo;
		} catch (Exception e) {
			Commons.LOG(e, "MainApplication");
		}
		return CommonInfo.newCommonInfo(RingtonePreferences.getInstance());
	}

	/**
	 * Resolves the country, sets the delay, active-server and ad-style flags, publishes commonInfo
	 * to Commons and URLBuilder, then may refresh the cached default ringtones. It returns true
	 * only when new default data was written to preferences.
	 */
	public static boolean processAfterSaveConfig(MainApplication application,
			CommonInfo commonInfo) {
		RingtonePreferences pref = RingtonePreferences.getInstance();
		String country = getCountryCode(URLBuilder.urlCountry,
				pref.getCountry(), false);
		if ("OT".equalsIgnoreCase(country)) {
			// The second attempt uses the lookup URL from the configuration and, if it fails, the
			// country derived from the device language.
			country = getCountryCode(commonInfo.getCountryCodeURL(), "OT");
		}
		String delayCountry = commonInfo.getDelayCountries();
		// Matching is by substring, so "us,gb" catches "us". A match sets the static isDelay that
		// onPostExecute reads.
		if (!delayCountry.isEmpty()
				&& delayCountry.toLowerCase().contains(country.toLowerCase())) {
			GetServerInfoTask.isDelay = true;
		}
		// The server is switched on here only when not delayed. Delayed or skipped cases are
		// handled by onPostExecute and its timer.
		if (!GetServerInfoTask.isDelay && !pref.isActiveServer()
				&& commonInfo.isActiveServer()) {
			pref.putValue(RingtonePreferences.ReferenceKey.ACTIVE_SERVER_KEY, true);
		}
		if (commonInfo.getIfbCountries().toLowerCase()
				.contains(country.toLowerCase())) {
			pref.putValue(RingtonePreferences.ReferenceKey.STYLE_ADS_KEY, InterstitialManager.ONLY_ADMOB);
		}
		pref.clearKeepValues();
		// Copies the server back from preferences, so the published CommonInfo matches what is
		// stored.
		commonInfo.setServer(pref.getServer());
		Commons.commonInfo = commonInfo;
		// Initialization default URL string
		URLBuilder.newInstance(commonInfo,
				Locale.getDefault().getLanguage(), country);

		// The fallback timestamp is used until UPDATE_TIME has been stored, so on a first run any
		// later lastUpdate triggers a refresh.
		long timeUpdate = pref.getLong(RingtonePreferences.ReferenceKey.UPDATE_TIME, 1457836462781L);
		String pageId = pref.getString(RingtonePreferences.ReferenceKey.DEFAULT_ONLINE_PAGE_ID, "0");
		Set<String> list = pref.getStringSet(RingtonePreferences.ReferenceKey.DEFAULT_ONLINE_CACHE_DATA);
		boolean isNeedUpdateCache = (null == list || list.isEmpty());
		// With a cache present and no visible activity, it waits one second before the next
		// condition re-reads isActiveActivity.
		if (!isNeedUpdateCache && !application.isActiveActivity) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Refresh only if the cache is empty or an activity is visible, and the server data is
		// newer or undated. For example, with stored 1000, a lastUpdate of 2000 or 0 refreshes and
		// 500 does not.
		if ((isNeedUpdateCache || application.isActiveActivity)
				&& ((commonInfo.getLastUpdate() > timeUpdate)
					|| (commonInfo.getLastUpdate() == 0))) {
			try {
				String defaultInfo = "";
				// Builds a URL such as "...?country=US&page=0&config=true", using the last stored
				// page id.
				if (!Commons.isEmpty(commonInfo.getUrlDefaultInfo())) {
					defaultInfo = HttpRequest.sendGet(commonInfo
							.getUrlDefaultInfo().concat("?country=")
							.concat(country).concat("&page=").concat(pageId)
							.concat("&config=true"));
				}
				// Fallback sources are tried only when there is no cache at all. Either the
				// regional default URL is used directly, or Firebase "default_data" is read after
				// a successful fetch, with the regional URL and a recorded event if that is empty.
				if (Commons.isEmpty(defaultInfo) && isNeedUpdateCache) {
					if (commonInfo.isSupportS3Default()) {
						defaultInfo = HttpRequest.sendGet(getURLByRegion(country, 
								URLBuilder.urlDefaultInfo));
					} else {
						if (FirebaseRemoteConfig.getInstance().getInfo()
								.getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS) {
							defaultInfo = FirebaseRemoteConfig
									.getInstance()
									.getString(
											Commons.getFirebaseRemoteKey(
													application.getApplicationContext(),
													"default_data"));
						}
						if (Commons.isEmpty(defaultInfo)) {
							application.recordEvent("FirebaseRemoteFailed",
									"default_data", "1");
							defaultInfo = HttpRequest.sendGet(getURLByRegion(country, 
									URLBuilder.urlDefaultInfo));
						}
					}
				}
				if (!Commons.isEmpty(defaultInfo)) {
					// Starts as an empty Settings for the country, used when neither the country
					// nor "ot" appears in the reply.
					Settings setting = new Settings(country);
					JsonSetting jsonSetting = new Gson().fromJson(defaultInfo,
							JsonSetting.getType());
					Settings defaultSetting = setting;
					boolean isFound = false;
					// The last entry for the country wins, and an "ot" entry becomes the fallback.
					// pageId follows whichever of the two was seen last, so an "ot" entry listed
					// after the country's entry supplies the page id.
					for (Settings lSetting : jsonSetting.getServerInfo()) {
						if (lSetting.getCountry().equalsIgnoreCase(country)) {
							pageId = lSetting.getPageId();
							setting = lSetting;
							isFound = true;
						}
						if (lSetting.getCountry().equalsIgnoreCase("ot")) {
							defaultSetting = lSetting;
							pageId = lSetting.getPageId();
						}
					}
					List<Ring> lCaches = isFound ? setting.getRingtones()
							: defaultSetting.getRingtones();
					// A country entry with no ringtones falls back to the "ot" list, or to the
					// empty list when there is no "ot" entry.
					if (lCaches.isEmpty()) {
						lCaches = defaultSetting.getRingtones();
					}
					Set<String> set = new HashSet<>();
					// Indexes start at 1000, so three rings get 1000, 1001 and 1002. The index
					// travels inside each serialized string, since the HashSet keeps no order.
					Integer count = 1000;
					for (Ring ring : lCaches) {
						Ringtone ringtone = Ringtone.newRingtone(ring.getId(),
								ring.getName(), ring.getPath());
						set.add(ringtone.setIndex(count).toString());
						count++;
					}
					// Storing lastUpdate as UPDATE_TIME stops the next run from refreshing again
					// unless the server's value grows.
					pref.putStringSet(RingtonePreferences.ReferenceKey.DEFAULT_ONLINE_CACHE_DATA, set)
							.putValue(RingtonePreferences.ReferenceKey.DEFAULT_ONLINE_PAGE_ID, pageId)
							.putValue(RingtonePreferences.ReferenceKey.UPDATE_TIME,
									commonInfo.getLastUpdate());
					return true;
				}
			} catch (Exception e) {
				Commons.LOG(e, "MainApplication", "Get info error ");
			}
		}
		return false;
	}

	/**
	 * Runs on the task's worker thread, because both steps make blocking network calls.
	 */
	private static boolean initializationApplication(MainApplication application) {
		CommonInfo commonInfo = loadConfiguration(application, null);
		return processAfterSaveConfig(application, commonInfo);
	}

	@SuppressLint("HardwareIds")
	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;
		String androidID = android.provider.Settings.Secure.getString(getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		ANDROID_ID = androidID + "_sdk" + Build.VERSION.SDK_INT;
		Commons.initPrivateKey(null);
		// Initialization Preferences storage
		RingtonePreferences.newInstance(getApplicationContext());
		RingtonePlayer.getInstance();
		try {
			sAnalytics = GoogleAnalytics.getInstance(this);
		} catch (Exception e) {
			sAnalytics = null;
		}
		try {
			// Initialize Audience Network only outside its own ads process
			if (!AudienceNetworkAds.isInAdsProcess(getApplicationContext())) {
				AudienceNetworkAds.initialize(getApplicationContext());
			}
		} catch (Exception e) {
			Commons.LOG(e);
		}
		// Run task get information of Server
		try {
			// The thread-pool executor runs this task in parallel with other AsyncTasks instead of
			// queuing it behind them on the serial executor.
			new GetServerInfoTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ANDROID_ID);
		} catch (Exception e) {
			Commons.LOG(e, getClass().getName());
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
			&& (RingtonePreferences.getInstance().getLong(RingtonePreferences.ReferenceKey.FIRST_OPEN_TIME, 0L) <= 0)) {
			Commons.createNotificationChannel(getApplicationContext());
		}
		DefaultDataManager.initializationDataManager(getApplicationContext());
	}

	public void sendBroadcastCloseDetail() {
		Intent intent = new Intent(Commons.CLOSE_DETAIL_INTENT);
		intent.putExtra("SendFrom", "MainApplication");
		getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Only the first call with true triggers processBestStorage; later calls just update the flag.
	 */
	public void setActiveActivity(boolean isActiveActivity) {
		this.isActiveActivity = isActiveActivity;
		if (isActiveActivity && !runBestStorage) {
			runBestStorage = true;
			Commons.processBestStorage();
		}
	}

	/**
	 * Holds the application weakly, and both callbacks return early if it is gone. isDelay is
	 * static so that processAfterSaveConfig can set it during doInBackground.
	 */
	private static class GetServerInfoTask extends AsyncTask<String, Integer, Boolean> {
		private WeakReference<MainApplication> weakReference;
		private static boolean isDelay = false;

		private GetServerInfoTask(MainApplication cxt) {
			weakReference = new WeakReference<>(cxt);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			MainApplication application = weakReference.get();
			if (application == null || application.getApplicationContext() == null) {
				return false;
			}
			// When new default data was stored, the extra category and top-list requests are
			// skipped; they run only when nothing was stored and an activity is visible.
			if (initializationApplication(application)) {
				return true;
			}
			if (application.isActiveActivity) {
				HttpGetService.getCategories(application.getApplicationContext());
				HttpGetService.topdownRingtone();
				HttpGetService.topnewRingtone();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			final MainApplication application = weakReference.get();
			if (application == null || application.getApplicationContext() == null) {
				return;
			}
			final RingtonePreferences pref = RingtonePreferences.getInstance();
			if (isDelay || pref.isActiveServer()) {
				if (result) {
					// Reset list default data
					Commons.defaultOnlineRingtones = null;
					// Notify to application for changed data
					if (application.isActiveActivity) {
						Intent intent = new Intent(Commons.UpdateListView);
						ArrayList<String> keyNotGetBroadCast = new ArrayList<>();
						keyNotGetBroadCast.add(ListFragment.class.getSimpleName());
						intent.putStringArrayListExtra(Commons.keyNotGetBroadCast, keyNotGetBroadCast);
						application.sendBroadcast(intent);
					}
				}
			} else {
				// Delay show full for active server
				new CountDownTimer(15 * 60000, 5 * 60000) {
					@Override
					public void onTick(long l) {

					}

					@Override
					public void onFinish() {
						pref.putValue(RingtonePreferences.ReferenceKey.ACTIVE_SERVER_KEY, true);
						// URLBuilder already holds the older server, so it is updated along with
						// the preference.
						URLBuilder.getInstance().setServer(pref.getServer());
						Commons.defaultOnlineRingtones = null;
						if (application.isActiveActivity) {
							Intent intent = new Intent(Commons.UpdateListView);
							ArrayList<String> keyNotGetBroadCast = new ArrayList<>();
							keyNotGetBroadCast.add(ListFragment.class.getSimpleName());
							intent.putStringArrayListExtra(Commons.keyNotGetBroadCast, keyNotGetBroadCast);
							application.sendBroadcast(intent);
						}
					}
				}.start();
			}
		}
	}

	/* *********************************************************************** */
	/* ************************* Analytics Tracker *************************** */
	/* *********************************************************************** */

	private synchronized Tracker getDefaultTracker() {
		// Creates the tracker from R.xml.global_tracker on first use and reuses it. It returns
		// null when analytics could not be obtained or tracker creation throws.
		if (sAnalytics == null) return null;
		try {
			if (globalTracker == null) {
				globalTracker = sAnalytics.newTracker(R.xml.global_tracker);
			}
		} catch (Exception e) {
			return null;
		}
		return globalTracker;
	}

	public synchronized void recordEvent(String category, String action, String label) {
		recordEvent(null, category, action, label);
	}

	/**
	 * The label is parsed as the event value, with 1 kept when it is not numeric, so "5" gives 5
	 * and "abc" gives 1. Fields shift by one: the category parameter becomes the action, the
	 * action parameter becomes the label, and the category is "Action" plus VERSION, such as
	 * "Action1.0.6".
	 */
	public synchronized void recordEvent(String screenName, String category, String action, String label) {
		long value = 1;
		try {
			value = Long.valueOf(label);
		} catch (Exception ignored) {
		}
		try {
			Tracker tracker = getDefaultTracker();
			if (tracker != null) {
				if (screenName != null && screenName.length() > 0) {
					tracker.setScreenName(screenName);
				}
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("Action".concat(VERSION))
						.setAction(category)
						.setLabel(action)
						.setValue(value)
						.build());
				// Clears the screen name so later hits do not carry it over.
				tracker.setScreenName(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void recordScreen(String screenName) {
		try {
			Tracker tracker = getDefaultTracker();
			if (tracker != null) {
				// Names are suffixed with VERSION, so "Main" is sent as "Main1.0.6". A null name
				// throws inside the try and is only printed.
				tracker.setScreenName(screenName.concat(VERSION));
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
				tracker.setScreenName(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
