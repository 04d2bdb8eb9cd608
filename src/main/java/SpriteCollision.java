/**
 * Resolves player movement against the tile map and against object sprites in slots 4 up to
 * ResourceLoader.objectCount, and also drives those objects' roaming, touch events and battle
 * encounters. snapIfBlocked is the movement entry point: on foot it first tries to snap against an
 * object through tryPush, then dispatches on player.direction to pushUp, pushDown, pushLeft or
 * pushRight. Those tile routines snap the player to a tile edge, slide it 2 px around corners, run
 * tile events or end hazard mode. The static edge fields are shared scratch state: the tile
 * routines read the player edges their caller last stored, so every entry point loads them first.
 * checkOverlaps and updateSprites walk the objects once per call and stop at the first one that
 * triggers.
 */
public final class SpriteCollision {
  /**
   * Last getHitType result, kept only to pass to GameScreen.recordHit.
   */
  private static int hitResult;
  /**
   * Edges of the object under test, written by tryPush and isTileBlocked for each candidate
   * object.
   */
  private static int otherTop;
  /**
   * Player edges in pixels; pushUp, pushDown, pushLeft and pushRight read these fields rather than
   * the sprite, so callers must set them first.
   */
  private static int left;
  private static int top;
  private static int bottom;
  private static int right;
  private static int otherLeft;
  private static int otherBottom;
  private static int otherRight;

  /**
   * Slots 0 to 3 are never visited. Overlapping objects go through handleOverlap. Other objects
   * only advance their roaming when moving, and unlike updateSprites they never chase the player
   * or start a battle.
   */
  public static void checkOverlaps(Sprite player) {
    for (int idx = 4; idx < ResourceLoader.objectCount; ++idx) {
      Sprite obstacle = ResourceLoader.objectSprites[idx];
      boolean triggered;

      if (obstacle.overlapping) {
        triggered = handleOverlap(player, obstacle);
      } else {
        if (obstacle.moving) {
          // A pendingAction of -1 starts a roam and 0 steps it. Any other value leaves the object
          // untouched this call.
          switch (obstacle.pendingAction) {
            case -1:
              obstacle.startRoam();
              break;
            case 0:
              obstacle.stepRoam();
              break;
          }
        }
        triggered = false;
      }
      // Once an object triggers, the rest of the list is skipped, so later objects do not roam
      // this call.
      if (triggered) break;
    }
  }

  // Snaps the player against the first solid object met in the given direction (0 up, 1 down, 2 left, 3 right).
  private static boolean tryPush(Sprite player, byte direction, int threshold, boolean skipPush) {
    boolean collision;
    // A hit is recorded for each object visited, even one that cannot block. Returning at the
    // first snap leaves later objects neither tested nor recorded.
    for (int idx = 4; idx < ResourceLoader.objectCount; ++idx) {

      if ((hitResult = getHitType(player, ResourceLoader.objectSprites[idx])) != -1) {
        GameScreen.recordHit(idx, hitResult);
      }

      Sprite obstacle = ResourceLoader.objectSprites[idx];
      // Inactive, moving or targetable objects only record hits here; they never block the player.
      if (!obstacle.active) ;
      else if (obstacle.moving || obstacle.targetable) ;
      else {
        // Refreshes the shared edge fields for this pair. The tile lookups and the snap arithmetic
        // below read them.
        left = player.getLeft();
        top = player.getTop();
        right = player.getRight();
        bottom = player.getBottom();
        otherLeft = obstacle.getLeft();
        otherTop = obstacle.getTop();
        otherRight = obstacle.getRight();
        otherBottom = obstacle.getBottom();

        // An object with zero width never blocks.
        if (otherLeft == otherRight) ;
        else switch (direction) {
            case 0:
              // Moving up: the snap is skipped when the tile under either of the player's edge
              // columns, in the object's bottom row, already blocks upward. Pixels shift by 4 to
              // give 16-px tile indices. The switch then breaks and the loop goes on to the next
              // object.
              if (!blocksUp(TileMap.getTile(left >> 4, otherBottom >> 4)) && !blocksUp(TileMap.getTile(right >> 4, otherBottom >> 4)))
                if (top - otherBottom < threshold && otherLeft < right && otherTop < bottom && otherRight > left) {
                  // Keeps y's offset from the top edge and puts the top one pixel below the
                  // object. Example: otherBottom 37, top 40, y 44 gives y 42, top 38. A
                  // negative gap (already overlapping) still snaps.
                  player.y = (short) (otherBottom + (player.y - top) + 1);
                  // skipPush is false only for the outer call, so the nested tryPush calls inside
                  // pushApart and separate cannot nudge again.
                  if (!skipPush) pushApart(player, obstacle);
                  collision = true;
                  return collision;
                }
              break;
            case 1:
              if (!blocksDown(TileMap.getTile(left >> 4, otherTop >> 4)) && !blocksDown(TileMap.getTile(right >> 4, otherTop >> 4)))
                if (otherTop - bottom < threshold && otherLeft < right && otherRight > left && otherBottom > top) {
                  // Puts the bottom edge one pixel above the object's top. Example: otherTop 64,
                  // bottom 60, y 52 gives y 55 and bottom 63, for a gap of 4 that must be under
                  // threshold.
                  player.y = (short) (otherTop + (player.y - bottom) - 1);
                  if (!skipPush) pushApart(player, obstacle);
                  collision = true;
                  return collision;
                }
              break;
            case 2:
              if (!blocksLeft(TileMap.getTile(otherRight >> 4, top >> 4)) && !blocksLeft(TileMap.getTile(otherRight >> 4, bottom >> 4)))
                if (left - otherRight < threshold && otherLeft < right && otherTop < bottom && otherBottom > top) {
                  // Puts the left edge one pixel right of the object's right edge. Example:
                  // otherRight 30, left 32, x 40 gives x 39 and left 31.
                  player.x = (short) (otherRight + (player.x - left) + 1);
                  // A horizontal snap is followed by a vertical nudge through separate, so the
                  // player slides along the object's side.
                  if (!skipPush) separate(player, obstacle);
                  collision = true;
                  return collision;
                }
              break;
            case 3:
              if (!blocksRight(TileMap.getTile(otherLeft >> 4, top >> 4)) && !blocksRight(TileMap.getTile(otherLeft >> 4, bottom >> 4)))
                if (otherLeft - right < threshold && otherTop < bottom && otherRight > left && otherBottom > top) {
                  player.x = (short) (otherLeft + (player.x - right) - 1);
                  if (!skipPush) separate(player, obstacle);
                  collision = true;
                  return collision;
                }
        }
      }
    }
    // No object snapped, or the direction was outside 0 to 3.
    collision = false;
    return collision;
  }

  /**
   * Returns true when the player touches an on-screen object, except an event type 0 object while
   * flying. The result is true even when the flag test fails and no event starts, which still
   * stops the caller's loop.
   */
  private static boolean handleOverlap(Sprite player, Sprite obstacle) {
    boolean triggered = false;

    // Off-screen objects neither fire nor roam.
    if (!obstacle.isOnScreen()) return triggered;

    if (obstacle.getBoxLeft() < player.getRight()
        && obstacle.getBoxTop() < player.getBottom()
        && obstacle.getBoxRight() > player.getLeft()
        && obstacle.getBoxBottom() > player.getTop()) {

      switch (obstacle.eventType) {
        case 0:
          // When not flying, control falls through to the default case.
          if (GameScreen.isFlying) return triggered;
        default:
          if (GameScreen.isFlagClear(obstacle.eventId)) ScriptRunner.startEvent(obstacle.eventId);
          triggered = true;
      }
    } else {
      // Without contact, the object takes a roam step instead.
      obstacle.stepRoam();
    }
    return triggered;
  }

  /**
   * Gives true when animFrame is even and the box has nonzero width. Nothing else about motion is
   * tested.
   */
  public static boolean isMovingX(Sprite sprite) {
    return sprite.animFrame % 2 == 0 && sprite.getBoxLeft() != sprite.getBoxRight();
  }

  // Returns 64, 8 or 32 for the kind of contact with the other sprite, -1 for none.
  public static int getHitType(Sprite player, Sprite other) {
    int res = -1;
    // Only active or targetable objects that are not moving, dead or hidden can be hit.
    if (!(other.active || other.targetable) || other.moving || other.dead || other.hidden)
      return -1;
    // A zero-width box never counts as a hit.
    if (other.getBoxLeft() == other.getBoxRight()) return res;
    // Compares the object's box with the player's edges using strict inequalities, so edges that
    // merely touch do not count.
    if (other.getBoxLeft() < player.getRight()
        && other.getBoxTop() < player.getBottom()
        && other.getBoxRight() > player.getLeft()
        && other.getBoxBottom() > player.getTop()) {
      // A targetable object takes precedence over damaging, and damaging over ranged. A targetable
      // object that fails the progress or flag test gives -1.
      if (other.targetable) {
        switch (other.eventType) {
          // Event type 0 is ignored while flying; otherwise it falls through to the default case.
          case 0:
            if (GameScreen.isFlying) return res;
          default:
            if (GameScreen.progress >= other.minProgress && GameScreen.isFlagClear(other.eventId))
              res = 64;
        }
      } else if (other.damaging) {
        res = 8;
      } else if (other.ranged) {
        res = 32;
      }
    }
    return res;
  }

  /**
   * Returns true when the player was blocked or snapped this step. A direction outside 0 to 3
   * gives false after the object pass.
   */
  public static boolean snapIfBlocked(Sprite player, int threshold) {
    if (!GameScreen.isFlying) {
      // On foot, an object snap skips the tile checks. Flying without hazard mode, objects only
      // record hits and never block.
      if (tryPush(player, player.direction, threshold, false)) return true;
    } else if (!GameScreen.hazardMode) {
      // With hazard mode on while flying, this loop is skipped too, so objects are ignored
      // altogether.
      for (int idx = 4; idx < ResourceLoader.objectCount; ++idx)
        if ((hitResult = getHitType(player, ResourceLoader.objectSprites[idx])) != -1)
          GameScreen.recordHit(idx, hitResult);
    }

    // An inactive player skips the tile checks.
    if (!player.active) return false;

    // Set here just before dispatch, because the tile routines take these fields instead of
    // reading the sprite.
    left = player.getLeft();
    top = player.getTop();
    right = player.getRight();
    bottom = player.getBottom();

    // Each tile routine gets the same threshold as its limit on how far it may snap.
    switch (player.direction) {
      case 0:
        return pushUp(player, threshold);
      case 1:
        return pushDown(player, threshold);
      case 2:
        return pushLeft(player, threshold);
      case 3:
        return pushRight(player, threshold);
    }
    return false;
  }

  /**
   * Per-frame pass over the objects. Overlapping objects go through handleOverlap. A moving object
   * whose box touches the player steps toward it, and if it still touches afterwards a battle
   * starts. Moving objects out of contact roam by pendingAction, and stationary ones are skipped.
   */
  public static void updateSprites(Sprite player) {
    boolean triggered;

    for (int idx = 4; idx < ResourceLoader.objectCount; ++idx) {
      triggered = false;
      Sprite obstacle = ResourceLoader.objectSprites[idx];

      if (obstacle.overlapping) {
        triggered = handleOverlap(player, obstacle);
      } else if (!obstacle.moving) ;
      else if (obstacle.getBoxLeft() == obstacle.getBoxRight()
          && obstacle.getBoxTop() == obstacle.getBoxBottom()) {
        obstacle.stepRoam();
      } else if (!obstacle.isOnScreen()) {
        // A moving object that leaves the screen is cancelled rather than stepped.
        obstacle.cancel();
      } else if (obstacle.getBoxLeft() < player.getRight()
          && obstacle.getBoxTop() < player.getBottom()
          && obstacle.getBoxRight() > player.getLeft()
          && obstacle.getBoxBottom() > player.getTop()) {

        // An object within 10 px horizontally steps 10 px vertically toward the player; otherwise
        // it steps 10 px horizontally toward it. Equal y inside that range leaves it in place.
        if (obstacle.x >= player.x) {
          // Example: obstacle x 100 and player x 95 differ by 5, so the step is vertical. With
          // obstacle y 80 and player y 60 it moves up 10 and faces direction 0.
          if (Math.abs(obstacle.x - player.x) <= 10) {
            if (obstacle.y > player.y) {
              obstacle.shiftY(-10);
              obstacle.setDirection((byte) 0);
            } else if (obstacle.y < player.y) {
              obstacle.shiftY(10);
              obstacle.setDirection((byte) 1);
            }
          } else {
            obstacle.shiftX(-10);
            obstacle.setDirection((byte) 2);
          }
        } else if (obstacle.x < player.x) {
          if (Math.abs(obstacle.x - player.x) <= 10) {
            if (obstacle.y > player.y) {
              obstacle.shiftY(-10);
              obstacle.setDirection((byte) 0);
            } else if (obstacle.y < player.y) {
              obstacle.shiftY(10);
              obstacle.setDirection((byte) 1);
            }
          } else {
            obstacle.shiftX(10);
            obstacle.setDirection((byte) 3);
          }
        }

        // Resetting to -1 makes the next out-of-contact pass call startRoam, which restarts its
        // roam.
        obstacle.pendingAction = -1;
        // Set on every chase step, whether or not a battle starts.
        changed = true;

        // Tested again after the step, this time the object's bounds against the player's box.
        // Only a contact that survives the step starts the battle.
        if (obstacle.getLeft() < player.getBoxRight()
            && obstacle.getTop() < player.getBoxBottom()
            && obstacle.getRight() > player.getBoxLeft()
            && obstacle.getBottom() > player.getBoxTop()) {

          // Hands the object's level to the battle screen, disables the object, plays effect 0 on
          // it, flags the encounter and switches to scene 7.
          BattleScreen.baseLevel = obstacle.level;
          obstacle.setEnabled(false);
          ScriptRunner.playEffect(obstacle, (byte) 0);
          GameScreen.encounterBattle = true;
          GameScreen.changeScene((byte) 7);
          triggered = true;
        }
      } else {
        switch (obstacle.pendingAction) {
          case -1:
            obstacle.startRoam();
            break;
          case 0:
            obstacle.stepRoam();
            break;
        }
      }
      // After a battle or touch event starts, no further object moves this frame.
      if (triggered) break;
    }
  }

  /**
   * Loads the player edges first, because pushRight and pushLeft read the shared fields.
   */
  private static void pushApart(Sprite player, Sprite other) {
    left = player.getLeft();
    top = player.getTop();
    right = player.getRight();
    bottom = player.getBottom();
    // Nudges 2 px horizontally away from the object's x, going left when the x values are
    // equal. Objects are tried first, then tiles, then a plain shift.
    if (player.x > other.x) {
      // Objects are tested with threshold 2 and skipPush set, so a nudge never cascades into
      // another nudge.
      if (!tryPush(player, (byte) 3, 2, true)) {
        if (!pushRight(player, 2)) {
          player.shiftX(2);
        }
      }
    } else {
      if (!tryPush(player, (byte) 2, 2, true)) {
        if (!pushLeft(player, 2)) {
          player.shiftX(-2);
        }
      }
    }
  }

  /**
   * Returns true when the upward move was stopped, snapped, or turned into a hazard exit or tile
   * event. It reads the shared player edges, and only the row above the top edge is tested, in the
   * two edge columns.
   */
  private static boolean pushUp(Sprite player, int limit) {
    boolean blocked = true;
    int row = top >> 4;
    int colL = left >> 4;
    int colR = right >> 4;
    // The step moves the top edge to one pixel below its own row's upper boundary. Example: top 37
    // gives row 2 and step 32 - 37 + 1 = -4, so the top ends at 33.
    int step = (row << 4) - top + 1;

    // The top must lie within limit pixels of that target. With limit 8, a step of -4 proceeds,
    // while a step of -8 (top 41) returns false.
    if (step > -limit) {
      byte tileA = TileMap.getTile(colL, row - 1);
      byte tileB = TileMap.getTile(colR, row - 1);

      // Solid tiles (9 and up) win over every other rule and run their tile event. While flying
      // they also move the leader.
      if (isSolid(tileA)) {
        player.shiftY(step);
        if (GameScreen.isFlying) BattleData.seatLeader((byte) 0, false);
        ScriptRunner.runTileEvent(tileA);
        return blocked;
      }

      // While flying only solid and no-fly tiles stop the player; every other tile lets the move
      // through.
      if (GameScreen.isFlying) {
        // Only the left-column tile is tested while flying.
        if (stopsFlying(tileA)) player.shiftY(step);
        else return false;
        return blocked;
      }

      // Hitting a wall in either column ends hazard mode without moving the player. It then
      // restores rows 0 to 99 of buffSlots from extraSlots and starts event 100. Both arrays need
      // at least 100 rows, and each extraSlots row must be at least as long as its buffSlots row.
      if (GameScreen.hazardMode && (isWallUp(tileA) || isWallUp(tileB))) {
        GameScreen.hazardMode = false;
        // Copy every extraSlots row back into buffSlots.
        for (int n = 0; n < 100; ++n)
          System.arraycopy(BattleData.extraSlots[n], 0, BattleData.buffSlots[n], 0, BattleData.buffSlots[n].length);
        ScriptRunner.startEvent((byte) 100);
        return blocked;
      }

      // The blocks tests add tile -2 to the wall set, so such a tile blocks here only once hazard
      // mode is off.
      if (blocksUp(tileA) || blocksUp(tileB)) {
        player.shiftY(step);

        // When only the left column is blocked, the player slides right by 2 if the next column is
        // open at both rows. Otherwise it slides left by 2 if that side is open. An object in the
        // way takes the slide instead.
        if (blocksUp(tileA) && !blocksUp(tileB)) {
          if (!blocksRight(TileMap.getTile(colL + 1, row)) && !blocksUp(TileMap.getTile(colL + 1, row - 1))) {
            if (!tryPush(player, (byte) 3, 2, true)) player.shiftX(2);
          } else if (!blocksLeft(TileMap.getTile(colL - 1, row)) && !blocksUp(TileMap.getTile(colL - 1, row - 1))) {
            if (!tryPush(player, (byte) 2, 2, true)) player.shiftX(-2);
          }
        }

        // Only the case where just the right column is blocked goes on to the corner slide below.
        if (blocksUp(tileA) || !blocksUp(tileB)) return blocked;

        // A right-column block slides the player right when the next column is open. Failing that,
        // it slides left when the column inside is open at both rows.
        if (!blocksRight(TileMap.getTile(colR + 1, row)) && !blocksUp(TileMap.getTile(colR + 1, row - 1))) {
          if (!tryPush(player, (byte) 3, 2, true)) player.shiftX(2);
          return blocked;
        } else if (!blocksLeft(TileMap.getTile(colR - 1, row))) {
          row -= 1;

          if (!blocksUp(TileMap.getTile(colR - 1, row)) && !tryPush(player, (byte) 2, 2, true))
            player.shiftX(-2);
          return blocked;
        }
        return blocked;
      } else {
        int colC = left >> 4;
        // Neither edge tile blocks. A player that spans more than one column checks the column
        // right of its left edge in the row above.
        if (colC != right >> 4) {
          if (colL == colC) {
            row -= 1;
            if (blocksUp(TileMap.getTile(colL + 1, row))) {
              player.shiftY(step);
              // Aligns the right edge one pixel left of that column. Example: colL 1 and right 35
              // give a shift of 32 - 35 - 1 = -4, so the right edge ends at 31.
              player.shiftX(((colL + 1) << 4) - right - 1);
              tryPush(player, (byte) 2, 2, true);
              return blocked;
            }
          } else {
            row -= 1;
            if (blocksUp(TileMap.getTile(colL - 1, row))) {
              player.shiftY(step);
              player.shiftX((colL << 4) - left + 1);
              tryPush(player, (byte) 3, 2, true);
              return blocked;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Loads the player edges first, because pushDown and pushUp read the shared fields.
   */
  private static void separate(Sprite player, Sprite other) {
    left = player.getLeft();
    top = player.getTop();
    right = player.getRight();
    bottom = player.getBottom();

    // Vertical counterpart of pushApart, going up when the y values are equal.
    if (player.y > other.y) {
      if (!tryPush(player, (byte) 1, 2, true)) {
        if (!pushDown(player, 2)) {
          player.shiftY(2);
        }
      }
    } else {
      if (!tryPush(player, (byte) 0, 2, true)) {
        if (!pushUp(player, 2)) {
          player.shiftY(-2);
        }
      }
    }
  }

  /**
   * True when the player's edges overlap any active, non-moving, non-targetable object with
   * nonzero width. Otherwise the result comes from the tile at the sprite's position.
   */
  public static boolean isTileBlocked(Sprite player) {
    boolean blocked;

    for (int idx = 4; idx < ResourceLoader.objectCount; ++idx) {
      Sprite obstacle = ResourceLoader.objectSprites[idx];
      if (!obstacle.active) ;
      else if (obstacle.moving || obstacle.targetable) ;
      else {
        left = player.getLeft();
        top = player.getTop();
        right = player.getRight();
        bottom = player.getBottom();
        otherLeft = obstacle.getLeft();
        otherTop = obstacle.getTop();
        otherRight = obstacle.getRight();
        otherBottom = obstacle.getBottom();

        // Strict comparisons mean that edges which only touch do not block.
        if (otherLeft != otherRight && otherLeft < right && otherTop < bottom && otherRight > left && otherBottom > top) {
          blocked = true;
          return blocked;
        }
      }
    }

    // Uses player.x and player.y rather than the edges. Tiles 0 and -2 count as blocked.
    byte tile = TileMap.getTile(player.x >> 4, player.y >> 4);
    blocked = tile == 0 || tile == -2;
    return blocked;
  }

  /**
   * Downward mirror of pushUp. It tests the row below the bottom edge, and a seatLeader call while
   * flying passes 1.
   */
  private static boolean pushDown(Sprite player, int limit) {
    boolean blocked = true;
    int row = bottom >> 4;
    int colL = left >> 4;
    int colR = right >> 4;
    // The step puts the bottom edge one pixel above the next row. Example: bottom 60 gives row 3
    // and step 64 - 60 - 1 = 3, so the bottom ends at 63.
    int step = ((row + 1) << 4) - bottom - 1;

    // The move proceeds only when the step is under limit, which means the bottom lies within
    // limit pixels of that target.
    if (step < limit) {
      byte tileA = TileMap.getTile(colL, row + 1);
      byte tileB = TileMap.getTile(colR, row + 1);

      if (isSolid(tileA)) {
        player.shiftY(step);
        if (GameScreen.isFlying) BattleData.seatLeader((byte) 1, false);
        ScriptRunner.runTileEvent(tileA);
        return blocked;
      }

      if (GameScreen.isFlying) {
        if (stopsFlying(tileA)) {
          player.shiftY(step);
          return blocked;
        }
        return false;
      }

      // Same hazard exit as pushUp, here using the downward wall set.
      if (GameScreen.hazardMode && (isWallDown(tileA) || isWallDown(tileB))) {
        GameScreen.hazardMode = false;
        for (int n = 0; n < 100; ++n)
          System.arraycopy(BattleData.extraSlots[n], 0, BattleData.buffSlots[n], 0, BattleData.buffSlots[n].length);
        ScriptRunner.startEvent((byte) 100);
        return blocked;
      }

      if (blocksDown(tileA) || blocksDown(tileB)) {
        player.shiftY(step);

        // Unlike pushUp, both single-column cases are tested in turn, and the left-column slide
        // does not return early.
        if (blocksDown(tileA) && !blocksDown(tileB)) {
          if (!blocksRight(TileMap.getTile(colL + 1, row)) && !blocksDown(TileMap.getTile(colL + 1, row + 1))) {
            if (!tryPush(player, (byte) 3, 2, true)) player.shiftX(2);
          } else if (!blocksLeft(TileMap.getTile(colL - 1, row)) && !blocksDown(TileMap.getTile(colL - 1, row + 1))) {
            if (!tryPush(player, (byte) 2, 2, true)) player.shiftX(-2);
          }
        }

        // When only the right column is blocked, the player slides right if the next column is
        // open. Otherwise it slides left if the inner column is open at both rows.
        if (blocksDown(tileB) && !blocksDown(tileA)) {
          if (!blocksRight(TileMap.getTile(colR + 1, row)) && !blocksDown(TileMap.getTile(colR + 1, row + 1))) {
            if (!tryPush(player, (byte) 3, 2, true)) player.shiftX(2);
            return blocked;
          } else if (!blocksLeft(TileMap.getTile(colR - 1, row))) {
            row = row + 1;
            if (!blocksDown(TileMap.getTile(colR - 1, row)) && !tryPush(player, (byte) 2, 2, true))
              player.shiftX(-2);
            return blocked;
          }
        }
        return blocked;
      } else {
        int colC = left >> 4;
        if (colC != right >> 4) {
          if (colL == colC) {
            row = row + 1;
            if (blocksDown(TileMap.getTile(colL + 1, row))) {
              player.shiftY(step);
              player.shiftX(((colL + 1) << 4) - right - 1);
              tryPush(player, (byte) 2, 2, true);
              return blocked;
            }
          } else {
            row = row + 1;
            if (blocksDown(TileMap.getTile(colL - 1, row))) {
              player.shiftY(step);
              player.shiftX((colL << 4) - left + 1);
              tryPush(player, (byte) 3, 2, true);
              return blocked;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Leftward counterpart that tests the column left of the left edge at the bottom row (tileA) and
   * the top row (tileB). Corner slides here are vertical.
   */
  private static boolean pushLeft(Sprite player, int limit) {
    boolean blocked = true;
    int col = left >> 4;
    int rowBottom = bottom >> 4;
    int rowTop = top >> 4;
    // Example: left 37 gives col 2 and step 32 - 37 + 1 = -4, so the left edge ends at 33.
    int step = (col << 4) - left + 1;

    if (step > -limit) {
      byte tileA = TileMap.getTile(col - 1, rowBottom);
      byte tileB = TileMap.getTile(col - 1, rowTop);

      if (isSolid(tileA)) {
        player.shiftX(step);
        if (GameScreen.isFlying) BattleData.seatLeader((byte) 2, false);
        ScriptRunner.runTileEvent(tileA);
        return blocked;
      }

      if (GameScreen.isFlying) {
        if (stopsFlying(tileA)) player.shiftX(step);
        else return false;
        return blocked;
      }

      if (GameScreen.hazardMode && (isWallLeft(tileA) || isWallLeft(tileB))) {
        GameScreen.hazardMode = false;
        for (int n = 0; n < 100; ++n)
          System.arraycopy(BattleData.extraSlots[n], 0, BattleData.buffSlots[n], 0, BattleData.buffSlots[n].length);
        ScriptRunner.startEvent((byte) 100);
        return blocked;
      }

      if (blocksLeft(tileA) || blocksLeft(tileB)) {
        player.shiftX(step);

        // After snapping, a slide down by 2 is always tried first when the tiles below-left and
        // below are open. A slide up is tried only if that fails.
        if (!blocksLeft(TileMap.getTile(col - 1, rowBottom + 1)) && !blocksDown(TileMap.getTile(col, rowBottom + 1))) {
          if (!tryPush(player, (byte) 1, 2, true)) player.shiftY(2);
          return blocked;
        } else if (!blocksLeft(TileMap.getTile(col - 1, rowBottom - 1))) {
          rowBottom = rowBottom - 1;
          if (!blocksUp(TileMap.getTile(col, rowBottom)) && !tryPush(player, (byte) 0, 2, true))
            player.shiftY(-2);
          return blocked;
        }
        return blocked;
      } else {
        int rowC = top >> 4;
        if (rowC != bottom >> 4) {
          if (rowBottom == rowC) {
            col = col - 1;
            if (blocksLeft(TileMap.getTile(col, rowBottom + 1))) {
              player.shiftX(step);
              player.shiftY(((rowBottom + 1) << 4) - bottom - 1);
              tryPush(player, (byte) 0, 2, true);
              return blocked;
            }
          } else {
            col = col - 1;
            // If the tile left of the player one row above the bottom row blocks leftward, the
            // player snaps in x and its top edge moves one pixel below the bottom row's boundary.
            // Example: top 30 with rowBottom 2 shifts y by 3.
            if (blocksLeft(TileMap.getTile(col, rowBottom - 1))) {
              player.shiftX(step);
              player.shiftY((rowBottom << 4) - top + 1);
              tryPush(player, (byte) 1, 2, true);
              return blocked;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Rightward counterpart of pushLeft. It tests the column right of the right edge, and a
   * seatLeader call while flying passes 3.
   */
  private static boolean pushRight(Sprite player, int limit) {
    boolean blocked = true;
    int col = right >> 4;
    int rowBottom = bottom >> 4;
    int rowTop = top >> 4;
    // Example: right 44 gives col 2 and step 48 - 44 - 1 = 3, so the right edge ends at 47.
    int step = ((col + 1) << 4) - right - 1;

    if (step < limit) {
      byte tileA = TileMap.getTile(col + 1, rowBottom);
      byte tileB = TileMap.getTile(col + 1, rowTop);

      if (isSolid(tileA)) {
        player.shiftX(step);
        if (GameScreen.isFlying) BattleData.seatLeader((byte) 3, false);
        ScriptRunner.runTileEvent(tileA);
        return blocked;
      }

      if (GameScreen.isFlying) {
        if (stopsFlying(tileA)) {
          player.shiftX(step);
          return blocked;
        }
        return false;
      }

      if (GameScreen.hazardMode && (isWallRight(tileA) || isWallRight(tileB))) {
        GameScreen.hazardMode = false;
        for (int n = 0; n < 100; ++n)
          System.arraycopy(BattleData.extraSlots[n], 0, BattleData.buffSlots[n], 0, BattleData.buffSlots[n].length);
        ScriptRunner.startEvent((byte) 100);
        return blocked;
      }

      if (blocksRight(tileA) || blocksRight(tileB)) {
        player.shiftX(step);

        // The slide down is preferred when the tiles below-right and below are open. The slide up
        // is tried only otherwise.
        if (!blocksRight(TileMap.getTile(col + 1, rowBottom + 1)) && !blocksDown(TileMap.getTile(col, rowBottom + 1))) {
          if (!tryPush(player, (byte) 1, 2, true)) player.shiftY(2);
          return blocked;
        } else if (!blocksRight(TileMap.getTile(col + 1, rowBottom - 1))) {
          rowBottom = rowBottom - 1;
          if (!blocksUp(TileMap.getTile(col, rowBottom)) && !tryPush(player, (byte) 0, 2, true))
            player.shiftY(-2);
          return blocked;
        }
        return blocked;
      } else {
        int rowC = top >> 4;
        if (rowC != bottom >> 4) {
          if (rowBottom == rowC) {
            col = col + 1;
            if (blocksRight(TileMap.getTile(col, rowBottom + 1))) {
              player.shiftX(step);
              player.shiftY(((rowBottom + 1) << 4) - bottom - 1);
              tryPush(player, (byte) 0, 2, true);
              return blocked;
            }
          } else {
            col = col + 1;
            if (blocksRight(TileMap.getTile(col, rowBottom - 1))) {
              player.shiftX(step);
              player.shiftY((rowBottom << 4) - top + 1);
              tryPush(player, (byte) 1, 2, true);
              return blocked;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * The solid and no-fly ranges do not overlap. -2 stops flying and also blocks in every
   * direction.
   */
  private static boolean isSolid(byte tile) {
    return tile >= 9;
  }

  /**
   * Any tile value of -2 or lower stops a flying player.
   */
  private static boolean stopsFlying(byte tile) {
    return tile <= -2;
  }

  /**
   * Hazard-mode walls facing upward are 0, 3, 6 and 7. Across the four sets, 0 blocks every
   * direction, and tiles 1 to 8 block one or two directions each.
   */
  private static boolean isWallUp(byte tile) {
    boolean result;
    switch (tile) {
      case 0:
      case 3:
      case 6:
      case 7:
        result = true;
        break;
      default:
        result = false;
        break;
    }
    return result;
  }

  /**
   * The upward wall set plus -2.
   */
  private static boolean blocksUp(byte tile) {
    boolean result;
    switch (tile) {
      case -2:
      case 0:
      case 3:
      case 6:
      case 7:
        result = true;
        break;
      default:
        result = false;
        break;
    }
    return result;
  }

  /**
   * Hazard-mode walls facing downward are 0, 1, 5 and 8.
   */
  private static boolean isWallDown(byte tile) {
    boolean result;
    switch (tile) {
      case 0:
      case 1:
      case 5:
      case 8:
        result = true;
        break;
      default:
        result = false;
        break;
    }
    return result;
  }

  private static boolean blocksDown(byte tile) {
    boolean result;
    switch (tile) {
      case -2:
      case 0:
      case 1:
      case 5:
      case 8:
        result = true;
        break;
      default:
        result = false;
        break;
    }
    return result;
  }

  /**
   * Hazard-mode walls facing leftward are 0, 4, 7 and 8.
   */
  private static boolean isWallLeft(byte tile) {
    boolean result;
    switch (tile) {
      case 0:
      case 4:
      case 7:
      case 8:
        result = true;
        break;
      default:
        result = false;
        break;
    }
    return result;
  }

  private static boolean blocksLeft(byte tile) {
    boolean result;
    switch (tile) {
      case -2:
      case 0:
      case 4:
      case 7:
      case 8:
        result = true;
        break;
      default:
        result = false;
        break;
    }
    return result;
  }

  /**
   * Hazard-mode walls facing rightward are 0, 2, 5 and 6. The matching blocks test adds -2.
   */
  private static boolean isWallRight(byte tile) {
    boolean result;
    switch (tile) {
      case 0:
      case 2:
      case 5:
      case 6:
        result = true;
        break;
      default:
        result = false;
        break;
    }
    return result;
  }

  private static boolean blocksRight(byte tile) {
    boolean result;
    switch (tile) {
      case -2:
      case 0:
      case 2:
      case 5:
      case 6:
        result = true;
        break;
      default:
        result = false;
        break;
    }
    return result;
  }

  /**
   * Set when a moving object steps toward the player; nothing clears it.
   */
  public static boolean changed = false;
}
