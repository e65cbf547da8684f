import javax.microedition.lcdui.Graphics;

class GameScreen {
    private static GameCore owner;

    public static byte[] menuData;
    private static int[] lineLengths;

    private static byte[] textBuffer;
    private static byte[] digits;
    private static int[] lineHeights;

    private static int screenId;

    private static int frameCounter;
    private static int scrollLimit;
    private static int scrollOffset;
    private static int firstIndex;
    private static int itemIndex;
    private static int bonusCounter;
    /**
     * Bits 1 and 2 show the scroll arrows for frameCounter; bits 4 and 8 show whether the value
     * can go down or up.
     */
    private static int flags;
    private static int nextState;
    private static boolean hasFlagA;
    private static boolean dirty;
    private static boolean flagE;
    private static boolean changed;

    private static int itemCount;
    private static int itemBase;
    private static int columns;
    private static short[] offsets;
   
    private static int energy;
    private static int energyMax;
    public static int dirtyCount;

    private static String fontKeyA = "xxx88xxxxxxxxxxxxxx88x88x88x88x88x88x88";
    private static String fontKeyC = "xxxxxxxxxxxxx88x";

    public static int groupIndex;
    public static int layoutMode;
    private static byte counter;
    private static byte charMode;
    private static boolean levelUnlocked;

    public static byte[][] tileTable;
    public static byte[][] animTable;
    public static byte[][] frameTable;
    public static byte[] levelBytes;

    public static int pageIndex;

    private static byte[] buffer;

    private static byte cursorX;
    private static byte keyState;
    private static byte[] currentOrder;
    private static byte[] extraData;

    private static int activePage;
    public static int mode;

    private static int entityIndex;
    private static int knockoutCount;
    private static int cellCount;

    public static int curIndex;
    public static int firstCell;
    public static int hudAlpha;

    private static int frame;

    private static byte[] flagArray;

    public static int[] scores;

    public static byte[] cellBuf;

    private static byte[] iconMapBytes;

    private static String[][] codes;
 
    // Key codes of each cheat sequence; -1 ends a sequence.
    private static int[][] cheatSequences = {
              {4, 4, 1, 2, 8, 4, -1}
            , {4, 4, 4, 4, 8, 4, -1}
            , {1, 1, 1, 1, 2, 4, -1}
            , {2, 2, 2, 2, 1, 8, -1}
            , {8, 8, 8, 8, 4, 2, -1}
            , {1, 2, 4, 8, 1, 2, 8, 4, -1}
        };

    /**
     * Index of the next expected key in each entry of cheatSequences.
     */
    private static int[] cheatProgress = new int[6];

    public static boolean[] cheatActive = {false, false, false,false, false, false};
    public static boolean cheatsOn = false;
    public static int balance = 0;

    private static  void handleInput(int keys) {
        int idx = 0;

        // Cheat sequences are only checked on screens 25 and 0.
        if ((screenId == 25 || screenId == 0) && keys != 0) {
            for (int i = 0; i < 6; i++) {
                // Matching uses exact equality, so pressing two keys at once never advances a
                // sequence.
                if (keys == cheatSequences[i][cheatProgress[i]]) {
                    cheatProgress[i]++;

                    // Progress now points at the -1 terminator. Without cheats on it stays there,
                    // and the next key that differs from -1 resets it through the else branch.
                    if (cheatSequences[i][cheatProgress[i]] < 0) {
                        // Sequence 5 on screen 0 always gets through; every other completed
                        // sequence acts only after cheatsOn is set.
                        if (i != 5 || screenId != 0) {
                            if (!cheatsOn) {
                                continue;
                            }
                        }

                        if (i == 5) {
                            System.out.println("cheats ON");

                            cheatsOn = true;
                            break;
                        }

                        GameCore.audio.lock();
                        GameCore.audio.playSfx(1, false);

                        cheatProgress[i] = 0;

                        cheatActive[i] = !cheatActive[i];

                        // This runs whenever any cheat fires. While option 0 is off, the clock is
                        // reset to the full match length, and options 2 to 4 then cut it to 10
                        // again.
                        if (cheatActive[0]) {
                            GameCore.matchTime = 10;
                        } else {
                            // Full match time in fixed point with 8 fraction bits, so the divide
                            // by 90 keeps precision. For example activePage 0 gives 3*60*256/90 =
                            // 512, then 512*1000 >> 8 = 2000; activePage 1 gives 853*1000 >> 8 =
                            // 3332.
                            GameCore.matchTime = ((activePage << 1) + 3) * 60 * 256 / 90 * 1000 >> 8;
                        }

                        // Option 1 has no effect here; loadLevel applies and clears it on a load
                        // with flag false.
                        if (cheatActive[1]) {
                        } else if (cheatActive[2]) {
                            // Options 2, 3 and 4 clear themselves, so each completed sequence acts
                            // once.
                            cheatActive[2] = false;

                            scores[0] = scores[1] + 1;

                            GameCore.teamStats[0][8] = scores[0];
                            GameCore.teamStats[1][8] = scores[1];

                            GameCore.matchTime = 10;
                        } else if (cheatActive[3]) {
                            cheatActive[3] = false;

                            scores[1] = scores[0] + 1;

                            GameCore.teamStats[0][8] = scores[0];
                            GameCore.teamStats[1][8] = scores[1];

                            GameCore.matchTime = 10;
                        } else if (cheatActive[4]) {
                            cheatActive[4] = false;

                            int j, k, n, iconIdx, m2, s;

                            if (mode == 3) {
                                keyState = (byte) (knockoutCount - 1);

                                sortByCount();
                            } else if (mode == 5) {
                                // Nothing in this loop changes cursorX; it ends only once playTurn
                                // has moved it to 2 or more.
                                while (cursorX < 2) {
                                    m2 = 0;
                                    iconIdx = 0;

                                    for (k = 0; k < cursorX + 1; k++) {
                                        m2 += 16 >> k;
                                    }

                                    j = 16 >> cursorX;

                                    for (k = 0; k < j; k = k + 2) {
                                        if (buffer[k + 1] == curIndex) {
                                            iconIdx = 1;
                                        }
                                    }                                    

                                    if (iconIdx == 1) {
                                        GameCore.teamSides[0] = 0;
                                        GameCore.teamSides[1] = 1;
                                    } else {
                                        GameCore.teamSides[0] = 1;
                                        GameCore.teamSides[1] = 0;
                                    }

                                    playTurn();

                                    if (iconIdx == 1) {
                                        s = 16 >> cursorX - 1;
                                        
                                        for (n = 0; n < s; n = n + 2) {
                                            if (buffer[n] == curIndex) {                                            
                                            }
                                        }
                                    }
                                }
                            }

                            GameCore.matchTime = 10;
                        }
                    }
                } else {
                    cheatProgress[i] = 0;
                }
            }
        }

        int m = 0;
        
        int startIdx;
        int count;
        int tid;

        processEntry(screenId, 5);
        
        startIdx = getEntryOffset(screenId, 2);

        if ((keys & 80) != 0) {
            handleItem(screenId, startIdx + 10);
        }

        if ((keys & 32) != 0) {
            handleItem(screenId, startIdx + 14);
        }

        if (screenId == 19) {
            if ((keys & 8) != 0) {
                if (levelUnlocked == true) {
                    charMode++;
                }

                dirtyCount = 1;
            }

            if ((keys & 4) != 0) {
                if (charMode > 0) {
                    charMode--;
                }

                dirtyCount = 1;
            }

            if (charMode > 0) {
                flags |= 4;
            } else {
                flags &= ~4;
            }
        }

        if (screenId == 18 && mode == 5) {
            if ((keys & 8) != 0) {
                // Upper bound shrinks with layoutMode: 16>>0>>1 = 8 gives 5, layoutMode 1 gives 1,
                // and from layoutMode 2 the bound is negative, so counter stays 0.
                if (counter < (16 >> layoutMode >> 1) - 3) {
                    counter++;
                }

                bonusCounter = 0;
                dirtyCount = 1;
            }

            if ((keys & 4) != 0) {
                if (counter > 0) {
                    counter--;
                }

                bonusCounter = 0;
                dirtyCount = 1;
            }

            if ((keys & 2) != 0) {
                layoutMode++;

                if (layoutMode > 4) {
                    layoutMode = 0;
                }

                // Reset so counter never exceeds the bound of the new layoutMode.
                counter = 0;
                dirtyCount = 1;
            }

            if ((keys & 1) != 0) {
                layoutMode--;

                if (layoutMode < 0) {
                    layoutMode = 4;
                }

                counter = 0;
                dirtyCount = 1;
            }
        }

        if (scrollOffset > 0) {
            // Bits 1 and 2 are rebuilt below from the clamped frameCounter. Bit 1 means it can
            // move back and bit 2 that it can move further.
            flags &= ~3;

            if ((keys & 1) != 0) {
                if (screenId == 18 && mode == 5) {
                    bonusCounter = 0;
                } else {
                    frameCounter -= scrollLimit;

                    if (frameCounter <= 0) {
                        frameCounter = 0;
                    }

                    dirtyCount = 1;
                }
            }

            if ((keys & 2) != 0) {
                if (screenId == 18 && mode == 5) {
                    bonusCounter = 0;
                } else {
                    frameCounter += scrollLimit;

                    if (frameCounter > scrollOffset) {
                        frameCounter = scrollOffset;
                    }

                    dirtyCount = 1;
                }
            }

            // On this screen keys 1 and 2 change layoutMode above, so both arrows stay lit.
            if (screenId == 18 && mode == 5) {
                flags |= 1;
                flags |= 2;
            } else {
                if (frameCounter > 0) {
                    flags |= 1;
                }

                if (frameCounter < scrollOffset) {
                    flags |= 2;
                }
            }
        }

        if (itemCount <= 1) {
            int spriteIdx = findSpriteIndex(startIdx);

            if (spriteIdx >= 0) {
                // Masks to an unsigned 16-bit offset into menuData.
                idx = spriteIdx & '\uffff';

                count = menuData[idx + 17] & 0xFF;
                // Number of text lines that fit, minus one. For example a height byte of 60 with a
                // line height of 9 gives 60/10 - 1 = 5, the step applied to energy.
                count = count / (lineHeights[menuData[idx + 13]] + 1) - 1;

                if (fillerValue(screenId, keys) != 0) {
                } else {
                    if ((keys & 4) != 0) {
                        if (energy > 0) {
                            energy -= count;
                            dirtyCount = 1;
                        }
                    }

                    if ((keys & 8) != 0) {
                        // The guard keeps energy at or below energyMax after a full step.
                        if (energy < energyMax - count) {
                            energy += count;
                            dirtyCount = 1;
                        }
                    }
                }
            } else {
                int baseOffset = startIdx + 6;

                // The children start 8 bytes into this entry; the step is at offset 5 and the
                // selected child at offset 6.
                int entry = getEntryOffset(menuData[startIdx + 2] & 0xFF, 4);

                count = getChildCount(entry);

                idx = entry + 8;

                int sx = menuData[idx - 3];
                int sy = menuData[idx - 2];

                // Each child record is 18 bytes long.
                for (int i = 0; i < count; i++) {
                    tid = menuData[idx + 13] & 0xFF;

                    int r = menuData[idx + 17] & 0xFF;

                    int row = menuData[baseOffset + i] & 0xFF;

                    int rowHeight = row * (lineHeights[tid] + 1);

                    if (i == sy) {
                        // Scroll limit is total rows minus visible rows. For example 20 rows in a
                        // 60-pixel area at line height 9 gives 20 - 6 = 14.
                        m = row - r / (lineHeights[tid] + 1);

                        if (m < 0) {
                            m = 0;
                        }

                        // Bits 4 and 8 mean it can scroll back or forward. If no child index
                        // equals sy, m stays 0 and these bits are left untouched.
                        flags |= 12;

                        if (screenId == 18 && mode == 3) {
                            m = cellCount - 3;
                        }

                        if (screenId == 18 && mode == 5) {
                            m = 20;
                        }
                    }

                    idx += 18;
                }

                if ((keys & 4) != 0) {
                    if (screenId == 18) {
                        if (mode == 3) {
                            // Adding 7 mod 8 steps back without going negative, so 0 becomes 7.
                            groupIndex = (groupIndex + 7) % 8;
                        }

                        bonusCounter = 0;
                        dirtyCount = 1;
                    } else {
                        bonusCounter -= sx;
                        dirtyCount = 1;
                    }
                }

                if ((keys & 8) != 0) {
                    if (screenId == 18) {
                        if (mode == 3) {
                            groupIndex = (groupIndex + 1) % 8;
                        }

                        bonusCounter = 0;
                        dirtyCount = 1;
                    } else {
                        bonusCounter += sx;
                        dirtyCount = 1;
                    }
                }

                // Clamps bonusCounter to the range 0..m and drops the arrow for the edge it
                // reached.
                if (!(screenId == 18) && bonusCounter >= m) {
                    bonusCounter = m;

                    flags &= ~8;
                }

                if (screenId == 18 && mode == 5 && counter >= (16 >> layoutMode >> 1) - 3) {
                    flags &= ~8;
                }

                if (!(screenId == 18) && bonusCounter <= 0) {
                    bonusCounter = 0;

                    flags &= ~4;
                }

                if (screenId == 18 && mode == 3) {
                    flags |= 8;
                    flags |= 4;
                }
            }
        }

        // Item records are 4 bytes each: byte 1 is the type, byte 2 the entry that gives the
        // option count, and byte 3 is passed to changeOption.
        idx = itemBase + (itemIndex << 2);

        if ((menuData[idx + 1] & 0xFF) == 4 || (menuData[idx + 1] & 0xFF) == 9) {
            count = getEntryCount(menuData[idx + 2] & 0xFF);

            int r = menuData[idx + 3] & 0xFF;

            if ((keys & 1) != 0) {
                lineLengths[itemIndex]--;

                if (lineLengths[itemIndex] < 0) {
                    // Wraps to the last option. count must be at least 1, or the value becomes -1.
                    lineLengths[itemIndex] = count - 1;
                }

                changeOption(screenId, r, 1, lineLengths[itemIndex]);

                dirtyCount = 2;
            }

            if ((keys & 2) != 0) {
                lineLengths[itemIndex]++;

                if (lineLengths[itemIndex] >= count) {
                    lineLengths[itemIndex] = 0;
                }

                changeOption(screenId, r, 4, lineLengths[itemIndex]);

                dirtyCount = 2;
            }
        }

        idx = itemBase + (itemIndex << 2);

        // Type 3 items pass the unchanged value and only notify changeOption.
        if ((menuData[idx + 1] & 0xFF) == 3) {
            int r = menuData[idx + 3] & 0xFF;

            if ((keys & 1) != 0) {
                changeOption(screenId, r, 1, lineLengths[itemIndex]);

                dirtyCount = 1;
            }

            if ((keys & 2) != 0) {
                changeOption(screenId, r, 4, lineLengths[itemIndex]);

                dirtyCount = 1;
            }
        }

        if (screenId == 14) {
            if ((keys & 4) != 0) {
                lineLengths[0]--;
              
                // Cycles through 0..1, or 0..2 in mode 4, wrapping in both directions.
                if (lineLengths[0] < 0) {
                    if (mode == 4) {
                        lineLengths[0] = 2;
                    } else {
                        lineLengths[0] = 1;
                    }
                }
            }

            if ((keys & 8) != 0) {
                int limit = 1;

                if (mode == 4) {
                    limit = 2;
                }

                lineLengths[0]++;

                if (lineLengths[0] > limit) {
                    lineLengths[0] = 0;
                }
            }

            dirtyCount = 1;
            // Screen 14 marks a redraw on every call and never reaches list navigation.
            return;
        }

        if (itemCount <= 1) {
            // List navigation needs at least two items.
            return;
        }

        int leftBound;
        int rightBound;

        // With hasFlagA the index wraps around at both ends. Without it, it stops at the first and
        // last item.
        if (hasFlagA) {
            leftBound = itemCount - 1;
            rightBound = 0;
        } else {
            leftBound = 0;
            rightBound = itemCount - 1;
        }

        if ((keys & 12) != 0) {
            // If both keys are down, key 4 wins.
            if ((keys & 4) != 0) {
                itemIndex--;

                if (itemIndex < 0) {
                    itemIndex = leftBound;
                }

                firstIndex--;

                if (firstIndex < 0) {
                    firstIndex = leftBound;
                }
            } else {
                itemIndex++;

                if (itemIndex > itemCount - 1) {
                    itemIndex = rightBound;
                }

                firstIndex++;

                if (firstIndex > itemCount - 1) {
                    firstIndex = rightBound;
                }
            }

            if ((screenId == 12 || screenId == 13 || screenId == 3 || screenId == 20 || screenId == 21 || screenId == 14)) {
                firstIndex = 0;

                // Moves the window start until the selected item fits within 128 pixels less four
                // line heights. For example line height 8 leaves 96.
                while (offsets[itemIndex] - offsets[firstIndex] > 128 - (lineHeights[0] << 2)) {
                    firstIndex++;
                }
            } else {
                // On other screens firstIndex drives the selection; the wrap below fixes
                // firstIndex + 1 past the end.
                itemIndex = firstIndex + 1;
            }

            if (itemIndex > itemCount - 1) {
                itemIndex -= itemCount;
            }

            if (itemIndex < 0) {
                itemIndex += itemCount;
            }

            dirtyCount = 1;
        }
    }
 
    public static void renderFrame(Graphics g, int keys) {
        // Draws before input is handled, so each frame shows the state from before this call's
        // keys.
        drawMenu(g);

        handleInput(keys);

        // Checked after handleInput, so a start request made during input loads on this same call.
        // loadLevel clears flagE.
        if (flagE == true) {
            GameCore.menuActive = false;

            loadLevel(true);

            GameCore.menuState = 0;

            GameCore.overlayShown = false;
        }
    }

    // Writes num as decimal text into textBuffer and returns the index of the terminating zero.
    private static int formatNumber(int num, int _idx, int digitCount, boolean addSpace, boolean flag) {
        if (num < 0) {
            textBuffer[_idx++] = (byte) 45;

            num = -num;
        }

        for (int pos = 0; pos < digitCount; pos++) {
            // Digits are zero-padded to digitCount and higher digits are dropped, so 12345 with
            // digitCount 3 gives "345".
            digits[digitCount - 1 - pos] = (byte) (num % 10);
            num /= 10;
        }

        for (int pos = 0; pos < digitCount; pos++) {
            // Leading zeros are skipped unless flag is set, and the last digit is always written.
            // With digitCount 4, 42 prints "42", or "0042" with flag set, and 0 prints "0".
            if (flag || (digits[pos] > 0) || pos == digitCount - 1) {
                textBuffer[_idx++] = (byte) (digits[pos] + 48);

                flag = true;
            }
        }

        if (addSpace) {
            textBuffer[_idx++] = (byte) 32;
        }

        textBuffer[_idx] = (byte) 0;

        return _idx;
    }

    // Copies a string with a little-endian 16-bit length prefix into textBuffer.
    private static int copyString(byte[] data, int srcIdx, int destIdx, boolean addSpace) {
        // For example length bytes 5 and 1 give 5 | 1 << 8 = 261.
        int cnt = (data[srcIdx + 0] & 0xFF) | ((data[srcIdx + 1] & 0xFF) << 8);

        srcIdx += 2;

        for (int _idx = 0; _idx < cnt; _idx++) {
            textBuffer[destIdx] = data[srcIdx];

            destIdx++;
            srcIdx++;
        }

        if (addSpace) {
            textBuffer[destIdx++] = (byte) 32;
        }

        textBuffer[destIdx] = (byte) 0;
        
        // Returns the terminator index so the next write appends over it.
        return destIdx;
    }
 
    public static void updateState() {
        changed = false;

        switch (mode) {
        case 0:
        case 1:
        case 2:
            initLevel(24, 0);
            break;
        case 3:
        case 5:
            initLevel(24, 9);
            break;
        case 4:
            initLevel(29, 0);
            break;
        }

        int diff = scores[0] - scores[1];

        // Differences from -3 to 3 leave balance as is. A 5 to 1 score adds 2.
        if (diff > 3) {
            balance += 2;
        } else if (diff < -3) {
            balance -= 2;
        }
    }

    // Reads a big-endian int.
    private static int readInt(byte[] arr, int offset) {
        // The first byte needs no mask because the shift by 24 drops its sign bits. In the last
        // term, << binds tighter than &, so the byte is masked. For example 00 00 01 2C reads as
        // 300.
        return (arr[offset + 0] << 24) | ((arr[offset + 1] & 0xff) << 16) | ((arr[offset + 2] & 0xff) << 8) | (arr[offset + 3] << 0 & 0xff);
    }

    // Writes a big-endian int.
    private static void writeInt(byte[] arr, int offset, int val) {
        // readInt of the written bytes returns val unchanged.
        arr[offset + 0] = (byte) (val >> 24 & 0xff);
        arr[offset + 1] = (byte) (val >> 16 & 0xff);
        arr[offset + 2] = (byte) (val >> 8 & 0xff);
        arr[offset + 3] = (byte) (val >> 0 & 0xff);
    }
   
    private static void loadLevel(boolean flag) {
        int side;
        int offsetA;
        int offsetB;

        // When firstCell is curIndex it plays as team A with side 0; otherwise hudAlpha is team A
        // and side is 1.
        if (firstCell != curIndex) {
            side = 1;

            offsetA = hudAlpha;

            offsetB = firstCell;
        } else {
            side = 0;

            offsetA = firstCell;

            offsetB = hudAlpha;
        }

        if (flag) {
            for (int i = 0; i < 6; i++) {
                cheatActive[i] = false;
            }

            for (int i = 0; i < 14; i++) {
                scores[i] = 0;
            }

            for (int i = 0; i < 3; i++) {
                flagArray[i] = (byte) -1;
            }

            for (int i = 0; i < 16; i++) {
                cellBuf[i] = 0;
            }

            frame = 0;

            GameCore.matchStarting = true;

            GameCore.matchTime = ((activePage << 1) + 3) * 60 * 256 / 90 * 1000 >> 8;

            GameCore.setupMatch(mode, offsetA, offsetB, side);

            // toBytes must return at least 3 bytes, or arraycopy throws. Positions 1..3 take the
            // code and position 0 is set to 3.
            System.arraycopy(toBytes(codes[pageIndex][offsetA]), 0, animTable[0], 1, 3);

            byte[] tmp = null;

            System.arraycopy(toBytes(codes[pageIndex][offsetB]), 0, animTable[1], 1, 3);

            animTable[1][0] = (byte) 3;

            tmp = animTable[0];

            tmp[0] = (byte) 3;

            tmp = null;

            for (int i = 0; i < 4; i++) {
                readRecord(11, i, frameTable[i]);
            }

            for (int i = 0; i < 10; i++) {
                readRecord(12, i, tileTable[i]);
            }

            if (mode == 4) {
                GameCore.roundCount = 2;
                GameCore.setupMode = 9;
                GameCore.setState(4);
            } else {
                GameCore.setupMode = 5;
                GameCore.setState(4);
            }
        }

        // Teams are loaded on every call, not just after the full reset.
        GameCore.loadTeam(levelBytes, offsetA, currentOrder, 0, true);
        GameCore.loadTeam(levelBytes, offsetB, currentOrder, 1, true);

        // With flag true the reset above has already cleared cheatActive[1], so this only runs
        // when flag is false.
        if (cheatActive[1]) {
            cheatActive[1] = false;

            for (int k = 0; k < 11; k++) {
                // Replaces the low byte with 1 for all 11 team-1 players and keeps the higher
                // bits.
                GameCore.playerData[1][k][34] &= ~0xff;

                GameCore.playerData[1][k][34] |= 1;
            }
        }

        flagE = false;
    }
}
