/*
 * Runs a top-down driving round in which the player's car, object 0, steers along a road panel
 * while other cars are spawned ahead and overtaken. setStage loads sprites, and updateState drives
 * a queued state machine (loading, setup, tutorial, play, finished) through applyNextState. Play
 * advances in fixed 50-unit ticks that accelerate or brake the player, spawn cars, move everything
 * through updateObjects and recompute scroll. render draws the panel and every object shifted by
 * scroll.
 */
import javax.microedition.lcdui.Graphics;

public final class RoadScreen extends GameScene
{
	public int frameTime;
	private int state, nextState;
	/**
	 * passCount counts cars overtaken at top speed and raises the top speed by 32 each; steer is
	 * -1, 0 or 1.
	 */
	private int passCount, tickTimer, steer;
	/**
	 * Object coordinates are road-local 8.8 values, so drawing adds roadX and roadY and subtracts
	 * scroll.
	 */
	private int roadX, roadY, scroll, roadWidth, carWidth, carHeight, stripeWidth = 2, stripeLength = 12;
	private Sprite trackSprite, carSprites[];
	
	public RoadScreen()
	{
		state = nextState = 0;
	}
	
	public final void stop()
	{
		GameScreen2.clearSelection();
		
		if(state == 3)
			GameScreen2.setSoftKey(9, 0);
	}
	
	public final void onKey(int keyCode, int type)
	{
		if(type == 0)
		{
			switch(GameScreen2.mapKeyCode(keyCode))
			{
				// A release of any key (type 1) straightens the car.
				case 52: steer = -1; break;
				case 54: steer = 1; break;
			}
		}
		else if(type == 1)
			steer = 0;
	}
	
	public final void start()
	{
		resetGame();
		
		// go straight to the setup state if the resources are already loaded
		if(state > 1) nextState = 1;
	}
	
	public final void setStage(int stage)
	{
		if(stage == 0)
		{
			// The track sprite is only loaded on portrait screens, and applyNextState and render
			// use it under the same test.
			if(GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight())
				trackSprite = createSprite(131117, true);
		}
		else if(stage == 1)
		{
			carSprites = new Sprite[3];
			carSprites[0] = createSprite(65696, true);
		}
		else if(stage == 2)
			carSprites[1] = createSprite(65694, true);
		else if(stage == 3)
			carSprites[2] = createSprite(65695, true);
		else if(stage == 4)
			nextState = 1;
	}
	
	public final int updateState(int delta)
	{
		frameTime = delta;
		
		if(nextState != 0)
		{
			applyNextState();
			return 0;
		}
		
		switch(state)
		{
			case 1:
				nextState = 2;
				break;
				
			case 2:
				if(!tutorialActive)
					nextState = 3;
				break;
				
			case 3:
				tickTimer += delta;
				// Time is used up in 50-unit steps so the driving does not depend on frame length;
				// the remainder carries into the next update.
				while(tickTimer > 50)
				{
					tickTimer -= 50;
					
					if(isChargeReady())
					{
						nextState = 4;
						// This break leaves only the tick loop; the finished state is applied on
						// the next update.
						break;
					}
					
					int x;
							
					// steer the player's car
					objects[0][FIELD_X] += (2 << 8) * steer;
					
					spawnTimer += 50;
					
					// While half the car hangs past either road edge, speed drops by 32 per tick
					// until it is no longer above 256.
					if((((x = (objects[0][FIELD_X] >> 8)) - (carWidth >> 1)) < 0) || ((x + (carWidth >> 1)) > roadWidth))
					{
						if(objects[0][FIELD_SPEED] > 8 << 5)
							objects[0][FIELD_SPEED] -= 32;
					}
					else
					{
						// spawnTimer stays at 0 while accelerating, so cars only appear at top
						// speed, one every 250.
						if(objects[0][FIELD_SPEED] < 2815 + passCount * 32)
						{
							objects[0][FIELD_SPEED] += 32;
							spawnTimer = 0;
						}
						else if(spawnTimer >= 250)
						{
							spawnTimer = 0;
							// A new car gets an x that keeps it fully on the road, starts one car
							// length above the view, and moves 5 pixels per tick, slower than the
							// player at top speed.
							spawnObject(((nextRandom(roadWidth - carWidth)) + (carWidth >> 1)) << 8, (scroll - carHeight) << 8, (5 << 8), 1 + nextRandom(2));
						}
					}
					
					if(objects[0][FIELD_X] >> 8 < 0)
						objects[0][FIELD_X] = 0;
					else if(objects[0][FIELD_X] >> 8 >= roadWidth)
						objects[0][FIELD_X] = roadWidth << 8;
					
					updateObjects();
					// The view follows the player so the car stays at the same height in the
					// panel.
					this.scroll = (objects[0][FIELD_Y] >> 8) - scaleValue(85, 100, panelHeight);
				}
				break;
				
			case 4: return 2;
		}
		
		return 0;
	}
	
	private void applyNextState()
	{
		switch(nextState)
		{
			case 1:
				tickTimer = 0;
				centerX = GameScreen2.getScreenWidth() >> 1;
				centerY = GameScreen2.getScreenHeight() >> 1;
				
				if(GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight())
				{
					// custom road graphic is present
					short[] dim = trackSprite.frameData;
					// Frame 0 supplies four shorts: panel x and y relative to the screen centre,
					// then width and height.
					for(int i = trackSprite.findFrameOffset(0), k = 0;;)
					{
						if(k % 4 == 0) roadLeft = centerX + dim[i++]; else
							if(k % 4 == 1) roadTop = centerY + dim[i++]; else
								if(k % 4 == 2) panelWidth = dim[i++]; else
								{
									panelHeight = dim[i];
									break;
								}
						++k;
					}
				}
				else
				{
					// no custom road graphic, so we need to construct it
					panelWidth = panelHeight = 128;
					roadLeft = centerX - (panelWidth >> 1);
					roadTop = centerY - (panelHeight >> 1);
				}
				
				roadWidth = panelWidth >> 1;
				roadX = roadLeft + ((panelWidth - roadWidth) >> 1);
				roadY = roadTop;
				
				carWidth = carSprites[0].getWidth();
				carHeight = carSprites[0].getHeight();
				
				resetObjects();
				// Object 0 is the player's car; it stays at freeSlots[0] because the removal loop
				// starts at 1.
				spawnObject((roadWidth >> 1) << 8, 0, 0, 0);
				spawnTimer = 0;
				passCount = 0;
				armCharge(40 * 1000);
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
		if(state <= 1) return;
		
		int scrW = GameScreen2.getScreenWidth();
		int scrH = GameScreen2.getScreenHeight();
		
		g.setColor(0xCC6408);
		g.fillRect(0, 0, scrW, scrH);
		
		if(GameScreen2.getScreenWidth() <= GameScreen2.getScreenHeight())
		{
			if(trackSprite != null)
			{
				trackSprite.setCurrentFrame(0);
				// The track frame follows the steering: 1 for left, 2 for right, 0 otherwise.
				if(steer < 0)
					trackSprite.setCurrentFrame(1);
				else if(steer > 0)
					trackSprite.setCurrentFrame(2);
		
				trackSprite.draw(g, centerX, centerY);
			}
		}
		else
		{
			// draw sidewalks
			g.setColor(0xAA3200);
			g.fillRect(roadLeft - 16, roadTop - 16, panelWidth + 32, panelHeight + 32);
			g.setColor(0x000000);
			g.fillRect(roadLeft - 8, roadTop - 8, panelWidth + 16, panelHeight + 16);
		}
			
		// clip to road panel and render it
		g.setClip(roadLeft, roadTop, panelWidth, panelHeight);
		g.setColor(0x00FF00);
		g.fillRect(roadLeft, roadTop, panelWidth, panelHeight);
		g.setColor(0x000000);
		g.fillRect(roadX, roadY, roadWidth, panelHeight);
		
		// draw road stripes
		int x = roadWidth / 3;
		g.setColor(0xFFFFFF);
		// Example: at scroll -30, 30 % 24 = 6, so stripes start at y = -18, 6, 30 and move down as
		// the car advances.
		for(int y = (Math.abs(scroll) % (stripeLength << 1)) - (stripeLength << 1); y < panelHeight; y += stripeLength << 1)
		{
			g.fillRect(roadX + x - (stripeWidth >> 1), roadY + y, stripeWidth, stripeLength);
			g.fillRect(roadX + (x << 1) - (stripeWidth >> 1), roadY + y, stripeWidth, stripeLength);
		}
		
		// draw sprites
		if(state >= 3)
			drawObjects(g);
		
		g.setClip(0, 0, scrW, scrH);
	}
	
	private static int
		MAX_OBJECTS = 16, FIELD_X = 0, FIELD_Y = 1, FIELD_SPEED = 2, FIELD_SPRITE = 3, FIELD_HIT = 4, FIELD_COUNT = 5;
	
	private int objects[][], freeSlots[], objectCount, spawnTimer, roadLeft, roadTop, panelWidth, panelHeight, centerX, centerY;
	
	private void resetObjects()
	{
		objectCount = 0;
		objects = new int[MAX_OBJECTS][];
		freeSlots = new int[MAX_OBJECTS];
		for(int i = 0; i < MAX_OBJECTS; ++i)
			freeSlots[i] = i;
	}
	
	private int spawnObject(int x, int y, int speed, int sprite)
	{
		if(objectCount == freeSlots.length)
			return -1;
		
		int index = freeSlots[objectCount++];
		objects[index] = new int[FIELD_COUNT];
		
		objects[index][FIELD_X] = x;
		objects[index][FIELD_Y] = y;
		objects[index][FIELD_SPEED] = speed;
		objects[index][FIELD_SPRITE] = sprite;
		
		return index;
	}
	
	private void removeObject(int index)
	{
		for(int i = 0; i < MAX_OBJECTS; ++i)
			if(freeSlots[i] == index)
			{
				freeSlots[i] = freeSlots[--objectCount];
				freeSlots[objectCount] = index;
				objects[index] = null;
				return;
			}
	}
	
	private void updateObjects()
	{
		int index;
		
		for(int i = 0; i < objectCount; ++i)
		{
			index = freeSlots[i];
			// Moving forward lowers Y, so a larger Y means further behind.
			objects[index][FIELD_Y] -= objects[index][FIELD_SPEED];
		}
		
		for(int i = 1; i < objectCount; ++i)
		{
			index = freeSlots[i];
			
			// A car is removed when it is more than panelHeight + carHeight below the view top or
			// more than panelHeight above it.
			if(((objects[index][FIELD_Y] >> 8) - scroll) > (panelHeight + carHeight) || ((objects[index][FIELD_Y] >> 8) - scroll) < (-panelHeight))
				removeObject(index);
		}
		
		for(int i = 1; i < objectCount; ++i)
		{
			index = freeSlots[i];
			
			// Touching any car drops the player to speed 32 and loses all passes.
			if(overlaps(objects[index][FIELD_X] >> 8, objects[index][FIELD_Y] >> 8, carWidth, carHeight, objects[0][FIELD_X] >> 8, objects[0][FIELD_Y] >> 8, carWidth, carHeight))
			{
				objects[0][FIELD_SPEED] = 32;
				passCount = 0;
			}
			
			// A car counts as passed once, when it first falls behind the player, and adds to
			// passCount only at base top speed.
			if(objects[index][FIELD_HIT] == 0 && objects[index][FIELD_Y] > objects[0][FIELD_Y])
			{
				objects[index][FIELD_HIT] = 1;
				
				triggerSpark(roadX + (objects[index][FIELD_X] >> 8), roadY + (objects[index][FIELD_Y] >> 8) - scroll, 1);
				
				if(objects[0][FIELD_SPEED] >= 2815)
					++passCount;
			}
		}
	}
	
	private void drawObjects(Graphics g)
	{
		for(int i = 0, index; i < objectCount; ++i)
		{
			index = freeSlots[i];
			carSprites[objects[index][FIELD_SPRITE]].draw(g, roadX + (objects[index][FIELD_X] >> 8), roadY + (objects[index][FIELD_Y] >> 8) - scroll);
		}
	}
	
	private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Boxes are given by top-left corner and size, and boxes that only share an edge do not
		// overlap.
		if(x2 < x1 + w1 && x2 + w2 > x1 && y2 < y1 + h1 && y2 + h2 > y1)
			return true;
		return false;
	}
}
