import com.nokia.mid.ui.FullCanvas;

class GameCore extends FullCanvas implements Runnable {
    public static int keys;
    public static Game game;
    public static int randomSeed;
    public static boolean active = false;
    private static int matchState;
    public static byte[] buffer;
    private static boolean setPiece;
    private static int aimAngle;
    private static int aimPower;
    private static int[] ball;
    private static int tick;
    private static int[][] activePlayer;
    public static int[][] teamInfo;
    public static int[][][] players;
    private static byte[][] grid;
    private static int[][] playerCell;
    private static int[] playerSector;
    private static byte[] sectorCount;
    private static int[] playerDirection;
    private static byte[] directionCount;
    private static int userTeam;
    private static boolean busy;
    public static byte surface;
    private static boolean facingTarget;
    private static int movingMask;
    private static int lastTouchMask;
    private static int turnDelay;
    private static int turnKey;
    private static int selectedPlayer;
    private static boolean ballFree;
    private static int pressure;
    private static byte[] sectorWeight = {50, 50, 30, 10, 10, 10, 30, 50};
    private static int step;
    private static boolean passLocked;
    private static int passTarget;
    private static int passTimer;
    private static boolean ballLoose;
    private static int[] sine;
    // maps the direction keys (bits 0-3) to one of 8 directions
    private static byte[] keyDirection = {0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};

    // After a short delay picks the team mate nearest to the passer (or to the goal for the CPU team);
    // afterwards the direction keys move the choice to the nearest mate in that direction.
    private static void choosePassTarget(int team, int from, int input) {
        // passTimer is only increased here. The first 17 calls yield no target (-1), and the 18th
        // picks the nearest mate.
        passTimer++;
        if (passTimer < 18) {
            passTarget = -1;
            return;
        }
        if (passTimer == 18) {
            int x = players[team][from][0];
            // 191 of 256 outcomes replace the reference x with 48 px (48 << 16).
            if (team == 1 && (nextRandom() & 0xff) > 64) {
                x = 3145728;
            }
            int y = players[team][from][1];
            int best = 0;
            int bestDist = Integer.MAX_VALUE;
            // Index 0 is never chosen. If no mate qualifies, best stays 0.
            for (int i = 1; i < 11; i++) {
                if (i != from && players[team][i][32] < 3) {
                    // (a - b) >> 16: distances are squared in whole pixels so the sum stays within
                    // int.
                    int dx = players[team][i][0] - x >> 16;
                    int dy = players[team][i][1] - y >> 16;
                    int dist = dx * dx + dy * dy;
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = i;
                    }
                }
            }
            passTarget = best;
            return;
        }
        // Input is compared whole. Any value other than a single bit 1, 2, 4 or 8, such as keys
        // still carrying 0x10, keeps both steps at 1 and searches horizontally toward larger x.
        // Team 1 never steers its choice.
        if ((input & 0xf) != 0 && team != 1) {
            int current = passTarget;
            int cx = players[team][current][0] >> 16;
            int cy = players[team][current][1] >> 16;
            int stepX = 1;
            int stepY = 1;
            int vertical = 0;
            if (input == 1) {
                stepX = -4;
            }
            if (input == 2) {
                stepX = 4;
            }
            if (input == 4) {
                stepY = 4;
                vertical = 1;
            }
            if (input == 8) {
                stepY = -4;
                vertical = 1;
            }
            int best = -1;
            int bestDist = Integer.MAX_VALUE;
            for (int i = 1; i < 11; i++) {
                if (i != from && i != current && players[team][i][32] < 3) {
                    // Dividing by ±4 makes "ahead" positive in the pressed direction and shrinks
                    // the along-axis distance. A mate 40 px ahead and 0 across scores 100, beating
                    // one 8 px ahead and 12 across (4 + 144). Under 4 px ahead rounds to 0 and is
                    // not counted.
                    int dx = ((players[team][i][0] >> 16) - cx) / stepX;
                    int dy = ((players[team][i][1] >> 16) - cy) / stepY;
                    int ahead;
                    if (vertical == 0) {
                        ahead = dx;
                    } else {
                        ahead = dy;
                    }
                    if (ahead > 0) {
                        int dist = dx * dx + dy * dy;
                        if (dist < bestDist) {
                            best = i;
                            bestDist = dist;
                        }
                    }
                }
            }
            // With no mate in the pressed direction the current target stays.
            if (best != -1) {
                passTarget = best;
            }
        }
    }

    private static int selectPassTarget(int[] player, int team, int threshold) {
        int target = -1;
        if (!passLocked) {
            if (team == 0) {
                selectedPlayer = player[12];
                choosePassTarget(0, selectedPlayer, keys);
                if ((keys & 0x10) != 0) {
                    target = passTarget;
                }
                // Keys are consumed so later steps in this tick see no input.
                keys = 0;
            } else {
                choosePassTarget(1, player[12], 0);
                // Team 1 passes only once the two teamInfo[..][5] values reach threshold.
                if (teamInfo[0][5] + teamInfo[1][5] >= threshold) {
                    target = passTarget;
                }
            }
        }
        return target;
    }

    private static void switchPlayer(int team, int index, int action) {
        // -1 means no candidate and does nothing.
        if (index != -1) {
            if (activePlayer[team][12] != index) {
                if (activePlayer[team][22] == 0) {
                    setAction(activePlayer[team], teamInfo[team], 0, 0, 4);
                }
                activePlayer[team] = players[team][index];
            }
            int state = activePlayer[team][10];
            // These actions are not interrupted.
            if (state != 12 && state != 13 && state != 20 && state != 21 && state != 33 && state != 9) {
                setAction(activePlayer[team], teamInfo[team], 0, 0, action);
            }
        }
    }

    private static void steerPlayer(int[] player, boolean withBall) {
        // While turnDelay > 0, the key combination that caused a stepped turn is ignored; a
        // different combination acts at once.
        if ((keys & 0xf) != 0 && (turnDelay <= 0 || turnKey != (keys & 0xf))) {
            int direction = keyDirection[keys & 0xf];
            // player[25] holds angle / 8 (0-31), so >> 2 gives the 8-way direction. Direction 3 is
            // angle 96, stored as 12, and 12 >> 2 = 3.
            int facing = player[25] >> 2;
            if ((movingMask & player[7]) != 0) {
                int turn = direction - facing;
                // Differences across the 7/0 wrap are mapped to ±2. Direction 1 from facing 7 is
                // raw -6 but a turn of +2.
                if (direction == 1 && facing == 7) {
                    turn = 2;
                }
                if (direction == 7 && facing == 1) {
                    turn = -2;
                }
                if (direction == 0 && facing == 6) {
                    turn = 2;
                }
                if (direction == 6 && facing == 0) {
                    turn = -2;
                }
                int size = turn;
                if (size < 0) {
                    size = -size;
                }
                // a sharp turn goes one step at a time
                if (size == 2) {
                    int next;
                    if (turn > 0) {
                        next = facing + 1;
                    } else {
                        next = facing - 1;
                    }
                    direction = next & 7;
                    turnDelay = 3;
                    turnKey = keys & 0xf;
                }
            }
            player[6] = 10000;
            if ((movingMask & player[7]) == 0 || direction != facing) {
                player[17] = 6;
                movingMask |= player[7];
                // Angles use 256 per circle, and +64 masked to 0-255 reads the quarter-turn
                // (cosine) entry. Speed scales by the low byte of player[34] / 128.
                int angle = direction << 5;
                player[25] = angle >> 3;
                player[3] = sine[angle] * (player[34] & 0xff) >> 7;
                player[4] = sine[angle + 64 & 0xff] * (player[34] & 0xff) >> 7;
                if (withBall) {
                    int force;
                    if ((movingMask & player[7]) == 0) {
                        force = 2;
                    } else {
                        force = 3;
                    }
                    ball[17] = sine[angle] * force;
                    ball[18] = sine[angle + 64 & 0xff] * force;
                }
            }
        }
    }

    private static void moveBall() {
        if (ball[11] == 0) {
            int oldY = ball[1] >> 16;
            int oldHeight = ball[2];
            // Gravity is 12288 per tick, 0.1875 px in 16.16.
            ball[5] -= 12288;
            ball[0] += ball[3];
            ball[1] += ball[4];
            ball[2] += ball[5];
            if (ball[2] <= 0) {
                ball[2] = 0;
                if (surface == 0) {
                    // Bounces keep 10/16 of vertical speed on surface 0 and 8/16 otherwise.
                    ball[5] = -(ball[5] * 10 >> 4);
                } else {
                    ball[5] = -(ball[5] * 8 >> 4);
                }
            }
            // rolling friction
            if (ball[2] == 0) {
                if (surface == 0) {
                    // 60/64 per tick: 65536 becomes 61440.
                    ball[3] = ball[3] * 60 >> 6;
                    ball[4] = ball[4] * 60 >> 6;
                } else {
                    ball[3] = ball[3] * 58 >> 6;
                    ball[4] = ball[4] * 58 >> 6;
                }
            }
            int offset = ball[0] - 3145728;
            int newY = ball[1] >> 16;
            // Ball within 5 px beyond either end line and 8 px of x 48, dropping from at least 5
            // px to below it this tick.
            if ((ball[1] <= 0 && ball[1] >= -327680 || ball[1] >= 10485760 && ball[1] <= 10813440) && offset >= -524288
                    && offset <= 524288 && oldHeight >= 327680 && ball[2] < 327680) {
                // comes down onto the top of a goal
                ball[2] = 327680;
                ball[5] = -(ball[5] * 3 >> 2);
            } else if ((newY < 0 && oldY >= 0 || newY >= 160 && oldY < 160) && ball[2] < 327680
                    && (offset <= -458752 && offset > -524288 || offset < 589824 && offset >= 524288)) {
                // hits a goal post
                if (newY < 0) {
                    ball[1] = 0;
                } else {
                    // 159 px.
                    ball[1] = 10420224;
                }
                ball[3] = ball[3] * 3 >> 2;
                ball[4] = -(ball[4] * 3 >> 2);
            }
        }
        // Runs even when ball[11] is set. The XOR gives the other value only for 0/1.
        if (ball[1] > 5242880) {
            ball[13] = teamInfo[0][6];
        } else {
            ball[13] = teamInfo[0][6] ^ 1;
        }
    }

    private static void updateAim() {
        if ((keys & 1) == 1) {
            aimAngle -= 3;
        }
        if ((keys & 2) == 2) {
            aimAngle += 3;
        }
        if (aimAngle < -30) {
            aimAngle = -30;
        }
        if (aimAngle > 30) {
            aimAngle = 30;
        }
        if ((keys & 4) != 0) {
            aimPower += 5;
        }
        if ((keys & 8) != 0) {
            aimPower -= 5;
        }
        if (aimPower < 0) {
            aimPower = 0;
        }
        if (aimPower > 55) {
            aimPower = 55;
        }
    }

    private static void scanPlayers(int mode, int angle, int threshold) {
        int nearBehind = -1;
        int nearAhead = -1;
        int nearOwn = -1;
        // 40000 is 200 px squared. It stays if nothing is nearer and is stored in [19] at the end.
        int behindDist = 40000;
        int aheadDist = 40000;
        int minDist = 40000;
        int ownDist = 40000;
        int ballX = ball[0];
        int ballY = ball[1];
        int bestLong = 0;
        int bestShort = 0;
        if (mode >= 0) {
            activePlayer[userTeam][27] = -1;
            activePlayer[userTeam][26] = -1;
        }
        for (int index = 10; index >= 1; index--) {
            for (int team = 0; team < 2; team++) {
                int[] player = players[team][index];
                if (player[32] < 3) {
                    if (player[10] == 36 && matchState == 4096) {
                        setAction(player, teamInfo[team], 0, 0, 4);
                    }
                    int px = player[0];
                    int py = player[1];
                    // keep the per-team count of players in each grid cell up to date
                    int oldCell;
                    // Remove the old cell count before adding the new one, so each player is
                    // counted once.
                    if ((oldCell = playerCell[team][index]) >= 0) {
                        grid[team][oldCell]--;
                    }
                    int cell;
                    if (px >= 0 && py >= 0) {
                        // Cells are 8 px wide (1 << 19 is 8 px in 16.16) with 16 per row. A player
                        // at (20, 50) px lands in 6 * 16 + 2 = 98. Off-pitch players get -1 and
                        // are not counted.
                        cell = (py >> 19 << 4) + (px >> 19);
                        if (cell >= 384) {
                            cell = 383;
                        }
                        grid[team][cell]++;
                    } else {
                        cell = -1;
                    }
                    playerCell[team][index] = cell;
                    int dx = px - ballX >> 16;
                    int dy = py - ballY >> 16;
                    int dist = dx * dx + dy * dy;
                    if (team == userTeam) {
                        if (mode >= 0) {
                            if (activePlayer[team][12] != index) {
                                int depth;
                                // Depth is measured from y 0 or y 160 depending on player[18].
                                if (player[18] == 0) {
                                    depth = player[1] >> 16;
                                } else {
                                    depth = 160 - (player[1] >> 16);
                                }
                                if (depth < 35) {
                                    int offset = (player[0] >> 16) - 48;
                                    if (offset < 0) {
                                        offset = -offset;
                                    }
                                    if (offset < 35) {
                                        if (dist > 1000) {
                                            activePlayer[team][28] = index;
                                        } else {
                                            activePlayer[team][27] = index;
                                        }
                                    }
                                }
                                int weight = 10;
                                if (dy * player[24] > 0) {
                                    weight += 100;
                                }
                                int direction = angleTo(dx, dy);
                                int turn = direction - angle;
                                if (turn < 0) {
                                    turn = -turn;
                                }
                                // Shortest angular difference, 0-128. Only mates within a quarter
                                // turn are considered.
                                if (turn > 128) {
                                    turn = 256 - turn;
                                }
                                if (turn <= 64) {
                                    // Bucket the direction from the ball into 32 wrapped slots; +4
                                    // before >>3 rounds to the nearest slot. The ±1 neighbours
                                    // wrap with & 0x1f. The counts read here are filled in during
                                    // this same pass, so opponents with a higher index are already
                                    // current, while lower ones still hold the previous pass's
                                    // value.
                                    int sector = direction + 4 >> 3 & 0x1f;
                                    int score = 128 - turn;
                                    if (team == 0) {
                                        if (directionCount[sector] == 0 && directionCount[sector + 1 & 0x1f] == 0
                                                && directionCount[sector - 1 & 0x1f] == 0) {
                                            score += 20;
                                        }
                                        if (dist < 1600) {
                                            if (score > bestShort) {
                                                bestShort = score;
                                                activePlayer[team][27] = index;
                                                facingTarget = turn <= 64;
                                            }
                                        } else if (score > bestLong && player[0] > 0 && player[1] > 0) {
                                            bestLong = score;
                                            activePlayer[team][26] = index;
                                        }
                                    } else {
                                        // Shifting by 4 px picks the cell whose 2x2 block (at,
                                        // at+1, at+16, at+17) surrounds the player.
                                        int gx = (player[0] >> 16) - 4 >> 3;
                                        int gy = (player[1] >> 16) - 4 >> 3;
                                        if (gx >= 0 && gy >= 0) {
                                            int at = (gy << 4) + gx;
                                            int other = team ^ 1;
                                            // only mates with few opponents around and a free passing lane
                                            if (4 - (grid[other][at] + grid[other][at + 1] + grid[other][at + 16]
                                                    + grid[other][at + 17]) << 6 > threshold && directionCount[sector] == 0
                                                    && directionCount[sector + 1 & 0x1f] == 0
                                                    && directionCount[sector - 1 & 0x1f] == 0) {
                                                if (dist < 2500) {
                                                    if (score > bestShort) {
                                                        bestShort = score;
                                                        activePlayer[team][27] = index;
                                                    }
                                                } else if (score > bestLong) {
                                                    bestLong = score;
                                                    activePlayer[team][26] = index;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (index != 0 && player[22] == 0 && dist < ownDist) {
                            ownDist = dist;
                            nearOwn = index;
                        }
                    } else {
                        if (dist < minDist) {
                            minDist = dist;
                        }
                        if (index != 0 && player[22] == 0) {
                            if (dy * player[24] < 0) {
                                if (dist < behindDist) {
                                    behindDist = dist;
                                    nearBehind = index;
                                }
                            } else if (dist < aheadDist) {
                                aheadDist = dist;
                                nearAhead = index;
                            }
                        }
                        int oldSector;
                        // Undo last pass's contribution first, so pressure and the counts hold
                        // only opponents currently near the ball.
                        if ((oldSector = playerSector[index]) >= 0) {
                            playerSector[index] = -1;
                            pressure -= sectorWeight[oldSector];
                            sectorCount[oldSector]--;
                        }
                        int oldDirection;
                        if ((oldDirection = playerDirection[index]) >= 0) {
                            playerDirection[index] = -1;
                            directionCount[oldDirection]--;
                        }
                        if (dist < 900) {
                            int direction = angleTo(dx, dy) + 4 >> 3 & 0x1f;
                            directionCount[direction]++;
                            playerDirection[index] = direction;
                            if (dist < 144) {
                                // dx is within ±12 here because dist < 144, so 4-pixel columns
                                // wrap into sectors 5,6,7,0,1,2,3. For example, dx = -3 gives -1 &
                                // 7 = 7 and dx = 10 gives 3. Sectors 7, 0 and 1, near dx 0, weigh
                                // 50.
                                int sector = dx + 2 >> 2 & 7;
                                pressure += sectorWeight[sector];
                                sectorCount[sector]++;
                                playerSector[index] = sector;
                            }
                        }
                    }
                }
            }
        }
        if (matchState == 4096) {
            // first holds the distance from the own goal line, then the action to start
            int action;
            int target;
            if (ballLoose) {
                action = 20;
                if (behindDist < aheadDist) {
                    target = nearBehind;
                } else {
                    target = nearAhead;
                }
                if (ball[12] == 0 && !busy) {
                    switchPlayer(userTeam, nearOwn, action);
                }
            } else {
                if (activePlayer[userTeam][18] == 0) {
                    action = activePlayer[userTeam][1] >> 16;
                } else {
                    action = 160 - (activePlayer[userTeam][1] >> 16);
                }
                target = -1;
                if (action < 40) {
                    target = nearBehind;
                    action = 12;
                }
                if (target == -1) {
                    // Ahead wins only at under a quarter of the squared distance, under half the
                    // distance: 20 px behind needs under 10 px ahead.
                    if (aheadDist < behindDist >> 2) {
                        action = 21;
                        target = nearAhead;
                    } else {
                        action = 12;
                        target = nearBehind;
                    }
                }
            }
            // Only when the user plays team 0 is team 1's player switched.
            if (userTeam == 0) {
                switchPlayer(userTeam ^ 1, target, action);
            }
        }
        activePlayer[userTeam][19] = minDist;
    }

    /**
     * moving is shifted once per player visited, so bit n belongs to the n-th player in this order
     * (index 10, team 0 first). The skip path shifts as well.
     */
    private static void movePlayers() {
        int ballX = ball[0];
        int ballY = ball[1];
        int moving = movingMask;
        for (int index = 10; index >= 0; index--) {
            for (int team = 0; team < 2; team++) {
                int[] player = players[team][index];
                // Players beyond the margin are skipped, with no timer or movement, except in
                // state 2.
                if (player[32] < 4 && matchState != 2) {
                    int screenX = player[0] >> 16;
                    int screenY = player[1] >> 16;
                    if (screenX < -50 || screenX > 146 || screenY < -50 || screenY > 210) {
                        moving >>= 1;
                        continue;
                    }
                }
                // [22] is a countdown; at zero, action [11] starts.
                if (player[22] > 0 && --player[22] <= 0) {
                    setAction(player, teamInfo[team], 0, 0, player[11]);
                }
                if ((moving & 1) != 0) {
                    int nextX = player[0] += player[3];
                    int nextY = player[1] += player[4];
                    // Players must stay within -1..97 x and -1..161 y px. Action 0 and player[12]
                    // == 0, which this class compares with the index, are exempt.
                    if (nextX >> 16 >= -1 && nextX >> 16 <= 97 && nextY >> 16 >= -1 && nextY >> 16 <= 161
                            || player[10] == 0 || player[12] == 0) {
                        player[0] = nextX;
                        player[1] = nextY;
                    } else {
                        player[3] = 0;
                        player[4] = 0;
                        setAction(player, teamInfo[team], 0, 0, 4);
                    }
                }
                if (player[5] != 0 || player[2] != 0) {
                    player[2] += player[5];
                    if (player[2] < 0) {
                        player[2] = 0;
                        player[5] = 0;
                    }
                    // Rise speed falls by 8 per tick where player[12] == 0, otherwise 4.
                    player[5] -= player[12] != 0 ? 4 : 8;
                }
                // a dribbling player carries the ball in front of him
                if (player[10] == 10) {
                    ball[0] = player[0] + (ball[17] >> 1);
                    ball[1] = player[1] + (ball[18] >> 1);
                    ball[2] = 0;
                }
                if (ballLoose) {
                    int dx = player[0] - ballX;
                    int dy = player[1] - ballY;
                    // Sideways reach is 4 px, or 5 px in actions 33 and 39-42.
                    int reachX = player[10] != 33 && (player[10] < 39 || player[10] > 42) ? 1024 : 1280;
                    int baseReach;
                    if (player[12] == 0) {
                        // Reach is in 1/256 px before << 8. Difficulty 0, 1 and 2 give 150, 200
                        // and 250.
                        baseReach = 250 - (100 - Game.difficulty * 50);
                    } else {
                        baseReach = 350;
                    }
                    int reachY = baseReach;
                    if (setPiece) {
                        reachY = 350;
                        if (player[12] == 0 && (player[10] == 5 || player[10] == 4 || player[10] == 49)) {
                            reachY = 200;
                            reachX = 512;
                        } else if (player[12] != 0) {
                            // A negative range makes the dy test impossible, so players other than
                            // index 0 cannot take the ball during a set piece.
                            reachY = -500;
                        }
                    }
                    int rangeX = reachX << 8;
                    int rangeY = reachY << 8;
                    if (dx >= -rangeX && dx <= rangeX && dy >= -rangeY && dy < rangeY) {
                        int maxHeight;
                        int minHeight;
                        if (index == 0) {
                            // Index 0 reaches up to 6 px above its own height. The mask keeps the
                            // sum non-negative.
                            maxHeight = player[2] + 393216 & 0x3fffffff;
                            minHeight = 0;
                        } else {
                            // Other players use their height directly as a sine index.
                            maxHeight = (sine[player[2]] << 1) + 196608;
                            minHeight = 0;
                        }
                        // The last player to touch cannot touch again until lastTouchMask changes.
                        if (ballFree && player[7] != lastTouchMask && ball[2] <= maxHeight
                                && (player[22] == 0 || player[10] == 9 || player[12] == 0)) {
                            if (player[12] == 0) {
                                if (ball[2] >= minHeight) {
                                    if (player[10] != 39 && player[10] != 40 && player[10] != 41 && player[10] != 42) {
                                        setAction(player, teamInfo[team], 0, 0, 4);
                                    }
                                    if (userTeam != team) {
                                        Game.stats[4 + (team ^ 1)]++;
                                    }
                                    player[20] = 0;
                                    if (index != 0 && (matchState & 0x100800) != 0) {
                                        break;
                                    }
                                    ballLoose = catchBall(player, team);
                                    if (!ballLoose && (matchState & 0x100800) != 0) {
                                        // In these states a caught ball stops dead.
                                        ball[3] = ball[4] = ball[5] = 0;
                                    }
                                    if ((matchState & 0x100800) != 0 && !ballLoose && matchState != 32) {
                                        changeState(1);
                                    }
                                }
                            } else {
                                ballLoose = catchBall(player, team);
                            }
                        }
                    }
                }
                moving >>= 1;
            }
        }
    }
}
