import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCore extends FullCanvas implements Runnable {
   public static int flags;
   public static GameScreen gameState;
   public static int randomSeed;
   public static SoundManager logic;
   public static boolean processing = false;
   private static int timer;
   private static int state;
   private static int idleTicks;
   public static int mode2;
   public static int lives;
   public static int combo;
   private static int kickState;
   private static int savedIndex;
   public static byte[] frameBuffer;
   public static byte ballDir;
   private static int hitCount;
   private static boolean bonusActive;
   private static int chosenVariant = -1;
   private static int turn;
   public static int keyCode;
   private static int[] boxCoords = {216, 232, 56, 68};
   private static int bufferCount;
   private static int boost;
   private static int[] ballSize = {10, 10};
   private static byte[] nameBuffer = new byte[10];
   private static int[] playerState;
   private static byte difficulty2;
   private static int[][] boardA;
   public static int[][] cars;
   public static int[][][] cardTables;
   private static byte[][] boardTypes;
   private static int[][] unitLinks;
   private static int[] unitSlots;
   private static byte[] dometerScorePos;
   private static int[] unitTargets;
   private static byte[] boardPlayersY64;
   private static int side;
   private static boolean active2;
   private static int commandPos;
   private static byte ignoreCollisionFlag;
   private static int aiLevel;
   private static int abilityMask;
   private static int idleTimer;
   private static int focusUnit;
   private static int charCode;
   private static int cameraY;
   private static int camX;
   private static int lastMoveType;
   private static int maxScoreAtt;
   private static int unit11Index;
   private static boolean drawing;
   private static boolean atEdge;
   private static boolean flashing;
   private static int aggression;
   private static int counter;
   private static int actorTag;
   private static int lastAction;
   private static int activeIdx;
   private static int elapsedBase;
   private static int elapsedOffset;
   public static int timeScale;
   private static int direction;
   private static int lapNumber;
   private static int lastPhase;
   private static int activeSide;
   private static int tempDelay;
   public static boolean isDirty;
   public static boolean isReady;
   private static int lastSlot;
   private static int wobbleFlag;
   private static int[] sinTable;
   private static int nearMode;
   private static int nearCount;
   private static int[] byteStat = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
   private static int[] byteIndex = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
   private static int forFlag;

   public static void setMode(int s) {
      flags = 0;
      mode2 = s;
      int i;
      int j;
      int k;
      switch(s) {
      case 0:
         timer = (int)System.currentTimeMillis();
         state = 0;
         return;
      case 1:
         loadResources();
      // Case 1 falls through to here after loading resources, so both modes pick a new ballDir.
      case 4:
         do {
            // ballDir is 0..10; 0 is rolled again unless GameScreen.mode is 3.
            ballDir = (byte)(Math.abs(nextRandom()) % 11);
         } while(ballDir == 0 && GameScreen.mode != 3);

         idleTicks = 20;
         processing = false;
         return;
      case 2:
      default:
         return;
      case 3:
         if (lastPhase == 4) {
            gameState.setMode(26, 0);
         } else {
            gameState.setMode(25, 0);
         }

         return;
      case 5:
      case 9:
         tempDelay = 68;
         if (isDirty) {
            abilityMask = 0;

            for(i = 0; i < 19; ++i) {
               playerState[i] = 0;
            }

            // The ball starts at the field centre, (48, 80) px in 16.16.
            playerState[0] = 3145728;
            playerState[1] = 5242880;
            elapsedBase = 0;
            side = lapNumber ^ activeSide;
            i = side ^ 1;
            j = 0;
            initPiece(cars[0], 0, i);
            initPiece(cars[1], 1, i ^ 1);
            applyMove(cars[0], j, true);
            applyMove(cars[1], j, true);
            atEdge = true;
            flashing = true;
            if (s == 9) {
               timer = 0;
               turn = 0;

               for(k = 0; k < 10; ++k) {
                  nameBuffer[k] = -1;
               }

               ballSize[0] = ballSize[1] = 10;
               bonusActive = true;
               chosenVariant = -1;
               state = 2048;
               forFlag = -50;
            } else {
               keyCode = 1;
               state = 2;
               drawing = false;
            }

            cameraY = 1073741824;
            camX = 0;
            charCode = -1;
            idleTimer = 1000;
            focusUnit = -1;
            lastSlot = -1;
            wobbleFlag = 0;
            commandPos = 0;
            ignoreCollisionFlag = 0;
            aiLevel = 1;
            aggression = 0;

            for(k = 0; k < 11; ++k) {
               unitLinks[0][k] = -1;
               unitLinks[1][k] = -1;
               unitTargets[k] = -1;
               unitSlots[k] = -1;
            }

            for(k = 0; k < 8; ++k) {
               dometerScorePos[k] = 0;
            }

            for(k = 0; k < 32; ++k) {
               boardPlayersY64[k] = 0;
            }

            for(k = 0; k < 384; ++k) {
               boardTypes[0][k] = 0;
               boardTypes[1][k] = 0;
            }

            isDirty = false;
            isReady = true;
         } else {
            refreshPiece(cars[0], 0);
            refreshPiece(cars[1], 1);
         }

         // Sets the offset so that now - elapsedOffset equals elapsedBase * timeScale, and elapsed
         // time carries on from elapsedBase.
         elapsedOffset = (int)System.currentTimeMillis() - elapsedBase * timeScale;
         return;
      case 6:
         combo = 6;
         lives = 8;
         if (lapNumber == 1) {
            ++direction;
         }

         // Switches between laps 0 and 1; direction advances only when leaving lap 1. isDirty
         // makes the next mode 5 or 9 do the full reset.
         lapNumber ^= 1;
         isDirty = true;
         setMode(1);
         return;
      case 7:
      case 8:
         if (s == 7) {
            // k is 0 when the active player is the first player, so frameBuffer gets the active
            // player's score, then the opponent's, each cut to a byte.
            k = GameScreen.activePlayer == GameScreen.firstPlayer ? 0 : 1;
            frameBuffer[0] = (byte)gameState.scores[k];
            frameBuffer[1] = (byte)gameState.scores[k ^ 1];
            lives = 2;
            combo = 7;
            setMode(1);
         } else {
            gameState.setMode(24, 0);
            // Replaces the mode2 value 8 set at the top.
            mode2 = 2;
         }

         return;
      }
   }

   private static void attemptMove(int moveType) {
      counter = 0;
      clearPending();
      resetFlags();
      int i = playerState[0] - 3145728;
      boolean flag;
      // Positions are 16.16 fixed point. A point counts only when moveType isn't 1, the ball is
      // within -7..+8 px of centre x 48 (3145728 = 48<<16) and its height is under 5 px (327680).
      if (moveType != 1 && i > -458752 && i < 524288 && playerState[2] < 327680) {
         awardPoint(moveType);
         flag = true;
      } else {
         lastMoveType = moveType;
         // Saves x, y and height into slots 6..8 so resolveChoice can put the ball back.
         System.arraycopy(playerState, 0, playerState, 6, 3);
         timer = 30;
         state = 32;
         applyMove(cars[0], 4, false);
         applyMove(cars[1], 4, false);
         flag = false;
         if (!bonusActive) {
            logic.playSfx(0, false);
         }
      }

      if (bonusActive) {
         chosenVariant = -1;
         // Turns 1..10 use slots 0..9; later turns alternate slots 8 and 9 by parity, e.g. turn 11
         // uses 8 and turn 12 uses 9. Only the first result for a slot is kept.
         int j = turn > 10 ? 8 + (turn - 1 & 1) : turn - 1;
         if (nameBuffer[j] == -1) {
            nameBuffer[j] = (byte)(flag ? 1 : 0);
            logic.playSfx(0, false);
         }
      }

   }

   private static void awardPoint(int moveType) {
      int i = side;
      if (difficulty2 == 0) {
         i ^= 1;
      }

      int j;
      if (moveType == 2) {
         playerState[1] -= 147456;
         j = 1;
      } else {
         // 147456 is 2.25 px in 16.16; moveType 2 moves the ball up, any other value moves it
         // down.
         playerState[1] += 147456;
         j = 0;
      }

      j ^= cars[0][6];
      side = j;
      playerState[5] = playerState[4] = playerState[3] = 0;
      logic.playSfx(0, false);
      ++gameState.scores[j ^ 1];
      if (i != j) {
         // scores[4 + n] is counted only when i != j; scores[2 + n] holds the highest value it has
         // reached.
         ++gameState.scores[4 + (j ^ 1)];
         if (gameState.scores[4 + (j ^ 1)] > gameState.scores[2 + (j ^ 1)]) {
            ++gameState.scores[2 + (j ^ 1)];
         }
      }

      ++cars[j ^ 1][8];
      activeIdx = lastAction;
      int k;
      if (bonusActive) {
         chosenVariant = -1;
         timer = 36;
         state = 2048;
      } else {
         tempDelay = 68;
         if (i == j) {
            state = 128;
            k = 4;
            timer = 36;
         } else {
            state = 64;
            k = 3;
            timer = 54;
         }

         applyMove(cars[j ^ 1], k, false);
         applyMove(cars[j], 4, false);
      }

   }

   private static void resolveChoice(int moveType) {
      playerState[5] = playerState[4] = playerState[3] = 0;
      if (!bonusActive) {
         // Restores the position saved by attemptMove.
         System.arraycopy(playerState, 6, playerState, 0, 3);
      }

      int i = side;

      int k;
      if (moveType == 1) {
         if (bonusActive) {
            chosenVariant = -1;
            timer = 18;
            state = 2048;
         } else {
            side = i ^ 1;
            applyMove(cars[0], 7, false);
            applyMove(cars[1], 7, false);
            state = 16384;
            // Height is capped at 3 px (196608) when the saved height was above that.
            if (playerState[8] > 196608) {
               playerState[2] = 196608;
            }
         }
      } else {
         int j;
         if (moveType == 2) {
            j = 1;
         } else {
            j = 0;
         }
         j ^= cars[0][6];
         side = j;
         k = (playerState[0] >> 16) - 48;
         int startX;
         int startY;
         int cellX;
         int cellY;
         if (j == i) {
            logic.playSfx(0, false);
            side ^= 1;
            if (k < 0) {
               startX = 0;
            } else {
               startX = 95;
            }

            startY = 159;
            cellX = 12;
            cellY = 28;
         } else {
            cellX = 12;
            cellY = 16;
            startX = 48;
            startY = 153;
         }

         if (moveType == 2) {
            // Mirrors for the other end: startY 159 becomes 1 and cellY 28 becomes 4, or 153
            // becomes 7 and 16 stays 16.
            startY = 160 - startY;
            cellY = 32 - cellY;
         }

         if (bonusActive) {
            chosenVariant = -1;
            timer = 18;
            state = 2048;
         } else {
            playerState[0] = startX << 16;
            playerState[1] = startY << 16;
            playerState[2] = 0;
            playerState[9] = cellX;
            playerState[10] = cellY;
            if (j == i) {
               ++gameState.scores[6 + (j ^ 1)];
               applyMove(cars[0], 9, false);
               applyMove(cars[1], 9, false);
               state = 65536;
            } else {
               applyMove(cars[0], 8, false);
               applyMove(cars[1], 8, false);
               state = 32768;
            }
         }
      }

   }

   private static void steerUnits(int team) {
      int leftX;
      int rightX;
      // Posts sit at x 42 and 54 (centre 48 ±6); the post nearer the ball comes first.
      if (playerState[0] < 3145728) {
         leftX = 42;
         rightX = 54;
      } else {
         leftX = 54;
         rightX = 42;
      }

      int dy;
      if (cars[team][6] == 0) {
         dy = 160 - (playerState[1] >> 16);
      } else {
         dy = playerState[1] >> 16;
      }

      int dx1 = leftX - (playerState[0] >> 16);
      int dx2 = rightX - (playerState[0] >> 16);
      int dist1 = dx1 * dx1 + dy * dy;
      int dist2 = dx2 * dx2 + dy * dy;
      // Only when the ball is more than 10 px from the line and within 64 px (4096 = 64²) of both
      // posts.
      if (dy > 10 && dist1 < 4096 && dist2 < 4096) {
         int len1 = isqrt(dist1);
         int len2 = isqrt(dist2);
         if (len1 > 0 && len2 > 0) {
            if (cars[team][6] == 1) {
               dy = -dy;
            }

            // Directions to each post are scaled to 10 px. The wall starts 10 px from the ball
            // toward the first post and steps 3 px (in 16.16) toward the second.
            int unitX1 = dx1 * 10 / len1;
            int unitY1 = dy * 10 / len1;
            int unitX2 = dx2 * 10 / len2;
            int unitY2 = dy * 10 / len2;
            int spanX = unitX2 - unitX1;
            int spanY = unitY2 - unitY1;
            int spanLen = isqrt(spanX * spanX + spanY * spanY);
            if (spanLen > 0) {
               int stepX = (spanX * 3 << 16) / spanLen;
               int stepY = (spanY * 3 << 16) / spanLen;
               int posX = (unitX1 << 16) + playerState[0];
               int posY = (unitY1 << 16) + playerState[1];

               // place the four wall units along the line between both posts
               for(int n = 0; n < 4; ++n) {
                  applyAction(cardTables[team][n + 7], cars[team], posX, posY, 35);
                  posX += stepX;
                  posY += stepY;
               }

            }
         }
      }
   }

   private static void adjustTarget(int[] trackRecord, int ability) {
      int x = trackRecord[0];
      int y = trackRecord[1];
      int step = 64;
      if (ability == 1) {
         // With ability 1, target y is kept at 30 px or more in the top half and at 130 px or less
         // in the bottom half (16.16 values).
         if (playerState[1] >> 16 < 80) {
            int minY = 1966080;
            if (y < minY) {
               y = minY;
            }
         } else {
            int maxY = 8519680;
            if (y > maxY) {
               y = maxY;
            }
         }
      } else {
         // The rotation direction flips with the ball's quadrant around the centre (48, 80).
         if (playerState[0] >> 16 > 48) {
            step = -step;
         }

         if (playerState[1] >> 16 > 80) {
            step = -step;
         }
      }

      // Subtraction binds before >>, so dx and dy are whole-pixel offsets; 576 is 24².
      int dx = x - playerState[0] >> 16;
      int dy = y - playerState[1] >> 16;
      if (dx * dx + dy * dy < 576) {
         int angle = lookupAngle(dx, dy);

         // rotate around the ball until the target lies inside the field
         do {
            // sinTable has 256 steps per turn; adding 64 (a quarter turn) gives the cosine.
            x = sinTable[angle] * 24 + playerState[0];
            y = sinTable[angle + 64 & 255] * 24 + playerState[1];

            // Field bounds in 16.16 are x 4..96 px and y 8..160 px. The loop ends only when a
            // tried point lies inside them.
            if (x > 262144 && x < 6291456 && y > 524288 && y < 10485760) {
               break;
            }

            angle += step;
            if (angle >= 256) {
               angle -= 256;
            }

            if (angle < 0) {
               angle += 256;
            }
         } while(true);
      }

      trackRecord[0] = x;
      trackRecord[1] = y;
   }

   private static void planAttack(int s, int[] r, int[] info) {
      resetFlags();
      ++gameState.scores[8 + (s ^ 1)];
      clearPending();
      side = s;
      int offX = (playerState[0] >> 16) - 48;
      int depth = playerState[1] >> 16;
      if (cars[s][6] == 1) {
         depth = 160 - depth;
      }

      logic.playSfx(0, false);
      playerState[2] = 0;
      playerState[5] = playerState[4] = playerState[3] = 0;
      int nextState;
      int pose;
      // Close range means within 25 px of its own line and 24 px of centre; the ball goes to (46,
      // 17), or (46, 145) for the mirrored side.
      if (depth <= 25 && offX >= -24 && offX <= 24) {
         timer = 18;
         playerState[0] = 3014656;
         if (cars[s][6] == 0) {
            playerState[1] = 1114112;
         } else {
            playerState[1] = 9502720;
         }

         playerState[6] = playerState[0];
         playerState[7] = playerState[1];
         bufferCount = 0;
         boost = 0;
         playerState[2] = 0;
         nextState = 1024;
         pose = 12;
      } else {
         nextState = 131072;
         pose = 11;
      }

      // About 200 of 256 rolls interrupt. From level 9 up, that happens only while r[32] is 0.
      int roll = nextRandom() & 255;
      int level = r[12];
      if (roll < 200 && (level < 9 || r[32] == 0)) {
         timer = 36;
         hitCount = 0;
         playerState[6] = playerState[0];
         playerState[7] = playerState[1];
         actorTag = r[33];
         ++r[32];
         // r[32] skips 3, so counts 2 and 4 lead to state 512 and the other counts to 256.
         if (r[32] == 3) {
            r[32] = 4;
         }

         // The planned state and pose are kept in kickState and savedIndex for after the
         // interruption.
         kickState = nextState;
         savedIndex = pose;
         if (r[32] != 4 && r[32] != 2) {
            nextState = 256;
            pose = 4;
         } else {
            maxScoreAtt = r[12];
            unit11Index = s ^ 1;
            nextState = 512;
            pose = 13;
         }
      }

      state = nextState;
      // Maps pixels to the cell grid: x*192/96>>3 is x/4 and (y<<8)/160>>3 is y*32/160, so the
      // centre (48, 80) gives cell (12, 16), the same cell the restarts use.
      playerState[9] = (playerState[0] >> 16) * 192 / 96 >> 3;
      playerState[10] = (playerState[1] >> 16 << 8) / 160 >> 3;
      applyMove(cars[0], pose, false);
      applyMove(cars[1], pose, false);
   }

   public static void updateVelocity(int[] trackRecord) {
      int vx = playerState[3] >> 8;
      int vy = playerState[4] >> 8;
      int angle = lookupAngle(vx, vy);
      int dirX = sinTable[angle & 255];
      int dirY = sinTable[angle + 64 & 255];
      // The old speed magnitude is kept; only the direction changes toward trackRecord. Each call
      // adds 1.0 (65536) to playerState[5].
      int speed = isqrt((vx >> 8) * (vx >> 8) + (vy >> 8) * (vy >> 8));
      int dx = trackRecord[0] - playerState[0] >> 8;
      int dy = trackRecord[1] - playerState[1] >> 8;
      int aimAngle = lookupAngle(dx, dy);
      int aimX = sinTable[aimAngle];
      int aimY = sinTable[aimAngle + 64 & 255];
      int newX = (((aimX >> 4) * (dirX >> 4) >> 8) + ((aimY >> 4) * (dirY >> 4) >> 8) >> 7) * (aimX >> 8) - dirX;
      int newY = dy * (aimY >> 8) - dirY;

      playerState[3] = newX * speed;
      playerState[4] = newY * speed;
      playerState[5] += 65536;
   }

   private static boolean decideAction(int[] actor, int op) {
      // 4 is the value planAttack stores in r[32].
      if (actor[32] == 4) {
         return true;
      } else {
         if (actor[12] == 0) {
            // playerState[14] acts as a one-shot flag: a call that finds it set clears it and
            // returns true.
            if (playerState[14] == 1) {
               playerState[14] = 0;
               return true;
            }

            int vx = playerState[3] >> 8;
            int vy = playerState[4] >> 8;
            int speedSq = vx * vx + vy * vy;
            // 17 of 256 values pass.
            if ((nextRandom() >> 8 & 255) <= 16) {
               playerState[14] = 1;
               return true;
            }

            // A fast ball (speed² over 200000 in 8.8 units) is deflected with chance 210/256.
            // Choices 0 and 1 redirect it, 2 reverses it, and 3 clears the flag and goes on to
            // possession.
            if ((nextRandom() & 255) < 210 && speedSq > 200000) {
               side = op;
               difficulty2 = 0;
               int choice = nextRandom() & 3;
               playerState[14] = 1;
               switch(choice) {
               case 0:
               case 1:
                  updateVelocity(actor);
                  break;
               case 2:
                  playerState[3] = -1 * playerState[3];
                  playerState[4] = -1 * playerState[4];
                  break;
               case 3:
                  playerState[14] = 0;
                  break;
               default:
                  break;
               }

               playerState[5] += 4096;
               if (playerState[14] == 1) {
                  return true;
               }
            }
         } else {
            playerState[14] = 0;
            if (actor[22] > 0 && actor[10] != 9) {
               return true;
            }
         }

         if (op == 1) {
            int gap = cardTables[0][0][1] - actor[1] >> 8;
            // gap is in 1/256 px, so gap*gap>>16 is in px²; under 20 means within 4 px.
            if (gap * gap >> 16 < 20) {
               actor[2] = 128;
            }
         }

         // 98304 is a height of 1.5 px.
         boolean deflect = actor[12] != 0 && actor[2] != 0 && playerState[2] > 98304;
         playerState[14] = 0;
         actorTag = actor[33];
         lastAction = actor[12];
         difficulty2 = (byte)lastAction;
         focusUnit = -1;
         side = op;
         playerState[11] = 1;
         playerState[12] = 0;
         playerState[5] = playerState[4] = playerState[3] = 0;
         actor[14] = 1;
         // Stored with side = op so that clearPending later finds this holder.
         boardA[op] = actor;
         resetFlags();
         if (op == 0 && !deflect) {
            active2 = false;
         }

         if (deflect) {
            planMove(actor, op, 4, true);
            applyAction(actor, cars[op], 0, 0, 4);
            return true;
         } else {
            playerState[2] = 0;
            int s;
            boolean command;
            if (actor[12] == 0) {
               // 1050624 is bits 2048 and 1048576; in those states the ball is put 3 px above the
               // actor.
               if ((state & 1050624) != 0) {
                  playerState[0] = actor[0];
                  playerState[1] = actor[1] - 196608;
                  if (actor[10] >= 39 && actor[10] <= 42) {
                  }
               } else {
                  s = 16;
                  if (cars[op][6] == 1) {
                     s = 32 - s;
                  }

                  playerState[9] = 12;
                  playerState[10] = s;
                  // command is false for actor[10] from 39 to 42.
                  command = actor[10] < 39 || actor[10] > 42;
                  applyMove(cars[0], 10, command);
                  applyMove(cars[1], 10, command);
                  state = 8192;
               }
            } else if (actor[16] != 1) {
               applyAction(actor, cars[op], 0, 0, 10);
            }

            return false;
         }
      }
   }

   /**
    * Releases the ball held through boardA[side]. Callers run this before they reassign side, or
    * the wrong holder would be released.
    */
   private static void clearPending() {
      if (playerState[11] == 1) {
         int i = side;
         active2 = true;
         playerState[3] = 0;
         playerState[4] = 0;
         playerState[5] = 0;
         playerState[11] = 0;
         boardA[i][14] = 0;
         idleTimer = 5;
         focusUnit = boardA[i][7];
      }

   }

   public static void drawSprite(Graphics g, Image img, byte[] port, int index, int x, int y, boolean hasFrameSize) {
      // Records are 4 bytes (clip width, height, source x, y) or 6 with an anchor offset; bytes
      // are masked to 0..255.
      int i = index * (hasFrameSize ? 4 : 6);
      if (!hasFrameSize) {
         x -= port[i + 4] & 255;
         y -= port[i + 5] & 255;
      }

      g.setClip(x, y, port[i + 0] & 255, port[i + 1] & 255);
      // 20 is TOP|LEFT. The clip is still set after return.
      g.drawImage(img, x - (port[i + 2] & 255), y - (port[i + 3] & 255), 20);
   }

   private static void drawSpriteShort(Graphics g, Image img, short[] port, int index, int x, int y, boolean hasFrameSize) {
      int i = index * (hasFrameSize ? 4 : 6);
      if (!hasFrameSize) {
         // Shorts are used without masking, so offsets may be negative.
         x -= port[i + 4];
         y -= port[i + 5];
      }

      g.setClip(x, y, port[i + 0], port[i + 1]);
      g.drawImage(img, x - port[i + 2], y - port[i + 3], 20);
   }

   private static void collectNearby() {
      nearMode = 1;
      charCode = 27;
      int count = 1;
      // Slot 0 is a sentinel that the sort leaves in place; candidates start at slot 1.
      byteStat[0] = 500;
      int cx = playerState[0] >> 16;
      // cy moves up 15 px per unit of cardTables[0][0][24].
      int cy = (playerState[1] >> 16) - 15 * cardTables[0][0][24];
      for(int n = 1; n < 11; ++n) {
         int[] unit = cardTables[0][n];
         if (unit[32] != 4 && unit[22] == 0) {
            int dist = ((unit[0] >> 16) - cx) * ((unit[0] >> 16) - cx) + ((unit[1] >> 16) - cy) * ((unit[1] >> 16) - cy);
            // Within 40 px (1600 = 40²).
            if (dist < 1600) {
               byteIndex[count] = n;
               byteStat[count] = dist;
               ++count;
            }
         }
      }

      nearCount = count;
      if (count != 1) {
         insertionSort(count, byteStat, byteIndex);
         // At most the three nearest units are kept besides slot 0.
         if (nearCount > 4) {
            nearCount = 4;
         }

      }
   }

   public static void insertionSort(int n, int[] data, int[] relatedData) {
      // Sorts entries 1..n-1 ascending by data and moves relatedData with them. Index 0 is never
      // touched, and equal keys keep their order.
      for(int i = 2; i < n; ++i) {
         int v = data[i];
         int rv = relatedData[i];

         int j;
         for(j = i - 1; j > 0; --j) {
            if (data[j] <= v) {
               break;
            }

            data[j + 1] = data[j];
            relatedData[j + 1] = relatedData[j];
         }

         data[j + 1] = v;
         relatedData[j + 1] = rv;
      }

   }

}
