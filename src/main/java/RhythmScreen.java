/*
 * Runs a one-button rhythm round in which notes slide along three horizontal lanes and the player
 * presses a key while a note's countdown is in its last 15 of 40 steps. setStage loads sprites and
 * parses a randomly chosen note chart into per-row arrays. updateState then drives a state machine
 * (0 loading, 1 setup, 2 tutorial, 3 play, 4 finished), and each transition is queued in nextState
 * and applied by applyNextState on the next update. During play advanceRow spawns the current
 * row's notes on schedule, and advanceNotes moves, times and judges them. Shape-0 hits feed back
 * into note speed and countdown speed.
 */
import javax.microedition.lcdui.Graphics;

public final class RhythmScreen extends GameScene
{
	/**
	 * frameTime keeps the latest delta so the helper methods can scale movement and timers without
	 * a parameter; nextState holds a transition that the next updateState applies instead of
	 * running game logic.
	 */
	public int frameTime, state, nextState;
	private int level;
	private Sprite laneSprites[];
	private Sprite footerSprite, headerSprite;
	private Sprite gaugeSprites[];
	public boolean hit;
	/**
	 * keyHit is set by onKey and cleared at the end of each update that is not cut short, so a
	 * press only counts for the update after it; hit exposes the press the play logic used.
	 */
	private boolean keyHit;
	private int laneOffsets[] = new int[3];
	private int baseY, laneSpacing;
	
	public RhythmScreen(int lvl)
	{
		state = nextState = 0;
		// level must be 0, 1 or 2: setStage picks a chart from a nine-entry table at level * 3,
		// and applyNextState indexes a three-entry array with it.
		level = lvl;
	}
	
	public final void stop()
	{
		GameScreen2.clearSelection();
		
		// stop runs after every state change, so the soft key is set only when play (state 3)
		// begins.
		switch(state)
		{
			case 3: GameScreen2.setSoftKey(9, 0); break;
		}
	}
	
	public final void start()
	{
		resetGame();
		// go straight to the setup state if the resources are already loaded
		if(state > 1) nextState = 1;
		// reset to the initial state
		state = 0;
	}
	
	public final void setStage(int stage)
	{
		// Loads one resource per call so loading can be spread over several updates; stages 2-3
		// and 4-5 must run in order because the later stage fills an array the earlier one
		// allocates.
		if(stage == 0)
		{
			nextState = 0;
			state = 0;
			headerSprite = createSprite(65624, true);
		}
		else if(stage == 1)
			footerSprite = createSprite(65631, true);
		else if(stage == 2)
		{
			laneSprites = new Sprite[2];
			laneSprites[0] = createSprite(65625, true);
		}
		else if(stage == 3)
			laneSprites[1] = createSprite(65626, true);
		else if(stage == 4)
		{
			gaugeSprites = new Sprite[2];
			gaugeSprites[0] = createSprite(65709, true);
		}
		else if(stage == 5)
			gaugeSprites[1] = createSprite(65710, true);
		else if(stage == 6)
		{
			int[] ids = { 65627, 65628, 65629, 65630 };
			// Every pool slot gets its own note sprite, so a note's slot index is also its sprite
			// index.
			noteSprites = new Sprite[MAX_NOTES];
			for(int i = 0; i < noteSprites.length; ++i)
				noteSprites[i] = createSprite(ids, true);
		}
		else if(stage == 7)
			centerSprite = createSprite(65697, true);
		else if(stage == 8)
		{
			int ids[] = { 65564, 65565, 65566, 65567, 65568, 65569, 65570, 65571, 65572 };
			int tokens = 0, len;
			// Picks one of three charts for this level at random; each row ends in '=' and each
			// note is a sign, a one-digit lane, a direction byte and a decimal time.
			byte data[] = GameScreen2.getResourceBytes(ids[(level * 3) + nextRandom(3)]);
		
			// count how many frames there are
			for(int i = 0; i < data.length;)
				if(data[i++] == '=')
					++tokens;
			
			// prepare arrays
			rowUpFlags = new boolean[rowCount = tokens][];
			rowNoteIndex = new byte[rowCount][];
			rowRightFlags = new boolean[rowCount][];
			rowTimes = new int[rowCount][];
			
			// parse frame data
			for(int i = 0, k = 0; i < rowCount; ++i)
			{
				// get number of notes in this frame
				for(len = 0, tokens = k; tokens < data.length; ++tokens)
					if(data[tokens] == '+' || data[tokens] == '-')
						++len;
					else if(data[tokens] == '=')
						break;
				
				// prepare arrays
				rowUpFlags[i] = new boolean[len];
				rowNoteIndex[i] = new byte[len];
				rowRightFlags[i] = new boolean[len];
				rowTimes[i] = new int[len];
				
				// read data
				for(tokens = 0; tokens < len; ++tokens)
				{
					// Example: the text +2>1500 followed by a space gives up = true, lane index 1,
					// moving right, time 1500; any byte other than '>' means moving left.
					rowUpFlags[i][tokens] = (data[k++] == '+');
					rowNoteIndex[i][tokens] = (byte)(Integer.parseInt(new String(data, k++, 1)) - 1);
					rowRightFlags[i][tokens] = (data[k++] == '>');
					
					// find length of time string
					for(int start = k; k < data.length; ++k)
						if(data[k] < '0')
						{
							rowTimes[i][tokens] = Integer.parseInt(new String(data, start, k - start));
							break;
						}
					
					// skip to the next note
					while(k < data.length)
						if(data[k] == '+' || data[k] == '-')
							break;
						else
							++k;
				}
			}
		}
		else if(stage == 9)
			nextState = 1;
	}
	
	private void setupRound()
	{
		resetRows();
		hitCount = perfectCount = streak = 0;
		beatRate = MIN_BEAT_RATE;
		beatStrength = MIN_BEAT_STRENGTH;
		// beatTimer -1 means no hit is waiting to be rewarded.
		beatTimer = -1;
		
		// Example: a 30-pixel note gives spacing 20, and on a 320-pixel screen with a 60-pixel
		// center sprite baseY is 320 - 60 - 60 - 10 = 190.
		laneSpacing = noteSprites[0].getHeight() * 2 / 3;
		baseY = GameScreen2.getScreenHeight() - centerSprite.getHeight() - laneSpacing * 3 - (laneSpacing >> 1);
		
		// if there is not enough room for the lanes, fix positioning
		if(baseY < laneSpacing)
		{
			baseY = laneSpacing;
			laneSpacing = (GameScreen2.getScreenHeight() - centerSprite.getHeight() - baseY) / 3;
		}
		
		// set lane positions
		laneOffsets[0] = 0;
		laneOffsets[1] = laneSpacing;
		laneOffsets[2] = 2 * laneSpacing;
	}
	
	public final void onKey(int keyCode, int type)
	{
		if(type == 0)
		{
			switch(GameScreen2.mapKeyCode(keyCode))
			{
				case 53:
					keyHit = true;
					break;
			}
		}
	}
	
	public final int updateState(int delta)
	{
		frameTime = delta;
		
		// Applying a queued transition uses up the whole update, so no game logic runs in that
		// frame.
		if(nextState != 0)
		{
			applyNextState();
			return 0;
		}
		
		switch(state)
		{
			// setup state (runs only once)
			case 1:
				// Clearing the key here keeps a press made before setup from counting as a hit.
				hit = keyHit = false;
				setupRound();
				initNotes();
				nextState = 2;
				break;
				
			// tutorial
			case 2:
				if(!tutorialActive)
					nextState = 3;
				break;
				
			// run the game logic
			case 3:
			{
				if(isChargeReady())
				{
					nextState = 4;
					break;
				}
				
				hit = keyHit;
				
				// Rows are advanced before notes move, so notes spawned this update also move in
				// it.
				advanceRow();
				advanceNotes(hit);
				
				laneSprites[0].advanceTime(delta);
				laneSprites[1].advanceTime(delta);
				
				// advanceNotes sets beatTimer to 1 on a shape-0 hit, and nearestNote still names
				// that note here; the reward raises the speed of later notes through beatRate and
				// how fast countdowns fall through beatStrength.
				if(beatTimer > 0)
				{
					triggerSpark(noteData[nearestNote][FIELD_POSITION] >> 8, baseY + laneOffsets[noteData[nearestNote][FIELD_LANE]], beatTimer);
					beatTimer = -1;
					// The pre-clamp count feeds the scale, so the first hit gives count 1 and the
					// rate rises toward MAX_BEAT_RATE as the streak reaches MAX_STREAK.
					int count = ++streak;
					if(streak >= MAX_STREAK) streak = MAX_STREAK;
					beatRate = MIN_BEAT_RATE + scaleValue(count, MAX_STREAK, MAX_BEAT_RATE - MIN_BEAT_RATE);
					++hitCount;
					count = hitCount;
					if(hitCount >= MAX_HITS) hitCount = MAX_HITS;
					beatStrength = MIN_BEAT_STRENGTH + scaleValue(count, MAX_HITS, MAX_BEAT_STRENGTH - MIN_BEAT_STRENGTH);
				}
				
			} break;
			
			case 4: return 2;
		}
		
		hit = keyHit = false;
		
		return 0;
	}
	
	private void applyNextState()
	{
		switch(nextState)
		{
			case 1:
				// The charge value is looked up by level and is the same for all three; charging
				// stays off until play starts in state 3.
				armCharge(new int[]{ 40 * 1000, 40 * 1000, 40 * 1000 }[level]);
				disableCharge();
				break;
			
			case 2: startTutorial(); break;
			case 3: enableCharge(); break;
		}
		
		state = nextState;
		nextState = 0;
		stop();
	}
	
	public final void render(Graphics g)
	{
		// Nothing is drawn before setup, because baseY and laneOffsets are not computed until
		// then.
		if(state <= 1) return;
		
		tileSprite(g, headerSprite, 0, 0, GameScreen2.getScreenWidth(), baseY + laneOffsets[1]);
		
		// Each lane's notes are drawn before its lane sprite, which is drawn over them; the outer
		// lanes share laneSprites[0].
		drawLane(g, FIELD_LANE0);
		laneSprites[0].draw(g, GameScreen2.getScreenWidth() >> 1, baseY + laneOffsets[0]);
		
		drawLane(g, FIELD_LANE1);
		laneSprites[1].draw(g, GameScreen2.getScreenWidth() >> 1, baseY + laneOffsets[1]);
		
		drawLane(g, FIELD_LANE2);
		laneSprites[0].draw(g, GameScreen2.getScreenWidth() >> 1, baseY + laneOffsets[2]);
		
		// FIELD_CLOCKS is -1, which makes drawLane draw only the countdown gauges, above all
		// lanes.
		drawLane(g, FIELD_CLOCKS);
		footerSprite.draw(g, 0, GameScreen2.getScreenHeight());
		footerSprite.draw(g, GameScreen2.getScreenWidth() - footerSprite.getWidth(), GameScreen2.getScreenHeight());
		centerSprite.draw(g, GameScreen2.getScreenWidth() >> 1, GameScreen2.getScreenHeight());
	}
	
	// rhythm
	public int beatRate, beatTimer, beatStrength, streak, hitCount, perfectCount, rowElapsed, rowStart, rowCount, currentRow, rowsDone;
	public boolean rowUpFlags[][], rowRightFlags[][];
	public byte rowNoteIndex[][];
	public int rowTimes[][];
	public Sprite centerSprite;
	
	private static final int MAX_HITS = 8, MAX_STREAK = 8, MIN_BEAT_RATE = 128, MIN_BEAT_STRENGTH = 48, MAX_BEAT_RATE = 199, MAX_BEAT_STRENGTH = 213;
	
	private void resetRows()
	{
		// Math.abs undoes the spawned markers so every note of every row can spawn again.
		rowStart = -1;
		for(int i = rowElapsed = currentRow = rowsDone = 0; i < rowTimes.length; ++i)
			for(int k = 0; k < rowTimes[i].length; ++k)
				rowTimes[i][k] = Math.abs(rowTimes[i][k]);
	}
	
	private void advanceRow()
	{
		// Negating a due note's time marks it as spawned while keeping its value for the next
		// pass; new notes take the current beatRate as speed and wait 1000 before their countdown
		// starts.
		rowElapsed += frameTime;
		
		for(int i = 0, t; i < rowTimes[currentRow].length; ++i)
			if((t = rowTimes[currentRow][i]) >= 0 && rowElapsed > t)
			{
				rowTimes[currentRow][i] *= -1;
				spawnNote(rowNoteIndex[currentRow][i], rowRightFlags[currentRow][i] ? 1 : -1, rowUpFlags[currentRow][i] ? FIELD_SHAPE0 : FIELD_SHAPE1, beatRate, 1000);
			}
			
		boolean alldead = true;
		for(int i = 0; i < rowTimes[currentRow].length; ++i)
			if(rowTimes[currentRow][i] >= 0)
			{
				alldead = false;
				break;
			}
		
		// Once every note has spawned, the row waits 3000 more before the next row starts.
		if(alldead)
		{
			if(rowStart < 0)
			{
				rowStart = rowElapsed;
				alldead = false;
			}
			else
				alldead = rowElapsed > rowStart + 3000;
		}
		
		if(alldead)
		{
			for(int i = 0; i < rowTimes[currentRow].length; ++i)
				rowTimes[currentRow][i] = Math.abs(rowTimes[currentRow][i]);
			
			// Rows play in chart order on the first pass, then a random row other than the one
			// just played is picked. Example: with 3 rows the order is 0, 1, 2, then random rows.
			if(++rowsDone < rowCount)
			{
				if(++currentRow == rowTimes.length)
					currentRow = 0;
			}
			else
			{
				if(rowCount == 1)
					currentRow = 0;
				else
					for(int old = currentRow; old == currentRow;)
						currentRow = nextRandom(rowCount);
			}
			rowElapsed = 0;
			rowStart = -1;
		}
	}
	
	/**
	 * POSITION is an x coordinate in 8.8 fixed point, TIMER a countdown in 8.8 that is -1 before
	 * it starts, and DONE marks a note already hit.
	 */
	public static int
		FIELD_POSITION = 0, FIELD_LANE = 1, FIELD_SPEED = 2,
		FIELD_DIRECTION = 3,
		FIELD_KIND = 4, FIELD_TIMEOUT = 5, FIELD_AGE = 6,
		FIELD_TIMER = 7,
		FIELD_DONE = 8, FIELD_COUNT = 9;
	
	private static final int
		FIELD_SHAPE0 = 0, FIELD_SHAPE1 = 1,
		FIELD_LANE0 = 0, FIELD_LANE1 = 1, FIELD_LANE2 = 2, FIELD_CLOCKS = -1;
	
	public static int MAX_NOTES = 4 * 4;
	
	public int noteData[][];
	/**
	 * freeSlots holds live slot numbers in its first activeCount entries; spriteExtent is the
	 * width of the last spawned note and serves as the off-screen margin for all notes.
	 */
	public int freeSlots[], activeCount, spriteExtent, nearestNote = -1;
	public Sprite noteSprites[];
	
	private void initNotes()
	{
		activeCount = 0;
		noteData = new int[MAX_NOTES][];
		freeSlots = new int[MAX_NOTES];
		for(int i = 0; i < MAX_NOTES; ++i)
			freeSlots[i] = i;
	}

	private int spawnNote(byte lane, int direction, int kind, int speed, int timeout)
	{
		if(activeCount == freeSlots.length)
			return -1;
		
		int slot = freeSlots[activeCount++];
		noteData[slot] = new int[FIELD_COUNT];
		// Example: a 20-pixel sprite moving left on a 240-pixel screen starts at x = 240 + 10 =
		// 250, just off the right edge.
		int startX = (direction < 0 ? GameScreen2.getScreenWidth() : 0);
		noteData[slot][FIELD_POSITION] = startX << 8;
		noteData[slot][FIELD_LANE] = lane;
		noteData[slot][FIELD_DIRECTION] = direction;
		noteData[slot][FIELD_KIND] = kind;
		noteData[slot][FIELD_SPEED] = speed;
		noteData[slot][FIELD_TIMEOUT] = timeout;
		noteData[slot][FIELD_TIMER] = -1;
		// Each kind has two sequences, and the odd one is used for rightward notes.
		noteSprites[slot].setSequence(kind * 2 + (direction > 0 ? 1 : 0), 1, true);
		spriteExtent = noteSprites[slot].getWidth();
		
		noteData[slot][FIELD_POSITION] += (((spriteExtent / 2) * direction ) * -1) << 8;
		
		return slot;
	}
	
	private void freeNote(int index)
	{
		// The freed slot is swapped to just past the live entries, so the last live note takes its
		// place in the iteration order.
		for(int i = 0; i < MAX_NOTES; ++i)
			if(freeSlots[i] == index)
			{
				freeSlots[i] = freeSlots[--activeCount];
				freeSlots[activeCount] = index;
				noteData[index] = null;
				return;
			}
	}
	
	private boolean advanceNotes(boolean keyPressed)
	{
		int t;
		
		boolean wasKeyPressed = keyPressed;
		boolean triggeredFlashHit = false;
		int minTimer = 100000;
		
		nearestNote = -1;
		// nearestNote becomes the running countdown with the smallest positive value, the only
		// note a press can act on in this update.
		for(int i = 0; i < activeCount; ++i)
		{
			t = freeSlots[i];
			if(noteData[t][FIELD_TIMER] > 0 && noteData[t][FIELD_TIMER] < minTimer)
			{
				minTimer = noteData[t][FIELD_TIMER];
				nearestNote = t;
			}
		}
		
		for(int i = 0; i < activeCount; ++i)
		{
			t = freeSlots[i];
			// Example: speed 128 with a delta of 40 gives s = 256, one whole pixel in 8.8.
			int s = noteData[t][FIELD_SPEED] * frameTime / 20;
			noteData[t][FIELD_POSITION] += s * noteData[t][FIELD_DIRECTION];
			
			if(	(noteData[t][FIELD_DIRECTION] < 0 && (noteData[t][FIELD_POSITION] >> 8) < -spriteExtent)
			|| 	(noteData[t][FIELD_DIRECTION] > 0 && (noteData[t][FIELD_POSITION] >> 8) > GameScreen2.getScreenWidth() + spriteExtent))
			{
				// The last live note now stands at i and is handled next.
				freeNote(t);
				--i;
				continue;
			}
			else if((noteData[t][FIELD_POSITION] >> 8) >= 0 && (noteData[t][FIELD_POSITION] >> 8) < GameScreen2.getScreenWidth())
			{
				// Age only grows on screen; after the timeout the countdown starts at 40 << 8 and
				// falls by beatStrength * frameTime / 20, snapping to 0 once below 1 << 8.
				noteData[t][FIELD_AGE] += frameTime;
				
				if(noteData[t][FIELD_TIMER] < 0)
				{
					if(noteData[t][FIELD_TIMEOUT] < noteData[t][FIELD_AGE])
						noteData[t][FIELD_TIMER] = 40 << 8;
				}
				else
				{
					noteData[t][FIELD_TIMER] -= (beatStrength * frameTime / 20);
					if((noteData[t][FIELD_TIMER] >> 8) < 1)
						noteData[t][FIELD_TIMER] = 0;
				}
			}
			
			// A hit note stays until its sprite animation finishes, then its slot is freed.
			if(noteData[t][FIELD_DONE] != 0)
			{
				if(noteSprites[t].isFinished())
				{
					freeNote(t);
					--i;
				}
				else
					noteSprites[t].advanceTime(frameTime);
			}
			else
			{
				// A countdown of 1 to 15 whole units is a hit, and anything else flashes as a
				// miss; either way the countdown is zeroed, so the note is not judged again.
				if(keyPressed && nearestNote == t)
				{
					if((noteData[t][FIELD_TIMER] >> 8) > 0 && (noteData[t][FIELD_TIMER] >> 8) <= 15)
					{
						keyPressed = false;
						
						if(noteData[t][FIELD_KIND] == FIELD_SHAPE0)
						{
							startPulse(noteData[nearestNote][FIELD_POSITION] >> 8, baseY + laneOffsets[noteData[nearestNote][FIELD_LANE]]);
							beatTimer = 1;
							++perfectCount;
						}
						else
						{
							startFlash(noteData[nearestNote][FIELD_POSITION] >> 8, baseY + laneOffsets[noteData[nearestNote][FIELD_LANE]]);
							triggeredFlashHit = true;
						}
						
						noteData[t][FIELD_DONE] = 1;
					}
					else
						startFlash(noteData[nearestNote][FIELD_POSITION] >> 8, baseY + laneOffsets[noteData[nearestNote][FIELD_LANE]]);
					
					noteData[t][FIELD_TIMER] = 0;
				}
			}
		}
		
		// Returns true for a press that hit nothing or for a shape-1 hit.
		if(wasKeyPressed && keyPressed)
			return true;
		else if(triggeredFlashHit)
			return true;
		
		return false;
	}
	
	private void drawLane(Graphics g, int lane)
	{
		for(int i = 0; i < activeCount; ++i)
		{
			int index = freeSlots[i];
			
			int x = noteData[index][FIELD_POSITION] >> 8;
			int y = baseY + laneOffsets[noteData[index][FIELD_LANE]];
			
			if(lane == noteData[index][FIELD_LANE])
				noteSprites[index].draw(g, x, y);
			
			// Example: with 10 gauge frames, t = 20 gives frame 10 - 5 - 1 = 4, while t = 40 gives
			// -1 and is skipped; the second gauge sprite is used below 15.
			if (lane < 0)
			{
				int t = noteData[index][FIELD_TIMER] >> 8;
				if(t > 0)
				{
					int gauge = t < 15 ? 1 : 0;
					int k = (t * gaugeSprites[gauge].getFrameCount()) / 40;
					k = gaugeSprites[gauge].getFrameCount() - k - 1;
					if(k >= 0)
					{
						gaugeSprites[gauge].setCurrentFrame(k);
						gaugeSprites[gauge].draw(g, x, y);
					}
				}
			}
		}
	}
}
