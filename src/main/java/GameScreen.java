import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

class GameScreen {
    public static final boolean DEBUG = false;

    // Core reference
    private static GameCore owner;

    public static int resourceStage;

    // Font images and data
    public static Image[] fontImages;
    public static byte[] dataTable;

    // Menu/UI resources
    public static byte[] menuBytes;
    public static byte[] menuIconBytes;
    public static byte[] barBytes;
    public static byte[] barPaletteBytes;

    // Preloaded images
    public static Image titleImage;
    public static Image backgroundImage;
    public static Image frameImage;
    public static Image[] icons;
    public static Image pictureImage;

    // Misc state
    private static int[] lastSettings;
    private static Image arrowImage;
    private static Image arrowImage2;
    public static byte[] frameMetrics;
    private static byte[] arrowBytes;

    // Menu data and layout buffers
    public static byte[] levelData;
    private static int[] lineLengths;
    private static byte[] numBuffer;
    private static byte[] digits;

    // Text buffers
    public static char[] charBuffer;
    private static byte[] byteBuffer;

    // Fonts and line heights
    public static Font[] fonts;
    private static int[] lineHeights;

    // Layout state
    private static int screenId;
    private static int frameCounter;
    private static int scrollLimit;
    private static int scrollOffset;
    private static int lastEntry;
    private static int firstIndex;
    private static int itemIndex;
    private static int bonusCounter;

    private static int bottomOverflow;
    private static int flags;
    private static int nextState;
    private static boolean hasFlagA;
    private static boolean dirty;
    private static boolean flagE;
    private static boolean changed;

    // Layout counters
    private static int itemCount;
    private static int itemBase;
    private static int entityCount;
    private static int entityOffset;

    private static int columns;
    private static short[] offsets;
    private static int recordCount;
    private static int charOffsetBase;
    private static int energy;
    private static int energyMax;
    public static int dirtyCount;
    private static int[] columnOffsets;

    private static String fontKeyA = "xxx88xxxxxxxxxxxxxx88x88x88x88x88x88x88";
    private static String fontKeyB = "xxxxxxxxxxxx8";
    private static String fontKeyC = "xxxxxxxxxxxxx88x";
    private static String fontKeyD = "xxxx";

    public static int groupIndex;
    public static int layoutMode;
    private static byte counter;
    private static byte charMode;
    private static boolean levelUnlocked;

    public static byte[][] paletteTable;
    public static byte[][] tileTable;
    public static byte[][] animTable;
    public static byte[][] frameTable;
    public static byte[] levelBytes;
    public static int pageIndex;

    private static byte[] cellValues;
    private static byte[] flagBytes;
    private static byte[] mapMarks;
    private static byte[] buffer;

    private static byte cursorX;
    private static boolean doubled;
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

    private static byte[] encodingTable = {10, 4, 20, 7, 8, 19, 28, 25, 1, 14, 23, 18, 17, 12, 0, 21, 13, 11, 31, 6,
            3, 5, 2, 15, 9, 26, 16, 27, 24, 30, 29, 22};
    private static byte[] shuffleB = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12,
            12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 22, 22, 23, 23, 24, 24, 25, 25,
            26, 26, 27, 27, 28, 28, 29, 29, 30, 30, 31, 31};
    private static byte[] shuffleC = {9, 3, 2, 1, 4, 8, 10, 7, 5, 3, 0, 6, 11, 2, 8, 9, 1, 4, 10, 0, 3, 11, 5, 2, 6,
            7, 9, 10, 8, 1, 11, 4, 0, 5, 7, 6, 2, 9, 3, 8, 4, 10, 1, 11, 7, 5, 6, 0, 9, 8, 11, 10, 6, 7, 1, 5, 0, 4, 3,
            2, 1, 9, 0, 11};

    private static int[] digitCodes = {64, 65, 66, 67, 68, 69, 70, 71, 72, 73};
    private static int[] colIds = {74, 75, 76, 77, 78, 79, 80, 81, 82, 83};

    private static int optionA;
    private static int altIndex;
    private static int activePage;

    public static int mode;
    private static int entityIndex;
    public static int difficulty;
    public static int level;
    public static int cursor;
    private static int knockoutCount;

    private static int levelHeight;
    private static int levelDepth;
    private static int cellCount;
    private static int cardCount;
    private static int tileLimit;
    private static byte[] counts;
    private static byte[] stepTypes;
    public static int curIndex;
    public static int firstCell;
    public static int hudAlpha;
    private static int hudStep;

    private static int frame;
    private static byte[] flagArray;
    public static int[] scores;

    private static byte[] cellBuffer;
    public static byte[] cellBuf;
    private static byte[] tileBuffer;

    private static byte[][] groupMatches;
    private static short[][] pairCounts;

    private static byte[] iconSheetBytes;
    private static byte[] iconPaletteBytes;
    private static Image[] barImages;
    private static byte[] barLabels;
    private static byte[] iconMapBytes;
    private static byte[] userPaletteData;
    private static Image[] cursorImages;
    private static byte[] cursorCodes;

    private static String[][] menuItems;
    private static String[][] codes;
    private static byte[][] glyphTable;

    private static int[] digitBuffer;

    private static int[] colorTable = {6719539, 10048768, 10048768, 10048768, 7807522, 7807522, 7807522, 2254455,
            2254455, 2254455, 5583735};
    private static int[] colorsB = {11235500, 7905457, 7905457, 7905457, 12300685, 12300685, 12300685, 10983045,
            10983045, 10983045, 8763030};
    /**
     * Each sequence ends with -1. cheatProgress and cheatActive have one slot per sequence, so all
     * three arrays must keep the same count.
     */
    private static int[][] cheatSequences = {{4, 4, 1, 2, 8, 4, -1}, {4, 4, 4, 4, 8, 4, -1}, {1, 1, 1, 1, 2, 4, -1},
            {2, 2, 2, 2, 1, 8, -1}, {8, 8, 8, 8, 4, 2, -1}, {1, 2, 4, 8, 1, 2, 8, 4, -1}};
    private static int[] cheatProgress = new int[6];
    public static boolean[] cheatActive = {false, false, false, false, false, false};
    public static boolean cheatsOn = false;

    private static String[] nameTable;
    private static String[] labels;

    private static int tickCount;
    private static int animTick;
    private static Image[] gameImages;
    public static byte[] fontPaletteBytes;
    public static byte[] fontSheetBytes;

    private static byte[] charMap = {65, 1, 65, 0, 65, 2, 65, 3, 65, 4, 0, 0, 0, 0, 0, 0, 69, 1, 69, 0, 69, 2, 69, 4,
            73, 1, 73, 0, 73, 2, 73, 4, 0, 0, 78, 3, 79, 1, 79, 0, 79, 2, 79, 3, 79, 4, 0, 0, 79, 0, 85, 1, 85, 0, 85,
            2, 85, 4, 0, 0, 0, 0, 0, 0, 97, 1, 97, 0, 97, 2, 97, 3, 97, 4, 0, 0, 0, 0, 0, 0, 101, 1, 101, 0, 101, 2,
            101, 4, 105, 1, 105, 0, 105, 2, 105, 4, 0, 0, 110, 3, 111, 1, 111, 0, 111, 2, 111, 3, 111, 4, 0, 0, 111,
            0, 117, 1, 117, 0, 117, 2, 117, 4};

    public static boolean extraSpacing = true;
    public static int balance = 0;
    public static int coinCount = 0;

    private static int itemPos;
    private static int[] drawOrder = {1, 6, 4, 3, 2, 7, 0, 5};
    private static byte[] sortKeys = {7, 0, 1, 6, -1, 2, 5, 4, 3};
    private static int fillCount;
    private static int pageCount;
    private static boolean finished;

    private static String fontKeyE = "x0xxx0xxxxxxxxxxxxxxxx0xxxx0xxx0xxx0xxx0xx";
    private static String fontKeyF = "x0xxxxxxxxxxxxxxx0xxxxx";

    public GameScreen(GameCore core) {
        System.gc();
        owner = core;
        System.gc();

        groupMatches = new byte[3][32];
        pairCounts = new short[32][6];
        digitBuffer = new int[33];
        scores = new int[14];
        cellBuf = new byte[16];
        flagArray = new byte[3];
        paletteTable = new byte[22][17];
        tileTable = new byte[10][25];
        animTable = new byte[2][4];
        frameTable = new byte[4][25];
        columnOffsets = new int[10];
        lastSettings = new int[6];

        flagBytes = new byte[36];
        mapMarks = new byte[36];
        cellValues = new byte[96];
        buffer = new byte[16];
        identityOrder = new byte[16];
        extraData = new byte[16];
        backupData = new byte[16];

        counts = new byte[3];
        stepTypes = new byte[3];
        gameImages = new Image[3];

        cardCount = 32;
        charBuffer = new char[300];
        byteBuffer = new byte[300];

        System.gc();
        fonts = new Font[3];
        lineHeights = new int[3];
        // fonts[0] and fonts[1] are the same proportional, plain, small Font object. fonts[2] is
        // bold at medium size.
        fonts[0] = fonts[1] = Font.getFont(64, 0, 8);
        fonts[2] = Font.getFont(64, 1, 0);
        System.gc();

        difficulty = 1;
        // Only "On", "ON", "Off" and "OFF" are recognised. Any other value, such as "on", keeps
        // the default of 1.
        String s = owner.midlet.getAppProperty("Sound-Default");
        if (s != null && (s.equals("On") || s.equals("ON"))) {
            difficulty = 1;
        } else if (s != null && (s.equals("Off") || s.equals("OFF"))) {
            difficulty = 0;
        }

        level = 0;
        activePage = 1;
        pageIndex = 0;
        finished = false;
        for (int i = 0; i < 16; i++) {
            identityOrder[i] = (byte) i;
            extraData[i] = (byte) i;
            backupData[i] = (byte) i;
        }

        // Only entries 0-31 are set to -1. Entries 32-35 keep 0.
        for (int i = 0; i < 32; i++) {
            mapMarks[i] = -1;
        }
        for (int i = 0; i < 96; i++) {
            cellValues[i] = -1;
        }

        System.gc();
        loadRecordStore();
        System.gc();

        // Sound follows whatever difficulty holds after loadRecordStore has run.
        owner.sound.setSoundEnabled(difficulty == 1);

        System.gc();
    }

    private static byte[] toBytes(String s1) {
        byte[] bytes = new byte[s1.length()];

        for (int i = 0; i < s1.length(); i++) {
            bytes[i] = (byte) ((char) s1.charAt(i) & 255);
        }

        return bytes;
    }

    private static String readString(byte[] bs, int offset, int length) {
        for (int i = 0; i < length; i++) {
            charBuffer[i] = (char) bs[offset + i];
        }

        return new String(charBuffer, 0, length);
    }

    public static void loadLevelHeader(int levelIndex) {
        int s = 0;
        // The old arrays are dropped before the collect so that their memory is free before the
        // new level is read.
        levelBytes = null;
        tileBuffer = null;
        System.gc();
        loadLevelData((byte[]) null, -1);
        loadLevelData((byte[]) null, 2);
        try {
            byte[] bs = null;
            bs = loadResourceData(0);
            loadLevelData(bs, 0);
            bs = null;
            levelBytes = loadResourceData(levelIndex);
            if (levelBytes != null) {
                int n = 12;
                n += 12;
                cellCount = levelBytes[17] & 255;
                if (mode == 3) {
                    // Only mode 3 ties cardCount to the level. Other modes keep the previous
                    // value, which the constructor sets to 32.
                    cardCount = cellCount;
                }

                knockoutCount = levelBytes[n + 2] & 255;
                levelHeight = levelBytes[n + 4] & 255;
                levelDepth = levelBytes[n + 3] & 255;
                System.gc();
                int i = 18 + 6;
                s = 0;
                try {
                    // The step count is byte 19 and steps start at byte 24, six bytes each.
                    // stepTypes and counts hold only 3 entries, so a fourth step throws; the catch
                    // below ends the loop, keeps the first three steps, and still lets tileBuffer
                    // be allocated.
                    while (s < levelBytes[19]) {
                        stepTypes[s] = (byte) (levelBytes[i + 1] & 255);
                        // stepTypes is a byte array, so only stored values 100-127 pass this test;
                        // 128-255 read back negative. A value of 100+k means cellCount minus k,
                        // e.g. cellCount 20 and 103 give 17.
                        if (stepTypes[s] >= 100) {
                            stepTypes[s] = (byte) (cellCount - (stepTypes[s] - 100));
                        }

                        counts[s] = (byte) (levelBytes[i + 3 + 2] & 255);
                        // Codes 100, 101 and 102 become cellCount - levelHeight, levelDepth and 1.
                        // A code of 103-127 is left as the value minus 100.
                        if (counts[s] >= 100) {
                            counts[s] = (byte) (counts[s] - 100);
                            switch (counts[s]) {
                                case 0 :
                                    counts[s] = (byte) (cellCount - levelHeight);
                                    break;
                                case 1 :
                                    counts[s] = (byte) levelDepth;
                                    break;
                                case 2 :
                                    counts[s] = 1;
                                    break;
                            }
                        }

                        i += 6;
                        ++s;
                    }
                } catch (Exception var6) {
                }

                // tileBuffer always has at least 16 entries.
                if (cellCount < 16) {
                    tileBuffer = new byte[16];
                } else {
                    tileBuffer = new byte[cellCount];
                }
            }
        } catch (Exception var7) {
        }
    }

    /**
     * Runs one stage per call. Any stage other than 8 returns false and advances loadingStep, even
     * when it threw, because the catch swallows every Throwable. Stage 7 does nothing but advance.
     * Stage 8 returns true without advancing.
     */
    public static boolean loadStage(int stage) {
        try {
            switch (stage) {
                case 0 :
                    titleImage = null;
                    frameImage = null;
                    if (icons != null) {
                        icons[0] = null;
                        icons[2] = null;
                        icons[3] = null;
                        icons[4] = null;
                        frameMetrics = null;
                        icons = null;
                    }

                    pictureImage = null;
                    System.gc();
                    pictureImage = Image.createImage("/stads.png");
                    frameImage = Image.createImage("/bg_b.png");
                    icons = new Image[7];
                    icons[0] = Image.createImage("/ml.png");
                    icons[2] = Image.createImage("/menu_arrows.png");
                    frameMetrics = owner.loadFile("/menu_arrows.bin", 2 << 2);
                    barBytes = owner.loadFile("/bar_end.png", 155);
                    barPaletteBytes = owner.loadFile("/bar_endpal.bin", 5 << 3);
                    icons[3] = owner.createImage(barBytes, barPaletteBytes, 155, 0);
                    icons[4] = owner.createImageVariant(barBytes, barPaletteBytes, 155, 1);
                    // The raw bar bytes are dropped once both images are built from them.
                    barBytes = null;
                    barPaletteBytes = null;
                    barLabels = owner.loadFile("/menu_icons.bin", 10 << 3);
                    iconSheetBytes = owner.loadFile("/menu_icons.png", 736);
                    iconPaletteBytes = owner.loadFile("/userpal.bin", 13 << 2);
                    barImages = new Image[2];
                    barImages[0] = owner.createImageVariant(iconSheetBytes, iconPaletteBytes, 736, 0);
                    barImages[1] = owner.createImageVariant(iconSheetBytes, iconPaletteBytes, 736, 1);
                    iconSheetBytes = null;
                    iconPaletteBytes = null;
                    break;
                case 1 :
                    dataTable = null;
                    fontImages = null;
                    System.gc();
                    fontImages = new Image[4];
                    fontSheetBytes = owner.loadFile("/menu_font.png", 352);
                    fontPaletteBytes = owner.loadFile("/menu_fontpal.bin", 60);
                    fontImages[1] = owner.createImage(fontSheetBytes, fontPaletteBytes, 352, 1);
                    System.gc();
                    dataTable = owner.loadFile("/menu_font.bin", 664);
                    break;
                case 2 :
                    levelData = null;
                    System.gc();
                    int i;
                    if (cellBuf != null) {
                        // cellBuf has 16 entries, so each squadData[0][i][36] used as an index
                        // must be 0-15.
                        for (i = 0; i < 11; ++i) {
                            cellBuf[GameCore.squadData[0][i][36]] = (byte) GameCore.squadData[0][i][32];
                        }
                    }

                    loadLevelHeader(pageIndex);
                    System.gc();
                    levelData = owner.loadFile("/menu.bin", 12340);
                    System.gc();
                    idleUpdate();
                    break;
                // This needs fontSheetBytes and fontPaletteBytes from stage 1 and nulls them at
                // the end, so it must run after stage 1 and only once.
                case 3 :
                    fontImages[0] = owner.createImage(fontSheetBytes, fontPaletteBytes, 352, 0);
                    fontImages[0] = owner.createImage(fontSheetBytes, fontPaletteBytes, 352, 0);
                    fontImages[1] = owner.createImage(fontSheetBytes, fontPaletteBytes, 352, 1);
                    fontImages[2] = owner.createImage(fontSheetBytes, fontPaletteBytes, 352, 2);
                    fontImages[1] = owner.createImage(fontSheetBytes, fontPaletteBytes, 352, 1);
                    fontPaletteBytes = null;
                    fontSheetBytes = null;
                    resourceStage = 0;
                    break;
                case 4 :
                    arrowImage = Image.createImage("/arrows.png");
                    arrowBytes = owner.loadFile("/arrows.bin", 2 << 3);
                    break;
                // initLevel in stage 8 clears lineLengths and computeLayout fills offsets, so this
                // stage must come before stage 8.
                case 5 :
                    icons[1] = Image.createImage("/sp.png");
                    icons[6] = Image.createImage("/small_injury.png");
                    offsets = new short[150];
                    lineLengths = new int[150];
                    numBuffer = new byte[2 << 4];
                    digits = new byte[2 << 3];
                    cellBuffer = new byte[15];
                    break;
                // This reads dataTable, so it needs stage 1 first. For example, a value of 8 gives
                // line heights of 13, 27 and 27 (8*3>>1 = 12, plus 1; 8*3 = 24, plus 3).
                case 6 :
                    lineHeights[0] = dataTable[377] * 3 >> 1;
                    lineHeights[1] = dataTable[377] * 3;
                    lineHeights[2] = dataTable[377] * 3;
                    lineHeights[0] += 1;
                    lineHeights[1] += 3;
                    lineHeights[2] += 3;
                    break;
                case 8 :
                    System.out.println("starting music 2!");
                    owner.sound.playMusic(0, true);
                    owner.loadingStep = 0;
                    owner.loadingDone = true;
                    // A saved game opens screen 1 when savedProgress is below 5 and screen 2
                    // otherwise. Without a save, screen 0 opens.
                    if (owner.hasSavedGame) {
                        if (owner.savedProgress < 5) {
                            initLevel(1, 0);
                        } else {
                            initLevel(2, 0);
                        }
                        return true;
                    }

                    initLevel(0, 0);
                    return true;
            }
        } catch (Throwable var2) {
        }

        System.gc();
        ++owner.loadingStep;
        return false;
    }

    public static void releaseResources() {
        levelData = null;
        titleImage = null;
        frameImage = null;
        arrowImage = null;
        arrowBytes = null;
        dataTable = null;
        if (icons != null) {
            icons[0] = null;
            icons[1] = null;
            icons[2] = null;
            icons[3] = null;
            icons[4] = null;
            frameMetrics = null;
            icons[5] = null;
            icons[6] = null;
            icons = null;
        }

        pictureImage = null;
        offsets = null;
        lineLengths = null;
        numBuffer = null;
        digits = null;
        cellBuffer = null;
        labels = null;
        menuItems = (String[][]) null;
        codes = (String[][]) null;
        nameTable = null;
        codes = (String[][]) null;
        System.gc();
    }

    // Copies a length-prefixed entry into out, storing the length in out[0].
    private static void readEntryText(int group, int index, byte[] out) {
        int offset = getSubEntryOffset(group, index);
        int length = levelData[offset + 0] & 255 | (levelData[offset + 1] & 255) << 8;
        System.arraycopy(levelData, offset + 2, out, 1, length);
        out[0] = (byte) length;
    }

    // Little-endian 32-bit value from the menu data.
    private static int readInt(int offset) {
        return levelData[offset] & 255 | (levelData[offset + 1] & 255) << 8
                | (levelData[offset + 2] & 255) << 16 | (levelData[offset + 3] & 255) << 24;
    }

    // Looks up a section id in the index table at the start of the menu data.
    private static int findSection(int sectionId) {
        int count = readInt(0);
        int i = 0;
        int pos = 4;
        while (i < count) {
            if (readInt(pos) == sectionId) {
                return readInt(pos + 4);
            }
            i++;
            pos += 8;
        }
        return -1;
    }

    public static int getEntryOffset(int index, int sectionId) {
        int section = findSection(sectionId);
        // A section starts with a count followed by 4-byte offsets. An index at or past the count
        // gives -1.
        if (index < readInt(section + 0)) {
            return readInt(section + (index << 2) + 4);
        }
        return -1;
    }

    public static int getSubEntryOffset(int i, int n1) {
        int n2 = (levelData[getEntryOffset(i, 1) + 0] & 255)
                | (levelData[getEntryOffset(i, 1) + 1] & 255) << 8
                | (levelData[getEntryOffset(i, 1) + 2] & 255) << 16
                | (levelData[getEntryOffset(i, 1) + 3] & 255) << 24;
        // The sub-entry list of entry i in section 1 uses the same layout as a section: a count,
        // then 4-byte offsets. An n1 at or past the count gives -1.
        return n1 < n2 ? ((levelData[(getEntryOffset(i, 1) + 4) + (n1 << 2) + 0] & 255)
                | (levelData[((getEntryOffset(i, 1) + 4) + (n1 << 2)) + 1] & 255)
                        << 8
                | (levelData[((getEntryOffset(i, 1) + 4) + (n1 << 2)) + 2] & 255)
                        << 16
                | (levelData[((getEntryOffset(i, 1) + 4) + (n1 << 2)) + 3] & 255)
                        << 24)
                : -1;
    }

    private static int getEntryCount(int entryId) {
        return (levelData[getEntryOffset(entryId, 1) + 0] & 255)
                | (levelData[getEntryOffset(entryId, 1) + 1] & 255) << 8
                | (levelData[getEntryOffset(entryId, 1) + 2] & 255) << 16
                | (levelData[getEntryOffset(entryId, 1) + 3] & 255) << 24;
    }

    /**
     * Walks screen records starting at charOffsetBase, so charOffsetBase must already belong to
     * this screen. The last record whose second byte is 1 wins. The result packs the record number
     * in the high 16 bits and a data offset in the low 16 bits, so that offset must stay below
     * 65536. Returns -1 if no record matches.
     */
    private static int findSpriteIndex(int n) {
        int var1 = -1;
        int var2 = 0;

        for (int i = 0; i < 4; ++i) {
            int var4 = (levelData[n + 2 + 4 + i] & 255);

            for (int var5 = 0; var5 < var4; ++var5) {
                if ((levelData[charOffsetBase + (var2 << 2) + 1] & 255) == 1) {
                    var1 = (getEntryOffset(levelData[n + 2] & 255, 4) + 8)
                            + i * 18 | var2 << 16;
                }

                ++var2;
            }
        }

        return var1;
    }

    public static void initLevel(int newScreen, int entryIndex) {
        int var3 = getEntryOffset(entryIndex, 2);
        // The record for entryIndex stores the current itemIndex before itemIndex is reset to 0
        // below, so this must run first.
        levelData[var3 + 2 + 3] = (byte) itemIndex;
        var3 = getEntryOffset(newScreen, 2);
        if (!changed) {
            // Byte 4 of the new screen's record takes entryIndex unless changed is set. lastEntry
            // reads that byte either way.
            levelData[var3 + 2 + 2] = (byte) entryIndex;
        }

        lastEntry = levelData[var3 + 2 + 2];
        screenId = newScreen;
        itemIndex = 0;
        energy = 0;
        firstIndex = 0;
        bonusCounter = 0;
        frameCounter = 0;
        scrollOffset = 0;
        scrollLimit = 32;
        int var4 = getEntryOffset(newScreen, 2);
        // The screen record layout is: byte 0 is the record count, byte 1 the item count, byte 2 a
        // section-4 entry id, and byte 3 the entity count. Records start at +18 and items follow
        // them, 4 bytes each.
        recordCount = levelData[var4 + 0] & 255;
        charOffsetBase = var4 + 18;
        itemCount = levelData[var4 + 1] & 255;
        itemBase = (var4 + 18) + recordCount * 4;
        entityCount = levelData[var4 + 3] & 255;
        int var5 = getEntryOffset(levelData[var4 + 2] & 255, 4) + 8;
        hasFlagA = true;
        dirty = true;
        // In the flags byte four bytes before the entity data, bit 0 clears hasFlagA and bit 1
        // clears dirty.
        if ((levelData[var5 - 4] & 1) != 0) {
            hasFlagA = false;
        }

        if ((levelData[var5 - 4] & 2) != 0) {
            dirty = false;
        }

        // Skips the entity blocks, 18 bytes each, to reach the data that follows them.
        entityOffset = var5 + entityCount * 18;
        dirtyCount = 0xa;

        // lineLengths exists only after stage 5 has run.
        for (int i = 0; i < 150; ++i) {
            lineLengths[i] = 0;
        }

        updateScreen(newScreen, 2);
        computeLayout();
        changed = false;
        // Screens with more than one item start with the last item selected, except screens 20,
        // 21, 12, 13, 14 and 3, which keep 0.
        if (itemCount > 1 && screenId != 20
                && screenId != 21
                && screenId != 12
                && screenId != 13
                && screenId != 14
                && screenId != 3) {
            firstIndex = itemCount - 1;
        }

        // computeLayout may have set bits 12 in flags. Those bits survive only on screens 31, 20,
        // 21, 18 and 2, because every other screen clears flags here.
        if (screenId != 31
                && screenId != 20
                && screenId != 21
                && screenId != 18
                && screenId != 2) {
            flags = 0;
        }

        if (screenId == 34) {
            if (!owner.randomsChosen) {
                // randomFlag is 1 only for remainders 76-99. Both values are drawn once until
                // randomsChosen is cleared.
                if (Math.abs(owner.nextRandom()) % 100 > 75) {
                    owner.randomFlag = 1;
                } else {
                    owner.randomFlag = 0;
                }

                if (mode != 5 && mode != 3) {
                    owner.randomPick = (byte) (Math.abs(owner.nextRandom()) % 12);
                }

                owner.randomsChosen = true;
            }
        }
    }

    private static void computeLayout() {
        bottomOverflow = 0;
        flags = 0;
        energyMax = 0;
        fillCount = 0;
        int var1 = findSpriteIndex(getEntryOffset(screenId, 2));
        int var4;
        if (var1 >= 0) {
            int var2 = var1 >> 16;
            var1 &= '\uffff';
            wrapText(
                    fonts[levelData[var1 + 13]],
                    getEntryOffset(
                            levelData[(charOffsetBase + (var2 << 2)) + 0]
                                    & 255, 0),
                    levelData[var1 + 16] & 255);
            var4 = levelData[var1 + 17] & 255;
            // This is the number of lines that fit in the box: a height of 60 with line height 13
            // gives 60/14 = 4, so overflow starts when energyMax exceeds 3.
            int var5 = var4
                    / (lineHeights[levelData[var1 + 13]] + 1);
            if (energyMax > var5 - 1) {
                bottomOverflow = 1;
                flags |= 12;
            }
        }

        int var7 = 0;
        var4 = 0;
        byte var3 = levelData[(entityOffset + 2) + 11];

        for (int var8 = 0; var8 < itemCount; ++var8) {
            int var6 = measureStored(
                    fonts[var3],
                    getEntryOffset(
                            levelData[(itemBase + (var8 << 2))
                                    + 0] & 255,
                            0));
            if (var6 > var4) {
                var4 = var6;
            }

            offsets[var8] = (short) var7;
            // An item of type 4 takes an extra line, so with a line height of 13 it advances 27
            // instead of 14.
            if ((levelData[(itemBase + (var8 << 2)) + 1] & 255) == 4) {
                var7 += lineHeights[var3];
            }

            var7 += lineHeights[var3] + 1;
        }

        if (var7 > (levelData[(entityOffset + 2) + 15] & 255)
                + 1) {
            bottomOverflow = 1;
            flags |= 12;
        }

        columns = var4;
        // offsets also holds the total height after the last item, so it needs itemCount + 1
        // slots, which means itemCount must be at most 149.
        offsets[itemCount] = (short) var7;
    }

    public static int measureText(byte[] data, int offset, int length) {
        int width = 0;

        for (int j = 0; j < length; ++j) {
            int var2 = data[j + offset] & 255;
            // Codes 192-252 outside the excluded list are replaced by the first byte of their
            // charMap pair. For example, 201 reads charMap[18].
            if (var2 >= 192 && var2 <= 252 && var2 != 199
                    && var2 != 231
                    && var2 != 230
                    && var2 != 198
                    && var2 != 161
                    && var2 != 191
                    && var2 != 223) {
                var2 = charMap[var2 - 192 << 1];
            }

            var2 = dataTable[var2];
            var2 &= 255;
            // 255 marks a code with no glyph, and it falls back to glyph 0.
            if (var2 == 255) {
                var2 = 0;
            }

            // Glyph records are 6 bytes each and start at byte 256, after the 256-entry code map.
            // The first byte of each record is the width.
            width += dataTable[(var2 * 6 + 0) + 256];
            if (extraSpacing) {
                ++width;
            }
        }

        return width;
    }
}
