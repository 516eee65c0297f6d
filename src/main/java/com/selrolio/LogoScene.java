/*
 * Runs the game's opening flow as one state machine that update() advances once per frame: a
 * fading logo, a title screen with a sliding title and character, a main menu, an info page, and
 * local and online ranking pages. init() picks the starting state, loads images, builds the menu's
 * text and icon sprites through the sprite manager, and opens the network connection. release()
 * saves settings and drops those resources. onSpriteClick() stores the touched sprite's id in
 * input button 5, and update() reads and clears that button to change state, toggle a setting or
 * post a game event. Most phases animate in two steps driven by the shared first flag and
 * stateTime counter, and most transitions reset both.
 */
package com.selrolio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;
import android.widget.EditText;
import lib.game.engine.BitmapHolder;
import lib.game.engine.GameCallback;
import lib.game.engine.input.ButtonState;
import lib.game.engine.Painter;
import lib.game.engine.Screen;
import lib.game.engine.ServerRequest;
import lib.game.engine.Sprite;

public class LogoScene extends BaseScene {

	/**
	 * Current phase of the flow; update() switches on it, and setState() can also set it from an
	 * ordinal.
	 */
	public LogoState state;
	BitmapHolder logoSprite;
	BitmapHolder gameBgSprite;
	BitmapHolder titleNameSprite;
	BitmapHolder pressTouchSprite;
	BitmapHolder ciSprite;
	BitmapHolder rankBgSprite;
	BitmapHolder grbSprite;
	BitmapHolder mainChrSprite;
	BitmapHolder infoSprite;
	EditText nickInput;
	Bitmap backBitmap;
	float fadeAlpha = 0;
	/**
	 * Time accumulated from GameEvents.delta within the current phase; thresholds such as 500 and
	 * 1000 end each animation step.
	 */
	int stateTime;
	/**
	 * True during a phase's opening step (fade-in, or waiting for a server reply), false once the
	 * phase has settled.
	 */
	boolean first;
	/**
	 * Ranking table asked of the server: 0 for ARCADE, 1 for CLASSIC, 2 for HIDDEN; LOGO_RANKNET
	 * also uses it to index sprites 0 to 2 for its heading.
	 */
	int rankMode;
	
	/**
	 * Receives the server's reply to the ranking request sent from LOGO_RANK.
	 */
	GameCallback rankListener;

	public LogoScene(GameView g, Handler h) {
		rankListener = new ServerMessageHandler(this);
		
		// init(g, h) is called first; init() then loads assets through game and painter.
		init(g, h);
		init();
	}

	/**
	 * Saves settings first so that sound and quality toggles persist, then frees the character
	 * bitmap, drops image references, stops sprites and releases sound.
	 */
	@Override
	public void release() {
		game.storage.open();
		game.storage.save(game.settings);
		game.storage.close();
		mainChrSprite.release();
		mainChrSprite = null;
		infoSprite = null;
		logoSprite = null;
		gameBgSprite = null;
		titleNameSprite = null;
		pressTouchSprite = null;
		ciSprite = null;
		rankBgSprite = null;
		// Focus and pending composition are cleared before the field reference is dropped.
		nickInput.clearFocus();
		nickInput.clearComposingText();
	
		nickInput = null;
		game.imageLoader.clear();
		game.imageLoader.clear();
		game.spriteManager.stopAll();
		game.sound.release();
		// backBitmap may never have been created, so it is recycled only when present.
		if (backBitmap != null) {
			backBitmap.recycle();
			backBitmap = null;
		}
		rankListener = null;
		painter.clearCache();
		game.imageLoader.clear();
		Log.d("logo", "end");
	}

	/**
	 * setState() matches ids against these ordinals, so reordering or inserting constants changes
	 * which state a given id selects.
	 */
	public enum LogoState {
		APP_INIT, LOGO_INIT, LOGO_START, LOGO_TITLE, LOGO_MENU, LOGO_MAIN, LOGO_RANK, LOGO_RANKNET, LOGO_NICK, LOGO_INFO, LOGO_NOTICE, LOGO_NOTCONN, LOGO_VERSION, WAIT_INIT, LOGO_ERROR, LOGO_END, LOGO_MAX
	}
	
	/**
	 * Linear search for the constant whose ordinal equals id; for example setState(3) selects
	 * LOGO_TITLE. An id with no match leaves state unchanged.
	 */
	public void setState(int id){
		for ( int i = 0; i < LogoState.values().length; i++ ){
			if ( LogoState.values()[i].ordinal() == id ){
				state = LogoState.values()[i];
				break;
			}
		}
	}
	
	@Override
	public void onResume() {
		game.sound.resume();
	}

	@Override
	public void onSpriteClick(Sprite sprite) {
		int id = sprite.id;
		ButtonState[] bs = game.input.buttons;
		if ( bs[5].pressed ) return;
		sprite.touchMode = Painter.MODE_TOUCH;
		bs[0].pressed = false;
		bs[5].pressed = true;
		bs[5].value = sprite.id;
	}
	
	@Override
	public boolean update(){
		switch(state) {
		// One-frame setup that starts the logo animation with first set and the timer at zero.
		case APP_INIT:
			game.show(null, "asdfvsssccc");
			stateTime = 0;
			first = true;
			state = LogoState.LOGO_INIT;
			break;
		case LOGO_INIT: {
			// Step one fades the logo in on white over 500: alpha is stateTime*255/500, so at 250
			// it is 127.
			if ( first ){
    			painter.setColor(0xffffffff);
    			painter.fillRect(0,0, Screen.width, Screen.height);
				painter.setAlpha(stateTime*255/500);

				painter.drawImage(logoSprite, Screen.centerX, Screen.centerY, 5);
				stateTime = stateTime + GameEvents.delta;
				if (stateTime >= 500) {
					first = false;
					stateTime = 0;
				}
			} else {
    			// Step two draws the full logo, then covers it with black whose alpha comes from
    			// game.tween.fade over 1000, and moves to the title once that time has passed.
    			painter.setColor(0xffffffff);
    			painter.fillRect(0,0, Screen.width, Screen.height);
				painter.drawImage(logoSprite, Screen.centerX, Screen.centerY, 5);
				painter.setArgb(game.tween.fade(stateTime, 1000, 255), 0, 0, 0);
				painter.fillRect(0,0, Screen.width, Screen.height);
				stateTime = stateTime + GameEvents.delta;
				if (stateTime > 1000) {
					first = true;
					stateTime = 0;
					state = LogoState.LOGO_TITLE;
				}
			}
			// Restores full opacity so later drawing this frame is not translucent.
			painter.setAlpha(255);
			break;
		}
		case LOGO_TITLE: {
			// Step one fades the background and the bottom image in over 1000, the same alpha
			// formula as the logo with a longer duration.
			if ( first ){
				painter.setColor(0xFF000000);
				painter.fillRect(0,0,Screen.width,Screen.height);
				painter.setAlpha(stateTime*255/1000);
				painter.drawImage(gameBgSprite, Screen.centerX, 0, 1);
				painter.drawImage(ciSprite, Screen.centerX, Screen.height - 5, 9);
				painter.setAlpha(255);
				stateTime = stateTime + GameEvents.delta;
				if ( stateTime >= 1000 ){
					// Starts the title slide from y -260 to y 20 over 1000; step two reads its
					// position through game.tween.value.
					game.tween.slide(Screen.centerX, -260, Screen.centerX, 20, 1000);
					first = false;
					stateTime = 0;
				}
			} else {
				painter.setColor(0xFF000000);
				painter.fillRect(0,0,Screen.width,Screen.height);
				painter.drawImage(gameBgSprite, Screen.centerX, 0, 1);
				// The character slides in from the right edge: x is Screen.width minus
				// easeInt(stateTime, 1000, 340), settling at Screen.width - 340, the same spot
				// LOGO_MENU uses, so nothing jumps on the transition.
				painter.drawImage(mainChrSprite, Screen.width-game.tween.easeInt(stateTime, 1000, 340), Screen.height, 8);

				// stateTime advances only while the slide runs, so once it reaches 1000 it stops
				// growing and the title is drawn at its final y of 20.
				if ( stateTime < 1000 ){
					painter.drawImage(titleNameSprite, (float) Screen.centerX, game.tween.value(stateTime), 1);
					stateTime = stateTime + GameEvents.delta;
				} else {
					painter.drawImage(titleNameSprite, Screen.centerX, 20, 1);
				}
				painter.drawImage(ciSprite, Screen.centerX, Screen.height - 1, 9);

				// The extra image is drawn only when the country code is "KOR".
				if(game.countryCode.equals("KOR")) {
					painter.drawImage(grbSprite, 1, Screen.centerY, 4);
				}
				// blink the prompt: visible during the first half of every second
				if ( GameEvents.time % 1000L <= 500L ){
					painter.drawImage(pressTouchSprite, Screen.centerX, Screen.height - 200, 1);
				}

				// Button 0 is a touch that onSpriteClick did not claim; it plays the select sound
				// and opens the menu.
				if ( game.input.buttons[0].pressed ){
					game.sound.play(R.raw.common_select);
					first = true;
					stateTime = 0;
					state = LogoState.LOGO_MENU;
				}
			}
			break;
		}
		case LOGO_MENU: {
			painter.setColor(0xFF000000);
			painter.fillRect(0,0,Screen.width,Screen.height);
			painter.drawImage(gameBgSprite, Screen.centerX, 0, 1);
			painter.drawImage(titleNameSprite, Screen.centerX, 20, 1);
			painter.drawImage(mainChrSprite, Screen.width-340, Screen.height, 8);
			
			// Step one fades the menu sprites in with easeInt over 1000; after that sprite 40 is
			// also drawn.
			if ( first ){
				painter.setAlpha(game.tween.easeInt(stateTime, 1000, 255));
				game.spriteManager.drawSprite(painter, 0);
				game.spriteManager.drawSprite(painter, 1);
				game.spriteManager.drawSprite(painter, 2);
				game.spriteManager.drawSprite(painter, 3);
				game.spriteManager.drawSprite(painter, 4);
				game.spriteManager.drawSprite(painter, 20);
				game.spriteManager.drawSprite(painter, 30);
				painter.setAlpha(255);
				stateTime = stateTime + GameEvents.delta;
				if ( stateTime >= 1000 ){
					first = false;
					stateTime = 0;
				}
			} else {
				game.spriteManager.drawSprite(painter, 40);
				game.spriteManager.drawSprite(painter, 0);
				game.spriteManager.drawSprite(painter, 1);
				game.spriteManager.drawSprite(painter, 2);
				game.spriteManager.drawSprite(painter, 3);
				game.spriteManager.drawSprite(painter, 4);
				game.spriteManager.drawSprite(painter, 20);
				game.spriteManager.drawSprite(painter, 30);
			}

			if ( game.input.buttons[5].pressed ){
				ConnectivityManager manager = (ConnectivityManager)game.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
				// The touched sprite's id picks the action: ids 0 to 2 post the three game events,
				// 3 opens the ranking page, 4 finishes the activity, 20 toggles sound, 30 toggles
				// quality and 40 calls game.show.
				switch(game.input.buttons[5].value) {
				case 0:
					GameView.events.post(GameEvents.Event.EVT_GAME1);
					break;
				case 1:
					GameView.events.post(GameEvents.Event.EVT_GAME2);
					break;
				case 2:
					GameView.events.post(GameEvents.Event.EVT_GAME3);
					break;
				case 3:
					state = LogoState.LOGO_RANK;
					break;
				case 4:
					game.activity.finish();
					break;
				case 5:
					state = LogoState.LOGO_INFO;
					break;
				case 20:
					// Sound state, volume setting and icon are switched together, then settings
					// are saved right away so the choice survives a restart.
					if ( game.sound.enabled ){
						game.settings.volume = 0;
						game.sound.stop();
						game.sound.enabled = false;
						game.spriteManager.sprites[20].baseImage = painter.loadImage(R.drawable.sound_off, game.imageLoader);
						game.spriteManager.sprites[20].image = game.spriteManager.sprites[20].baseImage;
					} else {
						game.settings.volume = 1;
						game.sound.enabled = true;
						game.sound.enable(true);
						game.spriteManager.sprites[20].baseImage = painter.loadImage(R.drawable.sound_on, game.imageLoader);
						game.spriteManager.sprites[20].image = game.spriteManager.sprites[20].baseImage;
					}
					
					game.storage.open();
					game.storage.save(game.settings);
					game.storage.close();
					break;
				case 30:
					// Quality 0 means high: switching to 1 turns the painter's quality flags off
					// and shows the low icon, and the reverse restores them.
					if ( game.settings.quality == 0 ){
						game.settings.quality = 1;
						painter.setQuality(false,false);
						game.spriteManager.sprites[30].baseImage = painter.loadImage(R.drawable.low, game.imageLoader);
						game.spriteManager.sprites[30].image = game.spriteManager.sprites[30].baseImage;
					} else {
						painter.setQuality(true,true);
						game.settings.quality = 0;
						game.spriteManager.sprites[30].baseImage = painter.loadImage(R.drawable.high, game.imageLoader);
						game.spriteManager.sprites[30].image = game.spriteManager.sprites[30].baseImage;
					}

					game.storage.open();
					game.storage.save(game.settings);
					game.storage.close();
					break;
				case 40:
					game.show("", null);
					break;
				}
				// Every consumed menu click plays the select sound and clears buttons 5 and 2, so
				// the same click is not handled again next frame.
				game.sound.play(R.raw.common_select);
				game.spriteManager.running = false;
				game.input.buttons[5].pressed = false;
				game.input.buttons[2].pressed = false;
				return false;
			}
			break;
		}
		case LOGO_INFO: {
			painter.drawImage(gameBgSprite, Screen.centerX, 0, 1);
			painter.drawImage(infoSprite, Screen.centerX, Screen.centerY, 5);
			game.spriteManager.drawSprite(painter, 10);
			// Only sprite 10 returns to the menu; any other click is consumed without a state
			// change.
			if ( game.input.buttons[5].pressed ){
				if ( game.input.buttons[5].value == 10 ){
					state = LogoState.LOGO_MENU;
				}
				game.sound.play(R.raw.common_select);
				game.spriteManager.running = false;
				game.input.buttons[5].pressed = false;
				game.input.buttons[2].pressed = false;
				return false;
			}
			break;
		}
		case LOGO_RANK: {
			// Shows the three local tables, six rows each, starting at y 180, 380 and 580 with
			// rows 25 apart, under the mode labels from sprites 0 to 2.
			painter.drawImage(rankBgSprite, Screen.centerX, 0, 1);
			painter.setColor(0xaa000000);
			painter.fillRoundRect(Screen.centerX-230, 100, 460, 650, 10,10,Paint.Style.FILL);
			painter.setTextSize(27, 1);
			painter.setColor(0xffffffff);
			painter.drawImage(game.spriteManager.sprites[0].baseImage , Screen.centerX, 140, 1 );
			painter.drawImage(game.spriteManager.sprites[1].baseImage , Screen.centerX, 340, 1 );
			painter.drawImage(game.spriteManager.sprites[2].baseImage , Screen.centerX, 540, 1 );
			painter.drawText(game.context.getString( R.string.selrolio_score ), Screen.centerX-220, 110, 0);
			painter.drawText(game.context.getString( R.string.selrolio_name ), Screen.centerX+220, 110, 2);
			
			// stored values are 999999 minus the time in milliseconds
			painter.setTextSize(22, 1);
			for ( int i=0; i<6;i++ ){
				RankTable.Entry re = game.settings.localRanks[0].get(i);
				// An entry with no nation counts as an empty slot and shows "No Data".
				if ( re.nation == null ){
					painter.drawText("No Data", Screen.centerX , 180 + i*25, 2 );
				} else {
					// A stored value of 987654 gives 999999 - 987654 = 12345, shown as
					// "12.345sec".
					float time = (999999 - re.time);
					painter.drawText(re.name, Screen.centerX+220 , 180 + i*25, 2 );
					painter.drawText((1+i) + "st. "+time/1000.f+"sec", Screen.centerX-220 , 180 + i*25, 0 );
				}
			}
			
			for ( int i=0; i<6;i++ ){
				RankTable.Entry re = game.settings.localRanks[1].get(i);
				if ( re.nation == null ){
					painter.drawText("No Data", Screen.centerX , 380 + i*25, 2 );
				} else {
					float time = (999999 - re.time);
					painter.drawText(re.name, Screen.centerX+220 , 380 + i*25, 2 );
					painter.drawText((1+i) + "st. "+time/1000.f+"sec", Screen.centerX-220 , 380 + i*25, 0 );
				}
			}
			
			for ( int i=0; i<6;i++ ){
				RankTable.Entry re = game.settings.localRanks[2].get(i);
				if ( re.nation == null ){
					painter.drawText("No Data", Screen.centerX , 580 + i*25, 2 );
				} else {
					float time = (999999 - re.time);
					painter.drawText(re.name, Screen.centerX+220 , 580 + i*25, 2 );
					painter.drawText((1+i) + "st. "+time/1000.f+"sec", Screen.centerX-220 , 580 + i*25, 0 );
				}
			}
			game.spriteManager.drawSprite(painter, 10);
			game.spriteManager.drawSprite(painter, 12);
			game.spriteManager.drawSprite(painter, 13);
			game.spriteManager.drawSprite(painter, 14);
			
			// The click is cleared before the switch, so it is consumed whichever id it carries.
			if ( game.input.buttons[5].pressed ){
				game.sound.play(R.raw.common_select);
				game.spriteManager.running = false;
				game.input.buttons[5].pressed = false;
				game.input.buttons[2].pressed = false;

				ServerRequest req;
				switch(game.input.buttons[5].value) {
				// Ids 12, 13 and 14 choose tables 0, 1 and 2. Without a connection a message is
				// shown and the flow returns to the menu; otherwise an RRG request for up to 10
				// rows of that table, tagged with the game id and version, goes out with
				// rankListener, and LOGO_RANKNET starts waiting with first set.
				case 12:
					rankMode = 0;
					if ( !game.network.isConnected() ){
						game.showMessage(2, "INFO", game.context.getString(R.string.selrolio_info_sever));
						first = false;
						stateTime = 0;
						state = LogoState.LOGO_MENU;
						return false;
					}
					req = new ServerRequest();
					req.setCommand("RRG");
					req.put("GID", game.gameId);
					req.put("TID", rankMode);
					req.put("MAX", 10);
					req.put("VER", game.version);
					game.network.send(req, rankListener);
					req.finish();
					req.clear();
					stateTime = 0;
					first = true;
					state = LogoState.LOGO_RANKNET;
					return false;
				case 13:
					rankMode = 1;
					if ( !game.network.isConnected() ){
						game.showMessage(2, "INFO", game.context.getString(R.string.selrolio_info_sever));
						first = false;
						stateTime = 0;
						state = LogoState.LOGO_MENU;
						return false;
					}
					req = new ServerRequest();
					req.setCommand("RRG");
					req.put("GID", game.gameId);
					req.put("TID", rankMode);
					req.put("MAX", 10);
					req.put("VER", game.version);
					game.network.send(req, rankListener);
					req.finish();
					req.clear();
					stateTime = 0;
					first = true;
					state = LogoState.LOGO_RANKNET;
					return false;
				case 14:
					rankMode = 2;
					if ( !game.network.isConnected() ){
						game.showMessage(2, "INFO", game.context.getString(R.string.selrolio_info_sever));
						first = false;
						stateTime = 0;
						state = LogoState.LOGO_MENU;
						return false;
					}
					req = new ServerRequest();
					req.setCommand("RRG");
					req.put("GID", game.gameId);
					req.put("TID", rankMode);
					req.put("MAX", 10);
					req.put("VER", game.version);
					game.network.send(req, rankListener);
					req.finish();
					req.clear();
					stateTime = 0;
					first = true;
					state = LogoState.LOGO_RANKNET;
					return false;
				case 10:
					state = LogoState.LOGO_MENU;
					return false;
				default:
					return false;
				}
			}
			break;
		}
		case LOGO_RANKNET: {
			painter.drawImage(rankBgSprite, Screen.centerX, 0, 1);
			painter.drawImage(game.spriteManager.sprites[rankMode].baseImage, Screen.centerX, 20, 1);
			// While waiting, a lost connection sends the flow back to the menu with a message.
			// Otherwise "Please Wait" is shown and the break skips the back and next buttons, so
			// they only work after first is cleared.
			if ( first ){
				if ( !game.network.connectionOk ){
					game.showMessage(2, "INFO", game.context.getString(R.string.selrolio_info_sever));
					first = false;
					stateTime = 0;
					state = LogoState.LOGO_MENU;
					return false;
				}
				painter.drawText("Please Wait ...", Screen.centerX-190, Screen.centerY-100, 380, 0, Color.YELLOW, 55);
				break;
			} else {
				painter.setColor(0xaa000000);
				painter.fillRoundRect(Screen.centerX-225, 200, 450, 460, 10,10,Paint.Style.FILL);
				painter.setColor(0xffffffff);
				painter.setTextSize(40, 1);
				painter.drawText(this.game.context.getString(R.string.selrolio_rank_info), Screen.centerX, 205, 1);

				painter.setTextSize(16, 1);
				if ( !first ){
					painter.drawText("Rank", Screen.centerX-215, 270, 0);
					painter.drawText("SCORE", Screen.centerX-130, 270, 0);
					painter.drawText("NAME", Screen.centerX, 270, 1);
					painter.drawText("NATION", Screen.centerX+215, 270, 2);
					// Lists up to ten online entries from game.settings.getEntry(true, i); an
					// entry without a name shows "No Rank". Times use the same 999999-minus
					// encoding as the local tables.
					for ( int i=0; i<10; i++ ){
						RankTable.Entry re = game.settings.getEntry(true, i);
						painter.drawText("NO."+(i+1), Screen.centerX-215, 310+i*30, 0);
						if ( re.name == null ){
							painter.drawText("No Rank", Screen.centerX , 310+i*30, 1 );
						} else {
							painter.drawText((999999 - re.time)/1000f + "sec", Screen.centerX-130 , 310+i*30, 0);
							painter.drawText(""+re.name, Screen.centerX-40 , 310+i*30, 0 );
							painter.drawText(""+re.nation, Screen.centerX+215 , 310+i*30, 2);
						}
					}
				} 
			}
			game.spriteManager.drawSprite(painter, 10);
			game.spriteManager.drawSprite(painter, 11);
			if ( game.input.buttons[5].pressed ){
				// Id 10 goes back to the local ranking and 11 to the menu; any other id is
				// consumed without a state change.
				switch(game.input.buttons[5].value) {
				case 10:
					stateTime = 0;
					first = false;
					state = LogoState.LOGO_RANK;
					break;
				case 11:
					stateTime = 0;
					first = false;
					state = LogoState.LOGO_MENU;
					break;
				}
				game.sound.play(R.raw.common_select);
				game.spriteManager.running = false;
				game.input.buttons[5].pressed = false;
				game.input.buttons[2].pressed = false;
				return false;
			}
			break;
		}
		default:	
			break;
	}
	return true;
	}

	@Override
	public void onPause() {
		// Sound is both paused and stopped; onResume() only calls resume.
		game.sound.pause();
		game.sound.stop();
	}

	public void init() {
		// Restarts the flow at APP_INIT, and clears the caches before loading so images from the
		// previous scene are not kept.
		state = LogoState.APP_INIT;
		first = true;
		stateTime = 0;
		
		painter.clearCache();
		game.imageLoader.clear();
		logoSprite = painter.loadImage ( R.drawable.selrolio_logo, game.imageLoader );
		gameBgSprite = painter.loadImage ( R.drawable.selrolio_gamebg, game.imageLoader );
		titleNameSprite = painter.loadImage ( R.drawable.selrolio_titlename, game.imageLoader );
		ciSprite        = painter.loadImage ( R.drawable.selrolio_ci, game.imageLoader );
		pressTouchSprite = painter.loadImage( R.drawable.selrolio_presstouch, game.imageLoader );
		mainChrSprite = painter.loadImage( R.drawable.selrolio_mainchr, game.imageLoader );
		// The ranking background reuses the game background drawable.
		rankBgSprite = painter.loadImage( R.drawable.selrolio_gamebg, game.imageLoader );
		grbSprite = painter.loadImage( R.drawable.selrolio_grb, game.imageLoader );
		
		// The sprite ids built here are the ids that onSpriteClick stores and update() dispatches
		// on. Menu items sit at x 31 and y 261 + 72*i, so item 2 is at y 405.
		game.spriteManager.drawOutlinedText(game, 0, this.game.context.getString(R.string.selrolio_mode1), 32, Color.WHITE, Color.BLACK, 31, 261, 4, 1);
		game.spriteManager.drawOutlinedText(game, 1, this.game.context.getString(R.string.selrolio_mode2), 32, Color.WHITE, Color.BLACK, 31, 261+72*1, 4, 1);
		game.spriteManager.drawOutlinedText(game, 2, this.game.context.getString(R.string.selrolio_mode3), 32, Color.WHITE, Color.BLACK, 31, 261+72*2, 4, 1);
		game.spriteManager.drawOutlinedText(game, 3, this.game.context.getString(R.string.selrolio_mode4), 32, Color.WHITE, Color.BLACK, 31, 261+72*3, 4, 1);
		game.spriteManager.drawOutlinedText(game, 4, this.game.context.getString(R.string.selrolio_mode5), 32, Color.WHITE, Color.BLACK, 31, 261+72*4, 4, 1);
		game.spriteManager.drawOutlinedText(game, 10, this.game.context.getString(R.string.selrolio_back), 32, Color.WHITE, Color.BLACK, 10, Screen.height-10, 8, 1);
		game.spriteManager.drawOutlinedText(game, 11, this.game.context.getString(R.string.selrolio_next), 32, Color.WHITE, Color.BLACK, Screen.width-10, Screen.height-10, 10, 1);
		game.spriteManager.drawOutlinedText(game, 12, "ARCADE", 28, Color.WHITE, Color.BLACK, (Screen.width/6)*1+20, Screen.height-10, 8, 1);
		game.spriteManager.drawOutlinedText(game, 13, "CLASSIC", 28, Color.WHITE, Color.BLACK, (Screen.width/6)*3, Screen.height-10, 8, 1);
		game.spriteManager.drawOutlinedText(game, 14, "HIDDEN", 28, Color.WHITE, Color.BLACK, Screen.width-10, Screen.height-10, 10, 1);
		
		// The sound and quality icons start out matching the current settings, and the toggles in
		// LOGO_MENU swap them in the same way.
		if ( game.sound.enabled )
			game.spriteManager.setSprite(20, Screen.width, Screen.height-5, 0, 0, 10, painter.loadImage(R.drawable.sound_on, game.imageLoader));
		else
			game.spriteManager.setSprite(20, Screen.width, Screen.height-5, 0,0, 10, painter.loadImage(R.drawable.sound_off, game.imageLoader));
		if ( game.settings.quality == 0 )
			game.spriteManager.setSprite(30, 5, Screen.height - 5, 0, 0, 8, painter.loadImage(R.drawable.high, game.imageLoader));
		else
			game.spriteManager.setSprite(30, 5, Screen.height - 5, 0, 0, 8, painter.loadImage(R.drawable.low, game.imageLoader));
		game.spriteManager.setSprite(40, 5, Screen.height - 40, 0, 0, 8, painter.loadImage(R.drawable.selrolio_logo, game.imageLoader));
		
		// a state requested before this scene was created skips the intro
		if ( GameView.events.nextScene != 0 ){
			first = true;
			stateTime = 0;
			state = LogoState.LOGO_TITLE;
			setState(GameView.events.nextScene);
			GameView.events.nextScene = 0;
		}
		
		EmptyEditorActionListener acl = new EmptyEditorActionListener(this);
		// The name field is set up on the UI thread, since Android allows view changes only there.
		this.game.activity.runOnUiThread( new NameFieldSetupTask(this, acl));
		
		// The connection is opened last; LOGO_RANK and LOGO_RANKNET later check isConnected() and
		// connectionOk before and after sending the ranking request.
		this.game.network.connect("server.example", 8081);
		this.game.network.start(this.game.network.buffer);
	}
}
