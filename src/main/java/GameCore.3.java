import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

class GameCore extends FullCanvas implements Runnable {

    public static int flags;
    public static GameScreen gameState;
    public static int randomValue;
    
    private static int mode;
    
    public static int skipScreens;
    private static byte[] keyData;
    private static boolean bonusActive;
    private static byte[] actionTable;
    
    private static int[] dialogOffsets = {216, 232, 56, 68};
    private static int bufferCount;
    private static int boost;
    
    private static int[] playerState;
    
    // Unit state arrays per side
    private static int[][] boardA;
    
    public static int[][] cars;
    public static int[][][] cardTables;
    
    private static int controlMode;
    private static boolean active2;
    public static byte difficulty;
    private static boolean alert;
    private static boolean canAttackSpecial;
    
    private static int abilityMask;
    private static int idleTimer;
    private static int focusUnit;
    private static int charCode;
    private static int counter;
    private static int cycleTimer;
    private static int activeSide;
    private static int side;
    private static int turnMode;
    private static int turnDifficulty;
    public static int cursorSpeed;
    public static int level;
    private static boolean captureFlag;
    private static boolean aimLeft;
    private static boolean aimRight;
    private static boolean checkFlag;
    private static boolean optionFlag;
    
    // Sine table; index + 64 gives the cosine
    private static int[] sinTable;
    
    
    /**
     * Apply action to entity.
     */
    private static void applyAction(int[] unit, int[] car, int distX, int distY, int direction) {
        if (unit[32] == 4) return;
        
        int originalCategory = unit[10];
        if (car[0] == 0 && (direction == 20 || direction == 21)) {
            direction = 12;
        }
        if (direction == -1) {
            direction = 4;
        }
        
        int subIdx = direction * 4;
        int levelIdx_ = unit[12];
        
        unit[10] = direction;
        unit[17] = actionTable[subIdx + 0] & 0xFF;
        unit[16] = actionTable[subIdx + 1];
        unit[11] = actionTable[subIdx + 2];
        unit[22] = 0;
        unit[8] = 0;
        
        int actionFlags = actionTable[subIdx + 3];
        if (direction == 16) {
            actionFlags |= 32;
        }
        
        // Flag 1, 2, 4, 8, 16, 32, 64
        if ((actionFlags & 1) != 0) steerTowards(unit, distX, distY, levelIdx_);
        if ((actionFlags & 2) != 0) { abilityMask &= ~unit[7]; }
        if ((actionFlags & 4) != 0) car[5]++;
        if ((actionFlags & 8) != 0) {
            if (unit[0] < 3145728) unit[25] = 8; else unit[25] = 24;
        }
        if ((actionFlags & 16) != 0) {
            if (unit[18] == 0) unit[25] = 16; else unit[25] = 0;
        }
        if ((actionFlags & 32) != 0) {
            // The shift rounds toward negative infinity. Level 0 gives 18 - 4 = 14, level 1 gives
            // 18, and level 2 gives 18 - (-5) = 23.
            GameScreen gS = gameState; unit[22] = 18 - ((1 - GameScreen.level) * 18 >> 2);
            if (direction == 33 && difficulty == 1) {
                // Adds the level term back, so on difficulty 1 this action always ends at 18.
                int current = unit[22]; GameScreen gS2 = gameState;
                unit[22] = current + ((1 - GameScreen.level) * 18 >> 2);
            }
        }
        if ((actionFlags & 64) != 0) unit[21] = cycleTimer;
        
        // Direction-specific
        if (direction == 4) {
            int dx = playerState[0] - unit[0] >> 16;
            int dy = playerState[1] - unit[1] >> 16;
            int facing;
            if (dx * dx + dy * dy < 9) {
                if (unit[18] == 0) facing = 4; else facing = 0;
            } else {
                // Rounds a 256-step angle to the nearest of eight 32-step sectors; for example, 40
                // + 16 = 56, which masks to 32 and gives octant 1.
                int octant = (lookupAngle(dx, dy) + 16 & 0xE0) >> 5;
                if (octant > 2 && octant <= 6) facing = 4; else facing = 0;
            }
            // unit[25] holds octant * 4 (0..28), the same scale steerTowards writes. unit[25] << 3
            // turns it back into a 256-step angle.
            unit[25] = facing << 2;
            abilityMask &= ~unit[7];
            
        } else if (direction == 1) {
            steerTowards(unit, car[9 + levelIdx_ * 2 + 0], car[9 + levelIdx_ * 2 + 1], car[0]);
            
        } else if (direction == 18) {
            steerTowards(unit, playerState[0], playerState[1], car[0]);
            
        } else if (direction == 9) {
            unit[21] = 9;
            
        } else if (direction == 10) {
            unit[21] = 0; unit[30] = 0; unit[6] = 10000; unit[27] = -1; unit[26] = -1; unit[28] = -1; unit[14] = 1; cursorSpeed = 7; aimLeft = false; level = 7; checkFlag = false; aimRight = false; captureFlag = false; alert = false; canAttackSpecial = false;
            if (car[0] == 0) {
                if (originalCategory == 4 || originalCategory == 9 || originalCategory == 12) {
                    unit[17] = 30; abilityMask &= ~unit[7]; flags &= ~16;
                }
            } else {
                unit[31] = 0; unit[4] = unit[24] * (unit[34] & 0xFF) << 9;
                abilityMask |= unit[7];
            }
            unit[25] = (lookupAngle(unit[3], unit[4]) + 16 & 0xE0) >> 5 << 2;
            playerState[17] = sinTable[unit[25] << 3] * 3;
            playerState[18] = sinTable[(unit[25] << 3) + 64 & 0xFF] * 3;
            
        } else if (direction == 12) {
            if (car[0] == 0) {
                unit[6] = 10000;
                if ((abilityMask & unit[7]) == 0) {
                    flags &= ~16; unit[17] = 30; unit[3] = 0; unit[4] = 0;
                    if (unit[18] == 0) unit[25] = 16; else unit[25] = 0;
                }
            } else {
                // car[0] is the side index, so XOR with 1 selects the other side's unit. It must
                // be 0 or 1.
                int[] opponent = boardA[car[0] ^ 1]; int targetX;
                int targetY;
                // When the opponent's bit is set in abilityMask, it is moving, so the target leads
                // it by 16 times its velocity.
                if ((abilityMask & opponent[7]) != 0) { targetX = opponent[0] + (opponent[3] << 4); targetY = opponent[1] + (opponent[4] << 4); }
                else { targetX = opponent[0]; targetY = opponent[1]; }
                unit[20] = opponent[25]; steerTowards(unit, targetX, targetY, car[0]);
            }
        } else if (direction == 39 || direction == 40) {
            { int original = unit[34]; unit[34] = (unit[34] & 0xFF) << 1; unit[35] = 32768 / unit[34]; steerTowards(unit, distX, distY, unit[12]); unit[34] = original; unit[35] = 32768 / (original & 0xFF); }
            
        } else if (direction == 20 || direction == 21 || direction == 45) {
            { int targetX, targetY;
                if (direction == 20 || direction == 45) {
                    if (playerState[11] == 0) { targetX = playerState[0] + (playerState[3] << 2); targetY = playerState[1] + (playerState[4] << 2); }
                    else { targetX = playerState[0]; targetY = playerState[1]; }
                } else {
                    int[] opponent = boardA[car[0] ^ 1];
                    if ((abilityMask & opponent[7]) != 0) { targetX = opponent[0] + (opponent[3] << 4); targetY = opponent[1] + (opponent[4] << 4); }
                    else { targetX = opponent[0]; targetY = opponent[1]; }
                }
                steerTowards(unit, targetX, targetY, car[0]); unit[6] = 100; unit[20] = 40000; unit[21] = 8;
            }
        } else if (direction == 33) {
            abilityMask |= unit[7];
            { int angle = unit[25] << 3;
            unit[3] = sinTable[angle] * (unit[34] & 0xFF) * 3 / 2 >> 8;
            unit[4] = sinTable[angle + 64 & 0xFF] * (unit[34] & 0xFF) * 3 / 2 >> 8; }
            unit[6] = 13;
            if (difficulty == 1) {
                unit[3] = unit[3] * 3 / 2; unit[4] = unit[4] * 3 / 2;
            }
        } else if (direction == 15) {
            playerState[11] = 1; playerState[0] = unit[0]; playerState[1] = unit[1]; playerState[2] = 204800; unit[14] = 1;
        } else if (direction == 44) {
            { int original = unit[34]; unit[34] = (unit[34] & 0xFF) * 3 >> 1; unit[35] = unit[35] = 32768 / unit[34]; steerTowards(unit, distX, distY, unit[12]); unit[34] = original; unit[35] = unit[35] = 32768 / (original & 0xFF); }
        } else if (direction == 5) {
            // Keep the target inside the vertical bounds
            if (unit[12] == 0 && (distY < 0 || distY >= 10485760)) {
                if (distY < 0) steerTowards(unit, distX, 100, levelIdx_);
                else steerTowards(unit, distX, 10420224, levelIdx_);
            }
        }
    }
    
    /**
     * Set entity position.
     */
    private static void setPosition(int[] unit, int x, int y) {
        unit[0] = x; unit[1] = y;
    }
    
    /**
     * Steer a standard entity toward dest coordinates
     */
    private static void steerTowards(int[] unit, int targetX, int targetY, int cfgIdx) {
        if (unit[32] <= 4) {
            // Positions are 16.16, so the differences are whole units. Squaring them stays far
            // below int overflow.
            int dx = targetX - unit[0] >> 16;
            int dy = targetY - unit[1] >> 16;
            int dist = isqrt(dx * dx + dy * dy);
            int angle = lookupAngle(dx, dy);
            // unit[35] is 32768 / speed byte, so unit[6] = dist * 128 / speed. With dist 40 and
            // speed 64, that gives 80.
            unit[6] = dist * unit[35] >> 8;
            unit[3] = sinTable[angle] * (unit[34] & 0xFF) >> 7;
            unit[4] = sinTable[angle + 64 & 0xFF] * (unit[34] & 0xFF) >> 7;
            // Random 0, 4, 8 or 12.
            unit[8] = (nextRandom() & 3) << 2;
            unit[25] = (angle + 16 & 0xE0) >> 3;
            abilityMask |= unit[7];
        }
    }
    
    /**
     * Steer toward target only if the new direction is close to the current one
     */
    private static void turnTowards(int[] unit, int targetX, int targetY, int cfgIdx) {
        // Unlike steerTowards, this does not check unit[32], does not set unit[8] and does not
        // touch abilityMask.
        int dx = targetX - unit[0] >> 16;
        int dy = targetY - unit[1] >> 16;
        int dist = isqrt(dx * dx + dy * dy);
        int angle = lookupAngle(dx, dy);
        // Check direction hasn't changed too much
        int snapDir = (angle + 16 & 0xE0) >> 3;
        int savedDir = unit[25];
        int diff = snapDir - savedDir & 0x1F;
        if (diff < -8 || diff > 8) return;
        unit[6] = dist * unit[35] >> 8;
        unit[3] = sinTable[angle] * (unit[34] & 0xFF) >> 7;
        unit[4] = sinTable[angle + 64 & 0xFF] * (unit[34] & 0xFF) >> 7;
        unit[25] = (angle + 16 & 0xE0) >> 3;
    }
    
    /**
     * Set player movement velocity
     */
    private static void startMove(int[] unit, int angle, int speed, boolean resetPos) {
        // Velocity is sine times speed >> 7. Any angle beyond 0..255 must already be wrapped by
        // the caller.
        playerState[3] = sinTable[angle] * speed >> 7;
        playerState[4] = sinTable[angle + 64 & 0xFF] * speed >> 7;
        playerState[5] = 0;
        idleTimer = 5;
        focusUnit = unit[7];
        unit[14] = 0;
        active2 = true;
        playerState[11] = 0;
        resetFlags();
    }
    
    /**
     * Plan the next move of the given unit: pass or run.
     */
    private static boolean planMove(int[] unit, int side, int jitterRange, boolean resetPos) {
        int savedCursor = cursorSpeed;
        int angle = 0;
        cursorSpeed = 7;
        aimLeft = false;
        boolean isSprinter = false;
        // 786432 is bits 18 and 19 of mode. Either bit selects a pass instead of a run.
        boolean usePass = (mode & 786432) != 0;
        
        // Determine play style
        if (!usePass && !resetPos) {
            // Side 1 rolls for sprinting only 20 times in 64, and only a cursor above 35
            // qualifies.
            if (side != 1 || (nextRandom() & 63) < 20) isSprinter = savedCursor > 35;
        }
        
        int dx = 0, dy = 0;
        int dist = 0;
        boolean outOfBounds = false;
        
        if (usePass) {
            // Pass
            int baseAngle = 0;
            if (!bonusActive) baseAngle = 128 * (1 - unit[18]);
            
            // A buffer of 1..54 grows by half, so 10 becomes 15. Outside that range it stays as it
            // is.
            if (bufferCount > 0 && bufferCount < 55) bufferCount = bufferCount * 3 >> 1;
            if (playerState[1] >> 16 < 80) angle = baseAngle - bufferCount & 0xFF;
            else angle = baseAngle + bufferCount & 0xFF;
        } else {
            // Run with ball
            dx = 48 - (unit[0] >> 16);
            if (dx > 0) dx += jitterRange; else dx -= jitterRange;
            if (unit[18] == 0) dy = -(unit[1] >> 16); else dy = 160 - (unit[1] >> 16);
            dist = isqrt(dy * dy + dx * dx);
            if (dy < -100 || dy > 100) outOfBounds = true;
            angle = lookupAngle(dx, dy);
            // Don't turn sharply unless allowed or out of bounds
            int diff = angle - (unit[25] << 3);
            if (diff < 0) diff = -diff;
            if (diff > 128) diff = 256 - diff;
            if ((!resetPos && diff > 64) || outOfBounds) angle = unit[25] << 3;
        }
        
        if (outOfBounds) savedCursor = 0;
        else { GameScreen gS = gameState; GameScreen.scores[2 + side]++; }
        
        // The high speed byte is scaled by cursor/70 in 16.16. A byte of 170 with cursor 35 gives
        // 32768, so 170 * 32768 >> 15 = 170, plus 1 gives 171.
        if (usePass) startMove(unit, angle, ((unit[34] >> 16 & 0xFF) * ((savedCursor << 16) / 70) >> 15) + 1, true);
        else if (outOfBounds) startMove(unit, angle, (unit[34] >> 16 & 0xFF) >> 1, true);
        else startMove(unit, angle, unit[34] >> 16 & 0xFF, true);
        
        if (playerState[2] < 131072) playerState[5] = 69632;
        if (resetPos) { playerState[2] = 458752; playerState[0] = unit[0]; playerState[1] = unit[1]; }
        
        if (usePass) {
            if (boost != 0) playerState[5] = 40960 + boost * 54016 / 30 + (savedCursor << 8);
            else playerState[5] = savedCursor << 8;
            if ((nextRandom() & 255) > 180 && savedCursor > 52) playerState[5] += 8192 + savedCursor << 3;
        } else {
            if (isSprinter || outOfBounds) {
                // (dist << 14) / (dist << 2) is 4096 for any nonzero dist, so this is 116736. The
                // out-of-bounds case raises it to 175104.
                int speedFactor = ((dist << 14) / (dist << 6 >> 4) + 768) * 12288 >> 9;
                if (outOfBounds) speedFactor = speedFactor * 3 >> 1;
                playerState[5] = speedFactor + (speedFactor >> 4);
            }
        }
        playerState[12] = 0;
        return true;
    }
    
    /**
     * Attack a target with a run
     */
    private static boolean attackTarget(int[] unit, int side, int[] target) {
        int angleBase_ = unit[0]; int angle = unit[1];
        int angleDiff = target[0]; int candidateAngle = target[1];
        int dist = (playerState[1] >> 16) - 80;
        // 6400 is 80 squared. playerState[1] must lie within 80 units of 80 for the root to be
        // real; at exactly 80 the intercept is 80 >> 2 = 20.
        int intercept = isqrt(6400 - dist * dist) >> 2;
        int baseAngle = unit[18] == 0 ? 0 : 160;
        int goalAngle = lookupAngle(48 - (target[0] >> 16), baseAngle - (target[1] >> 16));
        int offsetX = intercept * sinTable[goalAngle];
        int offsetY = intercept * sinTable[goalAngle + 64 & 0xFF];
        int interceptAngle = lookupAngle(offsetX + angleDiff - angleBase_ >> 16, offsetY + candidateAngle - angle >> 16);
        int bestDir = sinTable[interceptAngle & 0xFF];
        int bestDist = sinTable[interceptAngle + 64 & 0xFF];
        int projection = (angleDiff - angleBase_ + offsetX >> 16) * bestDir + (candidateAngle - angle + offsetY >> 16) * bestDist;
        applyAction(target, cars[side], bestDir * ((projection >> 16) + 2) + angleBase_,
                    bestDist * ((projection >> 16) + 2) + angle, 44);
        int originalSpeed = target[6];
        if (originalSpeed < 5) originalSpeed = 5;
        target[21] = 50;
        int scaledSpeedInt = 0;
        scaledSpeedInt = projection / (originalSpeed << 16) * 8 + 15;
        scaledSpeedInt &= 255;
        scaledSpeedInt += (projection >> 1) * (projection >> (8 + 9)) * 3 >> 1 >> (8 + 8);
        
        // The cap is applied before the floor, so the result is never below 150 even when 7/4 of
        // the speed byte is lower. That makes the move speed at least 187.
        int maxSpeed = (unit[34] >> 16 & 0xFF) * 7 >> 2;
        if (scaledSpeedInt > maxSpeed) scaledSpeedInt = maxSpeed;
        if (scaledSpeedInt < 150) scaledSpeedInt = 150;
        startMove(unit, interceptAngle, scaledSpeedInt * 5 / 4, false);
        playerState[12] = 1;
        return true;
    }
    
    /**
     * Move toward a unit of the given side.
     *
     * @param side      side index
     * @param speed     movement speed, or negative to derive it from the distance
     * @param entityIdx unit index within the side
     */
    private static void moveUnit(int[] unit, int side, int speed, int entityIdx) {
        // A negative speed marks a jump: its speed comes from distance and it always gets a launch
        // value.
        boolean isJumper;
        int angle;
        isJumper = speed < 0;
        int moveSpeed = isJumper ? 0 : 3 * speed >> 1;
        
        int savedCursor = cursorSpeed;
        level = 7;
        alert = false;
        aimRight = false;
        checkFlag = false;
        if (controlMode == 1) charCode = -1;
        int[] car = cardTables[side][entityIdx];
        int dyOffset = isJumper ? 0 : (car[18] * 2 << 16);
        int dx = car[0] - playerState[0] >> 16;
        int dy = car[1] + dyOffset - playerState[1] >> 16;
        angle = lookupAngle(dx, dy);
        int distSq = dx * dx + dy * dy;
        int launch = 0;
        if (distSq > 400 || isJumper) {
            int dist = isqrt(distSq);
            if (isJumper) {
                moveSpeed = dist << 6 >> 4;
                if (moveSpeed < 4) moveSpeed = 4;
                // The jump speed is dist * 4, clamped to 4..100, so dist 10 gives 40.
                if (moveSpeed > 100) moveSpeed = 100;
            }
            // A non-jump speed of 0 divides by zero once the target is farther than 20 units.
            int travel = (dist << 14) / moveSpeed;
            // The extra 768 and the doubling are applied after travel has used the undoubled
            // speed.
            if (isJumper) { travel += 768; moveSpeed <<= 1; }
            launch = travel * 12288 >> 9;
        }
        
        // Set movement job
        startMove(unit, angle, moveSpeed, false);
        playerState[5] = launch;
        
        // Must run before the jump override, since action 9 writes unit[21] and clears unit[22].
        applyAction(car, cars[side], 0, 0, 9);
        if (isJumper) { car[21] = 72; car[22] = 72; }
        playerState[12] = 1;
    }
    
    /**
     * Load a team's unit stats from roster data.
     *
     * @param roster    roster data
     * @param teamIndex team entry in the roster
     * @param order     unit order within the team, or null for the default order
     * @param rosterIdx side index (0 or 1)
     * @param weaker    adjust side 1 relative to side 0
     */
    public static void loadUnitStats(byte[] roster, int teamIndex, byte[] order, int rosterIdx, boolean weaker) {
        // Each team record is 360 bytes, starting at byte 42. Team 2 starts at 762, and its units
        // at 792, 22 bytes each.
        int playerIndex = 42 + teamIndex * 360;
        cars[rosterIdx][1] = roster[playerIndex + 16] & 255;
        cars[rosterIdx][2] = roster[playerIndex + 17] & 255;
        
        keyData[rosterIdx * 4 + 0] = (byte) (roster[playerIndex + 18]&255);
        keyData[rosterIdx * 4 + 1] = (byte) (roster[playerIndex + 19]&255);
        keyData[rosterIdx * 4 + 2] = (byte) (roster[playerIndex + 20]&255);
        keyData[rosterIdx * 4 + 3] = (byte) (roster[playerIndex + 21]&255);
        
        int scale = 0;
        if (rosterIdx == 0) {
            GameScreen gS = gameState; scale = (GameScreen.level - 1) * 12;
            GameScreen gS2 = gameState; if ((GameScreen.level ) == 2) scale += 8;
            GameScreen gS3 = gameState; if (GameScreen.mode == 5) {
                GameScreen gS4 = gameState; scale += GameScreen.balance;
            } else { GameScreen gS5 = gameState; if (GameScreen.mode == 3) {
                GameScreen gS6 = gameState; scale += GameScreen.balance;
            } }
        } else {
            // Adjust teamB strength relative to teamA
            if (weaker) {
                // Reads cars[x][8], which beginTurn sets to 0. The result is clamped to 0..10.
                int diff = cars[1][8] - cars[0][8];
                cars[1][2] += diff;
                if (cars[1][2] < 0) cars[1][2] = 0;
                if (cars[1][2] > 10) cars[1][2] = 10;
            }
            scale = 0;
            GameScreen gS = gameState; if (GameScreen.mode ==5) {
                GameScreen gS2 = gameState; scale = -GameScreen.balance;
            } else { GameScreen gS3 = gameState; if (GameScreen.mode == 3) {
                GameScreen gS4 = gameState; scale = -GameScreen.balance;
            } }
        }
        if (rosterIdx == 0) {
            // At level 0 side 0 gets (0 - 1) * 12 doubled, so scale is -24. That raises its hp and
            // speed limit.
            if ((GameScreen.level ) == 0) scale <<= 1;
        }
        if (difficulty == 1) {
            scale += 4;
        }
        playerIndex += 30;
        for (int i = 0; i < 11; i++) {
            int[] eX = cardTables[rosterIdx][i];
            int li;
            if (order == null) li = i;
            else li = order[i];
            
            int entryIdx = playerIndex + li * 22;
            
            if (rosterIdx == 0) { GameScreen gS = gameState; eX[32] = GameScreen.cellBuf[li]; }
            eX[36] = li;
            
            GameScreen gS = gameState; System.arraycopy(roster, entryIdx, GameScreen.paletteTable[11 * rosterIdx + i], 0, 16);
            
            int basePos = i == 0 ? 100 : 128;
            
            // Global slot 0..21 into paletteTable, 11 per side. eX[36] keeps the roster slot.
            eX[33] = 11 * rosterIdx + i;
            
            // Unpack stats
            int hp = 170 - scale + ((roster[entryIdx + 18] & 15) << 7) / 10;
            int hpLimit = ((roster[entryIdx + 18] >> 4) & 15);
            int spd = 64 + (((roster[entryIdx + 20] >> 4) & 15) << 7) / 10;
            // Addition binds before the shift, so the whole sum is halved. basePos 128, scale 0
            // and nibble 15 give 176 >> 1 = 88.
            int spdLimit = basePos - scale + ((roster[entryIdx + 19] & 15) << 5) / 10 >> 1;
            if (rosterIdx == 1) { GameScreen gS2 = gameState; if (GameScreen.cheatActive[1]) spdLimit = 1; }
            if (rosterIdx == 1 && i > 0) { GameScreen gS3 = gameState; if (GameScreen.mode == 0) spdLimit = 25; }
            // Computed before spdLimit is capped, so it uses the uncapped value. spdLimit must be
            // nonzero.
            eX[35] = 32768 / spdLimit;
            
            if (hpLimit > 254) hpLimit = 254;
            if (hp > 254) hp = 254;
            if (spd > 254) spd = 254;
            if (spdLimit > 254) spdLimit = 254;
            
            // Packed as hpLimit, hp, spd, spdLimit from the high byte down. Other code reads the
            // speed from the low byte and the hp from byte 2.
            eX[34] = (hpLimit << 24) | (hp << 16) | (spd << 8) | spdLimit;
        }
    }
    
    /**
     * Reset the turn state.
     *
     * @param turnModeValue       new turn mode
     * @param attackCard          attacking team entry
     * @param defenseCard         defending team entry
     * @param turnDifficultyValue new turn difficulty
     */
    public static void beginTurn(int turnModeValue, int attackCard, int defenseCard, int turnDifficultyValue) {
        turnMode = turnModeValue;
        side = 0;
        activeSide = 0;
        turnDifficulty = turnDifficultyValue;
        bonusActive = false;
        GameScreen gS1 = gameState; int attackIdx = 24 + GameScreen.levelBytes[19] * 6 + attackCard * (30 + 22 * GameScreen.levelBytes[18]);
        GameScreen gS2 = gameState; int defenseIdx = 24 + GameScreen.levelBytes[19] * 6 + defenseCard * (30 + 22 * GameScreen.levelBytes[18]);
        
        // loadUnitStats compares these values when weakening side 1.
        cars[0][8] = 0;
        cars[1][8] = 0;
        
    }
    
    /**
     * Copy the chosen palette into the image data and create the image.
     */
    public static Image loadImage(byte[] imageData, byte[] palettes, int length, int paletteIndex) {
        Object result = null;
        // Palette header: destination offset in imageData at bytes 0-1, palette size at bytes 4-5,
        // both little-endian. Palettes follow from byte 8.
        int paletteSize = ((palettes[4] & 255) | ((palettes[5] & 255) << 8));
        // Overwrites imageData in place, so each call replaces the palette left by the previous
        // one.
        System.arraycopy(palettes, 8 + paletteSize * paletteIndex, imageData,
            (palettes[0] & 255) | ((palettes[1] & 255) << 8), paletteSize);
        return Image.createImage(imageData, 0, length);
    }
    
    public static void resetUnit(int to) {
        cars[2][1] = to;
        cars[2][6] = 0;
        layoutPlayers(cars[2], 0, false, true);
    }
    

    
    private static void loadResources() {
        try {
            unloadResources(skipScreens != 3 && skipScreens != 8);
            GameScreen gS = gameState;
            GameScreen.levelData = readResource("/menu.bin", 12340);
            GameScreen gS2 = gameState; GameScreen.idleUpdate();
            GameScreen gS3 = gameState; GameScreen.frameImage = Image.createImage("/bg_b.png");
            GameScreen gS4 = gameState; GameScreen.icons = new Image[7];
            GameScreen gS5 = gameState; GameScreen.icons[0] = Image.createImage("/ml.png");
            // References are cleared before System.gc so the old data can be reclaimed before the
            // new arrays are read.
            GameScreen gS6 = gameState; GameScreen.dataTable = null;
            GameScreen gS7 = gameState; GameScreen.fontImages = null;
            System.gc();
            GameScreen gS8 = gameState; GameScreen.fontImages = new Image[4];
            GameScreen gS9 = gameState; GameScreen.fontSheetBytes = readResource("/menu_font.png", 352);
            GameScreen gS10 = gameState; GameScreen.fontPaletteBytes = readResource("/menu_fontpal.bin", 60);
            GameScreen gS11 = gameState; GameScreen.fontImages[1] = loadImage(GameScreen.fontSheetBytes, GameScreen.fontPaletteBytes, 352, 1);
            System.gc();
            GameScreen gS14 = gameState; GameScreen.dataTable = readResource("/menu_font.bin", 664);
        } catch (Exception exception) {

        }
    }
}
