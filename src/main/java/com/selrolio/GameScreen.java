/*
 * Runs a number-tapping puzzle on a 5x5 board of blocks labelled 1 to 25 in random order. The
 * player taps them in ascending order; each tapped block vanishes, the blocks above it fall, and
 * columns to the left of a fully emptied column slide right into it. update() drives a GameState
 * switch each frame. In GAME_START it calls Board.tick(), which advances a FieldState machine
 * (drop, then column slide, then wait), and then steps three particle lists whose animations write
 * blocks back into Board.cells when they end. The time from the end of the dealing animation to an
 * empty board is shown on a result panel and stored in game.record, while sprite clicks reach
 * update() as button 5 values.
 */
package com.selrolio;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lib.game.engine.BitmapHolder;
import lib.game.engine.GameCallback;
import lib.game.engine.MathUtil;
import lib.game.engine.Painter;
import lib.game.engine.Screen;
import lib.game.engine.Sprite;
import lib.game.engine.input.ButtonState;
import lib.game.engine.sprite.SpritePair;

public class GameScreen extends BaseScene {

    /**
     * Returns the screen to the start of a round: clears counters, re-arms the cut-in timer,
     * empties every particle list and deals a fresh board. It leaves fieldState at FIELD_RESTART,
     * so Board.tick() starts the clock only after the dealing animation ends. nextNumber is not
     * touched here; Board.restart() resets it.
     */
    public void resetGame() {
        startTime = 0L;

        // reset(0, 1) sets triggered back to 0, which is what lets the button-0 cut-in in
        // GAME_START fire again, since TimerBase.consume() acts once per reset.
        cutinTimer.reset(0, 1);

        cutinCounter = 0;

        chainCount = 0;
        nextLevelPoints = 0;
        lastGain = 0;
        timeText = "0.0";
        scale = 1.0f;
        lastValue = 0;
        timeLimitSec = 60;
        lineCount = 0;

        phase = 1;

        isRunning = true;

        resultDelay = 2000;
        speedMultiplier = 3f;
        lastScore = 0;
        maxLines = 5;
        initialLines = 5;
        dropSpeed = 10;
        timeLimit = 5000;
        pendingLines = 0;
        comboCount = 0;

        // GAME_LOGO copies this into fadeTick right after calling resetGame(), so it has to be set
        // here before that read.
        fadeDuration = 1000;

        // upCount rises on every reset, but level only from the second reset on, so after the
        // first round starts upCount is 1 and level is still 0.
        levelUp();

        cursor.activate();
        cursor.width = 114.0f;
        cursor.height = 50.0f;
        cursor.kind = 0;
        cursor.setPosition(screenWidth / 2, screenHeight / 2);

        // The lists are emptied before board.fill(), which queues the new board's BlockAppear
        // particles into movingBlocks; clearing them afterwards would throw away the blocks just
        // dealt.
        actors.clear();
        board.fadingBlocks.clear();
        board.movingBlocks.clear();
        board.popups.clear();

        cutinTimer.setAnchor(game.spriteManager.sprites[0].posX, game.spriteManager.sprites[0].posY);

        // resetScore() ends with add(0), which rebuilds the digits so the display shows a single
        // 0.
        scoreDisplay.resetScore();
        board.fill();

        // FIELD_RESTART also makes Board.touch() ignore taps until tick() sees movingBlocks empty
        // and starts the clock.
        board.fieldState = FieldState.FIELD_RESTART;
    }

    /**
     * Counts rounds: upCount is the number written in the modeOne overlay and stored as
     * game.record.rank when the result screen is tapped.
     */
    public void levelUp() {
        upCount++;
        if (upCount > 1) {
            level++;
        }
    }

    /**
     * States of update()'s per-frame switch; setStateByOrdinal() maps an int to these by position,
     * so reordering the constants changes which state a stored ordinal selects.
     */
    public static enum GameState
    {
        APP_INIT,
        GAME_LOGO,        // ロゴ
        GAME_INIT,        // 初期化
        GAME_START,
        GAME_CUTIN,
        GAME_START2,
        GAME_TITLE,
        GAME_PAUSE,       // 一時停止
        GAME_MAIN,
        GAME_CLEAR,
        GAME_RESULT,      // リザルト
        GAME_NETRESULT,
        GAME_END,         // 終了
        GAME_MAX          // 状態数
    };

    /**
     * Base for on-screen objects positioned by their centre (x, y) with a width and height. On the
     * board, status 1 marks a live block and 4 one the player has tapped. In GAME_START an actor
     * whose update() returns true is removed from GameScreen.actors, otherwise it is drawn.
     */
    public abstract class Actor implements Cloneable {

        public float x;

        public float y;

        public float width;

        public float height;

        public int kind;

        public int status = 1;

        public int layer = 1;

        public int targetId = -1;

        public float moveSpeed = 2.0f;

        public int counter = 0;

        public void setPosition(int x, int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Overlap test between two boxes given by centre and size: they touch when the centre
         * distance on each axis is at most the sum of the half sizes. Example: a block centred at
         * (100, 100) with width 88 and a 1x1 probe at (144, 100) gives 44 <= 44 + 0.5, a hit; a
         * probe at (145, 100) gives 45 > 44.5, a miss.
         */
        public boolean hitTest(float x, float y, float w, float h) {
            float hw = this.width / 2.0f;
            float hh = this.height / 2.0f;

            return MathUtil.abs(this.x - x) <= hw + w / 2.0f && MathUtil.abs(this.y - y) <= hh + h / 2.0f;
        }

        public abstract boolean update(Painter canvas);

        public void draw(Painter canvas) {
        }
    }

    /**
     * A numbered tile in Board.cells. colorId is the index into itemImages, so colorId 0 is drawn
     * labelled 1, and it is also the number Board.touch() compares with nextNumber. group is the
     * connected-region label written by Board.countGroup().
     */
    public class Block extends Actor
    {
        int colorId;

        int index = -1;

        int group = 0;

        int flag = 0;

        float scale;

        public Block(int i, int x, int y)
        {
            // The scale is copied once, so a block keeps the cellScale in force when it was
            // created.
            scale = board.cellScale;

            index = i;

            this.x = x;
            this.y = y;
        }

        public void setColor(int i) {
            colorId = i;
        }

        @Override
        public boolean update(Painter canvas)
        {
            return status == 4;
        }

        @Override
        public void draw(Painter canvas) {
        }

        /**
         * Tapped blocks (status 4) are not drawn; every other status is drawn the same way, at the
         * block's stored scale.
         */
        public void render(Painter canvas) {
            if (status == 4) {
                return;
            }
            if (status == 2) {
                canvas.drawImageScaled(itemImages[colorId], x, y, 5, scale);
                return;
            }

            canvas.drawImageScaled(itemImages[colorId], x, y, 5, scale);
        }
    }

    /**
     * Cursor actor; resetGame() sizes it, centres it on the fixed 800x480 screenWidth/screenHeight
     * and calls activate() to mark it live again.
     */
    public class Pointer extends Actor
    {

        public Pointer() {
        }

        @Override
        public boolean update(Painter canvas)
        {
            return status == 4;
        }

        public void activate() {
            status = 1;
        }
    }

    /**
     * Owns the grid (cells, row-major, index = row * columns + column), its pixel layout, the
     * FieldState machine and the three particle lists the screen steps each frame. Blocks leave
     * cells while they animate as particles and return through placeBlock() when the particle
     * ends.
     */
    public class Board
    {

        /**
         * Must run after GameScreen.initialize() has filled itemImages, because setGridSize()
         * reads itemImages[0] for cellScale. panelY is Screen.width + 180 and the grid starts at
         * topEdge 180, so the grid area is Screen.width tall and cells come out square, e.g. 720 /
         * 5 = 144 both ways.
         */
        public Board()
        {
            rightEdge = Screen.width;
            panelY = rightEdge + 180;
            // These values are replaced by setGridSize() below.
            cellWidth = 88;
            cellHeight = 88;
            cellScale = 1.0f;
            nextNumber = 0;
            highScore = 0;
            maxChain = 0;
            bonusCounter = 0;
            waitTicks = 1;
            animatingFlag = false;

            // Has to come before the checkerboard loop, which uses the leftEdge, topEdge and cell
            // sizes computed here.
            setGridSize(5, 5);

            backgroundImages[0] = painter.loadImage(R.drawable.selrolio_gamebg, game.imageLoader);
            // An off-screen copy of the background; the checkerboard and panel are painted into it
            // once so drawField() only has to draw one image per frame.
            backgroundImages[1] = painter.createImage(backgroundImages[0].width, backgroundImages[0].height, "bg_buffer", game.imageLoader);

            // Redirects the painter's canvas into the buffer; everything until the reset below
            // lands in backgroundImages[1].
            painter.getCanvas().setBitmap(backgroundImages[1].bitmap);
            painter.drawImage(backgroundImages[0], 0, 0, 0);

            // 市松模様の背景
            for (int y = 0; y < 5; y++) {
                // ox starts at the row's parity and advances per cell, so light and dark squares
                // alternate along rows and between rows: (0,0) is light, (1,0) dark, (0,1) dark.
                int ox = y % 2;
                for (int x = 0; x < 5; x++) {
                    if (ox % 2 == 0) {
                        painter.setColor(0x44ffffff);
                    } else {
                        painter.setColor(0x44000000);
                    }
                    painter.fillRect(this.leftEdge + (this.cellWidth * x), this.topEdge + (this.cellHeight * y), this.cellWidth, this.cellHeight);
                    ox++;
                }
            }

            painter.setColor(0x88000000);
            // Darkened strip below the grid from panelY + 5 down to 5 pixels above the screen
            // bottom; its vertical centre is where sprites 30 and 31 are placed.
            painter.fillRect(0, panelY + 5, Screen.width, Screen.height - (panelY + 10));
            painter.setAlpha(255);

            // Points the canvas back at the screen bitmap; without this every later draw would go
            // into the background buffer.
            painter.getCanvas().setBitmap(painter.bitmap);

            // Sprite 30 is the sound toggle that update() handles as button value 30; its starting
            // image matches game.sound.enabled.
            if (game.sound.enabled) {
                game.spriteManager.setSprite(30, Screen.width - 5, panelY + 5 + ((Screen.height - (panelY + 10)) / 2), 0, 0, 6, painter.loadImage(R.drawable.sound_on, game.imageLoader));
            }
            else {
                game.spriteManager.setSprite(30, Screen.width - 5, panelY + 5 + ((Screen.height - (panelY + 10)) / 2), 0, 0, 6, painter.loadImage(R.drawable.sound_off, game.imageLoader));
            }

            // Sprite 31 is the quality toggle: quality 0 shows the high image, any other value the
            // low one, matching the case 31 toggle in update().
            if (game.settings.quality == 0) {
                game.spriteManager.setSprite(31, 5, panelY + 5 + ((Screen.height - (panelY + 10)) / 2), 0, 0, 4, painter.loadImage(R.drawable.high, game.imageLoader));
            }
            else {
                game.spriteManager.setSprite(31, 5, panelY + 5 + ((Screen.height - (panelY + 10)) / 2), 0, 0, 4, painter.loadImage(R.drawable.low, game.imageLoader));
            }

            // FIELD_WAIT replaces the FIELD_RESTART that setGridSize() set; resetGame() sets
            // FIELD_RESTART again when a round is dealt.
            waitTicks = 10;
            fieldState = FieldState.FIELD_WAIT;
        }

        /**
         * Drops the grid, particle lists and buffers; release() calls it just before setting board
         * to null, and the board cannot be used afterwards.
         */
        private void destroy() {

            for (int i = 0; i < cells.length; i++) {
                cells[i] = null;
            }
            cells = null;
            fadingBlocks.clear();
            fadingBlocks = null;

            movingBlocks.clear();
            movingBlocks = null;

            popups.clear();
            popups = null;

            backgroundImages = null;
            columnTop = null;
            clearStats = null;
            clock = null;
        }

        /**
         * Apart from the constructor, the only shown place that resets nextNumber, so the next
         * round again starts at the block labelled 1. The FIELD_RESTART it leaves is also what
         * lets GAME_NETRESULT move on to GAME_INIT.
         */
        final void restart() {
            resetGame();
            nextNumber = 0;
            fieldState = FieldState.FIELD_RESTART;
        }

        /**
         * The text may hold only digits and 'x' (see TextPopup); kind selects the sprite frame set
         * and, for 2, a horizontal slide instead of a fade.
         */
        public void addPopup(String s, int x, int y, int delay, int lifetime, int kind)
        {
            popups.add(new TextPopup(s, x, y, delay, lifetime, kind));
        }

        public void addColumnDrop(int values[], float x, float y, float speed)
        {
            movingBlocks.add(new ColumnDrop(values, x, y, speed));
        }

        /**
         * Creates a fresh live block (status 1) centred in cell id, replacing whatever was in that
         * slot. Example with columns 5: id 7 is column 2, row 1, centred at leftEdge + cellWidth *
         * 2 + cellWidth / 2 and topEdge + cellHeight + cellHeight / 2.
         */
        public void placeBlock(int id, int colorId)
        {
            cells[id] = new Block(id, (leftEdge + cellWidth / 2) + cellWidth * (id % columns), (topEdge + cellHeight / 2) + cellHeight * (id / columns));
            cells[id].width = cellWidth;
            cells[id].height = cellHeight;
            cells[id].setColor(colorId);
        }

        /**
         * Turns the block at id into a shrinking BlockFadeOut particle lasting frameTime and
         * empties the slot; cells[id] must be non-null. deleteCount or dropCount change only while
         * fieldState is one of the three check states, so calls made from touch() during play
         * change neither.
         */
        public void vanishBlock(int id, int frameTime) {
            if (fieldState == FieldState.FIELD_CHK_DELETE || fieldState == FieldState.FIELD_CHK_CHG || fieldState == FieldState.FIELD_CHK_DROP) {

                if (fieldState != FieldState.FIELD_CHK_DROP) {
                    deleteCount++;
                } else {
                    dropCount++;
                }
            }
            fadingBlocks.add(new BlockFadeOut(itemImages[cells[id].colorId], cells[id].x, cells[id].y, frameTime));
            cells[id] = null;
        }

        /**
         * Same bookkeeping as vanishBlock(), but the block becomes a BlockFall particle carrying
         * its colorId, which puts it back into cells where it lands.
         */
        public void dropBlock(int i, float speed) {
            if (fieldState == FieldState.FIELD_CHK_DELETE || fieldState == FieldState.FIELD_CHK_CHG || fieldState == FieldState.FIELD_CHK_DROP) {

                if (fieldState != FieldState.FIELD_CHK_DROP) {
                    deleteCount++;
                } else {
                    dropCount++;
                }
            }
            movingBlocks.add(new BlockFall(itemImages[cells[i].colorId], cells[i].colorId, cells[i].x, cells[i].y,
                    speed));
            cells[i] = null;
        }

        /**
         * For each column with a removal, every live block from the lowest removed row up to the
         * top becomes a falling particle; blocks below that row stay where they are. Blocks are
         * queued lowest first, so each frame the lower particle steps, and may land in cells,
         * before the one above it tests for collisions. The loop leaves every columnTop entry at
         * -1.
         */
        public void dropColumns()
        {
            for (int x = 0; x < columns; x++) {
                while (columnTop[x] >= 0) {
                    int id = columnTop[x] * columns + x;
                    if (cells[id] != null && cells[id].status == 1) {
                        // This speed is the target value passed to game.tween.ease() in
                        // BlockFall.step().
                        dropBlock(id, cellHeight * 0.8f);
                    }
                    columnTop[x]--;
                }
            }
        }

        /**
         * Empties cells and queues one BlockAppear per slot: slot n gets a number drawn without
         * repeats from 0 to cells.length - 1, so each label from 1 to 25 appears once. Rows are
         * staggered by 100 per row (row 0 at once, row 4 after 400) and each block grows over 500.
         * Blocks reach cells only as their animations finish.
         */
        public void fill()
        {

            int ox = leftEdge + (cellWidth / 2);
            int oy = topEdge + (cellHeight / 2);

            List<Integer> list = new ArrayList<>();

            for (int i = 0; i < cells.length; i++) {
                cells[i] = null;
                list.add(i);
            }

            int index = 0;
            int r = 0;
            while (list.size() > 0) {
                r = Screen.random.nextInt(list.size());
                movingBlocks.add(new BlockAppear(list.get(r), cellWidth * (index % columns) + ox, cellHeight * (index / columns) + oy, (index / 5) * 100, 500));
                list.remove(r);

                index++;
            }

            // -1 in both tables means no removed row and no emptied column, so shiftColumns() does
            // nothing until a clear records one.
            for (int i = 0; i < columnTop.length; i++) {
                columnTop[i] = -1;
                clearStats[i] = -1;
            }
            // With 0 here drawField() renders the whole grid until countGroup() next recomputes
            // the first occupied row and column.
            firstCol = 0;
            firstRow = 0;
        }

        /**
         * Advances the board one step per frame. After a tap the path is FIELD_CHK_DROP (queue the
         * falls), FIELD_ADDLINE (wait for them, then slide columns), FIELD_WAIT (wait for the
         * slides, then check for an empty board), then FIELD_PLAYING. States without a case, among
         * them FIELD_PLAYING and FIELD_GAMEOVER, leave the board idle.
         */
        public void tick() {

            switch (fieldState) {
                case FIELD_WAIT: {

                    // Column slides queued by shiftColumns() must land first so the block count
                    // below is final.
                    if (movingBlocks.size() > 0) {
                        break;
                    }

                    // Called for its side effects: it relabels groups and recomputes firstRow and
                    // firstCol for drawField(); the returned count is discarded.
                    countGroup(cells[cells.length - 1]);

                    // An empty board ends the round only once no particle is still animating;
                    // until then the state stays FIELD_WAIT and the check repeats next frame.
                    if (countBlocks() == 0) {
                        if (movingBlocks.size() <= 0 && board.fadingBlocks.size() <= 0) {
                            // currentTimeText is the clock text drawField() wrote on the previous
                            // frame, since GAME_START calls tick() before drawing.
                            elapsedTime = System.currentTimeMillis() - startTime;
                            endTimeText = currentTimeText;
                            fieldState = FieldState.FIELD_GAMEOVER;
                        }
                        break;
                    }

                    fieldState = FieldState.FIELD_PLAYING;
                }
                break;
                case FIELD_CHK_DELETE: {
                    /** 同じIDが固まっている連結部を削除候補にします */
                    int cc = countGroup(cells[pressedIndex]);

                    // Groups of two or more score 5 * cc * cc + cc, so cc = 2 gives 22 and cc = 3
                    // gives 45 + 3 = 48.
                    if (cc >= 2) {
                        game.sound.play(R.raw.common_select);
                        float fc = cc;
                        int score = (int) (5.0f * fc * fc + fc);

                        // highScore keeps the best single clear on this board, and
                        // game.settings.bestScore the best one kept with the saved settings.
                        if (score > board.highScore) {
                            board.highScore = score;

                            if (score > game.settings.bestScore) {
                                game.settings.bestScore = score;
                            }
                        }
                        // スコア表示
                        addPopup("" + score, (int) cells[pressedIndex].x, (int) cells[pressedIndex].y - cellHeight, 0, 1000, 0);

                        // Removes the whole group, the pressed block included, so
                        // cells[pressedIndex] is null afterwards; the popup above had to read its
                        // position first.
                        clearMatches(cells[pressedIndex]);
                        scoreDisplay.add(score);
                    }

                    pressedIndex = -1;
                    fieldState = FieldState.FIELD_CHK_DROP;
                }
                break;
                case FIELD_CHK_DROP: {
                    // 下に動かすべきブロックを落とす
                    dropColumns();
                    fieldState = FieldState.FIELD_ADDLINE;
                }
                break;
                // Waits for falling blocks to land before sliding columns, because shiftColumns()
                // reads the bottom-row cells that the falls write.
                case FIELD_ADDLINE:
                    if (movingBlocks.size() > 0) {
                        break;
                    }
                    shiftColumns();
                    fieldState = FieldState.FIELD_WAIT;
                    break;
                // Taps are ignored in this state (see touch()); the round's clock starts only once
                // the dealing animation has put every block in place.
                case FIELD_RESTART:
                    if (movingBlocks.size() > 0) {
                        break;
                    }
                    startTime = System.currentTimeMillis();
                    startTimeText = currentTimeText;
                    fieldState = FieldState.FIELD_PLAYING;
                    break;
                default:
                    break;
            }
        }

        /**
         * Divides the span from leftEdge to rightEdge and from topEdge to panelY into equal cells
         * and centres the grid in any leftover pixels. Example: a span of 722 over 5 columns gives
         * cellWidth 144 and a remainder of 2, so leftEdge moves right by 1 and gridRight is 1 +
         * 720 = 721. Any earlier cells array is discarded, so blocks have to be dealt again with
         * fill().
         */
        public void setGridSize(int width, int height)
        {
            columns = width;
            rows = height;
            cells = null;

            cellWidth = (rightEdge - leftEdge) / width;
            cellHeight = (panelY - topEdge) / height;

            int rx = ((rightEdge - leftEdge) % cellWidth) / 2;
            if (rx > 0) {
                leftEdge += rx;
            }

            gridRight = leftEdge + cellWidth * columns;

            int by = ((panelY - topEdge) % cellHeight) / 2;
            if (by > 0) {
                topEdge += by;
            }
            gridBottom = topEdge + rows * cellHeight;

            // The largest scale that fits a block image inside one cell without stretching, capped
            // at 1 so images are never enlarged; a 100x100 image stays at 1 in 144x144 cells and
            // becomes 0.8 in 80x80 cells.
            cellScale = Math.min((cellWidth * 1.0f) / itemImages[0].width, (cellHeight * 1.0f) / itemImages[0].height);

            cellScale = Math.min(1.0f, cellScale);

            {
                int cx = (leftEdge + (cellWidth / 2));
                int cy = (topEdge + (cellHeight / 2));
            }
            cells = new Block[width * height];
            columnTop = new int[columns];
            clearStats = new int[columns];

            fieldState = FieldState.FIELD_RESTART;
        }

        /**
         * Slides columns right into an emptied one. clearStats[0] holds the rightmost fully empty
         * column from clearMatches(), or -1 for none. For j from that column down to 1, column j -
         * 1, if its bottom slot holds a block, is lifted out of cells into one ColumnDrop that
         * moves right until its leading edge meets a block or the grid's right edge and then
         * writes its blocks back. Example: if column 3 emptied, columns 2, 1 and 0 are packed and
         * queued in that order.
         */
        public void shiftColumns() {

            if (clearStats[0] < 0) {
                return;
            }

            int x = leftEdge;
            int w = cellWidth;
            int hw = cellWidth / 2;

            x = x - w / 2;

            for (int j = clearStats[0]; j >= 1; j--) {

                int q;

                // 次の挿入対象列を作成
                int[] columnIds = new int[rows];
                float dropX;
                float dropY;
                if (j == 0) {
                    clearStats[1]--;
                    for (q = rows - 1; q >= 0; q--) {
                        columnIds[q] = Screen.random.nextInt(4);
                    }
                    dropX = x;
                    dropY = gridBottom - cellHeight / 2;
                    x -= cellWidth;
                } else {
                    // The bottom-row block gives the column's starting position; a column with an
                    // empty bottom slot is skipped and stays in cells.
                    Actor actor = cells[(rows - 1) * columns + j - 1];
                    if (actor == null) {
                        continue;
                    }

                    dropX = actor.x;
                    dropY = actor.y;

                    // columnIds is filled by row with colorIds, using -1 for empty or non-live
                    // slots, and each copied block is removed from cells so it is not drawn twice
                    // while it slides.
                    for (q = rows - 1; q >= 0; q--) {
                        if (cells[j - 1 + columns * q] == null || cells[j - 1 + columns * q].status != 1) {
                            columnIds[q] = -1;
                            continue;
                        }

                        columnIds[q] = cells[j - 1 + columns * q].colorId;

                        cells[j - 1 + columns * q] = null;
                    }
                }

                // The speed is cellHeight / 66 per delta unit, e.g. 144 / 66 is about 2.18 pixels
                // per unit, so the slide scales with the cell size.
                addColumnDrop(columnIds, dropX, dropY, cellHeight / 66f);
            }

            // Marks the shift as done, so a later call without a new clear returns at once.
            clearStats[0] = -1;
        }

        // 指定グループのブロックと押されたブロックを消し、列ごとの消去位置を記録する
        public void clearMatches(Block target) {
            // Both tables start each call at -1, so they describe only this clear.
            for (int i = 0; i < columnTop.length; i++) {
                columnTop[i] = -1;
                clearStats[i] = -1;
            }

            // Per column, count tallies slots left empty by this pass: blocks of target's group,
            // tapped blocks (status 4) and slots already empty. columnTop[x] becomes the lowest
            // removed row, where dropColumns() starts, and a column whose count reaches rows is
            // fully empty, so clearStats[0] ends as the rightmost such column and clearStats[1]
            // rises by one per such column. Example with rows 5: a column holding only a tapped
            // block at row 4 gives count 5 and columnTop 4.
            for (int x = 0; x < columns; x++) {
                int count = 0;
                for (int y = 0; y < rows; y++) {
                    int q = columns * y + x;
                    // When called from touch() target is null, so only status 4 blocks are
                    // removed.
                    if (target != null && cells[q] != null && cells[q].status == 1 && cells[q].group == target.group) {
                        vanishBlock(q, 500);
                        count++;
                        columnTop[x] = y;
                        if (count >= rows) {
                            clearStats[1]++;
                            if (clearStats[0] < x) {
                                clearStats[0] = x;
                            }
                        }
                    } else if (cells[q] != null && cells[q].status == 4) {
                        vanishBlock(q, 500);
                        count++;
                        columnTop[x] = y;
                        if (count >= rows) {
                            clearStats[1]++;
                            if (clearStats[0] < x) {
                                clearStats[0] = x;
                            }
                        }
                    } else if (cells[q] == null) {
                        count++;
                        if (count >= rows) {
                            clearStats[1]++;
                            if (clearStats[0] < x) {
                                clearStats[0] = x;
                            }
                        }
                    }
                }
            }
        }

        /** 接続されている同じIDの数を調べる */
        public int countGroup(final Block p)
        {
            // Labels regions by scanning rows top to bottom and each row left to right: a live
            // block joins the run on its left or the block above, and when two labels meet, the
            // larger one is renamed to the smaller. It returns how many live blocks share p's
            // group, or 0 when p is null, sets firstRow and firstCol to the smallest row and
            // column holding a live block (255 when none) and maxChain to the last label handed
            // out. c is the colorId of the run being extended on the current row; 255 means no run
            // yet.
            int n = -1;
            int f = 0;

            this.firstCol = 255;
            this.firstRow = 255;

            for (int y = 0; y < rows; y++) {
                int x = 0;
                int c = 255;
                while (x < columns) {
                    int q = y * columns + x;
                    check: {
                        if (cells[q] == null || cells[q].status != 1) {
                            c = 255;
                        } else {
                            this.firstRow = Math.min(this.firstRow, y);
                            this.firstCol = Math.min(this.firstCol, x);

                            if (y != 0) {
                                if (cells[q - columns] != null && cells[q - columns].status == 1 &&
                                        (p == null || cells[q].colorId == cells[q - columns].colorId)) {

                                    if (cells[q].colorId != c && (p != null || c == 255)) {
                                        cells[q].group = cells[q - columns].group;
                                        c = cells[q].colorId;
                                        break check;
                                    }

                                    int m = Math.min(cells[q - 1].group, cells[q - columns].group);
                                    int l = Math.max(cells[q - 1].group, cells[q - columns].group);

                                    // Renames every earlier slot carrying the larger label l to m,
                                    // so the two regions meeting at q end with one label; slots
                                    // after q receive a label when the scan reaches them.
                                    for (int n1 = 0; n1 < q; n1++) {
                                        if (cells[n1] != null && cells[n1].group == l) {
                                            cells[n1].group = m;
                                        }
                                    }

                                    cells[q].group = m;
                                }
                            }
                            if (cells[q].colorId == c || p == null && c != 255) {
                                cells[q].group = cells[q - 1].group;
                            } else {
                                cells[q].group = ++n;

                                if (p == null) {
                                    if (y == 0) {
                                        cells[q].group = 0;
                                    } else {
                                        if (cells[q].group == 0) {
                                            cells[q].group++;
                                            n++;
                                        }
                                    }
                                }

                                c = cells[q].colorId;
                            }
                        }
                    }
                    x++;
                }
            }

            // Only live blocks are counted, so tapped or removed ones do not add to the group
            // size.
            if (p != null) {
                for (int i = 0; i < cells.length; i++) {
                    if (cells[i] != null && cells[i].status == 1 && cells[i].group == p.group) {
                        f++;
                    }
                }
            }
            maxChain = n;
            return f;
        }

        /**
         * Counts occupied slots whatever their status; blocks travelling as particles are not in
         * cells and so are not counted, which is why FIELD_WAIT also checks both particle lists
         * before ending the round.
         */
        public int countBlocks()
        {
            int f = 0;

            for (int i = 0; i < cells.length; i++) {
                if (cells[i] == null) {
                    continue;
                }
                f++;
            }

            return f;
        }

        /**
         * Maps a pixel to a row-major cell index by integer division; with leftEdge 0, topEdge 180
         * and 144-pixel cells, (300, 500) gives column 2, row 2, index 12. The point is not
         * checked against the grid here; collides() screens the left, right and bottom edges
         * before calling it.
         */
        public int indexAt(int x, int y)
        {
            return ((x - leftEdge) / cellWidth) + ((y - topEdge) / cellHeight) * columns;
        }

        /**
         * Tests a particle's probe point against the grid's floor and right wall and against
         * occupied cells. At or below gridBottom it moves the particle's y to the bottom row's
         * centre, and past gridRight it moves x to the rightmost column's centre, so the
         * particle's next placeBlock() targets a slot inside the grid; left of the grid nothing
         * collides. Otherwise the result is true when the cell under the point is occupied,
         * whatever that block's status.
         */
        public boolean collides(Particle particle, int x, int y)
        {
            if (y >= gridBottom) {
                particle.y = gridBottom - (cellHeight / 2);
                return true;
            }

            boolean f = false;

            if (x < leftEdge) {
                return false;
            }

            if (x > gridRight) {
                particle.x = gridRight - (cellWidth / 2);
                return true;
            }

            int index = indexAt(x, y);

            try {
                if (cells[index] != null) {
                    f = true;
                }
            }
            catch (Exception e) {
                Log.d("exxxxx", "" + index);
            }

            return f;
        }

        /**
         * Handles one tap: only the block whose colorId equals nextNumber reacts, so taps must
         * follow the labels 1, 2, 3 and so on. That block is marked status 4 and removed at once
         * by clearMatches(null), nextNumber advances and the board moves to FIELD_CHK_DROP so the
         * blocks above it fall. A tap on another number or on an empty spot leaves the grid and
         * fieldState unchanged.
         */
        public void touch(int x, int y)
        {
            // Taps are ignored while the board is still being dealt by BlockAppear particles.
            if (fieldState == FieldState.FIELD_RESTART) {
                return;
            }

            pressedIndex = -1;

            inputEnabled = false;
            for (int index = 0; index < cells.length; index++) {
                if (cells[index] == null || !cells[index].hitTest(x, y, 1.0f, 1.0f)) {
                    continue;
                }

                if (nextNumber != cells[index].colorId) {
                    continue;
                }

                nextNumber++;
                pressedIndex = index;
                cells[index].status = 4;

                dragIndex = -1;
                clearMatches(null);
                game.sound.play(R.raw.common_ok);
                break;
            }

            if (pressedIndex < 0) {
                return;
            }
            pressedIndex = -1;

            fieldState = FieldState.FIELD_CHK_DROP;
        }

        /**
         * Draws the prebuilt background, writes the wall-clock time as unpadded H : M : S (for
         * example 9 : 5 : 3) and renders the blocks in cells. The currentTimeText set here is what
         * tick() copies into startTimeText and endTimeText. Rendering starts at firstRow and
         * firstCol, so when countGroup() found no live block (255) the loop draws nothing.
         */
        void drawField(Painter canvas) {

            canvas.drawImage(backgroundImages[1], 0, 0, 0);

            clock = Calendar.getInstance();

            int h = clock.get(Calendar.HOUR_OF_DAY);
            int m = clock.get(Calendar.MINUTE);
            int s = clock.get(Calendar.SECOND);

            currentTimeText = h + " : " + m + " : " + s;

            canvas.setTextSize(50f, 1f);
            canvas.setColor(Color.BLACK);
            canvas.drawText("TIME " + currentTimeText, Screen.centerX, topEdge / 2 + 20, 5);

            for (int j = firstRow; j < rows; j++) {
                for (int i = firstCol; i < columns; i++) {
                    int id = i + columns * j;
                    if (cells[id] != null) {
                        cells[id].render(canvas);
                    }
                }
            }
        }

        /**
         * colorId the next tap must hit; 0 is the block labelled 1.
         */
        int nextNumber;
        int highScore;
        int maxChain;
        int bonusCounter;
        int deleteCount;
        int dropCount;

        public boolean inputEnabled = true;

        /**
         * Cell of the block being scored in FIELD_CHK_DELETE, -1 when none.
         */
        public int pressedIndex = -1;

        public int dragIndex = -1;

        int rows = 0;

        /**
         * Floating score text drawn from scoreLabelSprite frames: each character becomes a frame
         * index, 0 to 9 for digits and 10 for 'x', laid out 19 pixels apart. It waits out delay,
         * animates for lifetime, and step() returns true once frame reaches lifetime.
         */
        class TextPopup extends Particle {

            /**
             * One slot per character of the text, seven in all.
             */
            int[] digits = {0, 0, 0, 0, 0, 0, 0};
            int length = 0;
            int delay;
            int stepX = 0;
            int lifetime;

            public TextPopup(String text, int x, int y, int delay, int lifetime, int kind) {
                this.lifetime = lifetime;
                this.delay = delay;
                frame = 0;
                length = text.length();
                this.x = x;
                this.y = y;
                imageIndex = kind;

                for (int p = 0; p < length; p++) {
                    int c = text.charAt(p);
                    if (c == 'x') {
                        digits[p] = 10;
                    }
                    else {
                        digits[p] = c - '0';
                    }
                }

                stepX = 19;

                int endX = (int) this.x;

                // endX ends at x + 19 per character, e.g. 3 characters from x 700 reach 757. Past
                // Screen.width, characters are laid out leftward from x.
                for (int p = 0; p < length; p++) {
                    endX += 19;
                }
                if (endX > Screen.width) {
                    stepX = -19;
                }
            }

            @Override
            public boolean step(Painter canvas) {
                if (delay > 0) {
                    // Nothing is drawn until delay has been counted down by the frame deltas.
                    delay -= GameEvents.delta;
                    return false;
                }

                int j = (int) x;

                // Kind 2 is shifted left by game.tween.easeRange() of frame over lifetime; every
                // other kind fades out and rises 10 pixels over its first 500 units.
                if (imageIndex == 2) {
                    int px = (int) (x - game.tween.easeRange(frame, lifetime, 180, Screen.width));

                    for (int p = 0; p < length; p++) {
                        canvas.drawFrame(scoreLabelSprite, imageIndex, digits[p], px, (int) y);
                        px += stepX;
                    }
                }
                else {
                    canvas.setAlpha(255 - game.tween.fade(frame, lifetime, 255));

                    for (int p = 0; p < length; p++) {
                        canvas.drawFrame(scoreLabelSprite, imageIndex, digits[p],
                                j, (int) y - game.tween.easeInt(frame, 500, 10));
                        j += stepX;
                    }
                    // Alpha is restored so later draws on the shared painter are opaque again.
                    canvas.setAlpha(255);
                }
                frame += GameEvents.delta;
                return frame >= lifetime;
            }
        }

        /**
         * Base for the board's animations; step() draws one frame and returns true when the caller
         * should remove it from its list. elapsed, duration and frame are counted in
         * GameEvents.delta units.
         */
        public abstract class Particle {

            public float x;
            public float y;
            public int elapsed;
            public int duration;
            public int frame;
            public int imageIndex;
            int tickCount = 0;
            public int speedFactor = 1;

            public abstract boolean step(Painter canvas);
        }

        /**
         * A block falling straight down until its bottom edge meets an occupied cell or the grid
         * floor; it is then written back to cells with the colorId kept in imageIndex.
         */
        class BlockFall extends Particle {

            BitmapHolder image;
            float scale = cellScale;
            float speed = 1.f;
            float speedEx = 0.f;

            int timer = 0;

            public BlockFall(BitmapHolder image, int i, float x, float y, float speed) {
                imageIndex = i;
                this.image = image;
                this.x = x;
                this.y = y;
                this.speed = speed;
            }

            @Override
            public boolean step(Painter canvas) {
                // move is this frame's distance from game.tween.ease() of timer over 1000 toward
                // speed; it is applied in 1-pixel steps so a fast block cannot pass through a cell
                // between checks.
                float move = game.tween.ease(timer, 1000, speed);
                timer += GameEvents.delta;
                boolean stop = false;
                while (move > 0) {
                    if (move >= 1) {
                        y += 1;
                    }
                    else {
                        y += move;
                    }
                    // The probe is the bottom edge (centre plus cellHeight / 2); when it enters
                    // the cell below, the centre is still inside the block's own cell, so
                    // indexAt(x, y) names the slot to fill.
                    if (collides(this, (int) x, (int) y + (cellHeight / 2))) {
                        placeBlock(indexAt((int) x, (int) y), imageIndex);
                        move = 0;
                        stop = true;
                    }
                    move -= 1.0f;
                }
                canvas.drawImageScaled(image, x, y, 5, scale);
                return stop;
            }

        }

        /**
         * Grows a block from scale 0 to cellScale after its wait, then places it in the cell under
         * its position with colorId index; step() returns true on the frame it is placed.
         */
        class BlockAppear extends Particle {

            int index;
            float scale = 0;
            int wait = 0;

            public BlockAppear(int index, float x, float y, int delay, int duration) {
                this.index = index;
                this.x = x;
                this.y = y;
                this.duration = duration;
                this.elapsed = 0;
                wait = delay;
            }

            @Override
            public boolean step(Painter canvas) {

                if (wait > 0) {
                    wait -= GameEvents.delta;
                    return false;
                }

                canvas.drawImageScaled(itemImages[index], x, y, 5, scale);
                if (elapsed > duration) {
                    placeBlock(indexAt((int) x, (int) y), index);
                    return true;
                }
                scale = game.tween.ease(elapsed, duration, cellScale);
                elapsed += GameEvents.delta;
                return false;
            }

        }

        /**
         * A packed column sliding right along the bottom rows; cellValues are colorIds by row, -1
         * for gaps.
         */
        class ColumnDrop extends Particle {

            int cellValues[];

            float scaleX = 1;
            float speed = 1.f;

            public ColumnDrop(int values[], float x, float y, float s) {
                cellValues = values;
                this.x = x;
                this.y = y;
                speed = s;
            }

            @Override
            public boolean step(Painter canvas) {
                // Pixels to move this frame, applied one at a time with a collision check at the
                // leading right edge.
                float speedd = speed * GameEvents.delta;
                boolean stop = false;

                while (speedd > 0) {
                    if (speedd >= 1) {
                        x += 1;
                    }
                    else {
                        x += speedd;
                    }
                    if (collides(this, (int) x + (cellWidth / 2), (int) y)) {
                        speedd = 0;
                        stop = true;
                    }
                    speedd -= 1.0f;
                }

                float l = y;
                // Draws from the last entry upward, one cellHeight per block starting at the
                // bottom-row y; gaps are skipped without using a row, so the blocks stack from the
                // bottom. On the stopping frame each drawn block is also placed in the cell under
                // it.
                for (int p = cellValues.length - 1; p >= 0; p--) {
                    if (cellValues[p] < 0) {
                        continue;
                    }
                    canvas.drawImageScaled(itemImages[cellValues[p]], x, l, 5, cellScale);

                    if (stop) {
                        placeBlock(indexAt((int) x, (int) l), cellValues[p]);
                    }
                    l -= cellHeight;
                }
                return stop;
            }

        }

        /**
         * Shrinks a removed block from cellScale toward 0 over duration; it never writes to cells.
         */
        class BlockFadeOut extends Particle {

            BitmapHolder image;
            float scale = 1;

            public BlockFadeOut(BitmapHolder image, float x, float y, int frameTime) {
                this.image = image;
                this.x = x;
                this.y = y;
                duration = frameTime;

                elapsed = 0;
            }

            @Override
            public boolean step(Painter canvas) {
                // Draws at the scale from the previous frame, so the first frame uses the initial
                // 1.
                canvas.drawImageScaled(image, x, y, 5, scale);

                if (elapsed > duration) {
                    return true;
                }
                scale = cellScale - game.tween.ease(elapsed, duration, cellScale);

                elapsed += GameEvents.delta;
                return false;
            }
        }

        int cellWidth;
        int cellHeight;
        int columns;
        float cellScale;
        Block[] cells;
        int firstRow;
        int firstCol;
        /**
         * Starting values; setGridSize() may move leftEdge and topEdge to centre the grid.
         */
        int leftEdge = 0;
        int rightEdge;
        int topEdge = 180;
        int gridRight;
        int gridBottom;
        int panelY;

        /**
         * GAME_START steps these in the order movingBlocks, fadingBlocks, popups; tick() waits on
         * movingBlocks before advancing.
         */
        public ArrayList<Particle> fadingBlocks = new ArrayList<Particle>();
        public ArrayList<Particle> movingBlocks = new ArrayList<Particle>();
        public ArrayList<Particle> popups = new ArrayList<Particle>();

        FieldState fieldState;
        /**
         * Per column, the lowest row cleared by the last clearMatches(), or -1.
         */
        int[] columnTop;
        /**
         * [0] is the rightmost fully emptied column from clearMatches(), -1 when none, and is
         * consumed by shiftColumns(); [1] counts emptied columns from a start of -1.
         */
        int[] clearStats;
        /**
         * [0] is the loaded background, [1] the buffer with the checkerboard and panel drawn into
         * it.
         */
        BitmapHolder backgroundImages[] = new BitmapHolder[2];
        int waitTicks;
        boolean animatingFlag;
        Calendar clock;
    }

    /**
     * The board's sub-states; tick() has a case only for FIELD_WAIT, FIELD_CHK_DELETE,
     * FIELD_CHK_DROP, FIELD_ADDLINE and FIELD_RESTART.
     */
    public static enum FieldState
    {
        FIELD_NOUSE,        // 未使用
        FIELD_WAIT,         // 待ち
        FIELD_PLAYING,      // 通常プレイ中
        FIELD_CHK_DELETE,   // 消去判定
        FIELD_CHK_DELETE2,
        FIELD_CHK_CHG,
        FIELD_CHK_DROP,     // 落下判定
        FIELD_CHK_DROP2,
        FIELD_CHK_DOWN,
        FIELD_SENDED,
        FIELD_ADDLINE_INIT,
        FIELD_ADDLINE,
        FIELD_SUB_LINE,
        FIELD_WON,
        FIELD_GAMEOVER,     // ゲームオーバー時
        FIELD_RESTART,      // 再開
        FIELD_STATUS_MAX,   // 全状態数
    };

    /**
     * Counter with a one-shot latch: consume() subtracts from remaining only while triggered is 0,
     * and sets it to 1. anchorX and anchorY hold the screen point passed to setAnchor().
     */
    abstract class TimerBase
    {

        int anchorX;

        int anchorY;

        public int start = 0;
        public int remaining = 0;
        public int triggered = 0;

        public TimerBase()
        {
        }

        public void consume(int i)
        {
            if (triggered == 0) {
                remaining -= i;
                triggered = 1;
            }
        }

        public void setAnchor(int x, int y)
        {
            anchorX = x;
            anchorY = y;
        }
    }

    /**
     * changeState() keeps previousState so GAME_PAUSE can return to the state it interrupted.
     */
    public GameState state;
    public GameState previousState;

    /**
     * Copied into Timer.limit by both the Timer constructor and reset().
     */
    final int maxScore = 3000;

    int cutinCounter;

    Pointer cursor = new Pointer();

    int dropSpeed;
    int timeLimit;

    Board board;
    Timer cutinTimer;
    ScoreDisplay scoreDisplay;
    SpareState spareState;

    int upCount;
    int level;

    BitmapHolder blockImage;
    /**
     * One numbered block image per colorId, 64 in all, built in initialize(); image x shows the
     * label x + 1.
     */
    BitmapHolder itemImages[] = new BitmapHolder[8 * 8];
    BitmapHolder overlayImage;
    BitmapHolder pendingImage;

    SpritePair digitZeroSprite;
    SpritePair digitOneSprite;
    SpritePair scoreLabelSprite;

    int frameCounter;
    /**
     * logoFrames is the length of the GAME_LOGO fade, maxFrames how long GAME_END holds the
     * snapshot before the result runs.
     */
    final int logoFrames = 1000;
    final int maxFrames = 1000;

    /**
     * Mode values for drawOverlay().
     */
    final int modeNormal = 0;
    final int modeOne = 1;
    final int modeTwo = 2;
    final int modeFour = 4;
    final int modeThree = 3;

    /**
     * startTime is set when the board finishes dealing; elapsedTime is measured from it in
     * milliseconds when the board empties.
     */
    long startTime = 0L;
    int fadeDuration;
    String startTimeText;
    String endTimeText;
    String currentTimeText;
    long elapsedTime;
    int fadeTick;

    ArrayList<Actor> actors = new ArrayList<Actor>();

    /**
     * Used only to centre the cursor in resetGame().
     */
    int screenWidth = 800;
    int screenHeight = 480;

    GRankView rankView;

    void drawBoard(Painter canvas) {
        board.drawField(canvas);
    }

    void showResultDialog() {
        game.activity.runOnUiThread(new ShowResultDialogRunnable(this));
    }

    /**
     * Paints a full-screen black cover on canvas; modeOne adds a level and next-points line and
     * modeTwo the score digits on top, while modes three and four draw nothing.
     */
    void drawOverlay(Painter canvas, int mode) {
        if (mode == modeNormal) {
            canvas.setColor(Color.BLACK);
            canvas.fillRect(0, 0, Screen.width, Screen.height);
        }
        else if (mode == modeOne) {
            canvas.setColor(Color.BLACK);
            canvas.fillRect(0, 0, Screen.width, Screen.height);
            canvas.setColor(Color.BLACK);
            canvas.setTextSize(15f, 1f);
            canvas.drawText(game.context.getString(R.string.selrolio_level) + " " + upCount + " " + game.context.getString(R.string.selrolio_next) + " " + nextLevelPoints, Screen.centerX, 0, 1);
        }
        else if (mode == modeTwo) {
            canvas.setColor(Color.BLACK);
            canvas.fillRect(0, 0, Screen.width, Screen.height);

            scoreDisplay.paint(canvas);
        }
    }

    void hideRankView() {
        if (rankView == null) {
            return;
        }
        game.activity.runOnUiThread(new HideRankViewRunnable(this));
    }

    /**
     * Sets state to the constant at position index, e.g. 3 selects GAME_START; an index outside
     * the enum leaves state unchanged, and previousState is not updated.
     */
    public void setStateByOrdinal(int index) {
        for (int x = 0; x < GameState.values().length; x++) {
            if (GameState.values()[x].ordinal() == index) {
                state = GameState.values()[x];
                break;
            }
        }
    }

    public void changeState(GameState newState) {
        previousState = state;
        state = newState;
    }

    GameCallback touchListener = new GameTouchListener(this);

    public GameScreen(GameView game, Handler handler) {
        init(game, handler);
        initialize();
    }

    int lastScore;

    /**
     * Runs one frame for the current GameState and returns true. The normal flow is GAME_LOGO
     * fading in and dealing the board, GAME_START playing until the board reports FIELD_GAMEOVER,
     * GAME_RESULT showing the times until a tap, then GAME_NETRESULT fading out, showing the
     * result dialog and waiting for the board to restart, returning through GAME_INIT to
     * GAME_START.
     */
    @Override
    public boolean update() {
        switch (state) {
            case APP_INIT: {
                painter.setColor(0xff0033cc);
                painter.fillRect(0, 0, Screen.width, Screen.height);

                painter.setColor(Color.RED);
                painter.fillRect(0, 10, 50, 50);

                return true;
            }

            case GAME_LOGO: {
                drawBoard(painter);

                // While fading, a black cover is drawn over the board with alpha 255 minus
                // game.tween.ease() of fadeTick over logoFrames.
                if (fading) {
                    painter.setArgb((int) (255.0f - game.tween.ease(fadeTick, logoFrames, 255)), 0, 0, 0);
                    painter.fillRect(0, 0, Screen.width, Screen.height);
                    painter.setAlpha(255);
                    fadeTick += GameEvents.delta;
                    if (fadeTick > logoFrames) {
                        fading = false;
                        fadeTick = 0;
                    }
                }
                else {
                    // fadeTick restarts at 0 after the fade, so this branch runs on the first
                    // frame with a positive delta: it deals a new round, clears the snapshot to
                    // black and moves to GAME_START with fadeTick set to fadeDuration.
                    fadeTick += GameEvents.delta;
                    if (fadeTick > 0) {
                        resetGame();

                        drawOverlay(snapshot, modeNormal);

                        fading = true;
                        fadeTick = fadeDuration;
                        state = GameState.GAME_START;
                    }
                }

                return true;
            }

            case GAME_INIT:
                state = GameState.GAME_START;
                break;

            // ゲーム本編メイン
            case GAME_START: {
                // tick() runs before drawBoard(), so it sees the currentTimeText from the previous
                // frame's drawField().
                board.tick();

                drawBoard(painter);
                drawStatus(painter);

                lineCount = 0;

                // The i-- after a removal keeps the element that shifts into slot i from being
                // skipped; the particle loops below use the same pattern.
                for (int i = 0; i < actors.size(); i++) {
                    Actor actor = actors.get(i);
                    if (actor.update(painter)) {
                        i--;
                        actors.remove(actor);
                    }
                    else {
                        actor.draw(painter);
                    }
                }

                // Falling, sliding and appearing blocks; their step() writes them into cells when
                // they end, before fadingBlocks and popups draw this frame.
                for (int i = 0; i < board.movingBlocks.size(); i++) {
                    Board.Particle fade = board.movingBlocks.get(i);
                    if (fade.step(painter)) {
                        i--;
                        board.movingBlocks.remove(fade);
                    }
                }

                for (int i = 0; i < board.fadingBlocks.size(); i++) {
                    Board.Particle fade = board.fadingBlocks.get(i);
                    if (fade.step(painter)) {
                        i--;
                        board.fadingBlocks.remove(fade);
                    }
                }

                for (int i = 0; i < board.popups.size(); i++) {
                    Board.Particle fade = board.popups.get(i);
                    if (fade.step(painter)) {
                        i--;
                        board.popups.remove(fade);
                    }
                }

                // Sprite 10 (the pause button, value 10), 30 (sound) and 31 (quality) are drawn
                // over the board.
                game.spriteManager.drawSprite(painter, 10);
                game.spriteManager.drawSprite(painter, 30);
                game.spriteManager.drawSprite(painter, 31);

                // Game over: darkens the frame, moves to GAME_RESULT and starts its panel
                // animation from fadeTick 0.
                if (board.fieldState == FieldState.FIELD_GAMEOVER) {
                    painter.setColor(0x88000000);
                    painter.fillRect(0, 0, Screen.width, Screen.height);

                    changeState(GameState.GAME_RESULT);

                    sceneChanged = true;

                    fading = true;
                    fadeTick = 0;
                    return true;
                }

                // Button 5 carries the id of a clicked sprite, posted by onSpriteClick(); it is
                // handled once and cleared below.
                if (game.input.buttons[5].pressed) {
                    switch (game.input.buttons[5].value) {
                        case 0: {
                            // The cut-in can start only once per round: consume() sets triggered,
                            // and only cutinTimer.reset() in resetGame() clears it.
                            if (cutinTimer.triggered == 0)
                            {
                                fading = true;
                                cutinCounter = 0;
                                cutinTimer.consume(1);
                                changeState(GameState.GAME_CUTIN);
                                sceneChanged = true;
                                painter.setColor(0x88000000);
                                painter.fillRect(0, 0, Screen.width, Screen.height);
                                painter.setAlpha(255);
                            }
                            break;
                        }

                        case 10: {
                            // 一時停止ボタンが押された
                            sceneChanged = true;
                            game.showPopup(R.layout.common_pop_pause);
                            changeState(GameState.GAME_PAUSE);
                            break;
                        }

                        // Toggles sound and swaps the image on sprite 30; the volume kept in the
                        // settings is 0 or 1 and is saved at once.
                        case 30: {
                            if (game.sound.enabled) {
                                game.settings.volume = 0.f;
                                game.sound.stop();
                                game.sound.enabled = false;
                                game.spriteManager.sprites[30].baseImage = painter.loadImage(R.drawable.sound_off, game.imageLoader);
                            }
                            else {
                                game.settings.volume = 1.f;
                                game.sound.enabled = true;
                                game.sound.enable(true);
                                game.spriteManager.sprites[30].baseImage = painter.loadImage(R.drawable.sound_on, game.imageLoader);
                            }
                            game.spriteManager.sprites[30].image = game.spriteManager.sprites[30].baseImage;

                            // セーブ
                            game.storage.open();
                            game.storage.save(game.settings);
                            game.storage.close();
                            break;
                        }
                        case 31: {
                            // quality 0 is high (setQuality(true, true)) and 1 is low; the choice
                            // is saved at once.
                            if (game.settings.quality == 0) {
                                game.settings.quality = 1;
                                painter.setQuality(false, false);
                                game.spriteManager.sprites[31].baseImage = painter.loadImage(R.drawable.low, game.imageLoader);
                            }
                            else {

                                painter.setQuality(true, true);

                                game.settings.quality = 0;
                                game.spriteManager.sprites[31].baseImage = painter.loadImage(R.drawable.high, game.imageLoader);
                            }
                            game.spriteManager.sprites[31].image = game.spriteManager.sprites[31].baseImage;

                            // セーブ
                            game.storage.open();
                            game.storage.save(game.settings);
                            game.storage.close();
                            break;
                        }
                        default:
                            break;
                    }

                    // Every button 5 value, handled or not, plays the select sound and clears both
                    // flags; running = false lets onSpriteTouch() accept touches again.
                    game.sound.play(R.raw.common_select);
                    game.spriteManager.running = false;
                    game.input.buttons[5].pressed = false;
                    game.input.buttons[2].pressed = false;
                    return true;
                }
                // onSpriteClick() clears button 0 when it posts a sprite id, and a pending button
                // 5 returns above, so a tap on a sprite does not also reach the board.
                if (game.input.buttons[0].pressed) {
                    board.touch(game.input.buttons[0].x, game.input.buttons[0].y);
                }
                return true;
            }

            case GAME_MAIN: {
                drawBoard(painter);
                return true;
            }

            // Shows the frozen snapshot and waits for the pause popup's choice in button 5: 1001
            // resumes and 1000 leaves for the logo scene.
            case GAME_PAUSE: {
                painter.canvas.drawBitmap(snapshot.bitmap, 0.0f, 0.0f, painter.paint);

                if (game.input.buttons[5].pressed) {
                    switch (game.input.buttons[5].value) {
                        case 1001: {
                            // GAME_END enters pause with previousState GAME_END, so resuming from
                            // there starts a new round through GAME_INIT instead of returning to
                            // GAME_END.
                            if (previousState == GameState.GAME_END) {
                                state = GameState.GAME_INIT;
                            }
                            else {
                                drawOverlay(snapshot, modeNormal);
                                state = previousState;
                            }
                            break;
                        }

                        case 1000: {
                            // The logo scene that EVT_LOGO creates reads this back as a
                            // LogoState ordinal; 4 is LOGO_MENU.
                            GameView.events.nextScene = 4;
                            GameView.events.post(GameEvents.Event.EVT_LOGO);
                            break;
                        }

                        default:
                            break;
                    }

                    // Dialog 0 is dismissed for any value, and the flags are cleared so the choice
                    // is handled once.
                    game.activity.removeDialog(0);
                    game.input.buttons[5].pressed = false;
                    game.spriteManager.running = false;
                }

                return true;
            }

            // Holds the snapshot for maxFrames delta units, then posts ResultRunnable to the UI
            // thread and parks in GAME_PAUSE.
            case GAME_END: {
                painter.canvas.drawBitmap(snapshot.bitmap, 0.0f, 0.0f, painter.paint);

                if (fadeTick >= maxFrames) {
                    fading = false;
                    fadeTick = 0;

                    game.activity.runOnUiThread(new ResultRunnable(this));

                    previousState = state;
                    state = GameState.GAME_PAUSE;
                    break;
                }
                else {
                    fadeTick += GameEvents.delta;
                }

                return true;
            }

            // Fades the snapshot out over 1000 units with alpha 255 - fadeTick * 255 / 1000, e.g.
            // fadeTick 500 gives 255 - 127 = 128. At the end the result dialog is shown once, and
            // the state then waits for board.restart() to set FIELD_RESTART.
            case GAME_NETRESULT: {
                painter.setColor(Color.BLACK);
                painter.fillRect(0, 0, Screen.width, Screen.height);

                if (fading) {
                    painter.setAlpha(255 - (fadeTick * 255 / 1000));

                    painter.canvas.drawBitmap(snapshot.bitmap, 0.0f, 0.0f, painter.paint);
                    fadeTick += GameEvents.delta;

                    if (fadeTick > 1000) {
                        painter.setAlpha(255);

                        fading = false;
                        fadeTick = 0;

                        showResultDialog();
                    }

                    return true;
                }

                if (board.fieldState == FieldState.FIELD_RESTART) {
                    changeState(GameState.GAME_INIT);

                    fading = true;
                    fadeTick = 0;

                    return true;
                }

                return true;
            }

            // The panel grows over 2000 units; after that the times are shown until a tap.
            case GAME_RESULT: {
                painter.canvas.drawBitmap(snapshot.bitmap, 0.0f, 0.0f, painter.paint);

                if (fading) {
                    painter.setColor(0x99000000);
                    painter.fillRoundRect(Screen.centerX - 150, game.tween.easeInt(fadeTick, 2000, Screen.centerY - 50) - 300, 300, game.tween.easeInt(fadeTick, 2000, 300), 50.0f, 50.0f, Paint.Style.FILL);

                    painter.setAlpha(255);

                    fadeTick += GameEvents.delta;

                    if (fadeTick > 2000) {
                        // lastScore takes shown, the running total that ScoreDisplay.add()
                        // accumulates.
                        lastScore = scoreDisplay.shown;

                        fading = false;
                        fadeTick = 0;

                        painter.setAlpha(255);
                    }
                    return true;
                }

                painter.setColor(0x99000000);
                painter.fillRoundRect(Screen.centerX - 150, Screen.centerY - 350, 300, 300, 50.0f, 50.0f, Paint.Style.FILL);

                painter.setColor(Color.WHITE);
                painter.setTextSize(40f, 1f);
                painter.drawText(game.context.getString(R.string.selrolio_result), Screen.centerX, Screen.centerY - 350, 1);

                painter.setTextSize(30f, 1f);
                painter.drawText("Start Time", Screen.centerX, Screen.centerY - 300, 1);
                painter.drawText(startTimeText, Screen.centerX, Screen.centerY - 270, 1);
                painter.drawText("End Time", Screen.centerX, Screen.centerY - 230, 1);
                painter.drawText(endTimeText, Screen.centerX, Screen.centerY - 200, 1);
                // elapsedTime is in milliseconds and is shown as seconds, so 42500 appears as 42.5
                // SEC.
                painter.drawText(game.context.getString(R.string.selrolio_time) + " : " + ((float) elapsedTime / 1000) + " SEC", Screen.centerX, Screen.centerY - 150, 1);

                painter.setTextSize(20f, 1f);
                painter.drawText(game.context.getString(R.string.selrolio_end_info), Screen.centerX, Screen.centerY + 140 - 200, 9);

                if (game.input.buttons[0].pressed) {
                    // The round count is stored as rank and the time as 999999 minus elapsed
                    // milliseconds, so faster rounds get larger values: 42500 ms gives 957499. The
                    // clamp keeps the stored value from going below 0.
                    game.record.rank = upCount;
                    if (elapsedTime > 999999L) {
                        elapsedTime = 999999L;
                    }
                    game.record.elapsed = 999999 - (int) elapsedTime;

                    state = GameState.GAME_NETRESULT;

                    sceneChanged = true;

                    fading = true;
                    fadeTick = 0;
                    return true;
                }

                return true;
            }

            default:
                return true;
        }

        return true;
    }

    public void drawStatus(Painter b) {
    }

    @Override
    public void onPause() {
        game.sound.pause();
    }

    @Override
    public void onResume() {
        game.sound.resume();
        game.sound.playMusic();
    }

    /**
     * Saves settings, hides the rank view on the UI thread and lets go of images, the board and
     * engine resources; update() cannot run afterwards because board and the image arrays are
     * null.
     */
    @Override
    public void release() {
        game.storage.open();
        game.storage.save(game.settings);
        game.storage.close();

        if (rankView != null) {
            hideRankView();
        }

        rankView = null;
        cursor = null;

        digitZeroSprite = null;
        digitOneSprite = null;
        scoreLabelSprite = null;

        blockImage = null;
        overlayImage = null;
        pendingImage = null;
        itemImages = null;

        touchListener = null;

        // destroy() must run before board is nulled; it clears the board's own arrays and lists.
        board.destroy();
        board = null;

        cutinTimer = null;
        scoreDisplay = null;

        actors.clear();
        actors = null;
        game.rawLoader.clear();
        game.imageLoader.clear();
        game.spriteManager.stopAll();
        game.sound.release();

        painter.release();
        snapshot.release();
    }

    class SpareState {
    }

    /**
     * Animated score digits: shown holds the real total added so far and target the value on
     * screen, which paint() moves toward shown. Digits are kept least significant first, from
     * digits[0], and drawn right to left from x, 36 pixels apart.
     */
    class ScoreDisplay {
        int target;
        int remaining;

        int[] digits = {0, 0, 0, 0, 0, 0, 0};
        int digitCount = 0;
        int place = 0;
        int shown = 0;
        int animTicks = 0;
        int y = 0;
        int x;

        public ScoreDisplay(int x1, int y1) {
            x = x1;
            y = y1;
        }

        void resetScore() {
            animTicks = 0;
            place = 0;
            digitCount = 0;
            shown = 0;

            target = 0;
            digits[0] = 0;

            remaining = 0;
            add(0);
        }

        /**
         * Adds to the total and rebuilds digits from the displayed value. Digit count and leading
         * place value come from repeated division: for 305, the quotients 30 and 3 give digitCount
         * 3 and place 100, then digits[2] = 3, digits[1] = 0, digits[0] = 5; for 0 the loop is
         * skipped, giving one digit 0. animTicks gives paint() up to 1000 units to catch up.
         */
        void add(int i) {
            shown += i;

            animTicks = shown != target ? 1000 : 0;

            digitCount = 1;
            place = 1;

            remaining = target;

            while (remaining > 0) {
                remaining /= 10;
                if (remaining < 1) {
                    break;
                }
                digitCount++;
                place *= 10;
            }

            remaining = target;

            for (int s = digitCount - 1; s >= 0; s--) {
                digits[s] = remaining / place;
                remaining %= place;
                place /= 10;
            }
        }

        /**
         * Counts target up by delta per frame while it is more than 500 behind, then by delta /
         * 15. With a delta under 15 that adds 0, and the count then completes when animTicks runs
         * out and target snaps to shown. Example: from 0 to 600, target gains a full delta each
         * frame until it passes 100, then crawls.
         */
        void paint(Painter c) {
            if (shown != target) {
                int growingf = 500;
                if (target < shown - growingf) {
                    target += GameEvents.delta;
                }
                else {
                    target += (GameEvents.delta / 15);
                }

                animTicks -= GameEvents.delta;
                if (target >= shown || animTicks < 1) {
                    animTicks = 0;
                    target = shown;
                }

                digitCount = 1;
                place = 1;

                remaining = target;

                while (remaining > 0) {
                    remaining /= 10;
                    if (remaining < 1) {
                        break;
                    }
                    digitCount++;
                    place *= 10;
                }

                remaining = target;

                for (int s = digitCount - 1; s >= 0; s--) {
                    digits[s] = remaining / place;
                    remaining %= place;
                    place /= 10;
                }
            }

            // digits[0], the ones digit, is drawn at x and each higher digit 36 pixels to its
            // left.
            int xx = x;
            for (int s = 0; s < digitCount; s++) {
                c.drawFrame(digitZeroSprite, 0, digits[s], xx, y);
                xx -= 36;
            }
        }
    }

    /**
     * Timer used for the cut-in; reset() restores the constructor's values, which clears the
     * consume() latch.
     */
    class Timer extends TimerBase {
        int ticks = 0;

        int limit;
        int progress;

        public Timer(int x, int y) {
            start = x;
            remaining = y;
            triggered = 0;
            limit = maxScore;
            progress = 0;
        }

        public void reset(int x, int y) {
            start = x;
            remaining = y;
            triggered = 0;
            limit = maxScore;
            progress = 0;
        }
    }

    boolean isRunning = true;
    int phase = 0;

    int lineCount = 0;
    int chainCount = 0;
    int nextLevelPoints = 0;
    int lastGain = 0;

    int lastValue = 0;
    int initialLines;
    int maxLines;
    float scale = 1.0f;

    int pendingLines;
    int comboCount;
    int bonusCount = 0;

    int resultDelay;
    int timeLimitSec = 60;
    String timeText = "0.0";

    float[][] touchPoints = {
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
    };

    float speedMultiplier;

    /**
     * Loads settings, builds the images, sprites and board, and picks the first state. Order
     * matters: itemImages must exist before new Board(), which sizes cells from itemImages[0] and
     * draws into an off-screen buffer. The state starts at GAME_LOGO with fading on, unless
     * GameView.events.nextScene holds a non-zero ordinal, which is applied and then cleared.
     */
    public void initialize() {
        frameCounter = 0;

        state = GameState.GAME_LOGO;
        fading = true;

        // セーブデータの読み込み.
        game.storage.open();
        game.storage.load(game.settings);
        game.storage.close();

        upCount = 0;
        level = 0;
        lastScore = 0;

        // タイマー
        cutinTimer = new Timer(0, 1);

        // スコア
        scoreDisplay = new ScoreDisplay(Screen.width - 50, 10);

        spareState = new SpareState();

        // ブロック画像から番号付きの画像を作る
        blockImage = painter.loadImage(R.drawable.selrolio_block, game.imageLoader);

        // Each image is the block picture with its number x + 1 drawn twice, a black copy 1 pixel
        // down and right under a white one, giving a shadow.
        for (int x = 0; x < itemImages.length; x++) {
            itemImages[x] = painter.createImage(blockImage.width, blockImage.height, "item_" + x, game.imageLoader);

            painter.getCanvas().setBitmap(itemImages[x].bitmap);
            painter.drawImage(blockImage, 0, 0, 0);
            painter.setTextSize(blockImage.width / 2 - 3, 1f);
            painter.setColor(Color.BLACK);
            painter.drawText("" + (x + 1), blockImage.width / 2 + 1, blockImage.height / 2 + 1, 5);
            painter.setTextSize(blockImage.width / 2 - 3, 1f);
            painter.setColor(Color.WHITE);
            painter.drawText("" + (x + 1), blockImage.width / 2, blockImage.height / 2, 5);
        }

        // Returns the canvas to the screen bitmap after drawing into the item images.
        painter.getCanvas().setBitmap(painter.bitmap);

        // ステータス系
        digitZeroSprite = painter.createSpritePair();
        digitZeroSprite.data = painter.loadSpriteData(R.raw.selrolio_num0, game.rawLoader);
        digitZeroSprite.image = painter.loadImage(R.drawable.selrolio_num0, game.imageLoader);

        digitOneSprite = painter.createSpritePair();
        digitOneSprite.data = painter.loadSpriteData(R.raw.selrolio_num1, game.rawLoader);
        digitOneSprite.image = painter.loadImage(R.drawable.selrolio_num1, game.imageLoader);

        scoreLabelSprite = painter.createSpritePair();
        scoreLabelSprite.data = painter.loadSpriteData(R.raw.selrolio_score, game.rawLoader);
        scoreLabelSprite.image = painter.loadImage(R.drawable.selrolio_score, game.imageLoader);

        // フィールド.
        board = new Board();

        int startScreen = GameView.events.nextScene;
        if (startScreen != 0) {
            fading = true;
            fadeTick = 0;
            setStateByOrdinal(startScreen);
            GameView.events.nextScene = 0;
        }

        // スプライト追加.
        game.spriteManager.setSpriteWithLink(10, 100, 1, 0, 0, 1, painter.loadImage(R.drawable.selrolio_exit_up, game.imageLoader), painter.loadImage(R.drawable.selrolio_exit_dn, game.imageLoader));

        String s = game.context.getString(R.string.selrolio_shop);
        int fontSize = 40;
        int color = 0xffffffff;
        int shadowColor = 0xff000000;
        int x = Screen.centerX;
        int y = 400;
        int shadowLayout = 5;
        // Text sprites 20 to 23 share the same font size, colours and position.
        game.spriteManager.drawText(game, 20, s, fontSize, color, shadowColor, x, y, shadowLayout);


        s = game.context.getString(R.string.selrolio_maxmp);
        fontSize = 40;
        color = 0xffffffff;
        shadowColor = 0xff000000;
        x = Screen.centerX;
        y = 400;
        shadowLayout = 5;
        game.spriteManager.drawText(game, 21, s, fontSize, color, shadowColor, x, y, shadowLayout);


        s = game.context.getString(R.string.selrolio_reload);
        fontSize = 40;
        color = 0xffffffff;
        shadowColor = 0xff000000;
        x = Screen.centerX;
        y = 400;
        shadowLayout = 5;
        game.spriteManager.drawText(game, 22, s, fontSize, color, shadowColor, x, y, shadowLayout);


        s = game.context.getString(R.string.selrolio_back);
        fontSize = 40;
        color = 0xffffffff;
        shadowColor = 0xff000000;
        x = Screen.centerX;
        y = 400;
        shadowLayout = 5;
        game.spriteManager.drawText(game, 23, s, fontSize, color, shadowColor, x, y, shadowLayout);
    }

    /**
     * Accepts a touch on an enabled sprite only while spriteManager.running is false; a press
     * inside the sprite's bounds, edges included, sets state 1 and shows its linked image.
     */
    @Override
    public boolean onSpriteTouch(Sprite sprite) {

        if (game.spriteManager.running || !sprite.enabled) {
            return false;
        }

        ButtonState[] buttonStates = game.input.buttons;

        if (buttonStates[0].pressed) {
            if (buttonStates[0].x >= sprite.left && buttonStates[0].x <= sprite.right) {
                if (buttonStates[0].y >= sprite.top && buttonStates[0].y <= sprite.bottom) {
                    sprite.state = 1;
                    sprite.image = sprite.linkedImage;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hands the click to update() through button 5, with the sprite id as its value, and clears
     * button 0 so the same tap does not reach board.touch(). A click while an earlier one is still
     * pending is dropped.
     */
    @Override
    public void onSpriteClick(Sprite sprite) {
        int modeValue = sprite.id;

        ButtonState[] buttonStates = game.input.buttons;

        if (buttonStates[5].pressed) {
            return;
        }

        sprite.touchMode = Painter.MODE_TOUCH;

        buttonStates[0].pressed = false;
        buttonStates[5].pressed = true;
        buttonStates[5].value = sprite.id;
    }
}
