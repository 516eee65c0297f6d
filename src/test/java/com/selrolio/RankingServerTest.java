/*
 * Runs a RankingServer on a free local port and points the game at it through the
 * "selrolio.server" property. The tests reach the server through the rank panel's register button
 * or the rank tabs. They check the commands the server received, the game's state and the dialogs
 * shown. The last tests drive Network, ServerRequest and the rank listener directly.
 */
package com.selrolio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lib.game.engine.GameCallback;
import lib.game.engine.Network;
import lib.game.engine.ServerRequest;
import ranking.RankingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The game against the ranking server stand-in (stubs/ranking) on a free local port. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RankingServerTest
{
	RankingServer server = new RankingServer();

	@Before
	public void startServer() throws Exception
	{
		// start(0) returns the port it took. @Before runs before each test body, so the property
		// is set before that test builds its Play.
		System.setProperty("selrolio.server", "127.0.0.1:" + server.start(0));
	}

	@After
	public void stopServer() throws Exception
	{
		server.stop();
		// Clearing the property keeps one test's port from reaching the next test.
		System.clearProperty("selrolio.server");
	}

	static void until(Play p, BooleanSupplier done)
	{
		// Polls at most 200 frames of 30 ms, which is 6 s of game time, and returns quietly on
		// timeout, so the caller's assertions report the failure.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			p.frames(1, 30);
	}

	static String message()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns "" when no dialog was shown. The concatenation turns a null message into the
		// text "null".
		return d == null ? "" : "" + shadowOf((AlertDialog) d).getMessage();
	}

	/** The rank panel of a finished CLASSIC game (mode 1), as RankViewAttachRunnable shows it. */
	static GRankView rankPanel(Play p)
	{
		GRankView v = (GRankView) p.activity.inflater.inflate(R.layout.selrolio_rankview, null).findViewById(R.id.appd_root);
		v.game = p.view;
		v.initViews();
		v.startGame(12345, 1, new GameCallback() { public void onEvent(int e) {} });
		p.activity.overlayLayout.addView(v);
		// Set after startGame, so the record holds rank 1 and the elapsed value that the register
		// test later expects in the local table.
		p.view.record.rank = 1;
		p.view.record.elapsed = 999999 - 12345;
		((EditText) v.findViewById(R.id.appd_name)).setText("Tester");
		return v;
	}

	@Test
	public void registerSendsScoreAndShowsRank()
	{
		// The stored score 999999 - 9000 is higher than the panel's 999999 - 12345, and higher
		// ranks first. So store's loop steps past one row, inserts at index 1 and returns rank 2,
		// which the dialog must show.
		server.store(1, 999999 - 9000, "Fast", "KOR");
		Play p = new Play().toMenu();
		BaseScene before = p.view.scene;
		rankPanel(p).findViewById(R.id.appd_bt2).performClick();
		until(p, () -> p.view.scene != before);
		assertEquals(LogoScene.LogoState.LOGO_MENU, p.logo().state);
		// Registering sends CID and then RRS, in that order. The user id 1 comes from the CID
		// reply.
		assertEquals(Arrays.asList("CID", "RRS"), server.received);
		assertEquals(1, p.view.player.userId);
		assertEquals(p.activity.getString(R.string.selrolio_wrank_info) + 2, message());
		RankTable.Entry kept = p.view.settings.localRanks[1].get(0);
		assertEquals("Tester", kept.name);
		assertEquals(999999 - 12345, kept.time);
		// After the reply, the panel is taken off the overlay.
		assertNull(p.activity.overlayLayout.findViewById(R.id.appd_root));
	}

	@Test
	public void tabsAskTheServerForTheirMode()
	{
		// Mode m gets 1 + 5m rows (1, 6 and 11), with scores falling from 990000, so row r0 ranks
		// first.
		for (int mode = 0; mode < 3; mode++)
			for (int i = 0; i <= 5 * mode; i++)
				server.store(mode, 990000 - i, "m" + mode + "r" + i, "KOR");
		Play p = new Play().toMenu().tapSprite(3);
		for (int mode = 0; mode < 3; mode++)
		{
			// The server answers under its own lock. Holding that lock while tapping holds back
			// the reply, so the waiting state and first are seen for certain before any answer
			// arrives.
			synchronized (server)
			{
				p.tapSprite(12 + mode);
				assertEquals(LogoScene.LogoState.LOGO_RANKNET, p.logo().state);
				assertTrue("Please Wait until the reply", p.logo().first);
			}
			until(p, () -> !p.logo().first);
			// The expected row count is capped at 10. For mode 2 that gives 10 rows, and the last
			// time is 990000 - 9.
			int rows = Math.min(1 + 5 * mode, 10);
			assertEquals("m" + mode + "r0", p.view.settings.netRanks.get(0).name);
			assertEquals(990000 - rows + 1, p.view.settings.netRanks.get(rows - 1).time);
			if (rows < 10)
				assertNull("No Rank below the reply's rows", p.view.settings.netRanks.get(rows).name);
			p.tapSprite(10);
		}
		// Opening the tabs sends only RRG requests and no CID.
		assertEquals(Arrays.asList("RRG", "RRG", "RRG"), server.received);
	}

	@Test
	public void withoutServerTheInfoDialogTells() throws Exception
	{
		Play p = new Play().toMenu();
		server.stop();
		// Stopping the server after the menu is reached means the game must first notice the lost
		// connection before the tab is tapped.
		until(p, () -> !p.view.network.isConnected());
		p.tapSprite(3).tapSprite(12);
		String info = p.activity.getString(R.string.selrolio_info_sever);
		assertEquals(info, message());
		assertEquals(LogoScene.LogoState.LOGO_MENU, p.logo().state);
		Dialog tabDialog = ShadowDialog.getLatestDialog();
		rankPanel(p).findViewById(R.id.appd_bt2).performClick();
		p.frames(1, 30);
		// A new dialog with the same server info text shows up for the register click. The user id
		// stays -1.
		assertNotSame(tabDialog, ShadowDialog.getLatestDialog());
		assertEquals(info, message());
		assertEquals(-1, p.view.player.userId);
	}

	@Test
	public void noticesShowAsTheHandlerSays()
	{
		server.notices.addAll(Arrays.asList("NOT", "XUX", "ADG", "ERR"));
		Play p = new Play().toMenu().tapSprite(3).tapSprite(12);
		// The server writes its notices in list order after every reply. Waiting for the ERR text
		// means every earlier notice has been shown too.
		until(p, () -> message().startsWith("ERR"));
		AlertDialog update = null;
		for (String kind : server.notices)
		{
			AlertDialog shown = null;
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (("" + shadowOf((AlertDialog) d).getMessage()).equals(kind + " from the ranking server"))
					shown = (AlertDialog) d;
			assertNotNull(kind, shown);
			update = kind.equals("XUX") ? shown : update;
		}
		// The XUX dialog's positive button is labelled with the update string. Clicking it opens
		// the notice's URL with ACTION_VIEW. The ADG notice's URL is loaded into webView.
		assertEquals(p.activity.getString(R.string.selrolio_update), update.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		p.frames(1, 30);
		Intent opened = shadowOf(p.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://server.example/xux", opened.getDataString());
		assertEquals("http://server.example/adg", shadowOf(p.activity.webView).getLastLoadedUrl());
		assertEquals(1000, p.logo().waitTime);
	}

	@Test
	public void replyIsQueuedAndListenerCalled() throws Exception
	{
		Network net = new Network();
		net.connect("server.example", 8081);
		assertTrue(net.open());
		CountDownLatch called = new CountDownLatch(1);
		ServerRequest req = ServerRequest.decode("CID GID=SELROLIO UID=7");
		// The listener gets event 1 once a reply is queued. The latch waits up to 5 s for that.
		net.send(req, new GameCallback() { public void onEvent(int e) { if (e == 1) called.countDown(); } });
		assertTrue(called.await(5, TimeUnit.SECONDS));
		assertEquals("CID", net.requests.get(0).getCommand());
		assertEquals(7, net.requests.get(0).getInt("UID"));
		net.close();
	}

	@Test
	public void keyReadTwiceGivesNextValue()
	{
		// This is an encode and decode round trip. A key sent twice gives its values in order and
		// then null, and "+" in a value reads back as a space.
		ServerRequest r = ServerRequest.decode(ServerRequest.decode("RRG MAX=2 SC=5 NM=a+b SC=3").encode());
		assertEquals(5, r.getInt("SC"));
		assertEquals(3, r.getInt("SC"));
		assertNull(r.getString("SC"));
		assertEquals("a b", r.getString("NM"));
	}

	@Test
	public void unknownCommandStaysQueued()
	{
		Play p = new Play().toMenu();
		p.view.network.requests.add(ServerRequest.decode("ZZZ A=1"));
		p.view.network.requests.add(ServerRequest.decode("NOT TXT=hello"));
		// Calls the rank listener as a reply arrival would. The NOT request is handled, shown and
		// removed. ZZZ has no handler and stays queued.
		p.logo().rankListener.onEvent(1);
		p.frames(1, 30);
		assertEquals(1, p.view.network.requests.size());
		assertEquals("ZZZ", p.view.network.requests.get(0).getCommand());
		assertEquals("hello", message());
	}
}
