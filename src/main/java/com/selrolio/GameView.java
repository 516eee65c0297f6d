/*
 * Holds the objects all scenes share and drives them: the constructor loads Settings and posts the
 * logo event, surfaceCreated starts one GameThread that calls frame() about every 33 ms, and
 * frame() swaps, updates and shows the scene. Taps arrive on the UI thread in input button 0 for
 * the next frame, and dialogs and the banner go to the activity through runOnUiThread.
 */
package com.selrolio;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import lib.game.engine.Input;
import lib.game.engine.Network;
import lib.game.engine.Painter;
import lib.game.engine.ResourceLoader;
import lib.game.engine.Screen;
import lib.game.engine.Sound;
import lib.game.engine.Tween;

/**
 * The game's surface and the objects every scene shares. Each frame switches the scene when an
 * event was posted, updates it and shows the painter's bitmap.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Static, so scenes post to one queue; each post overwrites the pending event, so of two posts
	 * before a frame only the last is acted on.
	 */
	public static GameEvents events = new GameEvents();
	/**
	 * Static, so at most one frame thread runs across surface re-creations until release() clears
	 * it.
	 */
	public static GameThread activeThread;

	public Context context;
	public MainGame activity;
	public Painter painter;
	public ResourceLoader imageLoader;
	public ResourceLoader rawLoader;
	public Input input = new Input();
	public SpriteManager spriteManager = new SpriteManager();
	public Sound sound;
	public Tween tween = new Tween();
	public Storage storage;
	public Settings settings = new Settings();
	public PlayerRecord record;
	public Player player = new Player();
	public RankClient rankClient;
	public Network network = new Network();
	public BaseScene scene;
	public String gameId = "SELROLIO";
	public String version = "1.0";
	public String countryCode;
	public String url;
	public String dialogTitle;
	public String dialogMessage;
	public boolean ready;
	/**
	 * Uptime of the previous frame; 0 before the first, which makes the first delta 0.
	 */
	long lastFrame;

	public GameView(Context context, AttributeSet attrs, MainGame activity)
	{
		super(context, attrs);
		this.context = context;
		this.activity = activity;
		imageLoader = new ResourceLoader(context);
		rawLoader = new ResourceLoader(context);
		sound = new Sound(context);
		storage = new Storage(context);
		record = new PlayerRecord(this);
		rankClient = new RankClient(this);
		storage.open();
		storage.load(settings);
		storage.close();
		// A saved volume of 0 turns sound off.
		sound.enabled = settings.volume > 0;
		getHolder().addCallback(this);
		// The first frame builds the logo scene from this event.
		events.post(GameEvents.Event.EVT_LOGO);
	}

	public void resize(int width, int height)
	{
		Screen.setSize(width, height);
	}

	/** One frame of the game; the frame thread calls it, and so can a test. */
	public synchronized void frame()
	{
		long now = SystemClock.uptimeMillis();
		// Frames at 1000 and 1033 ms give a delta of 33.
		GameEvents.delta = lastFrame == 0 ? 0 : (int) (now - lastFrame);
		GameEvents.time = now;
		lastFrame = now;
		GameEvents.Event event = events.pending;
		if (event != null)
		{
			// Cleared before the new scene is built, so an event posted while it starts is kept
			// for the next frame.
			events.pending = null;
			if (scene != null)
				scene.release();
			scene = createScene(event);
			spriteManager.overlay = scene;
		}
		if (scene == null)
			return;
		scene.update();
		if (scene.sceneChanged)
		{
			// Done after the update, so the snapshot holds the frame that set sceneChanged.
			scene.snapshot.canvas.drawBitmap(painter.bitmap, 0, 0, null);
			scene.sceneChanged = false;
		}
		// A tap is seen by the update that runs after it and is then cleared.
		input.buttons[0].pressed = false;
		SurfaceHolder holder = getHolder();
		// Without a valid surface nothing is shown, but the scene has still updated.
		Canvas canvas = holder.getSurface() != null && holder.getSurface().isValid() ? holder.lockCanvas() : null;
		if (canvas != null)
		{
			canvas.drawBitmap(painter.bitmap, 0, 0, null);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	BaseScene createScene(GameEvents.Event event)
	{
		switch (event)
		{
		case EVT_GAME1:
			return new GameScreen(this, activity.handler);
		case EVT_GAME2:
			return new GameScene(this, activity.handler);
		case EVT_GAME3:
			return new SelroLioGame(this, activity.handler);
		case EVT_SELECTGAME:
			return new MenuScreen(this, activity.handler);
		// EVT_LOGO and any other event start the logo scene.
		default:
			return new LogoScene(this, activity.handler);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only the finger going down is recorded; returning true keeps the view receiving the rest
		// of the gesture.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			input.buttons[0].x = (int) event.getX();
			input.buttons[0].y = (int) event.getY();
			input.buttons[0].pressed = true;
		}
		return true;
	}

	/** Shows dialog id of the activity with this title and text, on the UI thread. */
	public void showMessage(final int id, final String title, final String text)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Set here so that messages sent one after another each show their own text.
				dialogTitle = title;
				dialogMessage = text;
				// Removing first makes the activity build the dialog anew, so it picks up the new
				// title and text instead of the cached one.
				activity.removeDialog(id);
				activity.showDialog(id);
			}
		});
	}

	/** Shows the pause popup, dialog 0. */
	public void showPopup(int layout)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				activity.showDialog(0);
			}
		});
	}

	/** A null url shows the banner ad, any other the web page panel. */
	public void show(final String url, final String adUnit)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				activity.showAdOrWebPage(url, adUnit);
			}
		});
	}

	public void release()
	{
		if (activeThread != null)
			activeThread.stop(0, 0, 0, 0);
		// Cleared so the next surfaceCreated starts a new thread.
		activeThread = null;
		network.close();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (activeThread == null)
		{
			activeThread = new GameThread(this);
			activeThread.start();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
