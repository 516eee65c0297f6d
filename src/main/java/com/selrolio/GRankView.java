/*
 * Ranking panel that sends the recorded elapsed time to a ranking server. initViews must run
 * first: it scans the direct children of the root layout into maps keyed by view id and wires the
 * shared listeners, and startGame, register and submitRank rely on those maps and on nameInput.
 * register opens the network and sends a CID request; handleResponse stores the returned user id
 * and calls submitRank, and the RRS reply to that stores and shows a rank key, closes the network
 * and raises event 3. release tears down views, listeners and the connection only once.
 */
package com.selrolio;

import android.content.Context;
import android.graphics.Canvas;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import lib.game.engine.AnimatedLayout;
import lib.game.engine.Screen;
import lib.game.engine.GameCallback;
import lib.game.engine.ServerRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class GRankView extends AnimatedLayout
{
	ViewGroup rootLayout;
	EditText nameInput;
	TextWatcher nameWatcher;
	HashMap<Integer, ImageView> imageViews;
	HashMap<Integer, Button> buttons;
	HashMap<Integer, TextView> textViews;
	Animation.AnimationListener animListener;
	AdapterView.OnItemClickListener itemClickListener;
	GameCallback callback;
	GameView game;
	int state = 0;
	int nameLength = 0;
	int maxNameLength = 10;
	int pendingCount = 0;
	View.OnClickListener clickListener;
	String namePattern = "[a-zA-Z_0-9]*";
	Pattern pattern;
	TextView.OnEditorActionListener editorListener;
	GameCallback responseListener;
	int tournamentId = 0;
	public boolean visible = true;
	public int score = 0;

	public GRankView(Context con, AttributeSet attrs)
	{
		super(con, attrs);

		nameLength = 0;
		maxNameLength = 10;
		pendingCount = 0;

		nameWatcher = new NameWatcher(this);
		animListener = new RankAnimationListener(this);
		itemClickListener = new RankItemClickListener(this);
		state = 0;
		clickListener = new RankButtonListener(this);
		namePattern = "[a-zA-Z_0-9]*";
		pattern = Pattern.compile(namePattern);
		editorListener = new NameEditorListener(this);
		responseListener = new GameEventHandler(this);
		tournamentId = 0;
		visible = true;
		score = 0;
	}

    public void release()
	{
		// A layoutId below zero marks the view as already released, so a second call returns at
		// once; it is set to -1 before any teardown begins.
		if (layoutId < 0)
		{
			return;
		}
		layoutId = -1;

		callback = null;
		removeAllViews();

		clickListener = null;
		itemClickListener = null;
		editorListener = null;
		animListener = null;
		nameWatcher = null;

		if (buttons != null)
			buttons.clear();
		buttons = null;

		if (textViews != null)
			textViews.clear();
		textViews = null;

		if (imageViews != null)
			imageViews.clear();
		imageViews = null;

		pattern = null;
		responseListener = null;
		nameInput = null;

		if (game.network != null)
		{
			if (game.network.connected)
			{
				game.network.close();
			}
		}

		// Detaching from the parent is best effort: any exception is logged under the tag "del"
		// and swallowed, so this step does not propagate a failure.
		try
		{
			ViewGroup parent = (ViewGroup) getParent();
			if (parent != null)
				parent.removeView(this);
		}
		catch (Exception e)
		{
			Log.e("del", "" + e);
		}
	}

	void refresh()
	{

	}

	void startGame(int timeLimit, int id, GameCallback callback)
	{
		// Closing the network and emptying its request list discards anything still pending from
		// an earlier round.
		game.network.close();
		game.network.requests.clear();
		this.callback = callback;
		this.tournamentId = id;
		game.player.baseTime = timeLimit;
		state = 1;
		// The shown time is timeLimit plus a random 0 to 998 ms, so a limit of 30000 with a draw
		// of 42 displays 30.042sec.
		int i = timeLimit + Screen.random.nextInt(999);
		// milliseconds are zero-padded so that e.g. 5007 shows as 5.007
		textViews.get(R.id.appd_score).setText(game.context.getString(R.string.selrolio_time) + " " + String.format(Locale.US, "%d.%03d", i / 1000, i % 1000) + "sec");
		nameInput.setText(game.rankClient.playerName);

		visible = true;
		score = 0;
		refresh();
	}

	void register()
	{
		// An empty name is replaced in the field itself, so the later read in submitRank sends
		// NoName.
		String s = nameInput.getText().toString();
		if (s.equals(""))
		{
			nameInput.setText("NoName");
		}
		if (!game.network.open())
		{
			game.showMessage(2, "INFO", game.context.getString(R.string.selrolio_info_sever));
			return;
		}
		ServerRequest server = new ServerRequest();
		// Both branches send CID; a UID is attached only once a non-negative user id is known,
		// which submitRank later requires.
		if (game.player.userId < 0)
		{
			server.setCommand("CID");
		}
		else
		{
			server.setCommand("CID");
			server.put("UID", "" + game.player.userId);
		}
		server.put("GID", game.gameId);
		server.put("VER", game.version);
		game.network.send(server, responseListener);
		server.clear();
		server.finish();
		// Cleared here; an ERR reply sets it back to true.
		game.record.stats.finished = false;
	}

	void submitRank()
	{
		String s = nameInput.getText().toString();
		if (s.equals(""))
		{
			nameInput.setText("NoName");
		}
		if (!game.network.open())
		{
			game.showMessage(2, "INFO", game.context.getString(R.string.selrolio_info_sever));
			return;
		}
		// A negative user id means no CID reply has been stored yet, so nothing is sent.
		if (game.player.userId < 0)
		{
			game.showMessage(2, "INFO", "User ID null");
			return;
		}
		ServerRequest server = new ServerRequest();
		server.clear();
		server.setCommand("RRS");
		server.put("UID", game.player.userId);
		server.put("GID", game.gameId);
		server.put("NAME", nameInput.getText().toString());
		server.put("NATION", game.countryCode);
		// SCORE carries the record's elapsed time, not the score field of this view.
		server.put("SCORE", game.record.getElapsed());
		server.put("TID", tournamentId);
		server.put("VER", game.version);
		game.network.send(server, responseListener);
		server.clear();
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
	}

	void handleResponse(ServerRequest server)
	{
		// Every reply is first removed from the pending list; only unrecognised commands are put
		// back at the end.
		game.network.requests.remove(server);

		if (server.getCommand().equals("CID"))
		{
			// A CID reply chains straight into submitRank, so register leads to an RRS request
			// without further user action.
			game.player.userId = server.getInt("UID");
			submitRank();
		}
		else if (server.getCommand().equals("RRS"))
		{
			game.player.rankKey = server.getInt("NRK");
			game.showMessage(2, "INFO", game.context.getString(R.string.selrolio_wrank_info) + game.player.rankKey);
			game.network.close();
			responseListener.onEvent(3);
		}
		else if (server.getCommand().equals("RRG"))
		{
			// RRG responses are ignored
		}
		else if (server.getCommand().equals("ERR"))
		{
			// ERR marks the run finished again, shows the server message and drops every pending
			// request.
			game.record.stats.finished = true;
			game.showMessage(2, "INFO", game.context.getString(R.string.selrolio_info_sever));
			game.network.requests.clear();
		}
		else
		{
			game.network.requests.add(server);
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Animation 0 starts each time the view is attached, reporting to animListener.
		playAnimation(0, animListener);
	}

	public void initViews()
	{
		imageViews = new HashMap<Integer, ImageView>();
		textViews = new HashMap<Integer, TextView>();
		buttons = new HashMap<Integer, Button>();
		rootLayout = (ViewGroup) findViewById(R.id.appd_rootbg);
		for (int i = 0; i < rootLayout.getChildCount(); i++)
		{
			View child = rootLayout.getChildAt(i);
			// Children are matched by exact simple class name, so only direct children of the root
			// whose class is exactly TextView, ImageView, Button or EditText are collected;
			// subclasses with other names and nested views are skipped.
			if (child.getClass().getSimpleName().equals(TextView.class.getSimpleName()))
			{
				textViews.put(child.getId(), (TextView) child);
			}
			else if (child.getClass().getSimpleName().equals(ImageView.class.getSimpleName()))
			{
				imageViews.put(child.getId(), (ImageView) child);
			}
			else if (child.getClass().getSimpleName().equals(Button.class.getSimpleName()))
			{
				child.setOnClickListener(clickListener);
				buttons.put(child.getId(), (Button) child);
			}
			else if (child.getClass().getSimpleName().equals(EditText.class.getSimpleName()))
			{
				// If several EditText children exist, the last one becomes nameInput.
				nameInput = (EditText) child;
				nameInput.setOnClickListener(clickListener);
				nameInput.setOnEditorActionListener(editorListener);
				nameInput.addTextChangedListener(nameWatcher);
				nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
				nameInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
		}
	}
}
