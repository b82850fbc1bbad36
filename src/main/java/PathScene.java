/*
 * Runs a map screen where the player's avatar hops between linked nodes and a second avatar walks
 * a scripted story path, both moving in 12-bit fixed point. loadStage must run stages 0 to 4 in
 * order before update or paint, since stage 3 reads node centres from the map sprite loaded in
 * stage 0 and update uses the arrow sprites from stage 2. Each update clamps the time step, eases
 * the camera, runs the step-numbered script in updateDialog, turns a pending event into a level
 * start or a story advance, and moves both avatars. handleKey changes the node or sets event
 * flags, and paint draws everything from the same static state.
 */
import javax.microedition.lcdui.Graphics;

public final class PathScene
{
  /**
   * Story progress counter. updateDialog dispatches on it, and guide arrivals, closed dialogs and
   * node events all advance it.
   */
  public static int step = 0;

  /**
   * Node the player has selected. While avatar 0 rests, update copies it into targetNode[0], so
   * changing it starts a walk.
   */
  public static int node;

  /**
   * Node as of the previous paint. The info box and arrows stay hidden on the frame the node
   * changes, and nodes 3 and 11 block confirm and the close soft key.
   */
  public static int prevNode;

  /**
   * Milliseconds accumulated by update. paint swaps animFrames every 500 of them.
   */
  private static int tick;

  /**
   * When set before loadStage stage 3, node is incremented once after avatar 0 is placed, so
   * avatar 0 starts on the old node and walks to the next.
   */
  public static boolean advanceRequested;

  /**
   * Index 0 is the player, index 1 the guide. paint swaps avatars[0] between the front and back
   * sprites by Background.mode.
   */
  public static Sprite[] avatars = new Sprite[2];

  private static Sprite mapSprite;

  private static Sprite frontSprite;

  private static Sprite backSprite;

  /**
   * Node centres in map pixels, indexed by the node number read from the map's frame data.
   */
  private static int[] nodeX;

  private static int[] nodeY;

  /**
   * Camera centre in map pixels. update eases it toward whichever avatar it follows.
   */
  private static int camX;

  private static int camY;

  public static String[] labels;

  /**
   * Set by a confirm key or by arrival at a souvenir node; the next update consumes it.
   */
  private static boolean eventPending;

  /**
   * Turns the next pending event into a return of 36 instead of node handling.
   */
  private static boolean cancelRequested;

  /**
   * True during the intro walk; the camera then follows avatar 1 and direction keys are ignored.
   */
  public static boolean walking;

  /**
   * Player can act: no intro walk, avatar 0 at rest and no dialog open.
   */
  private static boolean idle;

  /**
   * Last idle value, so soft keys change only when idle flips.
   */
  private static boolean wasIdle = true;

  /**
   * Badge count last shown, so the badge sequence is not restarted every frame.
   */
  private static int lastBadge;

  private static Sprite currentMarker;

  private static Sprite nodeMarker;

  private static Sprite leftArrow;

  private static Sprite rightArrow;

  private static Sprite upArrow;

  private static Sprite downArrow;

  private static Sprite[] animFrames = new Sprite[2];

  /**
   * Badge whose sequence (count - 1) shows the collected count for the current node.
   */
  private static Sprite countBadge = new Sprite(Resources.loadFrames(new int[] { 0x0002_0018, 0x0002_001A, 0x0002_0019 }, true), true);

  private static String title;

  /**
   * Node each avatar last reached; differs from targetNode while that avatar walks.
   */
  public static int[] currentNode = new int[2];

  /**
   * Node each avatar heads for; a difference from currentNode starts a move.
   */
  public static int[] targetNode = new int[2];

  // avatar positions in 12-bit fixed point
  public static int[] posX = new int[2];

  public static int[] posY = new int[2];

  /**
   * Set when a move starts and cleared on arrival within 3 pixels.
   */
  public static boolean[] isMoving = new boolean[2];

  // per node: { up, down, left, right, puzzle, piece }; links are offsets to the
  // neighbouring node, puzzle is negative at souvenir nodes
  public static final int[][] nodeTable =
  {
    { 0, 0, 0, 1, 4, 0 },
    { 1, 0, -1, 0, 1, 0 },
    { 0, -1, 0, 1, 5, 0 },
    { 2, 1, -1, 3, -1, -1 },
    { -1, 0, 0, 0, 9, 0 },
    { 0, -2, 0, 0, 7, 0 },
    { 0, 0, -3, 1, 3, 0 },
    { 0, 0, -1, 1, 1, 1 },
    { 0, 1, -1, 0, 0, 0 },
    { -1, 0, 0, 1, 4, 1 },
    { 0, 0, -1, 1, 2, 0 },
    { 1, 2, -1, 3, -1, -1 },
    { 0, -1, 0, 0, 8, 0 },
    { -2, 0, 0, 0, 11, 0 },
    { 1, 0, -3, 0, 5, 1 },
    { 0, -1, 0, 1, 6, 0 },
    { 1, 0, -1, 0, 4, 2 },
    { 0, -1, 0, 1, 2, 1 },
    { 0, 1, -1, 0, 0, 1 },
    { -1, 0, 0, 1, 3, 1 },
    { 0, 0, -1, 1, 1, 2 },
    { 0, 0, -1, 0, 10, 0 }
  };

  /**
   * Extra x added to the guide by getFollowX, kept between 0 and about the front sprite's width.
   */
  public static int bobOffset;

  static
  {
    int[] order = { 4, 1, 0, 10 };
  }

  /**
   * Frees the map sprite and labels; stages 0 and 4 of loadStage rebuild them.
   */
  public static void release()
  {
    if (mapSprite != null)
      mapSprite.release();
    mapSprite = null;
    labels = null;
  }

  /**
   * Number of stages loadStage accepts, numbered 0 to 4.
   */
  public static int getStageCount()
  {
    return 5;
  }

  /**
   * Loads in stages so the caller can spread the work; order matters because stage 3 reads
   * mapSprite and stage 4 lays out boxes measured in stage 1.
   */
  public static void loadStage(int stage)
  {
    final int SCREEN_W = GameScreen2.getScreenWidth();
    final int SCREEN_H = GameScreen2.getScreenHeight();
    switch (stage)
    {
    case 0:
      eventPending = false;
      cancelRequested = false;
      idle = false;
      UiDialogs.init();

      mapSprite = new Sprite(Resources.loadFrames(0x0001_0122), true);
      frontSprite = new Sprite(Resources.loadFrames(0x0002_0004), true);
      backSprite = new Sprite(Resources.loadFrames(0x0002_0005), true);
      avatars[0] = frontSprite;
      avatars[1] = new Sprite(Resources.loadFrames(new int[] { 0x0002_0002, 0x0002_0003 }, false), true);
      break;

    case 1:
      animFrames[0] = new Sprite(Resources.loadFrames(0x0002_0001), true);
      animFrames[1] = new Sprite(Resources.loadFrames(0x0002_0000), true);
      // Reserves two font lines on screens at least 165 px tall and one otherwise, the same
      // threshold paint uses to add the score row.
      Background.measure(SCREEN_W, SCREEN_H >= 165 ? 2 * DCFair.getDefaultFont().getHeight()
          : 1 * DCFair.getDefaultFont().getHeight());
      break;

    case 2:
      leftArrow = new Sprite(Resources.loadFrames(0x0001_0049), true);
      rightArrow = new Sprite(Resources.loadFrames(0x0001_004B), true);
      upArrow = new Sprite(Resources.loadFrames(0x0001_0043), true);
      downArrow = new Sprite(Resources.loadFrames(0x0001_0046), true);
      break;

    case 3:
      currentMarker = new Sprite(Resources.loadFrames(0x0001_0121), true);
      nodeMarker = new Sprite(Resources.loadFrames(0x0001_0121), true);
      // determine object positions
      mapSprite.setCurrentFrame(0);
      short[] data = mapSprite.frameData;
      int p = mapSprite.getFrameDataOffset();

      // Frame data starts with the node count, then five shorts per node: index, left, top, width,
      // height. The centre is left plus half the width, so left 40 and width 11 give x 45. Indices
      // come from the data, so entries may be in any order but must be below the count.
      nodeX = new int[data[p++]];
      nodeY = new int[nodeX.length];
      for (int i = 0; i < nodeX.length; i++)
      {
        final int frame = data[p++];
        final int tLeft = data[p++];
        final int tTop = data[p++];
        final int tWidth = data[p++];
        final int tHeight = data[p++];
        nodeX[frame] = tLeft + (tWidth >> 1);
        nodeY[frame] = tTop + (tHeight >> 1);
      }
      // Avatar 0 and the camera are placed before advanceRequested bumps node, so the first update
      // walks the avatar on to the next node.
      posX[0] = nodeX[node] << 12;
      posY[0] = nodeY[node] << 12;
      currentNode[0] = node;
      targetNode[0] = node;
      camX = nodeX[node];
      camY = nodeY[node];

      if (advanceRequested)
      {
        advanceRequested = false;
        node++;
      }

      // first visit: the second avatar walks in from the last node
      if (step == 0)
      {
        walking = true;
        // The guide starts on node 21 bound for 20. The camera is raised half an avatar height to
        // centre on the body.
        posX[1] = nodeX[21] << 12;
        posY[1] = nodeY[21] << 12;
        currentNode[1] = 21;
        targetNode[1] = 20;
        camX = nodeX[21];
        camY = nodeY[21] - (avatars[0].getHeight() >> 1);
      }
      // otherwise a resting guide stands on its node (after a restart, read from the progress)
      else if (!isMoving[1])
      {
        // A resting guide is snapped onto its current node; a moving one keeps its position.
        posX[1] = nodeX[currentNode[1]] << 12;
        posY[1] = nodeY[currentNode[1]] << 12;
      }
      // Leaving a screen clears the soft keys: the first update sets them again, as idle (false
      // only while the intro walk runs) then differs from wasIdle.
      wasIdle = walking;
      break;

    case 4:
      // Twelve strings, matching the puzzle values 0 to 11 in column 4 of nodeTable that paint
      // uses to pick a label.
      final int[] labelIds = { 210, 211, 212, 213, 214, 215, 216, 217, 219, 218, 221, 220 };
      labels = new String[labelIds.length];
      for (int i = 0; i < labelIds.length; i++)
      {
        labels[i] = GameScreen2.readString(labelIds[i]);
      }
      title = GameScreen2.readString(236);

      // Margins scale 6 px from a 176 by 208 layout. A 240 by 320 screen gives 6*320/208 = 9
      // vertically and 6*240/176 = 8 horizontally.
      final int BOX_TOP = 6 * SCREEN_H / 208;
      final int BOX_BOTTOM = 6 * SCREEN_H / 208;
      final int BOX_LEFT = 6 * SCREEN_W / 176;
      final int BOX_RIGHT = 6 * SCREEN_W / 176;
      final int fontHeight = DCFair.getDefaultFont().getHeight();
      // The box starts below a title line and ends above the soft-key row.
      Background.setBounds(BOX_LEFT, BOX_TOP + Background.gap + fontHeight,
          SCREEN_W - BOX_LEFT - BOX_RIGHT, SCREEN_H - BOX_BOTTOM
          - GameScreen2.getRowHeight() - Background.gap - BOX_TOP - fontHeight);
      break;
    }
  }

  /**
   * Returns 35 after Config.startLevel, 36 after a cancel, and -1 to stay on the map.
   */
  public static int update(int dt)
  {
    // The clamp keeps easing fractions below one: at 200 ms the camera covers 200/256 of its gap
    // and an avatar's step stays within the per-frame cap.
    if (dt > 200)
      dt = 200;
    final int SCREEN_W = GameScreen2.getScreenWidth();

    tick += dt;

    // Soft keys are set only when idle flips, and never on nodes 3 or 11 for key 0, the nodes
    // where handleKey ignores confirm.
    idle = !walking && !isMoving[0] && !UiDialogs.dialogOpen;
    if (idle != wasIdle)
    {
      if (idle)
      {
        GameScreen2.clearSelection();
        if (prevNode != 3 && prevNode != 11)
          GameScreen2.setSoftKey(0, 0);
        GameScreen2.setSoftKey(13, 0);
      }
      else
      {
        GameScreen2.clearSelection();
        if (walking)
        {
          if (UiDialogs.dialogOpen)
            GameScreen2.setSoftKey(15, 0);
          else
            GameScreen2.setSoftKey(14, 0);
        }
        else if (UiDialogs.dialogOpen)
          GameScreen2.setSoftKey(15, 0);
      }
    }
    wasIdle = idle;

    // The camera follows the guide during the intro walk and the player otherwise, shifted right
    // by one avatar width while the guide speaks.
    int moving = 0;
    int dialogPx = 0;
    if (walking)
      moving = 1;
    if (UiDialogs.dialogOpen && UiDialogs.speaker == 1)
      dialogPx = avatars[0].getWidth();
    int worldX = (posX[moving] >> 12) + dialogPx;
    int worldY = (posY[moving] >> 12) - (avatars[0].getHeight() >> 1);
    // Lowering the target by half the box height keeps the avatar clear of the info box when idle
    // or walking.
    if (idle || wasIdle || isMoving[0])
      worldY += Background.measuredHeight >> 1;
    // Each frame covers dt/256 of the gap, so a 100 px gap at dt 64 moves 25 px. A zero step is
    // forced to 1 px so the camera still reaches the target.
    int dx = ((worldX - camX) * dt) >> 8, dy = ((worldY - camY) * dt) >> 8;
    if (dx == 0)
    {
      if (camX < worldX)
        dx = 1;
      if (camX > worldX)
        dx = -1;
    }
    if (dy == 0)
    {
      if (camY < worldY)
        dy = 1;
      if (camY > worldY)
        dy = -1;
    }
    // The intro ends only when the guide rests on node 0 and the camera has already settled on its
    // target this frame; step then advances once.
    if (!isMoving[1] && walking && dx == 0 && dy == 0 && currentNode[1] == 0)
    {
      walking = false;
      step++;
    }
    camX += dx;
    camY += dy;

    // While a dialog is open nothing below runs, so events and avatar movement pause.
    if (updateDialog(dt))
      return -1;

    if (eventPending)
    {
      eventPending = false;
      if (cancelRequested)
      {
        cancelRequested = false;
        return 36;
      }
      // Nodes at or past the unlocked count stay on the map with no story change.
      if (node >= Config.unlockedCount)
        return -1;
      // At node 21 the event advances the story while step is at most 47, or at most 49 with a
      // piece collected; otherwise the node's level starts. For example, step 48 with count 0
      // launches the level.
      if (nodeTable[node][4] >= 0)
      {
        final int count = Background.counts[node];
        if (node == 21 && step <= 47)
          step++;
        else if (node == 21 && step <= 49 && count > 0)
          step++;
        else
        {
          Config.startLevel(nodeTable[node][4], nodeTable[node][5]);
          return 35;
        }
      }
      else
      {
        // Souvenir nodes check the collected counts of the two following nodes. Before step 26 the
        // event advances the story; at 26 or 27 it advances only with both counts set, otherwise
        // step goes back one. For example, step 26 with both counts set becomes 27, which the
        // arrival check below turns into a jump to node 3.
        final int panda = Background.counts[node + 1];
        final int cat = Background.counts[node + 2];
        final boolean bothSet = panda > 0 && cat > 0;
        if (node == 3)
          if (step <= 25)
            step++;
          else if (step <= 27 && bothSet)
            step++;
          else
            step--;
        if (node == 11)
          if (step <= 35)
            step++;
          else if (step <= 37 && bothSet)
            step++;
          else
            step--;
      }
    }

    // 22 is the number of rows in nodeTable.
    Config.unlockedCount = Math.min(Config.unlockedCount, 22);
    if (mapSprite != null)
      mapSprite.advanceTime(dt);
    if (currentMarker != null)
      currentMarker.advanceTime(dt);
    countBadge.advanceTime(dt);
    leftArrow.advanceTime(dt);
    rightArrow.advanceTime(dt);
    upArrow.advanceTime(dt);
    downArrow.advanceTime(dt);
    int i;
    for (i = 0; i < avatars.length; i++)
    {
      // Resting avatars show frame 0; moving ones animate.
      if (!isMoving[i])
        avatars[i].setCurrentFrame(0);
      else
        avatars[i].advanceTime(dt);
      // The guide switches to sequence 1 when a move starts and back to 0 on arrival.
      if (currentNode[i] != targetNode[i])
      {
        if (!isMoving[i] && i == 1)
          avatars[1].setSequence(1, -1, false);
        isMoving[i] = true;
      }
      else if (i == 0)
        targetNode[i] = node;
      if (isMoving[i])
      {
        final int k = targetNode[i];
        int targetX = nodeX[k] << 12;
        int targetY = nodeY[k] << 12;
        // Speed is gap*dt/128 in fixed point, capped at SCREEN_W/32 pixels per frame. A 40 px gap
        // at dt 32 gives 10 px, capped to 5 on a 176 px wide screen.
        int velocityX = ((targetX - posX[i]) * dt) >> 7;
        int velocityY = ((targetY - posY[i]) * dt) >> 7;
        if ((velocityX >> 12) > (SCREEN_W >> 5))
          velocityX = (SCREEN_W >> 5) << 12;
        if ((velocityX >> 12) < (-SCREEN_W >> 5))
          velocityX = -(SCREEN_W >> 5) << 12;
        if ((velocityY >> 12) > (SCREEN_W >> 5))
          velocityY = (SCREEN_W >> 5) << 12;
        if ((velocityY >> 12) < (-SCREEN_W >> 5))
          velocityY = -(SCREEN_W >> 5) << 12;

        // Speeds under 12 fixed-point units are replaced by a whole pixel toward the target so the
        // move cannot stall.
        if (Math.abs(velocityX) < 12)
        {
          if ((posX[i] >> 12) < nodeX[k])
            velocityX = 1 << 12;
          if ((posX[i] >> 12) > nodeX[k])
            velocityX = -1 << 12;
        }
        if (Math.abs(velocityY) < 12)
        {
          if ((posY[i] >> 12) < nodeY[k])
            velocityY = 1 << 12;
          if ((posY[i] >> 12) > nodeY[k])
            velocityY = -1 << 12;
        }

        posX[i] += velocityX;
        posY[i] += velocityY;

        // Arrival means within 3 pixels on both axes; the position is not snapped to the node.
        if (Math.abs((posX[i] >> 12) - nodeX[k]) < 3
            && Math.abs((posY[i] >> 12) - nodeY[k]) < 3)
        {
          currentNode[i] = k;
          isMoving[i] = false;
          if (i == 1)
          {
            avatars[1].setSequence(0, -1, false);
            // During the intro each arrival sends the guide one node back. From 14 or 6 it skips
            // two more, so 14 leads to 11 and 6 leads to 3. Every guide arrival also increments
            // step.
            if (step < 19 && targetNode[1] > 0)
            {
              targetNode[1]--;
              if (currentNode[1] == 14 || currentNode[1] == 6)
                targetNode[1] -= 2;
            }

            step++;
          }
        }
      }
    }

    // once the player's avatar stands on its node, trigger the souvenir events
    if (!isMoving[0] && currentNode[0] == targetNode[0])
    {
      // Arriving at a souvenir node fires its event by itself while it is unlocked and the story
      // has not passed that node's gate.
      if (Config.unlockedCount > 3 && node == 3 && step <= 25)
        eventPending = true;
      if (Config.unlockedCount > 11 && node == 11 && step <= 35)
        eventPending = true;
      // With both counts set at step 27, the player is placed on node 3 and the camera on the
      // guide, and the pending event then moves step to 28.
      if (step == 27)
      {
        final int panda = Background.counts[4];
        final int cat = Background.counts[5];
        final boolean bothSet = panda > 0 && cat > 0;
        if (bothSet)
        {
          node = 3;
          posX[0] = nodeX[node] << 12;
          posY[0] = nodeY[node] << 12;
          currentNode[0] = node;
          targetNode[0] = node;
          camX = posX[1] >> 12;
          camY = (posY[1] >> 12) - (avatars[1].getHeight() >> 1);
          eventPending = true;
        }
      }
      if (step == 37)
      {
        final int cat = Background.counts[12];
        final int human = Background.counts[13];
        final boolean bothSet = cat > 0 && human > 0;
        if (bothSet)
        {
          node = 11;
          posX[0] = nodeX[node] << 12;
          posY[0] = nodeY[node] << 12;
          currentNode[0] = node;
          targetNode[0] = node;
          camX = posX[1] >> 12;
          camY = (posY[1] >> 12) - (avatars[1].getHeight() >> 1);
          eventPending = true;
        }
      }
    }

    return -1;
  }

  public static void handleKey(int key, int action)
  {
    // An open dialog takes all keys.
    if (UiDialogs.dialogOpen)
    {
      UiDialogs.onKeyState(key, action);
      return;
    }

    final int keyCode = GameScreen2.mapKeyCode(key);
    // A confirm is key code 53 on action 0, or an action-3 key whose entry type is 0.
    final boolean confirm = (action == 0 && keyCode == 53)
        || (action == 3 && GameScreen2.getEntryType(key) == 0);
    if (idle || !walking)
    {
      if (confirm)
      {
        // Confirm is ignored on nodes 3 and 11, whose events fire on arrival instead.
        if (prevNode == 3 || prevNode == 11)
          return;
        eventPending = true;
      }
      else if (action == 0 && !isMoving[0])
        switch (keyCode)
        {
        case 54: // '6'
          node += getLink(node, 3);
          break;
        case 52: // '4'
          node += getLink(node, 2);
          break;
        case 50: // '2'
          node += getLink(node, 0);
          break;
        case 56: // '8'
          node += getLink(node, 1);
          break;
        }

      // Action 3 with key 13 makes the next update return 36.
      if (action == 3 && key == 13)
      {
        eventPending = true;
        cancelRequested = true;
      }
    }
    else if (confirm)
    {
      // Confirming during the intro walk skips it: the second avatar is put on the player's spot
      // and step jumps to 18; it is left moving, so its arrival counts as the walk's last leg
      // (step 19) even when the skip comes just after an arrival.
      camX = posX[0] >> 12;
      camY = (posY[0] >> 12) - (avatars[0].getHeight() >> 1);
      step = 18;
      targetNode[1] = currentNode[1] = 0;
      isMoving[1] = true;
      posX[1] = posX[0];
      posY[1] = posY[0];
    }
  }

  public static void paint(Graphics g)
  {
    final int SCREEN_W = GameScreen2.getScreenWidth();
    final int SCREEN_H = GameScreen2.getScreenHeight();

    // Background.mode 1 shows the front view of avatar 0 and any other value the back view.
    if (Background.mode == 1)
      avatars[0] = frontSprite;
    else
      avatars[0] = backSprite;

    g.setClip(0, 0, SCREEN_W, SCREEN_H);
    // The gradient is offset by the camera so the sky scrolls with the map.
    MenuList.fillGradient(g, 0, -camY + ((mapSprite.getHeight()) / 2) - (SCREEN_H / 2),
        SCREEN_W, SCREEN_H + mapSprite.getHeight(), 0xB8F1FF, 0x0384CE, 1);

    final int BOX_TOP = 6 * SCREEN_H / 208;
    final int BOX_BOTTOM = 6 * SCREEN_H / 208;
    final int BOX_LEFT = 6 * SCREEN_W / 176;
    final int BOX_RIGHT = 6 * SCREEN_W / 176;
    Background.setBounds(BOX_LEFT, BOX_TOP, SCREEN_W - BOX_LEFT - BOX_RIGHT,
        Background.gap * 2);

    // Height left for the map between the margins, title band and soft-key row; the map is centred
    // in it and offset by the camera.
    final int mapHeight = SCREEN_H - Background.topMargin - Background.titleX - BOX_BOTTOM
        - Background.bottomMargin - GameScreen2.getRowHeight();
    mapSprite.drawWithBounds(g, -camX + (SCREEN_W >> 1), Background.topMargin - camY + (mapHeight >> 1));
    // Two overlay sprites alternate every 500 ms; the frame is unlockedCount - 1, so unlockedCount
    // must be at least 1.
    int animIndex = tick / 500 % 2;
    animFrames[animIndex].setCurrentFrame(Config.unlockedCount - 1);
    animFrames[animIndex].drawWithBounds(
        g,
        -camX + (SCREEN_W >> 1),
        Background.topMargin
            - camY
            + (mapHeight >> 1));

    for (int i = 0; i < nodeX.length; i++)
      if (i >= Config.unlockedCount)
      {
        final int tPx = nodeX[i] - camX + (SCREEN_W >> 1);
        final int tPy = Background.topMargin + nodeY[i] - camY
            + (mapHeight >> 1);
        // selected node
        if (i == node)
          currentMarker.draw(g, tPx, tPy);
        // remaining ones
        else if ((node > 2 || Config.unlockedCount <= 3)
            && (node > 10 || Config.unlockedCount <= 11))
          nodeMarker.draw(g, tPx, tPy);
      }
    int front, back;
    front = 0;
    back = 1;
    // The avatar higher on screen is drawn first, so the lower one overlaps it.
    if (posY[0] > posY[1])
    {
      front = 1;
      back = 0;
    }
    int px = -camX + (posX[front] >> 12) + (SCREEN_W / 2);
    int py = -camY + (posY[front] >> 12) + (SCREEN_H / 2);
    // The guide's x comes from getFollowX, which also moves bobOffset on each call.
    if (front == 1)
      px = getFollowX();
    avatars[front].draw(g, px, py);
    px = -camX + (posX[back] >> 12) + (SCREEN_W / 2);
    py = -camY + (posY[back] >> 12) + (SCREEN_H / 2);
    if (back == 1)
      px = getFollowX();
    avatars[back].draw(g, px, py);

    Background.paintFooter(g, title, Background.titleY, SCREEN_W - 2 * Background.titleX);
    // when idle and not moving, show dialog box for current node; avoid first
    // frame after choice
    if (idle && !isMoving[0] && prevNode == node && nodeTable[node][4] >= 0)
    {
      TextFont font = DCFair.getDefaultFont();
      // The width of "999" reserves a left column for the score digits.
      final int COUNT_W = font.stringWidth("999");
      final int TABLE_RIGHT = BOX_LEFT + BOX_RIGHT + 2;

      int rowHeight;
      rowHeight = font.getHeight();
      if (countBadge.getHeight() > rowHeight)
        rowHeight = countBadge.getHeight();
      Background.measure(SCREEN_W - BOX_LEFT - BOX_RIGHT,
          SCREEN_H >= 165 ? 2 * rowHeight : 1 * rowHeight);

      final int boxX = (SCREEN_W - Background.measuredWidth) >> 1;
      final int boxY = SCREEN_H - GameScreen2.getRowHeight() - Background.measuredHeight;

      Background.paintBox(g, boxX, boxY, Background.measuredWidth,
          Background.measuredHeight);

      // label
      if (nodeTable[node][4] != -1)
        font.drawString(g, labels[nodeTable[node][4]], COUNT_W + BOX_LEFT + boxX + Background.padX, boxY + Background.padY, Graphics.TOP | Graphics.LEFT);

      final int linePx = boxY + Background.padY;
      int piece;
      // The badge sequence is reset only when the count changes, so its animation runs on between
      // frames.
      if ((piece = Background.counts[node]) > 0)
      {
        if (piece != lastBadge)
        {
          countBadge.setSequence(piece - 1, -1, true);
          lastBadge = piece;
        }
        countBadge.setCurrentFrame(1);
        countBadge.draw(g, BOX_LEFT + boxX + Background.padX
            + (countBadge.getWidth() >> 1), boxY + Background.padY
            + (rowHeight >> 1) - (countBadge.getHeight() >> 1));
      }

      // score and progress bar
      if (SCREEN_H >= 165)
      {
        int py1 = linePx + font.getHeight();
        // Loads the level's threeStarScore, which is the bar's full value.
        Config.setLevelSizes(nodeTable[node][4], nodeTable[node][5]);
        final int maxVal = Config.threeStarScore;
        final int value = Config.bestScores[node];
        final int valueWidth = font.stringWidth("" + (value));
        font.drawString(g, "" + (value), boxX + Background.padX
            - (valueWidth - COUNT_W) / 2, py1, Graphics.TOP | Graphics.LEFT);

        final int barLength = Background.trackLength - TABLE_RIGHT - COUNT_W;
        final int barHeight = (SCREEN_H >> 6) + 1;
        final int barC = py1 + (font.getHeight() >> 1);
        final int barY = barC - ((barHeight + 2) >> 1);
        g.setColor(0xFFFFFF);
        g.fillRect(boxX + Background.padX + COUNT_W + (TABLE_RIGHT >> 1)
            - 1, barY, barLength + 2, barHeight + 2);
        g.setColor(0x6C00B2);
        g.fillRect(boxX + Background.padX + COUNT_W + (TABLE_RIGHT >> 1),
            barY + 1, barLength, barHeight);
        // Fill is proportional and clamped to the bar; a score of 1500 against 3000 on a 100 px
        // bar fills 50 px.
        final int barFill = Math.min(value * barLength / maxVal, barLength);
        g.setColor(0xAEFF44);
        g.fillRect(boxX + Background.padX + COUNT_W + (TABLE_RIGHT >> 1),
            barY + 1, barFill, barHeight);

      }
    }
    // arrows
    if (!idle || isMoving[0] || prevNode != node)
    {
    }
    else
    {
      // One arrow is drawn around avatar 0 for each link that getLink leaves open.
      final int arrowX = -camX + (posX[0] >> 12) + (SCREEN_W / 2);
      final int arrowY = -camY + (posY[0] >> 12) + (SCREEN_H / 2);
      if (getLink(node, 2) != 0)
        leftArrow.draw(g, arrowX - leftArrow.getWidth() - (avatars[0].getWidth() >> 1),
            arrowY - (avatars[0].getHeight() >> 1));
      if (getLink(node, 3) != 0)
        rightArrow.draw(g,
            arrowX + (rightArrow.getWidth() + avatars[0].getWidth() >> 1), arrowY
                - (avatars[0].getHeight() >> 1));
      if (getLink(node, 0) != 0)
        upArrow.draw(g, arrowX, arrowY - avatars[0].getHeight()
            - (upArrow.getHeight() >> 1) + 1);
      if (getLink(node, 1) != 0)
        downArrow.draw(g, arrowX, arrowY + upArrow.getHeight());
    }
    // Updated after drawing, so the box and arrows stay hidden on the frame when node changes.
    prevNode = node;
    if (UiDialogs.dialogOpen)
    {
      // The dialog is anchored above whichever avatar speaks.
      int dialogPx = -camX + (posX[UiDialogs.speaker] >> 12) + (SCREEN_W >> 1);
      if (UiDialogs.speaker == 1)
        dialogPx = getFollowX();
      UiDialogs.render(g, dialogPx);
    }
  }

  /**
   * Returns the first node whose puzzle and piece match, or -1. For example, puzzle 4 with piece 1
   * gives node 9.
   */
  public static int findNode(int subPuzzle, int piece)
  {
    for (int i = 0; i < nodeTable.length; i++)
      if (nodeTable[i][4] == subPuzzle && nodeTable[i][5] == piece)
        return i;
    return -1;
  }

  /**
   * Returns true while a dialog is open, which makes update stop for that frame. Otherwise it runs
   * the script step for step and returns false.
   */
  private static boolean updateDialog(int dt)
  {
    final int SCREEN_W = GameScreen2.getScreenWidth();
    final int SCREEN_H = GameScreen2.getScreenHeight();
    if (UiDialogs.dialogOpen)
    {
      int px = -camX + (posX[UiDialogs.speaker] >> 12) + (SCREEN_W >> 1);
      if (UiDialogs.speaker == 1)
        px += avatars[0].getWidth();

      UiDialogs.dispatchKey(dt, px);

      // Closing a dialog moves the script one step on.
      if (!UiDialogs.dialogOpen)
        step++;
      return true;
    }

    int moving = 0;
    if (walking)
      moving = 1;

    int baseY = (posY[moving] >> 12) - (avatars[0].getHeight() >> 1);
    // Scripted steps wait until the player's avatar has stopped.
    if (isMoving[0])
      return false;
    final int px = -camX + (posX[1] >> 12) + (SCREEN_W >> 1);
    final int py = -baseY + (posY[1] >> 12) + (SCREEN_H >> 1) - avatars[1].getHeight();
    // The dialog text is picked by Background.mode.
    final int[] cs = { 296, 295 };

    // Dialog steps wait for their dialog to close. Route steps set the guide's target, and its
    // arrival bumps step. Empty or unlisted steps wait for a node event.
    switch (step)
    {
    case 0:
      UiDialogs.showDialog(293, 1, px
          + frontSprite.getWidth(), py);
      break;

    case 1:
      GameScreen2.clearSelection();
      GameScreen2.setSoftKey(14, 0);
      step++;
      break;

    case 20:
      UiDialogs.showDialog(294, 0, -camX
          + (posX[0] >> 12) + (SCREEN_W >> 1), py);
      break;

    case 21:
      UiDialogs.showDialog(cs[Background.mode], 1, px
          + frontSprite.getWidth(), py);
      break;

    // From node 0 the guide walks to 1, 2 and 3, one step per arrival; step 25 then waits for the
    // event at node 3.
    case 22:
      targetNode[1] = 1;
      break;
    case 23:
      targetNode[1] = 2;
      break;
    case 24:
      targetNode[1] = 3;
      break;

    case 26:
      // The unlocked count is set to a fixed value here only when restartRequested is false, that
      // is while initNewGame has not opened everything.
      if (!Config.restartRequested)
        Config.unlockedCount = 6;
      UiDialogs.showDialog(298, 1, px
          + frontSprite.getWidth(), py);
      break;

    case 27:
      break;
    case 28:
      // Steps 28 and 38 each open one more node.
      Config.unlockedCount++;
      UiDialogs.showDialog(299, 1, px
          + frontSprite.getWidth(), py);
      break;

    case 29:
      targetNode[1] = 6;
      break;
    case 30:
      targetNode[1] = 7;
      break;
    case 31:
      targetNode[1] = 8;
      break;
    case 32:
      targetNode[1] = 9;
      break;
    case 33:
      targetNode[1] = 10;
      break;
    case 34:
      targetNode[1] = 11;
      break;
    case 35:
      break;
    case 36:
      if (!Config.restartRequested)
        Config.unlockedCount = 14;
      UiDialogs.showDialog(300, 1, px
          + frontSprite.getWidth(), py);
      break;
    case 38:
      Config.unlockedCount++;
      UiDialogs.showDialog(301, 1, px
          + frontSprite.getWidth(), py);
      break;

    case 39:
      targetNode[1] = 14;
      break;
    case 40:
      targetNode[1] = 15;
      break;
    case 41:
      targetNode[1] = 16;
      break;
    case 42:
      targetNode[1] = 17;
      break;
    case 43:
      targetNode[1] = 18;
      break;
    case 44:
      targetNode[1] = 19;
      break;
    case 45:
      targetNode[1] = 20;
      break;
    case 46:
      targetNode[1] = 21;
      break;
    case 47:
      break;

    case 48:
      UiDialogs.showDialog(302, 1, px
          + frontSprite.getWidth(), py);
      break;
    case 49:
      break;
    case 50:
      UiDialogs.showDialog(303, 1, px
          + frontSprite.getWidth(), py);
      break;
    case 51:
      // The story's last dialog: every game is open from now on.
      Config.initNewGame();
      UiDialogs.showDialog(304, 1, px
          + frontSprite.getWidth(), py);
      break;
    }
    return false;
  }

  private static int getLink(int node, int dirbtn)
  // keeps some links of the souvenir nodes 3 and 11 closed until the story has
  // progressed far enough
  {
    // At node 3, step 25 or below leaves only left open; steps 26 and 27 close only right. At step
    // 20 up returns 0, and left returns -1, leading to node 2.
    if (node == 3 && step <= 25 && dirbtn != 2)
      return 0;
    if (node == 3 && step <= 27 && dirbtn == 3)
      return 0;
    if (node == 11 && step <= 35 && dirbtn != 2)
      return 0;
    if (node == 11 && step <= 37 && dirbtn == 3)
      return 0;
    return nodeTable[node][dirbtn];
  }

  /**
   * Gives the guide's screen x. bobOffset grows by 2 up to the front sprite's width while the
   * guide heads for or stands on the player's target, and shrinks to 0 otherwise, so the guide
   * ends up beside the player.
   */
  private static int getFollowX()
  {
    final int SCREEN_W = GameScreen2.getScreenWidth();
    int px = -camX + (posX[1] >> 12) + (SCREEN_W >> 1);

    if (targetNode[1] == targetNode[0] || currentNode[1] == targetNode[0])
    {
      if (bobOffset < frontSprite.getWidth())
      {
        bobOffset += 2;
      }
    }
    else
    {
      if (bobOffset > 0)
      {
        bobOffset -= 2;
      }
    }
    px += bobOffset;
    return px;
  }

}
