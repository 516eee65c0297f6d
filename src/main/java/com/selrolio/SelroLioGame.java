/*
 * Runs a number-memory tapping game on a grid: shuffled numbered blocks fade in, are then drawn
 * only as a "?" image, and the player must tap them in ascending order while the elapsed time is
 * measured. SelroLioGame.update is a per-frame state machine over SceneState. In GAME_START it
 * calls GameField.step, draws the board and its effect lists, turns sprite clicks arriving on
 * input button 5 into actions, and passes plain taps to GameField.onTap. GameField owns the cell
 * array and three effect lists and moves its own FieldState through restart, play, wait and game
 * over. It shares nowTime, startMillis, elapsedMs, startTime and endTime with the outer class,
 * which the result screen reads. loadAssets must build blockImages before GameField is created,
 * because setGridSize reads blockImages[0], and resetGame needs the field to exist.
 */
package com.selrolio;

import android.graphics.Paint;
import android.os.Handler;

import lib.game.engine.BitmapHolder;
import lib.game.engine.Screen;
import lib.game.engine.MathUtil;
import lib.game.engine.Painter;
import lib.game.engine.GameCallback;
import lib.game.engine.input.ButtonState;
import lib.game.engine.sprite.SpritePair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Relies on painter, snapshot, game, fading and sceneChanged inherited from BaseScene; the
 * constructor's init call must come first so these are ready.
 */
public class SelroLioGame extends BaseScene {

	/**
	 * Order matters: setSceneByOrdinal maps GameView.events.nextScene onto these values by
	 * position, so reordering them changes which scene a number selects.
	 */
	public enum SceneState{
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
	
	GAME_MAX,
	};
	public SceneState sceneState;

	/**
	 * Board sub-state, advanced by GameField.step with one transition per call; onTap,
	 * setGridSize, restart and resetGame also assign it directly.
	 */
	public enum FieldState{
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
		
		FIELD_STATUS_MAX,
	};
	
	final int LONG_DELAY = 3000;
	/**
	 * SHORT_DELAY works out to 1000 ms and caps how long ScoreCounter animates towards a new
	 * score; ANIM_MS times the logo fade, the GAME_END wait and the GAME_NETRESULT fade.
	 */
	final int SHORT_DELAY = LONG_DELAY/3;
	final int ANIM_MS = 1000;
	
	final int MODE_NONE = 0;
	final int MODE_ONE   = 1;
	final int MODE_TWO = 2;
	final int MODE_FOUR = 4;
	final int MODE_THREE = 3;
		
	/**
	 * Coordinates are centres, not corners: overlaps measures half-extents around x and y. Both
	 * subclasses treat state 4 as removed.
	 */
	public abstract class Sprite implements Cloneable{
		public int state = 1;
		public int kind = 1;
		public int id = -1;
		public int layer;
		public float width,height;
		public float scale = 2;
		public int tag = 0;
		public float x, y;

		public void update( Painter c ){};
		public abstract boolean isRemoved( Painter c );
		public void setPosition( int x, int y ){ this.x = x; this.y = y; }
		
		/**
		 * Box test that grows this sprite's half size by half of s1 and s2; e.g. width 88 at x 100
		 * with s1 1 accepts x 143, because |100-143| = 43 <= 44 + 0.5.
		 */
		public boolean overlaps(float x, float y, float s1, float s2) {
			float w = width / 2;
			float h = height / 2;
			if( MathUtil.abs(this.x - x) <= w + s1 / 2 && MathUtil.abs(this.y - y) <= h + s2 / 2 )
				return true;
			else
				return false;
		}

	}
	public class Cursor extends Sprite {
		public Cursor(){
			super();
		}
		@Override
		public boolean isRemoved( Painter c ){
			// State 4 is the removed state; resetGame calls activate to put the cursor back to 1.
			return state == 4;
		}
		public void activate(){
			state = 1;
		}
	}
	public class Block extends Sprite{
		/**
		 * Zero-based number of the block; blockImages[colorIndex] shows colorIndex+1, and onTap
		 * compares this value with comboIndex.
		 */
		int colorIndex;
		public int index = -1;
		/**
		 * Component id written by countMatches and compared by computeRuns and the match count.
		 */
		int group = 0;
		int mark = 0;
		/**
		 * Reads the outer field, so a Block can only be built after field is assigned; spawnBlock
		 * is reached only from FallingBlock updates, after construction.
		 */
		float alpha = field.cellScale;
		public Block( int index, int x, int y ) {
			super();
			this.index = index;
			this.x = x;
			this.y = y;
		}
		public void setColor( int colorIndex ){
			this.colorIndex = colorIndex;
		}
		@Override
		public boolean isRemoved( Painter c ){
			return state == 4;
		}
		@Override
		public void update( Painter c ){
		}
		public void draw( Painter c ){
			if( state == 4 )
				return;
			
			// Only state 2 shows the real number; any other live state draws blockImages[63], the
			// "?" image built last in loadAssets.
			c.drawImageScaled( state == 2 ? blockImages[colorIndex] : blockImages[63], x, y, 5, alpha );

		}
	}
	
	Cursor cursor = new Cursor();
	
    /**
     * Incremented by advanceLevel on every resetGame and sent as record.rank when the result
     * screen is tapped.
     */
    int level;
    int bonusLevels;
    int lastScore;
    int startDelay;
    /**
     * Set by step when the board finishes falling in; elapsedMs is measured from it when the last
     * block is gone.
     */
    long startMillis;
    long elapsedMs;
    int timeLimitMs;
    int cutinFrame;
    
    String startTime;	
    String endTime;	
    /**
     * Rebuilt by drawBoard every frame; step copies it into startTime when play starts and into
     * endTime when the board empties.
     */
    String nowTime; 
    
    int moveLimit;
    int comboLimit;
    int maxMoves;

    float speed;
    int	missCount;
    int	bonusScore;
	GameField field;
	GRankView rankView;
	GameCallback callback = new SecondRankViewReleaseListener(this);
	GameView app;
	
	class Placeholder {}
	
	/**
	 * Position is copied from sprite 0 in resetGame; charged works as a one-shot latch.
	 */
	abstract class Meter {
	    int value = 0;
	    int timer = 0;
	    int posX, posY, charged = 0;
		public Meter(){}
		/**
		 * Only the first call after a reset subtracts amount; later calls do nothing until reset
		 * clears charged, e.g. timer 1 becomes 0 on the first call and stays 0.
		 */
		public void consume( int amount ){
			if( charged == 0 ){
				timer -= amount;
				charged = 1;
			}
		}
		public void setPosition( int x, int y ){
			posX = x;
			posY = y;
		}
	}
	
	class PowerMeter extends Meter {
		int frames 		= 0;
		int maxFrames;
		int pauseFrames;
		public PowerMeter( int v, int t ){
			super();
			value = v;
			timer = t;
			charged = 0;
			maxFrames = 3000;
			pauseFrames = 0;
		}
		/**
		 * Restores the same values as the constructor so a new game starts with an uncharged
		 * meter.
		 */
		public void reset( int v, int t ) {
			value = v;
			timer = t;
			charged = 0;
			maxFrames = 3000;
			pauseFrames = 0;
		}
	}
	
	/**
	 * score is the true total, target the value on screen; draw moves target towards score and the
	 * digit array always describes target.
	 */
	class ScoreCounter {
	    int[] digits = { 0, 0, 0, 0, 0, 0, 0 };
	    int digitCount = 0;
	    int placeValue = 0;
	    int remainder;
	    int originX, originY = 0;
	    int score  = 0;	  // scored point
	    int target = 0; // displayed value, animated towards score
	    int pending = 0;
	    
	    public ScoreCounter( int x, int y ) {
			originX = x;
			originY = y;
		}
	    void reset() {
			score  = 0;
			target = 0;
			pending = 0;
			placeValue = 0;
			digitCount = 0;
			digits[0] = 0;
			remainder = 0;
			add( 0 );
		}
	    // Add score and reset base timer.
	    void add( int num ) {
			int i;	
			score += num;
			// pending limits the catch-up animation to SHORT_DELAY ms; it is 0 when nothing is
			// left to animate.
			pending = score != target ? SHORT_DELAY : 0;
			// Counts the digits of target and its highest place value, then splits it so digits[0]
			// is the ones digit: 305 gives digitCount 3, placeValue 100, then digits 5, 0, 3 from
			// index 0 up.
			digitCount = 1;
			placeValue = 1;
			remainder = target;
			while( remainder > 0 ) {
				remainder /= 10;
				if( remainder < 1 )
				    break;
				digitCount++;
				placeValue *= 10;
			}
			remainder = target;
			for( i=digitCount-1;i>=0;i-- ) {
			    digits[i] = remainder / placeValue;
			    remainder %= placeValue;
			    placeValue /= 10;
			}
	    }
	    // Draw current score and animate to target.
	    void draw( Painter c ) {
		int i, x;
		int step;
		// Moves a full delta per frame while more than 500 behind, then delta/15; e.g. with delta
		// 16 it climbs 16 a frame, then 1 a frame near the end. Once pending runs out it snaps to
		// score.
		if( score != target ) {
		    step = target < score-500 ? GameEvents.delta : GameEvents.delta/15;
		    target += step;
		    pending -= GameEvents.delta;
		    if( target >= score || pending < 1 ) {
			pending = 0;
			target = score;
		    }	    
		    digitCount = 1;
		    placeValue = 1;
		    remainder = target;
		    while( remainder > 0 ) {
			remainder /= 10;
			if( remainder < 1 )
			    break;
			digitCount++;
			placeValue *= 10;
		    }
		    remainder = target;
		    for( i=digitCount-1;i>=0;i-- ) {
			digits[i] = remainder / placeValue;
			remainder %= placeValue;
			placeValue /= 10;
		    }	
		}
		// Draws from the ones digit at originX leftwards, 36 pixels apart, so the number is
		// right-aligned on originX.
		x = originX;
		for( i=0;i<digitCount;i++ ) {
			c.drawFrame( digit0Sprite, 0, digits[i], x, originY );
		    x -= 36;
		}
	    }
	}
	
	/**
	 * Updated and pruned in GAME_START; resetGame empties it.
	 */
	ArrayList<Sprite>	sprites = new ArrayList<Sprite>();
	int designWidth = 800;
	int designHeight = 480;

	/**
	 * init must run before anything else, since app is taken from game and loadAssets draws with
	 * painter.
	 */
	public SelroLioGame( GameView context, Handler h )
	{
		init( context, h );
		app = game;
		loadAssets();
	}
	
    /**
     * Holds the board cells, the effect lists and the board state; the outer update loop drives it
     * through step, drawBoard and onTap.
     */
    public class GameField {
    	
    	public GameField(){
    		// Runs after the field initializers, so areaBottom is already areaWidth + gridY; it
    		// also needs blockImages[0] to be loaded.
    		setGridSize(5, 5);
    		backgrounds[0] = painter.loadImage(R.drawable.selrolio_gamebg, app.imageLoader);
    		// backgrounds[1] is an offscreen buffer that receives the background, the checkerboard
    		// and the bottom strip once, so drawBoard can blit it in a single call.
    		backgrounds[1] = painter.createImage(backgrounds[0].width, backgrounds[0].height, "bg_buffer", app.imageLoader);
    		painter.getCanvas().setBitmap(backgrounds[1].bitmap);
    		
    		painter.drawImage(backgrounds[0], 0, 0, 0);

    		// c2 starts at y%2, so each row begins with the opposite shade of the row above and
    		// forms a checkerboard; these loops always cover 5 by 5 cells, whatever cols and rows
    		// hold.
    		for( int y=0;y<5;y++ ){
    			for( int c2=y%2,i=0;i<5;i++ ){
    				painter.setColor( c2++%2 == 0 ? 0x44ffffff : 0x44000000 );
    				painter.fillRect( gridX+(i)*cellW,gridY+(y)*cellH, cellW, cellH);	
    			}
    		}
			// Dark translucent strip below the grid; the sound and quality icons are centred
			// vertically inside it.
			painter.setColor(0x88000000);
	    	painter.fillRect(0, areaBottom + 5, Screen.width, Screen.height - (areaBottom + 10));

	    	painter.setAlpha(255);
    	    // Points the canvas back at the screen bitmap; without this every later draw would
    	    // land in the background buffer.
    	    painter.getCanvas().setBitmap(painter.bitmap);
    	    // Icons follow the stored settings; ids 30 and 31 are also the button-5 values that
    	    // update handles as toggles.
    	    if(app.sound.enabled){
    	    	app.spriteManager.setSprite( 30, Screen.width - 5, areaBottom + 5 + (Screen.height - (areaBottom + 10)) / 2, 0, 0, 6, painter.loadImage(R.drawable.sound_on, app.imageLoader));
    	    }else{
    	    	app.spriteManager.setSprite( 30, Screen.width - 5, areaBottom + 5 + (Screen.height - (areaBottom + 10)) / 2, 0, 0, 6, painter.loadImage(R.drawable.sound_off, app.imageLoader));
    	    }
    	    if(app.settings.quality == 0){
    	    	app.spriteManager.setSprite( 31, 5, areaBottom + 5 + (Screen.height - (areaBottom + 10)) / 2, 0, 0, 4, painter.loadImage(R.drawable.high, app.imageLoader));
    	    }else{
    	    	app.spriteManager.setSprite( 31, 5, areaBottom + 5 + (Screen.height - (areaBottom + 10)) / 2, 0, 0, 4, painter.loadImage(R.drawable.low, app.imageLoader));
    	    }
			dropDelay = 10;    	
			// Replaces the FIELD_RESTART set by setGridSize; resetGame sets FIELD_RESTART again
			// once it fills the board.
			state = FieldState.FIELD_WAIT;
    	}
    		
    	private void release(){
    		for (int i = 0; i < cells.length; i++) {
    			cells[i] = null;
    		}
    		cells = null;
    		fadeEffects.clear();
    		fadeEffects = null;
    		fallingBlocks.clear();
    		fallingBlocks = null;
    		popups.clear();
    		popups = null;
    		backgrounds = null;
    		columnTop = null;
    		runLengths = null;
    		clock = null;
    	}
    	
		/**
		 * resetGame leaves comboIndex alone, so it is zeroed here so the next game starts at
		 * number 1.
		 */
		final void restart(){
			resetGame();
			comboIndex = 0;
			state = FieldState.FIELD_RESTART;
		}
		
		/**
		 * step treats zero as the end of the game.
		 */
		int countBlocks(){
    		int count = 0;
    		for (int i = 0; i < cells.length; i++) {
    			if(cells[i] != null) count++;
    		}
    		return count;
    	}
    	
		/**
		 * Places the block at the centre of its cell: with cellW 96 and gridX 0, index 7 in 5
		 * columns sits at x 48 + 96*2 = 240.
		 */
		public void spawnBlock( int index, int mark ) {
			cells[index] = new Block( index,
			    gridX + cellW / 2   + cellW * (index % cols),
			    gridY + cellH / 2 + cellH * (index / cols)
			    );
			cells[index].width = cellW;
			cells[index].height = cellH;
			cells[index].setColor(mark);
		}
    	
		/**
		 * Refreshes nowTime as a side effect, so the clock text and the start and end times come
		 * from the last drawn frame.
		 */
		void drawBoard( Painter c ){
			
			c.drawImage(backgrounds[1], 0, 0, 0);
			clock = Calendar.getInstance();
		    int hour = clock.get(Calendar.HOUR_OF_DAY);
		    int minute = clock.get(Calendar.MINUTE);
		    int second = clock.get(Calendar.SECOND);
		    
		    // Fields are not zero-padded, e.g. 9:05:07 becomes "9 : 5 : 7".
		    nowTime =  ""+hour+" : "+minute+" : "+second;
		    c.setTextSize(50, 1);
		    c.setColor(0xff000000);
		    c.drawText("TIME " + nowTime , Screen.centerX, gridY/2+20, 5);
		    
	    	// Starts at the minRow and minCol found by countMatches; when no live block exists
	    	// both stay 255, so nothing is drawn.
	    	for( int y=minRow;y<rows;y++ ){
	    		for( int x = minCol; x<cols;x++ ){
	    			int index = ((y)*cols) + x;
	    			if( cells[index] != null ){
	    				 cells[index].draw(c);
	    			}
	    		}
	    	}
		}

		/**
		 * Integer division maps a point to its cell: with gridX 0, gridY 180 and 96-pixel cells,
		 * (150, 300) gives 1 + (120/96)*5 = 6.
		 */
		public int cellIndex( int x, int y ){
			return ((int)(x - gridX) / cellW) + (((int)(y - gridY) / cellH) * cols);
		}
		
		// Remove the seed's group and tapped blocks, recording column tops and emptied columns.
		public void computeRuns( Block block ) {
			int i, j, index;	
			
			// Both arrays restart at -1 on every call, so the results describe this pass only.
			for(i=0;i<columnTop.length;i++){
				columnTop[i] = -1;
				runLengths[i] = -1;
			}
			
			// Walks each column top to bottom; count grows once per row whose cell is empty or
			// gets removed.
			for( i=0;i<cols;i++ ) {
				int count = 0;
				for( j=0;j<rows;j++ ) {
		    		index = (j * cols) + i;
		    		// With a seed, live blocks of the seed's group go; with null only the state-4
		    		// blocks from onTap are removed.
		    		if( block != null && cells[index] != null && cells[index].state == 1 && cells[index].group == block.group ) {
						removeBlock( index, 500 );
						count++;
						columnTop[i] = j;
						// Reached only when every row of the column was cleared or empty.
						// runLengths[0] keeps the rightmost such column and runLengths[1] counts
						// from -1, e.g. only column 2 empty gives 2 and 0.
						if( count >= rows ) {
						    runLengths[1]++;
						    if( runLengths[0] < i ) {
								runLengths[0] = i;
						    }
						}
		    		} else if( cells[index] != null && cells[index].state == 4 ) {
						removeBlock( index, 500 );
						count++;
						columnTop[i] = j;
						if( count >= rows ) {
						    runLengths[1]++;
						    if( runLengths[0] < i ) {
							runLengths[0] = i;
						    }
						}
		    		} else if( cells[index] == null ) {
						count++;
						if( count >= rows ) {
						    runLengths[1]++;
						    if( runLengths[0] < i ) {
								runLengths[0] = i;
						    }
						}
		    		}
				}
			}
		}
		
		/**
		 * Queued on popups and drawn and expired by the GAME_START loop.
		 */
		public void addPopup( String text, int x, int y, int delay, int duration, int layer ) {
			ScorePopup popup = new ScorePopup( text, x, y, delay, duration, layer );
			popups.add( popup );
		}
			
		// Assign group ids to connected blocks of the same color and count the seed's group.
		public int countMatches( Block seed ) {
			int i, j, index, matches, maxChain;	
			int n, x, y, highestColor;
			// 255 acts as "not found" for minRow and minCol and as "no run to the left" for
			// highestColor.
			minCol = 255;
			minRow = 255;
			highestColor = 255;
			maxChain = -1;
			for( j=0;j<rows;j++ ) {
				// Reset at each row start, so a horizontal run never continues across rows.
				highestColor = 255;
				for( i=0;i<cols;i++ ) {
		    		index = (j * cols) + i;
		    		if( cells[index] != null && cells[index].state == 1 ) {
		    		  minRow = Math.min(minRow, j);
		    		  minCol = Math.min(minCol, i);
		    			// The cell above joins only if it is live and, with a seed, has the same
		    			// number; without a seed any live neighbour above joins.
		    			if( j != 0 && cells[index - cols] != null && 
		    					cells[index - cols].state == 1 && 
		    					(seed == null || cells[index].colorIndex == cells[index - cols].colorIndex)
		    					) {
		    				// Starting a new run under a matching cell inherits the upper group
		    				// directly and skips the left-merge.
		    				if( cells[index].colorIndex != highestColor && 
		    						(seed != null || highestColor == 255) ) {
		    					cells[index].group = cells[index - cols].group;
		    					highestColor = cells[index].colorIndex;
		    					continue;
		    				}
		    				// Merge the left and upper groups
	    					x = Math.min(cells[index-1].group, 
	    							cells[index - cols].group );
	    					y = Math.max(cells[index-1].group, 
	    							cells[index - cols].group);
	    					// Relabels every earlier cell with the larger id to the smaller one,
	    					// so the left and upper components become one group.
	    					for( n=0;n<index;n++ ) {
	    						if( cells[n] != null 
	    						    && cells[n].group == y )
	    							cells[n].group = x;
	    					}
	    					cells[index].group = x;
		    			}
	    				// Continuing the run on the left takes the left cell's group; otherwise a
	    				// new id comes from ++maxChain. With a seed, a first row of numbers 3 then
	    				// 7 gets groups 0 and 1.
	    				if( cells[index].colorIndex == highestColor ||
	    						(seed == null  && highestColor != 255) ) {
	    					cells[index].group = cells[index-1].group;
	    				} else {
	    					cells[index].group = ++maxChain;
	    					// Without a seed, first-row cells all share group 0 and group 0 is
	    					// kept off lower rows, bumping both the cell and maxChain to 1.
	    					if( seed == null ) {
	    						if( j == 0 )
	    							cells[index].group = 0;
	    						else if( cells[index].group == 0 ) {
	    							cells[index].group++;
	    							maxChain++;
	    						}
	    					}
	    					highestColor = cells[index].colorIndex;
	    				}
		    		} else {
		    			highestColor = 255;
		    		}
				}
			}
			// Counts live blocks in the seed's group, the seed included, so a lone block gives 1.
			matches = 0;
			if( seed != null ) {
				for (index = 0; index < cells.length; index++) {
					if (cells[index] != null && cells[index].state == 1 && cells[index].group == seed.group)
						matches++;
				}
			}
			// Highest id handed out, or -1 when no live block was found.
			lastChain = maxChain;
			return matches;
		}
		
		/**
		 * Clears every cell, then queues a FallingBlock for each number in random order; blocks
		 * only enter cells as their animations end.
		 */
		public void initBoard(){
			int index, x, y;
			    x = gridX + cellW / 2;
			    y = gridY + cellH / 2;
			    List<Integer> indexes = new ArrayList<Integer>();
			    // Pool of numbers 0 to cells.length-1, so each number is used once.
			    for( index=0; index < cells.length; index++ ) {
			    	cells[index] = null;
			    	indexes.add( index );
			    }
			    index = 0;
			    while( indexes.size() > 0 ) {
				// Picks a random remaining number for the next grid position; position k waits
				// k*100 ms, so on 25 cells the last starts at 2400 ms and lands after 700 more.
				int i = Screen.random.nextInt( indexes.size() );
				fallingBlocks.add( new FallingBlock( indexes.get( i ), 
				    x + cellW * (index % cols),
				    y + cellH * (index / cols),
				    index * 100, 700 ));
				indexes.remove( i );
				index++;
			    }
			    // Resets the run results from any previous game.
			    for(index=0;index<columnTop.length;index++){
	    			columnTop[index] = -1;
	    			runLengths[index] = -1;
			    }
			    minRow = minCol = 0;

		}
		
		/**
		 * Requires a block at index; the fade shows its real number even when the cell drew "?".
		 */
		public void removeBlock( int index, int duration ) {
			// Counts removals only while a check state is active, splitting them into deleteCount
			// and dropCount.
			if( state == FieldState.FIELD_CHK_DELETE || state == FieldState.FIELD_CHK_CHG || state == FieldState.FIELD_CHK_DROP ) {
				if( state != FieldState.FIELD_CHK_DROP ) {
					deleteCount++;
				} else {
					dropCount++;
				}
			}
			fadeEffects.add( new FadingBitmap( blockImages[cells[index].colorIndex], cells[index].x, cells[index].y, duration ) );
			cells[index] = null;
		}
		
	    /**
	     * update draws one frame and returns true once finished; the GAME_START loops drop
	     * finished effects.
	     */
	    public abstract class Effect {
		public int frame;
		public int scale = 1;
		public float x, y;
		public int duration;
		int pad = 0;
		public int elapsed, style;
		
		public abstract boolean update( Painter c );
	    }
	    /**
	     * Draws a short label as scoreSprite frames, one per character.
	     */
	    class ScorePopup extends Effect {
		int charStep;
		int delayFrames;
		int digitCount = 0;
		int lifetime;
		int[] digits = { 0, 0, 0, 0, 0, 0, 0 };
		public ScorePopup( String label, int ox, int oy, int delay, int duration, int layer ) {
		super();
		int i, x;
			charStep = 0;
			lifetime = duration;
			delayFrames = delay;
			elapsed = 0;
			digitCount = label.length();
			this.x = ox;
			this.y = oy;
			style = layer;
			// Digits map to frames 0-9 and 'x' to frame 10; only seven characters fit in digits.
			for( i=0; i<digitCount;i++ ) {
			    int c = label.charAt( i );
			    digits[i] = c != 'x' ? c - '0' : 10;		    
			}	
			// Lays characters 19 pixels apart and flips direction when they would pass the right
			// edge, e.g. three characters at Screen.width - 40 end at Screen.width + 17 and run
			// left.
			charStep = 19;
			x = (int)this.x;
			for( i=0; i<digitCount;i++ ) {
			    x += charStep;
			}
			if( x > Screen.width ) {
				charStep = -19;
			}
		}
		@Override
		public boolean update( Painter c ) {
			int i, x;
			// delayFrames holds milliseconds and is counted down by the frame delta before
			// anything is drawn.
			if( delayFrames > 0 ) {
			    delayFrames -=  GameEvents.delta;
			    return false;
			}	
			x = (int)this.x;
			// Style 2 slides the text by app.tween.easeRange of the elapsed time; other styles
			// fade alpha and lift the text by app.tween.easeInt, at most 10 pixels over 500 ms.
			if( style == 2 ) {
				x -= app.tween.easeRange( elapsed, lifetime, 180, Screen.width );
				for( i=0; i<digitCount;i++ ) {
				c.drawFrame( scoreSprite, style, digits[i], x, (int)this.y );
					x += charStep;
				}	
			} else {
				c.setAlpha( 255 - app.tween.fade( elapsed, lifetime, 255 ) );
				for( i=0; i<digitCount;i++ ) {
					c.drawFrame( scoreSprite, style, digits[i], x, (int)this.y - app.tween.easeInt( elapsed, 500, 10 ) );
					x += charStep;
				}	
				// Restores full alpha so later draws this frame are not faded.
				c.setAlpha( 255 );
			}
			elapsed += GameEvents.delta;
			return elapsed >= lifetime;
		}
	    }

	    /**
	     * Fades a removed block's image out at its old position over duration ms.
	     */
	    class FadingBitmap extends Effect {
		BitmapHolder bitmap;
		float alpha = 1.f;
		public FadingBitmap( BitmapHolder arg, float ox, float oy, int duration ) {
		    super();
		    bitmap = arg;
		    x = ox;
		    y = oy;
		    this.duration = duration;
		    this.frame = 0;
		}
		@Override
		public boolean update( Painter c ) {
			c.drawImageScaled( bitmap, x, y, 5, alpha );
		// The frame past duration is still drawn before the effect reports done.
		if( frame  > duration )
		    return true;
			// Starts at cellScale and subtracts the eased part, so the value passed to
			// drawImageScaled shrinks with frame.
			alpha = cellScale - app.tween.ease( frame, duration, cellScale );
			frame+= GameEvents.delta;
			return false;
		}
	    }

	    
	    /**
	     * Fades a numbered block into its grid position, then commits it to cells; cellIndex here
	     * is the block's number, not a cell index.
	     */
	    class FallingBlock extends Effect {
		int cellIndex;
		float alpha = 0;
		int delayFrames = 0;
		public FallingBlock( int cellIndex, float ox, float oy, int startDelay, int duration ) {
		    super();
		    this.cellIndex = cellIndex;
		    x = ox;
		    y = oy;
		    this.duration = duration;
		    this.frame = 0;
		    delayFrames = startDelay;
		}
		@Override
		public boolean update( Painter c ) {
		if( delayFrames > 0 ) {
		    delayFrames -=  GameEvents.delta;
		    return false;
		}
		// While animating, the block shows its real number, unlike a placed Block which shows "?".
		c.drawImageScaled(blockImages[cellIndex], x, y, 5, alpha );
		if( frame  > duration ) {
		     // The cell comes from the block's position through the cellIndex method, and its
		     // number becomes the new Block's colorIndex.
		     spawnBlock( cellIndex((int)x, (int)y ), cellIndex );
		    return true;
		}
		alpha = app.tween.ease( frame, duration, cellScale );
		frame += GameEvents.delta;
		return false;
		}
	    }
	    
	    
	    /**
	     * Kept separate so step can wait for fallingBlocks or fadeEffects alone; resetGame clears
	     * all three.
	     */
	    public ArrayList<Effect> fadeEffects = new ArrayList<Effect>(),
	    		fallingBlocks = new ArrayList<Effect>(),
	    		popups = new ArrayList<Effect>();
		// Board state
		public boolean inputEnabled = true;
		BitmapHolder backgrounds[] = new BitmapHolder[2];
		
		/**
		 * activeCell marks the cell being handled during a tap or check, -1 when none.
		 */
		public int activeCell = -1, previewCell = -1;
		/**
		 * Bounds of live blocks found by countMatches, used as drawBoard's loop starts.
		 */
		int minRow, minCol;
		/**
		 * areaBottom is computed from areaWidth and gridY at initialization, so the play area is
		 * square plus the 180-pixel header.
		 */
		int rows = 0, cols, gridX = 0, gridY = 180, gridRight, gridEnd, areaWidth = Screen.width, areaBottom = areaWidth+gridY, cellW = 88, cellH = 88;
		float cellScale = 1;
		/**
		 * Sized to cols by setGridSize; computeRuns fills columnTop per column but uses runLengths
		 * slots 0 and 1 as summary values.
		 */
		int[] columnTop, runLengths;
		/**
		 * Zero-based, so it matches Block.colorIndex directly; reaching cells.length means every
		 * number was tapped.
		 */
		int	comboIndex = 0;      // Number of the next block to tap
		int	bestScore = 0;       // Best chain score this game
		int	lastChain = 0;       // Highest group id from the last count
		int chainCount = 0;
		int	deleteCount, dropCount;
	    int dropDelay = 1;
		boolean inputLocked = false;
		Calendar clock;
		Block[] cells;
		FieldState state;
		
		/**
		 * Must run before any cell is used, since it replaces cells, columnTop and runLengths with
		 * fresh arrays.
		 */
		public void setGridSize(int cols, int rows) {
			this.cols = cols;
			this.rows = rows;
			cells = null;
			// Integer division can leave spare pixels, e.g. a 482-pixel width over 5 columns gives
			// cellW 96 with 2 left over.
			cellW = (areaWidth - gridX) / cols;
			cellH = (areaBottom - gridY) / rows;
			
			// Center if there are extra pixels left over
			int wr = ((areaWidth - gridX) % cellW)/2;
			if( wr > 0 )
				gridX += wr;
			gridRight = gridX + cellW * this.cols;
			// vertical centering
			wr = ((areaBottom - gridY) % cellH)/2;
			if( wr > 0 )
				gridY += wr;
			gridEnd = gridY + cellH * this.rows;
			// Block images are scaled down to fit a cell but never above 1.
			cellScale = Math.min( 1.f * cellW / blockImages[0].width, 1.f * cellH / blockImages[0].height );
			cellScale = Math.min( 1.f, cellScale );
			cells = new Block[ cols * rows ];
			columnTop = new int[this.cols];
			runLengths = new int[this.cols];
			state = FieldState.FIELD_RESTART;
		}
	    /**
	     * Accepts a tap only on the block holding the next expected number; any other tap leaves
	     * everything unchanged.
	     */
	    public void onTap( int x, int y ) 
		{
			// Taps are ignored while the board is still falling in and the timer has not started.
			if(state == FieldState.FIELD_RESTART) return;
			activeCell = -1;
			inputEnabled = false;
			for( int index = 0; index < cells.length; index++ ) {
				// Checks the tapped point as a 1x1 box against each block's cell-sized bounds.
				if( cells[index] != null && cells[index].overlaps( x, y, 1, 1 ) ) {
					if( comboIndex == cells[index].colorIndex ) {
						++comboIndex;
						activeCell = index;
						cells[index].state = 4;
						previewCell = -1;
						// With a null seed only the state-4 block just tapped is removed; it fades
						// out showing its number.
						computeRuns( null );
						app.sound.play(R.raw.common_ok);
						break;
					}
				}
			}
			// No correct block was hit, so the board state stays as it was.
			if( activeCell < 0 ) {
			    return;
			}
			activeCell = -1;
			// Starts the chain CHK_DROP, ADDLINE, WAIT, which ends in PLAYING or GAMEOVER on later
			// step calls.
			state = FieldState.FIELD_CHK_DROP;
		}
	    
		/**
		 * Called once per GAME_START frame and makes at most one transition per call.
		 */
		public void step()	{
			switch( state ) 
			{
			case FIELD_WAIT:
				// Waits until every falling-in animation has placed its block.
				if(fallingBlocks.size() > 0)return;
					// The last cell may be null; countMatches is still run to refresh groups and
					// the minRow and minCol used by drawBoard.
					Block TheMen = cells[cells.length-1];
					countMatches(TheMen);
					if(countBlocks() == 0)
					{
						// The end is recorded only after the last fade has finished, so its
						// animation is not cut off.
						if(fallingBlocks.size() > 0 || field.fadeEffects.size() > 0)return;
						elapsedMs = System.currentTimeMillis() - startMillis;
						endTime = nowTime;
						state = FieldState.FIELD_GAMEOVER;
					} else {
						state = FieldState.FIELD_PLAYING;
					}
				break;
			case FIELD_ADDLINE:
				if(fallingBlocks.size() > 0)return;
				state = FieldState.FIELD_WAIT;
				break;
			case FIELD_CHK_DELETE:
			int matches = countMatches(cells[activeCell]);
				
				if( matches >= 2 ) {
					app.sound.play(R.raw.common_select);
					// Score grows with the square of the group size, e.g. 3 matched blocks give 3
					// + 3*3*5 = 48.
					int s = (int)(matches + matches * matches * 5);
					if( s > bestScore ){
						bestScore = s;
						if(bestScore > app.settings.bestScore){
							app.settings.bestScore = bestScore;
						}
					}
					
					// Popup starts one cell above the block, shows at once and lasts 1000 ms.
					addPopup("" + s, (int)cells[activeCell].x, (int)cells[activeCell].y - cellH, 0, 1000, 0 );
					computeRuns( cells[activeCell] );
					scoreCounter.add( s );
				}
			    activeCell = -1;
			    state = FieldState.FIELD_CHK_DROP;
				break;
			case FIELD_CHK_DROP:
				state = FieldState.FIELD_ADDLINE;
				break;
			case FIELD_RESTART:
				// Timing starts only after the whole board has landed, so the fall-in time is not
				// counted.
				if(fallingBlocks.size() > 0)return;
					
		    	startMillis = System.currentTimeMillis();
		    	startTime = nowTime;
				state = FieldState.FIELD_PLAYING;
				break;
				
			case FIELD_PLAYING: default: return;	
			}
			
		}


    }

	int nextScore = 0;
	int streak = 0;
    int tapCount = 0;
    String timeText = "0.0";
    float timeScale = 1;
    int secondsLeft = 60;
    int activeCount = 0;
    int startLevel = 0;
    int comboTimer = 0;
    boolean roundActive = true;
    float[][] touchPoints = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
    		{ 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
    ScoreCounter scoreCounter;
    Placeholder placeholder;
    PowerMeter powerMeter;

    BitmapHolder blockImage;
    BitmapHolder blockImages[] = new BitmapHolder[64];
    SpritePair digit0Sprite, digit1Sprite, scoreSprite; 
    BitmapHolder selectBg, overlayImage,sideImage;
        
        /**
         * First call takes level from 0 to 1 without a bonus; each later call adds one to both,
         * e.g. the second gives level 2 and bonusLevels 1.
         */
        void advanceLevel(){
    	level++;
    	if(level > 1){
    		bonusLevels++;
    	}
    }
        
    /**
     * Linear search by ordinal; out-of-range values leave sceneState unchanged, e.g. 3 selects
     * GAME_START.
     */
    public void setSceneByOrdinal(int ordinal)
    {
		for(int i = 0; i < SceneState.values().length; i++)
		{
			if(SceneState.values()[i].ordinal() == ordinal)
			{
				sceneState = (SceneState.values()[i]);
				break;
			}
		}
    }
    
    void drawField( Painter c )
    {
    	field.drawBoard(c);
    }
    
    /**
     * Every pass clears to black; pass 1 adds the level and next-score text and pass 2 the score
     * counter. Pass 0 is used to wipe the snapshot.
     */
    void drawScene( Painter c, int pass ) {
		if( pass == 0 ) {
			c.setColor( 0xff000000 );
			c.fillRect( 0, 0, Screen.width, Screen.height );
		} else if( pass == 1){
			c.setColor( 0xff000000 );
			c.fillRect( 0, 0, Screen.width, Screen.height );
			c.setColor( 0xff000000 );
			c.setTextSize(15, 1 );
		    String s = app.context.getString( R.string.selrolio_level ) + " " + level + " " + app.context.getString( R.string.selrolio_next ) + " " + nextScore;
			c.drawText( s, Screen.centerX, 0, 1 );	    
		} else if( pass == 2 ) {
			c.setColor( 0xff000000 );
			c.fillRect( 0, 0, Screen.width, Screen.height );
			scoreCounter.draw(c);
		}
    }
    
    /**
     * Keeps the previous scene so the pause handler can return to it; direct assignments to
     * sceneState skip this.
     */
    public void setScene( SceneState state ) {
    	prevState = sceneState;
    	sceneState = state;
    }
    

	public SceneState prevState;
	@Override
    public boolean onSpriteTouch( lib.game.engine.Sprite touch ) {
    	// Presses are ignored while spriteManager.running is set; a press inside an enabled
    	// sprite's bounds shows its linked image and returns true.
    	if(app.input.buttons[0].pressed && app.spriteManager.running == true){
    		return false;
    	}else if(app.input.buttons[0].pressed){
	    	if(touch.enabled){
	    		float x = app.input.buttons[0].x;
	    		float y = app.input.buttons[0].y;
    			if( x >= touch.left && x <= touch.right && y >= touch.top && y <= touch.bottom ) {
    			    touch.state = 1;
    			    touch.image = touch.linkedImage;
    			    return true;
    			}
    		}
    	}
    	return false;
    }
    
	int fadeDuration;
	int frameTimer;
	int frameCount;
	
	@Override
	public void onPause()
	{
    	app.sound.pause();
	}
	@Override
	public void onResume()
	{
    	app.sound.resume();
    	app.sound.playMusic();
	}
	/**
	 * Turns a sprite click into a pending button-5 press carrying the sprite id, which update
	 * reads as keys[5].value.
	 */
	@Override
	public void onSpriteClick( lib.game.engine.Sprite touch ) 
	{
		int code = touch.id;
		ButtonState targetKey = app.input.buttons[5];
		// Only one click is queued at a time; the pending one must be handled first.
		if(targetKey.pressed){
			return;
		}
		touch.touchMode = Painter.MODE_TOUCH;
		// Clears the board-tap button so the same touch is not also sent to field.onTap.
		app.input.buttons[0].pressed = false;
		targetKey.pressed = true;
		targetKey.value = touch.id;
	}
	int startLevel2 = 0;
	
	public void drawOverlay( Painter c ) {
	}
	
	@Override
	public void release()
	{
		// Settings are saved before references are dropped, as app.settings is read here.
		app.storage.open();
		app.storage.save(app.settings);
		app.storage.close();
		if(rankView != null){
			hideRankView();
		}
		cursor = null;
		digit0Sprite = null;
		digit1Sprite = null;
		scoreSprite = null;
		blockImage = null;
		overlayImage = null;
		sideImage = null;
		blockImages = null;
		selectBg = null;
		callback = null;
		// field.release runs before field is nulled, because it clears the lists and arrays the
		// field holds.
		field.release();
		field = null;
		powerMeter = null;
		scoreCounter = null;
		sprites.clear();
		sprites = null;
		app.rawLoader.clear();
		app.imageLoader.clear();
		app.spriteManager.stopAll();
		app.sound.release();
		painter.release();
		snapshot.release();
	}
	
	@Override
	public boolean update() 
	{
			// Each case draws one frame of its scene and may switch sceneState for the next call.
			switch( sceneState )
			{
			case  APP_INIT: 
			{
		    	painter.setColor( 0xff0033cc );
		    	painter.fillRect( 0,0, Screen.width, Screen.height );
		    	painter.setColor( 0xffff0000 );
		    	painter.fillRect( 0, 10, 50, 50 );
				break;
			}
			case  GAME_LOGO: 
			{
				drawField(painter);
				// Fades a black overlay over the board: its alpha is 255 minus app.tween.ease of
				// frameTimer over ANIM_MS, and the fade ends once frameTimer passes ANIM_MS.
				if(fading)
				{
					
					painter.setArgb(((int)(255 - (app.tween.ease(frameTimer, ANIM_MS, 255)))), 0, 0, 0);
					painter.fillRect( 0, 0, Screen.width, Screen.height );
					painter.setAlpha(255);
					
					frameTimer += GameEvents.delta;
					if(frameTimer > ANIM_MS)
					{
						fading = false;
						frameTimer = 0;
					}
					
				}else{
					
					frameTimer += GameEvents.delta;
					// True on the first frame with a positive delta after the fade, so the game is
					// reset almost at once.
					if(frameTimer > 0)
					{
						resetGame();
						drawScene(snapshot, 0);
						fading = true;
						// frameTimer takes fadeDuration, which resetGame has just set to 1000.
						frameTimer = fadeDuration;
						sceneState = SceneState.GAME_START;
					}
				}
				
				break;
			}
			
			case GAME_INIT:
			{
				sceneState = SceneState.GAME_START;
				break;
			}
			case GAME_START:
			{
				// Board logic runs before drawing, so a state change shows on the same frame.
				field.step();
				drawField(painter);
				drawOverlay(painter);
				activeCount = 0;

				Sprite tempSprite;
				int i = 0;
				// Stepping i back after a removal stops the next element from being skipped; the
				// effect loops below use the same pattern.
				for( i=0;i<sprites.size(); i++ ) 
				{
					tempSprite = sprites.get(i);
				    if( tempSprite.isRemoved(painter) ) 
				    {
				    	i--;
				    	sprites.remove( tempSprite );
				    } else {
				    	tempSprite.update(painter);
				    }
				}
				for( i=0; i<field.fallingBlocks.size();i++) 
				{
					GameField.Effect e0 = field.fallingBlocks.get(i);
				    if( e0.update(painter) ) 
				    {
				    	i--;
				    	field.fallingBlocks.remove( e0 );
				    } 
				}
				for( i=0; i<field.fadeEffects.size();i++ ) {
					GameField.Effect e1 = field.fadeEffects.get(i);
				    if( e1.update( painter ) ) 
				    {
				    	i--;
				    	field.fadeEffects.remove( e1 );
				    } 
				}
				
				for( i=0; i<field.popups.size();i++) 
				{
					GameField.Effect e2 = field.popups.get(i);
				    if( e2.update(painter) ) 
				    {
				    	i--;
				    	field.popups.remove( e2 );
				    } 
				}
				app.spriteManager.drawSprite(painter,10);
				app.spriteManager.drawSprite(painter,30);
				app.spriteManager.drawSprite(painter,31);
				// The dimmed frame is left on the canvas, and the result scene later draws the
				// snapshot beneath its panel.
				if(field.state == FieldState.FIELD_GAMEOVER){
					
					painter.setColor( 0x88000000 );
					painter.fillRect( 0, 0, Screen.width, Screen.height );
					
					setScene(SceneState.GAME_RESULT);
					sceneChanged = true;
					fading = true;
					frameTimer = 0;
					return true;
				}
				// Shows the image of the next number to tap next to sprite 50, the outlined label
				// built in loadAssets, until all numbers are done.
				if( field.comboIndex < field.cells.length ) 
				{
	    			painter.drawImage( app.spriteManager.sprites[50].baseImage, Screen.width-80, 35, 6 );
	    			painter.drawImage( blockImages[field.comboIndex], Screen.width-35, 35, 5 );
	    			painter.drawImage( selectBg, Screen.width-35, 35, 5 );
				}
				
				ButtonState[] keys = app.input.buttons;
				// Button 5 carries a clicked sprite id from onSpriteClick; after handling, the
				// frame ends before the tap handling below.
				if(keys[5].pressed)
				{
					switch( keys[5].value )
					{
						case 0 : 
							// Moves to GAME_CUTIN only while powerMeter is uncharged; consume
							// latches it, so later presses do nothing until resetGame resets the
							// meter.
							if(powerMeter.charged == 0){
								fading = true;
								cutinFrame = 0;
								powerMeter.consume(1);
								
								setScene(SceneState.GAME_CUTIN);
								sceneChanged = true;
								
								painter.setColor( 0x88000000 );
								painter.fillRect( 0, 0, Screen.width, Screen.height );

								painter.setAlpha(255);
							}
						break;
		    			case 1 : 
		    			break;
		    			
			    		// Id 10 is the exit button from loadAssets; it opens the pause popup and
			    		// records GAME_START as prevState.
			    		case 10: 
			    			sceneChanged = true;
		    			
			        	 	app.showPopup(R.layout.common_pop_pause);
			    			
			    			setScene(SceneState.GAME_PAUSE);
			    			
			    		break;
			    		// Toggles sound, swaps sprite 30's icon and saves the settings right away.
			    		case 30:
			    			if(app.sound.enabled == true){
			    				app.settings.volume = 0;
			    				app.sound.stop();
			    				app.sound.enabled = false;
			    				app.spriteManager.sprites[30].baseImage = painter.loadImage(R.drawable.sound_off, app.imageLoader);
			    				app.spriteManager.sprites[30].image = app.spriteManager.sprites[30].baseImage;
			    			}else{
			    				app.settings.volume = 1;
			    				app.sound.enabled = true;
			    				app.sound.enable(true);
			    				app.spriteManager.sprites[30].baseImage = painter.loadImage(R.drawable.sound_on, app.imageLoader);
			    				app.spriteManager.sprites[30].image = app.spriteManager.sprites[30].baseImage;
			    			}
			    			app.storage.open();
			    			app.storage.save(app.settings);
			    			app.storage.close();
			    		break;
			    		// quality 0 means high and 1 low; the painter's quality flags and sprite
			    		// 31's icon follow it, and the settings are saved.
			    		case 31:
			    			if(app.settings.quality == 0){
			    				app.settings.quality = 1;
			    	    		painter.setQuality(false,false);
			    				app.spriteManager.sprites[31].baseImage = painter.loadImage(R.drawable.low, app.imageLoader);
			    				app.spriteManager.sprites[31].image = app.spriteManager.sprites[31].baseImage;
			    			}else{
			    				app.settings.quality = 0;
			    				painter.setQuality(true,true);
			    				app.spriteManager.sprites[31].baseImage = painter.loadImage(R.drawable.high, app.imageLoader);
			    				app.spriteManager.sprites[31].image = app.spriteManager.sprites[31].baseImage;
			    			}
			    			app.storage.open();
			    			app.storage.save(app.settings);
			    			app.storage.close();
			    		break;
					}
					
					
					
					// Clearing button 5 lets onSpriteClick queue the next click; button 2 is
					// cleared as well.
					app.sound.play(R.raw.common_select);
					app.spriteManager.running = false;
					keys[5].pressed = false;
					keys[2].pressed = false;
					
	    			return true;
				}
				// Reached only when no sprite click was handled this frame.
				if(keys[0].pressed)
				{
					field.onTap( keys[0].x, keys[0].y );
				}
				break;
			}
			
			case GAME_MAIN:
			{
				
				drawField(painter);
				break;
			}
		
			case GAME_PAUSE:
			{
				// Shows the stored snapshot while the popup is open.
				painter.canvas.drawBitmap( 
						snapshot.bitmap, 0f, 
						0f, painter.paint); 
				
				ButtonState[] keys = app.input.buttons;
				if(keys[5].pressed)
				{
					switch( keys[5].value )
					{
						case 1001 : 
							// Value 1001 goes to GAME_INIT when the pause came from GAME_END;
							// otherwise it wipes the snapshot and returns to the saved scene.
							if(prevState == SceneState.GAME_END)
							{
								sceneState = SceneState.GAME_INIT;
							}else{
								drawScene( snapshot, 0 );
								sceneState =  prevState;
							}
						break;
						
		    			// Value 1000 stores 4 in nextScene and posts EVT_LOGO.
		    			case 1000 : 
		    				GameView.events.nextScene = 4;
		    				GameView.events.post( GameEvents.Event.EVT_LOGO );
		    				
		    			break;
		    			
					}
					// Any handled value closes dialog 0 and frees button 5.
					app.activity.removeDialog(0);
	    			app.input.buttons[5].pressed = false;
	    			app.spriteManager.running = false;
	    			return true;
				}
				break;
			}
			
			case GAME_END:
			{
				painter.canvas.drawBitmap( 
						snapshot.bitmap, 0f, 
						0f, painter.paint); 
				// Waits ANIM_MS over the snapshot, then attaches the rank view on the UI thread
				// and pauses with GAME_END as prevState.
				if(frameTimer >= ANIM_MS){
					fading = false;
					frameTimer = 0;
					app.activity.runOnUiThread(
							new SecondRankViewAttachRunnable(this) );
					prevState = sceneState;
					setScene(SceneState.GAME_PAUSE);
				}else{
					frameTimer += GameEvents.delta;
				}
				break;
			}
			
			
			case GAME_NETRESULT:
			{
				painter.setColor( 0xff000000 );
				painter.fillRect( 0, 0, Screen.width, Screen.height );
				if(fading)
				{
					// Alpha falls linearly from 255, e.g. at 500 ms of 1000 it is 255 - 127 = 128.
					painter.setAlpha(255 - ((frameTimer*255) / ANIM_MS));
					
					painter.canvas.drawBitmap( 
							snapshot.bitmap, 0f, 
							0f, painter.paint); 
					
					frameTimer += GameEvents.delta;
					if(frameTimer > ANIM_MS)
					{
						painter.setAlpha( 255 );
						fading = false;
						frameTimer = 0;
						showResult();
					}
					
					
				}else{
					
					// After the rank view is shown, a board back in FIELD_RESTART moves the scene
					// to GAME_INIT and then GAME_START.
					if(field.state == FieldState.FIELD_RESTART){
						
						
						setScene(SceneState.GAME_INIT);
						fading = true;
						frameTimer = 0;
					}
				
				}
				
				break;
			}
			
			case GAME_RESULT:
			{
				painter.canvas.drawBitmap( 
						snapshot.bitmap, 0f, 
						0f, painter.paint); 
				if(fading){
					painter.setColor( 0x99000000 );
					// For 2000 ms the panel's top and height are eased in; lastScore is taken when
					// the animation ends.
					painter.fillRoundRect(Screen.centerX-150, app.tween.easeInt( frameTimer, 2000, Screen.centerY-50) - 300, 300, app.tween.easeInt( frameTimer, 2000, 300), 50,50, Paint.Style.FILL);
					painter.setAlpha( 255 );
					frameTimer += GameEvents.delta;
					if(frameTimer > 2000)
					{
						lastScore = scoreCounter.score;
						fading = false;
						frameTimer = 0;
						painter.setAlpha( 255 );
					}
					break;
					
				}
				painter.setColor( 0x99000000 );
				painter.fillRoundRect(Screen.centerX-150, Screen.centerY - 350, 300, 300,50,50,Paint.Style.FILL);
				painter.setColor(0xffffffff);
				painter.setTextSize(40, 1);
				painter.drawText(app.context.getString(R.string.selrolio_result), Screen.centerX, Screen.centerY - 350, 1);
				painter.setTextSize(30, 1);
				painter.drawText("Start Time",Screen.centerX, Screen.centerY - 300, 1);
				painter.drawText(startTime, Screen.centerX, Screen.centerY - 270, 1);
				painter.drawText("End Time",Screen.centerX, Screen.centerY - 230, 1);
				painter.drawText(endTime, Screen.centerX, Screen.centerY - 200, 1);
				// Elapsed time in seconds as a float, e.g. 42350 ms prints 42.35.
				painter.drawText(app.context.getString(R.string.selrolio_time) + " : " + ((float)elapsedMs/1000)+" SEC", Screen.centerX, Screen.centerY - 150, 1);
				painter.setTextSize(20, 1);
				painter.drawText(app.context.getString(R.string.selrolio_end_info), Screen.centerX, Screen.centerY + 140 - 200, 9);
				
				if(app.input.buttons[0].pressed){
					app.record.rank = level;
					// Capped at 999999 and stored inverted so shorter times give larger values,
					// e.g. 42350 ms becomes 957649.
					if(elapsedMs > 999999L){
						elapsedMs = 999999L;
					}
					app.record.elapsed = 999999 - (int)elapsedMs;
				    sceneState = SceneState.GAME_NETRESULT;
				    sceneChanged = true;
				    fading = true;
				    frameTimer = 0;
				   } 
				break;
			}
			
			}
		return true;
	}

	/**
	 * View work is posted to the UI thread, as Android requires.
	 */
	void showResult(){
		
		app.activity.runOnUiThread(
				new SecondRankViewAttachRunnable(this) );
		
	}

	/**
	 * Does nothing when no rank view exists; otherwise detaches it on the UI thread.
	 */
	void hideRankView(){
		if(rankView == null){
			return;
		}
		app.activity.runOnUiThread(
				new SecondRankViewDetachRunnable(this) );
	}

	/**
	 * Must run before field is built and before resetGame: it loads settings, builds blockImages,
	 * then creates GameField, which reads blockImages[0].
	 */
	public void loadAssets(){
			frameCount = 0;

			sceneState = SceneState.GAME_LOGO;
			fading = true;		

			// Settings must be loaded before GameField picks the sound and quality icons from
			// them.
			app.storage.open();
			app.storage.load(app.settings);
			app.storage.close();
			
			level = 0;
			bonusLevels = 0;
			lastScore = 0;	
			powerMeter = new PowerMeter(0, 1);
			scoreCounter = new ScoreCounter(Screen.width - 50, 10);
			 placeholder = new Placeholder();
			blockImage = painter.loadImage(R.drawable.selrolio_block, app.imageLoader);
			// Numbered block images, the last one shows "?"
			for (int index = 0; index < blockImages.length-1; index++) {
		    	// Each of the first 63 images is the block bitmap with its number index+1 drawn on
		    	// a fresh offscreen canvas.
		    	blockImages[index] = painter.createImage( blockImage.width,blockImage.height,"item_" + index, app.imageLoader);
		    	painter.getCanvas().setBitmap(blockImages[index].bitmap);
		    	painter.drawImage(blockImage, 0, 0, 0);
		    	painter.setTextSize(blockImage.width/2-3,1);
		    	painter.setColor(0xff000000);
		    	// Black text offset by one pixel under white text gives a drop shadow.
		    	painter.drawText(""+(index+1), blockImage.width/2+1, blockImage.height/2+1, 5);
		    	painter.setTextSize(blockImage.width/2-3,1 );
		    	painter.setColor(0xffffffff);
		    	painter.drawText(""+(index+1), blockImage.width/2, blockImage.height/2, 5);
			}
			// The last slot holds the "?" image that placed blocks show.
			blockImages[blockImages.length-1] = painter.createImage( blockImage.width,blockImage.height,"item_" + (blockImages.length-1), app.imageLoader);
	    	painter.getCanvas().setBitmap(blockImages[blockImages.length-1].bitmap);
	    	painter.drawImage(blockImage, 0, 0, 0);
	    	painter.setTextSize(blockImage.width-3,1);
	    	painter.setColor(0xff000000);
	    	painter.drawText("?", blockImage.width/2+1, blockImage.height/2+1, 5);
	    	painter.setTextSize(blockImage.width-3,1 );
	    	painter.setColor(0xffffffff);
	    	painter.drawText("?", blockImage.width/2, blockImage.height/2, 5);
	    	// Returns the canvas to the screen bitmap after drawing offscreen.
	    	painter.getCanvas().setBitmap(painter.bitmap);


			digit0Sprite = painter.createSpritePair();
	    	digit0Sprite.data = painter.loadSpriteData( R.raw.selrolio_num0, app.rawLoader );
	    	digit0Sprite.image = painter.loadImage( R.drawable.selrolio_num0, app.imageLoader );
			
			digit1Sprite = painter.createSpritePair();
	    	digit1Sprite.data = painter.loadSpriteData( R.raw.selrolio_num1, app.rawLoader );
	    	digit1Sprite.image = painter.loadImage( R.drawable.selrolio_num1, app.imageLoader );
			
			scoreSprite = painter.createSpritePair();
	    	scoreSprite.data = painter.loadSpriteData( R.raw.selrolio_score, app.rawLoader );
	    	scoreSprite.image = painter.loadImage( R.drawable.selrolio_score, app.imageLoader );

	    	selectBg = painter.loadImage( R.drawable.selrolio_selectbg, app.imageLoader);
			  
		    field = new GameField();

			// A pending nextScene jumps straight to that scene by ordinal and is then cleared so
			// it applies once.
			if( GameView.events.nextScene != 0 )
			{
				fading = true;
				frameTimer = 0;
				setSceneByOrdinal(GameView.events.nextScene);
				GameView.events.nextScene = 0;
			}
		    
			// Exit button id 10 with a pressed image linked for onSpriteTouch; ids 20-23 and 50
			// are text sprites, and 50 labels the next-number hint.
			app.spriteManager.setSpriteWithLink( 10, 100, 1, 0, 0, 1, painter.loadImage(R.drawable.selrolio_exit_up, app.imageLoader), painter.loadImage(R.drawable.selrolio_exit_dn, app.imageLoader) );
			app.spriteManager.drawText(app,20, app.context.getString(R.string.selrolio_shop), 40, 0xffffffff, 0xff000000, Screen.centerX, 400, 5);
			app.spriteManager.drawText(app,21, app.context.getString(R.string.selrolio_maxmp), 40, 0xffffffff, 0xff000000, Screen.centerX, 400, 5);
			app.spriteManager.drawText(app,22, app.context.getString(R.string.selrolio_reload), 40, 0xffffffff, 0xff000000, Screen.centerX, 400, 5);
			app.spriteManager.drawText(app,23, app.context.getString(R.string.selrolio_back), 40, 0xffffffff, 0xff000000, Screen.centerX, 400, 5);
			app.spriteManager.drawOutlinedText(app, 50, app.context.getString(R.string.selrolio_next), 50, 0xffffffff, 0xff000000, Screen.width-80, 35, 6, 1 );
			
	}
		
	/**
	 * Starts a new round: resets counters, bumps the level, clears the effect lists and queues a
	 * fresh board fall-in.
	 */
	public void resetGame()
	{
	    startMillis = 0;
	    powerMeter.reset( 0, 1 );
	    cutinFrame = 0;
	    
    	tapCount = 0;
    	nextScore = 0;
    	streak = 0; 
    	timeText = "0.0";
    	timeScale = 1;
    	comboTimer = 0;
    	secondsLeft = 60;
    	activeCount = 0;
    	startLevel = 1;
    	roundActive = true;
    	
    	startDelay = 2000;
    	speed = 3.f;
	    moveLimit = 5;
	    comboLimit =10;
	    maxMoves = 5000;
    	lastScore = 0;	
	    missCount = 0;
	    bonusScore = 0;
	    // fadeDuration is read back in GAME_LOGO as the new frameTimer.
	    fadeDuration = 1000;
		timeLimitMs = 5;
	    advanceLevel();
		
	    cursor.activate();
	    cursor.width=114;
	    cursor.height =50;
	    cursor.layer= 0;
	    cursor.setPosition(designWidth/2, designHeight/2);
	    
	    sprites.clear();
	    field.fadeEffects.clear();
	    field.fallingBlocks.clear();
	    field.popups.clear();
	    // The meter's position is copied from sprite 0, so that sprite must already exist.
	    powerMeter.setPosition( app.spriteManager.sprites[0].posX, app.spriteManager.sprites[0].posY );
	    scoreCounter.reset();

	    // Queues the fall-in; the board stays empty until the FallingBlock effects finish.
	    field.initBoard();
	    // Blocks taps and holds the timer until step sees every falling block placed.
	    field.state = FieldState.FIELD_RESTART;
	    
	}
	
}
