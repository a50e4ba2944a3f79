/*
 * Plays one ringtone at a time through a single shared MediaPlayer, from a local file or a
 * streamed URL, while it drives a progress bar and status icon and tells registered listeners
 * about each state change on the main thread. A play request first resets or stops the previous
 * ringtone and then posts a prepare task to a background HandlerThread; when preparation finishes
 * the player starts, and a loop on that thread refreshes the progress every 600 ms. A prepare
 * error, a thrown exception or a 10 s timeout leads to a retry that switches the storage origin
 * and prepares again, while a local file that fails to load is deleted and the ringtone is
 * streamed instead. Two flags share the state: isPlay marks an active session, paused included,
 * and isMediaPlaying marks actual playback. destroy releases the player and thread and clears the
 * singleton, so the next getInstance builds a fresh player.
 */
package com.pelvoria.popular.ringtones;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.common.InternetChecker;
import com.pelvoria.popular.ringtones.model.Ringtone;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;
import com.pelvoria.popular.ringtones.request.URLBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A process-wide singleton; every inner task reaches the current player through getInstance rather
 * than holding one.
 */
public class RingtonePlayer
{

	/**
	 * Reused for every ringtone; it is reset before each new data source and nulled only by
	 * destroy.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Chosen in beforePlay as the local file when it exists, else the URL; read later by the
	 * prepare task and the retry task.
	 */
	private String path;

	/**
	 * Callbacks are always delivered on the main thread by doRingStateListener, each with the
	 * ringtone that was current when the event was raised.
	 */
	public interface OnPlayRingStateListener
	{
		void onBeforePlay(Ringtone ringtone);


		void onPlay(Ringtone ringtone);


		void onPause(Ringtone ringtone);


		void onStop(Ringtone ringtone);

		void onResume(Ringtone ringtone);

		void onError(Ringtone ringtone);

	}

	/**
	 * Background thread on which prepare, start, pause, stop and the progress ticks are queued, so
	 * they run in posting order.
	 */
	private HandlerThread handlerThread;
	private Handler playHandler;
	private Handler uiHandler = null;
	private ProgressBar progressBarTiming;
	private ImageView imgIconStatus;
	private Runnable runnable;
	/**
	 * Holds the ringtone id parsed as an int, or -1 when nothing is selected or the id is not
	 * numeric.
	 */
	private int currentPos = -1;
	/**
	 * Placeholder length until start() reports the real duration in ms; getDuration can also store
	 * -1 for an unknown length, which getCurrentProgressPosition treats as zero progress.
	 */
	private int ringDuration = 1;
	/**
	 * Set by this class around start, pause and reset; on Lollipop and later isMediaPlaying()
	 * returns this flag instead of asking the player.
	 */
	private boolean isMediaPlaying = false;
	/**
	 * True from beforePlay until stop(), including while paused; stop() and the progress readers
	 * act only while it is set.
	 */
	private boolean isPlay = false;
	/**
	 * Keyed by caller-chosen string, so adding under an existing key replaces the earlier
	 * listener.
	 */
	private Map<String, OnPlayRingStateListener> playEventListeners = new HashMap<>();
	private Ringtone ringPlaying;
	private static RingtonePlayer theRingtonePlayer = null;
	/**
	 * Pending start task, kept only so reset or a newer start can remove it from the queue.
	 */
	private Runnable startRunnable = null;
	/**
	 * Pending prepare task; replaced on each play so that only the latest ringtone gets prepared.
	 */
	private OnPlayRunnable playRunnable = null;
	private boolean isFirstPlay = true;

	public static RingtonePlayer getInstance()
	{
		if (theRingtonePlayer == null)
		{
			theRingtonePlayer = new RingtonePlayer();
		}

		return theRingtonePlayer;
	}

	/**
	 * Retries run on the shared thread pool, so the network URL work stays off both the main and
	 * the play threads.
	 */
	private static void retryPlayAsyncTask()
	{
		new OnRetryAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static class OnRetryAsyncTask extends AsyncTask<String, Integer, Boolean>
	{

		private Exception throwException;

		/**
		 * Stops the current stream, swaps STORAGE_FAILED between the two configured origins when
		 * the ringtone's download URL already uses it, applies that origin, then queues reset, new
		 * source and prepareAsync on the play thread so they run behind any queued player work.
		 */
		@Override
		protected Boolean doInBackground(String... params)
		{
			final RingtonePlayer thePlayer = RingtonePlayer.getInstance();

			try
			{
				if (thePlayer.mPlayer.isPlaying())
				{
					thePlayer.mPlayer.stop();
				}

				if (URLBuilder.getInstance().download().with(thePlayer.path).url().contains(URLBuilder.STORAGE_FAILED))
				{
					if (URLBuilder.STORAGE_FAILED.equalsIgnoreCase(URLBuilder.STORAGE_CONF1))
					{
						URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF2;
					} else
					{
						URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF1;
					}
				}

				URLBuilder.getInstance().setStorageOrigin(URLBuilder.STORAGE_FAILED);

				thePlayer.getPlayHandler().post(new Runnable()
				{
					@Override
					public void run() {
						try
						{
							thePlayer.mPlayer.reset();
						} catch (Exception ex)
						{
							ex.printStackTrace();
						}
						try
						{
							thePlayer.mPlayer.setDataSource(URLBuilder.STORAGE_FAILED + thePlayer.ringPlaying.getUrl());
							thePlayer.mPlayer.prepareAsync();
						}catch(Exception ex)
						{
							ex.printStackTrace();
						}

					}
				});


				return true;
			} catch (Exception throwable)
			{
				Commons.LOG(throwable);
				throwException = throwable;
			}
			return false;
		}

		/**
		 * Reports an error to the listeners only when the background step threw; a queued
		 * re-prepare counts as success.
		 */
		@Override
		protected void onPostExecute(Boolean success)
		{
			super.onPostExecute(success);
			try
			{
				if (!success)
				{
					RingtonePlayer thePlayer = RingtonePlayer.getInstance();
					thePlayer.onErrorRingStateListener(thePlayer.ringPlaying.getUrl(), throwException);
				}

			} catch (Exception e)
			{
				Commons.LOG(e);
			}
		}
	}

	/**
	 * The completion listener resets the player, so a finished ringtone clears its position,
	 * progress bar and icon just as a manual reset does.
	 */
	private RingtonePlayer()
	{
		this.mPlayer = new MediaPlayer();

		mPlayer.setOnCompletionListener(playerDoneListener);

		handlerThread = new HandlerThread("RingtonePlayerThread", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();

	}


	protected boolean isPlaying()
	{
		return this.isPlay;
	}

	/**
	 * Any exception, such as a player nulled by destroy on older releases, reads as not playing.
	 */
	public boolean isMediaPlaying()
	{
		try
		{
			// After calling prepare/prepareAsync, we can't check isPlaying()
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				return this.isMediaPlaying;
			} else
			{
				return this.mPlayer.isPlaying();
			}
		} catch (Exception e)
		{

		}
		return false;
	}

	private void setPlay()
	{
		this.isPlay = true;
	}

	private void setStop()
	{
		this.isPlay = false;
	}

	/**
	 * Player stop and reset are posted to the play thread so they run after any prepare work
	 * already queued there.
	 */
	public void reset()
	{
		// isPlay also covers a paused player, which must be reset before it takes a new source.
		if (isMediaPlaying() || isPlay)
		{
			isMediaPlaying = false;

			// Cancel the preparing thread
			getPlayHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						mPlayer.stop();
						mPlayer.reset();
					} catch (Exception e)
					{
						Commons.LOG(e);
					}
				}
			});
		}

		// Every pending progress tick, start and prepare task is removed so nothing from the old
		// ringtone fires after the reset.
		this.currentPos = -1;

		// Cancel schedule
		if (runnable != null)
		{
			getPlayHandler().removeCallbacks(runnable);
		}

		if (startRunnable != null)
		{
			getPlayHandler().removeCallbacks(startRunnable);
			startRunnable = null;
		}

		if (playRunnable != null)
		{
			getPlayHandler().removeCallbacks(playRunnable);
			playRunnable = null;
		}

		// Hide the play progress
		stop();
	}

	public int getPos()
	{
		return this.currentPos;
	}

	/**
	 *
	 * @param id
	 */
	public void setCurrentPos(int id)
	{
		this.currentPos = id;
	}

	/**
	 * An active session is fully reset; otherwise stop() still marks the previous ringtone's
	 * status as stopped.
	 */
	private void beforePlay(Ringtone ringtone, ProgressBar progressBarTiming, ImageView imgIconStatus)
	{
		if (isMediaPlaying() || isPlay)
		{
			reset();
		} else
		{
			stop();
		}


		setPlay();
		this.ringDuration = 1;
		// Set before playback really starts, so on Lollipop and later isMediaPlaying() already
		// reports true while the source is preparing.
		isMediaPlaying = true;
		// A null view keeps the one bound earlier, unlike setChangeView, which replaces views even
		// with null.
		if (progressBarTiming != null)
			this.progressBarTiming = progressBarTiming;

		if (imgIconStatus != null)
			this.imgIconStatus = imgIconStatus;

		currentPos = -1;
		try
		{
			setCurrentPos(Integer.valueOf(ringtone.getId()));
		} catch (Exception e)
		{
			Commons.LOG(e);
		}

		this.ringPlaying = ringtone;
		path = ringtone.getFile();

		// With no stored file, or a stored file that no longer exists, the URL is used; in the
		// missing-file case the file is cleared and online(false) is applied.
		if (TextUtils.isEmpty(path))
		{
			path = ringtone.getUrl();
		} else
		{
			File ringFile = new File(path);
			if (!ringFile.exists())
			{
				path = ringtone.getUrl();
				//reset ringtone file
				ringtone.setFile("");
				//reset status
				ringtone.online(false);
			}
		}

		// A null status makes listeners receive onBeforePlay.
		this.doRingStateListener(null);
	}


	/**
	 *
	 * @param ringtone
	 * @param baseActivity
	 */
	public synchronized void play(Ringtone ringtone, BaseActivity baseActivity, ProgressBar progressBarTiming, ImageView imgIconStatus)
	{
		// A false flag makes this call a no-op that only re-arms it.
		if (!isFirstPlay)
		{
			isFirstPlay = true;
			return;
		}
		beforePlay(ringtone, progressBarTiming, imgIconStatus);

		// Covers the case where beforePlay only stopped and so left an older prepare task queued.
		if (playRunnable != null)
		{
			getPlayHandler().removeCallbacks(playRunnable);
		}

		playRunnable = new OnPlayRunnable(baseActivity);
		getPlayHandler().post(playRunnable);
	}

	/**
	 * stop() runs first so the progress bar and icon are cleared before listeners see onError.
	 */
	private void onErrorRingStateListener(String url, Exception e)
	{
		stop();
		doRingStateListener(Commons.Status.error);
	}

	private void doRingStateListener(final String status)
	{
		// Captured now, so a later change of ringPlaying before the main thread runs does not
		// change which ringtone listeners receive.
		final Ringtone ringtone = ringPlaying;

		runOnUIThread(new Runnable()
		{
			@Override
			public void run() {
					for (OnPlayRingStateListener playEventListener :playEventListeners.values()){
					// Each status picks exactly one callback; a status that matches none, such as
					// an empty string, calls nothing.
					if (status == null)
					{
						playEventListener.onBeforePlay(ringtone);
					} else if (Commons.Status.playing.equals(status))
					{
						playEventListener.onPlay(ringtone);
					} else if (Commons.Status.pause.equals(status))
					{
						playEventListener.onPause(ringtone);
					} else if (Commons.Status.stop.equals(status))
					{
						playEventListener.onStop(ringtone);
					}else if (Commons.Status.resume.equals(status))
					{
						playEventListener.onResume(ringtone);
					}else if (Commons.Status.error.equals(status))
					{
						playEventListener.onError(ringtone);
					}
				}

			}
		});
	}

	private void doPlay()
	{
		showProgressbar();
		setImageResource(Commons.Status.playing);

		doRingStateListener(Commons.Status.playing);

	}

	/**
	 * Player listener
	 */
	private MediaPlayer.OnCompletionListener playerDoneListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mediaPlayer)
		{
			reset();
		}
	};

	/**
	 * After this getPlayHandler returns null because the thread is gone, and the cleared singleton
	 * makes the next getInstance build a new player.
	 */
	public synchronized void destroy()
	{
		try
		{
			if (this.mPlayer != null)
			{
				this.mPlayer.reset();
				this.mPlayer.release();
				this.mPlayer = null;
			}

			this.progressBarTiming = null;
			this.imgIconStatus = null;
			this.ringPlaying = null;
			this.runnable = null;
			if (this.handlerThread != null)
				this.handlerThread.quit();
			this.handlerThread = null;
			this.playHandler = null;
			this.uiHandler = null;
			theRingtonePlayer = null;
		} catch (Exception ex)
		{
			Commons.LOG(ex);
		}
	}

	/**
	 * setPlay keeps the session active, so a paused ringtone still counts as playing for reset,
	 * stop and the progress readers.
	 */
	public void pause()
	{
		if (!isPlay)
			return;

		setPlay();

		// The real pause happens on the play thread and only if playback is still flagged;
		// listeners and icon update at once, without waiting for it.
		getPlayHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (isMediaPlaying())
				{
					isMediaPlaying = false;
					mPlayer.pause();
				}
			}
		});

		doRingStateListener(Commons.Status.pause);
		setImageResource(Commons.Status.pause);
	}

	/**
	 * A preference decides whether start runs on the play thread or directly on the calling
	 * thread; either way doPlay follows at once, so with the posted start onPlay can reach
	 * listeners before start has run.
	 */
	private synchronized void playMedia()
	{
		if (RingtonePreferences.getInstance().isPlayHandler())
		{
			if (startRunnable != null)
			{
				getPlayHandler().removeCallbacks(startRunnable);
			}

			startRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					RingtonePlayer.getInstance().mPlayer.start();
					ringDuration = mPlayer.getDuration();
					showProgressbar();
				}
			};

			getPlayHandler().post(startRunnable);
		} else
		{
			mPlayer.start();
			ringDuration = mPlayer.getDuration();
			showProgressbar();
		}

		doPlay();
	}

	public void pauseResume()
	{
		// Marks the session active so that pause() below does not return early.
		setPlay();
		// If current ringtone is playing, then pause it
		if (isMediaPlaying())
		{
			pause();
		} else
		// resume play
		{
			isMediaPlaying = false;

			// Resume is queued on the play thread behind any pending player work, and the flag is
			// raised only after start returns.
			getPlayHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					mPlayer.start();
					isMediaPlaying = true;
					ringDuration = mPlayer.getDuration();
					doPlay();
					showProgressbar();
				}
			});
		}
	}

	public int getDuration()
	{
		return this.ringDuration;
	}

	/**
	 * @return int
	 */
	public int getOriginCurrentPosition()
	{
		int currentPosition = 0;
		if (isPlay)
		{
			try
			{
				currentPosition = this.mPlayer.getCurrentPosition();
			} catch (Exception e)
			{

				e.printStackTrace();
			}
		}


		return currentPosition;
	}

	/**
	 * @return int
	 */
	public int getCurrentProgressPosition()
	{
		// Returns a percentage: 15000 ms played of a 30000 ms ringtone gives 15000 / 30000 * 100 =
		// 50.
		int currentPosition = 0;
		if (isPlay)
		{
			try
			{
				if ( this.ringDuration <=0){
					return currentPosition;
				}
				currentPosition = (int) ((((float) this.mPlayer.getCurrentPosition()) / this.ringDuration) * 100f);
			} catch (Exception e)
			{

				e.printStackTrace();
			}
		}


		return currentPosition;
	}

	/**
	 * Used to rebind the views, for example when a row is shown again; it makes the bar visible
	 * but does not restart the update loop.
	 */
	public void setChangeView(ProgressBar progressBarTiming, ImageView imgIconStatus)
	{

		this.imgIconStatus = imgIconStatus;
		this.progressBarTiming = progressBarTiming;

		if (isPlay)
		{
			if (this.progressBarTiming != null)
			{
				this.progressBarTiming.setVisibility(View.VISIBLE);
			}
		}
	}

	// ------- Thread ----------//
	private static class OnPlayRunnable implements Runnable
	{

		/**
		 * Held weakly so a queued task does not keep a closed activity alive; run returns early if
		 * it is gone.
		 */
		private WeakReference<BaseActivity> weakActivity;

		public OnPlayRunnable(BaseActivity activity)
		{
			weakActivity = new WeakReference<BaseActivity>(activity);
		}


		/**
		 * isPlay is forced true so that stop(), reached through onErrorRingStateListener, actually
		 * hides the progress and resets the icon.
		 */
		private boolean isErrorInternet(BaseActivity activity, RingtonePlayer thePlayer, Ringtone ringtone)
		{
			// If play don't have internet
			if (ringtone.isOnline() && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !InternetChecker
					.isNetworkConnected(activity, true))
			{
				thePlayer.isPlay = true;
				thePlayer.onErrorRingStateListener("", null);
				return true;
			}

			return false;
		}

		@Override
		public void run() {

			final RingtonePlayer thePlayer = RingtonePlayer.getInstance();
			final Ringtone ringtone = thePlayer.ringPlaying;
			final String path = thePlayer.path;
			final BaseActivity activity = weakActivity.get();
			if (activity == null || ringtone == null)
			{
				return;
			}

			String uriRing = path;
			// Starts the 10 s prepare timeout before any source is set, so a hung prepare ends in
			// a retry.
			PlayerCountDownTimer.startCountDown();
			try
			{
				if (ringtone.isOnline())
				{
					uriRing = URLBuilder.getInstance().download().with(path).url();
					if (Build.VERSION.SDK_INT >=
							Build.VERSION_CODES.O)
					{
						thePlayer.mPlayer.setAudioAttributes(new
								AudioAttributes.Builder().setLegacyStreamType(AudioManager
								.STREAM_MUSIC).build());
					} else
					{
						thePlayer.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}

					thePlayer.mPlayer.setDataSource(uriRing);
				} else
				{
					thePlayer.mPlayer.setDataSource(activity.getApplicationContext(), Uri.fromFile(new File(path)));
				}


				thePlayer.mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						PlayerCountDownTimer.onCancel();

						//if not stop
						if (!thePlayer.isPlay || isErrorInternet(activity, thePlayer, ringtone))
							return;

						thePlayer.playMedia();
					}
				});

				final String errorPath = uriRing;
				thePlayer.mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						try
						{
							PlayerCountDownTimer.onCancel();
							if (!thePlayer.isMediaPlaying() || isErrorInternet(activity, thePlayer, ringtone))
							{
								return true;
							}

							retryPlayAsyncTask();
						} catch (Exception ex)
						{
							thePlayer.onErrorRingStateListener(errorPath, ex);
						}

						return true;
					}
				});

				thePlayer.mPlayer.prepareAsync();

				// Check network after prepareAsync
				// If current player is streaming online
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ringtone.isOnline() && !InternetChecker.isNetworkConnected(activity))
				{
					thePlayer.setPlay();
					PlayerCountDownTimer.onCancel();
					InternetChecker.isNetworkConnected(activity, true);
					return;
				}

			} catch (Exception e)
			{
				PlayerCountDownTimer.onCancel();
				if (ringtone == null)
				{
					return;
				}

				boolean isLocal = !ringtone.isOnline();

				// A local file that cannot be loaded is deleted and the ringtone is replayed as a
				// stream; a stream failure goes to the origin retry instead.
				if (isLocal)
				{
					try
					{
						File file = new File(ringtone.getFile());
						if (file.exists())
						{

							file.delete();

						}
					} catch (Exception e1)
					{

					}

					ringtone.setFile("").online(true);
					thePlayer.play(ringtone, activity, thePlayer.progressBarTiming, thePlayer.imgIconStatus);
				} else
				{
					try
					{
						retryPlayAsyncTask();
					} catch (Exception e2)
					{
						thePlayer.onErrorRingStateListener(uriRing, e2);
					}
				}
			}

		}

	}

	/**
	 * Runs on the main thread and also starts the progress update loop.
	 */
	private void showProgressbar()
	{
		runOnUIThread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					if (progressBarTiming != null)
					{
						progressBarTiming.setVisibility(View.VISIBLE);
						primarySeekBarProgressUpdater();
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

	}

	private void hideProgressBar()
	{
		if (this.progressBarTiming == null)
		{
			return;
		}

		// The bar is captured now so a later setChangeView cannot redirect this hide to another
		// view.
		final ProgressBar progressBarUpdate = this.progressBarTiming;

		runOnUIThread(new Runnable()
		{

			@Override
			public void run() {
					progressBarUpdate.setProgress(0);
					progressBarUpdate.setVisibility(View.INVISIBLE);
			}
		});

	}

	/**
	 * This updates the seekbar and reschedules itself every 600 ms
	 */
	private void primarySeekBarProgressUpdater()
	{
		if (isMediaPlaying())
		{
			if (runnable == null)
			{
				runnable = new RunnableRingTone(this);
			}

			setImageResource(Commons.Status.playing);



			if (handlerThread != null)
			{
				getPlayHandler().postDelayed(runnable, 600);
			}
		}
	}

	/**
	 * Holds the player weakly; each tick sets the bar from getCurrentProgressPosition and then
	 * schedules the next tick.
	 */
	private static class RunnableRingTone implements Runnable
	{
		private WeakReference<RingtonePlayer> weakPlayer;

		public RunnableRingTone(RingtonePlayer ringtonePlayer)
		{
			weakPlayer = new WeakReference<RingtonePlayer>(ringtonePlayer);
		}

		@Override
		public void run()
		{
			RingtonePlayer ringtonePlayer = weakPlayer.get();
			if (ringtonePlayer != null)

			{
				if (ringtonePlayer.progressBarTiming != null)
				{
					ringtonePlayer.progressBarTiming.setProgress(ringtonePlayer.getCurrentProgressPosition());
				}
				ringtonePlayer.primarySeekBarProgressUpdater();

			}
		}
	}

	private static class PlayerCountDownTimer extends CountDownTimer
	{
		/**
		 * One timer shared by all plays, so starting a new countdown cancels the old one.
		 */
		private static PlayerCountDownTimer countDownTimer;

		/**
		 * @param millisInFuture
		 *            The number of millis in the future from the call to {@link #start()}
		 *            until the countdown is done and {@link #onFinish()} is called.
		 * @param countDownInterval
		 *            The interval along the way to receive {@link #onTick(long)} callbacks.
		 */
		public PlayerCountDownTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		public static void startCountDown()
		{
			// This is a 10 s prepare timeout with a log line every second. onPrepared, onError and
			// the catch path cancel it, and so does the next start.
			onCancel();
			countDownTimer = new PlayerCountDownTimer(10000, 1000);
			countDownTimer.start();
		}

		public static void onCancel()
		{
			if (countDownTimer != null)
			{
				countDownTimer.cancel();
			}
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			Commons.LOG("PlayerCountDownTimer.onTick() " + millisUntilFinished + " " + Thread.currentThread()
					.getName());
		}

		/**
		 * On timeout the listeners get onError, the storage origin is set to STORAGE_FAILED and a
		 * retry is started if a ringtone is still selected.
		 */
		@Override
		public void onFinish()
		{
			RingtonePlayer ringtonePlayer = RingtonePlayer.getInstance();

			try
			{
				ringtonePlayer.onErrorRingStateListener("", null);

				URLBuilder.getInstance().setStorageOrigin(URLBuilder.STORAGE_FAILED);

				if (ringtonePlayer.ringPlaying != null)
				{
					// An empty status matches no branch in doRingStateListener, so listeners get
					// no callback here. The error callback above has already fired. Unless the
					// player was reset meanwhile, playback is still wanted, so the retried stream
					// starts once it is prepared.
					ringtonePlayer.doRingStateListener("");
					if (ringtonePlayer.isMediaPlaying())
						ringtonePlayer.setPlay();
					retryPlayAsyncTask();
				}
			} catch (Exception e)
			{
				Commons.LOG(e, "onFinish");
			}


		}
	}

	/**
	 * Created lazily from the background thread's looper; synchronized so only one handler is ever
	 * made, and null after destroy.
	 */
	private synchronized Handler getPlayHandler()
	{
		if (playHandler == null && handlerThread != null)
		{
			playHandler = new Handler(handlerThread.getLooper());
		}

		return playHandler;
	}

	/**
	 * Posts to the main looper so listener callbacks and view updates run on the UI thread.
	 */
	private synchronized void runOnUIThread(Runnable runnable)
	{
		if (uiHandler == null)
		{
			uiHandler = new Handler(Looper.getMainLooper());
		}

		if (uiHandler != null)
		{
			uiHandler.post(runnable);
		}
	}

	public void addPlayEventListener(String theClass, OnPlayRingStateListener playEventListener)
	{
		this.playEventListeners.put(theClass, playEventListener);
	}

	public void removePlayEventListener(String theClass)
	{
		if (this.playEventListeners.containsKey(theClass))
			this.playEventListeners.remove(theClass);
	}

	/**
	 * Views with id icon_playing_status get the large icons; other views get the small ones, where
	 * any status besides pause or playing shows the download-status icon for a ringtone that is
	 * not online, for example a stopped local ringtone in a row.
	 */
	public void setImageResource(final String status)
	{

		if (imgIconStatus != null)
		{
			final int source;
			if (imgIconStatus.getId() == R.id.icon_playing_status)
			{
				if (Commons.Status.pause.equals(status))
				{
					source = R.drawable.icon_pause_big;
				} else if (Commons.Status.playing.equals(status))
				{
					source = R.drawable.icon_playing_big;
				} else
				{
					source = R.drawable.icon_ringtone;
				}
			} else
			{
				if (Commons.Status.pause.equals(status))
				{
					source = R.drawable.icon_pause;
				} else if (Commons.Status.playing.equals(status))
				{
					source = R.drawable.icon_playing;
				} else
				{
					boolean isNormal = true;
					if (ringPlaying != null && !ringPlaying.isOnline())
					{
						isNormal = false;
					}

					if (!isNormal)
					{
						source = R.drawable.icon_download_status;
					} else
					{
						source = R.drawable.icon_normal;
					}
				}
			}
			final ImageView imgIconStatusUpdate = this.imgIconStatus;
			runOnUIThread(new Runnable()
			{
				@Override
				public void run() {
						imgIconStatusUpdate.setImageResource(source);
				}
			});
		}
	}

	/**
	 * The ringtone's status is set to stop on every call, but the flag, progress bar and icon
	 * change only while a session is active, so repeated calls change the UI only once.
	 */
	public void stop()
	{
		if (ringPlaying != null)
			ringPlaying.setStatus(Commons.Status.stop);
		if (isPlay)
		{
			setStop();
			hideProgressBar();
			setImageResource(Commons.Status.stop);
		}

	}


}
