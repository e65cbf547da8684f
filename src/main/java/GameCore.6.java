import com.nokia.mid.ui.FullCanvas;

/**
 * Runs the per-tick game logic. All state is static, so each process holds only one game.
 */
class GameCore extends FullCanvas implements Runnable {

    /**
     * Modes are single bits so that masks can test several at once; for example, 0x1a000 covers
     * MODE_ANNOUNCE and the 0x8000 and 0x10000 modes.
     */
    private static final int MODE_SELECT = 2048;
    private static final int MODE_TURN = 4096;
    private static final int MODE_ANNOUNCE = 8192;
    private static final int MODE_RESOLVE = 1048576;
    private static final int IDLE_TIMEOUT = 1000;
    private static final int SOUND_HIGHLIGHT = 0;
    private static final int SOUND_ACCEPT = 1;

    public static int flags;
    public static GameScreen gameScreen;
    public static int randomSeed;
    public static SoundManager logic;
    public static boolean stateFlag = false;
    private static int timer;
    private static int mode;
    public static byte[] dataBuffer;
    private static boolean bgLoaded;
    private static boolean bonusActive;
    private static int turn;
    public static int keyCode;
    private static boolean inMenu;
    private static int flashing;
    private static int gDistance;
    private static byte[] nameBuffer = new byte[10];
    private static int[] playerState;
    private static byte direction2;
    private static int cursorX;
    private static int cursorY;
    private static int[][] boardA;
    public static int[][] cars;
    public static int[][][] cardTables;
    private static byte[][] columnTable;
    private static byte[][] framesB;
    private static byte[] flagBytes;
    private static int side;
    private static boolean active2;
    private static byte[] colBuffer;
    private static byte[] dataZ;
    private static int animY;
    private static int attackIndex;
    private static int checkpoint;
    private static int teleportTarget;
    private static boolean alert;
    private static boolean canAttackSpecial;
    private static int aiLevel;
    private static int guardMask;
    private static int idleTimeout;
    private static int focusUnit;
    private static int refreshTimer;
    private static int persistTimer;
    private static int activeUnit;
    private static boolean captureFlag;
    private static boolean fireEnabled;
    private static int aggression;
    private static int counter;
    private static int cameraY;
    private static int colorIndex;
    private static int elapsedBase;
    private static int elapsedOffset;
    public static int timeScale;
    private static int timeMode;
    private static int fieldOrientation;
    public static int level;
    public static int cursorSpeed;
    private static boolean aimLeft;
    private static boolean aimRight;
    private static boolean checkFlag;
    private static boolean fireReady;
    private static boolean userThreat;
    private static int lastSlot;
    private static int amplitude;
    private static boolean chasing;
    public static boolean cdFlag;
    private static int[] sinTable;
    private static int nearCount;
    private static int nearTotal;
    private static int[] baseIndex = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int[] nearIndex = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    private static void update() {
        cursorX = playerState[0];
        cursorY = playerState[1];

        // After cases 17 and 28 this holds off a repeat redraw for 12 ticks.
        if (persistTimer > 0) {
            persistTimer--;
        }

        // This is cleared every tick; only the branches below set it again.
        activeUnit = -1;

        int i = 0;

        // case 10 sets playerState[11] to 1, so chasing turns false from the next tick.
        chasing = playerState[11] == 0;

        handleShot();

        if (mode != MODE_TURN && mode != MODE_ANNOUNCE || cdFlag) {
            // Re-anchors the clock so elapsedBase stays frozen: the later reading (now -
            // elapsedOffset) / timeScale gives back the same elapsedBase. With elapsedBase 10,
            // timeScale 1000 and now 50000, the offset is 40000, and 3000 ms into MODE_TURN the
            // clock reads 13. Both readings are cut to int the same way, so only their difference
            // counts. cdFlag forces one re-anchor even while the clock runs.
            elapsedOffset = (int) System.currentTimeMillis() - elapsedBase * timeScale;
            cdFlag = false;
        }

        if (mode >= MODE_TURN) {
            if ((mode & 0x34000) != 0) {
                // Both branches animate the same way. When flags is 0 or bgLoaded is false, the
                // step also waits for GameScreen.mode 0.
                if (flags == 0 || !bgLoaded) {
                    if (GameScreen.mode == 0) {
                        animatePieces(cardTables[0], cars[0], true);
                        animatePieces(cardTables[1], cars[1], true);
                        bgLoaded = false;
                    }
                } else {
                    animatePieces(cardTables[0], cars[0], true);
                    animatePieces(cardTables[1], cars[1], true);
                    bgLoaded = false;
                }
            }
            if ((mode & 0xc0000) != 0) {
                updateTurn();
            }

            // Because of the post-decrement, focusUnit is cleared once every IDLE_TIMEOUT + 1
            // calls.
            if (idleTimeout-- <= 0) {
                idleTimeout = IDLE_TIMEOUT;
                focusUnit = -1;
            }

            int cellX2;
            int cellY2;
            if ((mode & 0x1a000) != 0) {
                cellX2 = playerState[9];
                cellY2 = playerState[10];
            } else {
                // Scene position -> tile column and row
                cellX2 = (playerState[0] >> 16) * 192 / 96 >> 3;
                // Positions are 16.16 fixed point. X pixels 0..95 map to columns 0..23 (x 48 gives
                // 48*192/96 = 96, and 96 >> 3 = 12). Y pixels 0..159 map to rows 0..31 (y 80 gives
                // 80*256/160 = 128, and 128 >> 3 = 16).
                cellY2 = (playerState[1] >> 16 << 8) / 160 >> 3;
            }

            int tLevel = 0;
            if (cellX2 < 0) {
                cellX2 = 0;
                tLevel = 1;
            }
            if (cellX2 > 23) {
                cellX2 = 23;
                tLevel = 1;
            }
            if (cellY2 < 0) {
                cellY2 = 0;
                tLevel = 2;
            }
            if (cellY2 > 31) {
                cellY2 = 31;
                tLevel = 3;
            }
            // counter arms once the position has been inside the field during MODE_TURN. After
            // that, leaving the field calls attemptMove with 1 for a side edge, 2 for the top and
            // 3 for the bottom. A row clamp overrides a column clamp.
            if (counter == 1) {
                if (tLevel != 0) {
                    attemptMove(tLevel);
                }
            } else if (tLevel == 0 && mode == MODE_TURN) {
                counter = 1;
            }

            // Bit n of term3x3 marks heading n as blocked, merging the column and row masks.
            int term3x3 = colBuffer[cellX2] | dataZ[cellY2];
            byte[] colA = columnTable[cellX2];
            byte[] byteA = framesB[cellY2];
            // The row goes in the high byte and the column in the low byte: row 16, column 12
            // gives 4108.
            int cell = (cellY2 << 8) + cellX2;

            if ((mode & 0x7a000) == 0 && !bonusActive) {
                // Four table bytes per aiLevel: side picks the pair and s the byte within it
                // (aiLevel 3, side 1 gives bytes 14 and 15). The values are shifted into 16.16
                // fixed point.
                int p = (aiLevel << 2) + (side << 1);
                for (int s = 0; s < 2; s++) {
                    int[] unit = cardTables[s][aiLevel];
                    // unit[9] caches the last packed cell, so the action is issued only when the
                    // cell changes. No action is issued while unit[16] is nonzero.
                    if (unit[16] == 0 && unit[9] != cell) {
                        unit[9] = cell;
                        applyAction(unit, cars[s], (colA[p] & 0xff) << 16, (byteA[p] & 0xff) << 16, 5);
                    }
                    p++;
                }
                aiLevel++;
                // aiLevel walks 1..10, one level per tick, so entry 0 is skipped after the first
                // wrap.
                if (aiLevel > 10) {
                    aiLevel = 1;
                }
            }

            if ((mode & 0x123800) != 0) {
                updateAi();
            }
            refreshTimer--;
            if ((side != 0 || active2) && (mode & 0xa000) == 0 && ((flags & 0x10) != 0 || inMenu)) {
                if (refreshTimer < 0 || inMenu) {
                    collectNearby();
                }

                if (mode == MODE_TURN) {
                    setOrder(0, nearIndex[nearCount], 20);
                    nearCount++;
                    if (nearCount > nearTotal) {
                        // nearCount cycles through 1..nearTotal, so nearIndex[0] is never read
                        // here.
                        nearCount = 1;
                    }
                    flags &= ~0x10;
                }

                if (boardA[0][10] != 9 && side != 0 && !active2) {
                    flags &= ~0x10;
                }
                inMenu = false;
            }

            int angle_c = 0;
            int dir_c = -1;
            int norm = 1000;
            for (int meb = 0; meb < 2; meb++) {
                int dir = -1;
                int[] me = boardA[meb];

                switch (me[10]) {
                    case 2:
                        moveUnit(me, meb, 128, me[27]);
                        // me still refers to the previous unit, so the action code at the end of
                        // the loop goes to it, not to the new boardA entry.
                        boardA[meb] = cardTables[meb][me[27]];
                        dir = me[11];
                        if (meb == 1) {
                            refreshTimer = -1;
                            inMenu = true;
                        }
                        break;
                    case 9:
                    case 44:
                    case 45:
                        if (me[14] == 1) {
                            dir = 10;
                            me[21] = 0;
                            break;
                        }
                        if (!chasing) {
                            dir = 4;
                            me[21] = 0;
                            break;
                        }
                        // me[21] counts down. Once it goes below zero the unit gives up and
                        // playerState[12] is cleared.
                        if (--me[21] < 0) {
                            playerState[12] = 0;
                            dir = 20;
                            me[21] = 0;
                            break;
                        }
                        if (meb == 0) {
                            active2 = false;
                            activeUnit = me[12];
                            if ((flags & 0x10) != 0) {
                                me[2] = 128;
                                flags = 0;
                            }
                        }
                        break;
                    case 10:
                        playerState[11] = 1;
                        if (meb == 0) {
                            if ((flags & 0x20) != 0 && captureFlag) {
                                aimLeft = true;
                                level += 7;
                                if (level > 70) {
                                    level = 70;
                                }
                            } else if (level > 7) {
                                aimRight = true;
                            }

                            if ((flags & 0x10) != 0 && fireEnabled) {
                                checkFlag = true;
                                // Each tick with the flag adds 7, up to 70, so full power takes
                                // ten ticks. The target choice below splits at 35.
                                cursorSpeed += 7;
                                if (cursorSpeed > 70) {
                                    cursorSpeed = 70;
                                }
                            } else if (cursorSpeed > 7) {
                                fireReady = true;
                            }

                            if (!aimLeft && !checkFlag) {
                                teleportTarget = -1;
                                checkpoint = -1;
                                attackIndex = -1;
                                alert = false;
                            }
                            activeUnit = me[12];
                            steer(me, true);
                            me[30]++;
                            dir_c = me[12];
                            norm = 0;

                            if (!checkFlag && !aimLeft) {
                                int offsetX = (me[0] >> 16) - 48;
                                int rowY = me[1] >> 16;
                                if (cars[meb][6] == 1) {
                                    rowY = 160 - rowY;
                                }

                                // rowY is mirrored when cars[meb][6] is 1, so the test measures
                                // from the same end for both. A rowY of exactly 60 or 80 lands in
                                // neither zone below.
                                if (rowY < 60 && (offsetX < -30 || offsetX > 30) && me[28] != -1) {
                                    checkpoint = teleportTarget = me[28];
                                    attackIndex = -1;
                                } else {
                                    attackIndex = me[27];
                                    checkpoint = me[26];
                                }
                                if ((rowY < 60 && (offsetX >= -30 && offsetX <= 30) || rowY > 60 && rowY < 80) && attackIndex != -1 && canAttackSpecial) {
                                    alert = true;
                                }
                            }

                            if (fireReady && fireEnabled) {
                                if (attackIndex == -1 && checkpoint == -1 && teleportTarget == -1) {
                                    if (me[30] > 4) {
                                        startMove(me, me[25] << 3, 250, false);
                                        dir = 20;
                                    }
                                } else {
                                    int speed = 200;
                                    int pick = 0;

                                    // Below half power the attack target is tried first; otherwise
                                    // the checkpoint comes first.
                                    if (cursorSpeed < 35) {
                                        if (meb == 0 && alert && attackIndex != -1) {
                                            int target = attackIndex;
                                            attackTarget(me, meb, cardTables[meb][target]);
                                            boardA[meb] = cardTables[meb][target];
                                        } else {
                                            int target;
                                            if (teleportTarget != -1) {
                                                speed = -1;
                                                target = teleportTarget;
                                            } else if (attackIndex != -1) {
                                                target = attackIndex;
                                            } else {
                                                target = checkpoint;
                                            }
                                            moveUnit(me, meb, speed, target);
                                            boardA[meb] = cardTables[meb][target];
                                        }
                                    } else {
                                        int target;
                                        if (teleportTarget != -1) {
                                            speed = -1;
                                            target = teleportTarget;
                                        } else if (checkpoint != -1) {
                                            target = checkpoint;
                                        } else {
                                            target = attackIndex;
                                        }
                                        moveUnit(me, meb, speed, target);
                                        boardA[meb] = cardTables[meb][target];
                                    }
                                    dir = 4;
                                }
                                flags &= ~0x10;
                            } else if (captureFlag && aimRight) {
                                planMove(me, meb, 4, false);
                                inMenu = true;
                                dir = 20;
                                flags &= ~0x20;
                            }
                        } else {
                            if (me[21] > 0) {
                                me[21]--;
                            }
                            int st = aggression;
                            if (term3x3 != 0) {
                                st += 100;
                            }
                            int stamina = me[19];
                            if (stamina < 100) {
                                st += 100 - stamina;
                                if (st > 256) {
                                    st = 256;
                                }
                            }
                            // Example: aggression 20, a blocked cell (+100) and stamina 80 (+20)
                            // give st 140. With 5 in the top byte of me[34], norm = 256 - 140*5/10
                            // = 186. The 256 cap is applied only inside the stamina branch.
                            norm = 256 - st * (me[34] >> 24 & 0xff) / 10;

                            int pTmp;
                            if (meb == 0) {
                                // Table bytes come four per unit number. Index 0 reads byte 0 and
                                // index 1 reads byte 3.
                                pTmp = (me[12] << 2) + 0;
                            } else {
                                pTmp = (me[12] << 2) + 3;
                            }

                            // Distance from the own edge of the board
                            int dist;
                            if (me[18] == 0) {
                                dist = me[1] >> 16;
                            } else {
                                dist = 160 - (me[1] >> 16);
                            }
                            int tmp;
                            // Beyond 30 pixels the unit steers by its table column; closer in, it
                            // steers by the center at x 48.
                            if (dist > 30) {
                                // The subtraction binds tighter than >>, so this is the pixel
                                // offset of the unit from its table column value.
                                tmp = me[0] - ((colA[pTmp] & 0xff) << 16) >> 16;
                            } else {
                                tmp = (me[0] >> 16) - 48;
                            }

                            // Preferred heading (0..7)
                            int cpu;
                            if (me[18] == 0) {
                                // Within 12 pixels of the target column the unit goes straight (4
                                // when me[18] is 0, else 0). Otherwise it veers one step toward
                                // the target, mirrored for the other direction.
                                if (tmp > -13 && tmp < 13) {
                                    cpu = 4;
                                } else if (tmp < 0) {
                                    cpu = 3;
                                } else {
                                    cpu = 5;
                                }
                            } else if (tmp > -13 && tmp < 13) {
                                cpu = 0;
                            } else if (tmp < 0) {
                                cpu = 1;
                            } else {
                                cpu = 7;
                            }

                            int centerDist = (me[0] >> 16) - 48;
                            if (centerDist < 0) {
                                centerDist = -centerDist;
                            }

                            me[30]++;
                            if (me[30] > 1) {
                                dir_c = me[12];
                                if (centerDist < 24 && dist < 24 - me[31]) {
                                    if (planMove(me, meb, 4, false)) {
                                        dir = 4;
                                    }
                                } else if (me[27] != -1 && me[30] > 20) {
                                    moveUnit(me, meb, 188, me[27]);
                                    boardA[meb] = cardTables[meb][me[27]];
                                    dir = 4;
                                    refreshTimer = -1;
                                } else if (stamina < 144 && me[21] == 0) {
                                    int l = me[25] >> 2;
                                    int m;
                                    if (me[18] == 0) {
                                        m = 4;
                                    } else {
                                        m = 0;
                                    }

                                    // Current heading blocked: pick the nearest free one
                                    if (flagBytes[l] != 0 || (term3x3 & 1 << l) != 0) {
                                        int n;
                                        if (flagBytes[cpu] == 0 && (term3x3 & 1 << cpu) == 0) {
                                            n = cpu;
                                        } else if (flagBytes[m] == 0 && (term3x3 & 1 << m) == 0) {
                                            n = m;
                                        } else {
                                            int right1 = l + 1 & 7;
                                            if (flagBytes[right1] == 0 && (term3x3 & 1 << right1) == 0) {
                                                n = right1;
                                            } else {
                                                int left1 = l - 1 & 7;
                                                if (flagBytes[left1] == 0 && (term3x3 & 1 << left1) == 0) {
                                                    n = left1;
                                                } else {
                                                    int right2 = l + 2 & 7;
                                                    if (flagBytes[right2] == 0 && (term3x3 & 1 << right2) == 0) {
                                                        n = right2;
                                                    } else {
                                                        int left2 = l - 2 & 7;
                                                        if (flagBytes[left2] == 0 && (term3x3 & 1 << left2) == 0) {
                                                            n = left2;
                                                        } else {
                                                            n = l + 4 & 7;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Eight ticks must pass before the next heading change;
                                        // the count is lowered at the top of this branch.
                                        me[21] = 8;
                                        // me[25] keeps the heading times 4, and the sine index is
                                        // the heading times 32, wrapping at 256. Adding 64 is a
                                        // quarter turn, giving the cosine: heading 2 reads
                                        // sinTable[64] and sinTable[128]. The low byte of me[34]
                                        // scales the speed; 128 leaves the table value unchanged.
                                        me[25] = n << 2;
                                        int m2 = n << 5;
                                        me[3] = sinTable[m2] * (me[34] & 0xff) >> 7;
                                        me[4] = sinTable[m2 + 64 & 0xff] * (me[34] & 0xff) >> 7;
                                        playerState[17] = sinTable[m2] * 3;
                                        playerState[18] = sinTable[m2 + 64 & 0xff] * 3;
                                    }
                                } else if (me[25] >> 2 != cpu && flagBytes[cpu] == 0 && (term3x3 & 1 << cpu) == 0 && me[21] == 0) {
                                    me[21] = 8;
                                    me[25] = cpu << 2;
                                    int m = cpu << 5;
                                    me[3] = sinTable[m & 0xff] * (me[34] & 0xff) >> 7;
                                    me[4] = sinTable[m + 64 & 0xff] * (me[34] & 0xff) >> 7;
                                    playerState[17] = sinTable[m & 0xff] * 3;
                                    playerState[18] = sinTable[m + 64 & 0xff] * 3;
                                }
                            }
                        }
                        angle_c = me[25] << 3;
                        break;
                    case 12: {
                        int[] enemy1 = boardA[meb ^ 1];
                        int dx1 = me[0] - enemy1[0] >> 16;
                        int dy1 = me[1] - enemy1[1] >> 16;
                        int dst1 = dx1 * dx1 + dy1 * dy1;

                        if (meb == 0) {
                            activeUnit = me[12];
                            steer(me, false);
                            if (chasing) {
                                turnTowards(me, playerState[0] + playerState[3], playerState[1] + playerState[4], 0);
                            }

                            // Clamps to -10..106 pixels across and -10..170 down, in 16.16 form
                            // (655360 is 10 << 16). That is the 96 by 160 area used above plus a
                            // 10 pixel margin.
                            if (me[0] < -655360) {
                                me[0] = -655360;
                            }
                            if (me[0] > 6946816) {
                                me[0] = 6946816;
                            }
                            if (me[1] < -655360) {
                                me[1] = -655360;
                            }
                            if (me[1] > 11141120) {
                                me[1] = 11141120;
                            }

                            if ((flags & 0x20) != 0) {
                                dir = 33;
                                flags &= ~0x20;
                                break;
                            }
                            // dst1 is in squared pixels, so 9 means 3 pixels. The chance is byte 1
                            // of me[34] out of 256.
                            if (dst1 < 9 && enemy1[14] == 1 && (nextRandom() & 0xff) < (me[34] >> 8 & 0xff)) {
                                enemy1[14] = 0;
                                boardA[meb ^ 1][14] = 0;
                                applyAction(enemy1, cars[meb ^ 1], 0, 0, 23);
                                chasing = decideAction(me, meb);
                            }
                            break;
                        }

                        if (me[24] > 0) {
                            dy1 = -dy1;
                        }
                        if (enemy1[14] == 0) {
                            dir = 20;
                            break;
                        }
                        if (dy1 < 0) {
                            dir = 21;
                            break;
                        }
                        // 144 is 12 pixels. Here me[20] holds the heading last aimed at, so the
                        // unit re-steers only when the target's heading changes.
                        if (dst1 > 144 && me[20] != enemy1[25]) {
                            int targetX;
                            int targetY;
                            if ((guardMask & enemy1[7]) != 0) {
                                // Lead the target along its velocity
                                targetX = enemy1[0] + (enemy1[3] << 4);
                                targetY = enemy1[1] + (enemy1[4] << 4);
                            } else {
                                targetX = enemy1[0];
                                targetY = enemy1[1];
                            }
                            me[20] = enemy1[25];
                            steerTowards(me, targetX, targetY, meb);
                            break;
                        }
                        // Between 5 and 7 pixels, the chance is one eighth of the byte 1 chance.
                        if (dst1 < 49 && dst1 > 25 && (nextRandom() & 0xff) < (me[34] >> 8 & 0xff) >> 3) {
                            dir = 33;
                            break;
                        }
                        if (dst1 < 9 && (nextRandom() & 0xff) < (me[34] >> 8 & 0xff)) {
                            enemy1[14] = 0;
                            applyAction(enemy1, cars[meb ^ 1], 0, 0, 23);
                        }
                        break;
                    }
                    case 13: {
                        int[] tanker = boardA[meb ^ 1];
                        int dx2 = me[0] - tanker[0] >> 16;
                        int dzc2 = me[1] - tanker[1] >> 16;
                        int dsc2p = dx2 * dx2 + dzc2 * dzc2;

                        if (me[24] > 0) {
                            dzc2 = -dzc2;
                        }
                        if (dzc2 >= 0 && tanker[14] != 0) {
                            if (dsc2p < 9) {
                                tanker[14] = 0;
                                applyAction(tanker, cars[meb ^ 1], 0, 0, 23);
                                chasing = decideAction(me, meb);
                                inMenu = true;
                                break;
                            }
                            if (dsc2p > 144 && me[20] != tanker[25]) {
                                dir = 12;
                            }
                            break;
                        }
                        dir = 4;
                        break;
                    }
                    case 15: {
                        int tmp = selectTarget(me, meb, 0);
                        if (tmp >= 0) {
                            me[27] = tmp;
                            me[8] = 0;
                            moveUnit(me, meb, 184, tmp);
                            dir = 4;
                            refreshTimer = -1;
                            boardA[meb] = cardTables[meb][me[27]];
                            mode = MODE_TURN;
                            lastSlot = -1;
                            if (meb == 1) {
                                inMenu = true;
                            }
                        }
                        break;
                    }
                    case 17: {
                        elapsedOffset = (int) System.currentTimeMillis() - elapsedBase * timeScale;
                        if (meb == 1 && (flags & 0x10) != 0 && persistTimer <= 0) {
                            drawPieces(cars[0]);
                            drawPieces(cars[1]);
                            dir = 17;
                            persistTimer = 12;
                            amplitude = 8;
                        }

                        int tmp = selectTarget(me, meb, 12);
                        if (tmp >= 0) {
                            animY = tmp;
                            lastSlot = -1;
                            dir = 18;
                        }

                        if (meb == 1) {
                            inMenu = true;
                        }
                        break;
                    }
                    case 19:
                        me[27] = animY;
                        moveUnit(me, meb, 192, animY);
                        refreshTimer = -1;
                        boardA[meb] = cardTables[meb][me[27]];
                        dir = 4;
                        mode = MODE_TURN;
                        if (meb == 1) {
                            inMenu = true;
                        }
                        break;
                    case 20: {
                        int dx = me[0] - playerState[0] >> 16;
                        int dzc = me[1] - playerState[1] >> 16;
                        int dsc = dx * dx + dzc * dzc;

                        if (!chasing) {
                            if (me[24] > 0) {
                                dzc = -dzc;
                            }

                            if (meb == side) {
                                dir = 4;
                                break;
                            }
                            if (dzc > 0) {
                                dir = 12;
                                break;
                            }
                            dir = 21;
                            break;
                        }
                        if (dsc > 9) {
                            // Here me[20] holds the last squared distance, not a heading. The unit
                            // re-aims when the 8 tick countdown runs out or the gap has grown.
                            if (me[21]-- <= 0 || dsc > me[20]) {
                                steerTowards(me, playerState[0] + (playerState[3] << 2), playerState[1] + (playerState[4] << 2), meb);
                                me[21] = 8;
                            }
                            me[20] = dsc;
                        }
                        break;
                    }
                    case 21: {
                        int[] opponent = boardA[meb ^ 1];
                        int[] tanker2 = boardA[meb ^ 1];
                        int dx3 = me[0] - tanker2[0] >> 16;
                        int dzc3 = me[1] - tanker2[1] >> 16;
                        int dsc3 = dx3 * dx3 + dzc3 * dzc3;

                        if (chasing) {
                            dir = 20;
                            break;
                        }
                        if (me[24] > 0) {
                            dzc3 = -dzc3;
                        }

                        if (meb == side) {
                            dir = 4;
                        } else if (dzc3 > 0) {
                            dir = 12;
                        } else {
                            if (me[21]-- <= 0 || dsc3 > me[20]) {
                                steerTowards(me, tanker2[0], tanker2[1], meb);
                                me[21] = 8;
                            }

                            if (dsc3 < 9) {
                                // Only a positive lead of the other side counts toward the chance.
                                int firePower = cars[meb ^ 1][8] - cars[meb][8];
                                if (firePower < 0) {
                                    firePower = 0;
                                }
                                // fireChance is 32 plus 32 per point of difference. A difference
                                // of 3 gives 128, about half. A difference of 7 or more always
                                // passes, since the random byte is at most 255.
                                int fireChance = (firePower << 5) + 32;

                                if ((guardMask & tanker2[7]) == 0) {
                                    tanker2[14] = 0;
                                    applyAction(tanker2, cars[meb ^ 1], 0, 0, 23);
                                    chasing = decideAction(me, meb);
                                    inMenu = true;
                                } else if ((nextRandom() & 0xff) < fireChance) {
                                    dir = 33;
                                }
                            }
                        }

                        me[20] = dsc3;
                        break;
                    }
                    case 26: {
                        int z2 = selectTarget(me, meb, 20);

                        if (z2 >= 0) {
                            int[] eTmp = cardTables[meb][z2];
                            int dx = me[0] - eTmp[0] >> 16;
                            int dzc = me[1] - eTmp[1] >> 16;

                            if (dx * dx + dzc * dzc < 225) {
                                me[27] = z2;
                                moveUnit(me, meb, 192, z2);
                                refreshTimer = -1;
                            } else {
                                me[28] = z2;
                                moveUnit(me, meb, -1, z2);
                            }

                            boardA[meb] = cardTables[meb][z2];
                            dir = 4;
                            mode = MODE_TURN;
                            lastSlot = -1;
                        }
                        if (meb == 1) {
                            inMenu = true;
                        }
                        break;
                    }
                    case 28: {
                        elapsedOffset = (int) System.currentTimeMillis() - elapsedBase * timeScale;
                        if (meb == 1 && (flags & 0x10) != 0 && persistTimer <= 0) {
                            drawPieces(cars[0]);
                            drawPieces(cars[1]);
                            dir = 28;
                            persistTimer = 12;
                            amplitude = 8;
                        }

                        int z2 = selectTarget(me, meb, 12);
                        if (z2 >= 0) {
                            animY = z2;
                            lastSlot = -1;
                            dir = 19;
                        }
                    }
                    // falls through
                    case 27: {
                        // Places playerState two sine amplitudes ahead of the unit along its
                        // heading.
                        int angle = me[25] << 3;
                        playerState[0] = me[0] + sinTable[angle] * 2;
                        playerState[1] = me[1] + sinTable[angle + 64 & 0xff] * 2;
                        playerState[2] = 0;
                        if (meb == 1) {
                            inMenu = true;
                        }
                        break;
                    }
                    case 30: {
                        int z2 = selectTarget(me, meb, 20);
                        if (z2 >= 0) {
                            cameraY = me[33];
                            colorIndex = me[12];
                            direction2 = (byte) colorIndex;
                            int dist;
                            if (me[18] == 0) {
                                dist = me[1] >> 16;
                            } else {
                                dist = 160 - (me[1] >> 16);
                            }
                            // 196 of 256 random bytes pass, about 77 percent. This applies only
                            // within 53 pixels of the unit's own end.
                            if (meb == 1 && (nextRandom() & 0xff) < 196 && dist < 53) {
                                // Passes -6 or 8 to planMove with equal odds.
                                planMove(me, meb, (nextRandom() & 1) * 14 - 6, false);
                            } else {
                                me[27] = z2;
                                moveUnit(me, meb, 184, z2);
                                boardA[meb] = cardTables[meb][me[27]];
                            }
                            dir = 4;
                            mode = MODE_TURN;
                            lastSlot = -1;
                            refreshTimer = -1;
                            inMenu = true;
                        }
                        break;
                    }
                    case 32:
                        if (!userThreat) {
                            boolean fa = false;
                            // Index 0, or index 1 when keyCode is 2, acts on the flag bits. Index
                            // 1 otherwise acts once cars[0][5] + cars[1][5] reaches 22.
                            if (meb != 0 && (meb != 1 || keyCode != 2)) {
                                if (cars[0][5] + cars[1][5] >= 22) {
                                    fa = true;
                                }
                            } else {
                                if ((flags & 0x20) != 0) {
                                    level += 7;
                                    if (level > 70) {
                                        level = 70;
                                    }
                                } else if (level > 7) {
                                    aimRight = true;
                                    activeUnit = me[12];
                                    fa = true;
                                }
                                timer = 36;
                            }
                            if (bonusActive && meb == 1 && timer-- <= 0) {
                                fa = true;
                            }

                            if (fa) {
                                cameraY = me[33];
                                colorIndex = me[12];
                                direction2 = (byte) colorIndex;
                                if (meb == 1 && keyCode == 1) {
                                    // flashing falls in -16..16. level falls in 27..35 (70*100 >>
                                    // 8 = 27, 70*131 >> 8 = 35).
                                    flashing = (nextRandom() & 0x3f) - 31 >> 1;
                                    // nextRandom() % 5 keeps the sign of nextRandom(), so
                                    // gDistance is 25..45 only for a non-negative value.
                                    gDistance = (5 + nextRandom() % 5) * 5;
                                    level = 70 * ((nextRandom() & 0x1f) + 100) >> 8;
                                }
                                planMove(me, meb, 1, false);
                                dir = 4;
                                // 524288 is bit 0x80000. From that mode a 72 tick MODE_RESOLVE
                                // countdown follows instead of MODE_TURN.
                                if (mode == 524288) {
                                    timer = 72;
                                    mode = MODE_RESOLVE;
                                } else {
                                    mode = MODE_TURN;
                                }
                            }
                        }
                        if (meb == 1) {
                            inMenu = true;
                        }
                        break;
                    case 33: {
                        int dx = me[0] - playerState[0] >> 16;
                        int dzc = me[1] - playerState[1] >> 16;
                        // A squared distance under 6 means within about 2 pixels.
                        if (dx * dx + dzc * dzc < 6 && boardA[meb ^ 1][14] == 1) {
                            // This succeeds when the random byte is 103..255, about 60 percent of
                            // the time.
                            if ((nextRandom() & 0xff) > 102) {
                                boardA[meb ^ 1][14] = 0;
                                applyAction(boardA[meb ^ 1], cars[meb ^ 1], 0, 0, 34);
                                chasing = decideAction(me, meb);
                                if (meb == 1) {
                                    inMenu = true;
                                }
                                break;
                            }
                            planAttack(side, me, boardA[meb ^ 1]);
                        }
                        break;
                    }
                    default:
                        break;
                }

                if (dir != -1) {
                    applyAction(me, cars[meb], 0, 0, dir);
                }
            }

            int[] op = boardA[side];
            if (op[14] == 1) {
                // An me[25] of 5..15 gives +2 and any other value gives -2. The result is 0 when
                // op[14] is not 1.
                if (op[25] > 4 && op[25] < 16) {
                    playerState[15] = 2;
                } else {
                    playerState[15] = -2;
                }
            } else {
                playerState[15] = 0;
            }

            scanEnemies(dir_c, angle_c, norm);

            if (mode == MODE_TURN || mode == MODE_ANNOUNCE) {
                elapsedBase = ((int) System.currentTimeMillis() - elapsedOffset) / timeScale;
                int limit;
                if (timeMode == 0) {
                    limit = 45;
                } else {
                    limit = 15;
                }
                int l;
                if (fieldOrientation == 0) {
                    // l is 0 while playerState is in the end zone tied to side (row past 120 or
                    // before 40), and fieldOrientation swaps the ends. While l is 0, or direction2
                    // is 0, the period cannot end even at the limit.
                    l = side == 0 && (playerState[1] >> 16) - 120 > 0 || side == 1 && (playerState[1] >> 16) - 40 < 0 ? 0 : 1;
                } else {
                    l = side == 1 && (playerState[1] >> 16) - 120 > 0 || side == 0 && (playerState[1] >> 16) - 40 < 0 ? 0 : 1;
                }
                if (direction2 == 0) {
                    l = 0;
                }
                // The clock stops at 45 or 15 once it reaches the limit.
                if (elapsedBase > limit) {
                    elapsedBase = limit;
                }
                if (elapsedBase >= limit && l != 0) {
                    SoundManager.playSfx(SOUND_ACCEPT, false);
                    flags = 0;
                    resetFlags();
                    timer = 72;
                    applyMove(cars[0], 5, false);
                    applyMove(cars[1], 5, false);
                    // 16 is below MODE_TURN, so from the next tick this whole block is skipped and
                    // only moveUnits runs until mode changes elsewhere.
                    mode = 16;
                }
            }

            if (mode == MODE_RESOLVE) {
                timer--;
                if (timer < 0) {
                    if (turn >= 1) {
                        // When the countdown runs out, a pending (-1) entry is marked 0. Turns
                        // 1..9 use nameBuffer[turn - 1]. Turn 10 and later, or an already marked
                        // slot, use entry 8 or 9 by the parity of turn - 1 (turn 10 gives 9, turn
                        // 11 gives 8). Turn 0 marks nothing.
                        if (turn < 10 && nameBuffer[turn - 1] == -1) {
                            nameBuffer[turn - 1] = 0;
                            SoundManager.playSfx(SOUND_HIGHLIGHT, false);
                        } else if (nameBuffer[8 + (turn - 1 & 1)] == -1) {
                            nameBuffer[8 + (turn - 1 & 1)] = 0;
                            SoundManager.playSfx(SOUND_HIGHLIGHT, false);
                        }
                    }
                    timer = 36;
                    // MODE_SELECT is also below MODE_TURN, so the per-tick block stops here as
                    // well.
                    mode = MODE_SELECT;
                }
            }
        }
        // This runs every tick, whatever the mode.
        moveUnits();
    }
}
