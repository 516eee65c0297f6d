/*
 * Runs a menu scene as a per-frame state machine over MenuState. update draws the backdrop and
 * text sprites for the current state and acts on the click that onSpriteClick leaves in input slot
 * 5, whose value is the clicked sprite's id. initMenu builds the text sprites with ids 0, 1, 2, 10
 * and 11 and may jump straight to a state given by GameView.events.nextScene. release drops
 * bitmaps and stops sprites and sound.
 */
package com.selrolio;

import android.os.Handler;

import lib.game.engine.BitmapHolder;
import lib.game.engine.input.ButtonState;
import lib.game.engine.Painter;
import lib.game.engine.Screen;
import lib.game.engine.Sprite;

public class MenuScreen extends BaseScene {
    BitmapHolder backdrop;
    BitmapHolder overlay;
    BitmapHolder[] sprites;
    public MenuState state;
    /**
     * Drawn only in S_MAINMENU; entering the game or rank menu sets it to null.
     */
    BitmapHolder menuBackdrop;

    /**
     * initMenu reads game and painter, so init is called before it.
     */
    public MenuScreen(GameView game, Handler handler) {
        init(game, handler);
        initMenu();
    }

    @Override
    public void release() {
        overlay = null;
        backdrop = null;
        sprites = null;
        game.imageLoader.clear();
        game.imageLoader.clear();
        game.spriteManager.stopAll();
        game.sound.release();
    }

    /**
     * Picks the constant whose ordinal equals state, e.g. 4 selects S_MAINMENU; an out-of-range
     * value leaves the state unchanged.
     */
    public void setState(int state) {
        for (int i = 0; i < MenuState.values().length; i++) {
            if (MenuState.values()[i].ordinal() == state) {
                this.state = MenuState.values()[i];
                return;
            }
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onSpriteClick(Sprite sprite) {
        // The sprite id goes into slot 5 and slot 0's press is cleared; update clears slot 5 once
        // it has acted on the click.
        ButtonState[] slots = game.input.buttons;

        // Only one click is recorded in slot 5 until it has been handled.
        if (slots[5].pressed) {
            return;
        }

        sprite.touchMode = Painter.MODE_TOUCH;
        slots[0].pressed = false;
        slots[5].pressed = true;
        slots[5].value = sprite.id;
    }

    /**
     * Returns false only on the S_INIT frame, which moves to S_TITLE without drawing; every other
     * state returns true, including states with no case, which draw nothing.
     */
    @Override
    public boolean update() {
        ButtonState input;
        switch (state) {
            case S_INIT:
                state = MenuState.S_TITLE;
                return false;
            case S_TITLE:
                painter.drawImage(backdrop, Screen.width, Screen.height, 5);

                game.spriteManager.drawSprite(painter, 0);
                game.spriteManager.drawSprite(painter, 1);
                // A click never changes the title state: id 0 posts EVT_LOGO, id 1 zeroes waitTime
                // and any other id is just consumed; slots 5 and 2 are cleared in every case.
                if (game.input.buttons[5].pressed) {
                    switch (game.input.buttons[5].value) {
                        case 0:
                            GameView.events.post(GameEvents.Event.EVT_LOGO);
                            break;
                        case 1:
                            waitTime = 0;
                            break;
                    }

                    game.spriteManager.running = false;
                    game.input.buttons[5].pressed = false;
                    game.input.buttons[2].pressed = false;
                }
                break;
            case S_MAINMENU:
                if (stateChanged) {
                    stateChanged = false;
                }

                painter.drawImage(backdrop, Screen.width, Screen.height, 5);
                painter.drawImage(menuBackdrop, Screen.width, 50, 1);

                game.spriteManager.drawSprite(painter, 0);
                game.spriteManager.drawSprite(painter, 2);
                game.spriteManager.drawSprite(painter, 11);
                // Any click sets stateChanged and is consumed below, even an id with no case; the
                // state changes only for ids 0, 1, 2 and 11.
                if (game.input.buttons[5].pressed) {
                    switch (game.input.buttons[5].value) {
                        case 0:
                            state = MenuState.S_GAMEMENU;
                            break;
                        case 1:
                            state = MenuState.S_RANKMENU;
                            break;
                        case 2:
                            state = MenuState.S_OPTIONMENU;
                            break;
                        case 11:
                            state = MenuState.S_TITLE;
                            break;
                    }

                    stateChanged = true;
                    input = game.input.buttons[5];
                } else {
                    // With no click, break skips the consume step, which also keeps input
                    // definitely assigned on the line after the if.
                    break;
                }
                input.pressed = false;
                game.spriteManager.running = false;
                break;
            case S_GAMEMENU:
                if (stateChanged) {
                    menuBackdrop = null;
                    stateChanged = false;
                }

                painter.drawImage(backdrop, Screen.width, Screen.height, 5);

                game.spriteManager.drawSprite(painter, 0);
                game.spriteManager.drawSprite(painter, 1);
                game.spriteManager.drawSprite(painter, 10);
                game.spriteManager.drawSprite(painter, 11);
                if (game.input.buttons[5].pressed) {
                    switch (game.input.buttons[5].value) {
                        case 10:
                            state = MenuState.S_MAINMENU;
                            break;
                        case 11:
                            state = MenuState.S_TITLE;
                            break;
                        // Ids 0 and 1 post EVT_SELECTGAME but stay in this state.
                        case 0:
                        case 1:
                            GameView.events.post(GameEvents.Event.EVT_SELECTGAME);
                            break;
                    }
                    stateChanged = true;
                    input = game.input.buttons[5];
                } else {
                    break;
                }
                input.pressed = false;
                game.spriteManager.running = false;
                break;
            case S_RANKMENU:
                if (stateChanged) {
                    menuBackdrop = null;
                    stateChanged = false;
                }

                painter.drawImage(backdrop, Screen.width, Screen.height, 5);

                game.spriteManager.drawSprite(painter, 0);
                game.spriteManager.drawSprite(painter, 1);
                game.spriteManager.drawSprite(painter, 10);
                game.spriteManager.drawSprite(painter, 11);
                // Only BACK (10) and TITLE (11) leave this menu; other ids are consumed with no
                // state change.
                if (game.input.buttons[5].pressed) {
                    switch (game.input.buttons[5].value) {
                        case 10:
                            state = MenuState.S_MAINMENU;
                            break;
                        case 11:
                            state = MenuState.S_TITLE;
                            break;
                    }

                    stateChanged = true;
                    input = game.input.buttons[5];
                } else {
                    break;
                }
                input.pressed = false;
                game.spriteManager.running = false;
                break;
            case S_OPTIONMENU:
                if (stateChanged) {
                    stateChanged = false;
                }

                painter.drawImage(backdrop, Screen.width, Screen.height, 5);
                game.spriteManager.drawSprite(painter, 0);
                game.spriteManager.drawSprite(painter, 1);
                game.spriteManager.drawSprite(painter, 10);
                game.spriteManager.drawSprite(painter, 11);
                // Same rule as the rank menu: 10 goes to the main menu, 11 to the title, other ids
                // are only consumed.
                if (game.input.buttons[5].pressed) {
                    switch (game.input.buttons[5].value) {
                        case 10:
                            state = MenuState.S_MAINMENU;
                            break;
                        case 11:
                            state = MenuState.S_TITLE;
                            break;
                    }

                    stateChanged = true;
                    input = game.input.buttons[5];
                } else {
                    break;
                }
                input.pressed = false;
                game.spriteManager.running = false;
                break;
        }

        return true;
    }

    @Override
    public void onResume() {
    }

    public void initMenu() {
        state = MenuState.S_INIT;
        painter.clearCache();
        game.imageLoader.clear();

        // A non-zero nextScene is read as a MenuState ordinal and reset to 0 so it applies once;
        // with 4 the menu starts in S_MAINMENU instead of S_INIT. Zero means no request, so
        // APP_INIT cannot be chosen this way.
        if (GameView.events.nextScene != 0) {
            waitTime = 0;
            state = MenuState.S_INIT;
            setState(GameView.events.nextScene);
            GameView.events.nextScene = 0;
        }

        // These ids are the values onSpriteClick stores in slot 5; READY (1) and WAIT.. (2) share
        // one position.
        game.spriteManager.drawText(game, 1, "READY", 40, -1, -16777216, Screen.centerX, Screen.centerY - 40, 5);
        game.spriteManager.drawText(game, 2, "WAIT..", 40, -1, -16777216, Screen.centerX, Screen.centerY - 40, 5);
        game.spriteManager.drawText(game, 0, "EXIT", 40, -1, -16777216, Screen.centerX, Screen.centerY + 40, 5);
        game.spriteManager.drawText(game, 10, "BACK", 40, -1, -16777216, 10, Screen.height - 10, 8);
        game.spriteManager.drawText(game, 11, "TITLE", 40, -1, -16777216, Screen.width - 10, Screen.height - 10, 10);
    }

    /**
     * setState and nextScene rely on declaration order, so inserting or reordering constants
     * changes which state a number selects.
     */
    public enum MenuState {
        APP_INIT,
        S_INIT,
        S_START,
        S_TITLE,
        S_MAINMENU,
        S_GROUPMENU,
        S_GAMEMENU,
        S_RANKMENU,
        S_OPTIONMENU,
        S_SELECTCHAR,
        S_MAIN,
        S_END,
        S_MAX
    }
}
