import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen {

    private static GameCore owner;
    public static Image backgroundImage;
    public static Image frameImage;
    public static Image[] icons;
    private static int[] lastSettings;
    public static byte[] levelData;
    private static int[] lineLengths;
    public static Font[] fonts;
    private static int[] lineHeights;
    private static int screenId;
    private static int scrollLimit;
    private static int scrollOffset;
    private static int lastEntry;
    private static int itemIndex;
    private static int flags;
    private static int nextState;
    private static boolean changed;
    private static boolean confirmFlag;
    private static boolean finish;
    private static int auxValue;
    public static int drawStage;
    private static int[] columnOffsets;
    private static String fontKeyA = "xxx88xxxxxxxxxxxxxx88x88x88x88x88x88x88";
    private static String fontKeyB = "xxxxxxxxxxxx8";
    private static String fontKeyC = "xxxxxxxxxxxxx88x";
    public static int groupIndex;
    public static int layoutMode;
    public static int pageIndex;
    private static byte[] flagBytes;
    private static byte[] pairings;
    private static byte cursorX;
    private static byte cursorY;
    private static byte keyState;
    private static byte pageBase;
    private static byte pageIndex2;
    private static int groupCount;
    private static int savedCursorB;
    private static byte[] currentOrder;
    private static byte[] identityOrder;
    private static byte[] extraData;
    private static byte[] backupData;
    private static byte lastKey;
    private static byte[] encodingTable = {10, 4, 20, 7, 8, 19, 28, 25, 1, 14, 23, 18, 17, 12, 0, 21, 13, 11, 31, 6, 3,
            5, 2, 15, 9, 26, 16, 27, 24, 30, 29, 22};
    private static int[] digitCodes = {64, 65, 66, 67, 68, 69, 70, 71, 72, 73};
    private static int optionA;
    private static int altIndex;
    private static int activePage;
    public static int mode;
    private static int entityIndex;
    public static int difficulty;
    public static int level;
    public static int globalLevel;
    private static int knockoutCount;
    private static int cellCount;
    private static int auxCount;
    public static int curIndex;
    public static int firstCell;
    public static int hudAlpha;
    private static int hudStep;
    private static int frame;
    private static byte[] flagArray;
    public static int[] stats;
    private static byte[] cellBuffer;
    public static byte[] valuesArray;
    private static byte[][] shuffleState;
    private static byte[] iconMapBytes;
    private static byte[] userPaletteData;
    private static Image[] cursorImages;
    private static byte[] cursorCodes;
    private static String[][] menuItems;
    private static int[] digitBuffer;
    public static int difficultyBonus = 0;
    private static int itemPos;

    // order in which the eight frame pieces are drawn
    private static int[] drawOrder = {1, 6, 4, 3, 2, 7, 0, 5};
    private static boolean finished;

    /**
     * Runs the work for a screen when it is entered (phase 2) or left (phase 3).
     */
    private static void updateScreen(int state, int updateArg) {
        // Only phases 2 and 3 do any work, and screens not listed do nothing.
        switch (updateArg) {
            case 2: {
                switch (state) {
                    case 6: {
                        int i = 0;
                        // The current settings are copied both into the editable lineLengths and
                        // into lastSettings. This lets leaving the screen either keep the edits or
                        // restore the snapshot. Indices 0, 1 and 2 hold difficulty, level and
                        // page.
                        lastSettings[i] = lineLengths[i++] = difficulty;
                        lastSettings[i] = lineLengths[i++] = level;
                        lastSettings[i] = lineLengths[i++] = activePage;
                        break;
                    }
                    case 22: {
                        lineLengths[0] = (entityIndex = optionA);
                        break;
                    }
                    case 23: {
                        lineLengths[0] = (entityIndex = altIndex);
                        break;
                    }
                    case 9: {
                        if (keyState >= knockoutCount) {
                            mode = 5;
                            layoutMode = 0;
                        }
                        break;
                    }
                    // Screen 13 falls through into 12. In modes 2 and 4 the two selections then
                    // start at 0 and 1, so they already differ as the input loops require.
                    case 13:
                        lineLengths[1] = 1;
                    case 12: {
                        lineLengths[0] = 0;
                        for (int i = 0; i < 16; i++) {
                            identityOrder[i] = (byte) i;
                        }
                        if (mode != 2 && mode != 4) {
                            break;
                        }
                        lineLengths[1] = 1;
                        break;
                    }
                    case 24: {
                        // Turns the two counts into percentages. Integer division truncates, and
                        // the second is taken as the remainder so the pair always sums to 100. For
                        // example, 1 and 2 give 33 and 67. With both counts 0 the old values are
                        // kept and no division happens.
                        int total = stats[12] + stats[13];
                        if (total > 0) {
                            stats[10] = (stats[12] * 100) / total;
                            stats[11] = 100 - stats[10];
                        }
                        break;
                    }
                    case 29: {
                        getEntryOffset(screenId, 2);
                        setColumnOffsets(fonts[0], fontKeyC);
                        break;
                    }
                    case 18:
                        if (mode == 5) {
                            int rowCount = 768 / (lineHeights[2] >> 1) - 1;
                            scrollLimit = 140;
                            scrollOffset = scrollLimit * 4;
                        } else {
                            setColumnOffsets(fonts[0], fontKeyB);
                            scrollOffset = (columnOffsets[0] * 5) - 108;
                            int u;
                            // No bound on the search: curIndex must occur in encodingTable. The
                            // table has 32 entries in groups of four, so groupIndex is 0-7. For
                            // example, position 13 gives group 3.
                            for (u = 0; encodingTable[u] != curIndex; u++)
                                ;
                            groupIndex = u >> 2;
                        }

                        flags &= ~5;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        break;
                    case 20:
                    case 21: {
                        for (int i = 0; i < 15; i++) {
                            cellBuffer[i] = 10;
                        }
                        owner.applyPalette(optionA, cellBuffer);
                        hudStep = -1;
                        // The scroll range is the text width beyond the 128-pixel screen. Text
                        // narrower than the screen gives 0 after clamping.
                        scrollOffset = measureText(fontKeyA.getBytes(), 0, fontKeyA.length()) - 128;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        setColumnOffsets(fonts[0], fontKeyA);
                        break;
                    }
                    // Screens 15 and 16 fall through so they load the background and the logo,
                    // while 17 loads only the logo. A failed load is ignored and leaves the field
                    // as it was.
                    case 15:
                    case 16: {
                        try {
                            backgroundImage = Image.createImage("/bg_a.png");
                        } catch (Exception e) {
                        }
                    }
                    case 17: {
                        try {
                            icons[5] = Image.createImage("/wclogo.png");
                        } catch (Exception e) {
                        }
                        break;
                    }
                    // The raw bytes are dropped once both cursor images are built. On a failure
                    // cursorImages may be missing or only partly filled.
                    case 14:
                        try {
                            cursorCodes = owner.loadBytes("/user.bin", 8);
                            iconMapBytes = owner.loadBytes("/user.png", 182);
                            userPaletteData = owner.loadBytes("/userpal.bin", 52);
                            cursorImages = new Image[2];
                            cursorImages[0] = owner.buildImage(iconMapBytes, userPaletteData, 182, 0);
                            cursorImages[1] = owner.buildImage(iconMapBytes, userPaletteData, 182, 1);
                            iconMapBytes = null;
                            userPaletteData = null;
                        } catch (Exception e) {
                        }
                        break;
                }
                break;
            }
            case 3: {
                switch (state) {
                    case 5: {
                        if (finish) {
                            break;
                        }
                        mode = itemIndex;
                        if (mode != 3 && mode != 5) {
                            GameCore.soundPending = false;
                        }
                        // In mode 3, when keyState is 1 or 2, or when keyState is 3 or more with
                        // cursorX below 4, the next screen becomes 3 with 5 recorded as the entry
                        // to return to.
                        if (!finish && mode == 3
                                && (keyState > 0 && keyState < 3 || keyState >= 3 && cursorX < 4)) {
                            finish = false;
                            nextState = 3;
                            lastEntry = 5;
                        }
                        break;
                    }
                    case 6: {
                        int i = 0;
                        // Without finish the edited values are committed. With finish the snapshot
                        // is restored, and sound is reapplied only when difficulty differs from
                        // it.
                        if (!finish) {
                            difficulty = lineLengths[i++];
                            level = lineLengths[i++];
                            activePage = lineLengths[i++];
                        } else {
                            if (lineLengths[i] != lastSettings[i]) {
                                difficulty = lastSettings[i];

                                GameCore.soundManager.setSoundEnabled(difficulty == 1);
                                if (GameCore.soundManager.hasMusic()) {
                                    if (difficulty == 1) {
                                        GameCore.soundManager.lock();
                                        System.out.println("starting music 3!");
                                        GameCore.soundManager.playMusic(0, true);
                                    } else {

                                        GameCore.soundManager.lock();
                                    }
                                }
                            }
                            // i is still 0 here, so the pre-increments read snapshot indices 1 and
                            // 2.
                            level = lastSettings[++i];
                            activePage = lastSettings[++i];
                        }
                        // Level 0 gives 0, level 1 gives 10, and any other level gives 20.
                        difficultyBonus = (level == 0 ? 0 : (level == 1 ? 10 : 20));
                        saveRecordStore();
                        break;
                    }

                    case 3: {
                        currentOrder = extraData;
                        curIndex = groupCount;

                        try {
                            pageIndex = pageBase;

                            loadLevelHeader(pageIndex);
                        } catch (Exception e) {
                        }

                        sortByCount();

                        for (int i = 0; i < 16; i++) {
                            valuesArray[i] = 0;
                        }
                        break;
                    }

                    case 9: {
                        if (lastEntry == 3 && finish) {
                            nextState = 5;
                            finish = true;
                        }
                        if (mode == 5) {
                            boolean newf = true;
                            // Finds the pair in pairings (eight pairs at [2k], [2k+1]) that holds
                            // curIndex and puts it in firstCell/hudAlpha order. If the partner is
                            // at or above cellCount, the turn is played, saved and the scan
                            // repeats. The loop ends when no pair holds curIndex or the partner is
                            // below cellCount, so it stops only if playTurn changes curIndex or
                            // pairings.
                            while (newf) {
                                newf = false;
                                for (int j = 0; j < 16; j = j + 2) {
                                    if (curIndex == pairings[j]) {
                                        firstCell = curIndex;
                                        hudAlpha = pairings[j + 1];
                                        if (hudAlpha >= cellCount) {
                                            newf = true;
                                            playTurn();
                                            saveRecordStore();
                                        }
                                        break;
                                    } else if (curIndex == pairings[j + 1]) {
                                        hudAlpha = curIndex;
                                        firstCell = pairings[j];
                                        if (firstCell >= cellCount) {
                                            newf = true;
                                            playTurn();
                                            saveRecordStore();
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        if (mode == 3) {
                            for (int j = 0; j < cellCount; j += 2) {
                                if (curIndex == shuffleState[keyState][j]
                                        || curIndex == shuffleState[keyState][j + 1]) {
                                    firstCell = shuffleState[keyState][j];
                                    hudAlpha = shuffleState[keyState][j + 1];
                                    GameCore.pairPattern = shuffleC[(keyState << 4) + (j >> 1)];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Mode 3 resets extraData to identity order and mode 5 resets backupData. Mode
                    // 3 resets the board before the header is loaded, and the other modes reset it
                    // after.
                    case 12: {
                        if (lastEntry == 4 && finish) {
                            nextState = 5;
                            finish = true;
                            break;
                        }
                        if (!finish) {
                            if (mode == 3 || mode == 5) {
                                if (mode == 3) {
                                    currentOrder = extraData;

                                    for (int i = 0; i < 16; i++) {
                                        currentOrder[i] = (byte) i;
                                    }
                                    curIndex = groupCount = lineLengths[0];

                                    if (!finish) {
                                        nextState = 9;
                                        globalLevel = 0;
                                        resetBoard();
                                    }
                                    pageBase = 0;

                                } else {
                                    currentOrder = backupData;
                                    for (int i = 0; i < 16; i++) {
                                        currentOrder[i] = (byte) i;
                                    }
                                    curIndex = savedCursorB = lineLengths[0];
                                    pageIndex2 = 0;
                                }

                            }
                            pageIndex = 0;
                            loadLevelHeader(pageIndex);

                            if (mode != 3) {
                                resetBoard();
                            }

                            for (int i = 0; i < 16; i++) {
                                valuesArray[i] = 0;
                            }
                        }
                        break;
                    }
                    case 14: {
                        cursorCodes = null;
                        cursorImages = null;
                        // Choice 0 continues from firstCell and any other choice from hudAlpha. In
                        // mode 4 choice 2 goes back to firstCell and sets result 2.
                        curIndex = lineLengths[0] == 0 ? firstCell : hudAlpha;
                        if (mode == 4 && !finish) {
                            if (lineLengths[0] == 2) {
                                GameCore.resultCode = 2;
                                curIndex = firstCell;
                            } else {
                                GameCore.resultCode = 1;
                            }
                            nextState = 34;

                        }
                        break;

                    }
                    case 22: {
                        // With bit 0x20 set, the value saved on entry in entityIndex is kept and
                        // the edit is discarded. Otherwise the edited selection is committed.
                        if ((GameCore.inputFlags & 0x20) == 0) {
                            optionA = lineLengths[0];
                            break;
                        }
                        optionA = entityIndex;
                        break;
                    }
                    case 23: {
                        if ((GameCore.inputFlags & 0x20) == 0) {
                            altIndex = lineLengths[0];
                            break;
                        }
                        altIndex = entityIndex;
                        break;
                    }
                    case 24: {
                        // Phase 6 loads the level and starts play. Phase 7 plays a turn and saves.
                        // Any other phase does nothing here.
                        if (GameCore.phase == 6) {
                            loadLevel(false);
                            GameCore.phase = 3;
                            owner.setState(4);
                        } else if (GameCore.phase == 7) {
                            playTurn();
                            saveRecordStore();
                        }
                        break;
                    }

                    case 15:
                    case 16:
                    case 17: {
                        // Images loaded on entry to 15-17 are released on leaving, whichever of
                        // the three was shown.
                        backgroundImage = null;
                        icons[5] = null;
                        System.gc();
                        keyState = -1;
                        cursorX = 5;
                        if (state == 15 && flagBytes[32] != curIndex) {
                            nextState = 5;
                        }
                        break;
                    }
                    case 19:
                    case 18: {
                        // Moving between screens 18 and 19 keeps all state. The reset below runs
                        // only when leaving to any other screen.
                        if ((state == 18 && nextState == 19) || (state == 19 && nextState == 18)) {
                            break;
                        }
                        scrollLimit = 32;
                        if (finished && mode == 3) {
                            mode = 5;
                            finished = false;
                            byte[] temp = new byte[16];
                            for (int i = 0; i < 16; i++) {
                                temp[i] = -1;
                            }
                            // Rebuilds sixteen slots from thirty-two entries read downward from
                            // digitBuffer[cellCount], so cellCount must be at least 31. Each entry
                            // must occur in encodingTable or the search runs off the array. Its
                            // position >> 2 picks a group, which owns slots 2*group and 2*group+1.
                            // For example, position 9 is group 2, which fills slot 4, then 5. A
                            // third entry for a group is dropped, and an unfilled slot stays -1.
                            for (int i = 0; i < 32; i++) {
                                byte nb1 = (byte) digitBuffer[cellCount - i];
                                int ii = 0;
                                while (encodingTable[ii++] != nb1)
                                    ;
                                byte np1 = (byte) ((ii - 1) >> 2);
                                if (temp[np1 * 2] == -1) {
                                    temp[np1 * 2] = encodingTable[ii - 1];
                                } else {
                                    if (temp[np1 * 2 + 1] == -1) {
                                        temp[np1 * 2 + 1] = encodingTable[ii - 1];
                                    }
                                }
                            }
                            // The sixteen rebuilt slots go back downward from
                            // digitBuffer[cellCount], over part of the range just read.
                            for (int i = 0; i < 16; i++) {
                                digitBuffer[cellCount - i] = temp[i];
                            }
                            temp = null;
                            currentOrder = backupData;
                            for (int i = 0; i < 16; i++) {
                                currentOrder[i] = (byte) i;
                            }
                            loadLevelHeader(pageIndex);
                            resetBoard();
                            for (int i = 0; i < 16; i++) {
                                valuesArray[i] = 0;
                            }
                            nextState = cursorY;
                            lastEntry = 0;
                        }
                        break;
                    }

                    case 13: {
                        currentOrder = identityOrder;
                        firstCell = lineLengths[0];
                        hudAlpha = lineLengths[1];
                        pageIndex = 0;
                        loadLevelHeader(pageIndex);
                        for (int i = 0; i < 16; i++) {
                            valuesArray[i] = 0;
                        }
                        break;
                    }

                }
                break;
            }

        }

    }

    public static void idleUpdate() {
    }

    /**
     * k is the action code. key_phase 0 runs actions, 1 steps selections down and 4 steps them up,
     * and 1 and 4 share the option and sound handling.
     */
    private static void handleInput(int state, int k, int key_phase, int go_to_menu) {

        int i, j;
        if (key_phase == 0) {
            // Keys 64-73 are the ten digit codes. go_to_menu indexes digitCodes, so it must be
            // 0-9.
            if (k >= 64 && k <= 73) {
                itemPos = go_to_menu;
                lastEntry = 30;
                j = getEntryOffset(31, 2);
                FIFAWC.patchVersion(levelData);
                levelData[j + 18 + 0] = (byte) digitCodes[itemPos];
            }
            // Looks for curIndex in flagBytes[32..34], and the last match wins. With no match j
            // stays 0, the next screen is 0 and lastKey becomes -32.
            if (k == 29 && mode == 5 && cursorX == 4) {
                j = 0;
                for (i = 32; i < 35; i++) {
                    if (flagBytes[i] == curIndex) {
                        j = i;
                    }
                }
                if (j != 0) {
                    nextState = 15;
                } else {
                    nextState = 0;
                }
                lastKey = (byte) (j - 32);
            }
            if (k == 12 || k == 11) {
                currentOrder = identityOrder;
                pageIndex = 0;
                loadLevelHeader(pageIndex);
                // Masking with 0xFF keeps the random value non-negative before the modulo. The
                // second cell is drawn until it differs from the first, so cellCount must be at
                // least 2 or the loop never ends.
                firstCell = (owner.nextRandom() & 0xFF) % cellCount;
                do {
                    hudAlpha = (owner.nextRandom() & 0xFF) % cellCount;
                } while (hudAlpha == firstCell);
                curIndex = firstCell;
            }
            if (k == 9) {
                keyState = 0;
                cursorX = 0;
            }
            // Keys 34-48 stand for slots 0-14, and hudStep holds the selected slot, -1 for none.
            // Slots whose value is 2 or 4 cannot be picked. Picking the selected slot again clears
            // it. Two slots below 11 swap freely. Two slots both at 11 or above never swap.
            if (k >= 34 && k <= 48) {
                if (state != 21 || frame < 3) {
                    i = k - 34;
                    if (valuesArray[currentOrder[i]] != 4
                            && valuesArray[currentOrder[i]] != 2) {
                        if (hudStep == i) {
                            hudStep = -1;
                        } else if (hudStep == -1) {
                            if (state != 21
                                    || (flagArray[0] != i && flagArray[1] != i && flagArray[2] != i)) {
                                hudStep = i;
                            }
                        } else if (i < 11 || hudStep < 11) {
                            if (hudStep < 11 && i < 11) {
                                byte b = currentOrder[i];
                                currentOrder[i] = (byte) currentOrder[hudStep];
                                currentOrder[hudStep] = b;
                                hudStep = -1;
                            } else {
                                // A swap that involves a slot from 11 to 14 is, on screen 21,
                                // recorded in flagArray[frame]. A recorded slot cannot be used
                                // again, and the frame < 3 check stops input after three records.
                                int picked = -1;
                                if (i > 10) {
                                    picked = i;
                                }
                                if (hudStep > 10) {
                                    picked = hudStep;
                                }
                                if (state != 21
                                        || (flagArray[0] != picked && flagArray[1] != picked
                                                && flagArray[2] != picked)) {
                                    if (state == 21 && picked >= 0) {
                                        flagArray[frame] = (byte) picked;
                                        frame++;
                                    }
                                    byte b;
                                    b = currentOrder[i];
                                    currentOrder[i] = currentOrder[hudStep];
                                    currentOrder[hudStep] = b;
                                    hudStep = -1;
                                }
                            }
                        }
                    }
                }
            }
            if (k == 10) {
                finish = true;
            } else if (k == 75) {
                confirmFlag = true;
            } else if (k == 4) {
                saveRecordStore();

                owner.setState(10);
            } else if (k == 3) {
                if (GameCore.pendingReset) {
                    owner.clearInput();
                }
            } else if (k == 61) {
                loadLevel(false);
                GameCore.phase = 3;
                owner.setState(4);
                lastEntry = 0;
            } else if (k == 16) {
                finish = true;
                nextState = lastEntry;
                // layoutMode takes cursorX + 1 and falls back to 0 outside 0-4.
                if ((mode == 5 || mode == 3) && lastEntry != 25 && lastEntry != 0 && screenId == 24) {
                    layoutMode = cursorX + 1;
                    if (layoutMode > 4 || layoutMode < 0) {
                        layoutMode = 0;
                    }
                    for (i = 0; encodingTable[i] != curIndex; i++)
                        ;
                    groupIndex = i >> 2;
                    nextState = 18;
                }
            } else if (k == 62) {
                for (i = 0; i < 16; i++) {
                    valuesArray[i] = 0;
                }

                GameCore.phase = 7;

                owner.setActive(true);
                GameCore.soundManager.playMusic(0, true);
                nextState = 0;
            }
        }
        if (key_phase == 1 || key_phase == 4) {
            if (k == 49 || k == 51) {
                if (k == 49) {
                    optionA = lineLengths[0];
                } else {
                    altIndex = lineLengths[0];
                }
            }
            if (k == 13) {
                GameCore.soundManager.setSoundEnabled(lineLengths[0] == 1);
                if (!GameCore.soundManager.hasMusic()) {
                    if (lineLengths[0] == 1) {
                        GameCore.soundManager.playSfx(0, false);
                    } else {
                        GameCore.soundManager.lock();
                    }
                } else {
                    if (lineLengths[0] == 1) {
                        System.out.println("starting music 3!");
                        GameCore.soundManager.playMusic(0, true);
                    } else {
                        GameCore.soundManager.lock();
                    }
                }
            }
        }
        if (key_phase == 1) {

            // Steps the selection with wrap-around. In modes 2 and 4 the two selections may never
            // be equal, so the loop skips the other one's value. That needs menuItems[0] to have
            // at least two items or it never ends.
            if (k == 20) {
                do {
                    lineLengths[0]--;
                    if (lineLengths[0] < 0) {
                        lineLengths[0] = menuItems[0].length - 1;
                    }
                } while (lineLengths[0] == lineLengths[1] && (mode == 2 || mode == 4));
            }
            if (k == 21) {
                do {
                    lineLengths[1]--;
                    if (lineLengths[1] < 0) {
                        lineLengths[1] = menuItems[0].length - 1;
                    }
                } while (lineLengths[0] == lineLengths[1] && (mode == 2 || mode == 4));
            }
        }
        if (key_phase == 4) {
            if (k == 20) {
                do {
                    lineLengths[0]++;
                    if (lineLengths[0] >= menuItems[0].length) {
                        lineLengths[0] = 0;
                    }
                } while (lineLengths[0] == lineLengths[1] && (mode == 2 || mode == 4));
            }
            if (k == 21) {
                do {
                    lineLengths[1]++;
                    if (lineLengths[1] >= menuItems[0].length) {
                        lineLengths[1] = 0;
                    }
                } while (lineLengths[0] == lineLengths[1] && (mode == 2 || mode == 4));
            }
        }
    }

    public static void paintBackground(Graphics graphics, int stage) {
        // Everything is drawn inside a fixed 128 by 128 area. The listed full-screen states skip
        // the frame, the title bar and the corner icon.
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(7220);
        graphics.fillRect(0, 0, 128, 128);
        if (screenId != 18 && screenId != 20 && screenId != 21 && screenId != 24 && screenId != 15
                && screenId != 16 && screenId != 17 && screenId != 34 && screenId != 19) {
            graphics.drawImage(frameImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0);
            graphics.fillRoundRect(37, 23, 128, 14, 5, 5);
            graphics.setColor(4386);
            graphics.fillRoundRect(39, 25, 128, 10, 5, 5);
            graphics.drawImage(icons[0], 127, 1, Graphics.RIGHT | Graphics.TOP);
        }
        if (drawStage > 5) {
            return;
        }
    }

    /**
     * Fills a box with a colour and draws its border from the eight tile pieces
     * (four corners and four repeated edges) described in tiles.
     */
    private static void drawFrame(Graphics graphics, Image image, byte[] tiles, int x, int y, int width,
            int height, int color) {
        // tiles holds four bytes per piece, with width at [0] and height at [1]. Pieces 0, 2, 5
        // and 7 are the bottom-left, top-left, bottom-right and top-right corners. Pieces 1, 6, 4
        // and 3 are the left, right, top and bottom edges.
        x--;
        graphics.setClip(x + tiles[4], y + tiles[17], width - (tiles[4] << 1), height - (tiles[13] + tiles[13]));
        graphics.setColor(color);
        graphics.fillRect(x + tiles[4], y + tiles[17], width - (tiles[4] << 1), height - (tiles[17] + tiles[13]));
        for (int n = 0; n <= 7; n++) {
            byte tileW = tiles[drawOrder[n] * 4 + 0];
            byte tileH = tiles[drawOrder[n] * 4 + 1];
            switch (drawOrder[n]) {
                case 0: {
                    owner.drawTile(graphics, image, tiles, 0, x, y + (height - tileH) - 1, true);
                    break;
                }
                case 1: {
                    // The do-while draws at least one tile even when the gap is shorter. A last
                    // tile is then placed flush with the end to close any gap. For example, with
                    // height 40 and tile height 8, tiles go at 8, 16 and 24, and 24 is drawn
                    // again.
                    int pos = y + tileH;
                    int end = y + (height - tileH);
                    do {
                        owner.drawTile(graphics, image, tiles, 1, x, pos, true);
                    } while ((pos += tileH) < end);
                    owner.drawTile(graphics, image, tiles, 1, x, end - tileH, true);
                    break;
                }
                case 2: {
                    owner.drawTile(graphics, image, tiles, 2, x, y, true);
                    break;
                }
                case 3: {
                    int pos = x + tileW;
                    int bottom = y + (height - tileH) - 1;
                    int end = x + (width - tileW);
                    do {
                        owner.drawTile(graphics, image, tiles, 3, pos, bottom, true);
                    } while ((pos += tileW) < end);
                    owner.drawTile(graphics, image, tiles, 3, end - tileW, bottom, true);
                    break;
                }
                case 4: {
                    int pos = x + tileW;
                    int end = x + (width - tileW);
                    do {
                        owner.drawTile(graphics, image, tiles, 4, pos, y, true);
                        pos += tileW;
                    } while (pos + tileW < end);
                    owner.drawTile(graphics, image, tiles, 4, end - tileW, y, true);
                    break;
                }
                case 5: {
                    owner.drawTile(graphics, image, tiles, 5, x + (width - tileW), y + (height - tileH) - 1, true);
                    break;
                }
                case 6: {
                    int pos = y + tileH;
                    int right = x + (width - tileW);
                    int end = y + (height - tileH);
                    do {
                        owner.drawTile(graphics, image, tiles, 6, right, pos, true);
                    } while ((pos += tileH) < end);
                    owner.drawTile(graphics, image, tiles, 6, right, end - tileH, true);
                    break;
                }
                case 7: {
                    owner.drawTile(graphics, image, tiles, 7, x + (width - tileW), y, true);
                    break;
                }
                default:
                    break;
            }
        }
    }

}
