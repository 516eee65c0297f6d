package com.selrolio;

import android.os.Handler;

import lib.game.engine.Painter;
import lib.game.engine.Screen;
import lib.game.engine.Sprite;
import lib.game.engine.input.ButtonState;

/**
 * A scene draws into painter each update(). Setting sceneChanged copies the frame into snapshot.
 * A touched sprite counts down its press, then onSpriteClick gets it.
 */
public abstract class BaseScene
{
	public GameView game;
	public Painter painter;
	public Painter snapshot;
	public Handler handler;
	public boolean fading;
	public boolean sceneChanged;
	public boolean stateChanged;
	public int waitTime;

	public void init(GameView game, Handler handler)
	{
		this.game = game;
		this.handler = handler;
		if (game.painter == null || game.painter.bitmap.isRecycled())
			game.painter = new Painter(Screen.width, Screen.height);
		painter = game.painter;
		painter.setQuality(game.settings.quality == 0, game.settings.quality == 0);
		snapshot = new Painter(Screen.width, Screen.height);
	}

	public abstract boolean update();

	public void release()
	{
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	/** True when the tap of this frame lies in the sprite's box; it then shows its pressed image. */
	public boolean onSpriteTouch(Sprite sprite)
	{
		ButtonState tap = game.input.buttons[0];
		if (!tap.pressed || !sprite.enabled || sprite.image == null)
			return false;
		if (tap.x < sprite.left || tap.x > sprite.right || tap.y < sprite.top || tap.y > sprite.bottom)
			return false;
		sprite.state = 1;
		if (sprite.linkedImage != null)
			sprite.image = sprite.linkedImage;
		return true;
	}

	public abstract void onSpriteClick(Sprite sprite);

	/** Called before each sprite is drawn: a hit starts its press countdown. */
	public void onSpriteDraw(Sprite sprite)
	{
		if (!game.spriteManager.running && onSpriteTouch(sprite))
		{
			sprite.fadeTicks = 10;
			game.spriteManager.running = true;
		}
	}

	public void onSpriteFaded(Sprite sprite)
	{
		onSpriteClick(sprite);
	}
}
