package app.game;

import javax.microedition.lcdui.Graphics;

public class Car implements GameData {
  public static Car current;
  public static byte carCount;
  public static byte[] positionOrder = {0, 1, 2, 3, 4, 5};
  public static byte[] scoreOrder = {0, 1, 2, 3, 4, 5};
  public byte heading;
  public byte prevHeading;
  public byte angle;
  public byte seat;
  public static byte difficulty;
  public static byte cupMode;
  public static byte skill;
  public static byte tyreGrip;
  public byte bounce;
  public byte steerKey;
  public byte remoteKey;
  public int lapTime;
  public int lastLapTime;
  public int totalTime;
  public int bestLapTime;
  public int progress;
  public int[] lanePos = new int[3];
  public byte onRight;
  public byte mapBlock;
  public byte lap;
  public byte fraction;
  public short segment;
  public short segmentPos;
  public byte place;
  public short scoreVal;
  public byte lane;
  public byte targetLane;
  public byte laneA;
  public byte laneB;
  public byte nextLane;
  public byte curveDir;
  public byte prevCurveDir;
  public byte overtakeState;
  public byte laneOffset;
  public byte ghostLead;
  public byte nearPlayer;
  public byte onScreen;
  public byte ghostLane;
  public byte ghostTargetLane;
  public byte ghostNextLane;
  public byte ghostCurveDir;
  public byte ghostPrevCurveDir;
  public byte finished;
  public byte stateTimer;
  public byte turnDir;
  public byte spinState;
  public byte phaseTimer;
  public byte spinRate;
  public static short raceTimer;
  public boolean flagged;
  public static short scaleDiv;
  public byte graceTimer;
  public byte passState;
  public byte passTarget;
  public byte passOther;
  public byte blockedFor;
  public int xPos;
  public int yPos;
  public short screenX;
  public short screenY;
  public short maxSpeed;
  public int dx;
  public int dy;
  private short pixelDx;
  private short pixelDy;
  public short fineAngle;
  public short cameraAngle;
  public byte wins;
  public static final byte[][] LANE_TABLE = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
  public int[][] snapshots = new int[15][8];
  public byte snapIndex;
  public short trailLength;
  public short shadowIndex;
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
  private byte levelIndex;
  private int segCos;
  private int segSin;
  private int segOffset;
  private byte straightHeading;
  private int ghostSegCos;
  private int ghostSegSin;
  private int ghostSegOffset;
  private byte ghostStraightHeading;
  private byte spinCounter;
  private byte firstPhase;
  private int restartX;
  private int restartY;
  private byte restartAngle;
  private short restartSeg;
  private short restartSegPos;
  private byte restartFraction;
  private byte lapCounted;
  public int speed;
  private byte steerStep;
  public byte[] steerHistory = new byte[4];
  public short avgSteerStep;
  private byte brakeZone;
  private short cornerSpeed;
  private short maxCornerSpeed;
  private byte ghostBrakeZone;
  private short ghostCornerSpeed;
  private short ghostMaxCornerSpeed;
  private int pointX;
  private int pointY;
  private byte smokeFlag;
  public byte skidFlag;
  private int deltaX;
  private int deltaY;
  private byte spinArmed;
  private byte hazardBit;
  private static final short[] ACCELERATION = {35, 27, 20, 20, 16, 16, 16, 12, 12, 12};
  private static final short[] BRAKE_TABLE = {70, 75, 80, 85, 90, 95, 100, 105, 110, 115};
  private short[][] sparks = new short[4][5];
  private static final byte[] SPARK_OFFSET_A = {9, 5, 8, 5, 6, 6, 5, 5, 4, 5, 10, 5, 10, 6, 8, 5, 8, 5, 5, 4, 3, 4, 2, 5, 1, 4,
      1, 5, 1, 7, 2, 8, 2, 10, 3, 11, 3, 11, 4, 12, 11, 12, 11, 12, 12, 11, 12, 11, 13, 10, 13, 8, 13, 7, 14, 5, 14, 4,
      13, 4, 12, 3, 10, 3};
  private static final byte[] SPARK_OFFSET_B = {14, 8, 13, 7, 12, 7, 11, 6, 11, 5, 4, 6, 4, 7, 2, 7, 1, 8, 1, 7, 0, 7, 1,
      9, 1, 9, 2, 10, 4, 11, 6, 12, 7, 12, 8, 12, 9, 12, 11, 13, 4, 12, 4, 13, 6, 12, 7, 12, 8, 12, 9, 12, 11, 11, 13, 10,
      14, 9, 14, 9, 15, 8, 14, 7};
  private static final byte[] SURFACE_PRIORITY =
      {0, 8, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 1};
  private static final byte[] ANGLE_A = {15, 1, 19, 5, 23, 9, 27, 13, 13, 31, 17, 3, 21, 7, 25, 11};
  private static final byte[] ANGLE_B = {15, 1, 19, 5, 23, 9, 29, 11, 13, 31, 17, 3, 21, 7, 25, 11};
  private byte[] sensors = new byte[4];
  private byte sensorBest;
  private byte lastSensor;
  private byte sensorIndex;
  private byte stuckTimer;
  private byte targetAngle;
  private byte spinStarted;
  private byte prevBounce;
  public byte rubberBand;
  private byte brakeLevel;
  private byte finishSnap;
  private short steerLimit;
  public int drawX;
  public int drawY;

  public Car() {
    current = this;
  }

  public void reset(short x, short y, byte seat, byte startHeading, byte gridSlot) {
    this.seat = seat;
    xPos = x << 16;
    yPos = y << 16;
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
    speed = 1536 + (5 - gridSlot) * RaceCanvas.randomUpTo(5) * 20;
    maxSpeed = seat == 0 && cupMode == 0 ? topSpeeds[3] : topSpeeds[seat];
    if (RaceCanvas.netMode) {
      maxSpeed = topSpeeds[0];
      speed = 1936;
    }
    steerLimit = 11;
    if (seat == 0) {
      if (skill == 0) {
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
    segmentPos = (short) ((RaceCanvas.trackCount - 2) * 2);
    segment = (short) (RaceCanvas.trackCount - 2);
    fraction = 0;
    lane = 0;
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
    for (byte byte0 = 0; byte0 < 4; byte0++) {
      sparks[byte0][0] = 0;
    }

    firstPhase = 1;
    spinState = 0;
    sensorBest = 0;
    graceTimer = 0;
    if (RaceCanvas.netMode && this.seat != 0) {
      syncGhost();
    }
  }

  public static int sqrt(int i) {
    if (i == 0) {
      return 0;
    }
    int j = i;
    int k;
    for (k = 0;
        i > 0;
        k++) {
      i >>= 2;
    }
    int l = RaceCanvas.bitMasks[k];
    do {
      int i1 = l;
      l = j / i1 + i1 >>
          1;
      k = l -
          i1;
    }
    while (k > 1 || k < -1);
    return l;
  }

  public void updateVelocity() {
    short word0 = (short) (((angle - 12) & 0xff & 0x1f) * 8);
    dx = speed * RaceCanvas.tableShorts[word0 * 2] >>
        5;
    dy = -(speed * RaceCanvas.tableShorts[word0 * 2 + 1]) >>
        5;
  }

  public void updateGhostVelocity() {
    short word0 = (short) (((ghostAngle - 12) & 0xff & 0x1f) * 8);
    ghostDx = ghostSpeed * RaceCanvas.tableShorts[word0 * 2] >>
        5;
    ghostDy = -(ghostSpeed * RaceCanvas.tableShorts[word0 * 2 + 1]) >>
        5;
  }

  public void drawCar(int i, int j, int k) {
    int l = findSlot();
    if (l != 0 && RaceCanvas.netMode) {
      if (l == 1) {
        drawFrame(RaceCanvas.ferrariSprite, i, j, k);
      } else if (l == 2) {
        drawFrame(RaceCanvas.mclarenSprite, i, j, k);
      } else {
        drawFrame(RaceCanvas.ferrariSprite, i, j, k);
      }
    } else {
      drawFrame(RaceCanvas.renaultSprite, i, j, k);
    }
  }

  public void drawFrame(Sprite sprite, int i, int j, int k) {
    drawSprite(sprite, i, j, k);
  }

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

  public void paint(Graphics g) {
    if (sensorBest == 2 && speed != 0) {
      bounce = (byte) (prevBounce ^ 1);
      if (bounce == 1 && speed != 0 && seat == 0) {
        RaceCanvas.vibrate2(10);
      }
    } else {
      bounce = 0;
    }
    prevBounce = bounce;
    byte frame = (byte) (heading >> 1);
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

  public void drawSprite(Sprite sprite, int i, int j, int k) {
    j += 16;
    RaceCanvas.instance.drawSpriteFrame(RaceCanvas.currentGraphics, sprite, RaceCanvas.smallDirectionFrames[i][0],
        j - carFrameSizes[RaceCanvas.smallDirectionFrames[i][0] *
                2] / 2,
        (k - carFrameSizes[RaceCanvas.smallDirectionFrames[i][0] * 2 + 1] / 2) + 62 -
            bounce,
        20, RaceCanvas.smallDirectionFrames[i][1]);
  }

  public static void drawSkidMarks(Graphics g) {
    for (byte byte0 = 0; byte0 < carCount; byte0++)
      if (RaceCanvas.cars[byte0].skidFlag == 1 &&
          RaceCanvas.cars[byte0].sensorBest == 0 &&
          (byte0 == 0 || RaceCanvas.subMode == 0)) {
        RaceCanvas.cars[byte0].skidFlag = 0;
        byte byte1 = RaceCanvas.cars[byte0].angle;
        RaceCanvas.instance.drawSpriteFrame(g, RaceCanvas.brakeSprite, RaceCanvas.directionFrames[byte1][0],
            RaceCanvas.cars[byte0].screenX - 16 +
                SPARK_OFFSET_A[RaceCanvas.cars[byte0].angle * 2] * 12 / 8,
            RaceCanvas.cars[byte0].screenY - 16 +
                SPARK_OFFSET_A[RaceCanvas.cars[byte0].angle * 2 + 1] * 12 / 8,
            20, RaceCanvas.directionFrames[byte1][1]);

        RaceCanvas.instance.drawSpriteFrame(g, RaceCanvas.brakeSprite, RaceCanvas.directionFrames[byte1][0],
            RaceCanvas.cars[byte0].screenX - 16 +
                SPARK_OFFSET_B[RaceCanvas.cars[byte0].angle * 2] * 12 / 8,
            RaceCanvas.cars[byte0].screenY - 16 +
                SPARK_OFFSET_B[RaceCanvas.cars[byte0].angle * 2 + 1] * 12 / 8,
            20, RaceCanvas.directionFrames[byte1][1]);
      }
  }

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

  public byte encodeState() {
    byte byte0 = 0;
    if (spinState == 1) {
      byte0 = (byte) ((byte0 | turnDir >> 1) | 2);
    }
    byte0 = (byte) (byte0 | lap << 5);
    return byte0;
  }

  public static void sortByScore() {
    byte byte1 = (byte) (carCount - 1);
    for (byte byte0 = 0; byte0 < byte1; byte0++) {
      for (byte j = 0; j < byte1 - byte0; j++) {
        if (RaceCanvas.cars[scoreOrder[j]].scoreVal <
            RaceCanvas.cars[scoreOrder[j + 1]].scoreVal
            ||
            RaceCanvas.cars[scoreOrder[j]].scoreVal ==
                RaceCanvas.cars[scoreOrder[j + 1]].scoreVal &&
                RaceCanvas.cars[scoreOrder[j]].wins < RaceCanvas.cars[scoreOrder[j + 1]].wins) {
          byte byte3 = scoreOrder[j];
          scoreOrder[j] = scoreOrder[j + 1];
          scoreOrder[j + 1] = byte3;
        }
      }
    }
  }

  public static void sortByPosition(byte byte0) {
    byte byte1 = (byte) (carCount - 1);
    for (byte pass = 0; pass < byte1; pass++) {
      for (byte byte4 = 0; byte4 < byte1 - pass; byte4++) {
        if (isBehind(byte4, byte4 + 1, byte0)) {
          byte byte3 = positionOrder[byte4];
          positionOrder[byte4] = positionOrder[byte4 + 1];
          positionOrder[byte4 + 1] = byte3;
        }
      }
    }

    for (byte byte5 = 0; byte5 < carCount; byte5++)
      RaceCanvas.cars[positionOrder[byte5]].place = byte5;
  }

  public static void resolveCollisions() {
    for (byte first = 0; first < carCount - 1; first++) {
      for (byte offset = 0; offset < carCount - 1 - first; offset++) {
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

    if (RaceCanvas.netMode && seat != 0) {
      updateGhost();
    }
  }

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

  public synchronized void rewindGhost() {
    int i = snapshots[snapIndex][5] - RaceCanvas.stateTicks;
    finishSnap = 0;
    if (lap == 3 && segment > (RaceCanvas.trackCount * 3) / 4) {
      finishSnap = 1;
      applySignal((byte) snapshots[snapIndex][3]);
      restoreSnapshot(0, snapIndex);
    } else {
      if (i >= 0) {
        byte byte0 = snapIndex;
        int j;
        for (j = 1; j < 15; j++) {
          byte0 = wrapSnapshot((byte) (-j));
          if (snapshots[byte0][5] <= RaceCanvas.stateTicks) {
            break;
          }
        }

        if (j == 15) {
          byte0 = wrapSnapshot((byte) 1);
        }
        j = RaceCanvas.stateTicks - snapshots[byte0][5];
        if (j > 5) {
          j = 5;
        }
        applySignal((byte) snapshots[byte0][3]);
        restoreSnapshot(j, byte0);
      } else {
        int k = -i;
        if (k > 5) {
          k = 5;
        }
        applySignal((byte) snapshots[snapIndex][3]);
        restoreSnapshot(k, snapIndex);
      }
    }
  }

  public synchronized byte wrapSnapshot(byte byte0) {
    byte byte1 = (byte) (snapIndex + byte0);
    if (byte1 < 0) {
      byte1 = (byte) (byte1 + 15);
    } else if (byte1 >= 15) {
      byte1 = (byte) (byte1 - 15);
    }

    return byte1;
  }

  private static void applyBump(int i1, int i2, int distSq) {
    // A large speed difference spins both cars out; otherwise the car behind is pushed back
    if (Math.abs(RaceCanvas.cars[i1].speed - RaceCanvas.cars[i2].speed) > (RaceCanvas.cars[0].maxSpeed - 1536) * 3 / 4 &&
        RaceCanvas.cars[i1].graceTimer == 0 &&
        RaceCanvas.cars[i2].graceTimer == 0) {
      if (i1 == 0)
        RaceCanvas.vibrate2(500);

      if (RaceCanvas.cars[i1].spinState == 0) {
        RaceCanvas.cars[i1].stateTimer = 0;
        RaceCanvas.cars[i1].spinState = 1;
        RaceCanvas.cars[i1].phaseTimer = 0;
        RaceCanvas.cars[i1].spinStarted = 1;
      }
      if (RaceCanvas.cars[i2].spinState == 0) {
        RaceCanvas.cars[i2].stateTimer = 0;
        RaceCanvas.cars[i2].spinState = 1;
        RaceCanvas.cars[i2].phaseTimer = 0;
        RaceCanvas.cars[i2].spinStarted = 1;
      }

      if (RaceCanvas.cars[i1].place > RaceCanvas.cars[i2].place) {
        RaceCanvas.cars[i1].spinRate = (byte) ((RaceCanvas.cars[i1].speed - 1536) * 2 / (RaceCanvas.cars[0].maxSpeed - 1536));
        scaleSpeed((byte) i1, (byte) 2, (byte) 3);
        scaleSpeedMax((byte) i2, (byte) 4, (byte) 3);
        RaceCanvas.cars[i2].spinRate = (byte) ((RaceCanvas.cars[i2].speed - 1536) * 2 / (RaceCanvas.cars[0].maxSpeed - 1536));
        if (RaceCanvas.cars[i1].angleDiff(RaceCanvas.cars[i1].angle, RaceCanvas.cars[i2].angle) > 16) {
          if (RaceCanvas.cars[i1].spinState == 0)
            RaceCanvas.cars[i1].turnDir = 2;
          if (RaceCanvas.cars[i2].spinState == 0)
            RaceCanvas.cars[i2].turnDir = 1;
        } else {
          if (RaceCanvas.cars[i1].spinState == 0)
            RaceCanvas.cars[i1].turnDir = 1;
          if (RaceCanvas.cars[i2].spinState == 0)
            RaceCanvas.cars[i2].turnDir = 2;
        }
      } else {
        RaceCanvas.cars[i2].spinRate = (byte) ((RaceCanvas.cars[i2].speed - 1536) * 2 / (RaceCanvas.cars[0].maxSpeed - 1536));
        scaleSpeed((byte) i2, (byte) 2, (byte) 3);
        scaleSpeedMax((byte) i1, (byte) 4, (byte) 3);
        RaceCanvas.cars[i1].spinRate = (byte) ((RaceCanvas.cars[i1].speed - 1536) * 2 / (RaceCanvas.cars[0].maxSpeed - 1536));
        if (RaceCanvas.cars[i2].angleDiff(RaceCanvas.cars[i2].angle, RaceCanvas.cars[i1].angle) > 16) {
          if (RaceCanvas.cars[i2].spinState == 0)
            RaceCanvas.cars[i2].turnDir = 1;
          if (RaceCanvas.cars[i1].spinState == 0)
            RaceCanvas.cars[i1].turnDir = 2;
        } else {
          if (RaceCanvas.cars[i2].spinState == 0)
            RaceCanvas.cars[i2].turnDir = 2;
          if (RaceCanvas.cars[i1].spinState == 0)
            RaceCanvas.cars[i1].turnDir = 1;
        }
      }
    } else if (RaceCanvas.cars[i1].graceTimer == 0 && RaceCanvas.cars[i2].graceTimer == 0) {
      if (i1 == 0)
        RaceCanvas.vibrate2(100);

      if (RaceCanvas.cars[i1].place > RaceCanvas.cars[i2].place) {
        if (RaceCanvas.cars[i1].spinState == 0) {
          nudgeBack((byte) i1, distSq + 4);
          scaleSpeed((byte) i1, (byte) 4, (byte) 5);
        }
      } else {
        if (RaceCanvas.cars[i2].spinState == 0) {
          nudgeBack((byte) i2, distSq + 4);
          scaleSpeed((byte) i2, (byte) 4, (byte) 5);
        }
      }
    }

  }

  private byte angleDiff(byte byte0, byte byte1) {
    if (byte1 >= byte0) {
      return (byte) (byte1 - byte0);
    } else {
      return (byte) (32 - (byte0 - byte1));
    }
  }

  private static void markPass(int i1, int i2) {
    if (RaceCanvas.cars[i1].passState == 2 &&
        RaceCanvas.cars[i2].passState == 1 &&
        RaceCanvas.cars[i2].passTarget == i1) {
      RaceCanvas.cars[i1].passState = 0;
      RaceCanvas.cars[i2].passState = 0;
      RaceCanvas.cars[i1].nextLane = RaceCanvas.cars[i1].laneA;
    }
  }

  private static void applySlow(int i1, int i2, byte byte0) {
    int m1 = RaceCanvas.cars[i1].lanePos[0];
    int m2 = RaceCanvas.cars[i2].lanePos[0];

    int dist = m1 - m2;
    if (m2 > m1) {
      dist = -dist;
    }
    if (RaceCanvas.cars[i1].speed > RaceCanvas.cars[i2].speed &&
        dist < 12) {
      RaceCanvas.cars[i1].blockedFor = byte0;
    }
  }

  private static void evaluatePass(int i1, int i2, int dist) {
    if (dist < 2400) {
      byte byte0 = 0;
      if (RaceCanvas.cars[i1].passState == 0)
        if (RaceCanvas.cars[i1].speed > RaceCanvas.cars[i2].speed ||
            (RaceCanvas.cars[i1].speed == RaceCanvas.cars[i2].speed && dist < 384)) {
          if (RaceCanvas.cars[i2].passState == 0) {
            byte0 = 1;
            RaceCanvas.cars[i1].passState = 2;
            RaceCanvas.cars[i1].passOther = (byte) i2;
            RaceCanvas.cars[i2].passState = 1;
            RaceCanvas.cars[i2].passTarget = (byte) i1;
          }
        }

      if (RaceCanvas.cars[i1].passState == 2 &&
          RaceCanvas.cars[i2].passState == 1 &&
          RaceCanvas.cars[i2].passTarget == i1) {
        byte0 = 1;
      }

      if (RaceCanvas.cars[i2].passState == 2) {
        if (RaceCanvas.cars[i1].passState == 1 &&
            RaceCanvas.cars[i1].passTarget == i2) {
          if (dist > 1296) {
            RaceCanvas.cars[i2].passState = 0;
            RaceCanvas.cars[i1].passState = 0;
            RaceCanvas.cars[i2].nextLane = RaceCanvas.cars[i2].laneA;
            RaceCanvas.cars[i1].nextLane = RaceCanvas.cars[i1].laneA;
          }
        } else {
          byte0 = 2;
        }
      }

      if (byte0 != 0) {
        if (byte0 == 1) {
          RaceCanvas.cars[i1].nextLane = chooseLane(i1, i2);
        } else {
          RaceCanvas.cars[i2].nextLane = chooseLane(i2, i1);
        }
      }

      applySlow(i1, i2, (byte) 9);
    } else {
      if (RaceCanvas.cars[i2].passState != 0 ||
          RaceCanvas.cars[i2].brakeZone == 0 &&
          RaceCanvas.cars[i2].speed <= (topSpeeds[0] * 2) / 3) {
        applySlow(i1, i2, (byte) 7);
      }
    }
  }

  private static byte chooseLane(int i1, int i2) {
    byte byte0 = RaceCanvas.cars[i1].laneA;
    byte byte1 = RaceCanvas.cars[i1].curveDir;
    // On a straight, take the direction of the next curve
    if (byte1 == 0) {
      int j = RaceCanvas.cars[i1].segment;
      do {
        j++;
        if (j == RaceCanvas.trackCount - 1) {
          j = 0;
        }
        byte1 = (byte) ((RaceCanvas.trackXs[j *
            4 + 3] >>
            12) &
            3);
      } while (byte1 == 0);
    }
    if (byte1 == 2) {
      byte1 = -1;
    }

    int k = RaceCanvas.cars[i2].lanePos[byte0];
    if (k < 0) {
      k = -k;
    }

    if (k < 16) {
      byte0 = (byte) (byte0 + byte1);
      if (byte0 > 2 || byte0 < 0) {
        if (RaceCanvas.cars[i1].curveDir != 0) {
          byte0 = (byte) (byte0 - byte1);
        } else {
          byte0 = 1;
          byte1 = (byte) -byte1;
        }
      }
      int l = RaceCanvas.cars[i2].lanePos[byte0];
      if (l < 0) {
        l = -l;
      }
      if (l < 16) {
        byte0 = (byte) (byte0 + byte1);
        if (byte0 > 2 || byte0 < 0) {
          if (RaceCanvas.cars[i1].curveDir != 0) {
            byte0 = (byte) (byte0 - byte1);
          } else {
            byte0 = 1;
          }
        }
        int m = RaceCanvas.cars[i2].lanePos[byte0];
        if (m < 0) {
          m = -m;
        }
        if (m < 16) {
          byte0 = RaceCanvas.cars[i1].laneA;
        }
      }
    }
    return byte0;
  }

  private static void scaleSpeed(byte byte0, byte byte1, byte byte2) {
    RaceCanvas.cars[byte0].speed = (RaceCanvas.cars[byte0].speed * byte1) / byte2;

    if (RaceCanvas.cars[byte0].speed < 1536) {
      RaceCanvas.cars[byte0].speed = 1536;
    }
    RaceCanvas.cars[byte0].updateVelocity();
  }

  private static void scaleSpeedMax(byte byte0, byte byte1, byte byte2) {
    RaceCanvas.cars[byte0].speed = (RaceCanvas.cars[byte0].speed * byte1) / byte2;
    if (RaceCanvas.cars[byte0].speed > RaceCanvas.cars[byte0].maxSpeed) {
      RaceCanvas.cars[byte0].speed = RaceCanvas.cars[byte0].maxSpeed;
    }
    RaceCanvas.cars[byte0].updateVelocity();
  }

  // Moves the car one step backwards, then restores its speed and angle
  private static void nudgeBack(byte byte0, int dist) {
    int speed = RaceCanvas.cars[byte0].speed;
    byte angle = RaceCanvas.cars[byte0].angle;
    RaceCanvas.cars[byte0].speed = ((150 - dist) / 10) * 128;

    RaceCanvas.cars[byte0].angle -= 16;
    if (RaceCanvas.cars[byte0].angle < 0)
      RaceCanvas.cars[byte0].angle += 32;

    RaceCanvas.cars[byte0].updateVelocity();
    RaceCanvas.cars[byte0].xPos += RaceCanvas.cars[byte0].dx;
    RaceCanvas.cars[byte0].yPos += RaceCanvas.cars[byte0].dy;

    RaceCanvas.cars[byte0].speed = speed;
    RaceCanvas.cars[byte0].angle = angle;
  }

  private static boolean isBehind(int i1, int i2, byte byte0) {
    if (byte0 == 0) {
      if (RaceCanvas.cars[positionOrder[i1]].totalTime > RaceCanvas.cars[positionOrder[i2]].totalTime) {
        return true;
      }
      return false;
    }
    if (RaceCanvas.cars[positionOrder[i1]].finished == 1 || RaceCanvas.cars[positionOrder[i2]].finished == 1) {
      return false;
    }
    if (RaceCanvas.cars[positionOrder[i1]].lap < RaceCanvas.cars[positionOrder[i2]].lap) {
      return true;
    }
    if (RaceCanvas.cars[positionOrder[i1]].lap > RaceCanvas.cars[positionOrder[i2]].lap) {
      return false;
    }
    if (RaceCanvas.cars[positionOrder[i1]].segment < RaceCanvas.cars[positionOrder[i2]].segment) {
      return true;
    }
    if (RaceCanvas.cars[positionOrder[i1]].segment > RaceCanvas.cars[positionOrder[i2]].segment) {
      return false;
    }
    if (RaceCanvas.cars[positionOrder[i1]].fraction < RaceCanvas.cars[positionOrder[i2]].fraction) {
      return true;
    }
    return false;

  }

  private void loadSegment() {
    short a = (short) (segment * 4);
    laneA = LANE_TABLE[(RaceCanvas.trackXs[a + 3] >>
                                          9) &
                                         7][0];
    laneB = LANE_TABLE[(RaceCanvas.trackXs[a + 3] >>
                                          9) &
                                         7][1];
    nextLane = laneA;
    targetLane = 31;
    brakeZone = (byte) ((RaceCanvas.trackXs[a + 3] >> 8) & 1);

    maxCornerSpeed = (short) (100 + (RaceCanvas.trackXs[a + 2] & 0xff));
    maxCornerSpeed = (short) ((1536 + (maxCornerSpeed * (maxSpeed - 1536)) / 330) * 2 / 3);
    maxCornerSpeed = (short) (maxCornerSpeed * 12 / 8);
    prevCurveDir = curveDir;
    curveDir = (byte) ((RaceCanvas.trackXs[a + 3] >>
                                         12) &
                                        3);
    if (prevCurveDir != 0 && curveDir == 0) {
      RaceCanvas.keyHoldTicks = 0;
    }

    if (curveDir == 0) {
      int i = ((RaceCanvas.trackXs[a + 2] >> 8) & 0xff) + 16;
      i = (i / 32) * 32;
      if (i >= 256) {
        i -= 256;
      }
      straightHeading = headingFor(RaceCanvas.tableShorts[i * 2] >> 6, RaceCanvas.tableShorts[i * 2 + 1] >> 6);
      if (prevCurveDir != 0 && (seat != 0 || graceTimer != 0)) {
        angle = straightHeading;
        fineAngle = (short) (angle * 10);
      }
    }
    byte byte0 = (byte) ((RaceCanvas.trackXs[a + 3] >>
                                            14) &
                                           3);
    if (prevCurveDir != curveDir && spinArmed != 0)
      spinArmed = 0;
    if (byte0 != 0) {
      if (spinArmed == 0 && rubberBand == 0)
        spinArmed = hazardBit;
      hazardBit = (byte) ((RaceCanvas.trackXs[a + 3] >>
                                          7) &
                                         1);
    }
    if (seat == 0 && byte0 != 0) {
      RaceCanvas.flagBits = byte0;
      RaceCanvas.flashFrame = (byte) (RaceCanvas.trackXs[a + 3] & 15);
      RaceCanvas.maxBlinkLevel = (byte) ((125 * (((RaceCanvas.trackXs[a + 3] >>
          4) &
          7)))
          / 10);

      RaceCanvas.useRedFlash = hazardBit;
    }
  }

  private void loadGhostSegment() {
    short word0 = (short) (ghostSeg * 4);
    ghostNextLane = LANE_TABLE[(RaceCanvas.trackXs[word0 + 3] >>
                                           9) &
                                          7][0];
    ghostTargetLane = 31;
    ghostBrakeZone = (byte) ((RaceCanvas.trackXs[word0 + 3] >>
                                            8) &
                                           1);

    ghostMaxCornerSpeed = (short) (100 + (RaceCanvas.trackXs[word0 + 2] & 0xff));
    ghostMaxCornerSpeed = (short) (1536 + (ghostMaxCornerSpeed * (maxSpeed - 1536)) / 330);
    ghostMaxCornerSpeed = (short) (ghostMaxCornerSpeed * 12 / 8);

    ghostPrevCurveDir = ghostCurveDir;
    ghostCurveDir = (byte) ((RaceCanvas.trackXs[word0 + 3] >>
                                         12) &
                                        3);
    if (ghostCurveDir == 0) {
      int i = (((RaceCanvas.trackXs[word0 + 2] >> 8) & 0xff) + 16);
      i = (i / 32) * 32;
      if (i >= 256) {
        i -= 256;
      }
      ghostStraightHeading = headingFor(RaceCanvas.tableShorts[i * 2] >> 6, RaceCanvas.tableShorts[i * 2 + 1] >> 6);
      if (ghostPrevCurveDir != 0) {
        ghostAngle = ghostStraightHeading;
        ghostFineAngle = (short) (ghostAngle * 10);
      }

    }

  }

  private void computeTrackPoint(byte byte0, short c1, short c2) {
    short word0 = (short) (byte0 * 4);
    short word1 = (short) (c1 * 4);
    short word2 = (short) (c2 * 2);
    pointX = RaceCanvas.trackXs[word1] * RaceCanvas.bezierTable[word0] +
        RaceCanvas.trackYs[word2] * RaceCanvas.bezierTable[word0 + 1] +
        RaceCanvas.trackYs[word2 + 2] * RaceCanvas.bezierTable[word0 + 2] +
        RaceCanvas.trackXs[word1 + 4] * RaceCanvas.bezierTable[word0 + 3];

    if (pointX > 0) {
      pointX += 8192;
    } else {
      pointX -= 8192;
    }

    pointX >>= 14;

    pointY = RaceCanvas.trackXs[word1 + 1] * RaceCanvas.bezierTable[word0] +
        RaceCanvas.trackYs[word2 + 1] * RaceCanvas.bezierTable[word0 + 1] +
        RaceCanvas.trackYs[word2 + 2 + 1] * RaceCanvas.bezierTable[word0 + 2] +
        RaceCanvas.trackXs[word1 + 4 + 1] * RaceCanvas.bezierTable[word0 + 3];

    if (pointY > 0) {
      pointY += 8192;
    } else {
      pointY -= 8192;
    }

    pointY >>= 14;

    pointX = (pointX * 12) / 8;
    pointY = (pointY * 12) / 8;
  }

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

            maxSpeed = (short) (topSpeeds[1] - (300 + (place + 1) * pct * 12 / 8));
          }
        } else if (driverDist == 1) {
          speed = (speed * topSpeeds[seat]) / maxSpeed;
          maxSpeed = topSpeeds[seat];
        }
      } else if (rubberBand == 0) {
        maxSpeed = topSpeeds[seat];
      }
    }
  }

  private void updateSpeed() {
    if (spinState == 1) {
      int i = 0;
      if (sensorBest == 2) {
        i = 5;
      }
      slowBy((byte) i, (short) 0);
    } else if (sensorBest != 2 && sensorBest != 1 || seat != 0 && RaceCanvas.netMode) {
      if (seat != 0 && !RaceCanvas.netMode) {
        int j = speed;

        updateCruise();
        if (speed > j) {
          if (speed > maxSpeed) {
            speed = maxSpeed;
          }
        } else if (speed < 1536) {
          speed = 1536;
        } else {
          cornerSpeed = maxCornerSpeed;
          if (passState == 1 && lane != nextLane && brakeZone != 0) {
            cornerSpeed = (short) (maxCornerSpeed * 2 / 3);
          }

          if (speed < cornerSpeed && blockedFor == 0 && brakeZone != 0) {
            speed = j;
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
      slowBy((byte) 9, (short) 1536);
    }

    updateVelocity();

  }

  private void updateGhostSpeed() {
    if (spinState == 1) {
      slowByGhost((byte) 0, (short) 0);
    } else {
      int i = ghostSpeed;
      updateGhostCruise();
      if (ghostSpeed > i) {
        if (ghostSpeed > maxSpeed) {
          ghostSpeed = maxSpeed;
        }
      } else {
        if (ghostSpeed < 1536) {
          ghostSpeed = 1536;
        } else {
          if (ghostSpeed < ghostCornerSpeed && ghostBrakeZone != 0) {
            ghostSpeed = i;
          }
        }
      }
      updateGhostVelocity();
    }
  }

  private void updateCruise() {
    if (brakeZone == 1 && speed >= 1536) {
      if (brakeLevel == 0) {
        brakeLevel = (byte) ((5 * (speed - 1536)) / (maxSpeed - 1536));
      }
      byte byte0 = brakeLevel;
      if (passState == 2) {
        byte0 = (byte) ((byte0 * 5) / 6);
      }
      slowBy(byte0, (short) 1536);
      brakeLevel = (byte) (brakeLevel + 1);
      if (brakeLevel > 9) {
        brakeLevel = 9;
      }
    } else if (raceTimer != 0 || speed > maxSpeed) {
      slowBy((byte) 0, (short) 2304);
    } else {
      brakeLevel = 0;
      short word1 = 0;
      if (speed < maxSpeed) {
        word1 = ACCELERATION[((speed - 1536) * 9) / (maxSpeed - 1536)];
        if (rubberBand == 1) {
          word1 = (short) (41 - place);
        } else if (rubberBand == 2 && RaceCanvas.subMode == 0) {
          word1 = (short) (word1 - 3 * (place + 1));
        }
        if (steerKey == 54 || steerKey == 52) {
          word1 = (short) ((word1 * 8) / 10);
        }

      }
      if (blockedFor != 0) {
        word1 = (short) -BRAKE_TABLE[blockedFor];
      }

      speed += (word1 * 12) / 8;
    }
  }

  private void updateGhostCruise() {
    if (remoteKey == 53 || remoteKey == 55 || remoteKey == 57) {
      if (ghostSpeed >= 1536) {
        if (ghostBrakeLevel == 0) {
          ghostBrakeLevel = (byte) ((5 * (ghostSpeed - 1536)) / (maxSpeed - 1536));
        }

        slowByGhost(ghostBrakeLevel, (short) 1536);
        ghostBrakeLevel = (byte) (ghostBrakeLevel + 1);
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
    short word0 = 0;
    if (ghostSpeed < maxSpeed) {
      word0 = ACCELERATION[((ghostSpeed - 1536) * 9) / (maxSpeed - 1536)];

      if (ghostSteerKey == 54 || ghostSteerKey == 52)
        word0 = (short) ((word0 * 8) / 10);
    }

    ghostSpeed += (word0 * 12) / 8;
  }

  private void updatePlayerSpeed() {
    if ((RaceCanvas.pendingKey == 53 || RaceCanvas.pendingKey == 55 ||
        RaceCanvas.pendingKey == 57) &&
        speed >= 1536) {

      if (brakeLevel == 0) {
        brakeLevel = (byte) ((5 * (speed - 1536)) / (maxSpeed - 1536));
      }

      slowBy(brakeLevel, (short) 1536);
      brakeLevel = (byte) (brakeLevel + 1);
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
      short word1 = ACCELERATION[((speed - 1536) * 9) / (maxSpeed - 1536)];
      if (cupMode == 0)
        word1 = (short) (word1 * 8 / 7);
      // Accelerating less while steering
      if (RaceCanvas.pendingKey == 54 || RaceCanvas.pendingKey == 52) {
        word1 = (short) (word1 * 8 / 10);
      }

      speed += (word1 * 12) / 8;
    }
  }

  private void slowBy(byte byte0, short word0) {
    speed -= (BRAKE_TABLE[byte0] * 12) / 8;
    if (speed < word0) {
      speed = word0;
    }

  }

  private void slowByGhost(byte byte0, short word0) {
    ghostSpeed -= (BRAKE_TABLE[byte0] * 12) / 8;
    if (ghostSpeed < word0) {
      ghostSpeed = word0;
    }

  }

  private void updateProgress() {
    int a = sqrt(((xPos >> 16) - RaceCanvas.trackXs[segment * 4] * 12 / 8) *
        ((xPos >> 16) - RaceCanvas.trackXs[segment * 4] * 12 / 8) +
        ((yPos >> 16) - RaceCanvas.trackXs[segment * 4 + 1] * 12 / 8) *
            ((yPos >> 16) - RaceCanvas.trackXs[segment * 4 + 1] * 12 / 8));

    int total = a + sqrt(((xPos >> 16) - RaceCanvas.trackXs[(segment + 1) * 4] * 12 / 8) *
        ((xPos >> 16) - RaceCanvas.trackXs[(segment + 1) * 4] * 12 / 8) +
        ((yPos >> 16) - RaceCanvas.trackXs[(segment + 1) * 4 + 1] * 12 / 8) *
            ((yPos >> 16) - RaceCanvas.trackXs[(segment + 1) * 4 + 1] * 12 / 8));

    if (total != 0) {
      progress = (a * 100) / total;
    }
    byte step = (byte) ((progress * 20) / 100);
    fraction = step;
    computeTrackPoint(step, segment, segmentPos);
    int i1 = pointX;
    int j1 = pointY;
    if (spinStarted == 1) {
      restartX = i1;
      restartY = j1;
      restartSeg = segment;
      restartSegPos = segmentPos;
      restartFraction = fraction;
    }
    byte byte0 = (byte) (step + 1);
    short word0 = segment;
    short word1 = segmentPos;

    if (byte0 == 20) {
      byte0 = 0;
      word0++;
      word1 += 2;
    }
    computeTrackPoint(byte0, word0, word1);

    int k1 = pointX;
    int l1 = pointY;
    deltaX = k1 - i1;
    deltaY = j1 - l1;

    int i = sqrt(((j1 - l1) * (j1 - l1) +
        (k1 - i1) * (k1 - i1)) <<
        14);
    if (i == 0) {
      i = 1;
    }
    int j = ((j1 - l1) << 14) / i;
    int k = ((k1 - i1) << 14) / i;
    lanePos[1] = (j * (xPos >> 16) + k * (yPos >> 16) + (-j1 * k - i1 * j) >> 7) + laneOffset;
    lanePos[0] = lanePos[1] + 24;
    lanePos[2] = lanePos[1] - 24;
    int n = lanePos[lane];

    if (curveDir == 2) {
      n = -n;
    }
    onRight = 1;
    if (n < 0) {
      onRight = 0;
    }
  }

  private synchronized void updateGhostProgress() {
    int a = sqrt(((ghostX >> 16) - RaceCanvas.trackXs[ghostSeg * 4] * 12 / 8) *
        ((ghostX >> 16) - RaceCanvas.trackXs[ghostSeg * 4] * 12 / 8) +
        ((ghostY >> 16) - RaceCanvas.trackXs[ghostSeg * 4 + 1] * 12 / 8) *
            ((ghostY >> 16) - RaceCanvas.trackXs[ghostSeg * 4 + 1] * 12 / 8));
    int total = a + sqrt(((ghostX >> 16) - RaceCanvas.trackXs[(ghostSeg + 1) * 4] * 12 / 8) *
        ((ghostX >> 16) - RaceCanvas.trackXs[(ghostSeg + 1) * 4] * 12 / 8) +
        ((ghostY >> 16) - RaceCanvas.trackXs[(ghostSeg + 1) * 4 + 1] * 12 / 8) *
            ((ghostY >> 16) - RaceCanvas.trackXs[(ghostSeg + 1) * 4 + 1] * 12 / 8));

    if (total != 0) {
      ghostProgress = (a * 100) / total;

    }

    byte step = (byte) ((ghostProgress * 20) / 100);
    ghostFraction = step;
    computeTrackPoint(step, ghostSeg, ghostSegmentPos);

    int k = pointX;
    int l = pointY;
    byte byte0 = (byte) (step + 1);
    short word0 = ghostSeg;
    short word1 = ghostSegmentPos;

    if (byte0 == 20) {
      byte0 = 0;
      word0 = (short) (word0 + 1);
      word1 = (short) (word1 + 2);
    }
    computeTrackPoint(byte0, word0, word1);

    int i1 = pointX;
    int j1 = pointY;
    ghostStepX = i1 - k;
    ghostStepY = l - j1;

    int i = sqrt(((l - j1) * (l - j1) +
        (i1 - k) * (i1 - k)) <<
        14);
    if (i == 0) {
      i = 1;
    }
    int j = ((l - j1) << 14) / i;
    int k1 = ((i1 - k) << 14) / i;
    ghostLanes[1] = j * (ghostX >> 16) + k1 * (ghostY >> 16) + (-l * k1 - k * j) >> 7;
    ghostLanes[0] = ghostLanes[1] + 24;
    ghostLanes[2] = ghostLanes[1] - 24;
    int m = ghostLanes[ghostLane];
    if (ghostCurveDir == 2) {
      m = -m;
    }

    ghostOnRight = 1;
    if (m < 0) {
      ghostOnRight = 0;
    }
  }

  private void updateLane() {
    overtakeState = 0;
    laneOffset = 0;
    if (RaceCanvas.netMode) {
      lane = nextLane;
      if (targetLane != nextLane && firstPhase == 0) {
        targetLane = lane;
      }

    } else {
      byte byte1 = lane;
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
                lane = byte1;
                break;
              }
            }
          }

          int j = lanePos[lane];
          if (j < 0) {
            j = -j;
          }
          if (j < 6) {
            targetLane = lane;
          }
        }
      } else {
        if (rubberBand == 1) {
          overtakeState = 3;
        }
        targetLane = lane;
      }
      laneOffset = (byte) (laneOffset * 12 / 8);
    }
  }

  private void updateGhostLane() {
    ghostLane = ghostNextLane;
    if (ghostTargetLane != ghostNextLane && firstPhase == 0) {
      ghostTargetLane = ghostLane;
    }
  }

  private void updateSteering() {

    if (seat == 0 && raceTimer == 0) {
      steerKey = RaceCanvas.pendingKey;
    }

    byte steerTarget = headingFor(deltaX, deltaY);
    if (spinStarted == 1) {
      restartAngle = steerTarget;
      spinStarted = 0;
    }
    int absLane = lanePos[lane];
    if (absLane < 0) {
      absLane = -absLane;
    }
    byte drift = (byte) (1 + (absLane * 5) / 108);

    if (onRight == 0) {
      if (curveDir == 1) {
        byte wrapped = this.wrapDiff(steerTarget, drift);
        chooseSteer(forwardGap(angle, wrapped), 54, 57, (byte) 4, absLane);
      } else {
        byte sum = this.wrapSum(steerTarget, drift);
        chooseSteer(angleDiff(angle, sum), 52, 55, (byte) 4, absLane);
      }
    } else {
      if (curveDir == 1) {
        byte sum = this.wrapSum(steerTarget, drift);
        chooseSteer(forwardGap(angle, sum), 54, 57, (byte) 3, absLane);
      } else {
        byte wrapped = this.wrapDiff(steerTarget, drift);
        chooseSteer(angleDiff(angle, wrapped), 52, 55, (byte) 3, absLane);
      }
    }

    // Average of the last four steering steps
    avgSteerStep = 0;
    int u = 0;
    for (u = 0; u < 3; u++) {
      this.steerHistory[u] = this.steerHistory[u + 1];
      avgSteerStep += this.steerHistory[u];
    }
    this.steerHistory[u] = this.steerStep;
    avgSteerStep += this.steerStep;

    avgSteerStep /= 4;

  }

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
        chooseGhostSteer(forwardGap(ghostAngle, wrapped), 54, 57, (byte) 4, absLane);
      } else {
        byte sum = wrapSum(steerTarget, drift);
        chooseGhostSteer(angleDiff(ghostAngle, sum), 52, 55, (byte) 4, absLane);
      }
    } else {
      if (ghostCurveDir == 1) {
        byte sum = wrapSum(steerTarget, drift);
        chooseGhostSteer(forwardGap(ghostAngle, sum), 54, 57, (byte) 3, absLane);
      } else {
        byte wrapped = wrapDiff(steerTarget, drift);
        chooseGhostSteer(angleDiff(ghostAngle, wrapped), 52, 55, (byte) 3, absLane);
      }
    }
  }

  private void chooseSteer(byte byte0, int i, int j, byte byte1, int diffIdx) {
    if (seat == 0 && raceTimer == 0) {
      if (curveDir == 0) {
        if (steerKey == i || steerKey == j) {
          RaceCanvas.keyHoldTicks++;
        }
        if (RaceCanvas.keyHoldTicks > 8) {
          RaceCanvas.keyHoldTicks = 8;
        }
        steerStep = levelTable[5][RaceCanvas.keyHoldTicks];
      } else if (steerKey != i && steerKey != j) {
        if (isNegativeGap(byte0)) {
          steerStep = levelTable[1][levelIndex];
        } else {
          steerStep = levelTable[0][levelIndex];
        }
      } else {
        if (isNegativeGap(byte0)) {
          byte1 = 0;
        } else if (passState == 2 || passState == 1) {
          byte1 = 4;
        }
        steerStep = levelTable[byte1][levelIndex];
        if (passState == 2 && RaceCanvas.cars[passOther].overtakeState != 0) {
          overtakeState = (byte) (3 - RaceCanvas.cars[passOther].overtakeState - 1);
        }
        if (overtakeState != 0) {
          steerStep += steerStep * overtakeState * 40 / 100;
        }
      }
    } else if (curveDir == 0) {
      levelIndex = (byte) ((diffIdx * 5) / 108);
      if (levelIndex > 8) {
        levelIndex = 8;
      }
      steerStep = levelTable[6][levelIndex];
      steerKey = 52;

      byte diff = angleDiff(angle, straightHeading);
      if (lanePos[lane] < 0) {
        steerKey = 54;
        diff = forwardGap(angle, straightHeading);
      }
      if (isNegativeGap(diff) && levelIndex >= 3) {
        steerStep = 0;
      }
      if ((levelIndex <= 2 && diffIdx < 6) || firstPhase == 1) {
        steerStep = 0;
        steerKey = 0;
        fineAngle = (short) (straightHeading * 10);
      }
    } else {
      if (isNegativeGap(byte0)) {
        steerKey = 54;
        if (steerKey == i) {
          steerKey = 52;
        }
        byte1 = 2;
      } else {
        steerKey = (byte) i;
        if (passState == 2 || passState == 1) {
          byte1 = 4;
        }
      }
      steerStep = levelTable[byte1][levelIndex];
      if (passState == 2 && RaceCanvas.cars[passOther].overtakeState != 0) {
        overtakeState = (byte) (3 - RaceCanvas.cars[passOther].overtakeState - 1);
      }
      if (overtakeState != 0) {
        steerStep += steerStep * overtakeState * 40 / 100;
      }
    }
  }

  private void chooseGhostSteer(byte byte0, int i, int j, byte byte1, int diffIdx) {
    if (ghostCurveDir == 0) {
      levelIndex = (byte) ((diffIdx * 5) / 108);

      if (levelIndex > 8) {
        levelIndex = 8;
      }
      ghostSteerStep = levelTable[6][levelIndex];
      ghostSteerKey = 52;

      byte diff = angleDiff(ghostAngle, ghostStraightHeading);
      if (ghostLanes[ghostLane] < 0) {
        ghostSteerKey = 54;
        diff = forwardGap(ghostAngle, ghostStraightHeading);
      }
      if (isNegativeGap(diff) && levelIndex >= 3) {
        ghostSteerStep = 0;
      }

      if ((levelIndex <= 2 && diffIdx < 6) ||
          firstPhase == 1) {
        ghostSteerStep = 0;
        ghostSteerKey = 0;
        ghostFineAngle = (short) (ghostStraightHeading * 10);
      }

    } else {
      if (isNegativeGap(byte0)) {
        ghostSteerKey = 54;
        if (ghostSteerKey == i) {
          ghostSteerKey = 52;
        }
        byte1 = 2;
      } else {
        ghostSteerKey = (byte) i;
      }
      ghostSteerStep = levelTable[byte1][levelIndex];
    }
  }

  private boolean isNegativeGap(byte byte0) {
    if (byte0 > 16) {
      levelIndex = (byte) (32 - byte0);
      if (levelIndex > 8) {
        levelIndex = 8;
      }
      return true;
    }
    levelIndex = byte0;
    if (levelIndex > 8) {
      levelIndex = 8;
    }
    return false;
  }

  private byte forwardGap(byte byte0, byte byte1) {
    if (byte1 <= byte0) {
      return (byte) (byte0 - byte1);
    } else {
      return (byte) (32 - (byte1 - byte0));
    }
  }

  private byte wrapDiff(byte byte0, byte byte1) {
    return (byte) ((byte) (byte0 - byte1) & (byte) 31);
  }

  private byte wrapSum(byte byte0, byte byte1) {
    return (byte) ((byte) (byte0 + byte1) & (byte) 31);
  }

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
    if (sensorBest == 1 || sensorBest == 2) {
      stuckTimer = (byte) (stuckTimer + 1);
    } else {
      stuckTimer = 0;
    }
  }

  private byte sensorValue(short word0, short word1) {
    int i = word0 % 96 / 12;
    int j = word1 % 96 / 12 * 8;
    int k = RaceCanvas.trackTiles[word1 / 96 * 16 + word0 / 96];
    if (k < 0) {
      k += 256;
    }
    short word2 = RaceCanvas.blockData[k * 8 * 8 + j + i];
    return (byte) (word2 & 0x1f);
  }

  private void chooseTarget() {
    sensorIndex = 0;
    if (seat != 0 && RaceCanvas.netMode || seat != 0 && RaceCanvas.subMode != 0 || rubberBand != 0) {
      return;
    }

    int maxLevel = 2;
    if (steerKey == 54 || steerKey == 57) {
      maxLevel = 1;
    }

    wallCheck: {
      // Tile types 3..18 are walls the car bounces off
      if (sensorBest >= 3 && sensorBest < 19) {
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
            byte a = (byte) (angle - targetAngle);
            if (a < 0) {
              a = (byte) -a;
            }
            if (a >= 16) {
              a = (byte) (-((byte) (a - 32)));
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
              RaceCanvas.vibrate2(500);
            }

            updateVelocity();
            break wallCheck;
          }
        } while (findSensor(sensorIndex));
        return;
      }

      if (sensorBest == 2 && passState != 1) {
        if (stuckTimer > 6 && spinState == 0) {
          stuckTimer = 0;
          startSpin((byte) maxLevel);
        }
      } else if (sensorBest == 1 && spinState == 0) {
        startSpin((byte) maxLevel);
      }
    }

    if (curveDir != 0 && spinState == 0 && graceTimer == 0 &&
        speed >= maxSpeed && avgSteerStep > steerLimit && steerKey != 0 && spinArmed != 0) {
      startSpin((byte) maxLevel);
      spinArmed = 0;
    }
  }

  private void startSpin(byte maxLevel) {
    stateTimer = 0;
    spinState = 1;
    phaseTimer = 0;
    spinStarted = 1;
    turnDir = maxLevel;
    spinRate = (byte) ((2 * (speed - 1536)) / (maxSpeed - 1536));
  }

  private boolean findSensor(byte byte0) {
    int i;
    for (i = byte0; i < 4; i++) {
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

  private boolean canTurn() {
    byte byte0 = angle;
    if (angle >= 4 && angle < 21) {
      targetAngle = ANGLE_B[sensorBest - 3];
    } else {
      targetAngle = ANGLE_A[sensorBest - 3];
    }
    if (byte0 < targetAngle) {
      byte0 += 32;
    }
    if ((byte) (byte0 - targetAngle) < 16) {
      return true;
    } else {
      return false;
    }
  }

  private void updateTimers() {
    if (graceTimer != 0) {
      graceTimer--;
    }
    if (seat == 0 && sensorBest == 19 && speed != 0) {
      RaceCanvas.vibrate2(10);
    }

    if (spinState == 1) {
      if (phaseTimer != 0) {
        phaseTimer = (byte) (phaseTimer - 1);
        if (phaseTimer <= 0 && phaseTimer > -40) {
          // Respawn only once no other car is near the restart point
          for (byte byte0 = 0; byte0 < carCount; byte0++) {
            if (byte0 == seat) {
              continue;
            }
            if ((restartX - (RaceCanvas.cars[byte0].xPos >> 16)) *
                (restartX - (RaceCanvas.cars[byte0].xPos >> 16)) +
                (restartY - (RaceCanvas.cars[byte0].yPos >> 16)) *
                    (restartY -
                        (RaceCanvas.cars[byte0].yPos >> 16)) < 2916) {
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
          heading = wrapDiff(heading, (byte) ((spinRate + 1)));
        } else {
          heading = wrapSum(heading, (byte) ((spinRate + 1)));
        }
        stateTimer = (byte) (stateTimer + 1);
        if (stateTimer == 42 || speed == 0) {
          if (!RaceCanvas.netMode || seat == 0) {
            phaseTimer = 10;
          }
        }
      }
    }
  }

  private void animateSparks() {
    int i4 = 0;
    int l3 = 4;
    if (speed > 0 && (sensorBest == 2 || sensorBest == 1) &&
        (seat == 0 || RaceCanvas.mode != 2 ||
            RaceCanvas.subMode == 0)) {
      i4 = 2;
    } else {
      if (smokeFlag == 1) {
        smokeFlag = 0;
        if (seat == 0 || RaceCanvas.subMode == 0) {
          i4 = 1;
          l3 = 6;
        }
      }
    }
    if (i4 != 0) {
      for (int j3 = 0; j3 < 2; j3++) {
        byte byte0 = 0;
        do {
          if (byte0 >= 4) {
            break;
          }
          if ((sparks[byte0][0] & 0x8000) == 0) {
            sparks[byte0][0] = (RaceCanvas.randomUpTo(1) != 0) ? (short) -32766 : (short) -32768;
            if (i4 == 1) {
              sparks[byte0][0] = (short) (sparks[byte0][0] | 0x4000);
            }
            if (j3 == 0) {
              sparks[byte0][1] = (short) (((xPos >> 16) - 12 +
                  (SPARK_OFFSET_A[heading * 2] *
                      12) /
                      8) -
                  l3);

              sparks[byte0][2] = (short) (((yPos >> 16) - 12 +
                  (SPARK_OFFSET_A[heading * 2 + 1] *
                      12) /
                      8) -
                  l3);
            } else {

              sparks[byte0][1] = (short) (((xPos >> 16) - 12 +
                  (SPARK_OFFSET_B[heading * 2] *
                      12) /
                      8) -
                  l3);

              sparks[byte0][2] = (short) (((yPos >> 16) - 12 +
                  (SPARK_OFFSET_B[heading * 2 + 1] *
                      12) /
                      8) -
                  l3);

            }
            sparks[byte0][3] = (short) ((pixelDx * 2) / 3);
            sparks[byte0][4] = (short) ((pixelDy * 2) / 3);
            sparks[byte0][1] += (short) ((pixelDx * 2) / 3);
            sparks[byte0][2] += (short) ((pixelDy * 2) / 3);
            break;
          }
          byte0++;
        } while (true);
      }

    }
  }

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

  private void updateScreenFlags() {
    drawX = screenX - 16 + 16;
    drawY = screenY - 16 + 62;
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

  private void updateLapTimer() {
    if ((RaceCanvas.subMode == 0 || RaceCanvas.cars[0].lap != 0) && finished == 0) {
      lapTime += 305;
    }
  }

  private void advance() {
    xPos += dx;
    yPos += dy;
    if (segCos * (xPos >> 16) + segSin * (6144 - (yPos >> 16)) + segOffset >> 14 >= 0) {
      segment++;
      segmentPos += 2;
      if (segment == RaceCanvas.trackCount - 1) {
        segment = 0;
        segmentPos = 0;
        if (seat == 0) {
          RaceCanvas.lastCameraX += 1536 * GameData.moveDeltas[RaceCanvas.currentTrack * 4];
          RaceCanvas.lastCameraY += 3072 * GameData.moveDeltas[RaceCanvas.currentTrack * 4 + 1];
        }
        xPos += 100663296 * GameData.moveDeltas[RaceCanvas.currentTrack * 4];
        yPos += 201326592 * GameData.moveDeltas[RaceCanvas.currentTrack * 4 + 1];
        if (finished == 0 && lapCounted == 0) {
          lapCounted = 1;
          lap++;
          if (lap != 1) {
            if (seat == 0 || !RaceCanvas.netMode) {
              totalTime += lapTime;
            }
            if (lapTime < bestLapTime) {
              bestLapTime = lapTime;
            }
            if (seat == 0) {
              lastLapTime = lapTime;
              RaceCanvas.pendingCounter = 15;
              if ((difficulty == 0 && lap > 3 || difficulty == 1 && lap > 5) && RaceCanvas.mode != 1) {
                tyreGrip--;
              }
            }
            if (lap == RaceCanvas.gearMode + 1) {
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

  private void advanceGhost() {
    ghostX += ghostDx;
    ghostY += ghostDy;
    if (ghostSegCos * (ghostX >> 16) + ghostSegSin * (6144 - (ghostY >> 16)) + ghostSegOffset >> 14 >= 0) {
      ghostSeg++;
      ghostSegmentPos += 2;
      if (ghostSeg == RaceCanvas.trackCount - 1) {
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
      int ratio = (y << 11) / sqrt(x * x + y * y << 8);
      int degrees = RaceCanvas.tableBytes[ratio];
      if (xPositive != 0) {
        if (yPositive == 0) {
          degrees = 360 - degrees;
        }
      } else if (yPositive == 0) {
        degrees += 180;
      } else {
        degrees = 180 - degrees;
      }
      result = (byte) ((byte) (((degrees << 14) / 1440 + 64 >> 7) + 12) & 0x1f);
    }
    return result;
  }

  private void placeSegment(short word0, boolean flag) {
    short word1 = (short) (word0 * 4);
    short word2 = (short) (RaceCanvas.trackXs[word1] * 12 / 8);
    short word3 = (short) (6144 - RaceCanvas.trackXs[word1 + 1] * 12 / 8);
    if (word0 == RaceCanvas.trackCount - 1) {
      word1 = 0;
    }
    if (flag) {
      ghostSegCos = RaceCanvas.tableShorts[((RaceCanvas.trackXs[word1 + 2] >>
          8) &
          0xff) *
          2];
      ghostSegSin = RaceCanvas.tableShorts[((RaceCanvas.trackXs[word1 + 2] >>
          8) &
          0xff) *
          2 +
          1];
      ghostSegOffset = -(word3 * segSin) - word2 * segCos;
    } else {
      segCos = RaceCanvas.tableShorts[((RaceCanvas.trackXs[word1 + 2] >>
          8) &
          0xff) *
          2];
      segSin = RaceCanvas.tableShorts[((RaceCanvas.trackXs[word1 + 2] >>
          8) &
          0xff) *
          2 +
          1];
      segOffset = -(word3 * segSin) - word2 * segCos;
    }
  }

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
      if (steerKey != 54 && (seat != 0 || RaceCanvas.pendingKey != 57)) {
        if (steerKey == 52 || seat == 0 && RaceCanvas.pendingKey == 55) {
          increaseFineAngle((short) steerStep);
        }
      } else {
        decreaseFineAngle((short) steerStep);
      }
      updateHeading();
    }
  }

  private void applyGhostSteering() {
    if (ghostSpeed != 0 && spinState == 0) {
      if (ghostSteerKey != 54 && ghostSteerKey != 57) {
        if (ghostSteerKey == 52 || ghostSteerKey == 55) {
          increaseGhostAngle((short) ghostSteerStep);
        }
      } else {
        decreaseGhostAngle((short) ghostSteerStep);
      }
      updateGhostHeading();
    }
  }

  private void decreaseFineAngle(short amount) {
    fineAngle -= amount;
    if (fineAngle < 0) {
      fineAngle += 320;
    }
  }

  private void increaseFineAngle(short amount) {
    fineAngle += amount;
    if (fineAngle >= 320) {
      fineAngle -= 320;
    }
  }

  private void decreaseGhostAngle(short amount) {
    ghostFineAngle -= amount;
    if (ghostFineAngle < 0) {
      ghostFineAngle += 320;
    }
  }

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
      if (seat == 0 && steerKey != 54 && steerKey != 57 && steerKey != 52 && steerKey != 55) {
        angle = this.straightHeading;
        steerStep = 0;
        fineAngle = (short) (angle * 10);
      }
      heading = shown;
    }
    updateVelocity();
  }

  private void updateGhostHeading() {
    ghostAngle = (byte) ((ghostFineAngle + 5) / 10);
    ghostAngle &= 0x1f;
    updateGhostVelocity();
  }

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
