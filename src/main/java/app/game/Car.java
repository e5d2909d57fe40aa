/*
 * Simulates one race car per instance: fixed-point position and velocity, following the track
 * along Bezier segments, lane choice and overtaking, braking and acceleration, wall bounces,
 * spin-outs with respawn, lap timing, and drawing of the car with its tyre marks and dust or smoke
 * particles. Each tick, update() runs its steps in a set order: surface sensing, wall and spin
 * reactions, rubber-banding, particles, movement, segment progress, lane, steering and speed.
 * Static helpers work across the shared RaceCanvas.cars array for pair collisions, overtaking
 * handshakes and the position and score orders. In network mode, each car other than seat 0 also
 * keeps a ghost copy of its state, rebuilt from a 15-entry snapshot ring and replayed forward, and
 * the visible car chases it by adjusting speed.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Car implements GameData {
  /**
   * Set by the constructor, so it refers to the most recently created car.
   */
  public static Car current;
  /**
   * Number of cars in RaceCanvas.cars that take part; both order arrays hold six entries.
   */
  public static byte carCount;
  /**
   * Car indices from leader to last, rearranged by sortByPosition, which also writes each car's
   * place from this order.
   */
  public static byte[] positionOrder = {0, 1, 2, 3, 4, 5};
  /**
   * Car indices rearranged by sortByScore, highest scoreVal first.
   */
  public static byte[] scoreOrder = {0, 1, 2, 3, 4, 5};
  /**
   * heading is the direction the sprite shows (0..31), which on straights and during spins can
   * differ from angle, the direction of travel that sets the velocity.
   */
  public byte heading;
  public byte prevHeading;
  public byte angle;
  /**
   * Seat 0 is the car steered from RaceCanvas.pendingKey; other seats are driven here by
   * track-following logic or, in network mode, by the ghost.
   */
  public byte seat;
  public static byte difficulty;
  public static byte cupMode;
  public static byte skill;
  public static byte tyreGrip;
  /**
   * 1 on alternate ticks while the car moves on surface type 2, lifting the sprite by one pixel.
   */
  public byte bounce;
  /**
   * Canvas key code of the current steering input; for seat 0 it is copied from the pending key,
   * for other cars chooseSteer picks it.
   */
  public byte steerKey;
  /**
   * Key code restored from a network snapshot; the ghost's cruise logic brakes while it is 5, 7 or
   * 9.
   */
  public byte remoteKey;
  /**
   * lapTime grows by 305 per tick; totalTime sums completed lap times, and bestLapTime starts at
   * Integer.MAX_VALUE so the first timed lap replaces it.
   */
  public int lapTime;
  public int lastLapTime;
  public int totalTime;
  public int bestLapTime;
  /**
   * Percentage 0..100 of the way from the current segment's start node to its end node, measured
   * by straight-line distances to both nodes.
   */
  public int progress;
  /**
   * Signed lateral offset in pixels from the centre of each of the three lanes; lane 0's entry is
   * the middle value plus 24 and lane 2's is the middle value minus 24.
   */
  public int[] lanePos = new int[3];
  /**
   * 1 when the offset from the current lane is non-negative, with the sign flipped on curves of
   * direction 2.
   */
  public byte onRight;
  /**
   * Index of the 1536 by 3072 pixel map block holding the car, with four blocks per row.
   */
  public byte mapBlock;
  public byte lap;
  /**
   * Which of the 20 Bezier steps along the segment the car is on, derived from progress.
   */
  public byte fraction;
  /**
   * Current track node index; segmentPos is kept at twice this value and addresses the segment's
   * control points.
   */
  public short segment;
  public short segmentPos;
  /**
   * Zero-based race position written by sortByPosition.
   */
  public byte place;
  public short scoreVal;
  /**
   * lane is the lane in use and nextLane the one it becomes next tick; targetLane is the lane
   * settled on, where 31 means none yet; laneA and laneB are the current node's first and second
   * lane preferences.
   */
  public byte lane;
  public byte targetLane;
  public byte laneA;
  public byte laneB;
  public byte nextLane;
  /**
   * Curve direction from the node flags: 0 on straights, otherwise 1 or 2; chooseLane turns 1 into
   * a +1 lane step and 2 into -1.
   */
  public byte curveDir;
  public byte prevCurveDir;
  /**
   * Extra steering strength for a car being passed: in chooseSteer each unit adds 40 percent to
   * the steering step.
   */
  public byte overtakeState;
  public byte laneOffset;
  /**
   * In network mode, 1 when the ghost is ahead of this car, 2 when it is behind, 0 when level.
   */
  public byte ghostLead;
  public byte nearPlayer;
  public byte onScreen;
  public byte ghostLane;
  public byte ghostTargetLane;
  public byte ghostNextLane;
  public byte ghostCurveDir;
  public byte ghostPrevCurveDir;
  public byte finished;
  /**
   * Ticks spent in the rotating phase of a spin; at 42, or when speed reaches 0, the respawn
   * countdown begins.
   */
  public byte stateTimer;
  /**
   * Spin rotation direction: 1 lowers the heading each tick, any other value raises it.
   */
  public byte turnDir;
  /**
   * 1 while spinning out; wall bounces, steering and normal speed logic are bypassed until
   * respawn.
   */
  public byte spinState;
  /**
   * Respawn countdown; it stays 0 while the car is still rotating and is set to 10 when rotation
   * ends.
   */
  public byte phaseTimer;
  /**
   * 0 to 2, from how close speed was to maxSpeed when the spin began; the heading turns by
   * spinRate + 1 per tick.
   */
  public byte spinRate;
  /**
   * Set to 60 once the player finishes; while non-zero, every car coasts down and the player's
   * keys no longer steer.
   */
  public static short raceTimer;
  public boolean flagged;
  /**
   * Divisor for the extra screen margin beyond which an offline opponent counts as far away for
   * rubber-banding.
   */
  public static short scaleDiv;
  /**
   * Counts down from 36 after a respawn; while it is non-zero, the car blinks and bumps involving
   * it are skipped.
   */
  public byte graceTimer;
  /**
   * 0 when not passing, 2 for the car overtaking, 1 for the car being overtaken; passTarget on the
   * overtaken car and passOther on the overtaker name the partner.
   */
  public byte passState;
  public byte passTarget;
  public byte passOther;
  /**
   * Brake level, an index into BRAKE_TABLE, forced on an AI car that has closed on a slower car at
   * the same lateral offset.
   */
  public byte blockedFor;
  /**
   * Position in 16.16 fixed point: the pixel coordinate is the value shifted right by 16.
   */
  public int xPos;
  public int yPos;
  /**
   * Screen coordinates of the car, used for drawing, visibility tests and rubber-banding.
   */
  public short screenX;
  public short screenY;
  public short maxSpeed;
  /**
   * Per-tick velocity in the same fixed point as the position, recomputed from speed and angle by
   * updateVelocity.
   */
  public int dx;
  public int dy;
  /**
   * Whole-pixel velocity taken at the start of update, before the car moves, and used to launch
   * particles.
   */
  private short pixelDx;
  private short pixelDy;
  /**
   * Steering angle in tenths of a heading, 0..319; angle is this value rounded to the nearest
   * heading.
   */
  public short fineAngle;
  public short cameraAngle;
  public byte wins;
  /**
   * All six orderings of the three lanes; bits 9..11 of a node's flag word pick a row, whose first
   * two entries become laneA and laneB.
   */
  public static final byte[][] LANE_TABLE = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
  /**
   * Ring of 15 network snapshots, each holding x, y, angle, a state word decoded by applySignal,
   * speed, tick, key code and segment; snapIndex marks the newest.
   */
  public int[][] snapshots = new int[15][8];
  public byte snapIndex;
  public short trailLength;
  public short remoteFrameTime;
  /**
   * Ghost copy of the car's segment, lap, progress, position and steering, advanced on its own and
   * compared with the visible car.
   */
  public short ghostSeg;
  public byte ghostLap;
  public int ghostProgress;
  private int ghostX;
  private int ghostY;
  private byte ghostAngle;
  private byte ghostLapCounted;
  private int ghostSpeed;
  private short ghostSegmentPos;
  private int ghostDx;
  private int ghostDy;
  private byte ghostMapBlock;
  private byte ghostFraction;
  private int ghostStepX;
  private int ghostStepY;
  private int[] ghostLanes = new int[3];
  private byte ghostOnRight;
  private byte ghostSteerStep;
  private byte ghostSteerKey;
  private short ghostFineAngle;
  private byte ghostBrakeLevel;
  /**
   * Column 0..8 into levelTable, set by isNegativeGap or from the lateral distance; the player, AI
   * and ghost steering all use it.
   */
  private byte levelIndex;
  /**
   * Crossing plane of the next node: the node's direction from cosSinTable and an offset, so
   * advance moves to the next segment once the car's signed distance reaches zero.
   */
  private int segCos;
  private int segSin;
  private int segOffset;
  /**
   * Heading of the current straight, rounded to one of eight compass directions.
   */
  private byte straightHeading;
  private int ghostSegCos;
  private int ghostSegSin;
  private int ghostSegOffset;
  private byte ghostStraightHeading;
  private byte spinCounter;
  private byte firstPhase;
  /**
   * Track point, segment and heading recorded when a spin begins; the car is put back there after
   * the spin.
   */
  private int restartX;
  private int restartY;
  private byte restartAngle;
  private short restartSeg;
  private short restartSegPos;
  private byte restartFraction;
  /**
   * Set when a lap is counted at the wrap to segment 0 and cleared at segment 1, so each pass of
   * the line counts once.
   */
  private byte lapCounted;
  /**
   * Speed scale on which 1536 is the floor most clamps keep and maxSpeed the ceiling.
   */
  public int speed;
  private byte steerStep;
  /**
   * Last four steering steps; their average, avgSteerStep, is compared with steerLimit to trigger
   * oversteer spins.
   */
  public byte[] steerHistory = new byte[4];
  public short avgSteerStep;
  /**
   * 1 on nodes flagged as braking zones; cornerSpeed and maxCornerSpeed bound how far braking
   * there lowers speed.
   */
  private byte brakeZone;
  private short cornerSpeed;
  private short maxCornerSpeed;
  private byte ghostBrakeZone;
  private short ghostCornerSpeed;
  private short ghostMaxCornerSpeed;
  /**
   * Output of computeTrackPoint, in pixels.
   */
  private int pointX;
  private int pointY;
  /**
   * smokeFlag asks animateSparks for smoke particles and skidFlag asks drawSkidMarks for tyre
   * marks; each is cleared when used.
   */
  private byte smokeFlag;
  public byte skidFlag;
  /**
   * Track tangent at the car, with y pointing up, passed to headingFor as the steering target.
   */
  private int deltaX;
  private int deltaY;
  /**
   * spinArmed allows an oversteer spin on the current curve; hazardBit holds bit 7 of the last
   * flagged node and arms the next flagged one.
   */
  private byte spinArmed;
  private byte hazardBit;
  /**
   * Acceleration per tick, indexed 0..9 by how far speed lies between 1536 and maxSpeed, so gains
   * shrink as the car gets faster.
   */
  private static final short[] ACCELERATION = {35, 27, 20, 20, 16, 16, 16, 12, 12, 12};
  /**
   * Deceleration per tick by brake level 0..9, scaled by 12/8 where it is applied.
   */
  private static final short[] BRAKE_TABLE = {70, 75, 80, 85, 90, 95, 100, 105, 110, 115};
  /**
   * Four particle slots: word 0 holds an active bit (0x8000), a smoke bit (0x4000) and the frame;
   * words 1..2 hold the map position and words 3..4 the velocity, in pixels.
   */
  private short[][] sparks = new short[4][5];
  /**
   * Per-heading x, y pixel offsets of the first wheel within the car sprite, scaled by 12/8 when
   * used for particles and tyre marks.
   */
  private static final byte[] SPARK_OFFSET_A = {9, 5, 8, 5, 6, 6, 5, 5, 4, 5, 10, 5, 10, 6, 8, 5, 8, 5, 5, 4, 3, 4, 2, 5, 1, 4,
      1, 5, 1, 7, 2, 8, 2, 10, 3, 11, 3, 11, 4, 12, 11, 12, 11, 12, 12, 11, 12, 11, 13, 10, 13, 8, 13, 7, 14, 5, 14, 4,
      13, 4, 12, 3, 10, 3};
  /**
   * Matching per-heading offsets for the second wheel.
   */
  private static final byte[] SPARK_OFFSET_B = {14, 8, 13, 7, 12, 7, 11, 6, 11, 5, 4, 6, 4, 7, 2, 7, 1, 8, 1, 7, 0, 7, 1,
      9, 1, 9, 2, 10, 4, 11, 6, 12, 7, 12, 8, 12, 9, 12, 11, 13, 4, 12, 4, 13, 6, 12, 7, 12, 8, 12, 9, 12, 11, 11, 13, 10,
      14, 9, 14, 9, 15, 8, 14, 7};
  /**
   * Rank of each surface type for updateSensors; types 3..18 share the top rank, so a wall under
   * any corner outranks every other surface.
   */
  private static final byte[] SURFACE_PRIORITY =
      {0, 8, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 1};
  /**
   * Heading taken after bouncing off wall type t, at index t - 3; ANGLE_B replaces ANGLE_A when
   * the car's angle is 4..20.
   */
  private static final byte[] ANGLE_A = {15, 1, 19, 5, 23, 9, 27, 13, 13, 31, 17, 3, 21, 7, 25, 11};
  private static final byte[] ANGLE_B = {15, 1, 19, 5, 23, 9, 29, 11, 13, 31, 17, 3, 21, 7, 25, 11};
  /**
   * Surface types under the four sampled corners; sensorBest is the highest ranked, lastSensor the
   * wall last bounced off, and sensorIndex where findSensor resumes.
   */
  private byte[] sensors = new byte[4];
  private byte sensorBest;
  private byte lastSensor;
  private byte sensorIndex;
  /**
   * Consecutive ticks on surface 1 or 2; on surface 2, a spin starts once it passes 6.
   */
  private byte stuckTimer;
  private byte targetAngle;
  private byte spinStarted;
  private byte prevBounce;
  /**
   * 0 normally; 1 for an offline opponent held just behind the player while far off screen, 2 for
   * one held just ahead.
   */
  public byte rubberBand;
  /**
   * 0 when not braking; otherwise it rises by one per braking tick up to 9, so braking grows
   * harder the longer it lasts.
   */
  private byte brakeLevel;
  /**
   * 1 when rewindGhost took the near-finish path; remote cars then close on their ghost with the
   * strongest factors.
   */
  private byte finishSnap;
  /**
   * Player's average-steering threshold for oversteer spins: 11, adjusted by skill in reset.
   */
  private short steerLimit;
  /**
   * Screen position with the vertical drawing offset, tested by updateScreenFlags.
   */
  public int drawX;
  public int drawY;

  /**
   * Only records the new car in current; reset sets every other value before a race.
   */
  public Car() {
    current = this;
  }

  /**
   * Puts the car on the grid and clears lap, timing, pass, spin and particle state; gridSlot sets
   * the starting lane and the random start speed, and for seat 0 the skill level adjusts maxSpeed
   * and steerLimit.
   */
  public void reset(short x, short y, byte seat, byte startHeading, byte gridSlot) {
    this.seat = seat;
    xPos = x << 16;
    yPos = y << 16;
    // Block index from pixel coordinates: x = 2000, y = 4000 gives 1 + 1 * 4 = 5.
    mapBlock = (byte) ((xPos >> 16) / 1536 + ((yPos >> 16) / 3072) * 4);
    heading = startHeading;
    prevHeading = heading;
    angle = startHeading;
    smokeFlag = 0;
    skidFlag = 0;
    fineAngle = (short) (angle * 10);
    cameraAngle = fineAngle;
    snapIndex = 0;
    snapshots[0][0] = xPos;
    snapshots[0][1] = yPos;
    snapshots[0][2] = angle;
    snapshots[0][3] = heading;
    snapshots[0][4] = speed;
    snapshots[0][5] = RaceCanvas.stateTicks;
    flagged = false;
    // Earlier grid slots get a larger random boost: slot 0 multiplies the random value by 5 * 20,
    // slot 5 by zero.
    speed = 1536 + (5 - gridSlot) * RaceCanvas.randomUpTo(5) * 20;
    // In cupMode 0 the player uses topSpeeds[3]; network mode then overrides every car with
    // topSpeeds[0] and a fixed start speed.
    maxSpeed = seat == 0 && cupMode == 0 ? topSpeeds[3] : topSpeeds[seat];
    if (RaceCanvas.netMode) {
      maxSpeed = topSpeeds[0];
      speed = 1936;
    }
    steerLimit = 11;
    if (seat == 0) {
      if (skill == 0) {
        // Skill 0 raises top speed by 32/30 (3000 becomes 3200) and lowers the spin threshold;
        // skills 2 and 3 lower top speed and raise the threshold.
        maxSpeed = (short) (maxSpeed * 32 / 30);
        steerLimit--;
      } else if (skill == 2) {
        maxSpeed = (short) (maxSpeed * 29 / 30);
        steerLimit++;
      } else if (skill == 3) {
        maxSpeed = (short) (maxSpeed * 28 / 30);
        steerLimit += 2;
      }
    }
    wins = 0;
    updateVelocity();
    spinCounter = 0;
    lap = 0;
    // Starting at the second-to-last node means the first crossing of the line wraps to segment 0
    // and counts as lap 1, which advance does not time.
    segmentPos = (short) ((RaceCanvas.nodeCount - 2) * 2);
    segment = (short) (RaceCanvas.nodeCount - 2);
    fraction = 0;
    lane = 0;
    // Odd grid slots start in lane 2, even ones in lane 0.
    if (gridSlot % 2 != 0) {
      lane = 2;
    }
    targetLane = lane;
    nextLane = 0;
    laneA = 0;
    loadSegment();
    placeSegment((short) (segment + 1), true);
    lapTime = 0;
    totalTime = 0;
    bestLapTime = Integer.MAX_VALUE;
    finished = 0;
    lapCounted = 0;
    passState = 0;
    for (byte i = 0; i < 4; i++) {
      sparks[i][0] = 0;
    }

    // firstPhase stays set until segment 1 is reached; until then, lane targets stay unsettled and
    // AI straight-line steering is held still.
    firstPhase = 1;
    spinState = 0;
    sensorBest = 0;
    graceTimer = 0;
    // Remote network cars start with the ghost equal to the visible car.
    if (RaceCanvas.netMode && this.seat != 0) {
      syncGhost();
    }
  }

  /**
   * Integer square root by Newton iteration: k counts the base-4 digits of n, bitMasks[k] seeds
   * the estimate, and each step averages value / root with root until two estimates differ by at
   * most 1. For n = 100 from an estimate of 12, (8 + 12) >> 1 = 10, then (10 + 10) >> 1 = 10, so
   * the result is 10.
   */
  public static int sqrt(int n) {
    if (n == 0) {
      return 0;
    }
    int value = n;
    int k;
    for (k = 0;
        n > 0;
        k++) {
      n >>= 2;
    }
    int root = RaceCanvas.bitMasks[k];
    do {
      int prev = root;
      root = value / prev + prev >>
          1;
      k = root -
          prev;
    }
    while (k > 1 || k < -1);
    return root;
  }

  /**
   * Turns speed and angle into dx, dy: heading h reads cosSinTable entry ((h - 12) & 31) * 8, so
   * heading 12 is entry 0 and each heading spans 8 of 256 entries; heading 4 reads entry 192. dy
   * is negated because screen y grows downward.
   */
  public void updateVelocity() {
    short dirIndex = (short) (((angle - 12) & 0x1f) * 8);
    dx = speed * RaceCanvas.cosSinTable[dirIndex * 2] >>
        5;
    dy = -(speed * RaceCanvas.cosSinTable[dirIndex * 2 + 1]) >>
        5;
  }

  /**
   * Same conversion for the ghost's speed and angle.
   */
  public void updateGhostVelocity() {
    short dirIndex = (short) (((ghostAngle - 12) & 0x1f) * 8);
    ghostDx = ghostSpeed * RaceCanvas.cosSinTable[dirIndex * 2] >>
        5;
    ghostDy = -(ghostSpeed * RaceCanvas.cosSinTable[dirIndex * 2 + 1]) >>
        5;
  }

  /**
   * In network mode the sprite follows the player slot of the participant in this seat; slot 0, or
   * offline play, uses the same sprite as the local player's car.
   */
  public void drawCar(int frame, int x, int y) {
    int slot = findSlot();
    if (slot != 0 && RaceCanvas.netMode) {
      if (slot == 1) {
        drawFrame(RaceCanvas.ferrariSprite, frame, x, y);
      } else if (slot == 2) {
        drawFrame(RaceCanvas.mclarenSprite, frame, x, y);
      } else {
        drawFrame(RaceCanvas.ferrariSprite, frame, x, y);
      }
    } else {
      drawFrame(RaceCanvas.renaultSprite, frame, x, y);
    }
  }

  public void drawFrame(Sprite sprite, int frame, int x, int y) {
    drawSprite(sprite, frame, x, y);
  }

  /**
   * Finds which of four network players races in this seat, by mapping the seat through
   * seatToRaceIndex for the local race index, and returns that player's slotOrder entry; if none
   * matches, the loop leaves 4. Offline the result is 0.
   */
  public int findSlot() {
    int j;
    for (j = 0; j < 4; j++) {
      if (RacingClient.raceOrder[
            seatToRaceIndex[RacingClient.myRaceIndex][seat]] == RacingClient.playerIds[j]) {
        j = RacingClient.slotOrder[j];
        break;
      }
    }

    if (!RaceCanvas.netMode) {
      j = 0;
    }
    return j;
  }

  /**
   * Draws the car for the current tick: it sets the bounce offset, picks one of 16 sprite frames
   * from the 32-value heading, blinks during grace time, and stores heading as prevHeading for the
   * next tick's comparison.
   */
  public void paint(Graphics g) {
    // While moving on surface 2, bounce alternates each tick; the player's car vibrates on each
    // lift.
    if (sensorBest == 2 && speed != 0) {
      bounce = (byte) (prevBounce ^ 1);
      if (bounce == 1 && speed != 0 && seat == 0) {
        RaceCanvas.vibrate(10);
      }
    } else {
      bounce = 0;
    }
    prevBounce = bounce;
    byte frame = (byte) (heading >> 1);
    // An odd heading lies between two frames; in curves it is rounded by comparing the two
    // wrap-around distances to the previous heading. For heading 7 after 8, diffA = 1 and diffB =
    // 31, so frame 3 becomes 4 and the sprite stays put; frame 16 wraps to 0.
    if (curveDir != 0 && (heading & 1) != 0) {
      int a = heading > prevHeading ? 32 : 0;
      int diffA = (byte) (prevHeading - heading + a);

      int b = heading <= prevHeading ? 32 : 0;
      int diffB = (byte) (heading - prevHeading + b);

      if (diffA < diffB)
        frame += 1;
      if (frame >= 16)
        frame = 0;
    }

    // While graceTimer runs, the car is drawn on two ticks out of every four.
    if (graceTimer % 4 < 2) {
      if (RaceCanvas.netMode) {
        drawCar(frame, screenX, screenY);
      } else if (seat == 0) {
        drawSprite(RaceCanvas.renaultSprite, frame, screenX, screenY);
      } else if (RaceCanvas.mode != 2 || RaceCanvas.subMode == 0) {
        Sprite sprite;
        switch (seat) {
          case 4:
            sprite = RaceCanvas.renaultSprite;
            break;

          case 2:
          case 3:
            sprite = RaceCanvas.mclarenSprite;
            break;

          default:
            sprite = RaceCanvas.ferrariSprite;
        }
        drawSprite(sprite, frame, screenX, screenY);
      }
    }

    prevHeading = heading;
  }

  /**
   * Centres the frame from smallDirectionFrames on the car using the carFrameSizes width and
   * height, shifted by 16 and 62 like the particles, and raised one pixel while bouncing. Anchor
   * 20 is Graphics.TOP | Graphics.LEFT, and the table's second column is passed as the transform.
   */
  public void drawSprite(Sprite sprite, int frame, int x, int y) {
    x += 16;
    RaceCanvas.instance.drawSpriteFrame(RaceCanvas.currentGraphics, sprite, RaceCanvas.smallDirectionFrames[frame][0],
        x - carFrameSizes[RaceCanvas.smallDirectionFrames[frame][0] *
                2] / 2,
        (y - carFrameSizes[RaceCanvas.smallDirectionFrames[frame][0] * 2 + 1] / 2) + 62 -
            bounce,
        20, RaceCanvas.smallDirectionFrames[frame][1]);
  }

  /**
   * Draws a pair of brake marks for each car whose skidFlag is set while it is on surface 0, at
   * the wheel offsets for its angle; clearing the flag means marks appear only on ticks when
   * braking sets it again. Opponents leave marks only in sub-mode 0.
   */
  public static void drawSkidMarks(Graphics g) {
    for (byte i = 0; i < carCount; i++)
      if (RaceCanvas.cars[i].skidFlag == 1 &&
          RaceCanvas.cars[i].sensorBest == 0 &&
          (i == 0 || RaceCanvas.subMode == 0)) {
        RaceCanvas.cars[i].skidFlag = 0;
        byte carAngle = RaceCanvas.cars[i].angle;
        RaceCanvas.instance.drawSpriteFrame(g, RaceCanvas.brakeSprite, RaceCanvas.directionFrames[carAngle][0],
            RaceCanvas.cars[i].screenX - 16 +
                SPARK_OFFSET_A[RaceCanvas.cars[i].angle * 2] * 12 / 8,
            RaceCanvas.cars[i].screenY - 16 +
                SPARK_OFFSET_A[RaceCanvas.cars[i].angle * 2 + 1] * 12 / 8,
            20, RaceCanvas.directionFrames[carAngle][1]);

        RaceCanvas.instance.drawSpriteFrame(g, RaceCanvas.brakeSprite, RaceCanvas.directionFrames[carAngle][0],
            RaceCanvas.cars[i].screenX - 16 +
                SPARK_OFFSET_B[RaceCanvas.cars[i].angle * 2] * 12 / 8,
            RaceCanvas.cars[i].screenY - 16 +
                SPARK_OFFSET_B[RaceCanvas.cars[i].angle * 2 + 1] * 12 / 8,
            20, RaceCanvas.directionFrames[carAngle][1]);
      }
  }

  /**
   * Draws each active particle relative to the camera, with the dirt sprite or, when bit 14 is
   * set, the smoke sprite; the low 14 bits are the frame.
   */
  public void drawSparks() {
    for (int i = 0; i < 4; i++)
      if ((sparks[i][0] & 0x8000) != 0) {
        if ((sparks[i][0] & 0x4000) == 0) {
          RaceCanvas.instance.drawSpriteFrame(RaceCanvas.currentGraphics, RaceCanvas.dirtSprite, sparks[i][0] & 0x3fff,
              (sparks[i][1] - RaceCanvas.cameraX) + 16,
              (sparks[i][2] - RaceCanvas.cameraY) + 62,
              20, 0);
        } else {
          RaceCanvas.instance.drawSpriteFrame(RaceCanvas.currentGraphics, RaceCanvas.smokeSprite, sparks[i][0] & 0x3fff,
              (sparks[i][1] - RaceCanvas.cameraX) + 16,
              (sparks[i][2] - RaceCanvas.cameraY) + 62,
              20, 0);
        }
      }
  }

  /**
   * Packs state into a byte for the network: bit 1 while spinning, bit 0 from turnDir >> 1
   * (turnDir 2 gives 1), and lap in bits 5..7. applySignal reads the same layout, turning bit 0
   * back into turnDir bit + 1.
   */
  public byte encodeState() {
    byte state = 0;
    if (spinState == 1) {
      state = (byte) ((state | turnDir >> 1) | 2);
    }
    state = (byte) (state | lap << 5);
    return state;
  }

  /**
   * Bubble sort of scoreOrder by descending scoreVal, with ties going to the car with more wins;
   * cars equal on both keep their order.
   */
  public static void sortByScore() {
    byte last = (byte) (carCount - 1);
    for (byte pass = 0; pass < last; pass++) {
      for (byte j = 0; j < last - pass; j++) {
        if (RaceCanvas.cars[scoreOrder[j]].scoreVal <
            RaceCanvas.cars[scoreOrder[j + 1]].scoreVal
            ||
            RaceCanvas.cars[scoreOrder[j]].scoreVal ==
                RaceCanvas.cars[scoreOrder[j + 1]].scoreVal &&
                RaceCanvas.cars[scoreOrder[j]].wins < RaceCanvas.cars[scoreOrder[j + 1]].wins) {
          byte tmp = scoreOrder[j];
          scoreOrder[j] = scoreOrder[j + 1];
          scoreOrder[j + 1] = tmp;
        }
      }
    }
  }

  /**
   * Bubble sort of positionOrder with isBehind as the swap test, after which each car's index in
   * the order becomes its place. byProgress 0 orders by total time, any other value by track
   * progress.
   */
  public static void sortByPosition(byte byProgress) {
    byte last = (byte) (carCount - 1);
    for (byte pass = 0; pass < last; pass++) {
      for (byte j = 0; j < last - pass; j++) {
        if (isBehind(j, j + 1, byProgress)) {
          byte tmp = positionOrder[j];
          positionOrder[j] = positionOrder[j + 1];
          positionOrder[j + 1] = tmp;
        }
      }
    }

    for (byte i = 0; i < carCount; i++)
      RaceCanvas.cars[positionOrder[i]].place = i;
  }

  /**
   * Tests each pair of cars once. Pairs that cannot touch, because both are rubber-banded or mode
   * 2 runs a non-zero sub-mode, only end finished passes. Otherwise the squared pixel distance
   * picks the reaction: under 150 a bump, under 5400 overtaking logic with the car further back as
   * first argument, and beyond that any pass between them ends.
   */
  public static void resolveCollisions() {
    for (byte first = 0; first < carCount - 1; first++) {
      for (byte offset = 0; offset < carCount - 1 - first; offset++) {
        // Both blockedFor values are cleared before each pair is tested, so applySlow sets them
        // afresh.
        RaceCanvas.cars[first].blockedFor = 0;
        RaceCanvas.cars[first + offset + 1].blockedFor = 0;
        if ((RaceCanvas.cars[first].rubberBand != 0 &&
            RaceCanvas.cars[offset + first + 1].rubberBand != 0) ||
            (RaceCanvas.mode == 2 && RaceCanvas.subMode != 0)) {
          markPass(first, first + offset + 1);
          markPass(first + offset + 1, first);
        } else {
          int dx =
              (RaceCanvas.cars[first].xPos >> 16) -
              (RaceCanvas.cars[offset + first + 1].xPos >> 16);
          int dy =
              (RaceCanvas.cars[first].yPos >> 16) -
              (RaceCanvas.cars[offset + first + 1].yPos >> 16);
          int dist = dx * dx + dy * dy;

          if (dist < 150) {
            applyBump(first, offset + first + 1, dist);
          } else if (dist < 5400) {
            if (RaceCanvas.cars[first].place > RaceCanvas.cars[first + offset + 1].place) {
              evaluatePass(first, first + offset + 1, dist);
            } else {
              evaluatePass(first + offset + 1, first, dist);
            }
          } else {
            markPass(first, first + offset + 1);
            markPass(first + offset + 1, first);
          }
        }
      }
    }
  }

  /**
   * One simulation tick. Ghost comparison and sensors run before chooseTarget so wall and spin
   * decisions see this tick's surface; the pixel velocity is taken before advance moves the car;
   * progress and lane are worked out after moving and before steering and speed, which depend on
   * them.
   */
  public void update() {
    compareGhost();
    updateSensors();
    updateTimers();
    chooseTarget();
    pixelDx = (short) (dx >> 16);
    pixelDy = (short) (dy >> 16);
    updateDrivers();
    moveSparks();
    animateSparks();
    updateLapTimer();
    advance();
    updateProgress();
    updateLane();
    updateSteering();
    applySteering();
    updateSpeed();

    // Remote network cars then step their ghost one tick.
    if (RaceCanvas.netMode && seat != 0) {
      updateGhost();
    }
  }

  /**
   * Steps the ghost one tick along the same path as update, but without sensors, collisions or
   * particles; being synchronized with rewindGhost and restoreSnapshot, a step cannot interleave
   * with a rewind.
   */
  public synchronized void updateGhost() {
    try {
      advanceGhost();
      updateGhostProgress();
      updateGhostLane();
      updateGhostSteering();
      applyGhostSteering();
      updateGhostSpeed();
    } catch (Exception exception) {
    }
  }

  /**
   * Rebuilds the ghost from the snapshot ring and replays at most 5 ticks. On lap 3 beyond three
   * quarters of the nodes, the newest snapshot is applied with no replay. If the newest snapshot
   * is stamped at or after the current tick, the search walks back to the newest one not later
   * than now; otherwise it replays from the newest, so newest tick 100 at tick 103 replays 3
   * steps.
   */
  public synchronized void rewindGhost() {
    int ticksAhead = snapshots[snapIndex][5] - RaceCanvas.stateTicks;
    finishSnap = 0;
    if (lap == 3 && segment > (RaceCanvas.nodeCount * 3) / 4) {
      finishSnap = 1;
      applySignal((byte) snapshots[snapIndex][3]);
      restoreSnapshot(0, snapIndex);
    } else {
      if (ticksAhead >= 0) {
        byte index = snapIndex;
        int j;
        for (j = 1; j < 15; j++) {
          index = wrapSnapshot((byte) (-j));
          if (snapshots[index][5] <= RaceCanvas.stateTicks) {
            break;
          }
        }

        // j reaching 15 means every older slot is also later than now; wrapSnapshot(1) is the slot
        // after the newest, which is the oldest in the ring. A negative tick gap then replays
        // nothing.
        if (j == 15) {
          index = wrapSnapshot((byte) 1);
        }
        j = RaceCanvas.stateTicks - snapshots[index][5];
        if (j > 5) {
          j = 5;
        }
        applySignal((byte) snapshots[index][3]);
        restoreSnapshot(j, index);
      } else {
        int k = -ticksAhead;
        if (k > 5) {
          k = 5;
        }
        applySignal((byte) snapshots[snapIndex][3]);
        restoreSnapshot(k, snapIndex);
      }
    }
  }

  /**
   * Ring index offset from snapIndex for offsets -15..15: snapIndex 2 with offset -4 gives -2 + 15
   * = 13.
   */
  public synchronized byte wrapSnapshot(byte offset) {
    byte index = (byte) (snapIndex + offset);
    if (index < 0) {
      index = (byte) (index + 15);
    } else if (index >= 15) {
      index = (byte) (index - 15);
    }

    return index;
  }

  /**
   * Both cars must be out of grace time. The threshold is three quarters of the player's speed
   * range above 1536. On a spin, the car further back keeps two thirds of its speed with a floor
   * of 1536, and the car ahead gets four thirds capped at its maxSpeed. Each spinRate comes from
   * its speed, so a car at the player's maxSpeed spins at rate 2. A smaller difference pushes the
   * car behind away and cuts its speed to four fifths.
   */
  private static void applyBump(int carA, int carB, int distSq) {
    // A large speed difference spins both cars out; otherwise the car behind is pushed back
    if (Math.abs(RaceCanvas.cars[carA].speed - RaceCanvas.cars[carB].speed) > (RaceCanvas.cars[0].maxSpeed - 1536) * 3 / 4 &&
        RaceCanvas.cars[carA].graceTimer == 0 &&
        RaceCanvas.cars[carB].graceTimer == 0) {
      // Only a bump with the player as carA vibrates.
      if (carA == 0)
        RaceCanvas.vibrate(500);

      if (RaceCanvas.cars[carA].spinState == 0) {
        RaceCanvas.cars[carA].stateTimer = 0;
        RaceCanvas.cars[carA].spinState = 1;
        RaceCanvas.cars[carA].phaseTimer = 0;
        RaceCanvas.cars[carA].spinStarted = 1;
      }
      if (RaceCanvas.cars[carB].spinState == 0) {
        RaceCanvas.cars[carB].stateTimer = 0;
        RaceCanvas.cars[carB].spinState = 1;
        RaceCanvas.cars[carB].phaseTimer = 0;
        RaceCanvas.cars[carB].spinStarted = 1;
      }

      if (RaceCanvas.cars[carA].place > RaceCanvas.cars[carB].place) {
        RaceCanvas.cars[carA].spinRate = (byte) ((RaceCanvas.cars[carA].speed - 1536) * 2 / (RaceCanvas.cars[0].maxSpeed - 1536));
        scaleSpeed((byte) carA, (byte) 2, (byte) 3);
        scaleSpeedMax((byte) carB, (byte) 4, (byte) 3);
        RaceCanvas.cars[carB].spinRate = (byte) ((RaceCanvas.cars[carB].speed - 1536) * 2 / (RaceCanvas.cars[0].maxSpeed - 1536));
        if (RaceCanvas.cars[carA].angleDiff(RaceCanvas.cars[carA].angle, RaceCanvas.cars[carB].angle) > 16) {
          if (RaceCanvas.cars[carA].spinState == 0)
            RaceCanvas.cars[carA].turnDir = 2;
          if (RaceCanvas.cars[carB].spinState == 0)
            RaceCanvas.cars[carB].turnDir = 1;
        } else {
          if (RaceCanvas.cars[carA].spinState == 0)
            RaceCanvas.cars[carA].turnDir = 1;
          if (RaceCanvas.cars[carB].spinState == 0)
            RaceCanvas.cars[carB].turnDir = 2;
        }
      } else {
        RaceCanvas.cars[carB].spinRate = (byte) ((RaceCanvas.cars[carB].speed - 1536) * 2 / (RaceCanvas.cars[0].maxSpeed - 1536));
        scaleSpeed((byte) carB, (byte) 2, (byte) 3);
        scaleSpeedMax((byte) carA, (byte) 4, (byte) 3);
        RaceCanvas.cars[carA].spinRate = (byte) ((RaceCanvas.cars[carA].speed - 1536) * 2 / (RaceCanvas.cars[0].maxSpeed - 1536));
        if (RaceCanvas.cars[carB].angleDiff(RaceCanvas.cars[carB].angle, RaceCanvas.cars[carA].angle) > 16) {
          if (RaceCanvas.cars[carB].spinState == 0)
            RaceCanvas.cars[carB].turnDir = 1;
          if (RaceCanvas.cars[carA].spinState == 0)
            RaceCanvas.cars[carA].turnDir = 2;
        } else {
          if (RaceCanvas.cars[carB].spinState == 0)
            RaceCanvas.cars[carB].turnDir = 2;
          if (RaceCanvas.cars[carA].spinState == 0)
            RaceCanvas.cars[carA].turnDir = 1;
        }
      }
    } else if (RaceCanvas.cars[carA].graceTimer == 0 && RaceCanvas.cars[carB].graceTimer == 0) {
      if (carA == 0)
        RaceCanvas.vibrate(100);

      if (RaceCanvas.cars[carA].place > RaceCanvas.cars[carB].place) {
        if (RaceCanvas.cars[carA].spinState == 0) {
          nudgeBack((byte) carA, distSq + 4);
          scaleSpeed((byte) carA, (byte) 4, (byte) 5);
        }
      } else {
        if (RaceCanvas.cars[carB].spinState == 0) {
          nudgeBack((byte) carB, distSq + 4);
          scaleSpeed((byte) carB, (byte) 4, (byte) 5);
        }
      }
    }

  }

  /**
   * Steps counted upward from 'from' to 'to' around 32 headings: from 30 to 2 gives 32 - 28 = 4,
   * from 2 to 30 gives 28.
   */
  private byte angleDiff(byte from, byte to) {
    if (to >= from) {
      return (byte) (to - from);
    } else {
      return (byte) (32 - (from - to));
    }
  }

  /**
   * Ends an overtake in which carA is passing carB: both pass states clear and carA heads back to
   * its preferred lane.
   */
  private static void markPass(int carA, int carB) {
    if (RaceCanvas.cars[carA].passState == 2 &&
        RaceCanvas.cars[carB].passState == 1 &&
        RaceCanvas.cars[carB].passTarget == carA) {
      RaceCanvas.cars[carA].passState = 0;
      RaceCanvas.cars[carB].passState = 0;
      RaceCanvas.cars[carA].nextLane = RaceCanvas.cars[carA].laneA;
    }
  }

  /**
   * Compares the two cars' middle-lane offsets; when carA is faster and they differ by under 12
   * pixels, carA gets brake level 'level', which updateCruise applies as deceleration.
   */
  private static void applySlow(int carA, int carB, byte level) {
    int m1 = RaceCanvas.cars[carA].lanePos[0];
    int m2 = RaceCanvas.cars[carB].lanePos[0];

    int dist = m1 - m2;
    if (m2 > m1) {
      dist = -dist;
    }
    if (RaceCanvas.cars[carA].speed > RaceCanvas.cars[carB].speed &&
        dist < 12) {
      RaceCanvas.cars[carA].blockedFor = level;
    }
  }

  /**
   * Within 2400 squared pixels, a free car behind starts overtaking a free car ahead when it is
   * faster, or equally fast and within 384, and then picks a lane around it. If the car ahead is
   * overtaking carA, the pair cancels once more than 1296 apart; if it is overtaking another car,
   * it picks a lane around carA. From 2400 to 5400, carA only slows when carB is passing or
   * coasting slowly outside a brake zone.
   */
  private static void evaluatePass(int carA, int carB, int dist) {
    if (dist < 2400) {
      byte laneChanger = 0;
      if (RaceCanvas.cars[carA].passState == 0)
        if (RaceCanvas.cars[carA].speed > RaceCanvas.cars[carB].speed ||
            (RaceCanvas.cars[carA].speed == RaceCanvas.cars[carB].speed && dist < 384)) {
          if (RaceCanvas.cars[carB].passState == 0) {
            laneChanger = 1;
            RaceCanvas.cars[carA].passState = 2;
            RaceCanvas.cars[carA].passOther = (byte) carB;
            RaceCanvas.cars[carB].passState = 1;
            RaceCanvas.cars[carB].passTarget = (byte) carA;
          }
        }

      if (RaceCanvas.cars[carA].passState == 2 &&
          RaceCanvas.cars[carB].passState == 1 &&
          RaceCanvas.cars[carB].passTarget == carA) {
        laneChanger = 1;
      }

      if (RaceCanvas.cars[carB].passState == 2) {
        if (RaceCanvas.cars[carA].passState == 1 &&
            RaceCanvas.cars[carA].passTarget == carB) {
          if (dist > 1296) {
            RaceCanvas.cars[carB].passState = 0;
            RaceCanvas.cars[carA].passState = 0;
            RaceCanvas.cars[carB].nextLane = RaceCanvas.cars[carB].laneA;
            RaceCanvas.cars[carA].nextLane = RaceCanvas.cars[carA].laneA;
          }
        } else {
          laneChanger = 2;
        }
      }

      if (laneChanger != 0) {
        if (laneChanger == 1) {
          RaceCanvas.cars[carA].nextLane = chooseLane(carA, carB);
        } else {
          RaceCanvas.cars[carB].nextLane = chooseLane(carB, carA);
        }
      }

      applySlow(carA, carB, (byte) 9);
    } else {
      if (RaceCanvas.cars[carB].passState != 0 ||
          RaceCanvas.cars[carB].brakeZone == 0 &&
          RaceCanvas.cars[carB].speed <= (topSpeeds[0] * 2) / 3) {
        applySlow(carA, carB, (byte) 7);
      }
    }
  }

  /**
   * Picks a lane for 'car' to pass 'other', starting from its preferred lane and stepping toward
   * the inside of the curve, or of the next curve when on a straight. A lane counts as taken when
   * the other car is within 16 pixels of its centre; after two occupied steps the preferred lane
   * is kept.
   */
  private static byte chooseLane(int car, int other) {
    byte lane = RaceCanvas.cars[car].laneA;
    byte dir = RaceCanvas.cars[car].curveDir;
    // On a straight, take the direction of the next curve
    if (dir == 0) {
      // The scan wraps before the last node, which shares its position with node 0.
      int j = RaceCanvas.cars[car].segment;
      do {
        j++;
        if (j == RaceCanvas.nodeCount - 1) {
          j = 0;
        }
        dir = (byte) ((RaceCanvas.trackNodes[j *
            4 + 3] >>
            12) &
            3);
      } while (dir == 0);
    }
    // Direction 1 steps toward higher lane numbers, 2 toward lower ones.
    if (dir == 2) {
      dir = -1;
    }

    int k = RaceCanvas.cars[other].lanePos[lane];
    if (k < 0) {
      k = -k;
    }

    if (k < 16) {
      lane = (byte) (lane + dir);
      // Past the edge, a curve keeps the lane just left, while a straight moves to the middle lane
      // and reverses direction for the second step.
      if (lane > 2 || lane < 0) {
        if (RaceCanvas.cars[car].curveDir != 0) {
          lane = (byte) (lane - dir);
        } else {
          lane = 1;
          dir = (byte) -dir;
        }
      }
      int l = RaceCanvas.cars[other].lanePos[lane];
      if (l < 0) {
        l = -l;
      }
      if (l < 16) {
        lane = (byte) (lane + dir);
        if (lane > 2 || lane < 0) {
          if (RaceCanvas.cars[car].curveDir != 0) {
            lane = (byte) (lane - dir);
          } else {
            lane = 1;
          }
        }
        int m = RaceCanvas.cars[other].lanePos[lane];
        if (m < 0) {
          m = -m;
        }
        if (m < 16) {
          lane = RaceCanvas.cars[car].laneA;
        }
      }
    }
    return lane;
  }

  /**
   * Multiplies speed by num/den with a floor of 1536 and refreshes velocity: 3000 * 2 / 3 gives
   * 2000.
   */
  private static void scaleSpeed(byte car, byte num, byte den) {
    RaceCanvas.cars[car].speed = (RaceCanvas.cars[car].speed * num) / den;

    if (RaceCanvas.cars[car].speed < 1536) {
      RaceCanvas.cars[car].speed = 1536;
    }
    RaceCanvas.cars[car].updateVelocity();
  }

  /**
   * Same scaling with a ceiling at the car's maxSpeed instead of a floor.
   */
  private static void scaleSpeedMax(byte car, byte num, byte den) {
    RaceCanvas.cars[car].speed = (RaceCanvas.cars[car].speed * num) / den;
    if (RaceCanvas.cars[car].speed > RaceCanvas.cars[car].maxSpeed) {
      RaceCanvas.cars[car].speed = RaceCanvas.cars[car].maxSpeed;
    }
    RaceCanvas.cars[car].updateVelocity();
  }

  // Moves the car one step backwards, then restores its speed and angle
  private static void nudgeBack(byte car, int dist) {
    int speed = RaceCanvas.cars[car].speed;
    byte angle = RaceCanvas.cars[car].angle;
    // Closer cars are pushed further: dist 54 gives (96 / 10) * 128 = 1152, while from 141 upward
    // the push is 0.
    RaceCanvas.cars[car].speed = ((150 - dist) / 10) * 128;

    // Subtracting 16 of 32 headings reverses the direction for this single step.
    RaceCanvas.cars[car].angle -= 16;
    if (RaceCanvas.cars[car].angle < 0)
      RaceCanvas.cars[car].angle += 32;

    RaceCanvas.cars[car].updateVelocity();
    RaceCanvas.cars[car].xPos += RaceCanvas.cars[car].dx;
    RaceCanvas.cars[car].yPos += RaceCanvas.cars[car].dy;

    RaceCanvas.cars[car].speed = speed;
    RaceCanvas.cars[car].angle = angle;
  }

  /**
   * Swap test for sortByPosition: true when the car at posA should come after the car at posB.
   * With byProgress 0 the larger totalTime is behind; otherwise a finished car never swaps, and
   * the rest compare by lap, then segment, then step.
   */
  private static boolean isBehind(int posA, int posB, byte byProgress) {
    if (byProgress == 0) {
      return RaceCanvas.cars[positionOrder[posA]].totalTime > RaceCanvas.cars[positionOrder[posB]].totalTime;
    }
    if (RaceCanvas.cars[positionOrder[posA]].finished == 1 || RaceCanvas.cars[positionOrder[posB]].finished == 1) {
      return false;
    }
    if (RaceCanvas.cars[positionOrder[posA]].lap < RaceCanvas.cars[positionOrder[posB]].lap) {
      return true;
    }
    if (RaceCanvas.cars[positionOrder[posA]].lap > RaceCanvas.cars[positionOrder[posB]].lap) {
      return false;
    }
    if (RaceCanvas.cars[positionOrder[posA]].segment < RaceCanvas.cars[positionOrder[posB]].segment) {
      return true;
    }
    if (RaceCanvas.cars[positionOrder[posA]].segment > RaceCanvas.cars[positionOrder[posB]].segment) {
      return false;
    }
    return RaceCanvas.cars[positionOrder[posA]].fraction < RaceCanvas.cars[positionOrder[posB]].fraction;

  }

  /**
   * Reads the current node's flag word (index 3) and word 2 into lane preferences, brake zone,
   * corner speed limit, curve direction, straight heading and hazard state, and for the player
   * publishes flag display values to RaceCanvas. It runs on every segment change, on reset and on
   * respawn.
   */
  private void loadSegment() {
    short base = (short) (segment * 4);
    laneA = LANE_TABLE[(RaceCanvas.trackNodes[base + 3] >>
                                          9) &
                                         7][0];
    laneB = LANE_TABLE[(RaceCanvas.trackNodes[base + 3] >>
                                          9) &
                                         7][1];
    nextLane = laneA;
    // 31 matches no lane, so updateLane sees a change pending until a lane is settled.
    targetLane = 31;
    brakeZone = (byte) ((RaceCanvas.trackNodes[base + 3] >> 8) & 1);

    // 100 plus the node's low byte places the limit between 1536 and maxSpeed over 330 steps, then
    // 2/3 and 12/8 apply. With maxSpeed 3000 and low byte 230, this gives 1536 + 1464 = 3000, then
    // 2000, then 3000.
    maxCornerSpeed = (short) (100 + (RaceCanvas.trackNodes[base + 2] & 0xff));
    maxCornerSpeed = (short) ((1536 + (maxCornerSpeed * (maxSpeed - 1536)) / 330) * 2 / 3);
    maxCornerSpeed = (short) (maxCornerSpeed * 12 / 8);
    prevCurveDir = curveDir;
    curveDir = (byte) ((RaceCanvas.trackNodes[base + 3] >>
                                         12) &
                                        3);
    // Leaving a curve restarts the player's straight-line key hold count.
    if (prevCurveDir != 0 && curveDir == 0) {
      RaceCanvas.keyHoldTicks = 0;
    }

    if (curveDir == 0) {
      // The high byte of word 2 is the node direction in 256 steps; adding 16 and truncating to a
      // multiple of 32 rounds it to one of eight directions, with 240..255 wrapping to 0.
      int i = ((RaceCanvas.trackNodes[base + 2] >> 8) & 0xff) + 16;
      i = (i / 32) * 32;
      if (i >= 256) {
        i -= 256;
      }
      straightHeading = headingFor(RaceCanvas.cosSinTable[i * 2] >> 6, RaceCanvas.cosSinTable[i * 2 + 1] >> 6);
      // On entering a straight, AI cars, and the player during grace time, snap to the straight's
      // heading.
      if (prevCurveDir != 0 && (seat != 0 || graceTimer != 0)) {
        angle = straightHeading;
        fineAngle = (short) (angle * 10);
      }
    }
    byte flags = (byte) ((RaceCanvas.trackNodes[base + 3] >>
                                            14) &
                                           3);
    // A change of curve direction disarms any pending oversteer spin.
    if (prevCurveDir != curveDir && spinArmed != 0)
      spinArmed = 0;
    // On flagged nodes, the arm comes from the previous flagged node's hazard bit before this
    // node's bit is stored, and rubber-banded cars are never armed.
    if (flags != 0) {
      if (spinArmed == 0 && rubberBand == 0)
        spinArmed = hazardBit;
      hazardBit = (byte) ((RaceCanvas.trackNodes[base + 3] >>
                                          7) &
                                         1);
    }
    if (seat == 0 && flags != 0) {
      RaceCanvas.flagBits = flags;
      RaceCanvas.flashFrame = (byte) (RaceCanvas.trackNodes[base + 3] & 15);
      // Bits 4..6 times 12.5 give a blink level from 0 to 87.
      RaceCanvas.maxBlinkLevel = (byte) ((125 * (((RaceCanvas.trackNodes[base + 3] >>
          4) &
          7)))
          / 10);

      RaceCanvas.useRedFlash = hazardBit;
    }
  }

  /**
   * Ghost version of loadSegment: its corner limit skips the 2/3 factor, and of the lane
   * preferences it keeps only the first, as ghostNextLane.
   */
  private void loadGhostSegment() {
    short base = (short) (ghostSeg * 4);
    ghostNextLane = LANE_TABLE[(RaceCanvas.trackNodes[base + 3] >>
                                           9) &
                                          7][0];
    ghostTargetLane = 31;
    ghostBrakeZone = (byte) ((RaceCanvas.trackNodes[base + 3] >>
                                            8) &
                                           1);

    ghostMaxCornerSpeed = (short) (100 + (RaceCanvas.trackNodes[base + 2] & 0xff));
    ghostMaxCornerSpeed = (short) (1536 + (ghostMaxCornerSpeed * (maxSpeed - 1536)) / 330);
    ghostMaxCornerSpeed = (short) (ghostMaxCornerSpeed * 12 / 8);

    ghostPrevCurveDir = ghostCurveDir;
    ghostCurveDir = (byte) ((RaceCanvas.trackNodes[base + 3] >>
                                         12) &
                                        3);
    if (ghostCurveDir == 0) {
      int i = (((RaceCanvas.trackNodes[base + 2] >> 8) & 0xff) + 16);
      i = (i / 32) * 32;
      if (i >= 256) {
        i -= 256;
      }
      ghostStraightHeading = headingFor(RaceCanvas.cosSinTable[i * 2] >> 6, RaceCanvas.cosSinTable[i * 2 + 1] >> 6);
      if (ghostPrevCurveDir != 0) {
        ghostAngle = ghostStraightHeading;
        ghostFineAngle = (short) (ghostAngle * 10);
      }

    }

  }

  /**
   * Point at Bezier step 'step' of segment seg, built from node seg, the two control points at
   * index segPos * 2, and node seg + 1, weighted by the four bezierTable entries for the step. The
   * weights carry 14 fraction bits; adding ±8192 before the shift rounds half away from zero, and
   * 12/8 turns track units into pixels.
   */
  private void computeTrackPoint(byte step, short seg, short segPos) {
    short weightBase = (short) (step * 4);
    short nodeBase = (short) (seg * 4);
    short ctrlBase = (short) (segPos * 2);
    pointX = RaceCanvas.trackNodes[nodeBase] * RaceCanvas.bezierTable[weightBase] +
        RaceCanvas.controlPoints[ctrlBase] * RaceCanvas.bezierTable[weightBase + 1] +
        RaceCanvas.controlPoints[ctrlBase + 2] * RaceCanvas.bezierTable[weightBase + 2] +
        RaceCanvas.trackNodes[nodeBase + 4] * RaceCanvas.bezierTable[weightBase + 3];

    if (pointX > 0) {
      pointX += 8192;
    } else {
      pointX -= 8192;
    }

    pointX >>= 14;

    pointY = RaceCanvas.trackNodes[nodeBase + 1] * RaceCanvas.bezierTable[weightBase] +
        RaceCanvas.controlPoints[ctrlBase + 1] * RaceCanvas.bezierTable[weightBase + 1] +
        RaceCanvas.controlPoints[ctrlBase + 2 + 1] * RaceCanvas.bezierTable[weightBase + 2] +
        RaceCanvas.trackNodes[nodeBase + 4 + 1] * RaceCanvas.bezierTable[weightBase + 3];

    if (pointY > 0) {
      pointY += 8192;
    } else {
      pointY -= 8192;
    }

    pointY >>= 14;

    pointX = (pointX * 12) / 8;
    pointY = (pointY * 12) / 8;
  }

  /**
   * Offline rubber-banding of opponents by distance from the screen: 2 when on screen, 1 when just
   * off it, 0 when beyond the extra margin. Far off, the car directly behind the player gets a
   * fixed high cap and the car directly ahead a lowered one; an opponent ahead near the screen
   * returns to its seat's normal top speed.
   */
  private void updateDrivers() {

    if (seat != 0 && !RaceCanvas.netMode) {
      rubberBand = 0;
      int driverDist = 2;
      if (screenX > RaceCanvas.screenWidth || screenX < -24 || screenY > RaceCanvas.screenHeight || screenY < -24) {
        driverDist = 1;
      }

      if (screenX > RaceCanvas.screenWidth + (RaceCanvas.screenWidth / scaleDiv) ||
          screenX < -24 - (RaceCanvas.screenWidth / scaleDiv) ||
          screenY > RaceCanvas.screenHeight + (RaceCanvas.screenHeight / scaleDiv) ||
          screenY < -24 - (RaceCanvas.screenHeight / scaleDiv)) {
        driverDist = 0;
      }

      if (place > RaceCanvas.cars[0].place && driverDist == 0) {
        // The cap is topSpeeds[6] minus 60 per place, so place 2 loses 120.
        if (place == RaceCanvas.cars[0].place + 1) {
          rubberBand = 1;
          maxSpeed = (short) (topSpeeds[6] - 60 * place);
        }
      } else if (place < RaceCanvas.cars[0].place) {
        int pct = 0;
        if (driverDist == 0) {
          if (place == RaceCanvas.cars[0].place - 1) {
            rubberBand = 2;
            pct = RaceCanvas.subMode == 0 ? 20 : 15;

            // With place 2 and pct 20, the cap drops by 300 + 3 * 20 * 12 / 8 = 390 below
            // topSpeeds[1].
            maxSpeed = (short) (topSpeeds[1] - (300 + (place + 1) * pct * 12 / 8));
          }
        } else if (driverDist == 1) {
          // Speed is rescaled in proportion so the car keeps the same fraction of its new top
          // speed.
          speed = (speed * topSpeeds[seat]) / maxSpeed;
          maxSpeed = topSpeeds[seat];
        }
      } else if (rubberBand == 0) {
        maxSpeed = topSpeeds[seat];
      }
    }
  }

  /**
   * Chooses the tick's speed from the car's state: spinning cars brake to a stop, off-track cars
   * brake hard, and otherwise AI cruising, ghost chasing or player input applies; the velocity is
   * refreshed at the end.
   */
  private void updateSpeed() {
    if (spinState == 1) {
      int level = 0;
      // Spinning on surface 2 brakes at level 5 instead of 0.
      if (sensorBest == 2) {
        level = 5;
      }
      slowBy((byte) level, (short) 0);
    } else if (sensorBest != 2 && sensorBest != 1 || seat != 0 && RaceCanvas.netMode) {
      if (seat != 0 && !RaceCanvas.netMode) {
        int oldSpeed = speed;

        updateCruise();
        if (speed > oldSpeed) {
          if (speed > maxSpeed) {
            speed = maxSpeed;
          }
        } else if (speed < 1536) {
          speed = 1536;
        } else {
          cornerSpeed = maxCornerSpeed;
          // A car being overtaken while switching lanes in a brake zone may slow to two thirds of
          // the corner limit.
          if (passState == 1 && lane != nextLane && brakeZone != 0) {
            cornerSpeed = (short) (maxCornerSpeed * 2 / 3);
          }

          // In a brake zone, braking stops once speed is below the corner limit unless the car is
          // blocked; hard braking above a third of the range otherwise throws smoke and skid
          // marks.
          if (speed < cornerSpeed && blockedFor == 0 && brakeZone != 0) {
            speed = oldSpeed;
          } else if (brakeLevel >= 7 && speed > 1536 + (maxSpeed - 1536) / 3 &&
              raceTimer == 0) {
            smokeFlag = 1;
            skidFlag = 1;
          }
        }
      } else if (seat != 0 && RaceCanvas.netMode) {
        // Remote cars follow their ghost, closing the gap faster the further away it is
        if (finishSnap == 1) {
          if (ghostLead == 1) {
            speed = ghostSpeed * 6 / 5;
          } else {
            speed = ghostSpeed * 5 / 6;
          }
        } else if (nearPlayer == 1 && onScreen == 0) {
          if (ghostLead == 1) {
            speed = ghostSpeed * 9 / 8;
          } else {
            speed = ghostSpeed * 8 / 9;
          }
        } else if (onScreen == 1) {
          if (ghostLead == 1) {
            speed = ghostSpeed * 14 / 13;
          } else {
            speed = ghostSpeed * 13 / 14;
          }
        } else if (ghostLead == 1) {
          // With ghostSpeed 3000 and the car far from view, the speed becomes 4000 when the ghost
          // leads and 2250 otherwise; level positions take the slower factor.
          speed = (ghostSpeed * 4) / 3;
        } else {
          speed = (ghostSpeed * 3) / 4;
        }
      } else {
        updatePlayerSpeed();
        if (speed > maxSpeed) {
          speed = maxSpeed;
        }
      }
    } else {
      // Off track (surface 1 or 2, not spinning), the car brakes at level 9 down to 1536.
      slowBy((byte) 9, (short) 1536);
    }

    updateVelocity();

  }

  /**
   * Ghost speed: a spinning car brakes the ghost to zero; otherwise ghost cruising runs, capped at
   * maxSpeed, with a floor of 1536 and no braking below the ghost's corner limit in a brake zone.
   */
  private void updateGhostSpeed() {
    if (spinState == 1) {
      slowByGhost((byte) 0, (short) 0);
    } else {
      int oldSpeed = ghostSpeed;
      updateGhostCruise();
      if (ghostSpeed > oldSpeed) {
        if (ghostSpeed > maxSpeed) {
          ghostSpeed = maxSpeed;
        }
      } else {
        if (ghostSpeed < 1536) {
          ghostSpeed = 1536;
        } else {
          if (ghostSpeed < ghostCornerSpeed && ghostBrakeZone != 0) {
            ghostSpeed = oldSpeed;
          }
        }
      }
      updateGhostVelocity();
    }
  }

  /**
   * AI speed change for one tick: progressive braking in brake zones, coasting after the finish or
   * above maxSpeed, and otherwise acceleration from ACCELERATION, changed by rubber-banding,
   * steering and blocking.
   */
  private void updateCruise() {
    if (brakeZone == 1 && speed >= 1536) {
      if (brakeLevel == 0) {
        // The starting brake level depends on speed: 5 * (speed - 1536) / (maxSpeed - 1536), so
        // braking from maxSpeed begins at level 5.
        brakeLevel = (byte) ((5 * (speed - 1536)) / (maxSpeed - 1536));
      }
      byte level = brakeLevel;
      if (passState == 2) {
        // A car overtaking brakes at five sixths of the level, so level 6 becomes 5.
        level = (byte) ((level * 5) / 6);
      }
      slowBy(level, (short) 1536);
      brakeLevel++;
      if (brakeLevel > 9) {
        brakeLevel = 9;
      }
    } else if (raceTimer != 0 || speed > maxSpeed) {
      slowBy((byte) 0, (short) 2304);
    } else {
      brakeLevel = 0;
      short accel = 0;
      if (speed < maxSpeed) {
        // With maxSpeed 3000 and speed 2268, (732 * 9) / 1464 = 4 and ACCELERATION[4] = 16, added
        // as 16 * 12 / 8 = 24.
        accel = ACCELERATION[((speed - 1536) * 9) / (maxSpeed - 1536)];
        if (rubberBand == 1) {
          // A car held behind gets a fixed 41 - place; a car held ahead loses 3 per place, in
          // sub-mode 0 only.
          accel = (short) (41 - place);
        } else if (rubberBand == 2 && RaceCanvas.subMode == 0) {
          accel = (short) (accel - 3 * (place + 1));
        }
        if (steerKey == Canvas.KEY_NUM6 || steerKey == Canvas.KEY_NUM4) {
          accel = (short) ((accel * 8) / 10);
        }

      }
      if (blockedFor != 0) {
        // A blocked car's acceleration becomes the negative brake value, so it slows even below
        // maxSpeed.
        accel = (short) -BRAKE_TABLE[blockedFor];
      }

      speed += (accel * 12) / 8;
    }
  }

  /**
   * Ghost cruising driven by the remote key: keys 5, 7 and 9 brake progressively, then coasting
   * after the finish or above maxSpeed, and otherwise acceleration cut by 20 percent while the
   * ghost steers.
   */
  private void updateGhostCruise() {
    if (remoteKey == Canvas.KEY_NUM5 || remoteKey == Canvas.KEY_NUM7 || remoteKey == Canvas.KEY_NUM9) {
      if (ghostSpeed >= 1536) {
        if (ghostBrakeLevel == 0) {
          ghostBrakeLevel = (byte) ((5 * (ghostSpeed - 1536)) / (maxSpeed - 1536));
        }

        slowByGhost(ghostBrakeLevel, (short) 1536);
        ghostBrakeLevel++;
        if (ghostBrakeLevel > 9) {
          ghostBrakeLevel = 9;
        }
        return;
      }
    }

    if (raceTimer != 0 || ghostSpeed > maxSpeed) {
      slowByGhost((byte) 0, (short) 2304);
      return;
    }

    ghostBrakeLevel = 0;
    short accel = 0;
    if (ghostSpeed < maxSpeed) {
      accel = ACCELERATION[((ghostSpeed - 1536) * 9) / (maxSpeed - 1536)];

      if (ghostSteerKey == Canvas.KEY_NUM6 || ghostSteerKey == Canvas.KEY_NUM4)
        accel = (short) ((accel * 8) / 10);
    }

    ghostSpeed += (accel * 12) / 8;
  }

  /**
   * Player speed change for one tick: keys 5, 7 and 9 brake harder each tick they are held,
   * throwing smoke and skid marks from level 7 above a third of the speed range. After the finish
   * the car coasts, and otherwise it accelerates.
   */
  private void updatePlayerSpeed() {
    if ((RaceCanvas.pendingKey == Canvas.KEY_NUM5 || RaceCanvas.pendingKey == Canvas.KEY_NUM7 ||
        RaceCanvas.pendingKey == Canvas.KEY_NUM9) &&
        speed >= 1536) {

      if (brakeLevel == 0) {
        brakeLevel = (byte) ((5 * (speed - 1536)) / (maxSpeed - 1536));
      }

      slowBy(brakeLevel, (short) 1536);
      brakeLevel++;
      if (brakeLevel >= 7) {

        if (speed > 1536 + (maxSpeed - 1536) / 3) {
          smokeFlag = 1;
          skidFlag = 1;
        }

        if (brakeLevel > 9) {
          brakeLevel = 9;
        }

      }
      return;
    }
    if (raceTimer != 0) {
      slowBy((byte) 0, (short) 2304);
      return;
    }

    brakeLevel = 0;
    if (speed < maxSpeed) {
      short accel = ACCELERATION[((speed - 1536) * 9) / (maxSpeed - 1536)];
      // cupMode 0 raises the player's acceleration by 8/7, so 16 becomes 18.
      if (cupMode == 0)
        accel = (short) (accel * 8 / 7);
      // Accelerating less while steering
      if (RaceCanvas.pendingKey == Canvas.KEY_NUM6 || RaceCanvas.pendingKey == Canvas.KEY_NUM4) {
        accel = (short) (accel * 8 / 10);
      }

      speed += (accel * 12) / 8;
    }
  }

  /**
   * Subtracts BRAKE_TABLE[level] * 12 / 8, which is 105 at level 0 and 172 at level 9, without
   * going below minSpeed.
   */
  private void slowBy(byte level, short minSpeed) {
    speed -= (BRAKE_TABLE[level] * 12) / 8;
    if (speed < minSpeed) {
      speed = minSpeed;
    }

  }

  private void slowByGhost(byte level, short minSpeed) {
    ghostSpeed -= (BRAKE_TABLE[level] * 12) / 8;
    if (ghostSpeed < minSpeed) {
      ghostSpeed = minSpeed;
    }

  }

  /**
   * Locates the car within its segment: progress comes from the distances to both end nodes, the
   * Bezier step from progress, and the local track tangent from that step and the next. The signed
   * distance from the tangent line, plus any laneOffset left by updateLane, gives the three lane
   * offsets.
   */
  private void updateProgress() {
    int distFromStart = sqrt(((xPos >> 16) - RaceCanvas.trackNodes[segment * 4] * 12 / 8) *
        ((xPos >> 16) - RaceCanvas.trackNodes[segment * 4] * 12 / 8) +
        ((yPos >> 16) - RaceCanvas.trackNodes[segment * 4 + 1] * 12 / 8) *
            ((yPos >> 16) - RaceCanvas.trackNodes[segment * 4 + 1] * 12 / 8));

    int total = distFromStart + sqrt(((xPos >> 16) - RaceCanvas.trackNodes[(segment + 1) * 4] * 12 / 8) *
        ((xPos >> 16) - RaceCanvas.trackNodes[(segment + 1) * 4] * 12 / 8) +
        ((yPos >> 16) - RaceCanvas.trackNodes[(segment + 1) * 4 + 1] * 12 / 8) *
            ((yPos >> 16) - RaceCanvas.trackNodes[(segment + 1) * 4 + 1] * 12 / 8));

    if (total != 0) {
      progress = (distFromStart * 100) / total;
    }
    // A car 30 pixels from the start node and 70 from the end has progress 30 and step 6.
    byte step = (byte) ((progress * 20) / 100);
    fraction = step;
    computeTrackPoint(step, segment, segmentPos);
    int x0 = pointX;
    int y0 = pointY;
    // While a spin starts, the track point here becomes the respawn point.
    if (spinStarted == 1) {
      restartX = x0;
      restartY = y0;
      restartSeg = segment;
      restartSegPos = segmentPos;
      restartFraction = fraction;
    }
    byte nextStep = (byte) (step + 1);
    short nextSeg = segment;
    short nextSegPos = segmentPos;

    // From step 19, the next point is the first step of the next segment.
    if (nextStep == 20) {
      nextStep = 0;
      nextSeg++;
      nextSegPos += 2;
    }
    computeTrackPoint(nextStep, nextSeg, nextSegPos);

    int x1 = pointX;
    int y1 = pointY;
    deltaX = x1 - x0;
    deltaY = y0 - y1;

    // len is the tangent length times 128, so normX and normY form a normal of length 128; the dot
    // product shifted right by 7 is the signed distance in pixels from the line through the
    // current track point.
    int len = sqrt(((y0 - y1) * (y0 - y1) +
        (x1 - x0) * (x1 - x0)) <<
        14);
    if (len == 0) {
      len = 1;
    }
    int normX = ((y0 - y1) << 14) / len;
    int normY = ((x1 - x0) << 14) / len;
    lanePos[1] = (normX * (xPos >> 16) + normY * (yPos >> 16) + (-y0 * normY - x0 * normX) >> 7) + laneOffset;
    lanePos[0] = lanePos[1] + 24;
    lanePos[2] = lanePos[1] - 24;
    int sideDist = lanePos[lane];

    if (curveDir == 2) {
      sideDist = -sideDist;
    }
    onRight = 1;
    if (sideDist < 0) {
      onRight = 0;
    }
  }

  /**
   * Ghost version of updateProgress, with no lane offset and no restart recording.
   */
  private synchronized void updateGhostProgress() {
    int distFromStart = sqrt(((ghostX >> 16) - RaceCanvas.trackNodes[ghostSeg * 4] * 12 / 8) *
        ((ghostX >> 16) - RaceCanvas.trackNodes[ghostSeg * 4] * 12 / 8) +
        ((ghostY >> 16) - RaceCanvas.trackNodes[ghostSeg * 4 + 1] * 12 / 8) *
            ((ghostY >> 16) - RaceCanvas.trackNodes[ghostSeg * 4 + 1] * 12 / 8));
    int total = distFromStart + sqrt(((ghostX >> 16) - RaceCanvas.trackNodes[(ghostSeg + 1) * 4] * 12 / 8) *
        ((ghostX >> 16) - RaceCanvas.trackNodes[(ghostSeg + 1) * 4] * 12 / 8) +
        ((ghostY >> 16) - RaceCanvas.trackNodes[(ghostSeg + 1) * 4 + 1] * 12 / 8) *
            ((ghostY >> 16) - RaceCanvas.trackNodes[(ghostSeg + 1) * 4 + 1] * 12 / 8));

    if (total != 0) {
      ghostProgress = (distFromStart * 100) / total;

    }

    byte step = (byte) ((ghostProgress * 20) / 100);
    ghostFraction = step;
    computeTrackPoint(step, ghostSeg, ghostSegmentPos);

    int x0 = pointX;
    int y0 = pointY;
    byte nextStep = (byte) (step + 1);
    short nextSeg = ghostSeg;
    short nextSegPos = ghostSegmentPos;

    if (nextStep == 20) {
      nextStep = 0;
      nextSeg = (short) (nextSeg + 1);
      nextSegPos = (short) (nextSegPos + 2);
    }
    computeTrackPoint(nextStep, nextSeg, nextSegPos);

    int x1 = pointX;
    int y1 = pointY;
    ghostStepX = x1 - x0;
    ghostStepY = y0 - y1;

    int len = sqrt(((y0 - y1) * (y0 - y1) +
        (x1 - x0) * (x1 - x0)) <<
        14);
    if (len == 0) {
      len = 1;
    }
    int normX = ((y0 - y1) << 14) / len;
    int normY = ((x1 - x0) << 14) / len;
    ghostLanes[1] = normX * (ghostX >> 16) + normY * (ghostY >> 16) + (-y0 * normY - x0 * normX) >> 7;
    ghostLanes[0] = ghostLanes[1] + 24;
    ghostLanes[2] = ghostLanes[1] - 24;
    int sideDist = ghostLanes[ghostLane];
    if (ghostCurveDir == 2) {
      sideDist = -sideDist;
    }

    ghostOnRight = 1;
    if (sideDist < 0) {
      ghostOnRight = 0;
    }
  }

  /**
   * Settles the lane for this tick. In network mode lane simply follows nextLane. Offline, a car
   * being overtaken that is further from the lane centre than its overtaker is tested against
   * laneB; when the overtaker sits close to that lane in a curve, overtakeState and laneOffset
   * push this car aside and it keeps its previous lane.
   */
  private void updateLane() {
    overtakeState = 0;
    laneOffset = 0;
    if (RaceCanvas.netMode) {
      lane = nextLane;
      if (targetLane != nextLane && firstPhase == 0) {
        targetLane = lane;
      }

    } else {
      byte prevLane = lane;
      lane = nextLane;
      if (rubberBand == 0 && (RaceCanvas.mode != 2 || RaceCanvas.subMode == 0)) {
        if (targetLane != nextLane && firstPhase == 0) {
          for (int i = 0; i < carCount; i++) {
            if (i == seat ||
                passState != 1 || passTarget != i) {
              continue;
            }
            int p = lanePos[lane];
            if (p < 0) {
              p = -p;
            }
            int z = RaceCanvas.cars[i].lanePos[lane];
            if (z < 0) {
              z = -z;
            }
            if (p > z) {
              overtakeState = 1;
              lane = laneB;
              p = RaceCanvas.cars[i].lanePos[lane];
              if (p < 0) {
                p = -p;
              }
              // In curves with the overtaker beyond the outer lane, the offset of 48 (72 after
              // scaling) shifts this car's lane positions on the next tick.
              if (p < 18) {
                int distLane = 0;
                if (curveDir != 0) {
                  if (curveDir == 1) {
                    if ((distLane = RaceCanvas.cars[i].lanePos[0]) < 0) {
                      overtakeState = 3;
                      laneOffset = 48;
                    } else if (distLane < 12) {
                      overtakeState = 2;
                    }
                  } else if (curveDir == 2) {
                    if ((distLane = RaceCanvas.cars[i].lanePos[2]) > 0) {
                      overtakeState = 3;
                      laneOffset = -48;
                    } else if (distLane > 12) {
                      overtakeState = 2;
                    }
                  }
                }
                lane = prevLane;
                break;
              }
            }
          }

          // A lane is settled once the car is within 6 pixels of its centre.
          int j = lanePos[lane];
          if (j < 0) {
            j = -j;
          }
          if (j < 6) {
            targetLane = lane;
          }
        }
      } else {
        // Rubber-banded cars and mode 2 sub-modes skip the overtaking logic; a car held behind the
        // player gets the full steering boost.
        if (rubberBand == 1) {
          overtakeState = 3;
        }
        targetLane = lane;
      }
      // Scales the offset to pixels: 48 becomes 72.
      laneOffset = (byte) (laneOffset * 12 / 8);
    }
  }

  /**
   * Ghost lane follows ghostNextLane; once past the first phase, the target follows as soon as it
   * differs.
   */
  private void updateGhostLane() {
    ghostLane = ghostNextLane;
    if (ghostTargetLane != ghostNextLane && firstPhase == 0) {
      ghostTargetLane = ghostLane;
    }
  }

  /**
   * Steers toward the track tangent, shifted by drift toward the side the car should come back
   * from, and chooses the key and steering step through chooseSteer. Row 4 of levelTable applies
   * when onRight is 0, row 3 otherwise.
   */
  private void updateSteering() {

    if (seat == 0 && raceTimer == 0) {
      // After the finish, the player's last key stays in force.
      steerKey = RaceCanvas.pendingKey;
    }

    byte steerTarget = headingFor(deltaX, deltaY);
    // The tangent heading at spin start becomes the heading after respawn.
    if (spinStarted == 1) {
      restartAngle = steerTarget;
      spinStarted = 0;
    }
    int absLane = lanePos[lane];
    if (absLane < 0) {
      absLane = -absLane;
    }
    // Drift grows with lateral distance: 54 pixels gives 1 + 270 / 108 = 3 headings.
    byte drift = (byte) (1 + (absLane * 5) / 108);

    if (onRight == 0) {
      if (curveDir == 1) {
        byte wrapped = this.wrapDiff(steerTarget, drift);
        chooseSteer(forwardGap(angle, wrapped), Canvas.KEY_NUM6, Canvas.KEY_NUM9, (byte) 4, absLane);
      } else {
        byte sum = this.wrapSum(steerTarget, drift);
        chooseSteer(angleDiff(angle, sum), Canvas.KEY_NUM4, Canvas.KEY_NUM7, (byte) 4, absLane);
      }
    } else {
      if (curveDir == 1) {
        byte sum = this.wrapSum(steerTarget, drift);
        chooseSteer(forwardGap(angle, sum), Canvas.KEY_NUM6, Canvas.KEY_NUM9, (byte) 3, absLane);
      } else {
        byte wrapped = this.wrapDiff(steerTarget, drift);
        chooseSteer(angleDiff(angle, wrapped), Canvas.KEY_NUM4, Canvas.KEY_NUM7, (byte) 3, absLane);
      }
    }

    // Average of the last four steering steps
    avgSteerStep = 0;
    int u = 0;
    // Shifts the history one place before adding the newest step.
    for (u = 0; u < 3; u++) {
      this.steerHistory[u] = this.steerHistory[u + 1];
      avgSteerStep += this.steerHistory[u];
    }
    this.steerHistory[u] = this.steerStep;
    avgSteerStep += this.steerStep;

    avgSteerStep /= 4;

  }

  /**
   * Ghost version of updateSteering, without spin bookkeeping or the steering average.
   */
  private void updateGhostSteering() {
    byte steerTarget = headingFor(ghostStepX, ghostStepY);
    int absLane = ghostLanes[ghostLane];
    if (absLane < 0) {
      absLane = -absLane;
    }

    byte drift = (byte) (1 + (absLane * 5) / 108);

    if (ghostOnRight == 0) {
      if (ghostCurveDir == 1) {
        byte wrapped = wrapDiff(steerTarget, drift);
        chooseGhostSteer(forwardGap(ghostAngle, wrapped), Canvas.KEY_NUM6, Canvas.KEY_NUM9, (byte) 4, absLane);
      } else {
        byte sum = wrapSum(steerTarget, drift);
        chooseGhostSteer(angleDiff(ghostAngle, sum), Canvas.KEY_NUM4, Canvas.KEY_NUM7, (byte) 4, absLane);
      }
    } else {
      if (ghostCurveDir == 1) {
        byte sum = wrapSum(steerTarget, drift);
        chooseGhostSteer(forwardGap(ghostAngle, sum), Canvas.KEY_NUM6, Canvas.KEY_NUM9, (byte) 3, absLane);
      } else {
        byte wrapped = wrapDiff(steerTarget, drift);
        chooseGhostSteer(angleDiff(ghostAngle, wrapped), Canvas.KEY_NUM4, Canvas.KEY_NUM7, (byte) 3, absLane);
      }
    }
  }

  /**
   * Sets steerStep, and for AI the steering key, from the angle gap to the target. The player on
   * straights steers by how long a key is held, capped at 8 ticks; in curves the row depends on
   * whether the car is past its target and on passes. AI on straights steers back toward the lane
   * centre; in curves it turns with or against the curve.
   */
  private void chooseSteer(byte gap, int key, int brakeKey, byte row, int laneDist) {
    if (seat == 0 && raceTimer == 0) {
      if (curveDir == 0) {
        if (steerKey == key || steerKey == brakeKey) {
          RaceCanvas.keyHoldTicks++;
        }
        if (RaceCanvas.keyHoldTicks > 8) {
          RaceCanvas.keyHoldTicks = 8;
        }
        steerStep = levelTable[5][RaceCanvas.keyHoldTicks];
      } else if (steerKey != key && steerKey != brakeKey) {
        // isNegativeGap also sets levelIndex, so it must run before the table lookup.
        if (isNegativeGap(gap)) {
          steerStep = levelTable[1][levelIndex];
        } else {
          steerStep = levelTable[0][levelIndex];
        }
      } else {
        if (isNegativeGap(gap)) {
          row = 0;
        } else if (passState == 2 || passState == 1) {
          row = 4;
        }
        steerStep = levelTable[row][levelIndex];
        // The overtaker's steering boost is 2 minus the boost of the car it passes, so state 1
        // gives 1 and state 2 gives 0.
        if (passState == 2 && RaceCanvas.cars[passOther].overtakeState != 0) {
          overtakeState = (byte) (2 - RaceCanvas.cars[passOther].overtakeState);
        }
        if (overtakeState != 0) {
          steerStep += steerStep * overtakeState * 40 / 100;
        }
      }
    } else if (curveDir == 0) {
      // Straight-line AI: 108 pixels off centre gives level 5; key 4 raises the angle and key 6
      // lowers it.
      levelIndex = (byte) ((laneDist * 5) / 108);
      if (levelIndex > 8) {
        levelIndex = 8;
      }
      steerStep = levelTable[6][levelIndex];
      steerKey = Canvas.KEY_NUM4;

      byte diff = angleDiff(angle, straightHeading);
      if (lanePos[lane] < 0) {
        steerKey = Canvas.KEY_NUM6;
        diff = forwardGap(angle, straightHeading);
      }
      // isNegativeGap overwrites levelIndex with the angle gap, so this test and the next use the
      // gap, not the lane distance.
      if (isNegativeGap(diff) && levelIndex >= 3) {
        steerStep = 0;
      }
      if ((levelIndex <= 2 && laneDist < 6) || firstPhase == 1) {
        steerStep = 0;
        steerKey = 0;
        fineAngle = (short) (straightHeading * 10);
      }
    } else {
      // Past the target, the AI presses the opposite of 'key' using the countersteer row 2.
      if (isNegativeGap(gap)) {
        steerKey = Canvas.KEY_NUM6;
        if (steerKey == key) {
          steerKey = Canvas.KEY_NUM4;
        }
        row = 2;
      } else {
        steerKey = (byte) key;
        if (passState == 2 || passState == 1) {
          row = 4;
        }
      }
      steerStep = levelTable[row][levelIndex];
      if (passState == 2 && RaceCanvas.cars[passOther].overtakeState != 0) {
        overtakeState = (byte) (2 - RaceCanvas.cars[passOther].overtakeState);
      }
      if (overtakeState != 0) {
        steerStep += steerStep * overtakeState * 40 / 100;
      }
    }
  }

  /**
   * Ghost version of chooseSteer with no player branch and no pass rows.
   */
  private void chooseGhostSteer(byte gap, int key, int brakeKey, byte row, int laneDist) {
    if (ghostCurveDir == 0) {
      levelIndex = (byte) ((laneDist * 5) / 108);

      if (levelIndex > 8) {
        levelIndex = 8;
      }
      ghostSteerStep = levelTable[6][levelIndex];
      ghostSteerKey = Canvas.KEY_NUM4;

      byte diff = angleDiff(ghostAngle, ghostStraightHeading);
      if (ghostLanes[ghostLane] < 0) {
        ghostSteerKey = Canvas.KEY_NUM6;
        diff = forwardGap(ghostAngle, ghostStraightHeading);
      }
      if (isNegativeGap(diff) && levelIndex >= 3) {
        ghostSteerStep = 0;
      }

      if ((levelIndex <= 2 && laneDist < 6) ||
          firstPhase == 1) {
        ghostSteerStep = 0;
        ghostSteerKey = 0;
        ghostFineAngle = (short) (ghostStraightHeading * 10);
      }

    } else {
      if (isNegativeGap(gap)) {
        ghostSteerKey = Canvas.KEY_NUM6;
        if (ghostSteerKey == key) {
          ghostSteerKey = Canvas.KEY_NUM4;
        }
        row = 2;
      } else {
        ghostSteerKey = (byte) key;
      }
      ghostSteerStep = levelTable[row][levelIndex];
    }
  }

  /**
   * Treats a gap above 16 as pointing the other way and sets levelIndex to the distance in that
   * direction, capped at 8: a gap of 30 gives 2 and true, a gap of 12 gives 8 and false.
   */
  private boolean isNegativeGap(byte gap) {
    if (gap > 16) {
      levelIndex = (byte) (32 - gap);
      if (levelIndex > 8) {
        levelIndex = 8;
      }
      return true;
    }
    levelIndex = gap;
    if (levelIndex > 8) {
      levelIndex = 8;
    }
    return false;
  }

  /**
   * Steps counted downward from angle to target around 32 headings: angle 2 with target 30 gives
   * 32 - 28 = 4.
   */
  private byte forwardGap(byte angle, byte target) {
    if (target <= angle) {
      return (byte) (angle - target);
    } else {
      return (byte) (32 - (target - angle));
    }
  }

  /**
   * Moves a heading down by delta with wrap: 1 - 3 gives 30.
   */
  private byte wrapDiff(byte angle, byte delta) {
    return (byte) ((angle - delta) & 31);
  }

  /**
   * Moves a heading up by delta with wrap: 30 + 3 gives 1.
   */
  private byte wrapSum(byte angle, byte delta) {
    return (byte) ((angle + delta) & 31);
  }

  /**
   * Samples the surface type under four points 12 pixels apart, starting from the car position
   * adjusted by wrapSubX and wrapSubY, and keeps the highest-ranked type in sensorBest.
   * Coordinates wrap into one 1536 by 3072 map block first, since trackTiles covers one block.
   */
  private void updateSensors() {
    short x = (short) RaceCanvas.wrapSubX(xPos >> 16, 6);
    short y = (short) RaceCanvas.wrapSubY(yPos >> 16, 6);
    if (x >= 1536) {
      x -= 1536 * (x / 1536);
    } else if (x < 0) {
      x += 1536;
    }
    if (y >= 3072) {
      y -= 3072 * (y / 3072);
    } else if (y < 0) {
      y += 3072;
    }
    sensors[0] = sensorValue(x, y);
    sensors[1] = sensorValue((short) RaceCanvas.wrapAddX(x, 12), y);
    sensors[2] = sensorValue(x, (short) RaceCanvas.wrapAddY(y, 12));
    sensors[3] = sensorValue((short) RaceCanvas.wrapAddX(x, 12),
        (short) RaceCanvas.wrapAddY(y, 12));
    sensorBest = 0;
    for (int i = 0; i < 4; i++) {
      if (SURFACE_PRIORITY[sensors[i]] > SURFACE_PRIORITY[sensorBest]) {
        sensorBest = sensors[i];
      }
    }
    // Only surfaces 1 and 2 count toward stuckTimer; any other resets it.
    if (sensorBest == 1 || sensorBest == 2) {
      stuckTimer++;
    } else {
      stuckTimer = 0;
    }
  }

  /**
   * A tile is 96 pixels split into 8 by 8 cells of 12 pixels, and trackTiles has 16 tiles per row.
   * For x = 200, y = 50: col 0, rowOffset 32, tile 2. Tile bytes read as signed are brought to
   * 0..255, and the low 5 bits of the cell are the type.
   */
  private byte sensorValue(short x, short y) {
    int col = x % 96 / 12;
    int rowOffset = y % 96 / 12 * 8;
    int block = RaceCanvas.trackTiles[y / 96 * 16 + x / 96];
    if (block < 0) {
      block += 256;
    }
    return (byte) (RaceCanvas.blockData[block * 8 * 8 + rowOffset + col] & 0x1f);
  }

  /**
   * Reacts to the sensed surface: walls bounce the car onto a fixed heading with a spin, surface 1
   * spins it at once, and surface 2 after a stuck delay. Afterwards an armed curve taken at top
   * speed with heavy steering starts an oversteer spin. Remote network cars, sub-mode opponents
   * and rubber-banded cars skip this.
   */
  private void chooseTarget() {
    sensorIndex = 0;
    if (seat != 0 && RaceCanvas.netMode || seat != 0 && RaceCanvas.subMode != 0 || rubberBand != 0) {
      return;
    }

    int spinDir = 2;
    if (steerKey == Canvas.KEY_NUM6 || steerKey == Canvas.KEY_NUM9) {
      spinDir = 1;
    }

    wallCheck: {
      // Tile types 3..18 are walls the car bounces off
      if (sensorBest >= 3 && sensorBest < 19) {
        // While spinning, hitting the same wall again is ignored unless another wall type is under
        // the car.
        if (spinState == 1 &&
            sensorBest ==
                lastSensor &&
            !findSensor(
                sensorIndex)) {
          return;
        }
        do {
          if (canTurn()) {
            lastSensor = sensorBest;
            // a is the circular distance between angle and target, 0..16; at 8 or more the bounce
            // heading is reversed by 16.
            byte a = (byte) (angle - targetAngle);
            if (a < 0) {
              a = (byte) -a;
            }
            if (a >= 16) {
              a = (byte) -(a - 32);
            }
            if (a >= 8) {
              targetAngle += 16;
              if (targetAngle >= 32) {
                targetAngle -= 32;
              }
            }
            a = (byte) (targetAngle - angle);
            if (a < 0) {
              a += 32;
            }
            if (spinState == 0) {
              // The spin turns toward the side on which the target lies.
              int turnDir = 2;
              if (a >= 16) {
                turnDir = 1;
              }
              startSpin((byte) turnDir);
            }
            angle = targetAngle;
            fineAngle = (short) (angle * 10);
            speed = (speed * 2) / 3;
            if (speed < 0) {
              speed = 0;
            }

            if (seat == 0) {
              RaceCanvas.vibrate(500);
            }

            updateVelocity();
            break wallCheck;
          }
        } while (findSensor(sensorIndex));
        // No sampled wall type gave a heading within half a turn, so the wall is not handled this
        // tick and the oversteer check is skipped.
        return;
      }

      // A car being overtaken is not spun by surface 2.
      if (sensorBest == 2 && passState != 1) {
        if (stuckTimer > 6 && spinState == 0) {
          stuckTimer = 0;
          startSpin((byte) spinDir);
        }
      } else if (sensorBest == 1 && spinState == 0) {
        startSpin((byte) spinDir);
      }
    }

    if (curveDir != 0 && spinState == 0 && graceTimer == 0 &&
        speed >= maxSpeed && avgSteerStep > steerLimit && steerKey != 0 && spinArmed != 0) {
      startSpin((byte) spinDir);
      spinArmed = 0;
    }
  }

  /**
   * Begins a spin: resets the phase timers, marks the restart point for recording, and sets
   * spinRate from speed, so speed 1536 gives 0 and maxSpeed gives 2.
   */
  private void startSpin(byte direction) {
    stateTimer = 0;
    spinState = 1;
    phaseTimer = 0;
    spinStarted = 1;
    turnDir = direction;
    spinRate = (byte) ((2 * (speed - 1536)) / (maxSpeed - 1536));
  }

  /**
   * Searches the sensors from 'start' for a wall type other than the current sensorBest and takes
   * it; sensorIndex remembers where to resume, or 4 when none is left.
   */
  private boolean findSensor(byte start) {
    int i;
    for (i = start; i < 4; i++) {
      if (sensors[i] != sensorBest && sensors[i] >= 3 &&
          sensors[i] < 19) {
        sensorBest = sensors[i];
        sensorIndex = (byte) (i + 1);
        return true;
      }
    }

    sensorIndex = (byte) i;
    return false;
  }

  /**
   * Looks up the bounce heading for sensorBest and reports whether it lies within 16 headings
   * below the car's angle, going around: angle 5 with target 1 gives 4 and true.
   */
  private boolean canTurn() {
    byte a = angle;
    if (angle >= 4 && angle < 21) {
      targetAngle = ANGLE_B[sensorBest - 3];
    } else {
      targetAngle = ANGLE_A[sensorBest - 3];
    }
    if (a < targetAngle) {
      a += 32;
    }
    return (byte) (a - targetAngle) < 16;
  }

  /**
   * Counts down grace time, buzzes the player on surface 19, and runs the spin: rotation first,
   * then a countdown to respawn at the recorded restart point.
   */
  private void updateTimers() {
    if (graceTimer != 0) {
      graceTimer--;
    }
    if (seat == 0 && sensorBest == 19 && speed != 0) {
      RaceCanvas.vibrate(10);
    }

    if (spinState == 1) {
      if (phaseTimer != 0) {
        phaseTimer--;
        // Respawn is tried while phaseTimer lies between -39 and 0.
        if (phaseTimer <= 0 && phaseTimer > -40) {
          // Respawn only once no other car is near the restart point
          for (byte i = 0; i < carCount; i++) {
            if (i == seat) {
              continue;
            }
            // 2916 is 54 squared, so another car within 54 pixels delays the respawn by a tick.
            if ((restartX - (RaceCanvas.cars[i].xPos >> 16)) *
                (restartX - (RaceCanvas.cars[i].xPos >> 16)) +
                (restartY - (RaceCanvas.cars[i].yPos >> 16)) *
                    (restartY -
                        (RaceCanvas.cars[i].yPos >> 16)) < 2916) {
              return;
            }
          }

          stateTimer = 0;
          spinState = 0;
          segment = restartSeg;
          segmentPos = restartSegPos;
          fraction = restartFraction;
          xPos = restartX << 16;
          yPos = restartY << 16;
          heading = restartAngle;
          angle = restartAngle;
          fineAngle = (short) (angle * 10);
          cameraAngle = fineAngle;
          speed = 1536;
          // Reloading segment data, velocity and sensors after moving the car keeps them
          // consistent with the restored segment.
          loadSegment();
          updateVelocity();
          updateSensors();
          graceTimer = 36;
          placeSegment((short) (segment + 1), false);
          if (seat == 0) {
            RaceCanvas.needsBufferSwap = true;
          }
          return;
        }
      } else {
        if (turnDir == 1) {
          heading = wrapDiff(heading, (byte) (spinRate + 1));
        } else {
          heading = wrapSum(heading, (byte) (spinRate + 1));
        }
        stateTimer++;
        // Remote network cars never enter the countdown; their spin ends through applySignal.
        if (stateTimer == 42 || speed == 0) {
          if (!RaceCanvas.netMode || seat == 0) {
            phaseTimer = 10;
          }
        }
      }
    }
  }

  /**
   * Starts up to two new particles per tick, one per wheel, in the first free slots: dirt while
   * moving on surface 1 or 2, smoke when braking set smokeFlag. Each particle begins at a wheel
   * offset for the heading, drifts at two thirds of the car's pixel velocity, and starts at frame
   * 0 or 2 at random.
   */
  private void animateSparks() {
    int kind = 0;
    int spread = 4;
    if (speed > 0 && (sensorBest == 2 || sensorBest == 1) &&
        (seat == 0 || RaceCanvas.mode != 2 ||
            RaceCanvas.subMode == 0)) {
      kind = 2;
    } else {
      if (smokeFlag == 1) {
        smokeFlag = 0;
        if (seat == 0 || RaceCanvas.subMode == 0) {
          kind = 1;
          spread = 6;
        }
      }
    }
    if (kind != 0) {
      for (int wheel = 0; wheel < 2; wheel++) {
        byte slot = 0;
        do {
          if (slot >= 4) {
            break;
          }
          if ((sparks[slot][0] & 0x8000) == 0) {
            // -32768 is 0x8000 (active, frame 0) and -32766 is 0x8002 (active, frame 2).
            sparks[slot][0] = (RaceCanvas.randomUpTo(1) != 0) ? (short) -32766 : (short) -32768;
            if (kind == 1) {
              sparks[slot][0] = (short) (sparks[slot][0] | 0x4000);
            }
            if (wheel == 0) {
              sparks[slot][1] = (short) (((xPos >> 16) - 12 +
                  (SPARK_OFFSET_A[heading * 2] *
                      12) /
                      8) -
                  spread);

              sparks[slot][2] = (short) (((yPos >> 16) - 12 +
                  (SPARK_OFFSET_A[heading * 2 + 1] *
                      12) /
                      8) -
                  spread);
            } else {

              sparks[slot][1] = (short) (((xPos >> 16) - 12 +
                  (SPARK_OFFSET_B[heading * 2] *
                      12) /
                      8) -
                  spread);

              sparks[slot][2] = (short) (((yPos >> 16) - 12 +
                  (SPARK_OFFSET_B[heading * 2 + 1] *
                      12) /
                      8) -
                  spread);

            }
            sparks[slot][3] = (short) ((pixelDx * 2) / 3);
            sparks[slot][4] = (short) ((pixelDy * 2) / 3);
            sparks[slot][1] += pixelDx * 2 / 3;
            sparks[slot][2] += pixelDy * 2 / 3;
            break;
          }
          slot++;
        } while (true);
      }

    }
  }

  /**
   * Advances each active particle one frame and moves it by its velocity; a particle dies when its
   * frame's low bits reach 2 or 4, so one started at 0 shows frame 1 once and one started at 2
   * shows frame 3 once.
   */
  private void moveSparks() {
    for (int i = 0; i < 4; i++) {
      if ((sparks[i][0] & 0x8000) != 0) {
        sparks[i][0]++;
        sparks[i][1] += sparks[i][3];
        sparks[i][2] += sparks[i][4];
        if ((sparks[i][0] & 7) == 2 || (sparks[i][0] & 7) == 4) {
          sparks[i][0] = 0;
        }
      }
    }
  }

  // Records whether the network ghost is ahead (1) or behind (2)
  private void compareGhost() {
    if (RaceCanvas.netMode && seat != 0) {
      ghostLead = 0;
      // Refreshes the visibility flags before comparing, since updateSpeed picks the chase factor
      // from them.
      updateScreenFlags();
      if (ghostLap == lap) {
        if (ghostSeg == segment) {
          if (ghostProgress > progress) {
            ghostLead = 1;
          } else if (ghostProgress < progress) {
            ghostLead = 2;
          }
        } else if (ghostSeg > segment) {
          ghostLead = 1;
        } else {
          ghostLead = 2;
        }
      } else if (ghostLap > lap) {
        ghostLead = 1;
      } else {
        ghostLead = 2;
      }
    }
  }

  /**
   * Marks the car as on screen, or near the visible area with a margin of about 65 pixels, using
   * the drawing offset; updateSpeed uses both to choose how hard a remote car chases its ghost.
   */
  private void updateScreenFlags() {
    drawX = screenX;
    drawY = screenY + 46;
    if (drawX >= -32 && drawX <= RaceCanvas.screenWidth && drawY >= 30 && drawY <= RaceCanvas.screenHeight) {
      onScreen = 1;
    } else {
      onScreen = 0;
    }
    if (drawX >= -97 && drawX <= RaceCanvas.screenWidth + 65 && drawY >= -35 && drawY <= RaceCanvas.screenHeight + 65) {
      nearPlayer = 1;
    } else {
      nearPlayer = 0;
    }
  }

  /**
   * Times the lap until the car finishes; in sub-modes other than 0, timing waits for the player
   * to start lap 1.
   */
  private void updateLapTimer() {
    if ((RaceCanvas.subMode == 0 || RaceCanvas.cars[0].lap != 0) && finished == 0) {
      lapTime += 305;
    }
  }

  /**
   * Moves the car by its velocity and passes to the next segment once it crosses the next node's
   * plane. Wrapping from the last node to segment 0 shifts the car by the track's moveDeltas block
   * offset, counts a lap, records lap times, wears the player's tyres in longer races, and marks
   * the finish after lapCount timed laps.
   */
  private void advance() {
    xPos += dx;
    yPos += dy;
    // Signed distance to the next node's plane, with y measured from 6144 as in placeSegment; zero
    // or more means the node has been passed.
    if (segCos * (xPos >> 16) + segSin * (6144 - (yPos >> 16)) + segOffset >> 14 >= 0) {
      segment++;
      segmentPos += 2;
      if (segment == RaceCanvas.nodeCount - 1) {
        segment = 0;
        segmentPos = 0;
        if (seat == 0) {
          // The camera shifts by the same block offset as the car so the view does not jump.
          RaceCanvas.lastCameraX += 1536 * GameData.moveDeltas[RaceCanvas.currentTrack * 4];
          RaceCanvas.lastCameraY += 3072 * GameData.moveDeltas[RaceCanvas.currentTrack * 4 + 1];
        }
        // 100663296 is 1536 << 16 and 201326592 is 3072 << 16, one map block in fixed point.
        xPos += 100663296 * GameData.moveDeltas[RaceCanvas.currentTrack * 4];
        yPos += 201326592 * GameData.moveDeltas[RaceCanvas.currentTrack * 4 + 1];
        if (finished == 0 && lapCounted == 0) {
          lapCounted = 1;
          lap++;
          if (lap != 1) {
            if (seat == 0 || !RaceCanvas.netMode) {
              // Remote network cars do not add lap times to totalTime.
              totalTime += lapTime;
            }
            if (lapTime < bestLapTime) {
              bestLapTime = lapTime;
            }
            if (seat == 0) {
              lastLapTime = lapTime;
              RaceCanvas.lapFlashTimer = 15;
              // Tyre grip drops each lap after lap 3 on difficulty 0 and after lap 5 on difficulty
              // 1, except in mode 1.
              if ((difficulty == 0 && lap > 3 || difficulty == 1 && lap > 5) && RaceCanvas.mode != 1) {
                tyreGrip--;
              }
            }
            // The finish comes on lap lapCount + 1, since lap 1 starts at the first crossing.
            if (lap == RaceCanvas.lapCount + 1) {
              finished = 1;
              if (seat == 0) {
                raceTimer = 60;
                if (RaceCanvas.netMode) {
                  flagged = true;
                }
              }
            }
            lapTime = 0;
          }
        }
      } else if (segment == 1) {
        firstPhase = 0;
        lapCounted = 0;
      }
      loadSegment();
      placeSegment((short) (segment + 1), false);
    }
    mapBlock = (byte) ((xPos >> 16) / 1536 + (yPos >> 16) / 3072 * 4);
  }

  /**
   * Ghost version of advance: it moves, crosses nodes, wraps with the same block offset and counts
   * laps, without timing or finish handling.
   */
  private void advanceGhost() {
    ghostX += ghostDx;
    ghostY += ghostDy;
    if (ghostSegCos * (ghostX >> 16) + ghostSegSin * (6144 - (ghostY >> 16)) + ghostSegOffset >> 14 >= 0) {
      ghostSeg++;
      ghostSegmentPos += 2;
      if (ghostSeg == RaceCanvas.nodeCount - 1) {
        ghostSeg = 0;
        ghostSegmentPos = 0;
        ghostX += 100663296 * GameData.moveDeltas[RaceCanvas.currentTrack * 4];
        ghostY += 201326592 * GameData.moveDeltas[RaceCanvas.currentTrack * 4 + 1];
        ghostLap++;
      }
      loadGhostSegment();
      placeSegment((short) (ghostSeg + 1), true);
    }
    ghostMapBlock = (byte) ((ghostX >> 16) / 1536 + (ghostY >> 16) / 3072 * 4);
  }

  // Converts a direction vector into one of 32 headings; keeps the current angle for a zero vector
  private byte headingFor(int x, int y) {
    byte result = this.angle;
    int xPositive = 1;
    int yPositive = 1;
    if (x < 0) {
      xPositive = 0;
      x = -x;
    }
    if (y < 0) {
      yPositive = 0;
      y = -y;
    }
    if (x + y > 0) {
      // ratio is 128 * y / length, the sine scaled to 0..128, as the index into arcsinTable.
      int ratio = (y << 11) / sqrt(x * x + y * y << 8);
      int degrees = RaceCanvas.arcsinTable[ratio];
      if (xPositive != 0) {
        if (yPositive == 0) {
          degrees = 360 - degrees;
        }
      } else if (yPositive == 0) {
        degrees += 180;
      } else {
        degrees = 180 - degrees;
      }
      // Degrees become headings with rounding, offset so that 0 degrees is heading 12: 90 degrees
      // gives 1474560 / 1440 = 1024, then (1024 + 64) >> 7 = 8, plus 12 gives 20.
      result = (byte) ((byte) (((degrees << 14) / 1440 + 64 >> 7) + 12) & 0x1f);
    }
    return result;
  }

  /**
   * Builds the crossing plane for node seg from its position and its direction in word 2, with y
   * flipped against 6144 to match advance. The last node takes its direction from node 0. forGhost
   * selects which set of plane values is written.
   */
  private void placeSegment(short seg, boolean forGhost) {
    short base = (short) (seg * 4);
    short nodeX = (short) (RaceCanvas.trackNodes[base] * 12 / 8);
    short nodeY = (short) (6144 - RaceCanvas.trackNodes[base + 1] * 12 / 8);
    if (seg == RaceCanvas.nodeCount - 1) {
      base = 0;
    }
    if (forGhost) {
      ghostSegCos = RaceCanvas.cosSinTable[((RaceCanvas.trackNodes[base + 2] >>
          8) &
          0xff) *
          2];
      ghostSegSin = RaceCanvas.cosSinTable[((RaceCanvas.trackNodes[base + 2] >>
          8) &
          0xff) *
          2 +
          1];
      ghostSegOffset = -(nodeY * segSin) - nodeX * segCos;
    } else {
      segCos = RaceCanvas.cosSinTable[((RaceCanvas.trackNodes[base + 2] >>
          8) &
          0xff) *
          2];
      segSin = RaceCanvas.cosSinTable[((RaceCanvas.trackNodes[base + 2] >>
          8) &
          0xff) *
          2 +
          1];
      segOffset = -(nodeY * segSin) - nodeX * segCos;
    }
  }

  /**
   * Player steering first loses strength with tyre wear (tyreGrip / 31) and skill; then key 6, or
   * 9 for the player, lowers fineAngle, while key 4, or 7 for the player, raises it, and the
   * heading is rebuilt. Steps of 3 or less are not scaled.
   */
  private void applySteering() {
    if (seat == 0 && steerStep > 3) {
      steerStep = (byte) (steerStep * tyreGrip / 31);
    }
    if (seat == 0 && steerStep > 3) {
      if (skill == 0) {
        steerStep = (byte) (steerStep * 30 / 31);
      } else if (skill == 2) {
        steerStep = (byte) (steerStep * 21 / 20);
      } else if (skill == 3) {
        steerStep = (byte) (steerStep * 22 / 20);
      }
    }
    if (speed != 0 && spinState == 0) {
      if (steerKey != Canvas.KEY_NUM6 && (seat != 0 || RaceCanvas.pendingKey != Canvas.KEY_NUM9)) {
        if (steerKey == Canvas.KEY_NUM4 || seat == 0 && RaceCanvas.pendingKey == Canvas.KEY_NUM7) {
          increaseFineAngle(steerStep);
        }
      } else {
        decreaseFineAngle(steerStep);
      }
      updateHeading();
    }
  }

  /**
   * Ghost version of applySteering, with keys 9 and 7 treated like 6 and 4.
   */
  private void applyGhostSteering() {
    if (ghostSpeed != 0 && spinState == 0) {
      if (ghostSteerKey != Canvas.KEY_NUM6 && ghostSteerKey != Canvas.KEY_NUM9) {
        if (ghostSteerKey == Canvas.KEY_NUM4 || ghostSteerKey == Canvas.KEY_NUM7) {
          increaseGhostAngle(ghostSteerStep);
        }
      } else {
        decreaseGhostAngle(ghostSteerStep);
      }
      updateGhostHeading();
    }
  }

  /**
   * Keeps fineAngle in 0..319: 3 - 5 gives 318.
   */
  private void decreaseFineAngle(short amount) {
    fineAngle -= amount;
    if (fineAngle < 0) {
      fineAngle += 320;
    }
  }

  /**
   * Keeps fineAngle in 0..319: 318 + 5 gives 3.
   */
  private void increaseFineAngle(short amount) {
    fineAngle += amount;
    if (fineAngle >= 320) {
      fineAngle -= 320;
    }
  }

  /**
   * Keeps ghostFineAngle in 0..319 after turning down.
   */
  private void decreaseGhostAngle(short amount) {
    ghostFineAngle -= amount;
    if (ghostFineAngle < 0) {
      ghostFineAngle += 320;
    }
  }

  /**
   * Keeps ghostFineAngle in 0..319 after turning up.
   */
  private void increaseGhostAngle(short amount) {
    ghostFineAngle += amount;
    if (ghostFineAngle >= 320) {
      ghostFineAngle -= 320;
    }
  }

  // Copies the car's current state into the network ghost
  private void syncGhost() {
    ghostSeg = segment;
    ghostSegmentPos = segmentPos;
    ghostFraction = fraction;
    ghostLap = lap;
    ghostProgress = progress;
    ghostX = xPos;
    ghostY = yPos;
    ghostAngle = angle;
    ghostLapCounted = lapCounted;
    ghostSpeed = speed;
    ghostSegCos = segCos;
    ghostSegSin = segSin;
    ghostSegOffset = segOffset;
    ghostDx = dx;
    ghostDy = dy;
    ghostMapBlock = mapBlock;
    ghostLane = lane;
    ghostTargetLane = targetLane;
    ghostNextLane = nextLane;
    ghostCurveDir = curveDir;
    ghostPrevCurveDir = prevCurveDir;
    ghostBrakeZone = brakeZone;
    ghostCornerSpeed = cornerSpeed;
    ghostMaxCornerSpeed = maxCornerSpeed;
    ghostStraightHeading = straightHeading;
    ghostLanes[0] = lanePos[0];
    ghostLanes[1] = lanePos[1];
    ghostLanes[2] = lanePos[2];
  }

  /**
   * Rounds fineAngle to a heading (317 gives 32, wrapping to 0). On straights the shown heading
   * stays on the straight's heading until the car turns 4 or more away, and then it lags 2 behind;
   * the player's angle is pulled back to that lagging heading, and with no steering key it snaps
   * straight.
   */
  private void updateHeading() {
    angle = (byte) ((fineAngle + 5) / 10);
    angle &= 0x1f;
    heading = angle;
    if (curveDir == 0 && spinState == 0) {
      byte shown = this.straightHeading;
      int a = 0;
      if (this.straightHeading > heading) {
        a = 32;
      }
      byte diffA = (byte) (heading - this.straightHeading + a);
      int b = 0;
      if (this.straightHeading <= heading) {
        b = 32;
      }
      byte diffB = (byte) (this.straightHeading - heading + b);
      int dir = -2;
      byte diff = diffB;
      if (diffA < diffB) {
        dir = 2;
        diff = diffA;
      }
      // With straight heading 8 and heading 13, diffA = 5 and dir = 2, so 5 >> 1 = 2 > 1 and the
      // shown heading becomes 11.
      if (diff >> 1 > 1) {
        shown = (byte) (heading - dir);
        if (shown >= 32) {
          shown = 0;
        } else if (shown < 0) {
          shown = 30;
        }
        if (seat == 0) {
          angle = shown;
          steerStep = 0;
          fineAngle = (short) (angle * 10);
        }
      }
      if (seat == 0 && steerKey != Canvas.KEY_NUM6 && steerKey != Canvas.KEY_NUM9 && steerKey != Canvas.KEY_NUM4 && steerKey != Canvas.KEY_NUM7) {
        angle = this.straightHeading;
        steerStep = 0;
        fineAngle = (short) (angle * 10);
      }
      heading = shown;
    }
    updateVelocity();
  }

  /**
   * Rounds ghostFineAngle to a ghost heading and refreshes the ghost velocity.
   */
  private void updateGhostHeading() {
    ghostAngle = (byte) ((ghostFineAngle + 5) / 10);
    ghostAngle &= 0x1f;
    updateGhostVelocity();
  }

  /**
   * Applies a state word from encodeState: bits 5..7 set the ghost's lap, bit 1 starts a spin with
   * turnDir of bit 0 plus 1, and a clear bit 1 ends a running spin with grace time and the minimum
   * speed.
   */
  private synchronized void applySignal(byte signal) {
    ghostLap = (byte) ((signal & 0xe0) >> 5);
    if ((signal & 2) != 0) {
      if (spinState == 0) {
        stateTimer = 0;
        spinState = 1;
        phaseTimer = 0;
        spinRate = (byte) ((speed - 1536) * 2 / (maxSpeed - 1536));
        turnDir = (byte) ((signal & 1) + 1);
      }
    } else if (spinState == 1) {
      stateTimer = 0;
      spinState = 0;
      graceTimer = 36;
      speed = 1536;
    }
  }

  /**
   * Loads the ghost's speed, angle, position, key and segment from a snapshot, rebuilds its
   * crossing plane and segment data, then replays 'steps' ticks of updateGhost to catch up to the
   * present.
   */
  private synchronized void restoreSnapshot(int steps, byte index) {
    ghostSpeed = snapshots[index][4];
    ghostAngle = (byte) snapshots[index][2];
    updateGhostVelocity();
    ghostX = snapshots[index][0];
    ghostY = snapshots[index][1];
    remoteKey = (byte) snapshots[index][6];
    ghostSeg = (short) snapshots[index][7];
    ghostSegmentPos = (short) (ghostSeg * 2);
    placeSegment((short) (ghostSeg + 1), true);
    loadGhostSegment();
    for (int i = 0; i < steps; i++) {
      updateGhost();
    }
  }

}
