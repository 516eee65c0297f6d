package com.selrolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: runs the real MainGame under Robolectric and plays the script in the system
 * property "script" (steps split by ';'): wait MS, tap X Y, back, dialog yes|no|ok, click ID,
 * type ID TEXT, done ID. After each step the screen goes to target/screens/NN-step.png and one
 * line tells the scene, its state and the dialog showing. The ranking server stand-in runs on a
 * free port; -Dnotice=NOT,XUX,ADG,ERR (any of them) makes it send those notices with its replies.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	static final String TOUR = "wait 3000; tap 240 400; wait 1500; tap 100 477; wait 1500; tap 45 775; wait 1000";

	Play play;
	Toast toast;
	int toasts;
	long toastEnds;

	@Test
	public void run() throws Exception
	{
		// SERVER: the ranking server stand-in (stubs/) on a free port, before the game starts
		ranking.RankingServer server = new ranking.RankingServer();
		for (String notice : System.getProperty("notice", "").split(","))
			if (!notice.isEmpty())
				server.notices.add(notice.trim());
		System.setProperty("selrolio.server", "127.0.0.1:" + server.start(0));
		play = new Play();
		File dir = new File("target/screens");
		dir.mkdirs();
		for (File f : dir.listFiles())
			f.delete();
		String script = System.getProperty("script", "").trim();
		String[] steps = (script.isEmpty() ? TOUR : script).split(";");
		for (int i = 0; i < steps.length; i++)
		{
			String step = steps[i].trim();
			if (step.isEmpty())
				continue;
			apply(step.split("\\s+", 3));
			String name = String.format("%02d-%s.png", i + 1, step.replaceAll("[^A-Za-z0-9]+", "_"));
			save(new File(dir, name));
			System.out.println(String.format("%-22s %-14s %-14s %s", step, scene(), state(), dialog()));
			if (play.activity.isFinishing())
			{
				System.out.println("activity finished: the game quit");
				return;
			}
		}
	}

	void apply(String[] s) throws Exception
	{
		GameView view = play.view;
		switch (s[0])
		{
		case "wait":
			frames(Integer.parseInt(s[1]) / 33);
			break;
		case "tap":
			long t = SystemClock.uptimeMillis();
			float x = Float.parseFloat(s[1]), y = Float.parseFloat(s[2]);
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			frames(13);
			break;
		case "back":
			play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			frames(3);
			break;
		case "dialog":
			Dialog d = ShadowDialog.getLatestDialog();
			if (d == null || !d.isShowing())
				throw new IllegalStateException("no dialog showing");
			((AlertDialog) d).getButton(s[1].equals("no") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
			frames(13);
			break;
		case "click":
			find(s[1]).performClick();
			frames(13);
			break;
		case "type":
			((EditText) find(s[1])).setText(s.length > 2 ? s[2] : "");
			frames(1);
			break;
		case "done":
			((EditText) find(s[1])).onEditorAction(EditorInfo.IME_ACTION_DONE);
			frames(13);
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + s[0]);
		}
	}

	/**
	 * n frames of 33 ms, paced to the wall clock that the game's own timing reads; a toast shown
	 * meanwhile is put in a window for its time, as Android does.
	 */
	void frames(int n) throws InterruptedException
	{
		for (int i = 0; i < n && !play.activity.isFinishing(); i++)
		{
			Thread.sleep(33);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			play.view.frame();
			WindowManager wm = play.activity.getWindowManager();
			if (ShadowToast.shownToastCount() > toasts)
			{
				// Android shows a target-29 text toast as a view in a window; Robolectric keeps no view
				toasts = ShadowToast.shownToastCount();
				toast = ShadowToast.getLatestToast();
				if (toast.getView() == null)
				{
					TextView text = new TextView(play.activity);
					text.setText(ShadowToast.getTextOfLatestToast());
					toast.setView(text);
				}
				if (!toast.getView().isAttachedToWindow())
					wm.addView(toast.getView(), new WindowManager.LayoutParams());
				toastEnds = SystemClock.uptimeMillis() + (toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
			}
			if (toast != null && toastEnds != 0 && SystemClock.uptimeMillis() > toastEnds)
			{
				wm.removeView(toast.getView());
				toastEnds = 0;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	View find(String name) throws Exception
	{
		int id = R.id.class.getField(name).getInt(null);
		View v = play.activity.getWindow().getDecorView().findViewById(id);
		if (v == null)
			throw new IllegalStateException("no view " + name + " showing");
		return v;
	}

	/** The game's bitmap with the views above it (the rank panel) drawn over. */
	void save(File file) throws Exception
	{
		Bitmap screen = play.view.painter.bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(screen);
		if (play.activity.overlayLayout != null)
			for (int i = 0; i < play.activity.overlayLayout.getChildCount(); i++)
			{
				View v = play.activity.overlayLayout.getChildAt(i);
				if (v == play.view || v.getVisibility() != View.VISIBLE)
					continue;
				canvas.save();
				canvas.translate(v.getLeft(), v.getTop());
				v.draw(canvas);
				canvas.restore();
			}
		try (FileOutputStream out = new FileOutputStream(file))
		{
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	String scene()
	{
		return play.view.scene == null ? "-" : play.view.scene.getClass().getSimpleName();
	}

	String state()
	{
		try
		{
			return String.valueOf(play.view.scene.getClass().getField("state").get(play.view.scene));
		}
		catch (Exception e)
		{
			return "-";
		}
	}

	String dialog()
	{
		String text = "";
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof AlertDialog && d.isShowing())
		{
			ShadowAlertDialog a = shadowOf((AlertDialog) d);
			text = "dialog: " + a.getTitle() + " / " + a.getMessage();
		}
		if (toastEnds != 0)
			text += " toast: " + ShadowToast.getTextOfLatestToast();
		return text;
	}
}
