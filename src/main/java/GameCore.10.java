import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class GameCore extends FullCanvas implements Runnable {

    public static GameScreen gameState;
    public static int randomValue;
    public static SoundManager logic;
    public static boolean busy = false;
    public static int loadProgress;
    private static int timer;
    private static int mode;
    private static int idleTicks;
    public static int lives;
    public static int combo;
    private static Image[] logoImages;
    private static boolean logoLoaded;
    private static byte[] pitchMap;
    private static byte[] pitchData;
    private static byte[] pitchPalette;
    private static Image imgScore;
    private static Image imgScore2;
    private static Image imgGoalBadge;
    private static byte[] keyData;
    private static byte[] kitTable;
    public static Image replayImage;
    private static Image targetImage;
    private static Image scoreImage;
    private static Image imgGoalBadge2;
    private static Image imgWall;
    private static Image penaltyImage;
    private static byte[] wallData;
    private static byte[] highScores;
    private static byte[] fontData;
    private static byte[] penaltyData;
    private static int[] scanLines;
    private static byte[] playerStateData;
    private static Image cornerFlagImage;
    private static int[] playerState;
    private static int cursorY2;
    private static int[][] boardA;
    private static byte[][] columnTable;
    private static byte[][] framesB;
    private static byte[][] bufferSet;
    private static int[][] cellIndex;
    private static int[] angleTable;
    private static byte[] flagBytes;
    private static int[] bucketIndex;
    private static byte[] boardBytes;
    private static byte[] colBuffer;
    private static byte[] rowBuffer;
    private static byte[] powerupState;
    public static byte difficulty;
    private static short[] commandBuf;
    private static int charCode;
    private static int counter;
    public static int cursorSpeed;
    public static int level;
    private static boolean captureFlag;
    private static boolean aimLeft;
    private static boolean aimRight;
    private static boolean checkFlag;
    private static Image textBadge;
    private static Image bottomBarImage;
    private static Image textSign2;
    private static Image hudImage;
    private static Image hudBarImage;
    private static byte[] hudData;
    public static boolean resourcesReady = false;
    private static int[] sinTable;
    private static byte[] atanTable;
    public static int launchCount;
    private static int forFlag;
    public static byte[] tableB;
    private static int[] rowOffsets = {0, 0, 0, 0};
    private static int[] colOffsets = {0, 0, 0, 0, 0};

    /**
     * idleTicks delays the load. After it goes negative, assets are released, fully unless lives
     * is 3 or 8, and lives is used as the mode to enter.
     */
    private static void tickLoading(Graphics g) {
        drawLoadingBar(g);
        idleTicks--;
        if (idleTicks < 0) {
            unloadResources(lives != 3 && lives != 8);
            if (gameState.loadStage(loadProgress)) {
                if (combo == 7) gameState.updateState();
                System.gc();
                setMode(lives);
            }
        }
    }

    private static void drawSplash(Graphics g) {
        // Both times are truncated to int, so the subtraction still gives the right gap after the
        // low 32 bits wrap.
        int diff = (int)System.currentTimeMillis() - timer;
        try {
            g.setGrayScale(255);
            g.fillRect(0, 0, 128, 128);
            int y = 64;
            if (mode == 2) y = 64;
            if (mode == 2) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(logoImages[mode], 64, 64, 2 | 1);
            } else {
                g.drawImage(logoImages[mode], 64, y, 2 | 1);
            }
        } catch (Exception ex) {
            if (mode >= 3) {
                gameState.releaseResources();
                loadProgress = 0;
                mode = 2;
            }
        }
        // Each logo stays up for more than 2000 ms before mode advances.
        if (diff > 2000) {
            timer = (int)System.currentTimeMillis();
            mode++;
            if (mode == 3) {
                // Once the logos are released, logoImages is null and a draw in mode 3 or above
                // ends in the handler above.
                for (int i = 0; i < 5; i++) logoImages[i] = null;
                logoImages = null;
                System.gc();
                busy = false;
                // Spins until every stage has loaded, so the splash blocks until loading is done.
                while (!gameState.loadStage(loadProgress)) { }
                setMode(2);
            }
        }
    }

    /**
     * Runs one stage per call. It returns false and advances loadProgress on success. Stage 8
     * returns true and resets loadProgress to 0.
     */
    private static boolean loadStage(boolean full, int stage) {
        System.gc();
        try {
            switch (stage) {
            case 0: { // pitch image
                if (((GameScreen)gameState).fontImages != null) {
                    ((GameScreen)gameState).fontImages[0] = null;
                    ((GameScreen)gameState).fontImages[1] = null;
                    ((GameScreen)gameState).fontImages[2] = null;
                    ((GameScreen)gameState).fontImages[3] = null;
                    ((GameScreen)gameState).fontImages = null;
                }
                ((GameScreen)gameState).dataTable = null;
                if (difficulty != 0) {
                    pitchData = readResource("/pitch.png", 420);
                    pitchPalette = readResource("/pitchpal.bin", 40);
                    imgScore = loadPackedImage(pitchData, pitchPalette, 420, difficulty - 1);
                } else {
                    imgScore = Image.createImage("/pitch.png");
                }
                break;
            }
            case 1: { // player atlases
                int i1 = 1;
                int i2 = 7;
                // If both kits map to the same palette index, the second team switches to kit pair
                // 5. If that still clashes, the first team switches to pair 3. Each kit takes the
                // colours at indexes i - 1 and i.
                if (paletteIndex[kitTable[i1]] == paletteIndex[kitTable[i2]]) i2 = 5;
                if (paletteIndex[kitTable[i1]] == paletteIndex[kitTable[i2]]) i2 = 5;
                if (paletteIndex[kitTable[i1]] == paletteIndex[kitTable[i2]]) i1 = 3;
                // The atlas is read once and recoloured twice.
                byte[] atlas = readResource("/players_new.png", 2720);
                imgScore2 = makeImageWithChecksum(atlas, 2720, palette[kitTable[i1 - 1]], palette[kitTable[i1]]);
                imgGoalBadge = makeImageWithChecksum(atlas, 2720, palette[kitTable[i2 - 1]], palette[kitTable[i2]]);
                atlas = null;
                break;
            }
            case 2: // player data
                keyData = readResource("/players_new.bin", 240);
                break;
            case 3: // pitch + ball assets
                pitchMap = readResource("/pitch.map", 5184);
                initMap(imgScore, pitchMap, 144, 36);
                wallData = readResource("/goalbits.bin", 16);
                scoreImage = Image.createImage("/goalbits.png");
                imgWall = Image.createImage("/marker.png");
                imgGoalBadge2 = Image.createImage("/ball.png");
                cornerFlagImage = Image.createImage("/cornerflag.png");
                replayImage = Image.createImage("/replay.png");
                break;
            case 4: // HUD assets
                highScores = readResource("/markoff.bin", 60);
                playerStateData = readResource("/pstate.bin", 200);
                hudImage = Image.createImage("/hud.png");
                hudData = readResource("/hud.bin", 48);
                hudBarImage = Image.createImage("/hud_bar.png");
                // Sizes come from hud.bin. Width is a tile count times 18, so hudData[24] = 5
                // gives 90 pixels.
                textBadge = Image.createImage(hudData[24] * 18, hudData[25]);
                drawTopBar(textBadge.getGraphics());
                bottomBarImage = Image.createImage(hudData[36] * 7, hudData[37]);
                drawBottomBar(bottomBarImage.getGraphics());
                textSign2 = Image.createImage(hudData[4] * 18, hudData[5]);
                drawLeftPanel(textSign2.getGraphics());
                break;
            case 5: { // tables
                initSinTable();
                // 520 = 8 blocks of 64 plus an 8-byte tail. The tail is copied from bytes 24..31
                // of atan.bin to offset 512.
                atanTable = new byte[520];
                byte[] tmp = readResource("/atan.bin", 32);
                System.arraycopy(tmp, 24, atanTable, 512, 8);
                int i = 0;
                // The first 16 bytes give 8 pairs, passed with block offsets 0, 64, …, 448.
                for (int j = 0; i < 16; j += 64) {
                    fillTable(tmp, tmp[i], j, tmp[i + 1]);
                    i += 2;
                }
                tmp = null;
                System.gc();
                powerupState = new byte[43];
                // Only the first 36 entries start at -1; entries 36..42 stay 0.
                for (int k = 0; k < 36; k++) powerupState[k] = -1;
                break;
            }
            case 6: // penalty assets, buffers
                // When full is false, the penalty assets and buffers are reused. They must still
                // exist from an earlier full load that no full unload has cleared.
                if (full) {
                    penaltyImage = Image.createImage("/penalties.png");
                    penaltyData = readResource("/penalties.bin", 12);
                }
                if (full) {
                    columnTable = new byte[24][44];
                    framesB = new byte[32][44];
                    bufferSet = new byte[2][384];
                    cellIndex = new int[2][11];
                    commandBuf = new short[8000];
                    playerState = new int[19];
                    colBuffer = new byte[24];
                    rowBuffer = new byte[32];
                    scanLines = new int[2];
                    boardA = new int[2][];
                    angleTable = new int[11];
                    flagBytes = new byte[8];
                    bucketIndex = new int[11];
                    boardBytes = new byte[32];
                }
                // colBuffer matches the 24 lateral layers: the first 2 are -32, the last 2 are 14,
                // and the rest are 0.
                for (int i = 0; i < 24; i++) {
                    if (i < 2) colBuffer[i] = -32;
                    else if (i > 21) colBuffer[i] = 14;
                    else colBuffer[i] = 0;
                }
                // rowBuffer matches the 32 depth rows: the first 4 are 56, the last 4 are -125,
                // and the rest are 0.
                for (int i = 0; i < 32; i++) {
                    if (i < 4) rowBuffer[i] = 56;
                    else if (i > 27) rowBuffer[i] = -125;
                    else rowBuffer[i] = 0;
                }
                break;
            case 7: // marker image + flags
                cursorSpeed = 7;
                aimLeft = false;
                aimRight = false;
                captureFlag = false;
                level = 7;
                checkFlag = false;
                targetImage = Image.createImage("/target.png");
                break;
            case 8: // fonts (final)
                resourcesReady = true;
                logic.reset();
                loadProgress = 0;
                logoLoaded = false;
                ((GameScreen)gameState).dataTable = null;
                ((GameScreen)gameState).dataTable = readResource("/font.bin", 598);
                ((GameScreen)gameState).fontImages = new Image[4];
                ((GameScreen)gameState).fontImages[0] = null;
                ((GameScreen)gameState).fontImages[1] = null;
                ((GameScreen)gameState).fontImages[2] = null;
                ((GameScreen)gameState).fontImages[0] = Image.createImage("/font.png");
                ((GameScreen)gameState).renderStep = 0;
                return true;
            default:
                break;
            }
        } catch (Exception ex) {
            // loadProgress is left unchanged, so the next call retries the same stage.
            return false;
        }
        loadProgress++;
        return false;
    }

    /**
     * Always drops the per-match images and tables. full also drops the buffers that stage 6
     * reallocates only when full is set. resourcesReady is cleared only when no stage has loaded
     * yet.
     */
    public static void unloadResources(boolean full) {
        if (loadProgress == 0) resourcesReady = false;
        releaseMap();
        imgScore = null;
        pitchMap = null;
        imgScore2 = null;
        imgGoalBadge = null;
        keyData = null;
        wallData = null;
        scoreImage = null;
        imgWall = null;
        imgGoalBadge2 = null;
        targetImage = null;
        cornerFlagImage = null;
        replayImage = null;
        highScores = null;
        playerStateData = null;
        sinTable = null;
        atanTable = null;
        powerupState = null;
        hudImage = null;
        hudBarImage = null;
        hudData = null;
        bottomBarImage = null;
        textBadge = null;
        textSign2 = null;
        if (full) {
            fontData = null;
            penaltyImage = null;
            penaltyData = null;
            columnTable = (byte[][])null;
            framesB = (byte[][])null;
            bufferSet = (byte[][])null;
            cellIndex = (int[][])null;
            commandBuf = null;
            playerState = null;
            rowBuffer = null;
            colBuffer = null;
            scanLines = null;
            if (boardA != null) {
                boardA[1] = null;
                boardA[0] = null;
            }
            boardA = (int[][])null;
            angleTable = null;
            flagBytes = null;
            bucketIndex = null;
            boardBytes = null;
        }
        System.gc();
    }

    /**
     * 385 bytes = 7 forms × 5 rows × 11 bytes.
     */
    public static void loadForms() {
        tableB = readResource("/forms.bin", 385);
    }

    /**
     * forms.bin holds 5 rows of 11 bytes per form. Byte 0 of a row is the count, followed by count
     * pairs of (1-based slot, value), up to 5 pairs. Form 2, row 1 starts at (10 + 1)·11 = 121.
     */
    public static void fillFormData(int form, byte[] out) {
        int b = form * 5;
        out[0] = 0;
        for (int i = 0; i < 5; i++) {
            int off = (b + i) * 11;
            byte count = tableB[off + 0];
            for (int j = 0; j < count; j++) {
                out[tableB[off + j * 2 + 1] - 1] = (byte)tableB[off + j * 2 + 2];
            }
        }
    }

    /**
     * Builds the frame tables for one formation. outA gets 24 lateral layers (4 held, 2×8 blended,
     * 4 held) and outB gets 32 depth rows (4 held, 3×8 blended, 4 held). Each of the 11 slots uses
     * column start + 4·k, so start 0..3 reaches column 43 and the four starts fill a 44-wide table
     * without overlap.
     */
    private static void buildFrames(byte[][] outA, byte[][] outB, int form, int axis, int depth, int rev, int start) {
        int[][] tmpA = new int[3][11];
        int[][] tmpB = new int[4][11];
        int lineGap;
        if (depth == 1) {
            lineGap = 8;
            rowOffsets[0] = 6;
            rowOffsets[1] = 12;
            rowOffsets[2] = 20;
            rowOffsets[3] = 27;
        } else {
            lineGap = 6;
            rowOffsets[0] = 8;
            rowOffsets[1] = 15;
            rowOffsets[2] = 23;
            rowOffsets[3] = 29;
        }
        if (axis == 4) lineGap += 2;
        else if (axis == 5) lineGap -= 2;
        byte maxCount = 0;
        for (int k = 0; k < 5; k++) {
            int off = (form * 5 + k) * 11;
            if (tableB[off + 0] > maxCount) maxCount = tableB[off + 0];
        }
        int xOff;
        if (maxCount > 4) xOff = 2;
        else if (maxCount < 4) xOff = 4;
        else xOff = 3;
        colOffsets[0] = 8;
        colOffsets[1] = 4;
        colOffsets[2] = 0;
        colOffsets[3] = -2;
        colOffsets[4] = -5;
        // Each pass changes only some colOffsets entries and keeps the rest from the pass before.
        // Pass 2 keeps entry 4 = -9 from pass 1, so these blocks must stay in this order.
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                colOffsets[2] = -3;
                colOffsets[3] = -7;
                colOffsets[4] = -9;
            }
            if (i == 1) {
                colOffsets[2] = -2;
                colOffsets[3] = -5;
                colOffsets[4] = -9;
            }
            if (i == 2) {
                colOffsets[0] = 5;
                colOffsets[1] = 2;
                colOffsets[2] = 1;
                colOffsets[3] = 0;
            }
            if (i == 3) {
                colOffsets[0] = 2;
                colOffsets[1] = 1;
            }
            // Base depth for slot 0: pass 0 gives 29·160/32 = 145 and pass 3 gives 160. With rev
            // set it mirrors to 15 and 0.
            int v = (32 - (3 - i)) * 160 / 32;
            if (rev == 1) v = 160 - v;
            tmpB[i][0] = v;
            for (int k = 0; k < 5; k++) {
                int off = (form * 5 + k) * 11;
                byte count = tableB[off + 0];
                for (int p = 0; p < count; p++) {
                    int rIdx = rowOffsets[i] + colOffsets[k];
                    if (depth == 1) {
                        byte role = tableB[off + p * 2 + 2];
                        if (role >= 7 && axis == 3) rIdx -= 4;
                        else if (role == 1 || role == 3) rIdx -= 2;
                        else if (role == 4 || role == 6) rIdx--;
                    }
                    // Shift binds tighter than the compound minus, so axis 0 adds 2 rows and axis
                    // 1 adds nothing.
                    if (axis < 2) rIdx -= axis - 1 << 1;
                    if (rIdx < 4) rIdx = 4;
                    if (rIdx > 29) rIdx = 29;
                    // rIdx is clamped to 4..29, so depth is rIdx·5 and stays in 20..145 before
                    // mirroring.
                    v = rIdx * 160 / 32;
                    if (rev == 1) v = 160 - v;
                    tmpB[i][tableB[off + p * 2 + 1] - 1] = v;
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            int v = 12 * 96 / 24;
            tmpA[i][0] = v;
            for (int k = 0; k < 5; k++) {
                int off = (form * 5 + k) * 11;
                byte count = tableB[off + 0];
                for (int p = 0; p < count; p++) {
                    int idx;
                    if (rev == 0) idx = count - 1 - p;
                    else idx = p;
                    int r;
                    // Centres count players around 12 with lineGap spacing. For count 4 and gap 8
                    // this gives 0, 8, 16, 24, and the clamp turns those into 1, 8, 16, 22. For
                    // count 3 it gives 4, 12, 20.
                    if ((count & 1) == 0) r = 12 + lineGap / 2 - count / 2 * lineGap + idx * lineGap;
                    else r = 12 - (count - 1) / 2 * lineGap + idx * lineGap;
                    if (i == 0) r -= xOff;
                    if (i == 2) r += xOff;
                    if (r < 1) r = 1;
                    if (r > 22) r = 22;
                    // Scales the 24-step lane to 96 units: 1 becomes 4 and 22 becomes 88.
                    r = r * 96 / 24;
                    tmpA[i][tableB[off + p * 2 + 1] - 1] = r;
                }
            }
        }
        int col = start;
        for (int k = 0; k < 11; k++) {
            int layer = 0;
            int idx;
            int step;
            if (rev == 0) {
                idx = 0;
                step = 1;
            } else {
                idx = 31;
                step = -1;
            }
            for (int i = 0; i < 4; i++) {
                // Values above 127 wrap when cast to byte. Depth 145 is stored as -111, and only &
                // 0xFF gives back 145.
                outA[layer][col] = (byte)tmpA[0][k];
                outB[idx][col] = (byte)tmpB[0][k];
                layer++;
                idx += step;
            }
            int a1 = 0;
            int b1 = 0;
            for (int i = 0; i < 3; i++) {
                // outA has only two gaps between its three lanes, so pass 2 adds depth rows only.
                if (i != 2) {
                    a1 = tmpA[i][k];
                    b1 = tmpA[i + 1][k];
                }
                for (int m = 0; m < 8; m++) {
                    if (i != 2) {
                        // Linear blend in eighths with m = 0..7. For a = 40 and b = 80 at m = 4
                        // this gives 60. The end value is written by the held loop that follows.
                        int mixA = (a1 * (8 - m) + b1 * m) >> 3;
                        outA[layer][col] = (byte)mixA;
                        layer++;
                    }
                    int mixB = (tmpB[i][k] * (8 - m) + tmpB[i + 1][k] * m) >> 3;
                    outB[idx][col] = (byte)mixB;
                    idx += step;
                }
            }
            for (int i = 0; i < 4; i++) {
                outA[layer][col] = (byte)tmpA[2][k];
                outB[idx][col] = (byte)tmpB[3][k];
                layer++;
                idx += step;
            }
            col += 4;
        }
    }

    /**
     * Each call fills two of the four interleaved column sets, deep at one start and shallow at
     * the other. The starts depend on state[0].
     */
    private static void buildFrameSet(int[] state, byte[][] outA, byte[][] outB) {
        if (state[0] == 0) {
            buildFrames(outA, outB, state[1], state[2], 1, state[6], 0);
            buildFrames(outA, outB, state[1], state[2], 0, state[6], 2);
        } else {
            buildFrames(outA, outB, state[1], state[2], 1, state[6], 3);
            buildFrames(outA, outB, state[1], state[2], 0, state[6], 1);
        }
    }

    /**
     * Lines the slots up at y 86 (74 when mirrored), with x from -10 down to -90, 8 apart. Values
     * are 16.16, so 86 is stored as 5636096.
     */
    private static void placePlayersOffscreen(int[] state) {
        for (int i = 0; i < 11; i++) {
            int v3 = 86;
            int v0 = -10 - i * 8;
            if (state[6] == 1) v3 = 160 - v3;
            state[9 + i * 2 + 0] = v0 << 16;
            state[9 + i * 2 + 1] = v3 << 16;
        }
    }

    private static void placePlayersAtLine(int[] state) {
        for (int i = 0; i < 11; i++) {
            int v3 = 86;
            int v0 = 13;
            if (state[6] == 1) v3 = 160 - v3;
            state[9 + i * 2 + 0] = v0 << 16;
            state[9 + i * 2 + 1] = v3 << 16;
        }
    }

    /** Загрузка счётчика запусков из RMS (не больше 5). */
    private static void loadLaunchCount() {
        RecordStore rs = null;
        try {
            // The second argument creates the store if it is absent. Only the first enumerated
            // record is read, and an empty store leaves launchCount unchanged.
            rs = RecordStore.openRecordStore("DEMO", true);
            if (rs != null && rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
                launchCount = dis.readInt();
                if (launchCount > 5) launchCount = 5;
            }
        } catch (Exception ex) {
            // игнорируется
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception ex2) { }
        }
    }

    /** Сохранение счётчика запусков в RMS (увеличивается до 5). */
    public static void saveLaunchCount() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            
            // The stored count stops at 5.
            if (launchCount < 5) dos.writeInt(++launchCount);
            else dos.writeInt(launchCount);
            
            dos.close();
            byte[] data = bos.toByteArray();
            
            rs = RecordStore.openRecordStore("DEMO", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            
            // Overwrites the first record if one exists, so the store keeps a single record.
            if (rs.getNumRecords() > 0) rs.setRecord(re.nextRecordId(), data, 0, data.length);
            else rs.addRecord(data, 0, data.length);
        } catch (Exception ex) {
            // игнорируется
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception ex2) {}
        }
    }

    /**
     * Here mode is the parameter, not the static field. state[9 + slot·2] and the entry after it
     * hold x and y in 16.16 fixed point.
     */
    private static void layoutPlayers(int[] state, int mode, boolean avoidCenter, boolean zeroJitter) {
        int px = 48, py = 155, step = 20;
        // Slot 0 sits at y 155, or 5 when mirrored.
        if (state[6] == 1) py = 160 - py;
        state[9] = px << 16;
        state[10] = py << 16;
        int y = 0;
        int base = state[1] * 5;
        for (int row = 0; row < 5; row++) {
            int off = (base + row) * 11;
            byte count = tableB[off + 0];
            for (int i = 0; i < count; i++) {
                int idx;
                if (state[6] == 0) idx = count - 1 - i;
                else idx = i;
                int slot = tableB[off + i * 2 + 1] - 1;
                if ((slot == 9 || slot == 10) && avoidCenter) {
                    if (state[0] == mode) {
                        if (slot == 10) {
                            px = 49;
                            py = 81;
                        } else {
                            px = 43;
                            py = 81;
                        }
                    } else if (slot == 9) {
                        px = 26;
                        py = 84;
                    } else {
                        px = 70;
                        py = 84;
                    }
                } else {
                    // For count 4 and step 20 this gives x = 18, 38, 58, 78. For count 3 it gives
                    // 28, 48, 68.
                    if ((count & 1) == 0) px = 48 + step / 2 - count / 2 * step + idx * step;
                    else px = 48 - (count - 1) / 2 * step + idx * step;
                    if (row == 4 && state[0] != mode) {
                        if (px > 48) px = 80;
                        else px = 16;
                    }
                    py = 135 - row * 12;
                    if (!zeroJitter) {
                        // Jitter is -4..3 on each axis, taken from low bits of one random value
                        // and bits 5..7 of another.
                        px += (nextRandom() & 7) - 4;
                        py += (nextRandom() >> 5 & 7) - 4;
                        if (py > 134) py = 134;
                    }
                }
                // Mirroring follows the 134 clamp, so a mirrored y never falls below 26.
                if (state[6] == 1) py = 160 - py;
                state[9 + slot * 2 + 0] = px << 16;
                state[9 + slot * 2 + 1] = py << 16;
            }
        }
    }
}
