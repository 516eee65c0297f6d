/*
 * Hosts the game in a full-screen FrameLayout: an overlay holding the GameView fills the screen
 * except a strip at the bottom, which holds a banner ad or a small web page. Lifecycle, key and
 * activity-result events are passed on to the GameView and to the static GameView.activeThread.
 * The static lifecycleState links instances, so a new onCreate finishes unless the state is 0. On
 * a configuration change the GameView is handed to the next instance through
 * onRetainNonConfigurationInstance and restoreGameView, and is reattached rather than rebuilt. The
 * camera, the gallery and the ranking screen are started for results, and request 11 restarts the
 * rank client and reopens the ranking screen.
 */
package com.selrolio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import gamelib.core.ads.config.AdScheduler;
import gamelib.core.app.GameActivity;
import com.gh.jranking.RankActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.HashMap;

public class MainGame extends GameActivity
{
	public static String logTag = "SELROLIO";

	public GameView gameView;
	public LayoutInflater inflater;

	public Uri _imageUri;

	boolean running = true;

	public FrameLayout rootLayout;
	public FrameLayout overlayLayout;

	// 0 = active, 1 = paused, 3 = retained for configuration change, -1 = destroying
	public static int lifecycleState = 0;

	public Display display;

	/**
	 * Static, so other classes can read whether the current window has focus; only
	 * onWindowFocusChanged writes it.
	 */
	public static boolean hasWindowFocus;

	/**
	 * Counts no-fill retries for the current banner; canRetryAd raises it and showAdOrWebPage sets
	 * it back to 0 whenever it builds a new banner.
	 */
	int adRetries;
	int adCheckCount;

	/**
	 * Static and created only once, with the application context, so every instance reuses the
	 * same toast for the double-back exit check.
	 */
	public static Toast exitToast;

	Handler handler;
	AdView adView;
	WebView webView;

	/**
	 * Set by startWorkerThread and never cleared here, so at most one worker is started per
	 * activity instance.
	 */
	Thread workerThread;
	int spare;

	/**
	 * Set by the first back press; onKeyDown quits only when this is set and the exit toast is
	 * still on screen.
	 */
	private boolean exitPressed;

	/**
	 * A null view does nothing. Hiding goes by the view's window token, so the view must be
	 * attached to a window.
	 */
	public void setKeyboardShown(boolean shown, View view)
	{
		if (view == null)return;
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (shown)
		{
			imm.showSoftInput(view, 0);
		}
		else
		{
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Listener for the banner built in showAdOrWebPage. Only a no-fill failure (code 3) can lead
	 * to a retry, and only while canRetryAd allows it; codes 0 to 2 are only logged and other
	 * codes do nothing.
	 */
	class BannerAdListener extends AdListener
	{
		int failCount;
		final MainGame mainGame = MainGame.this;

		BannerAdListener()
		{
			this.failCount = 0;
		}

		@Override
		public void onAdClosed()
		{
		
		}

		@Override
		public void onAdFailedToLoad(final int errorCode)
		{
			if (errorCode == 0)
			{
				Log.e(MainGame.logTag, "interval");
				return;
			}
			if (1 == errorCode)
			{
				Log.e(MainGame.logTag, "req");
				return;
			}
			if (2 == errorCode)
			{
				Log.e(MainGame.logTag, "network");
				return;
			}
			if (3 == errorCode)
			{
				Log.e(MainGame.logTag, "no fill");
				if (MainGame.this.canRetryAd())
				{
					// canRetryAd has already counted this attempt; each retry runs on a new
					// thread, away from the UI thread.
					new Thread(new AdRetryRunnable(this)).start();
				}
				
			}
		}


		@Override
		public void onAdLeftApplication()
		{
		
		}

		
		@Override
		public void onAdLoaded()
		{
			
			// Removing first keeps addView from failing when the banner is already a child, and
			// re-adding makes it the last child, which a FrameLayout draws above the game overlay.
			rootLayout.removeView(adView);
			rootLayout.addView(adView);
		}

	
		@Override
		public void onAdOpened()
		{
		
		}
	}

	/**
	 * Takes the GameView stored under "worker" by onRetainNonConfigurationInstance and empties the
	 * map afterwards. Returns false when a view was restored and true when there was none;
	 * onCreate ignores the result and tests gameView instead.
	 */
	private boolean restoreGameView()
	{	
		Object preObj = getLastNonConfigurationInstance();
		if (preObj != null)
		{
			HashMap<String, GameView> map = (HashMap)preObj;
			gameView = map.get("worker");
			Log.d(toString(), "restore!!!" + GameView.activeThread);
			map.clear();
			return false;
		}
		return true;
	}

	/**
	 * Code 1 opens the camera and has it write to a new file in a tmp_ folder on external storage,
	 * named by the current time in milliseconds; code 2 opens a picker over internal-storage
	 * images. Any other code, or a folder that cannot be created, starts nothing.
	 */
	void startImageIntent(int requestCode)
	{
		Intent takePictureIntent;
		if (requestCode == 1)
		{
			takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String fname = System.currentTimeMillis() + ".jpg";
			File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp_/");
			if ((!mediaStorageDir.exists()) && (!mediaStorageDir.mkdirs()))
			{
				Log.d("file", "not mkdir");
				return;
			}
			// The file URI is kept because a capture that writes to EXTRA_OUTPUT returns no image
			// data.
			this._imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp_/", fname));
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, this._imageUri);
		}
		else if (requestCode == 2)
		{
			takePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		}
		else
		{
			return;
		}
		startActivityForResult(takePictureIntent, requestCode);
	}

	/**
	 * With a null url the banner is rebuilt: counters are reset, the old banner is removed and
	 * destroyed, and a new BANNER-size view takes its unit id from AdScheduler.instance, replacing
	 * the adUnitId argument. With a url, any earlier web view is replaced by a new one with
	 * JavaScript enabled, as wide as the display and as tall as the ad strip.
	 */
	void showAdOrWebPage(String url, String adUnitId)
	{
		// The same height that attachGameView takes off the overlay, so the strip and the overlay
		// do not overlap.
		float adHeight = GameActivity.dpToPx(this, 50);
		if (url == null)
		{
			this.adRetries = 0;
			this.adCheckCount = 0;
			if (this.adView != null)
			{
				if (this.rootLayout.indexOfChild(this.adView) != -1)
				{
					this.rootLayout.removeView(this.adView);
				}
				this.adView.destroy();
				this.adView = null;
			}
			adUnitId = AdScheduler.instance.getAdUnitId();
			this.adView = new AdView(this);
			this.adView.setAdSize(AdSize.BANNER);
			this.adView.setAdUnitId(adUnitId);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.setAdListener(new BannerAdListener());
			// Bottom-centre gravity puts the banner inside the strip that attachGameView leaves
			// below the overlay.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			adView.setLayoutParams(layoutParams);
			rootLayout.addView(adView);
			this.adView.requestFocus();
			this.adView.loadAd(adRequest);
			if (this.adRetries > 0)
			{
				startWorkerThread();
			}
		}
		else
		{
			this.rootLayout.removeView(webView);
			destroyWebView();
			webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(url);
			rootLayout.addView(webView, display.getWidth(), (int)adHeight);
		}
	}

	/**
	 * Starts the ranking screen with request code 10, TYPE 0 and a fixed server host and port. The
	 * key/val pair is added only when key is not null.
	 */
	void startRankActivity(String gid, String version, int tid, int uid, String nickName, String key, String val)
	{
		Intent rankActivity = new Intent(this, RankActivity.class);

		rankActivity.putExtra("TYPE", 0);
		rankActivity.putExtra("GID", gid);
		rankActivity.putExtra("VER", version);
		rankActivity.putExtra("TID", tid);
		rankActivity.putExtra("UID", uid);
		rankActivity.putExtra("NICK", nickName);
		rankActivity.putExtra("IP", "ranking.example");
		rankActivity.putExtra("PORT", 8081);
		rankActivity.putExtra("ORT", 1);
		if (key != null)
		{
			rankActivity.putExtra(key, val);
		}
		startActivityForResult(rankActivity, 10);
	}

	@Override
	public void onGameResume()
	{
		// activeThread is static on GameView and may be null before the game thread exists, so
		// every lifecycle call checks it first.
		if (GameView.activeThread != null)
		{
			GameView.activeThread.resume(0,0,0,0);
		}
		this.gameView.requestLayout();
		Log.d(logTag, " create resume in");
		lifecycleState = 0;
	}

	public void runOnUiTask()
	{
		runOnUiThread(new UiTask(this));
	}

	/**
	 * A no-fill banner is asked for again at most three times per banner.
	 */
	boolean canRetryAd()
	{
		// Pre-increment: the first three calls return true, and the fourth returns false and
		// leaves adRetries at 4.
		return ++this.adRetries <= 3;
	}

	void openUrlExternally(String url)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void startWorkerThread()
	{
		// Once a worker has been started, later calls do nothing, even after that worker has
		// finished.
		if (this.workerThread != null)return;
		this.workerThread = new Thread(new WorkerRunnable(this));
		this.workerThread.start();
	}

	/**
	 * Does nothing when there is no web view. JavaScript is turned off and loading stopped before
	 * the view is cleared and destroyed. Nulling the field makes later calls skip it.
	 */
	public void destroyWebView()
	{
		if (this.webView != null)
		{
			this.webView.getSettings().setJavaScriptEnabled(false);
			this.webView.stopLoading();
			this.webView.clearFormData();
			this.webView.clearHistory();
			this.webView.clearMatches();
			this.webView.clearSslPreferences();
			this.webView.clearView();
			this.webView.removeAllViews();
			this.webView.destroy();
			this.webView = null;
		}
	}

	/**
	 * countryCode serves as the attached flag: when it is set nothing is done, and onCreate clears
	 * it on a restored view so the view is attached to the new layouts. The overlay is the display
	 * size less the ad strip; with a 1280-pixel-tall display and a 100-pixel strip, overlay and
	 * game are both 1180 pixels tall. Exceptions are only logged, and because countryCode may
	 * already be set, later calls do not try again.
	 */
	public void attachGameView()
	{
		if (this.gameView.countryCode != null)return;
		try
		{
			this.gameView.countryCode = getResources().getConfiguration().locale.getISO3Country();
			this.overlayLayout.addView(this.gameView);
			int adHeight = GameActivity.dpToPx(this, 50);
			this.rootLayout.addView(this.overlayLayout, this.display.getWidth(), this.display.getHeight() - adHeight);
			this.gameView.resize(this.display.getWidth(), this.display.getHeight() - adHeight);
		}
		catch (Exception e)
		{
			Log.d(null, e + " create error");
		}
	}

	/**
	 * The membership test runs on the calling thread. The change itself is posted to the UI
	 * thread, and only when the banner is not yet in rootLayout.
	 */
	void showAdView()
	{
		if (this.rootLayout.indexOfChild(this.adView) == -1)
		{
			this.runOnUiThread(new ShowAdTask(this));
		}
	}

	/**
	 * Posts the removal to the UI thread only when the banner is currently a child of rootLayout.
	 */
	void hideAdView()
	{
		if (this.rootLayout.indexOfChild(this.adView) != -1)
		{
			this.runOnUiThread(new HideAdTask(this));
		}
	}

	/**
	 * Results other than RESULT_OK return before the super call. For request 11 the returned
	 * nickname and user id (-1 if absent) become the player's, the rank client is reset and
	 * started with that player, and the ranking screen opens again with the returned TID, or 0 if
	 * absent.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode != Activity.RESULT_OK)return;
		if (requestCode == 11)
		{
			gameView.player.nickname = data.getStringExtra("NICK");
			gameView.player.userId = data.getIntExtra("UID", -1);

			gameView.rankClient.clear();
			gameView.rankClient.setPlayer(gameView.player);
			gameView.rankClient.start();

			int tid;

			tid = data.getIntExtra("TID", 0);
			startRankActivity(gameView.gameId, gameView.version, tid, gameView.player.userId, gameView.player.nickname, "BGID", "2131165309");

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * setContentView has to run before restoreGameView and attachGameView, because attaching adds
	 * the game overlay to rootLayout.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A new instance finishes at once while the state is not 0, as it is after a pause.
		// onDestroy sets the state back to 0 at its end, so the instance recreated after a
		// configuration change is accepted.
		if (lifecycleState != 0)
		{
			System.out.println("add new activity" + lifecycleState);
			finish();
			return;
		}
		new AdScheduler();
		this.display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		this.rootLayout = new FrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		this.rootLayout.setLayoutParams(params);

		this.overlayLayout = new FrameLayout(this);
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP);
		this.overlayLayout.setLayoutParams(params);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(this.rootLayout);

		this.restoreGameView();
		lifecycleState = 0;
		this.inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

		if (this.gameView == null)
		{
			this.gameView = new GameView(getApplicationContext(), null, this);
			this.gameView.setFocusable(true);
			this.gameView.ready = false;
			attachGameView();
		}
		else
		{
			this.gameView.context = getApplicationContext();
			Log.d(null, "rest canvas");
			// The kept view is joined to this instance and its new layouts.
			this.gameView.activity = this;
			this.gameView.countryCode = null;
			attachGameView();
		}
		this.handler = new MainHandler(this);

		lifecycleState = 0;

		Log.d(null, "start on create" + GameView.activeThread);
		// Volume keys then adjust music. onKeyDown leaves the volume keys to the system.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

	}

	/**
	 * Ids 0 and 100 use the pause-info string as both title and message; 100 gets no buttons and
	 * stays cancelable. Ids 2, 9 and 10 show gameView's dialogTitle and dialogMessage, which must
	 * be set before showDialog is called. Any other id gives an empty dialog.
	 */
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id)
		{
		case 0:
			builder.setTitle(R.string.selrolio_pause_info).setMessage(R.string.selrolio_pause_info);
			builder.setPositiveButton(R.string.selrolio_yes, new PauseOkClickListener(this)).setNegativeButton(R.string.selrolio_no, new PauseCancelClickListener(this)).setCancelable(false);
			break;
		case 2:
			builder.setTitle(gameView.dialogTitle).setMessage(gameView.dialogMessage);
			builder.setPositiveButton("OK", new ErrorOkClickListener(this)).setCancelable(false);
			break;
		case 9:
			builder.setTitle(gameView.dialogTitle).setMessage(gameView.dialogMessage);
			builder.setPositiveButton(R.string.selrolio_update, new UpdateClickListener(this)).setNegativeButton(R.string.selrolio_no, new CancelClickListener(this)).setCancelable(false);
			break;
		case 10:
			builder.setTitle(gameView.dialogTitle).setMessage(gameView.dialogMessage);
			builder.setPositiveButton("OK", new NoticeOkClickListener(this)).setCancelable(false);
			break;
		case 100:
			builder.setTitle(R.string.selrolio_pause_info).setMessage(R.string.selrolio_pause_info);
			break;
		}
		return builder.create();
	}

	/**
	 * State ends at 0 so the next onCreate is not refused. gameView is released only while
	 * rootLayout is still set, and not when a configuration change keeps it for the next instance.
	 */
	protected void onDestroy()
	{
		super.onDestroy();

		inflater = null;
		lifecycleState = -1;

		Log.d(null, " create destroy in");
		// The overlay is emptied before rootLayout, so a retained game view has no parent when the
		// next instance adds it to its own overlay.
		if (this.overlayLayout != null)
		{
			this.overlayLayout.removeAllViews();
		}
		if (this.rootLayout != null)
		{
			if (!isChangingConfigurations())this.gameView.release();
			this.rootLayout.removeAllViews();
			this.rootLayout.destroyDrawingCache();
			this.rootLayout = null;
		}
		destroyWebView();
		if (this.adView != null)
		{
			this.adView.destroy();
		}
		this.adView = null;
		this.overlayLayout = null;
		System.gc();
		lifecycleState = 0;
		finish();
	}

	/**
	 * Ignored until a scene exists. Escape acts as back. Always returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent evt)
	{
		super.onKeyDown(keyCode, evt);
		if (this.gameView.scene == null)return false;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ESCAPE:
			// a second back press while the exit toast is still shown quits the game
			if ((this.exitPressed) && (exitToast != null) && (exitToast.getView().isShown()))
			{
				if(GameView.activeThread != null)
				{
					GameView.activeThread.stop(0,0,0,0);
				}
				finish();
				return false;
			}
			if (exitToast == null)
			{
				exitToast = Toast.makeText(getApplicationContext(), R.string.selrolio_exit_info, Toast.LENGTH_LONG);
			}
			exitToast.show();
			this.exitPressed = true;
			return false;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return false;
		}
		// All keys not handled above go to the game view; the method returns false in every case.
		this.gameView.onKeyDown(keyCode, evt);
		return false;
	}

	/**
	 * Every key release reaches the game view, even before a scene exists, and is reported as
	 * handled.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent evt)
	{
		super.onKeyUp(keyCode, evt);
		this.gameView.onKeyUp(keyCode, evt);
		return true;
	}

	/**
	 * The back key is handled in onKeyDown; the default, which closes the activity, is not run.
	 */
	@Override
	public void onBackPressed()
	{
	}

	public void onLowMemory()
	{
		super.onLowMemory();
	}

	protected void onPause()
	{
		super.onPause();
		// State 1 makes any new instance's onCreate finish until onGameResume or onDestroy sets
		// the state back to 0.
		lifecycleState = 1;

		if(GameView.activeThread != null)
		{
			GameView.activeThread.pause(0,0,0,0);
		}
		Log.d(logTag, " create pause in");
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(logTag, " create rest in");
		lifecycleState = 0;
	}

	/**
	 * restoreGameView in the next instance reads this map, so the "worker" key must match there.
	 * State 3 stays set until onDestroy returns it to 0.
	 */
	public Object onRetainNonConfigurationInstance()
	{
		Log.d(null, " onRetainNonConfigurationInstance in");
		HashMap<String,  GameView> map = new HashMap();
		map.put("worker", this.gameView);
		Log.d(null, "worker save " + GameView.activeThread);
		lifecycleState = 3;
		return map;
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.d(logTag, " create save in");

		// Pauses the game thread and sets state 1 here as well as in onPause.
		if(GameView.activeThread != null)
		{
			GameView.activeThread.pause(0,0,0,0);
		}
		lifecycleState = 1;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		hasWindowFocus = hasFocus;
	}
	
}
