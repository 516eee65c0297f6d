/*
 * Ten button slots, all filled at construction so none is null.
 */
package lib.game.engine;

import lib.game.engine.input.ButtonState;

public class Input
{
	public ButtonState[] buttons = new ButtonState[10];

	public Input()
	{
		for (int i = 0; i < buttons.length; i++)
			buttons[i] = new ButtonState();
	}
}
