/*
 * Runs one game of a number-tapping puzzle: a 5×5 board is filled with numbered blocks in random
 * order, and each tap removes a block only when it is the next number in sequence. update() is a
 * per-frame state machine over SceneState. In the playing state it advances the Board's own
 * FieldState machine, draws the board, steps every effect list and handles the button id waiting
 * in input slot 5. When the board empties, the elapsed time is recorded, a result panel is shown,
 * and on a tap the score moves to the rank view, which is attached on the UI thread. The scene and
 * the Board share the frame delta from GameEvents, the Screen size, the numbered block bitmaps and
 * the clock text that Board.draw refreshes each frame.
 */
package com.selrolio;

import android.graphics.Paint;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;

import lib.game.engine.Screen;
import lib.game.engine.MathUtil;
import lib.game.engine.Painter;
import lib.game.engine.BitmapHolder;
import lib.game.engine.GameCallback;
import lib.game.engine.input.ButtonState;
import lib.game.engine.sprite.SpritePair;

public class GameScene extends BaseScene {
  /**
   * Plain block picture loaded in setup; every numbered bitmap in blockBitmaps starts as a copy of
   * it.
   */
  BitmapHolder blockImage;
  int level;
  int clearedLevels;
  int spawnCount;
  int spawnLimit;
  int comboCount;
  int lineCount;
  int limitTime;
  /**
   * Milliseconds from the moment the dropped-in board settles until the last block is gone; the
   * result panel divides it by 1000.
   */
  long elapsedTime;
  /**
   * Start and end texts are copies of currentTimeText, which Board.draw rewrites every frame, so
   * each holds the wall clock of the last drawn frame before its transition.
   */
  String startTimeText;
  String endTimeText;
  String currentTimeText;
  float speed;
  int finalScore;
  int startDelay;
  int bonusScore;
  int stage;
  /**
   * Only its used flag matters here: it lets button id 0 fire once per game until initGame resets
   * it.
   */
  CountdownTimer countdown;
  ScoreCounter scoreCounter;
  ExtraData extraData;
  int cutinTime;
  GRankView rankView;
  /**
   * Written directly or through changeState; changeState also keeps the old value in
   * previousState, which the pause menu resumes to.
   */
  public SceneState state;
  public SceneState previousState;
  int spawnInterval;
  Board board;
  SpritePair digit0Image;
  SpritePair digit1Image;
  SpritePair scoreImage;
  BitmapHolder iconImage;
  BitmapHolder frameImage;
  final int gameTime;
  final int fadeTime;
  final int resultTime;
  final int stateNone;
  /**
   * The Block and Cursor code compares status with the literals 1 and 4, which equal stateNormal
   * and stateRemoved.
   */
  final int stateNormal;
  final int stateSelected;
  final int stateRemoved;
  final int stateMoving;
  Cursor cursor;
  /**
   * Sixty-four pre-rendered block images; the image at index n carries the label n+1 and is chosen
   * by Block.number.
   */
  BitmapHolder[] blockBitmaps;
  long startTime;
  /**
   * Scene sprites stepped in GAME_START; a sprite leaves the list on the frame its update returns
   * true.
   */
  ArrayList<Sprite> sprites;
  /**
   * Logical play size used only to centre the cursor in initGame.
   */
  int fieldWidth;
  int fieldHeight;
  GameCallback listener;
  int hitCount;
  int nextTarget;
  int missCount;
  String rateText;
  float rate;
  int bonusCount;
  int remainSeconds;
  int drawCount;
  int round;
  int touchCount;
  float[][] touchPoints;
  boolean firstFrame;
  int timer;

  public GameScene(GameView game, Handler handler) {
    gameTime = 3000;
    fadeTime = 1000;
    resultTime = 1000;
    stateNone = 0;
    stateNormal = 1;
    stateSelected = 2;
    stateRemoved = 4;
    stateMoving = 3;
    cursor = new Cursor();
    blockBitmaps = new BitmapHolder[64];
    startTime = 0L;
    sprites = new ArrayList<>();
    fieldWidth = 800;
    fieldHeight = 480;
    listener = new RankViewReleaseListener(this);
    hitCount = 0;
    nextTarget = 0;
    missCount = 0;
    rateText = "0.0";
    rate = 1.0F;
    bonusCount = 0;
    remainSeconds = 60;
    drawCount = 0;
    round = 0;
    touchCount = 0;
    // Ten zeroed coordinate pairs, one per possible touch slot.
    touchPoints = new float[][]{{0.0F, 0.0F}, {0.0F, 0.0F}, {0.0F, 0.0F}, {0.0F, 0.0F}, {0.0F, 0.0F}, {0.0F, 0.0F},
        {0.0F, 0.0F}, {0.0F, 0.0F}, {0.0F, 0.0F}, {0.0F, 0.0F}};
    firstFrame = true;
    // setup runs last, after every field above is set, because it fills blockBitmaps and builds
    // the Board, whose layout reads blockBitmaps[0].
    init(game, handler);
    setup();
  }

  @Override
  public void release() {
    // Settings are saved before anything is torn down, using the same open, save, close order as
    // the toggles in update.
    game.storage.open();
    game.storage.save(game.settings);
    game.storage.close();
    if (rankView != null) {
      hideRankView();
    }
    cursor = null;
    digit0Image = null;
    digit1Image = null;
    scoreImage = null;
    blockImage = null;
    iconImage = null;
    frameImage = null;
    blockBitmaps = null;
    listener = null;
    // The Board clears its own arrays and effect lists before the scene drops its reference.
    board.release();
    board = null;
    countdown = null;
    scoreCounter = null;
    sprites.clear();
    sprites = null;
    game.rawLoader.clear();
    game.imageLoader.clear();
    game.spriteManager.stopAll();
    game.sound.release();
    painter.release();
    snapshot.release();
  }

  /**
   * Picks the enum constant with the given ordinal by linear search; an ordinal outside 0..13
   * leaves state unchanged. For example, 3 selects GAME_START.
   */
  public void setStateByOrdinal(int ordinal) {
    for (int index = 0; index < SceneState.values().length; index++) {
      if (SceneState.values()[index].ordinal() == ordinal) {
        state = SceneState.values()[index];
        break;
      }
    }
  }

  void drawBoard(Painter g) {
    board.draw(g);
  }

  /**
   * Mode 0 only clears the target, mode 1 also writes the level and nextTarget line, and mode 2
   * also draws the score counter; any other mode draws nothing.
   */
  void drawScreen(Painter g, int mode) {
    if (mode == 0) {
      g.setColor(-16777216);
      g.fillRect(0, 0, Screen.width, Screen.height);
    } else if (mode == 1) {
      g.setColor(-16777216);
      g.fillRect(0, 0, Screen.width, Screen.height);
      g.setColor(-16777216);
      g.setTextSize(15.0F, 1.0F);
      String text = game.context.getString(R.string.selrolio_level) + " " + level + " "
          + game.context.getString(R.string.selrolio_next) + " " + nextTarget;
      g.drawText(text, Screen.centerX, 0, 1);
    } else if (mode == 2) {
      g.setColor(-16777216);
      g.fillRect(0, 0, Screen.width, Screen.height);
      scoreCounter.draw(g);
    }
  }

  public void changeState(SceneState next) {
    previousState = this.state;
    this.state = next;
  }

  /**
   * Accepts a press only while slot 0 is down, no sprite-manager action is running and the button
   * is enabled. The hit box includes its edges, and a hit swaps the button to its linked image.
   */
  @Override
  public boolean onSpriteTouch(lib.game.engine.Sprite button) {
    ButtonState[] touches = game.input.buttons;
    if (touches[0].pressed && !game.spriteManager.running && button.enabled) {
      ButtonState touch = touches[0];
      if (touch.pressed) {
        int touchX = touch.x;
        if (touchX >= button.left && touchX <= button.right) {
          int touchY = touch.y;
          if (touchY >= button.top && touchY <= button.bottom) {
            button.state = 1;
            button.image = button.linkedImage;
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public void onPause() {
    game.sound.pause();
  }

  /**
   * Empty hook that GAME_START calls each frame after the board is drawn.
   */
  public void drawOverlay(Painter g) {}

  /**
   * Only one click can wait at a time. The button id goes into slot 5, and slot 0 is cleared so
   * the same press does not also reach the board in that frame.
   */
  @Override
  public void onSpriteClick(lib.game.engine.Sprite button) {
    ButtonState[] touches = game.input.buttons;
    // slot 5 holds the button press waiting to be handled
    if (touches[5].pressed) {
      return;
    }
    button.touchMode = Painter.MODE_TOUCH;
    touches[0].pressed = false;
    touches[5].pressed = true;
    touches[5].value = button.id;
  }

  @Override
  public boolean update() {
    SceneState next;
    switch (state) {
      case APP_INIT:
        {
          // Fixed start-up picture with no transitions out of this state.
          painter.setColor(-16763956);
          painter.fillRect(0, 0, Screen.width, Screen.height);
          painter.setColor(-65536);
          painter.fillRect(0, 10, 50, 50);
          return true;
        }
      case GAME_LOGO:
        drawBoard(painter);
        // The logo has two phases: a fade overlay that runs until timer passes 1000 ms, then a
        // one-time set-up of the game.
        if (fading) {
          painter.setArgb((int) (255.0F - game.tween.ease(timer, 1000, 255)), 0, 0, 0);
          painter.fillRect(0, 0, Screen.width, Screen.height);
          painter.setAlpha(255);
          timer += GameEvents.delta;
          if (timer > 1000) {
            fading = false;
            timer = 0;
          }
        } else {
          timer += GameEvents.delta;
          // After the reset to 0, one positive frame delta is enough to pass this test, so the
          // set-up runs on the next frame.
          if (timer > 0) {
            initGame();
            drawScreen(snapshot, 0);
            fading = true;
            // The timer is seeded from startDelay, which initGame has just set to 1000.
            timer = startDelay;
            state = SceneState.GAME_START;
          }
        }
        return true;
      case GAME_INIT:
        // GAME_INIT does not call initGame; it hands over to GAME_START on the next frame.
        next = SceneState.GAME_START;
        break;
      case GAME_START:
        {
          // The board's state machine moves first, so blocks spawned or removed in this step are
          // drawn in the same frame.
          board.advanceState();
          drawBoard(painter);
          drawOverlay(painter);
          drawCount = 0;
          for (int index = 0; index < sprites.size(); index++) {
            Sprite sprite = sprites.get(index);
            if (sprite.update(painter)) {
              // Stepping the index back after a removal keeps the element that slides into this
              // slot from being skipped. For example, removing at index 2 re-reads the new index
              // 2.
              index--;
              sprites.remove(sprite);
            } else {
              sprite.draw(painter);
            }
          }
          // Each falling block draws itself while growing, and on completion it places the real
          // Block on the board.
          for (int index = 0; index < board.fallingBlocks.size(); index++) {
            Board.Effect effect = board.fallingBlocks.get(index);
            if (effect.update(painter)) {
              index--;
              board.fallingBlocks.remove(effect);
            }
          }
          for (int index = 0; index < board.fadeEffects.size(); index++) {
            Board.Effect effect = board.fadeEffects.get(index);
            if (effect.update(painter)) {
              index--;
              board.fadeEffects.remove(effect);
            }
          }
          for (int index = 0; index < board.popups.size(); index++) {
            Board.Effect effect = board.popups.get(index);
            if (effect.update(painter)) {
              index--;
              board.popups.remove(effect);
            }
          }
          // Sprites 10, 30 and 31 are the exit, sound and quality buttons, set up in setup and in
          // the Board constructor.
          game.spriteManager.drawSprite(painter, 10);
          game.spriteManager.drawSprite(painter, 30);
          game.spriteManager.drawSprite(painter, 31);
          Board field = board;
          // The game-over check runs before input, so a tap in this frame is not handled. The
          // result panel then animates from timer 0.
          if (field.state == FieldState.FIELD_GAMEOVER) {
            painter.setColor(-2013265920);
            painter.fillRect(0, 0, Screen.width, Screen.height);
            changeState(SceneState.GAME_RESULT);
            sceneChanged = true;
            fading = true;
            timer = 0;
            return true;
          }
          ButtonState[] touches = game.input.buttons;
          // A pending button id is handled instead of a board touch for this frame. Every id plays
          // the select sound and clears slots 5 and 2.
          if (touches[5].pressed) {
            int id = touches[5].value;
            if (id == 0) {
              // Timer.use sets used to 1, so a second press of id 0 does nothing until initGame
              // resets the countdown.
              if (countdown.used == 0) {
                fading = true;
                cutinTime = 0;
                countdown.use(1);
                changeState(SceneState.GAME_CUTIN);
                sceneChanged = true;
                painter.setColor(-2013265920);
                painter.fillRect(0, 0, Screen.width, Screen.height);
                painter.setAlpha(255);
              }
            } else if (id == 10) {
              sceneChanged = true;
              game.showPopup(R.layout.common_pop_pause);
              changeState(SceneState.GAME_PAUSE);
            } else if (id == 30 || id == 31) {
              lib.game.engine.Sprite button;
              if (id == 31) {
                // Quality flips between 0 and 1, and the icon is reloaded to match the new
                // setting: high for 0, low for 1, as the Board constructor does.
                if (game.settings.quality == 0) {
                  game.settings.quality = 1;
                  painter.setQuality(false, false);
                  game.spriteManager.sprites[31].baseImage = painter.loadImage(R.drawable.low, game.imageLoader);
                } else {
                  painter.setQuality(true, true);
                  game.settings.quality = 0;
                  game.spriteManager.sprites[31].baseImage = painter.loadImage(R.drawable.high, game.imageLoader);
                }
                button = game.spriteManager.sprites[31];
              } else {
                // The stored volume follows the toggle as 0 or 1, so the choice is kept with the
                // saved settings.
                if (game.sound.enabled) {
                  game.settings.volume = 0.0F;
                  game.sound.stop();
                  game.sound.enabled = false;
                  game.spriteManager.sprites[30].baseImage = painter.loadImage(R.drawable.sound_off, game.imageLoader);
                } else {
                  game.settings.volume = 1.0F;
                  game.sound.enabled = true;
                  game.sound.enable(true);
                  game.spriteManager.sprites[30].baseImage = painter.loadImage(R.drawable.sound_on, game.imageLoader);
                }
                button = game.spriteManager.sprites[30];
              }
              // The new base image is shown at once, replacing the pressed image that
              // onSpriteTouch put up.
              button.image = button.baseImage;
              game.storage.open();
              game.storage.save(game.settings);
              game.storage.close();
            }
            game.sound.play(R.raw.common_select);
            game.spriteManager.running = false;
            ButtonState[] pending = game.input.buttons;
            pending[5].pressed = false;
            pending[2].pressed = false;
            return true;
          }
          // This runs on every frame the finger is held. onTouch advances nextNumber on a hit, so
          // the same block cannot be counted twice.
          if (touches[0].pressed) {
            field.onTouch(touches[0].x, touches[0].y);
          }
          return true;
        }
      case GAME_MAIN:
        drawBoard(painter);
        return true;
      case GAME_PAUSE:
        {
          // The paused scene shows the stored snapshot instead of the live board.
          painter.canvas.drawBitmap(snapshot.bitmap, 0.0F, 0.0F, painter.paint);
          ButtonState[] touches = game.input.buttons;
          if (touches[5].pressed) {
            int id = touches[5].value;
            // 1000 goes back to the logo, 1001 leaves the pause popup
            if (id != 1000) {
              if (id == 1001) {
                SceneState resumed;
                // Coming from GAME_END, resume goes to GAME_INIT, which passes straight on to
                // GAME_START on the next frame.
                if (previousState == SceneState.GAME_END) {
                  resumed = SceneState.GAME_INIT;
                } else {
                  // The snapshot is cleared before play resumes.
                  drawScreen(snapshot, 0);
                  resumed = previousState;
                }
                state = resumed;
              }
            } else {
              // The logo scene that EVT_LOGO creates reads nextScene once as a LogoState ordinal:
              // 4 is LOGO_MENU, so reordering LogoState changes where this lands.
              GameEvents scheduler = GameView.events;
              scheduler.nextScene = 4;
              scheduler.post(GameEvents.Event.EVT_LOGO);
            }
            // Any handled id closes dialog 0 and frees the pending slot, even an id that is
            // neither 1000 nor 1001.
            game.activity.removeDialog(0);
            game.input.buttons[5].pressed = false;
            game.spriteManager.running = false;
          }
          return true;
        }
      case GAME_END:
        {
          // GAME_END waits 1000 ms over the frozen snapshot. It then posts the dialog to the UI
          // thread and moves to GAME_PAUSE with previousState set to GAME_END.
          painter.canvas.drawBitmap(snapshot.bitmap, 0.0F, 0.0F, painter.paint);
          int current = timer;
          if (current >= 1000) {
            fading = false;
            timer = 0;
            game.activity.runOnUiThread(new ShowDialogRunnable(this));
            // previousState is set by hand because the new state is stored after the switch rather
            // than through changeState.
            previousState = state;
            next = SceneState.GAME_PAUSE;
            break;
          }
          timer = current + GameEvents.delta;
          return true;
        }
      case GAME_NETRESULT:
        {
          painter.setColor(-16777216);
          painter.fillRect(0, 0, Screen.width, Screen.height);
          if (fading) {
            // The snapshot fades out over 1000 ms; at timer 500, for example, alpha is 255 − 127 =
            // 128. Timer is at most 1000 when drawn, because the fade stops on the first frame
            // after it passes 1000, so alpha stays between 0 and 255.
            painter.setAlpha(255 - timer * 255 / 1000);
            painter.canvas.drawBitmap(snapshot.bitmap, 0.0F, 0.0F, painter.paint);
            timer += GameEvents.delta;
            if (timer > 1000) {
              painter.setAlpha(255);
              fading = false;
              timer = 0;
              // The rank view is requested once, at the end of the fade; afterwards this state
              // only waits for the board to report FIELD_RESTART.
              showResult();
            }
            return true;
          }
          // FIELD_RESTART is set by Board.restart or initGame; seeing it here starts a new round
          // through GAME_INIT.
          if (board.state == FieldState.FIELD_RESTART) {
            changeState(SceneState.GAME_INIT);
            fading = true;
            timer = 0;
            return true;
          }
          return true;
        }
      case GAME_RESULT:
        {
          painter.canvas.drawBitmap(snapshot.bitmap, 0.0F, 0.0F, painter.paint);
          if (fading) {
            painter.setColor(-1728053248);
            // The box grows over 2000 ms. When easeInt reaches its full targets, the box sits at
            // centerY − 350 with height 300, the same as the static box drawn afterwards.
            painter.fillRoundRect(Screen.centerX - 150, game.tween.easeInt(timer, 2000, Screen.centerY - 50) - 300, 300,
                game.tween.easeInt(timer, 2000, 300), 50.0F, 50.0F, Paint.Style.FILL);
            painter.setAlpha(255);
            timer += GameEvents.delta;
            if (timer > 2000) {
              // The final score is taken from the counter's target, not from the animated value
              // shown on screen.
              finalScore = scoreCounter.target;
              fading = false;
              timer = 0;
              painter.setAlpha(255);
            }
            return true;
          }
          painter.setColor(-1728053248);
          painter.fillRoundRect(Screen.centerX - 150, Screen.centerY - 350, 300, 300, 50.0F, 50.0F, Paint.Style.FILL);
          painter.setColor(-1);
          painter.setTextSize(40.0F, 1.0F);
          painter.drawText(game.context.getString(R.string.selrolio_result), Screen.centerX, Screen.centerY - 350, 1);
          painter.setTextSize(30.0F, 1.0F);
          painter.drawText("Start Time", Screen.centerX, Screen.centerY - 300, 1);
          painter.drawText(startTimeText, Screen.centerX, Screen.centerY - 270, 1);
          painter.drawText("End Time", Screen.centerX, Screen.centerY - 230, 1);
          painter.drawText(endTimeText, Screen.centerX, Screen.centerY - 200, 1);
          // Elapsed milliseconds are shown as seconds; for example, 42500 becomes "42.5 SEC".
          String timeText = game.context.getString(R.string.selrolio_time) + " : " + elapsedTime / 1000.0F
              + " SEC";
          painter.drawText(timeText, Screen.centerX, Screen.centerY - 150, 1);
          painter.setTextSize(20.0F, 1.0F);
          painter.drawText(game.context.getString(R.string.selrolio_end_info), Screen.centerX,
              Screen.centerY + 140 - 200, 9);
          if (game.input.buttons[0].pressed) {
            game.record.rank = level;
            // The clamp keeps the int cast and the subtraction below in range. Faster clears give
            // larger records: 42500 ms is stored as 957499.
            if (elapsedTime > 999999L) {
              elapsedTime = 999999L;
            }
            game.record.elapsed = 999999 - (int) elapsedTime;
            state = SceneState.GAME_NETRESULT;
            sceneChanged = true;
            fading = true;
            timer = 0;
            return true;
          }
          return true;
        }
      default:
        // States without a case of their own, such as GAME_CUTIN, do nothing here.
        return true;
    }
    state = next;
    return true;
  }

  @Override
  public void onResume() {
    game.sound.resume();
    game.sound.playMusic();
  }

  void showResult() {
    // The rank view is attached on the UI thread, where Android requires view changes to be made.
    game.activity.runOnUiThread(new RankViewAttachRunnable(this));
  }

  /**
   * Settings are loaded before the Board is built, because its constructor reads settings.quality.
   * The numbered bitmaps are rendered before it as well, because initLayout reads blockBitmaps[0].
   */
  public void setup() {
    stage = 0;
    state = SceneState.GAME_LOGO;
    fading = true;
    game.storage.open();
    game.storage.load(game.settings);
    game.storage.close();
    level = 0;
    clearedLevels = 0;
    finalScore = 0;
    countdown = new CountdownTimer(0, 1);
    scoreCounter = new ScoreCounter(Screen.width - 50, 10);
    extraData = new ExtraData();
    blockImage = painter.loadImage(R.drawable.selrolio_block, game.imageLoader);
    // Each pass points the canvas at a new bitmap named "item_" plus its index, copies the block
    // picture into it and writes the label. The index is incremented before drawing, so bitmap 0
    // shows "1" and bitmap 63 shows "64".
    int index = 0;
    while (index < blockBitmaps.length) {
      blockBitmaps[index] = painter.createImage(blockImage.width, blockImage.height, "item_" + index, game.imageLoader);
      painter.getCanvas().setBitmap(blockBitmaps[index].bitmap);
      painter.drawImage(blockImage, 0, 0, 0);
      // The text size is half the picture width minus 3; an 88-pixel-wide picture gives 41.
      painter.setTextSize(blockImage.width / 2 - 3, 1.0F);
      painter.setColor(-16777216);
      index++;
      // dark shadow first, then the white number on top
      painter.drawText("" + index, blockImage.width / 2 + 1, blockImage.height / 2 + 1, 5);
      painter.setTextSize(blockImage.width / 2 - 3, 1.0F);
      painter.setColor(-1);
      painter.drawText("" + index, blockImage.width / 2, blockImage.height / 2, 5);
    }
    // The canvas goes back to the main bitmap so that later drawing reaches the screen buffer, not
    // the last block image.
    painter.getCanvas().setBitmap(painter.bitmap);
    digit0Image = painter.createSpritePair();
    digit0Image.data = painter.loadSpriteData(R.raw.selrolio_num0, game.rawLoader);
    digit0Image.image = painter.loadImage(R.drawable.selrolio_num0, game.imageLoader);
    digit1Image = painter.createSpritePair();
    digit1Image.data = painter.loadSpriteData(R.raw.selrolio_num1, game.rawLoader);
    digit1Image.image = painter.loadImage(R.drawable.selrolio_num1, game.imageLoader);
    scoreImage = painter.createSpritePair();
    scoreImage.data = painter.loadSpriteData(R.raw.selrolio_score, game.rawLoader);
    scoreImage.image = painter.loadImage(R.drawable.selrolio_score, game.imageLoader);
    board = new Board();
    int requestedState = GameView.events.nextScene;
    // A scene number posted through GameEvents replaces the logo start state, with the fade reset.
    // It is cleared here so that it is used only once.
    if (requestedState != 0) {
      fading = true;
      timer = 0;
      setStateByOrdinal(requestedState);
      GameView.events.nextScene = 0;
    }
    // Sprite 10 is linked to a second image, which onSpriteTouch shows while the sprite is held.
    game.spriteManager.setSpriteWithLink(10, 100, 1, 0, 0, 1, painter.loadImage(R.drawable.selrolio_exit_up, game.imageLoader),
        painter.loadImage(R.drawable.selrolio_exit_dn, game.imageLoader));
    // Sprites 20 to 23 are text labels, all created at the same centre position.
    game.spriteManager.drawText(game, 20, game.context.getString(R.string.selrolio_shop), 40, -1, -16777216,
        Screen.centerX, 400, 5);
    game.spriteManager.drawText(game, 21, game.context.getString(R.string.selrolio_maxmp), 40, -1, -16777216,
        Screen.centerX, 400, 5);
    game.spriteManager.drawText(game, 22, game.context.getString(R.string.selrolio_reload), 40, -1, -16777216,
        Screen.centerX, 400, 5);
    game.spriteManager.drawText(game, 23, game.context.getString(R.string.selrolio_back), 40, -1, -16777216,
        Screen.centerX, 400, 5);
  }

  void hideRankView() {
    if (rankView == null) {
      return;
    }
    game.activity.runOnUiThread(new RankViewDetachRunnable(this));
  }

  /**
   * Resets every per-round counter and sets the next level. It clears the effect lists before
   * resetBlocks queues the new falling blocks, because clearing afterwards would drop them.
   * FIELD_RESTART makes the board wait for those blocks before starting the clock.
   */
  public void initGame() {
    // startTime is set for real only when the board leaves FIELD_RESTART.
    startTime = 0L;
    countdown.reset(0, 1);
    cutinTime = 0;
    hitCount = 0;
    nextTarget = 0;
    missCount = 0;
    rateText = "0.0";
    rate = 1.0F;
    bonusCount = 0;
    remainSeconds = 60;
    drawCount = 0;
    round = 1;
    firstFrame = true;
    spawnInterval = 2000;
    speed = 3.0F;
    finalScore = 0;
    lineCount = 5;
    spawnCount = 5;
    spawnLimit = 10;
    limitTime = 5000;
    comboCount = 0;
    bonusScore = 0;
    startDelay = 1000;
    nextLevel();
    cursor.reset();
    Sprite pointer = cursor;
    pointer.width = 114.0F;
    pointer.height = 50.0F;
    pointer.type = 0;
    pointer.setPosition(fieldWidth / 2, fieldHeight / 2);
    sprites.clear();
    board.fadeEffects.clear();
    board.fallingBlocks.clear();
    board.popups.clear();
    lib.game.engine.Sprite[] items = game.spriteManager.sprites;
    // The countdown takes the position of sprite slot 0.
    countdown.setPosition(items[0].posX, items[0].posY);
    scoreCounter.reset();
    board.resetBlocks();
    board.state = FieldState.FIELD_RESTART;
  }

  /**
   * The first call moves level from 0 to 1 without counting a clear; each later call adds one to
   * both, so level 3 means clearedLevels is 2.
   */
  void nextLevel() {
    level++;
    if (level > 1) {
      clearedLevels++;
    }
  }

  class ExtraData {}

  /**
   * Counts the displayed score up toward target. digits holds the decimal digits of shown, least
   * significant first, in seven slots, so values up to 9,999,999 fit.
   */
  class ScoreCounter {
    int work;
    int shown;
    int[] digits = {0, 0, 0, 0, 0, 0, 0};
    int digitCount = 0;
    int divisor = 0;
    int target = 0;
    int highlightTime = 0;
    int y = 0;
    int x;

    public ScoreCounter(int x, int y) {
      this.x = x;
      this.y = y;
    }

    void reset() {
      highlightTime = 0;
      divisor = 0;
      digitCount = 0;
      target = 0;
      shown = 0;
      digits[0] = 0;
      work = 0;
      addScore(0);
    }

    /**
     * Adds to target and starts a 1000 ms highlight when target and shown differ, then rebuilds
     * digits from shown, so the display changes only as draw advances it. For shown 345, the loop
     * leaves digitCount 3 and divisor 100, giving digits 5, 4, 3; for shown 0, one digit, 0.
     */
    void addScore(int points) {
      target += points;
      highlightTime = target != shown ? 1000 : 0;
      digitCount = 1;
      divisor = 1;
      work = shown;
      while (work > 0) {
        work = work / 10;
        if (work < 1) {
          break;
        }
        digitCount++;
        divisor *= 10;
      }
      work = shown;
      for (int index = digitCount - 1; index >= 0; index--) {
        digits[index] = work / divisor;
        work = work % divisor;
        divisor = divisor / 10;
      }
    }

    void draw(Painter g) {
      int goal = target;
      int current = shown;
      int index = 0;
      if (goal != current) {
        // Below target − 500 the value climbs by the full frame delta; in the last 500 points it
        // climbs by delta/15, which is 0 for deltas under 15.
        goal -= 500;
        int step;
        if (current < goal) {
          step = GameEvents.delta;
        } else {
          step = GameEvents.delta / 15;
        }
        shown = current + step;
        highlightTime = highlightTime - GameEvents.delta;
        // It snaps to target once it reaches it or once the highlight time runs out, so the count
        // ends no later than 1000 ms after addScore.
        if (shown >= target || highlightTime < 1) {
          highlightTime = 0;
          shown = target;
        }
        digitCount = 1;
        divisor = 1;
        work = shown;
        while (work > 0) {
          work = work / 10;
          if (work < 1) {
            break;
          }
          digitCount++;
          divisor *= 10;
        }
        work = shown;
        for (int digit = digitCount - 1; digit >= 0; digit--) {
          digits[digit] = work / divisor;
          work = work % divisor;
          divisor = divisor / 10;
        }
      }
      // Digits are drawn from x leftwards, 36 px apart, with the units digit at x.
      int drawX = x;
      for (; index < digitCount; index++) {
        g.drawFrame(GameScene.this.digit0Image, 0, digits[index], drawX, y);
        drawX -= 36;
      }
    }
  }

  class CountdownTimer extends Timer {
    int elapsed = 0;
    int duration;
    int step;

    public CountdownTimer(int kind, int remaining) {
      super();
      this.kind = kind;
      this.remaining = remaining;
      used = 0;
      duration = 3000;
      step = 0;
    }

    /**
     * Sets the same values as the constructor, so initGame can reuse one timer object between
     * rounds.
     */
    public void reset(int kind, int remaining) {
      this.kind = kind;
      this.remaining = remaining;
      used = 0;
      duration = 3000;
      step = 0;
    }
  }

  abstract class Timer {
    int x;
    int y;
    int kind = 0;
    int remaining = 0;
    int used = 0;

    public Timer() {}

    /**
     * Only the first call takes effect until used is cleared; for example, remaining goes from 1
     * to 0 and later calls leave it at 0.
     */
    public void use(int amount) {
      if (used == 0) {
        remaining -= amount;
        used = 1;
      }
    }

    public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
    }
  }

  /**
   * Ordinals matter: setStateByOrdinal and GameEvents.nextScene select states by number, so
   * reordering these constants changes which state a stored number selects.
   */
  public enum SceneState {
    APP_INIT,
    GAME_LOGO,
    GAME_INIT,
    GAME_START,
    GAME_CUTIN,
    GAME_START2,
    GAME_TITLE,
    GAME_PAUSE,
    GAME_MAIN,
    GAME_CLEAR,
    GAME_RESULT,
    GAME_NETRESULT,
    GAME_END,
    GAME_MAX
  }

  /**
   * Holds the grid as a flat array indexed columns * row + col, where a null cell is empty. It
   * also holds three effect lists that GameScene.update steps each frame.
   */
  public class Board {
    int[] colMarks;
    Calendar clock;
    int firstCol;
    int firstRow;
    int columns;
    Block[] blocks;
    int fieldRight;
    int fieldBottom;
    int deleteCount;
    int dropCount;
    int[] rowMarks;
    public boolean running = true;
    /**
     * Index of the block just taken, or −1 when none.
     */
    public int selectedIndex = -1;
    public int targetIndex = -1;
    public ArrayList<Effect> fadeEffects = new ArrayList<>();
    public ArrayList<Effect> fallingBlocks = new ArrayList<>();
    public ArrayList<Effect> popups = new ArrayList<>();
    BitmapHolder[] bitmaps = new BitmapHolder[2];
    int rows = 0;
    int fieldLeft = 0;
    /**
     * The play area spans the full width and starts 180 px down; areaBottom is set 180 below
     * Screen.width, so the area is a square Screen.width on a side.
     */
    int fieldTop = 180;
    int areaRight;
    int areaBottom;
    int cellWidth;
    int cellHeight;
    float blockScale;
    int nextNumber;
    int bestScore;
    int groupCount;
    int dropOffset;
    int speedLevel;
    boolean paused;
    FieldState state;

    /**
     * initLayout(5, 5) replaces the 88-pixel cell size with one derived from the screen. The
     * background, checkerboard and bottom panel are rendered once into bitmaps[1], so draw only
     * copies that image.
     */
    public Board() {
      areaRight = Screen.width;
      this.areaBottom = areaRight + 180;
      cellWidth = 88;
      cellHeight = 88;
      blockScale = 1.0F;
      nextNumber = 0;
      bestScore = 0;
      groupCount = 0;
      dropOffset = 0;
      speedLevel = 1;
      paused = false;
      initLayout(5, 5);
      bitmaps[0] = painter.loadImage(R.drawable.selrolio_gamebg, game.imageLoader);
      bitmaps[1] = painter.createImage(bitmaps[0].width, bitmaps[0].height, "bg_buffer", game.imageLoader);
      painter.getCanvas().setBitmap(bitmaps[1].bitmap);
      painter.drawImage(bitmaps[0], 0, 0, 0);
      for (int row = 0; row < 5; row++) {
        // Starting the shade at row % 2 and adding one per column gives each cell the parity of
        // row + col; for example, row 1, column 0 gets the second colour.
        int shade = row % 2;
        for (int col = 0; col < 5; col++) {
          // checkerboard of light and dark cells
          if (shade % 2 == 0) {
            painter.setColor(1157627903);
          } else {
            painter.setColor(1140850688);
          }
          painter.fillRect(fieldLeft + cellWidth * col, fieldTop + cellHeight * row, cellWidth, cellHeight);
          shade++;
        }
      }
      painter.setColor(-2013265920);
      int bottom = this.areaBottom;
      // The bottom panel starts 5 px below the play area and stops 5 px above the screen bottom.
      painter.fillRect(0, bottom + 5, Screen.width, Screen.height - (bottom + 10));
      painter.setAlpha(255);
      painter.getCanvas().setBitmap(painter.bitmap);
      if (game.sound.enabled) {
        int top = this.areaBottom;
        // Sprite 30 sits at the right edge and sprite 31 at the left, both centred vertically in
        // the bottom panel; each icon matches the current sound or quality setting.
        game.spriteManager.setSprite(30, Screen.width - 5, top + 5 + (Screen.height - (top + 10)) / 2, 0, 0, 6,
            painter.loadImage(R.drawable.sound_on, game.imageLoader));
      } else {
        int top = this.areaBottom;
        game.spriteManager.setSprite(30, Screen.width - 5, top + 5 + (Screen.height - (top + 10)) / 2, 0, 0, 6,
            painter.loadImage(R.drawable.sound_off, game.imageLoader));
      }
      if (game.settings.quality == 0) {
        int top = this.areaBottom;
        game.spriteManager.setSprite(31, 5, top + 5 + (Screen.height - (top + 10)) / 2, 0, 0, 4,
            painter.loadImage(R.drawable.high, game.imageLoader));
      } else {
        int top = this.areaBottom;
        game.spriteManager.setSprite(31, 5, top + 5 + (Screen.height - (top + 10)) / 2, 0, 0, 4,
            painter.loadImage(R.drawable.low, game.imageLoader));
      }
      speedLevel = 10;
      // initLayout left the state at FIELD_RESTART; the constructor ends in FIELD_WAIT until
      // initGame sets FIELD_RESTART again.
      state = FieldState.FIELD_WAIT;
    }

    private void release() {
      for (int index = 0; index < blocks.length; index++) {
        blocks[index] = null;
      }
      blocks = null;
      fadeEffects.clear();
      fadeEffects = null;
      fallingBlocks.clear();
      fallingBlocks = null;
      popups.clear();
      popups = null;
      bitmaps = null;
      rowMarks = null;
      colMarks = null;
      clock = null;
    }

    final void restart() {
      GameScene.this.initGame();
      // initGame leaves nextNumber as it is, so it is zeroed here to make the block numbered 0,
      // labelled "1", the next one to take.
      nextNumber = 0;
      state = FieldState.FIELD_RESTART;
    }

    int countBlocks() {
      int count = 0;
      for (int index = 0; index < blocks.length; index++) {
        if (blocks[index] != null) {
          count++;
        }
      }
      return count;
    }

    public void spawnBlock(int index, int number) {
      int baseX = fieldLeft + cellWidth / 2;
      int baseY = fieldTop + cellHeight / 2;
      // The cell's centre is computed from its index; for example, index 7 with 5 columns is
      // column 2, row 1, so x = fieldLeft + cellWidth/2 + 2·cellWidth.
      blocks[index] = new Block(index, baseX + cellWidth * (index % columns), baseY + cellHeight * (index / columns));
      blocks[index].width = cellWidth;
      blocks[index].height = cellHeight;
      blocks[index].setNumber(number);
    }

    void draw(Painter g) {
      g.drawImage(bitmaps[1], 0, 0, 0);
      clock = Calendar.getInstance();
      // Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND. They are not
      // zero-padded, so 9:05:03 shows as "9 : 5 : 3".
      int hour = clock.get(11);
      int minute = clock.get(12);
      int second = clock.get(13);
      GameScene.this.currentTimeText = hour + " : " + minute + " : " + second;
      g.setTextSize(50.0F, 1.0F);
      g.setColor(-16777216);
      String text = "TIME " + GameScene.this.currentTimeText;
      g.drawText(text, Screen.centerX, fieldTop / 2 + 20, 5);
      // groupBlocks narrows firstRow and firstCol to the smallest row and column holding a
      // status-1 block, so the loops start there. If no such block exists, both stay at 255 and
      // nothing is drawn.
      for (int row = firstRow; row < rows; row++) {
        for (int col = firstCol; col < columns; col++) {
          int cell = columns * row + col;
          if (blocks[cell] != null) {
            blocks[cell].render(g);
          }
        }
      }
    }

    /**
     * Removes the blocks given by target, or only status-4 blocks when target is null, each with a
     * 500 ms fade. rowMarks[col] ends as the lowest row removed in that column. colMarks starts at
     * −1, so colMarks[1] + 1 is the number of columns that are fully empty or removed, and
     * colMarks[0] is the rightmost such column; for example, two such columns leave colMarks[1] at
     * 1.
     */
    public void markColumns(Block target) {
      for (int index = 0; index < rowMarks.length; index++) {
        rowMarks[index] = -1;
        colMarks[index] = -1;
      }
      for (int col = 0; col < columns; col++) {
        int count = 0;
        for (int row = 0; row < rows; row++) {
          int cell = columns * row + col;
          if (target != null && blocks[cell] != null && blocks[cell].status == 1 && blocks[cell].group == target.group) {
            removeBlock(cell, 500);
            count++;
            rowMarks[col] = row;
            if (count >= rows) {
              colMarks[1]++;
              if (colMarks[0] < col) {
                colMarks[0] = col;
              }
            }
          } else if (blocks[cell] != null && blocks[cell].status == 4) {
            removeBlock(cell, 500);
            count++;
            rowMarks[col] = row;
            if (count >= rows) {
              colMarks[1]++;
              if (colMarks[0] < col) {
                colMarks[0] = col;
              }
            }
          } else if (blocks[cell] == null) {
            count++;
            if (count >= rows) {
              colMarks[1]++;
              if (colMarks[0] < col) {
                colMarks[0] = col;
              }
            }
          }
        }
      }
    }

    public void addPopup(String text, int x, int y, int delay, int lifeTime, int frame) {
      popups.add(new ScorePopup(text, x, y, delay, lifeTime, frame));
    }

    /**
     * Scans row by row and gives linked status-1 blocks the same group id; prevNumber holds the
     * left neighbour's number, or 255 after a gap. With a target, equal numbers join; with a null
     * target, any live left or upper neighbour joins and row 0 is all group 0. The method returns
     * how many live blocks share the target's group, or 0 for a null target, and stores the
     * highest id in groupCount.
     */
    public int groupBlocks(Block target) {
      firstCol = 255;
      firstRow = 255;
      int index = 0;
      int groupId = -1;
      for (int row = 0; row < rows; row++) {
        int col = 0;
        int prevNumber = 255;
        while (col < columns) {
          int cell = columns * row + col;
          check: {
            if (blocks[cell] != null && blocks[cell].status == 1) {
              firstRow = Math.min(firstRow, row);
              firstCol = Math.min(firstCol, col);
              if (row != 0) {
                int above = cell - columns;
                if (blocks[above] != null && blocks[above].status == 1
                    && (target == null || blocks[cell].number == blocks[above].number)) {
                  // When the upper block matches and the cell does not continue a run from the
                  // left, the cell just takes the upper group.
                  if (blocks[cell].number != prevNumber && (target != null || prevNumber == 255)) {
                    blocks[cell].group = blocks[above].group;
                    prevNumber = blocks[cell].number;
                    break check;
                  }
                  // joins the left and upper groups into the lower id
                  int left = cell - 1;
                  int min = Math.min(blocks[left].group, blocks[above].group);
                  int max = Math.max(blocks[left].group, blocks[above].group);
                  for (int other = 0; other < cell; other++) {
                    if (blocks[other] != null && blocks[other].group == max) {
                      blocks[other].group = min;
                    }
                  }
                  blocks[cell].group = min;
                }
              }
              // After a merge this test always holds, so the cell takes the left neighbour's
              // group, which is now the merged lower id.
              if (blocks[cell].number == prevNumber || target == null && prevNumber != 255) {
                blocks[cell].group = blocks[cell - 1].group;
              } else {
                groupId++;
                blocks[cell].group = groupId;
                // With a null target, id 0 is kept for row 0, so a later row that would start at 0
                // moves to 1.
                if (target == null) {
                  if (row == 0) {
                    blocks[cell].group = 0;
                  } else if (blocks[cell].group == 0) {
                    blocks[cell].group++;
                    groupId++;
                  }
                }
                prevNumber = blocks[cell].number;
              }
            } else {
              prevNumber = 255;
            }
          }
          col++;
        }
      }
      int count;
      if (target != null) {
        count = 0;
        for (; index < blocks.length; index++) {
          if (blocks[index] != null && blocks[index].status == 1 && blocks[index].group == target.group) {
            count++;
          }
        }
      } else {
        count = 0;
      }
      groupCount = groupId;
      return count;
    }

    /**
     * Numbers 0 to n−1 are handed out by random picks without repeats, one per cell in reading
     * order. Each falling block is delayed 100 ms per row of 5, so cell 12 (row 2) waits 200 ms.
     * No Block exists until its FallingBlock finishes and calls spawnBlock.
     */
    public void resetBlocks() {
      int baseX = fieldLeft + cellWidth / 2;
      int baseY = fieldTop + cellHeight / 2;
      ArrayList<Integer> numbers = new ArrayList<>();
      for (int index = 0; index < blocks.length; index++) {
        blocks[index] = null;
        numbers.add(Integer.valueOf(index));
      }
      int order = 0;
      // every cell gets a random remaining number and drops in row by row
      while (numbers.size() > 0) {
        int pick = Screen.random.nextInt(numbers.size());
        fallingBlocks.add(new FallingBlock(numbers.get(pick).intValue(), cellWidth * (order % columns) + baseX,
            cellHeight * (order / columns) + baseY, order / 5 * 100, 500));
        numbers.remove(pick);
        order++;
      }
      for (int index = 0; index < rowMarks.length; index++) {
        rowMarks[index] = -1;
        colMarks[index] = -1;
      }
      firstCol = 0;
      firstRow = 0;
    }

    /**
     * blocks[index] must be non-null. Removals are counted only during the three check states:
     * into dropCount for FIELD_CHK_DROP and into deleteCount otherwise.
     */
    public void removeBlock(int index, int duration) {
      FieldState current = state;
      if (current == FieldState.FIELD_CHK_DELETE || current == FieldState.FIELD_CHK_CHG
          || current == FieldState.FIELD_CHK_DROP) {
        if (state != FieldState.FIELD_CHK_DROP) {
          deleteCount++;
        } else {
          dropCount++;
        }
      }
      // The fade uses the removed block's own numbered bitmap and position; the cell is emptied
      // right away.
      fadeEffects.add(new BlockFade(GameScene.this.blockBitmaps[blocks[index].number], blocks[index].x, blocks[index].y,
          duration));
      blocks[index] = null;
    }

    public int cellIndex(int x, int y) {
      // This reverses spawnBlock's centre formula with integer division. With fieldLeft 0,
      // fieldTop 180 and 96-pixel cells, the point (240, 324) gives 2 + 1·5 = 7.
      return (x - fieldLeft) / cellWidth + (y - fieldTop) / cellHeight * columns;
    }

    /**
     * Called once per playing frame. A tap moves the board to FIELD_CHK_DROP, then to
     * FIELD_ADDLINE, to FIELD_WAIT once no block is falling, and back to FIELD_PLAYING.
     * FIELD_PLAYING itself is handled by the default case.
     */
    public void advanceState() {
      FieldState next;
      switch (state) {
        case FIELD_WAIT:
          {
            if (fallingBlocks.size() > 0) {
              return;
            }
            // This is called for its side effect of updating firstRow and firstCol, which draw
            // uses.
            groupBlocks(blocks[blocks.length - 1]);
            // Game over needs an empty grid and also no running fade, so the last block finishes
            // shrinking before the clock stops.
            if (countBlocks() == 0) {
              if (fallingBlocks.size() <= 0 && GameScene.this.board.fadeEffects.size() <= 0) {
                GameScene.this.elapsedTime = System.currentTimeMillis() - GameScene.this.startTime;
                GameScene.this.endTimeText = GameScene.this.currentTimeText;
                next = FieldState.FIELD_GAMEOVER;
                break;
              }
              return;
            }
            next = FieldState.FIELD_PLAYING;
            break;
          }
        case FIELD_CHK_DELETE:
          {
            int size = groupBlocks(blocks[selectedIndex]);
            if (size >= 2) {
              game.sound.play(R.raw.common_select);
              float groupSize = size;
              // Points grow with the square of the group size: 5s² + s, so 3 blocks give 48.
              int points = (int) (5.0F * groupSize * groupSize + groupSize);
              Board field = GameScene.this.board;
              if (points > field.bestScore) {
                field.bestScore = points;
                if (points > game.settings.bestScore) {
                  game.settings.bestScore = points;
                }
              }
              String text = "" + points;
              addPopup(text, (int) blocks[selectedIndex].x, (int) blocks[selectedIndex].y - cellHeight, 0, 1000, 0);
              markColumns(blocks[selectedIndex]);
              GameScene.this.scoreCounter.addScore(points);
            }
            selectedIndex = -1;
            next = FieldState.FIELD_CHK_DROP;
            break;
          }
        case FIELD_CHK_DROP:
          next = FieldState.FIELD_ADDLINE;
          break;
        case FIELD_ADDLINE:
          if (fallingBlocks.size() > 0) {
            return;
          }
          next = FieldState.FIELD_WAIT;
          break;
        // The clock starts only after every block has dropped in, so the drop-in animation is not
        // timed.
        case FIELD_RESTART:
          {
            if (fallingBlocks.size() > 0) {
              return;
            }
            GameScene.this.startTime = System.currentTimeMillis();
            GameScene.this.startTimeText = GameScene.this.currentTimeText;
            next = FieldState.FIELD_PLAYING;
            break;
          }
        default:
          return;
      }
      state = next;
    }

    /**
     * Ignored while the board is dropping in. Edges of neighbouring blocks overlap in hitTest, so
     * a boundary point can hit two blocks, but only the one holding nextNumber is taken.
     */
    public void onTouch(int x, int y) {
      if (state == FieldState.FIELD_RESTART) {
        return;
      }
      selectedIndex = -1;
      running = false;
      for (int index = 0; index < blocks.length; index++) {
        if (blocks[index] != null && blocks[index].hitTest(x, y, 1.0F, 1.0F)) {
          // only the next number in sequence can be taken
          if (nextNumber == blocks[index].number) {
            nextNumber++;
            selectedIndex = index;
            // Status 4 marks the block for markColumns(null), which removes it with a fade.
            blocks[index].status = 4;
            targetIndex = -1;
            markColumns((Block) null);
            game.sound.play(R.raw.common_ok);
            break;
          }
        }
      }
      if (selectedIndex < 0) {
        return;
      }
      selectedIndex = -1;
      state = FieldState.FIELD_CHK_DROP;
    }

    /**
     * Cells are sized to fill the area, and any remainder is split as padding on both sides; for
     * example, width 482 with 5 columns gives cellWidth 96, remainder 2 and fieldLeft 1.
     * blockScale fits the block image into a cell but is capped at 1, so images are never
     * enlarged.
     */
    public void initLayout(int columns, int rows) {
      this.columns = columns;
      this.rows = rows;
      blocks = null;
      int right = this.areaRight;
      int left = fieldLeft;
      cellWidth = (right - left) / columns;
      cellHeight = (this.areaBottom - fieldTop) / rows;
      int padX = (right - left) % cellWidth / 2;
      if (padX > 0) {
        fieldLeft = left + padX;
      }
      fieldRight = fieldLeft + cellWidth * this.columns;
      int bottom = this.areaBottom;
      int top = fieldTop;
      int padY = (bottom - top) % cellHeight / 2;
      if (padY > 0) {
        fieldTop = top + padY;
      }
      fieldBottom = fieldTop + this.rows * cellHeight;
      float width = cellWidth * 1.0F;
      BitmapHolder[] images = GameScene.this.blockBitmaps;
      blockScale = Math.min(width / images[0].width, cellHeight * 1.0F / images[0].height);
      blockScale = Math.min(1.0F, blockScale);
      blocks = new Block[columns * rows];
      rowMarks = new int[this.columns];
      colMarks = new int[this.columns];
      state = FieldState.FIELD_RESTART;
    }

    /**
     * Waits delay ms, then grows from scale 0 to blockScale over duration. After that it places
     * the real Block in the cell under its centre and reports itself finished.
     */
    class FallingBlock extends Effect {
      float scale = 0.0F;
      int delay = 0;
      int number;

      public FallingBlock(int number, float x, float y, int delay, int duration) {
        super();
        this.number = number;
        this.x = x;
        this.y = y;
        this.duration = duration;
        time = 0;
        this.delay = delay;
      }

      @Override
      public boolean update(Painter g) {
        int wait = this.delay;
        if (wait > 0) {
          this.delay = wait - GameEvents.delta;
          return false;
        }
        g.drawImageScaled(GameScene.this.blockBitmaps[number], x, y, 5, scale);
        int current = this.time;
        int total = duration;
        if (current > total) {
          spawnBlock(cellIndex((int) x, (int) y), number);
          return true;
        }
        scale = game.tween.ease(current, total, blockScale);
        this.time = this.time + GameEvents.delta;
        return false;
      }
    }

    /**
     * Shrinks from blockScale toward 0 over duration, then reports itself finished so the update
     * loop drops it.
     */
    class BlockFade extends Effect {
      float scale = 1.0F;
      BitmapHolder image;

      public BlockFade(BitmapHolder image, float x, float y, int duration) {
        super();
        this.image = image;
        this.x = x;
        this.y = y;
        this.duration = duration;
        time = 0;
      }

      @Override
      public boolean update(Painter g) {
        g.drawImageScaled(image, x, y, 5, scale);
        int current = this.time;
        int total = duration;
        if (current > total) {
          return true;
        }
        float fullScale = blockScale;
        scale = fullScale - game.tween.ease(current, total, fullScale);
        this.time = this.time + GameEvents.delta;
        return false;
      }
    }

    class ScorePopup extends Effect {
      int length;
      int[] digits;
      int step;
      int lifeTime;
      int delay;

      public ScorePopup(String text, int x, int y, int delay, int lifeTime, int frame) {
        super();
        int index = 0;
        length = 0;
        this.digits = new int[]{0, 0, 0, 0, 0, 0, 0};
        step = 0;
        this.lifeTime = lifeTime;
        this.delay = delay;
        elapsed = 0;
        length = text.length();
        this.x = x;
        this.y = y;
        this.frame = frame;
        // Each character becomes a glyph index; the seven-slot array limits the text to seven
        // characters.
        for (int position = 0; position < length; position++) {
          int ch = text.charAt(position);
          // 'x' uses glyph 10, digits use their own value
          if (ch == 120) {
            this.digits[position] = 10;
          } else {
            this.digits[position] = ch - 48;
          }
        }
        step = 19;
        int right = (int) this.x;
        for (; index < length; index++) {
          // right ends at x + 19 × length; for example, x 460 with 3 characters gives 517, which
          // on a 480-wide screen reverses the run leftwards.
          right += 19;
        }
        // run leftwards when the text would leave the screen
        if (right > Screen.width) {
          step = -19;
        }
      }

      @Override
      public boolean update(Painter g) {
        int wait = this.delay;
        if (wait > 0) {
          this.delay = wait - GameEvents.delta;
          return false;
        }
        float left = x;
        int drawX = (int) left;
        // Frame 2 slides the digits sideways with easeRange. Other frames fade out and rise 10 px
        // over the first 500 ms.
        if (frame == 2) {
          int slideX = (int) (left - game.tween.easeRange(elapsed, lifeTime, 180, Screen.width));
          for (int index = 0; index < length; index++) {
            g.drawFrame(GameScene.this.scoreImage, frame, digits[index], slideX, (int) this.y);
            slideX += step;
          }
        } else {
          g.setAlpha(255 - game.tween.fade(elapsed, lifeTime, 255));
          for (int index = 0; index < length; index++) {
            g.drawFrame(GameScene.this.scoreImage, frame, digits[index], drawX,
                (int) this.y - game.tween.easeInt(elapsed, 500, 10));
            drawX += step;
          }
          g.setAlpha(255);
        }
        elapsed = elapsed + GameEvents.delta;
        // Returning true lets the caller remove the popup once lifeTime has passed.
        return elapsed >= lifeTime;
      }
    }

    /**
     * update draws one frame and returns true when the effect is finished; the loops in
     * GameScene.update remove it then.
     */
    public abstract class Effect {
      public float x;
      public float y;
      public int time;
      public int duration;
      public int elapsed;
      public int frame;
      int layer = 0;
      public int count = 1;

      public abstract boolean update(Painter g);
    }
  }

  public enum FieldState {
    FIELD_NOUSE,
    FIELD_WAIT,
    FIELD_PLAYING,
    FIELD_CHK_DELETE,
    FIELD_CHK_DELETE2,
    FIELD_CHK_CHG,
    FIELD_CHK_DROP,
    FIELD_CHK_DROP2,
    FIELD_CHK_DOWN,
    FIELD_SENDED,
    FIELD_ADDLINE_INIT,
    FIELD_ADDLINE,
    FIELD_SUB_LINE,
    FIELD_WON,
    FIELD_GAMEOVER,
    FIELD_RESTART,
    FIELD_STATUS_MAX
  }

  /**
   * status 1 means on the board and 4 means taken. scale is copied from board.blockScale at
   * construction, so GameScene.board must already be set; blocks are created only through
   * spawnBlock, after setup.
   */
  public class Block extends Sprite {
    int number;
    int index = -1;
    int group = 0;
    int offset = 0;
    float scale = GameScene.this.board.blockScale;

    public Block(int index, int x, int y) {
      super();
      this.index = index;
      this.x = x;
      this.y = y;
    }

    public void setNumber(int number) {
      this.number = number;
    }

    @Override
    public boolean update(Painter g) {
      // true means the block has been taken, so a list holding it would drop it.
      return status == 4;
    }

    @Override
    public void draw(Painter g) {}

    /**
     * Taken blocks are skipped; any other block draws its numbered bitmap at its own scale.
     */
    public void render(Painter g) {
      int current = status;
      if (current == 4) {
        return;
      }
      g.drawImageScaled(current == 2 ? GameScene.this.blockBitmaps[number] : GameScene.this.blockBitmaps[number], x, y, 5,
          scale);
    }
  }

  public class Cursor extends Sprite {
    public Cursor() {
      super();
    }

    @Override
    public boolean update(Painter g) {
      return status == 4;
    }

    /**
     * Status 1 puts the cursor back into the live state.
     */
    public void reset() {
      status = 1;
    }
  }

  public abstract class Sprite implements Cloneable {
    public float x;
    public float y;
    public float width;
    public float height;
    public int type;
    public int status = 1;
    public int life = 1;
    public int targetId = -1;
    public float speed = 2.0F;
    public int count = 0;

    public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
    }

    /**
     * Treats x and y as the box centre and tests whether two boxes overlap, edges included. For a
     * 96-wide box at x 48, a 1-wide probe at 96 gives 48 ≤ 48.5, a hit; at 97 it gives 49, a miss.
     */
    public boolean hitTest(float px, float py, float w, float h) {
      float halfWidth = width / 2.0F;
      float halfHeight = height / 2.0F;
      return MathUtil.abs(x - px) <= halfWidth + w / 2.0F && MathUtil.abs(y - py) <= halfHeight + h / 2.0F;
    }

    public abstract boolean update(Painter g);

    public void draw(Painter g) {}
  }
}
