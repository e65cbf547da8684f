import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

class GameScreen {
    public static final boolean DEBUG = false;

    // Core reference
    private static GameCore owner;

    public static int resourceStage;

    // Font images and data
    public static Image[] fontImages;
    public static byte[] fontTable;

    // Menu/UI resources
    public static byte[] menuBytes;
    public static byte[] menuIconBytes;
    public static byte[] barBytes;
    public static byte[] barPaletteBytes;

    // Preloaded images
    public static Image titleImage;
    public static Image championImage;
    public static Image menuBackground;
    public static Image[] icons;
    public static Image stadiumPictures;

    // Misc state
    private static int[] optionsSnapshot;
    private static Image arrowImage;
    private static Image arrowImage2;
    public static byte[] menuArrowFrames;
    private static byte[] arrowBytes;

    // Menu data and layout buffers
    public static byte[] menuData;
    private static int[] rowValues;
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
    private static int scrollX;
    private static int scrollStep;
    private static int maxScrollX;
    private static int backScreen;
    private static int topItem;
    private static int selectedItem;
    private static int scrollLines;

    private static int contentOverflow;
    /**
     * Bits 1 and 2 show the scroll arrows for scrollX; bits 4 and 8 show whether the value
     * can go down or up.
     */
    private static int scrollArrows;
    private static int nextScreen;
    private static boolean listWraps;
    private static boolean showHighlight;
    private static boolean matchRequested;
    private static boolean goingBack;

    // Layout counters
    private static int itemCount;
    private static int itemBase;
    private static int listBox;
    private static int listBoxOffset;

    private static int maxItemWidth;
    private static short[] itemTops;
    private static int recordCount;
    private static int sceneBase;
    private static int textTopLine;
    private static int textLineCount;
    public static int pendingRepaints;
    private static int[] columnOffsets;

    private static String squadColumns = "xxx88xxxxxxxxxxxxxx88x88x88x88x88x88x88";
    private static String groupColumns = "xxxxxxxxxxxx8";
    private static String resultColumns = "xxxxxxxxxxxxx88x";
    private static String statsGapText = "xxxx";

    public static int groupIndex;
    public static int bracketPage;
    private static byte bracketScroll;
    private static byte firstRoundShown;
    private static boolean resultsOverflow;

    public static byte[][] playerNames;
    public static byte[][] eventMessages;
    public static byte[][] teamCodes;
    public static byte[][] periodMessages;
    public static byte[] teamData;
    public static int teamSet;

    private static byte[] groupGoals;
    private static byte[] bracketTeams;
    private static byte[] bracketGoals;
    private static byte[] roundTeams;

    private static byte knockoutRound;
    // set when the user's team plays the third-place match (round 3, slots 30 and 31)
    private static boolean inThirdPlaceMatch;
    private static byte stageEndScreen;
    private static byte groupRound;
    private static byte savedPageIndex;
    private static byte knockoutPageIndex;
    private static int cupTeam;
    private static int knockoutTeam;

    private static byte[] squadOrder;
    private static byte[] singleMatchSquadOrder;
    private static byte[] cupSquadOrder;
    private static byte[] knockoutSquadOrder;

    private static byte finalPlacing;

    /**
     * Indexed by pairing position, so positions run only up to 31.
     */
    private static byte[] groupDraw = {10, 4, 20, 7, 8, 19, 28, 25, 1, 14, 23, 18, 17, 12, 0, 21, 13, 11, 31, 6,
            3, 5, 2, 15, 9, 26, 16, 27, 24, 30, 29, 22};
    private static byte[] teamFlagRows = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12,
            12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 22, 22, 23, 23, 24, 24, 25, 25,
            26, 26, 27, 27, 28, 28, 29, 29, 30, 30, 31, 31};
    private static byte[] fixtureVenues = {9, 3, 2, 1, 4, 8, 10, 7, 5, 3, 0, 6, 11, 2, 8, 9, 1, 4, 10, 0, 3, 11, 5, 2, 6,
            7, 9, 10, 8, 1, 11, 4, 0, 5, 7, 6, 2, 9, 3, 8, 4, 10, 1, 11, 7, 5, 6, 0, 9, 8, 11, 10, 6, 7, 1, 5, 0, 4, 3,
            2, 1, 9, 0, 11};

    private static int[] helpTextIds = {64, 65, 66, 67, 68, 69, 70, 71, 72, 73};
    private static int[] helpTitleIds = {74, 75, 76, 77, 78, 79, 80, 81, 82, 83};

    private static int formation;
    private static int tactics;
    private static int matchLength;

    public static int gameMode;
    private static int choiceOnEntry;
    public static int soundSetting;
    public static int difficultyLevel;
    public static int cupStage;
    private static int groupRoundCount;

    private static int eliminatedCount;
    private static int qualifierCount;
    private static int teamCount;
    private static int cupTeamCount;
    private static int tileLimit;
    private static byte[] stageQualifiers;
    private static byte[] stageTypes;
    public static int userTeam;
    public static int homeTeam;
    public static int awayTeam;
    private static int pickedSlot;

    private static int substitutionCount;
    private static byte[] substitutionSlots;
    public static int[] matchStats;

    private static byte[] slotRoles;
    public static byte[] squadStatus;
    private static byte[] teamMarks;

    private static byte[][] groupFixtures;
    /**
     * Per team: 0 matches played, 1 won, 2 drawn, 3 lost, 4 points (5 unused).
     */
    private static short[][] groupStats;

    private static byte[] iconSheetBytes;
    private static byte[] iconPaletteBytes;
    private static Image[] menuIconImages;
    private static byte[] menuIconFrames;
    private static byte[] controlIconBytes;
    private static byte[] userPaletteData;
    private static Image[] controlIcons;
    private static byte[] controlIconFrames;

    private static String[][] teamNames;
    private static String[][] teamShortNames;
    private static byte[][] glyphTable;

    private static int[] ranking;

    // Colors indexed by player role
    private static int[] roleColors = {6719539, 10048768, 10048768, 10048768, 7807522, 7807522, 7807522, 2254455,
            2254455, 2254455, 5583735};
    private static int[] colorsB = {11235500, 7905457, 7905457, 7905457, 12300685, 12300685, 12300685, 10983045,
            10983045, 10983045, 8763030};
    /**
     * Each sequence ends with -1. cheatProgress and cheatActive have one slot per sequence, so all
     * three arrays must keep the same count.
     */
    // Key codes of each cheat sequence; -1 ends a sequence.
    private static int[][] cheatSequences = {{4, 4, 1, 2, 8, 4, -1}, {4, 4, 4, 4, 8, 4, -1}, {1, 1, 1, 1, 2, 4, -1},
            {2, 2, 2, 2, 1, 8, -1}, {8, 8, 8, 8, 4, 2, -1}, {1, 2, 4, 8, 1, 2, 8, 4, -1}};
    /**
     * Index of the next expected key in each entry of cheatSequences.
     */
    private static int[] cheatProgress = new int[6];
    public static boolean[] cheatActive = {false, false, false, false, false, false};
    public static boolean cheatsOn = false;

    private static String[] nameTable;
    private static String[] labels;

    private static int tickCount;
    private static int animTick;
    private static Image[] flagImages;
    public static byte[] fontPaletteBytes;
    public static byte[] fontSheetBytes;

    private static byte[] accentMap = {65, 1, 65, 0, 65, 2, 65, 3, 65, 4, 0, 0, 0, 0, 0, 0, 69, 1, 69, 0, 69, 2, 69, 4,
            73, 1, 73, 0, 73, 2, 73, 4, 0, 0, 78, 3, 79, 1, 79, 0, 79, 2, 79, 3, 79, 4, 0, 0, 79, 0, 85, 1, 85, 0, 85,
            2, 85, 4, 0, 0, 0, 0, 0, 0, 97, 1, 97, 0, 97, 2, 97, 3, 97, 4, 0, 0, 0, 0, 0, 0, 101, 1, 101, 0, 101, 2,
            101, 4, 105, 1, 105, 0, 105, 2, 105, 4, 0, 0, 110, 3, 111, 1, 111, 0, 111, 2, 111, 3, 111, 4, 0, 0, 111,
            0, 117, 1, 117, 0, 117, 2, 117, 4};

    public static boolean extraSpacing = true;
    public static int handicap = 0;
    public static int difficultyBonus = 0;

    private static int helpTopic;
    // order in which the eight frame pieces are drawn
    private static int[] drawOrder = {1, 6, 4, 3, 2, 7, 0, 5};
    private static byte[] sortKeys = {7, 0, 1, 6, -1, 2, 5, 4, 3};
    private static int wrappedTopLine;
    private static int wrappedScrollPositions;
    private static boolean groupStageDone;

    private static String rankingColumns = "x0xxx0xxxxxxxxxxxxxxxx0xxxx0xxx0xxx0xxx0xx";
    private static String bracketColumns = "x0xxxxxxxxxxxxxxx0xxxxx";

    private static byte[] sceneData;
    private static int auxValue;
    private static int auxCount;

    public GameScreen(GameCore core) {
        System.gc();
        owner = core;
        System.gc();

        groupFixtures = new byte[3][32];
        groupStats = new short[32][6];
        ranking = new int[33];
        matchStats = new int[14];
        squadStatus = new byte[16];
        substitutionSlots = new byte[3];
        playerNames = new byte[22][17];
        eventMessages = new byte[10][25];
        teamCodes = new byte[2][4];
        periodMessages = new byte[4][25];
        columnOffsets = new int[10];
        optionsSnapshot = new int[6];

        bracketTeams = new byte[36];
        bracketGoals = new byte[36];
        groupGoals = new byte[96];
        roundTeams = new byte[16];
        singleMatchSquadOrder = new byte[16];
        cupSquadOrder = new byte[16];
        knockoutSquadOrder = new byte[16];

        stageQualifiers = new byte[3];
        stageTypes = new byte[3];
        flagImages = new Image[3];

        cupTeamCount = 32;
        charBuffer = new char[300];
        byteBuffer = new byte[300];

        System.gc();
        fonts = new Font[3];
        lineHeights = new int[3];
        // fonts[0] and fonts[1] are the same proportional, plain, small Font object. fonts[2] is
        // bold at medium size.
        fonts[0] = fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        System.gc();

        soundSetting = 1;
        // Only "On", "ON", "Off" and "OFF" are recognised. Any other value, such as "on", keeps
        // the default of 1.
        String soundDefault = owner.midlet.getAppProperty("Sound-Default");
        if (soundDefault != null && (soundDefault.equals("On") || soundDefault.equals("ON"))) {
            soundSetting = 1;
        } else if (soundDefault != null && (soundDefault.equals("Off") || soundDefault.equals("OFF"))) {
            soundSetting = 0;
        }

        difficultyLevel = 0;
        matchLength = 1;
        teamSet = 0;
        groupStageDone = false;
        for (int i = 0; i < 16; i++) {
            singleMatchSquadOrder[i] = (byte) i;
            cupSquadOrder[i] = (byte) i;
            knockoutSquadOrder[i] = (byte) i;
        }

        // Only entries 0-31 are set to -1. Entries 32-35 keep 0.
        for (int i = 0; i < 32; i++) {
            bracketGoals[i] = -1;
        }
        for (int i = 0; i < 96; i++) {
            groupGoals[i] = -1;
        }

        System.gc();
        loadRecordStore();
        System.gc();

        // Sound follows whatever soundSetting holds after loadRecordStore has run.
        owner.soundManager.setSoundEnabled(soundSetting == 1);

        System.gc();
    }

    private static byte[] toBytes(String text) {
        byte[] bytes = new byte[text.length()];

        for (int i = 0; i < text.length(); i++) {
            bytes[i] = (byte) (text.charAt(i) & 255);
        }

        return bytes;
    }

    private static String readString(byte[] data, int offset, int length) {
        for (int i = 0; i < length; i++) {
            charBuffer[i] = (char) data[offset + i];
        }

        return new String(charBuffer, 0, length);
    }

    public static void loadTeamData(int teamSetIndex) {
        int stage = 0;
        // The old arrays are dropped before the collect so that their memory is free before the
        // new team data is read.
        teamData = null;
        teamMarks = null;
        System.gc();
        loadTeamList(null, -1);
        loadTeamList(null, 2);
        try {
            byte[] teamFile = null;
            teamFile = readTeamFile(0);
            loadTeamList(teamFile, 0);
            teamFile = null;
            teamData = readTeamFile(teamSetIndex);
            if (teamData != null) {
                int firstStage = 12;
                firstStage += 12;
                teamCount = teamData[17] & 255;
                if (gameMode == 3) {
                    // Only mode 3 ties cupTeamCount to the team count. Other modes keep the previous
                    // value, which the constructor sets to 32.
                    cupTeamCount = teamCount;
                }

                groupRoundCount = teamData[firstStage + 2] & 255;
                eliminatedCount = teamData[firstStage + 4] & 255;
                qualifierCount = teamData[firstStage + 3] & 255;
                System.gc();
                int stageOffset = 18 + 6;
                stage = 0;
                try {
                    // The step count is byte 19 and steps start at byte 24, six bytes each.
                    // stageTypes and stageQualifiers hold only 3 entries, so a fourth step throws; the catch
                    // below ends the loop, keeps the first three steps, and still lets teamMarks
                    // be allocated.
                    while (stage < teamData[19]) {
                        stageTypes[stage] = (byte) (teamData[stageOffset + 1] & 255);
                        // stageTypes is a byte array, so only stored values 100-127 pass this test;
                        // 128-255 read back negative. A value of 100+k means teamCount minus k,
                        // e.g. teamCount 20 and 103 give 17.
                        if (stageTypes[stage] >= 100) {
                            stageTypes[stage] = (byte) (teamCount - (stageTypes[stage] - 100));
                        }

                        stageQualifiers[stage] = (byte) (teamData[stageOffset + 3 + 2] & 255);
                        // Codes 100, 101 and 102 become teamCount - eliminatedCount, qualifierCount and 1.
                        // A code of 103-127 is left as the value minus 100.
                        if (stageQualifiers[stage] >= 100) {
                            stageQualifiers[stage] = (byte) (stageQualifiers[stage] - 100);
                            switch (stageQualifiers[stage]) {
                                case 0 :
                                    stageQualifiers[stage] = (byte) (teamCount - eliminatedCount);
                                    break;
                                case 1 :
                                    stageQualifiers[stage] = (byte) qualifierCount;
                                    break;
                                case 2 :
                                    stageQualifiers[stage] = 1;
                                    break;
                            }
                        }

                        stageOffset += 6;
                        ++stage;
                    }
                } catch (Exception e) {
                }

                // teamMarks always has at least 16 entries.
                if (teamCount < 16) {
                    teamMarks = new byte[16];
                } else {
                    teamMarks = new byte[teamCount];
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs one stage per call. Any stage other than 8 returns false and advances loadProgress, even
     * when it threw, because the catch swallows every Throwable. Stage 7 does nothing but advance.
     * Stage 8 returns true without advancing.
     */
    public static boolean loadStage(int stage) {
        try {
            switch (stage) {
                case 0 :
                    titleImage = null;
                    menuBackground = null;
                    if (icons != null) {
                        icons[0] = null;
                        icons[2] = null;
                        icons[3] = null;
                        icons[4] = null;
                        menuArrowFrames = null;
                        icons = null;
                    }

                    stadiumPictures = null;
                    System.gc();
                    stadiumPictures = Image.createImage("/stads.png");
                    menuBackground = Image.createImage("/bg_b.png");
                    icons = new Image[7];
                    icons[0] = Image.createImage("/ml.png");
                    icons[2] = Image.createImage("/menu_arrows.png");
                    menuArrowFrames = owner.readResource("/menu_arrows.bin", 2 << 2);
                    barBytes = owner.readResource("/bar_end.png", 155);
                    barPaletteBytes = owner.readResource("/bar_endpal.bin", 5 << 3);
                    icons[3] = owner.loadImage(barBytes, barPaletteBytes, 155, 0);
                    icons[4] = owner.loadPackedImage(barBytes, barPaletteBytes, 155, 1);
                    // The raw bar bytes are dropped once both images are built from them.
                    barBytes = null;
                    barPaletteBytes = null;
                    menuIconFrames = owner.readResource("/menu_icons.bin", 10 << 3);
                    iconSheetBytes = owner.readResource("/menu_icons.png", 736);
                    iconPaletteBytes = owner.readResource("/userpal.bin", 13 << 2);
                    menuIconImages = new Image[2];
                    menuIconImages[0] = owner.loadPackedImage(iconSheetBytes, iconPaletteBytes, 736, 0);
                    menuIconImages[1] = owner.loadPackedImage(iconSheetBytes, iconPaletteBytes, 736, 1);
                    iconSheetBytes = null;
                    iconPaletteBytes = null;
                    break;
                case 1 :
                    fontTable = null;
                    fontImages = null;
                    System.gc();
                    fontImages = new Image[4];
                    fontSheetBytes = owner.readResource("/menu_font.png", 352);
                    fontPaletteBytes = owner.readResource("/menu_fontpal.bin", 60);
                    fontImages[1] = owner.loadImage(fontSheetBytes, fontPaletteBytes, 352, 1);
                    System.gc();
                    fontTable = owner.readResource("/menu_font.bin", 664);
                    break;
                case 2 :
                    menuData = null;
                    System.gc();
                    int i;
                    if (squadStatus != null) {
                        // squadStatus has 16 entries, so each playerStates[0][i][36] used as an index
                        // must be 0-15.
                        for (i = 0; i < 11; ++i) {
                            squadStatus[GameCore.playerStates[0][i][36]] = (byte) GameCore.playerStates[0][i][32];
                        }
                    }

                    loadTeamData(teamSet);
                    System.gc();
                    menuData = owner.readResource("/menu.bin", 12340);
                    System.gc();
                    onMenuDataLoaded();
                    break;
                // This needs fontSheetBytes and fontPaletteBytes from stage 1 and nulls them at
                // the end, so it must run after stage 1 and only once.
                case 3 :
                    fontImages[0] = owner.loadImage(fontSheetBytes, fontPaletteBytes, 352, 0);
                    fontImages[0] = owner.loadImage(fontSheetBytes, fontPaletteBytes, 352, 0);
                    fontImages[1] = owner.loadImage(fontSheetBytes, fontPaletteBytes, 352, 1);
                    fontImages[2] = owner.loadImage(fontSheetBytes, fontPaletteBytes, 352, 2);
                    fontImages[1] = owner.loadImage(fontSheetBytes, fontPaletteBytes, 352, 1);
                    fontPaletteBytes = null;
                    fontSheetBytes = null;
                    resourceStage = 0;
                    break;
                case 4 :
                    arrowImage = Image.createImage("/arrows.png");
                    arrowBytes = owner.readResource("/arrows.bin", 2 << 3);
                    break;
                // openScreen in stage 8 clears rowValues and computeLayout fills itemTops, so this
                // stage must come before stage 8.
                case 5 :
                    icons[1] = Image.createImage("/sp.png");
                    icons[6] = Image.createImage("/small_injury.png");
                    itemTops = new short[150];
                    rowValues = new int[150];
                    numBuffer = new byte[2 << 4];
                    digits = new byte[2 << 3];
                    slotRoles = new byte[15];
                    break;
                // This reads fontTable, so it needs stage 1 first. For example, a value of 8 gives
                // line heights of 13, 27 and 27 (8*3>>1 = 12, plus 1; 8*3 = 24, plus 3).
                case 6 :
                    lineHeights[0] = fontTable[377] * 3 >> 1;
                    lineHeights[1] = fontTable[377] * 3;
                    lineHeights[2] = fontTable[377] * 3;
                    lineHeights[0] += 1;
                    lineHeights[1] += 3;
                    lineHeights[2] += 3;
                    break;
                case 8 :
                    System.out.println("starting music 2!");
                    owner.soundManager.playMusic(0, true);
                    owner.loadProgress = 0;
                    owner.loadComplete = true;
                    // The demo opens screen 1 when launchCount is below 5 and screen 2
                    // otherwise. Outside the demo, screen 0 opens.
                    if (owner.demoMode) {
                        if (owner.launchCount < 5) {
                            openScreen(1, 0);
                        } else {
                            openScreen(2, 0);
                        }
                        return true;
                    }

                    openScreen(0, 0);
                    return true;
            }
        } catch (Throwable e) {
        }

        System.gc();
        ++owner.loadProgress;
        return false;
    }

    public static void releaseResources() {
        menuData = null;
        titleImage = null;
        menuBackground = null;
        arrowImage = null;
        arrowBytes = null;
        fontTable = null;
        if (icons != null) {
            icons[0] = null;
            icons[1] = null;
            icons[2] = null;
            icons[3] = null;
            icons[4] = null;
            menuArrowFrames = null;
            icons[5] = null;
            icons[6] = null;
            icons = null;
        }

        stadiumPictures = null;
        itemTops = null;
        rowValues = null;
        numBuffer = null;
        digits = null;
        slotRoles = null;
        labels = null;
        teamNames = null;
        teamShortNames = null;
        nameTable = null;
        teamShortNames = null;
        System.gc();
    }

    // Copies a length-prefixed entry into out, storing the length in out[0].
    private static void readEntryText(int listId, int index, byte[] out) {
        int offset = getListItemOffset(listId, index);
        int length = menuData[offset + 0] & 255 | (menuData[offset + 1] & 255) << 8;
        System.arraycopy(menuData, offset + 2, out, 1, length);
        out[0] = (byte) length;
    }

    // Little-endian 32-bit value from the menu data.
    private static int readMenuInt(int offset) {
        return menuData[offset] & 255 | (menuData[offset + 1] & 255) << 8
                | (menuData[offset + 2] & 255) << 16 | (menuData[offset + 3] & 255) << 24;
    }

    // Looks up a section id in the index table at the start of the menu data.
    private static int findSection(int sectionId) {
        int count = readMenuInt(0);
        int i = 0;
        int pos = 4;
        while (i < count) {
            if (readMenuInt(pos) == sectionId) {
                return readMenuInt(pos + 4);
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
        if (index < readMenuInt(section + 0)) {
            return readMenuInt(section + (index << 2) + 4);
        }
        return -1;
    }

    public static int getListItemOffset(int listId, int item) {
        int count = (menuData[getEntryOffset(listId, 1) + 0] & 255)
                | (menuData[getEntryOffset(listId, 1) + 1] & 255) << 8
                | (menuData[getEntryOffset(listId, 1) + 2] & 255) << 16
                | (menuData[getEntryOffset(listId, 1) + 3] & 255) << 24;
        // The sub-entry list of entry listId in section 1 uses the same layout as a section: a count,
        // then 4-byte offsets. An item at or past the count gives -1.
        return item < count ? ((menuData[(getEntryOffset(listId, 1) + 4) + (item << 2) + 0] & 255)
                | (menuData[((getEntryOffset(listId, 1) + 4) + (item << 2)) + 1] & 255)
                        << 8
                | (menuData[((getEntryOffset(listId, 1) + 4) + (item << 2)) + 2] & 255)
                        << 16
                | (menuData[((getEntryOffset(listId, 1) + 4) + (item << 2)) + 3] & 255)
                        << 24)
                : -1;
    }

    private static int getListLength(int listId) {
        return (menuData[getEntryOffset(listId, 1) + 0] & 255)
                | (menuData[getEntryOffset(listId, 1) + 1] & 255) << 8
                | (menuData[getEntryOffset(listId, 1) + 2] & 255) << 16
                | (menuData[getEntryOffset(listId, 1) + 3] & 255) << 24;
    }

    /**
     * Walks screen records starting at sceneBase, so sceneBase must already belong to
     * this screen. The last record whose second byte is 1 wins. The result packs the record number
     * in the high 16 bits and a data offset in the low 16 bits, so that offset must stay below
     * 65536. Returns -1 if no record matches.
     */
    private static int findWrappedText(int screenOffset) {
        int result = -1;
        int record = 0;

        for (int i = 0; i < 4; ++i) {
            int lines = (menuData[screenOffset + 2 + 4 + i] & 255);

            for (int line = 0; line < lines; ++line) {
                if ((menuData[sceneBase + (record << 2) + 1] & 255) == 1) {
                    result = (getEntryOffset(menuData[screenOffset + 2] & 255, 4) + 8)
                            + i * 18 | record << 16;
                }

                ++record;
            }
        }

        return result;
    }

    public static void openScreen(int newScreen, int fromScreen) {
        int screenRecord = getEntryOffset(fromScreen, 2);
        // The record for fromScreen stores the current selectedItem before selectedItem
        // is reset to 0 below, so this must run first.
        menuData[screenRecord + 2 + 3] = (byte) selectedItem;
        screenRecord = getEntryOffset(newScreen, 2);
        if (!goingBack) {
            // Byte 4 of the new screen's record takes fromScreen unless goingBack is set. backScreen
            // reads that byte either way.
            menuData[screenRecord + 2 + 2] = (byte) fromScreen;
        }

        backScreen = menuData[screenRecord + 2 + 2];
        screenId = newScreen;
        selectedItem = 0;
        textTopLine = 0;
        topItem = 0;
        scrollLines = 0;
        scrollX = 0;
        maxScrollX = 0;
        scrollStep = 32;
        int screenOffset = getEntryOffset(newScreen, 2);
        // The screen record layout is: byte 0 is the record count, byte 1 the item count, byte 2 a
        // section-4 layout id, and byte 3 the list box. Records start at +18 and items follow
        // them, 4 bytes each.
        recordCount = menuData[screenOffset + 0] & 255;
        sceneBase = screenOffset + 18;
        itemCount = menuData[screenOffset + 1] & 255;
        itemBase = (screenOffset + 18) + recordCount * 4;
        listBox = menuData[screenOffset + 3] & 255;
        int boxBase = getEntryOffset(menuData[screenOffset + 2] & 255, 4) + 8;
        listWraps = true;
        showHighlight = true;
        // In the layout's flags byte, four bytes before its box records, bit 0 clears listWraps and bit 1
        // clears showHighlight.
        if ((menuData[boxBase - 4] & 1) != 0) {
            listWraps = false;
        }

        if ((menuData[boxBase - 4] & 2) != 0) {
            showHighlight = false;
        }

        // Box records are 18 bytes each; this is the record of the list box.
        listBoxOffset = boxBase + listBox * 18;
        pendingRepaints = 0xa;

        // rowValues exists only after stage 5 has run.
        for (int i = 0; i < 150; ++i) {
            rowValues[i] = 0;
        }

        runScreenHook(newScreen, 2);
        computeLayout();
        goingBack = false;
        // Screens with more than one item start with the last item selected, except screens 20,
        // 21, 12, 13, 14 and 3, which keep 0.
        if (itemCount > 1 && screenId != 20
                && screenId != 21
                && screenId != 12
                && screenId != 13
                && screenId != 14
                && screenId != 3) {
            topItem = itemCount - 1;
        }

        // computeLayout may have set bits 12 in scrollArrows. Those bits survive only on screens 31, 20,
        // 21, 18 and 2, because every other screen clears scrollArrows here.
        if (screenId != 31
                && screenId != 20
                && screenId != 21
                && screenId != 18
                && screenId != 2) {
            scrollArrows = 0;
        }

        if (screenId == 34) {
            if (!owner.venueChosen) {
                // GameCore.pitchCondition is 1 only for remainders 76-99. Both values are drawn once until
                // venueChosen is cleared.
                if (Math.abs(owner.nextRandom()) % 100 > 75) {
                    owner.pitchCondition = 1;
                } else {
                    owner.pitchCondition = 0;
                }

                if (gameMode != 5 && gameMode != 3) {
                    owner.venue = (byte) (Math.abs(owner.nextRandom()) % 12);
                }

                owner.venueChosen = true;
            }
        }
    }

    private static void computeLayout() {
        contentOverflow = 0;
        scrollArrows = 0;
        textLineCount = 0;
        wrappedTopLine = 0;
        int textBox = findWrappedText(getEntryOffset(screenId, 2));
        int extent;
        if (textBox >= 0) {
            int textRecord = textBox >> 16;
            textBox &= '\uffff';
            wrapText(
                    fonts[menuData[textBox + 13]],
                    getEntryOffset(
                            menuData[(sceneBase + (textRecord << 2)) + 0]
                                    & 255, 0),
                    menuData[textBox + 16] & 255);
            extent = menuData[textBox + 17] & 255;
            // This is the number of lines that fit in the box: a height of 60 with line height 13
            // gives 60/14 = 4, so overflow starts when textLineCount exceeds 3.
            int visibleLines = extent
                    / (lineHeights[menuData[textBox + 13]] + 1);
            if (textLineCount > visibleLines - 1) {
                contentOverflow = 1;
                scrollArrows |= 12;
            }
        }

        int itemTop = 0;
        extent = 0;
        byte listFont = menuData[(listBoxOffset + 2) + 11];

        for (int item = 0; item < itemCount; ++item) {
            int width = measureStored(
                    fonts[listFont],
                    getEntryOffset(
                            menuData[(itemBase + (item << 2))
                                    + 0] & 255,
                            0));
            if (width > extent) {
                extent = width;
            }

            itemTops[item] = (short) itemTop;
            // An item of type 4 takes an extra line, so with a line height of 13 it advances 27
            // instead of 14.
            if ((menuData[(itemBase + (item << 2)) + 1] & 255) == 4) {
                itemTop += lineHeights[listFont];
            }

            itemTop += lineHeights[listFont] + 1;
        }

        if (itemTop > (menuData[(listBoxOffset + 2) + 15] & 255)
                + 1) {
            contentOverflow = 1;
            scrollArrows |= 12;
        }

        maxItemWidth = extent;
        // itemTops also holds the total height after the last item, so it needs itemCount + 1
        // slots, which means itemCount must be at most 149.
        itemTops[itemCount] = (short) itemTop;
    }

    public static int measureText(byte[] data, int offset, int length) {
        int width = 0;

        for (int j = 0; j < length; ++j) {
            int glyph = data[j + offset] & 255;
            // Codes 192-252 outside the excluded list are replaced by the first byte of their
            // accentMap pair. For example, 201 reads accentMap[18].
            if (glyph >= 192 && glyph <= 252 && glyph != 199
                    && glyph != 231
                    && glyph != 230
                    && glyph != 198
                    && glyph != 161
                    && glyph != 191
                    && glyph != 223) {
                glyph = accentMap[glyph - 192 << 1];
            }

            glyph = fontTable[glyph];
            glyph &= 255;
            // 255 marks a code with no glyph, and it falls back to glyph 0.
            if (glyph == 255) {
                glyph = 0;
            }

            // Glyph records are 6 bytes each and start at byte 256, after the 256-entry code map.
            // The first byte of each record is the width.
            width += fontTable[(glyph * 6 + 0) + 256];
            if (extraSpacing) {
                ++width;
            }
        }

        return width;
    }

    /**
     * Static text and menu renderer. Text is drawn from bitmap font strips: fontTable maps each byte
     * code to a 6-byte glyph entry, and menuData holds length-prefixed strings and screen layouts.
     */

    /**
     * align is a MIDP anchor: TOP|LEFT, TOP|HCENTER, BOTTOM|LEFT or BOTTOM|RIGHT.
     * Any other value is placed right-aligned. The clip is left set to the
     * last glyph, so callers reset it afterwards.
     */
    public static void drawText(Graphics graphics, byte[] data, int offset, int count, int x, int y, int align) {
        int startX;
        int startY;
        startY = y - 3;
        startX = x + 2;
        if (align != (Graphics.TOP | Graphics.LEFT)) {
            int textWidth = measureText(data, offset, count);
            if (align == (Graphics.BOTTOM | Graphics.RIGHT)) {
                startX -= textWidth;
                startY -= fontTable[377];
            } else if (align == (Graphics.BOTTOM | Graphics.LEFT)) {
                startY -= fontTable[377];
            } else if (align == (Graphics.TOP | Graphics.HCENTER)) {
                startX -= textWidth >> 1;
            } else {
                startX -= textWidth;
                startY += fontTable[377] >> 1;
            }
        } else {
            startY += fontTable[377] >> 1;
        }

        int tableLength = fontTable.length;
        int penY = startY;
        int penX = startX;
        for (int i = 0; i < count; i++) {
            // Bytes 0..255 of fontTable map a character code to a glyph number. 0xFF means no
            // glyph.
            int glyph = data[i + offset] & 0xFF;
            if (glyph >= 0xC0 && glyph <= 0xFC && glyph != 0xC7 && glyph != 0xE7 && glyph != 0xE6 && glyph != 0xC6 && glyph != 0xA1 && glyph != 0xBF && glyph != 0xDF) {
                // accented letter: draw the accent, then fall through to its base letter
                int glyphEntry = ((tableLength - 256) / 6 - 5 + accentMap[(glyph - 192 << 1) + 1]) * 6 + 256;
                int drawY = ((penY + 9) - fontTable[glyphEntry + 5]) + 1;
                int offsetX = fontTable[glyphEntry + 4];
                graphics.setClip(penX + offsetX, drawY, fontTable[glyphEntry + 0], fontTable[glyphEntry + 1]);
                graphics.drawImage(fontImages[resourceStage], offsetX + penX - (fontTable[glyphEntry + 2] & 0xFF), drawY - (fontTable[glyphEntry + 3] & 0xFF), Graphics.TOP | Graphics.LEFT);
                glyph = accentMap[glyph - 192 << 1];
            }
            int glyphIndex = fontTable[glyph] & 0xFF;
            if (glyphIndex == 0xFF) {
                // fontTable[256] is also the width byte of glyph entry 0, so an unmapped code
                // advances by that width.
                penX += fontTable[256] & 0xFF;
            } else {
                // Glyph entry layout: width, height, source x, source y, x offset, y drop. Glyph 3
                // starts at 3 * 6 + 256 = 274.
                int glyphEntry = glyphIndex * 6 + 256;
                int drawY = 10 + penY - (fontTable[glyphEntry + 5] & 0xFF);
                // The clip cuts one glyph cell out of the strip image, which is drawn shifted by
                // the cell's source position.
                graphics.setClip(penX, drawY, fontTable[glyphEntry + 0] & 0xFF, fontTable[glyphEntry + 1] & 0xFF);
                graphics.drawImage(fontImages[resourceStage], penX - (fontTable[glyphEntry + 2] & 0xFF), drawY - (fontTable[glyphEntry + 3] & 0xFF), Graphics.TOP | Graphics.LEFT);
                penX += fontTable[glyphEntry + 0] & 0xFF;
                // Adds one pixel between glyphs. measureText is expected to agree, or centred and
                // right-aligned text will drift.
                if (extraSpacing) {
                    penX++;
                }
            }
        }
    }

    private static void drawTextChunk(Graphics graphics, byte[] data, int offset, int count, int x, int y, int align) {
        int length = count;
        int start = offset;
        for (int i = 0; i < count; i++) {
            if (data[offset] == 0) {
                break;
            }
            byteBuffer[i] = (byte) (data[offset] & 0xFF);
            offset++;
        }
        // A zero or negative count draws nothing.
        if (length > 0) {
            drawText(graphics, data, start, length, x, y, align);
        }
    }

    public static void drawIndexedText(Graphics graphics, int textId, int x, int y, int align) {
        int offset = getEntryOffset(textId, 0);
        drawStoredText(graphics, offset, x, y, align);
    }

    public static void drawStoredText(Graphics graphics, int offset, int x, int y, int align) {
        // Strings carry a little-endian 16-bit length before their bytes: 0x2C 0x01 gives 300.
        int length = menuData[offset + 0] & 0xFF;
        length |= (menuData[offset + 1] & 0xFF) << 8;
        drawTextChunk(graphics, menuData, offset + 2, length, x, y, align);
    }

    public static int measureChunk(Font font, byte[] data, int offset, int count) {
        int length = count;
        int start = offset;
        for (int i = 0; i < count; i++) {
            if (data[offset] == 0) {
                break;
            }
            charBuffer[i] = (char) (data[offset] & 0xFF);
            offset++;
        }
        return measureText(data, start, length);
    }

    private static int measureStored(Font font, int offset) {
        int length = menuData[offset + 0] & 0xFF;
        length |= (menuData[offset + 1] & 0xFF) << 8;
        return measureChunk(font, menuData, offset + 2, length);
    }

    /**
     * Draws a tapering wedge of columns. Each column is 2 shorter and 1 lower, so height 7 gives
     * columns 7, 5, 3, 1. direction -1 runs left and 1 runs right. A height of 0 or less draws
     * nothing.
     */
    public static void drawWedge(Graphics graphics, int x, int y, int height, int direction) {
        int step = direction;
        while (height > 0) {
            graphics.drawRect(x, y, 1, height);
            x += step;
            y++;
            height -= 2;
        }
    }

    /**
     * Splits a stored string into rowValues[0..textLineCount). A line's length includes its trailing
     * space or newline. Bit 16 (65536) marks a line ended by '\n'. Empty text leaves textLineCount at
     * 0.
     */
    private static void wrapText(Font font, int offset, int maxWidth) {
        maxWidth -= 2;
        int textLength = menuData[offset + 0] & 0xFF;
        textLength |= (menuData[offset + 1] & 0xFF) << 8;
        offset += 2;
        int lineStart = 0;
        int breakPos = -1;
        int lineIndex = 0;
        boolean forceBreak = false;
        for (int i = 0; i < textLength; i++) {
            char ch = (char) (menuData[offset + i] & 0xFF);
            if (i == textLength - 1 || ch == ' ' || ch == '\n') {
                // Width of the current line up to, but not including, this space or newline.
                int width = measureText(byteBuffer, 0, i - lineStart);
                if (i == textLength - 1) {
                    if (width >= maxWidth) {
                        forceBreak = true;
                    }
                } else if (width < maxWidth) {
                    // Remember the last break point that still fits, so an overlong word wraps
                    // there.
                    breakPos = i;
                } else {
                    forceBreak = true;
                }
            }
            if (ch == '\n') {
                forceBreak = true;
            }
            byteBuffer[i - lineStart] = (byte) ch;
            if (forceBreak) {
                // If no space fit, back off one character at a time and split mid-word.
                if (breakPos == -1) {
                    while (measureText(byteBuffer, 0, i - lineStart + 1) >= maxWidth) {
                        i--;
                    }
                    breakPos = i;
                    ch = (char) (menuData[offset + i] & 0xFF);
                }
                rowValues[lineIndex] = breakPos - lineStart + 1;
                if (ch == '\n') {
                    rowValues[lineIndex] |= 65536;
                }
                lineStart = breakPos + 1;
                // The loop's i++ resumes right after the break point.
                i = breakPos;
                lineIndex++;
                breakPos = -1;
                forceBreak = false;
            }
        }
        // Any tail after the last break becomes the final line.
        if (textLength - lineStart > 0) {
            rowValues[lineIndex] = textLength - lineStart;
            lineIndex++;
        }
        textLineCount = lineIndex;
    }

    /**
     * Repaints the current screen only while pendingRepaints is positive. pendingRepaints counts
     * the repaints still owed and drops by one per call.
     */
    private static void drawMenu(Graphics graphics) {
        int customDrawn = 0;
        if (pendingRepaints > 0) {
            pendingRepaints--;
            int screenOffset = getEntryOffset(screenId, 2);
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            paintBackground(graphics, screenId);
            int layoutId = (menuData[screenOffset + 2] & 0xFF);
            int boxOffset = getEntryOffset(layoutId, 4);
            int boxCount = readMenuInt(boxOffset);
            // An 8-byte header precedes the 18-byte box records. Its byte 6 (read as boxOffset -
            // 2) names the box that scrolls by scrollLines and scrollX.
            boxOffset += 8;
            int scrollBox = menuData[boxOffset - 2];
            int sceneOffset = sceneBase;
            // Box record: int 0 (negative means no background), int 4 normal colour, int 8
            // selected colour, then align, font, and clip x, y, w, h at bytes 12..17.
            for (int i = 0; i < boxCount; i++) {
                int align = menuData[boxOffset + 12] & 0xFF;
                int fontIndex = menuData[boxOffset + 13] & 0xFF;
                int clipX = menuData[boxOffset + 14] & 0xFF;
                int clipY = menuData[boxOffset + 15] & 0xFF;
                int clipW = menuData[boxOffset + 16] & 0xFF;
                int clipH = menuData[boxOffset + 17] & 0xFF;
                graphics.setClip(clipX, clipY, clipW, clipH);
                if (readMenuInt(boxOffset + 0) >= 0) {
                    graphics.setColor(0);
                    graphics.fillRoundRect(clipX, clipY, clipW, clipH, 5, 5);
                    graphics.setColor(4386);
                    graphics.setColor(1122867);
                    graphics.fillRoundRect(clipX + 2, clipY + 2, clipW - 4, clipH - 4, 5, 5);
                }
                if (screenId == 8 || screenId == 4 || screenId == 7 || screenId == 27 || screenId == 28) {
                    graphics.setColor(0);
                    graphics.fillRoundRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), 5, 5);
                    graphics.setColor(4386);
                    graphics.setColor(1122867);
                    graphics.fillRoundRect(graphics.getClipX() + 2, graphics.getClipY() + 2, graphics.getClipWidth() - 4, graphics.getClipHeight() - 4, 5, 5);
                }
                resourceStage = 0;
                graphics.setColor(readMenuInt(boxOffset + 4));
                graphics.setFont(fonts[fontIndex]);
                int textX = clipX;
                if (align == (Graphics.TOP | Graphics.HCENTER)) textX += clipW >> 1;
                else if (align == (Graphics.TOP | Graphics.RIGHT)) textX += clipW;
                else textX++;
                int textY = clipY + 1;
                // Bytes 6 onward of the screen entry give each item's line count.
                int lines = menuData[screenOffset + 6 + i] & 0xFF;
                if (i == scrollBox) textX -= scrollX;
                for (int line = 0; line < lines; line++) {
                    if (textY + 6 >= clipY + clipH) contentOverflow = 1;
                    if (screenId != 24 || textY + 6 < clipY + clipH) {
                        if (i != scrollBox || line >= scrollLines) {
                            // Scene records are 4 bytes: text entry, type (1 wrapped text, 2 icon,
                            // else one stored string), icon, and a value for paintScene. Default
                            // drawing only happens when paintScene returns 0.
                            int type = menuData[sceneOffset + 1] & 0xFF;
                            int icon = menuData[sceneOffset + 2] & 0xFF;
                            int textOffset = getEntryOffset(menuData[sceneOffset + 0] & 0xFF, 0);
                            customDrawn = paintScene(graphics, screenId, menuData[sceneOffset + 3] & 0xFF, textOffset, textX, textY, false);
                            if (type == 1) {
                                if (customDrawn == 0) {
                                    // Skip the lines scrolled off the top. Only the low 16 bits
                                    // are a length.
                                    for (int l = 0; l < textTopLine; l++) textOffset += rowValues[l] & 0x0000FFFF;
                                    // One line is kept in reserve: clipH 40 with line height 12
                                    // gives 40 / 13 - 1 = 2 lines.
                                    int maxLines = (clipH / (lineHeights[fontIndex] + 1)) - 1;
                                    for (int l = textTopLine; l < textLineCount; l++) {
                                        // -5 is ~4 and -9 is ~8, so each mask clears one of the
                                        // two flag bits passed to drawScrollArrows.
                                        scrollArrows = scrollArrows | 4 | 8;
                                        if (maxLines == 0) {
                                            if (textTopLine == 0) scrollArrows = scrollArrows & -5;
                                            break;
                                        }
                                        if (l == textLineCount - 1) scrollArrows = scrollArrows & -9;
                                        int length = rowValues[l];
                                        // Drops the '\n' from what is drawn. textOffset still
                                        // advances by the full length.
                                        if ((length & 65536) != 0) length = (length & 0x0000FFFF) - 1;
                                        drawTextChunk(graphics, menuData, textOffset + 2, length, textX + 2, textY + 1, align);
                                        textOffset += rowValues[l] & 0x0000FFFF;
                                        textY += lineHeights[fontIndex] + 1;
                                        maxLines--;
                                    }
                                }
                            } else if (type == 2) {
                                if (customDrawn == 0) graphics.drawImage(icons[icon], textX, textY, align);
                            } else {
                                if (customDrawn == 0) {
                                    graphics.setColor(readMenuInt(boxOffset + 4));
                                    drawStoredText(graphics, textOffset, textX, textY, align);
                                }
                                textY += lineHeights[fontIndex] + 1;
                            }
                            graphics.setClip(clipX, clipY, clipW, clipH);
                        }
                    }
                    // Advances for every line, drawn or skipped, so the scene records stay
                    // aligned.
                    sceneOffset += 4;
                }
                if (i == listBox) {
                    if (showHighlight) textX += 14;
                    // rowX falls by lineHeights - 4 per row, so
                    // each row sits further left.
                    int rowX = 64;
                    if (screenId == 3 || screenId == 12 || screenId == 13 || screenId == 14) {
                        textY += (lineHeights[0] - 4) << 1;
                        rowX -= lineHeights[0] - 4;
                    }
                    if (screenId == 13 || screenId == 12 || screenId == 14 || screenId == 0 || screenId == 5 || screenId == 9 || screenId == 10 || screenId == 25 || screenId == 30) {
                        textY += 10;
                        rowX -= 20;
                    }
                    if (screenId == 23 || screenId == 22) rowX -= 32;
                    if (screenId == 6) {
                        textY += lineHeights[0];
                        rowX -= (lineHeights[0] << 1) + 5;
                    }
                    int index = topItem;
                    for (int j = topItem; j < topItem + itemCount; j++) {
                        // List records are 4 bytes at itemBase: text entry, type, sub-entry,
                        // paintScene value. Indexes outside 0..itemCount-1 are folded back into
                        // the table.
                        int itemRecord = itemBase + (index << 2);
                        if (index < 0) itemRecord += (itemCount + 1) * 4;
                        if (index >= itemCount) itemRecord -= itemCount * 4;
                        int itemType = menuData[itemRecord + 1] & 0xFF;
                        int textId = menuData[itemRecord + 0] & 0xFF;
                        int height = lineHeights[fontIndex] - 4;
                        if (topItem == 0 && index == itemCount && itemType != 1 && screenId != 18) {
                            contentOverflow = 0;
                            scrollArrows = 0;
                        }
                        if (itemType == 4) {
                            height = lineHeights[fontIndex] * 2;
                            // A type-4 row is two lines high and is skipped entirely if it would
                            // cross the clip bottom.
                            if (textY + height >= clipY + clipH) break;
                        }
                        // resourceStage picks the font strip for drawText: 1 for the selected row, 0
                        // for others, 2 for the soft-key hints below.
                        resourceStage = (index % itemCount == selectedItem) ? 1 : 0;
                        if (index == topItem && itemCount > 1 && screenId != 20 && screenId != 21) {
                            graphics.setClip(0, 0, 128, 128);
                            // The top border sits 2 * (lineHeights - 4) right of the row x: 16 for
                            // a line height of 12.
                            owner.drawSprite(graphics, icons[2], menuArrowFrames, 1, rowX + ((lineHeights[fontIndex] - 4) << 1), textY - menuArrowFrames[5], true);
                        }
                        if (screenId == 20 || screenId == 21) {
                            if (index < itemCount) {
                                customDrawn = paintScene(graphics, screenId, menuData[itemRecord + 3] & 0xFF, textId, textX, textY, index % itemCount == selectedItem);
                            }
                        } else {
                            customDrawn = paintScene(graphics, screenId, menuData[itemRecord + 3] & 0xFF, textId, rowX, textY, index % itemCount == selectedItem);
                        }
                        int colorOffset;
                        int iconIndex = 100;
                        if (screenId == 0) iconIndex = 0 + (index % itemCount);
                        else if (screenId == 5) iconIndex = 4 + (index % itemCount);
                        else if (screenId == 6) {
                            int action = menuData[itemRecord + 3] & 0xFF;
                            if (action == 13) iconIndex = 14;
                            else if (action == 14) iconIndex = 17;
                            else if (action == 15) iconIndex = 13;
                        } else if (screenId == 9 || screenId == 10) {
                            if (index % itemCount > 0) iconIndex = 8 + (index % itemCount);
                            else iconIndex = 0 + (index % itemCount);
                        } else if (screenId == 30) iconIndex = 2;
                        else if (screenId == 25 || screenId == 26) {
                            switch (textId) {
                                case 36:
                                    iconIndex = 2;
                                    break;
                                case 39:
                                    iconIndex = 12;
                                    break;
                                case 44:
                                    iconIndex = 0;
                                    break;
                                case 54:
                                    iconIndex = 9;
                                    break;
                                case 63:
                                    iconIndex = 3;
                                    break;
                                case 80:
                                    iconIndex = 10;
                                    break;
                                case 81:
                                    iconIndex = 11;
                                    break;
                                case 96:
                                    iconIndex = 3;
                                    break;
                            }
                        }
                        if (index % itemCount == selectedItem && showHighlight && customDrawn == 0) {
                            graphics.setColor(9184276);
                            drawRow(graphics, rowX - 2, textY, height, menuIconImages[1], menuIconFrames, iconIndex, true);
                            // Selects the colour int read below: byte 8 for the selected row,
                            // byte 4 otherwise.
                            colorOffset = 8;
                        } else if (screenId != 20 && screenId != 21 && customDrawn == 0) {
                            drawRow(graphics, rowX, textY, height, menuIconImages[0], menuIconFrames, iconIndex, false);
                            colorOffset = 4;
                        } else {
                            colorOffset = 4;
                        }
                        if (customDrawn == 0 && itemType != 9 && itemType != 10) {
                            graphics.setColor(readMenuInt(boxOffset + colorOffset));
                            drawIndexedText(graphics, textId, rowX, textY + 1, align);
                        }
                        if (customDrawn == 0 && (itemType == 4 || itemType == 9)) {
                            if (itemType == 4) textY += lineHeights[fontIndex];
                            graphics.setColor(readMenuInt(boxOffset + colorOffset));
                            // Here rowValues is indexed by row number.
                            int valueOffset = getListItemOffset(menuData[itemRecord + 2] & 0xFF, rowValues[index % itemCount]);
                            int valueWidth = measureStored(fonts[fontIndex], valueOffset);
                            int startX = rowX + 4;
                            if (align == (Graphics.TOP | Graphics.HCENTER)) startX = 64;
                            startX -= 2;
                            drawStoredText(graphics, valueOffset, startX + 4, textY, Graphics.TOP | Graphics.LEFT);
                            // Clip is opened to the full screen because the wedges can fall
                            // outside the item box. textY is lowered by one for them and restored
                            // after.
                            graphics.setClip(0, 0, 128, 128);
                            graphics.setGrayScale(255);
                            textY--;
                            startX += 5;
                            if (index % itemCount == selectedItem) {
                                drawWedge(graphics, startX - 3, textY + (fontTable[377] * 3 >> 2), 7, -1);
                                drawWedge(graphics, startX + valueWidth + 2, textY + (fontTable[377] * 3 >> 2), 7, 1);
                            }
                            textY++;
                        }
                        graphics.setClip(clipX, clipY, clipW, clipH);
                        if (screenId == 20 || screenId == 21) textY += lineHeights[fontIndex] + 1;
                        else textY += (lineHeights[fontIndex] + 1) - 4;
                        // x and index still advance before leaving, so the closing border lines up
                        // with the last row.
                        if (textY + 6 >= clipY + clipH) {
                            index++;
                            rowX -= lineHeights[fontIndex] - 4;
                            break;
                        }
                        rowX -= lineHeights[fontIndex] - 4;
                        index++;
                    }
                    if (itemCount > 1 && screenId != 20 && screenId != 21) {
                        owner.drawSprite(graphics, icons[2], menuArrowFrames, 0, rowX + ((lineHeights[fontIndex] - 4) << 1), textY, true);
                    }
                }
                boxOffset += 18;
            }
            graphics.setClip(0, 0, 128, 128);
            if (contentOverflow != 0 || screenId == 18) {
                if (screenId == 18 && gameMode == 5) {
                    if (bracketScroll <= 0) scrollArrows = scrollArrows & -5;
                    else scrollArrows |= 4;
                    // For example, bracketPage 0 gives a limit of 8 - 3 = 5, and bracketPage 1 gives 4
                    // - 3 = 1.
                    if (bracketScroll >= (16 >> bracketPage >> 1) - 3) scrollArrows = scrollArrows & -9;
                    else scrollArrows |= 8;
                }
                drawScrollArrows(graphics, scrollArrows);
                graphics.setClip(0, 0, 128, 128);
            }
            graphics.setColor(255, 255, 255);
            graphics.setFont(fonts[0]);
            resourceStage = 2;
            for (int i = 0; i < 2; i++) {
                // Bytes 10 and 14 of the screen entry are the left and right soft-key labels. 255
                // means none, and 126 is hidden in mode 5.
                int labelId = menuData[screenOffset + 10 + (i << 2)] & 0xFF;
                int bottomMargin = fontTable[377] * 3 >> 2;
                if ((labelId != 126 || gameMode != 5) && labelId >= 0 && labelId < 255) {
                    if (i == 0) drawIndexedText(graphics, labelId, 1, 128 - bottomMargin, Graphics.BOTTOM | Graphics.LEFT);
                    else drawIndexedText(graphics, labelId, 127, 128 - bottomMargin, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
    }

    /**
     * While more than 5 repaints are pending, the input is dropped and the count collapses to one.
     */
    private static void runSoftKey(int screen, int record) {
        if (pendingRepaints > 5) {
            pendingRepaints = 1;
            return;
        }
        byte type = menuData[record + 1];
        if (type < 0) return;
        int action;
        // Type 8 redirects to the currently selected list record.
        if (type == 8) {
            record = itemBase + (selectedItem << 2);
            type = menuData[record + 1];
        }
        action = menuData[record + 3] & 0xFF;
        if (type == 3) {
            // Target 19 is refused in mode 5.
            if (menuData[record + 2] == 19 && gameMode == 5) return;
            nextScreen = menuData[record + 2];
            // Input is handled and the screen updated before openScreen runs with the new state.
            runAction(screen, action, 0, selectedItem);
            runScreenHook(screen, 3);
            openScreen(nextScreen, screen);
        } else {
            runAction(screen, action, 0, 0);
            // Leaves exactly one repaint pending for drawMenu.
            pendingRepaints = 1;
        }
    }

    private static  void handleKeys(int keys) {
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

                        GameCore.soundManager.requestStop();
                        GameCore.soundManager.playSfx(1, false);

                        cheatProgress[i] = 0;

                        cheatActive[i] = !cheatActive[i];

                        // This runs whenever any cheat fires. While option 0 is off, the clock is
                        // reset to the full match length, and options 2 to 4 then cut it to 10
                        // again.
                        if (cheatActive[0]) {
                            GameCore.minuteMs = 10;
                        } else {
                            // Full match time in fixed point with 8 fraction bits, so the divide
                            // by 90 keeps precision. For example matchLength 0 gives 3*60*256/90 =
                            // 512, then 512*1000 >> 8 = 2000; matchLength 1 gives 853*1000 >> 8 =
                            // 3332.
                            GameCore.minuteMs = ((matchLength << 1) + 3) * 60 * 256 / 90 * 1000 >> 8;
                        }

                        // Option 1 has no effect here; prepareMatch applies and clears it on a load
                        // with newMatch false.
                        if (cheatActive[1]) {
                        } else if (cheatActive[2]) {
                            // Options 2, 3 and 4 clear themselves, so each completed sequence acts
                            // once.
                            cheatActive[2] = false;

                            matchStats[0] = matchStats[1] + 1;

                            GameCore.teamStates[0][8] = matchStats[0];
                            GameCore.teamStates[1][8] = matchStats[1];

                            GameCore.minuteMs = 10;
                        } else if (cheatActive[3]) {
                            cheatActive[3] = false;

                            matchStats[1] = matchStats[0] + 1;

                            GameCore.teamStates[0][8] = matchStats[0];
                            GameCore.teamStates[1][8] = matchStats[1];

                            GameCore.minuteMs = 10;
                        } else if (cheatActive[4]) {
                            cheatActive[4] = false;

                            int roundSlots, k, n, userIsSecond, nextRoundStart, prevRoundSlots;

                            if (gameMode == 3) {
                                groupRound = (byte) (groupRoundCount - 1);

                                sortRanking();
                            } else if (gameMode == 5) {
                                // Nothing in this loop changes knockoutRound; it ends only once playRound
                                // has moved it to 2 or more.
                                while (knockoutRound < 2) {
                                    nextRoundStart = 0;
                                    userIsSecond = 0;

                                    for (k = 0; k < knockoutRound + 1; k++) {
                                        nextRoundStart += 16 >> k;
                                    }

                                    roundSlots = 16 >> knockoutRound;

                                    for (k = 0; k < roundSlots; k = k + 2) {
                                        if (roundTeams[k + 1] == userTeam) {
                                            userIsSecond = 1;
                                        }
                                    }                                    

                                    if (userIsSecond == 1) {
                                        GameCore.matchScore[0] = 0;
                                        GameCore.matchScore[1] = 1;
                                    } else {
                                        GameCore.matchScore[0] = 1;
                                        GameCore.matchScore[1] = 0;
                                    }

                                    playRound();

                                    if (userIsSecond == 1) {
                                        prevRoundSlots = 16 >> knockoutRound - 1;
                                        
                                        for (n = 0; n < prevRoundSlots; n = n + 2) {
                                            if (roundTeams[n] == userTeam) {                                            
                                            }
                                        }
                                    }
                                }
                            }

                            GameCore.minuteMs = 10;
                        }
                    }
                } else {
                    cheatProgress[i] = 0;
                }
            }
        }

        int maxScrollLines = 0;
        
        int screenEntry;
        int count;
        int fontIndex;

        runScreenHook(screenId, 5);
        
        screenEntry = getEntryOffset(screenId, 2);

        if ((keys & 80) != 0) {
            runSoftKey(screenId, screenEntry + 10);
        }

        if ((keys & 32) != 0) {
            runSoftKey(screenId, screenEntry + 14);
        }

        if (screenId == 19) {
            if ((keys & 8) != 0) {
                if (resultsOverflow == true) {
                    firstRoundShown++;
                }

                pendingRepaints = 1;
            }

            if ((keys & 4) != 0) {
                if (firstRoundShown > 0) {
                    firstRoundShown--;
                }

                pendingRepaints = 1;
            }

            if (firstRoundShown > 0) {
                scrollArrows |= 4;
            } else {
                scrollArrows &= ~4;
            }
        }

        if (screenId == 18 && gameMode == 5) {
            if ((keys & 8) != 0) {
                // Upper bound shrinks with bracketPage: 16>>0>>1 = 8 gives 5, bracketPage 1 gives 1,
                // and from bracketPage 2 the bound is negative, so bracketScroll stays 0.
                if (bracketScroll < (16 >> bracketPage >> 1) - 3) {
                    bracketScroll++;
                }

                scrollLines = 0;
                pendingRepaints = 1;
            }

            if ((keys & 4) != 0) {
                if (bracketScroll > 0) {
                    bracketScroll--;
                }

                scrollLines = 0;
                pendingRepaints = 1;
            }

            if ((keys & 2) != 0) {
                bracketPage++;

                if (bracketPage > 4) {
                    bracketPage = 0;
                }

                // Reset so bracketScroll never exceeds the bound of the new bracketPage.
                bracketScroll = 0;
                pendingRepaints = 1;
            }

            if ((keys & 1) != 0) {
                bracketPage--;

                if (bracketPage < 0) {
                    bracketPage = 4;
                }

                bracketScroll = 0;
                pendingRepaints = 1;
            }
        }

        if (maxScrollX > 0) {
            // Bits 1 and 2 are rebuilt below from the clamped scrollX. Bit 1 means it can
            // move back and bit 2 that it can move further.
            scrollArrows &= ~3;

            if ((keys & 1) != 0) {
                if (screenId == 18 && gameMode == 5) {
                    scrollLines = 0;
                } else {
                    scrollX -= scrollStep;

                    if (scrollX <= 0) {
                        scrollX = 0;
                    }

                    pendingRepaints = 1;
                }
            }

            if ((keys & 2) != 0) {
                if (screenId == 18 && gameMode == 5) {
                    scrollLines = 0;
                } else {
                    scrollX += scrollStep;

                    if (scrollX > maxScrollX) {
                        scrollX = maxScrollX;
                    }

                    pendingRepaints = 1;
                }
            }

            // On this screen keys 1 and 2 change bracketPage above, so both arrows stay lit.
            if (screenId == 18 && gameMode == 5) {
                scrollArrows |= 1;
                scrollArrows |= 2;
            } else {
                if (scrollX > 0) {
                    scrollArrows |= 1;
                }

                if (scrollX < maxScrollX) {
                    scrollArrows |= 2;
                }
            }
        }

        if (itemCount <= 1) {
            int spriteIdx = findWrappedText(screenEntry);

            if (spriteIdx >= 0) {
                // Masks to an unsigned 16-bit offset into menuData.
                idx = spriteIdx & '\uffff';

                count = menuData[idx + 17] & 0xFF;
                // Number of text lines that fit, minus one. For example a height byte of 60 with a
                // line height of 9 gives 60/10 - 1 = 5, the step applied to textTopLine.
                count = count / (lineHeights[menuData[idx + 13]] + 1) - 1;

                if (textScrollOverride(screenId, keys) != 0) {
                } else {
                    if ((keys & 4) != 0) {
                        if (textTopLine > 0) {
                            textTopLine -= count;
                            pendingRepaints = 1;
                        }
                    }

                    if ((keys & 8) != 0) {
                        // The guard keeps textTopLine at or below textLineCount after a full step.
                        if (textTopLine < textLineCount - count) {
                            textTopLine += count;
                            pendingRepaints = 1;
                        }
                    }
                }
            } else {
                int lineCountBase = screenEntry + 6;

                // The children start 8 bytes into this entry; the step is at offset 5 and the
                // selected child at offset 6.
                int entry = getEntryOffset(menuData[screenEntry + 2] & 0xFF, 4);

                count = readMenuInt(entry);

                idx = entry + 8;

                int lineStep = menuData[idx - 3];
                int scrollBox = menuData[idx - 2];

                // Each child record is 18 bytes long.
                for (int i = 0; i < count; i++) {
                    fontIndex = menuData[idx + 13] & 0xFF;

                    int r = menuData[idx + 17] & 0xFF;

                    int lineCount = menuData[lineCountBase + i] & 0xFF;

                    int textHeight = lineCount * (lineHeights[fontIndex] + 1);

                    if (i == scrollBox) {
                        // Scroll limit is total rows minus visible rows. For example 20 rows in a
                        // 60-pixel area at line height 9 gives 20 - 6 = 14.
                        maxScrollLines = lineCount - r / (lineHeights[fontIndex] + 1);

                        if (maxScrollLines < 0) {
                            maxScrollLines = 0;
                        }

                        // Bits 4 and 8 mean it can scroll back or forward. If no child index equals
                        // scrollBox, maxScrollLines stays 0 and these bits are left untouched.
                        scrollArrows |= 12;

                        if (screenId == 18 && gameMode == 3) {
                            maxScrollLines = teamCount - 3;
                        }

                        if (screenId == 18 && gameMode == 5) {
                            maxScrollLines = 20;
                        }
                    }

                    idx += 18;
                }

                if ((keys & 4) != 0) {
                    if (screenId == 18) {
                        if (gameMode == 3) {
                            // Adding 7 mod 8 steps back without going negative, so 0 becomes 7.
                            groupIndex = (groupIndex + 7) % 8;
                        }

                        scrollLines = 0;
                        pendingRepaints = 1;
                    } else {
                        scrollLines -= lineStep;
                        pendingRepaints = 1;
                    }
                }

                if ((keys & 8) != 0) {
                    if (screenId == 18) {
                        if (gameMode == 3) {
                            groupIndex = (groupIndex + 1) % 8;
                        }

                        scrollLines = 0;
                        pendingRepaints = 1;
                    } else {
                        scrollLines += lineStep;
                        pendingRepaints = 1;
                    }
                }

                // Clamps scrollLines to the range 0..maxScrollLines and drops the arrow for the
                // edge it reached.
                if (!(screenId == 18) && scrollLines >= maxScrollLines) {
                    scrollLines = maxScrollLines;

                    scrollArrows &= ~8;
                }

                if (screenId == 18 && gameMode == 5 && bracketScroll >= (16 >> bracketPage >> 1) - 3) {
                    scrollArrows &= ~8;
                }

                if (!(screenId == 18) && scrollLines <= 0) {
                    scrollLines = 0;

                    scrollArrows &= ~4;
                }

                if (screenId == 18 && gameMode == 3) {
                    scrollArrows |= 8;
                    scrollArrows |= 4;
                }
            }
        }

        // Item records are 4 bytes each: byte 1 is the type, byte 2 the entry that gives the
        // option count, and byte 3 is passed to runAction.
        idx = itemBase + (selectedItem << 2);

        if ((menuData[idx + 1] & 0xFF) == 4 || (menuData[idx + 1] & 0xFF) == 9) {
            count = getListLength(menuData[idx + 2] & 0xFF);

            int r = menuData[idx + 3] & 0xFF;

            if ((keys & 1) != 0) {
                rowValues[selectedItem]--;

                if (rowValues[selectedItem] < 0) {
                    // Wraps to the last option. count must be at least 1, or the value becomes -1.
                    rowValues[selectedItem] = count - 1;
                }

                runAction(screenId, r, 1, rowValues[selectedItem]);

                pendingRepaints = 2;
            }

            if ((keys & 2) != 0) {
                rowValues[selectedItem]++;

                if (rowValues[selectedItem] >= count) {
                    rowValues[selectedItem] = 0;
                }

                runAction(screenId, r, 4, rowValues[selectedItem]);

                pendingRepaints = 2;
            }
        }

        idx = itemBase + (selectedItem << 2);

        // Type 3 items pass the unchanged value and only notify runAction.
        if ((menuData[idx + 1] & 0xFF) == 3) {
            int r = menuData[idx + 3] & 0xFF;

            if ((keys & 1) != 0) {
                runAction(screenId, r, 1, rowValues[selectedItem]);

                pendingRepaints = 1;
            }

            if ((keys & 2) != 0) {
                runAction(screenId, r, 4, rowValues[selectedItem]);

                pendingRepaints = 1;
            }
        }

        if (screenId == 14) {
            if ((keys & 4) != 0) {
                rowValues[0]--;
              
                // Cycles through 0..1, or 0..2 in mode 4, wrapping in both directions.
                if (rowValues[0] < 0) {
                    if (gameMode == 4) {
                        rowValues[0] = 2;
                    } else {
                        rowValues[0] = 1;
                    }
                }
            }

            if ((keys & 8) != 0) {
                int limit = 1;

                if (gameMode == 4) {
                    limit = 2;
                }

                rowValues[0]++;

                if (rowValues[0] > limit) {
                    rowValues[0] = 0;
                }
            }

            pendingRepaints = 1;
            // Screen 14 marks a redraw on every call and never reaches list navigation.
            return;
        }

        if (itemCount <= 1) {
            // List navigation needs at least two items.
            return;
        }

        int leftBound;
        int rightBound;

        // With listWraps the index wraps around at both ends. Without it, it stops at the first and
        // last item.
        if (listWraps) {
            leftBound = itemCount - 1;
            rightBound = 0;
        } else {
            leftBound = 0;
            rightBound = itemCount - 1;
        }

        if ((keys & 12) != 0) {
            // If both keys are down, key 4 wins.
            if ((keys & 4) != 0) {
                selectedItem--;

                if (selectedItem < 0) {
                    selectedItem = leftBound;
                }

                topItem--;

                if (topItem < 0) {
                    topItem = leftBound;
                }
            } else {
                selectedItem++;

                if (selectedItem > itemCount - 1) {
                    selectedItem = rightBound;
                }

                topItem++;

                if (topItem > itemCount - 1) {
                    topItem = rightBound;
                }
            }

            if ((screenId == 12 || screenId == 13 || screenId == 3 || screenId == 20 || screenId == 21 || screenId == 14)) {
                topItem = 0;

                // Moves the window start until the selected item fits within 128 pixels less four
                // line heights. For example line height 8 leaves 96.
                while (itemTops[selectedItem] - itemTops[topItem] > 128 - (lineHeights[0] << 2)) {
                    topItem++;
                }
            } else {
                // On other screens topItem drives the selection; the wrap below fixes
                // topItem + 1 past the end.
                selectedItem = topItem + 1;
            }

            if (selectedItem > itemCount - 1) {
                selectedItem -= itemCount;
            }

            if (selectedItem < 0) {
                selectedItem += itemCount;
            }

            pendingRepaints = 1;
        }
    }
 
    public static void runMenuFrame(Graphics g, int keys) {
        // Draws before input is handled, so each frame shows the state from before this call's
        // keys.
        drawMenu(g);

        handleKeys(keys);

        // Checked after handleKeys, so a start request made during input loads on this same call.
        // prepareMatch clears matchRequested.
        if (matchRequested == true) {
            GameCore.pauseRequested = false;

            prepareMatch(true);

            GameCore.loadReason = 0;

            GameCore.visible = false;
        }
    }

    // Writes num as decimal text into numBuffer and returns the index of the terminating zero.
    private static int formatNumber(int num, int destIdx, int digitCount, boolean addSpace, boolean pad) {
        if (num < 0) {
            numBuffer[destIdx++] = (byte) 45;

            num = -num;
        }

        for (int pos = 0; pos < digitCount; pos++) {
            // Digits are zero-padded to digitCount and higher digits are dropped, so 12345 with
            // digitCount 3 gives "345".
            digits[digitCount - 1 - pos] = (byte) (num % 10);
            num /= 10;
        }

        for (int pos = 0; pos < digitCount; pos++) {
            // Leading zeros are skipped unless pad is set, and the last digit is always written.
            // With digitCount 4, 42 prints "42", or "0042" with pad set, and 0 prints "0".
            if (pad || (digits[pos] > 0) || pos == digitCount - 1) {
                numBuffer[destIdx++] = (byte) (digits[pos] + 48);

                pad = true;
            }
        }

        if (addSpace) {
            numBuffer[destIdx++] = (byte) 32;
        }

        numBuffer[destIdx] = (byte) 0;

        return destIdx;
    }

    // Copies a string with a little-endian 16-bit length prefix into numBuffer.
    private static int copyString(byte[] data, int srcIdx, int destIdx, boolean addSpace) {
        // For example length bytes 5 and 1 give 5 | 1 << 8 = 261.
        int length = (data[srcIdx + 0] & 0xFF) | ((data[srcIdx + 1] & 0xFF) << 8);

        srcIdx += 2;

        for (int i = 0; i < length; i++) {
            numBuffer[destIdx] = data[srcIdx];

            destIdx++;
            srcIdx++;
        }

        if (addSpace) {
            numBuffer[destIdx++] = (byte) 32;
        }

        numBuffer[destIdx] = (byte) 0;
        
        // Returns the terminator index so the next write appends over it.
        return destIdx;
    }
 
    public static void onFullTime() {
        goingBack = false;

        switch (gameMode) {
        case 0:
        case 1:
        case 2:
            openScreen(24, 0);
            break;
        case 3:
        case 5:
            openScreen(24, 9);
            break;
        case 4:
            openScreen(29, 0);
            break;
        }

        int goalDiff = matchStats[0] - matchStats[1];

        // Differences from -3 to 3 leave handicap as is. A 5 to 1 score adds 2.
        if (goalDiff > 3) {
            handicap += 2;
        } else if (goalDiff < -3) {
            handicap -= 2;
        }
    }

    // Reads a big-endian int.
    private static int readInt(byte[] data, int offset) {
        // The first byte needs no mask because the shift by 24 drops its sign bits. In the last
        // term, << binds tighter than &, so the byte is masked. For example 00 00 01 2C reads as
        // 300.
        return (data[offset + 0] << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] << 0 & 0xff);
    }

    // Writes a big-endian int.
    private static void writeInt(byte[] arr, int offset, int val) {
        // readInt of the written bytes returns val unchanged.
        arr[offset + 0] = (byte) (val >> 24 & 0xff);
        arr[offset + 1] = (byte) (val >> 16 & 0xff);
        arr[offset + 2] = (byte) (val >> 8 & 0xff);
        arr[offset + 3] = (byte) (val >> 0 & 0xff);
    }
   
    private static void prepareMatch(boolean newMatch) {
        int userSide;
        int teamA;
        int teamB;

        // When homeTeam is userTeam it plays as team A with userSide 0; otherwise
        // awayTeam is team A and userSide is 1.
        if (homeTeam != userTeam) {
            userSide = 1;

            teamA = awayTeam;

            teamB = homeTeam;
        } else {
            userSide = 0;

            teamA = homeTeam;

            teamB = awayTeam;
        }

        if (newMatch) {
            for (int i = 0; i < 6; i++) {
                cheatActive[i] = false;
            }

            for (int i = 0; i < 14; i++) {
                matchStats[i] = 0;
            }

            for (int i = 0; i < 3; i++) {
                substitutionSlots[i] = (byte) -1;
            }

            for (int i = 0; i < 16; i++) {
                squadStatus[i] = 0;
            }

            substitutionCount = 0;

            GameCore.fullReset = true;

            GameCore.minuteMs = ((matchLength << 1) + 3) * 60 * 256 / 90 * 1000 >> 8;

            GameCore.beginMatch(gameMode, teamA, teamB, userSide);

            // toBytes must return at least 3 bytes, or arraycopy throws. Positions 1..3 take the
            // code and position 0 is set to 3.
            System.arraycopy(toBytes(teamShortNames[teamSet][teamA]), 0, teamCodes[0], 1, 3);

            System.arraycopy(toBytes(teamShortNames[teamSet][teamB]), 0, teamCodes[1], 1, 3);

            teamCodes[1][0] = (byte) 3;

            teamCodes[0][0] = (byte) 3;

            for (int i = 0; i < 4; i++) {
                readEntryText(11, i, periodMessages[i]);
            }

            for (int i = 0; i < 10; i++) {
                readEntryText(12, i, eventMessages[i]);
            }

            if (gameMode == 4) {
                GameCore.randomValue = 2;
                GameCore.nextAppMode = 9;
                GameCore.setMode(4);
            } else {
                GameCore.nextAppMode = 5;
                GameCore.setMode(4);
            }
        }

        // Teams are loaded on every call, not just after the full reset.
        GameCore.loadTeam(teamData, teamA, squadOrder, 0, true);
        // The formation and tactics chosen on screens 22 and 23 replace the team's own.
        GameCore.teamStates[0][1] = formation;
        GameCore.teamStates[0][2] = tactics;
        GameCore.loadTeam(teamData, teamB, squadOrder, 1, true);

        // With newMatch true the reset above has already cleared cheatActive[1], so this only runs
        // when newMatch is false.
        if (cheatActive[1]) {
            cheatActive[1] = false;

            for (int k = 0; k < 11; k++) {
                // Replaces the low byte with 1 for all 11 team-1 players and keeps the higher
                // bits.
                GameCore.playerStates[1][k][34] &= ~0xff;

                GameCore.playerStates[1][k][34] |= 1;
            }
        }

        matchRequested = false;
    }

    /**
     * Runs the work for a screen when it is entered (phase 2) or left (phase 3).
     */
    private static void runScreenHook(int screen, int phase) {
        // Only phases 2 and 3 do any work, and screens not listed do nothing.
        switch (phase) {
            case 2: {
                switch (screen) {
                    case 6: {
                        int i = 0;
                        // The current settings are copied both into the editable rowValues and
                        // into optionsSnapshot. This lets leaving the screen either keep the edits
                        // or restore the snapshot. Indices 0, 1 and 2 hold soundSetting,
                        // difficultyLevel and matchLength.
                        optionsSnapshot[i] = rowValues[i++] = soundSetting;
                        optionsSnapshot[i] = rowValues[i++] = difficultyLevel;
                        optionsSnapshot[i] = rowValues[i++] = matchLength;
                        break;
                    }
                    case 22: {
                        rowValues[0] = (choiceOnEntry = formation);
                        break;
                    }
                    case 23: {
                        rowValues[0] = (choiceOnEntry = tactics);
                        break;
                    }
                    case 9: {
                        if (groupRound >= groupRoundCount) {
                            gameMode = 5;
                            bracketPage = 0;
                        }
                        break;
                    }
                    // Screen 13 falls through into 12. In modes 2 and 4 the two selections then
                    // start at 0 and 1, so they already differ as the input loops require.
                    case 13:
                        rowValues[1] = 1;
                    case 12: {
                        rowValues[0] = 0;
                        for (int i = 0; i < 16; i++) {
                            singleMatchSquadOrder[i] = (byte) i;
                        }
                        if (gameMode != 2 && gameMode != 4) {
                            break;
                        }
                        rowValues[1] = 1;
                        break;
                    }
                    case 24: {
                        // Turns the two counts into percentages. Integer division truncates, and
                        // the second is taken as the remainder so the pair always sums to 100. For
                        // example, 1 and 2 give 33 and 67. With both counts 0 the old values are
                        // kept and no division happens.
                        int total = matchStats[12] + matchStats[13];
                        if (total > 0) {
                            matchStats[10] = (matchStats[12] * 100) / total;
                            matchStats[11] = 100 - matchStats[10];
                        }
                        break;
                    }
                    case 29: {
                        getEntryOffset(screenId, 2);
                        setColumnOffsets(fonts[0], resultColumns);
                        break;
                    }
                    case 18:
                        if (gameMode == 5) {
                            int rowCount = 768 / (lineHeights[2] >> 1) - 1;
                            scrollStep = 140;
                            maxScrollX = scrollStep * 4;
                        } else {
                            setColumnOffsets(fonts[0], groupColumns);
                            maxScrollX = (columnOffsets[0] * 5) - 108;
                            int pos;
                            // No bound on the search: userTeam must occur in groupDraw. The
                            // table has 32 entries in groups of four, so groupIndex is 0-7. For
                            // example, position 13 gives group 3.
                            for (pos = 0; groupDraw[pos] != userTeam; pos++)
                                ;
                            groupIndex = pos >> 2;
                        }

                        scrollArrows &= ~5;
                        if (maxScrollX < 0) {
                            maxScrollX = 0;
                        }
                        break;
                    case 20:
                    case 21: {
                        for (int i = 0; i < 15; i++) {
                            slotRoles[i] = 10;
                        }
                        owner.fillFormationRoles(formation, slotRoles);
                        pickedSlot = -1;
                        // The scroll range is the text width beyond the 128-pixel screen. Text
                        // narrower than the screen gives 0 after clamping.
                        maxScrollX = measureText(squadColumns.getBytes(), 0, squadColumns.length()) - 128;
                        if (maxScrollX < 0) {
                            maxScrollX = 0;
                        }
                        setColumnOffsets(fonts[0], squadColumns);
                        break;
                    }
                    // Screens 15 and 16 fall through so they load the background and the logo,
                    // while 17 loads only the logo. A failed load is ignored and leaves the field
                    // as it was.
                    case 15:
                    case 16: {
                        try {
                            championImage = Image.createImage("/bg_a.png");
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
                    // controlIcons may be missing or only partly filled.
                    case 14:
                        try {
                            controlIconFrames = owner.readResource("/user.bin", 8);
                            controlIconBytes = owner.readResource("/user.png", 182);
                            userPaletteData = owner.readResource("/userpal.bin", 52);
                            controlIcons = new Image[2];
                            controlIcons[0] = owner.loadPackedImage(controlIconBytes, userPaletteData, 182, 0);
                            controlIcons[1] = owner.loadPackedImage(controlIconBytes, userPaletteData, 182, 1);
                            controlIconBytes = null;
                            userPaletteData = null;
                        } catch (Exception e) {
                        }
                        break;
                }
                break;
            }
            case 3: {
                switch (screen) {
                    case 5: {
                        if (goingBack) {
                            break;
                        }
                        gameMode = selectedItem;
                        if (gameMode != 3 && gameMode != 5) {
                            GameCore.venueChosen = false;
                        }
                        // In mode 3, when groupRound is 1 or 2, or when groupRound is 3 or more with
                        // knockoutRound below 4, the next screen becomes 3 with 5 recorded as the entry
                        // to return to.
                        if (!goingBack && gameMode == 3
                                && (groupRound > 0 && groupRound < 3 || groupRound >= 3 && knockoutRound < 4)) {
                            goingBack = false;
                            nextScreen = 3;
                            backScreen = 5;
                        }
                        break;
                    }
                    case 6: {
                        int i = 0;
                        // Without goingBack the edited values are committed. With goingBack the
                        // snapshot is restored, and sound is reapplied only when soundSetting
                        // differs from it.
                        if (!goingBack) {
                            soundSetting = rowValues[i++];
                            difficultyLevel = rowValues[i++];
                            matchLength = rowValues[i++];
                        } else {
                            if (rowValues[i] != optionsSnapshot[i]) {
                                soundSetting = optionsSnapshot[i];

                                GameCore.soundManager.setSoundEnabled(soundSetting == 1);
                                if (GameCore.soundManager.hasMusic()) {
                                    if (soundSetting == 1) {
                                        GameCore.soundManager.requestStop();
                                        System.out.println("starting music 3!");
                                        GameCore.soundManager.playMusic(0, true);
                                    } else {

                                        GameCore.soundManager.requestStop();
                                    }
                                }
                            }
                            // i is still 0 here, so the pre-increments read snapshot indices 1 and
                            // 2.
                            difficultyLevel = optionsSnapshot[++i];
                            matchLength = optionsSnapshot[++i];
                        }
                        // Level 0 gives 0, level 1 gives 10, and any other level gives 20.
                        difficultyBonus = (difficultyLevel == 0 ? 0 : (difficultyLevel == 1 ? 10 : 20));
                        saveRecordStore();
                        break;
                    }

                    case 3: {
                        squadOrder = cupSquadOrder;
                        userTeam = cupTeam;

                        try {
                            teamSet = savedPageIndex;

                            loadTeamData(teamSet);
                        } catch (Exception e) {
                        }

                        sortRanking();

                        for (int i = 0; i < 16; i++) {
                            squadStatus[i] = 0;
                        }
                        break;
                    }

                    case 9: {
                        if (backScreen == 3 && goingBack) {
                            nextScreen = 5;
                            goingBack = true;
                        }
                        if (gameMode == 5) {
                            boolean rescan = true;
                            // Finds the pair in roundTeams (eight pairs at [2k], [2k+1]) that holds
                            // userTeam and puts it in homeTeam/awayTeam order. If the partner is
                            // at or above teamCount, the round is played, saved and the scan
                            // repeats. The loop ends when no pair holds userTeam or the partner is
                            // below teamCount, so it stops only if playRound changes userTeam or
                            // roundTeams.
                            while (rescan) {
                                rescan = false;
                                for (int j = 0; j < 16; j = j + 2) {
                                    if (userTeam == roundTeams[j]) {
                                        homeTeam = userTeam;
                                        awayTeam = roundTeams[j + 1];
                                        if (awayTeam >= teamCount) {
                                            rescan = true;
                                            playRound();
                                            saveRecordStore();
                                        }
                                        break;
                                    } else if (userTeam == roundTeams[j + 1]) {
                                        awayTeam = userTeam;
                                        homeTeam = roundTeams[j];
                                        if (homeTeam >= teamCount) {
                                            rescan = true;
                                            playRound();
                                            saveRecordStore();
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        if (gameMode == 3) {
                            for (int j = 0; j < teamCount; j += 2) {
                                if (userTeam == groupFixtures[groupRound][j]
                                        || userTeam == groupFixtures[groupRound][j + 1]) {
                                    homeTeam = groupFixtures[groupRound][j];
                                    awayTeam = groupFixtures[groupRound][j + 1];
                                    GameCore.venue = fixtureVenues[(groupRound << 4) + (j >> 1)];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Mode 3 resets cupSquadOrder to identity order and mode 5 resets knockoutSquadOrder. Mode
                    // 3 resets the cup stage before the header is loaded, and the other modes reset it
                    // after.
                    case 12: {
                        if (backScreen == 4 && goingBack) {
                            nextScreen = 5;
                            goingBack = true;
                            break;
                        }
                        if (!goingBack) {
                            if (gameMode == 3 || gameMode == 5) {
                                if (gameMode == 3) {
                                    squadOrder = cupSquadOrder;

                                    for (int i = 0; i < 16; i++) {
                                        squadOrder[i] = (byte) i;
                                    }
                                    userTeam = cupTeam = rowValues[0];

                                    if (!goingBack) {
                                        nextScreen = 9;
                                        cupStage = 0;
                                        startCupStage();
                                    }
                                    savedPageIndex = 0;

                                } else {
                                    squadOrder = knockoutSquadOrder;
                                    for (int i = 0; i < 16; i++) {
                                        squadOrder[i] = (byte) i;
                                    }
                                    userTeam = knockoutTeam = rowValues[0];
                                    knockoutPageIndex = 0;
                                    // No group table seeds this knock-out: the chosen team and the
                                    // 15 after it take the places startCupStage reads.
                                    for (int i = 0; i < teamCount; i++) {
                                        ranking[teamCount - i] = (userTeam + i) % teamCount;
                                    }
                                }

                            }
                            teamSet = 0;
                            loadTeamData(teamSet);

                            if (gameMode != 3) {
                                startCupStage();
                            }

                            for (int i = 0; i < 16; i++) {
                                squadStatus[i] = 0;
                            }
                        }
                        break;
                    }
                    case 14: {
                        controlIconFrames = null;
                        controlIcons = null;
                        // Choice 0 continues from homeTeam and any other choice from awayTeam. In
                        // mode 4 choice 2 goes back to homeTeam and sets result 2.
                        userTeam = rowValues[0] == 0 ? homeTeam : awayTeam;
                        if (gameMode == 4 && !goingBack) {
                            if (rowValues[0] == 2) {
                                GameCore.humanTeams = 2;
                                userTeam = homeTeam;
                            } else {
                                GameCore.humanTeams = 1;
                            }
                            nextScreen = 34;

                        }
                        break;

                    }
                    case 22: {
                        // With bit 0x20 set, the value saved on entry in choiceOnEntry is kept and
                        // the edit is discarded. Otherwise the edited selection is committed.
                        if ((GameCore.keys & 0x20) == 0) {
                            formation = rowValues[0];
                            break;
                        }
                        formation = choiceOnEntry;
                        break;
                    }
                    case 23: {
                        if ((GameCore.keys & 0x20) == 0) {
                            tactics = rowValues[0];
                            break;
                        }
                        tactics = choiceOnEntry;
                        break;
                    }
                    case 24: {
                        // loadReason 6 (half time) sets the match up again and starts play; loadReason 7
                        // (full time) plays a turn and saves. Any other loadReason does nothing here.
                        if (GameCore.loadReason == 6) {
                            prepareMatch(false);
                            GameCore.loadReason = 3;
                            owner.setMode(4);
                        } else if (GameCore.loadReason == 7) {
                            playRound();
                            saveRecordStore();
                        }
                        break;
                    }

                    case 15:
                    case 16:
                    case 17: {
                        // Images loaded on entry to 15-17 are released on leaving, whichever of
                        // the three was shown.
                        championImage = null;
                        icons[5] = null;
                        System.gc();
                        groupRound = -1;
                        knockoutRound = 5;
                        if (screen == 15 && bracketTeams[32] != userTeam) {
                            nextScreen = 5;
                        }
                        break;
                    }
                    case 19:
                    case 18: {
                        // Moving between screens 18 and 19 keeps everything. The reset below runs
                        // only when leaving to any other screen.
                        if ((screen == 18 && nextScreen == 19) || (screen == 19 && nextScreen == 18)) {
                            break;
                        }
                        scrollStep = 32;
                        if (groupStageDone && gameMode == 3) {
                            gameMode = 5;
                            groupStageDone = false;
                            byte[] slots = new byte[16];
                            for (int i = 0; i < 16; i++) {
                                slots[i] = -1;
                            }
                            // Rebuilds sixteen slots from thirty-two entries read downward from
                            // ranking[teamCount], so teamCount must be at least 31. Each entry
                            // must occur in groupDraw or the search runs off the array. Its
                            // position >> 2 picks a group, which owns slots 2*group and 2*group+1.
                            // For example, position 9 is group 2, which fills slot 4, then 5. A
                            // third entry for a group is dropped, and an unfilled slot stays -1.
                            for (int i = 0; i < 32; i++) {
                                byte team = (byte) ranking[teamCount - i];
                                int searchPos = 0;
                                while (groupDraw[searchPos++] != team)
                                    ;
                                byte group = (byte) ((searchPos - 1) >> 2);
                                if (slots[group * 2] == -1) {
                                    slots[group * 2] = groupDraw[searchPos - 1];
                                } else {
                                    if (slots[group * 2 + 1] == -1) {
                                        slots[group * 2 + 1] = groupDraw[searchPos - 1];
                                    }
                                }
                            }
                            // The sixteen rebuilt slots go back downward from
                            // ranking[teamCount], over part of the range just read.
                            for (int i = 0; i < 16; i++) {
                                ranking[teamCount - i] = slots[i];
                            }
                            slots = null;
                            squadOrder = knockoutSquadOrder;
                            for (int i = 0; i < 16; i++) {
                                squadOrder[i] = (byte) i;
                            }
                            loadTeamData(teamSet);
                            startCupStage();
                            for (int i = 0; i < 16; i++) {
                                squadStatus[i] = 0;
                            }
                            nextScreen = stageEndScreen;
                            backScreen = 0;
                        }
                        break;
                    }

                    case 13: {
                        squadOrder = singleMatchSquadOrder;
                        homeTeam = rowValues[0];
                        awayTeam = rowValues[1];
                        teamSet = 0;
                        loadTeamData(teamSet);
                        for (int i = 0; i < 16; i++) {
                            squadStatus[i] = 0;
                        }
                        break;
                    }

                }
                break;
            }

        }

    }

    public static void onMenuDataLoaded() {
    }

    /**
     * action is the item's action code. phase 0 runs actions, 1 steps selections down and 4 steps
     * them up, sharing the option and sound code; choice is the selected item or the option value.
     */
    private static void runAction(int screen, int action, int phase, int choice) {

        int i, j;
        if (phase == 0) {
            // Actions 64-73 open the ten help topics. choice indexes helpTextIds, so it must be
            // 0-9.
            if (action >= 64 && action <= 73) {
                helpTopic = choice;
                backScreen = 30;
                j = getEntryOffset(31, 2);
                FIFAWC.patchVersion(menuData);
                menuData[j + 18 + 0] = (byte) helpTextIds[helpTopic];
            }
            // Looks for userTeam in bracketTeams[32..34], and the last match wins. With no match j
            // stays 0, the next screen is 0 and finalPlacing becomes -32.
            if (action == 29 && gameMode == 5 && knockoutRound == 4) {
                j = 0;
                for (i = 32; i < 35; i++) {
                    if (bracketTeams[i] == userTeam) {
                        j = i;
                    }
                }
                if (j != 0) {
                    nextScreen = 15;
                } else {
                    nextScreen = 0;
                }
                finalPlacing = (byte) (j - 32);
            }
            if (action == 12 || action == 11) {
                squadOrder = singleMatchSquadOrder;
                teamSet = 0;
                loadTeamData(teamSet);
                // Masking with 0xFF keeps the random value non-negative before the modulo. The
                // second team is drawn until it differs from the first, so teamCount must be at
                // least 2 or the loop never ends.
                homeTeam = (owner.nextRandom() & 0xFF) % teamCount;
                do {
                    awayTeam = (owner.nextRandom() & 0xFF) % teamCount;
                } while (awayTeam == homeTeam);
                userTeam = homeTeam;
            }
            if (action == 9) {
                groupRound = 0;
                knockoutRound = 0;
            }
            // Actions 34-48 stand for squad slots 0-14, and pickedSlot holds the first pick, -1 for none.
            // Slots whose value is 2 or 4 cannot be chosen. Picking the selected slot again clears
            // it. Two slots below 11 swap freely. Two slots both at 11 or above never swap.
            if (action >= 34 && action <= 48) {
                if (screen != 21 || substitutionCount < 3) {
                    i = action - 34;
                    if (squadStatus[squadOrder[i]] != 4
                            && squadStatus[squadOrder[i]] != 2) {
                        if (pickedSlot == i) {
                            pickedSlot = -1;
                        } else if (pickedSlot == -1) {
                            if (screen != 21
                                    || (substitutionSlots[0] != i && substitutionSlots[1] != i && substitutionSlots[2] != i)) {
                                pickedSlot = i;
                            }
                        } else if (i < 11 || pickedSlot < 11) {
                            if (pickedSlot < 11 && i < 11) {
                                byte b = squadOrder[i];
                                squadOrder[i] = (byte) squadOrder[pickedSlot];
                                squadOrder[pickedSlot] = b;
                                pickedSlot = -1;
                            } else {
                                // A swap that involves a slot from 11 to 14 is, on screen 21,
                                // recorded in substitutionSlots[substitutionCount]. A recorded slot
                                // cannot be reused; the substitutionCount < 3 check allows three.
                                int benchSlot = -1;
                                if (i > 10) {
                                    benchSlot = i;
                                }
                                if (pickedSlot > 10) {
                                    benchSlot = pickedSlot;
                                }
                                if (screen != 21
                                        || (substitutionSlots[0] != benchSlot && substitutionSlots[1] != benchSlot
                                                && substitutionSlots[2] != benchSlot)) {
                                    if (screen == 21 && benchSlot >= 0) {
                                        substitutionSlots[substitutionCount] = (byte) benchSlot;
                                        substitutionCount++;
                                    }
                                    byte b;
                                    b = squadOrder[i];
                                    squadOrder[i] = squadOrder[pickedSlot];
                                    squadOrder[pickedSlot] = b;
                                    pickedSlot = -1;
                                }
                            }
                        }
                    }
                }
            }
            if (action == 10) {
                goingBack = true;
            } else if (action == 75) {
                matchRequested = true;
            } else if (action == 4) {
                saveRecordStore();

                owner.setMode(10);
            } else if (action == 3) {
                if (GameCore.demoMode) {
                    owner.saveLaunchCount();
                }
            } else if (action == 61) {
                prepareMatch(false);
                GameCore.loadReason = 3;
                owner.setMode(4);
                backScreen = 0;
            } else if (action == 16) {
                goingBack = true;
                nextScreen = backScreen;
                // bracketPage takes knockoutRound + 1 and falls back to 0 outside 0-4.
                if ((gameMode == 5 || gameMode == 3) && backScreen != 25 && backScreen != 0 && screenId == 24) {
                    bracketPage = knockoutRound + 1;
                    if (bracketPage > 4 || bracketPage < 0) {
                        bracketPage = 0;
                    }
                    for (i = 0; groupDraw[i] != userTeam; i++)
                        ;
                    groupIndex = i >> 2;
                    nextScreen = 18;
                }
            } else if (action == 62) {
                for (i = 0; i < 16; i++) {
                    squadStatus[i] = 0;
                }

                GameCore.loadReason = 7;

                owner.unloadResources(true);
                GameCore.soundManager.playMusic(0, true);
                nextScreen = 0;
            }
        }
        if (phase == 1 || phase == 4) {
            if (action == 49 || action == 51) {
                if (action == 49) {
                    formation = rowValues[0];
                } else {
                    tactics = rowValues[0];
                }
            }
            if (action == 13) {
                GameCore.soundManager.setSoundEnabled(rowValues[0] == 1);
                if (!GameCore.soundManager.hasMusic()) {
                    if (rowValues[0] == 1) {
                        GameCore.soundManager.playSfx(0, false);
                    } else {
                        GameCore.soundManager.requestStop();
                    }
                } else {
                    if (rowValues[0] == 1) {
                        System.out.println("starting music 3!");
                        GameCore.soundManager.playMusic(0, true);
                    } else {
                        GameCore.soundManager.requestStop();
                    }
                }
            }
        }
        if (phase == 1) {

            // Steps the selection with wrap-around. In modes 2 and 4 the two selections may never
            // be equal, so the loop skips the other one's value. That needs teamNames[0] to have
            // at least two teams or it never ends.
            if (action == 20) {
                do {
                    rowValues[0]--;
                    if (rowValues[0] < 0) {
                        rowValues[0] = teamNames[0].length - 1;
                    }
                } while (rowValues[0] == rowValues[1] && (gameMode == 2 || gameMode == 4));
            }
            if (action == 21) {
                do {
                    rowValues[1]--;
                    if (rowValues[1] < 0) {
                        rowValues[1] = teamNames[0].length - 1;
                    }
                } while (rowValues[0] == rowValues[1] && (gameMode == 2 || gameMode == 4));
            }
        }
        if (phase == 4) {
            if (action == 20) {
                do {
                    rowValues[0]++;
                    if (rowValues[0] >= teamNames[0].length) {
                        rowValues[0] = 0;
                    }
                } while (rowValues[0] == rowValues[1] && (gameMode == 2 || gameMode == 4));
            }
            if (action == 21) {
                do {
                    rowValues[1]++;
                    if (rowValues[1] >= teamNames[0].length) {
                        rowValues[1] = 0;
                    }
                } while (rowValues[0] == rowValues[1] && (gameMode == 2 || gameMode == 4));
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
            graphics.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0);
            graphics.fillRoundRect(37, 23, 128, 14, 5, 5);
            graphics.setColor(4386);
            graphics.fillRoundRect(39, 25, 128, 10, 5, 5);
            graphics.drawImage(icons[0], 127, 1, Graphics.RIGHT | Graphics.TOP);
        }
        if (pendingRepaints > 5) {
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
        graphics.setClip(x + tiles[4], y + tiles[17], width - (tiles[4] << 1), height - (tiles[17] + tiles[13]));
        graphics.setColor(color);
        graphics.fillRect(x + tiles[4], y + tiles[17], width - (tiles[4] << 1), height - (tiles[17] + tiles[13]));
        for (int n = 0; n <= 7; n++) {
            byte tileW = tiles[drawOrder[n] * 4 + 0];
            byte tileH = tiles[drawOrder[n] * 4 + 1];
            switch (drawOrder[n]) {
                case 0: {
                    owner.drawSprite(graphics, image, tiles, 0, x, y + (height - tileH) - 1, true);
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
                        owner.drawSprite(graphics, image, tiles, 1, x, pos, true);
                    } while ((pos += tileH) < end);
                    owner.drawSprite(graphics, image, tiles, 1, x, end - tileH, true);
                    break;
                }
                case 2: {
                    owner.drawSprite(graphics, image, tiles, 2, x, y, true);
                    break;
                }
                case 3: {
                    int pos = x + tileW;
                    int bottom = y + (height - tileH) - 1;
                    int end = x + (width - tileW);
                    do {
                        owner.drawSprite(graphics, image, tiles, 3, pos, bottom, true);
                    } while ((pos += tileW) < end);
                    owner.drawSprite(graphics, image, tiles, 3, end - tileW, bottom, true);
                    break;
                }
                case 4: {
                    int pos = x + tileW;
                    int end = x + (width - tileW);
                    do {
                        owner.drawSprite(graphics, image, tiles, 4, pos, y, true);
                        pos += tileW;
                    } while (pos + tileW < end);
                    owner.drawSprite(graphics, image, tiles, 4, end - tileW, y, true);
                    break;
                }
                case 5: {
                    owner.drawSprite(graphics, image, tiles, 5, x + (width - tileW), y + (height - tileH) - 1, true);
                    break;
                }
                case 6: {
                    int pos = y + tileH;
                    int right = x + (width - tileW);
                    int end = y + (height - tileH);
                    do {
                        owner.drawSprite(graphics, image, tiles, 6, right, pos, true);
                    } while ((pos += tileH) < end);
                    owner.drawSprite(graphics, image, tiles, 6, right, end - tileH, true);
                    break;
                }
                case 7: {
                    owner.drawSprite(graphics, image, tiles, 7, x + (width - tileW), y, true);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Clears a 256-pixel-wide strip and draws the selected (icons[4]) or plain (icons[3]) marker
     * right-aligned at left + 5. Frames in data are 4 bytes each with the height at offset 1. An
     * index outside the frame count only skips the frame, and the frame is centred vertically
     * against icons[3].
     */
    public static void drawRow(Graphics graphics, int left, int top, int width, Image image, byte[] data, int index, boolean selected) {
        int rowHeight = 18;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(left - 8 + 2, top, 256, rowHeight - 4);
        graphics.setColor(4386);
        graphics.setColor(1122867);
        graphics.fillRect(left - 8 + 2, top + 2, 256, rowHeight - 8);
        left += 5;
        if (selected) {
            graphics.drawImage(GameScreen.icons[4], left, top, Graphics.RIGHT | Graphics.TOP);
        } else {
            graphics.drawImage(GameScreen.icons[3], left, top, Graphics.RIGHT | Graphics.TOP);
        }
        if (image != null && data != null && index >= 0 && index < data.length / 4) {
            GameCore.drawSprite(graphics, image, data, index, left - GameScreen.icons[3].getWidth() + 4, top + GameScreen.icons[3].getHeight() / 2 - data[index * 4 + 1] / 2, true);
        }
    }

    /**
     * Leaves the clip set to the panel strip and the colour set to white for the text that
     * follows.
     */
    private static void fillPanel(Graphics graphics, int left, int top) {
        graphics.setColor(9184276);
        graphics.setClip(9, top, 108, lineHeights[resourceStage]);
        graphics.fillRect(9, top, 108, lineHeights[resourceStage]);
        graphics.setColor(16777215);
    }

    /**
     * Replaces only the first occurrence of oldChar. The character must be present, or substring
     * throws. Appending a null label inserts the text "null".
     */
    private static String replaceChar(String src, char oldChar, String label) {
        int index = src.indexOf(oldChar);
        String left = src.substring(0, index);
        String right = src.substring(index + 1);
        return new StringBuffer().append(left).append(label).append(right).toString();
    }

    // Paints one screen element chosen by its type id
    private static int paintScene(Graphics graphics, int row, int style, int dataOffset, int left, int top, boolean active) {
        int result = 0;
        // Once pendingRepaints passes 5, every element except the title (style 1) is skipped and
        // reported as painted (returns 1). pendingRepaints only grows where a row rewrites its
        // marker byte below, so a run of such rewrites limits later calls to the title.
        if (GameScreen.pendingRepaints > 5 && style != 1) {
            return 1;
        }
        switch (style) {
            case 1:
                GameScreen.resourceStage = 1;
                if (GameScreen.screenId == 31) {
                    // On screen 31 the title text comes from helpTitleIds[helpTopic], so helpTopic
                    // must stay between 0 and 9.
                    dataOffset = GameScreen.getEntryOffset(GameScreen.helpTitleIds[GameScreen.helpTopic], 0);
                }
                if (GameScreen.screenId == 24) {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.drawImage(GameScreen.icons[0], 127, 1, Graphics.RIGHT | Graphics.TOP);
                    graphics.setColor(0);
                    graphics.fillRoundRect(-10, 5, 109, 14, 5, 5);
                    GameScreen.resourceStage = 1;
                    drawStoredText(graphics, dataOffset, 5, 4, Graphics.TOP | Graphics.LEFT);
                } else if (GameScreen.screenId != 9 && GameScreen.screenId != 10 && GameScreen.screenId != 34) {
                    drawStoredText(graphics, dataOffset, 125, 4 + 19, Graphics.TOP | Graphics.RIGHT);
                }
                result = 1;
                break;
            case 2: {
                // Text entries in menuData start with a 16-bit little-endian length; the & 255
                // masks stop bytes above 127 from sign-extending. Example: bytes 12, 1 give 12 +
                // 256 = 268 characters starting at dataOffset + 2.
                int count = (GameScreen.menuData[dataOffset] & 255) | ((GameScreen.menuData[dataOffset + 1] & 255) << 8);
                // The first byte equal to 57 ('9') in the entry is overwritten in place with the
                // ASCII digit, e.g. launchCount 2 gives digit 3, stored as 51. Because menuData
                // itself is changed, the placeholder is gone on later calls, and the next call
                // rewrites the next '9' if the entry has one. A digit of 1 uses entry 138 instead.
                byte digit = (byte) (5 - GameCore.launchCount);
                if (digit != 1) {
                    for (int col = 0; col < count; col++) {
                        if (GameScreen.menuData[dataOffset + 2 + col] == 57) {
                            GameScreen.menuData[dataOffset + 2 + col] = (byte) (digit + 48);
                            break;
                        }
                    }
                } else {
                    dataOffset = GameScreen.getEntryOffset(138, 0);
                }
                count = (GameScreen.menuData[dataOffset] & 255) | ((GameScreen.menuData[dataOffset + 1] & 255) << 8);
                drawWrappedText(graphics, new String(GameScreen.menuData, dataOffset + 2, count), 16, 64, 96, 150, true, 17, 0);
                return 1;
            }
            case 5: {
                if (!GameCore.infinite) {
                    String message;
                    int count;
                    // The property is compared case-insensitively with "yes"; when it is absent or
                    // anything else, the message comes from entry 140.
                    if (GameCore.midlet.getAppProperty("DEMO_SMS_PREMIUM") != null) {
                        String getProp = GameCore.midlet.getAppProperty("DEMO_SMS_PREMIUM").toLowerCase();
                        if (getProp.compareTo("yes") == 0) {
                            count = (GameScreen.menuData[dataOffset] & 255) | ((GameScreen.menuData[dataOffset + 1] & 255) << 8);
                            message = new String(GameScreen.menuData, dataOffset + 2, count);
                        } else {
                            count = (GameScreen.menuData[GameScreen.getEntryOffset(140, 0)] & 255) | ((GameScreen.menuData[GameScreen.getEntryOffset(140, 0) + 1] & 255) << 8);
                            message = new String(GameScreen.menuData, GameScreen.getEntryOffset(140, 0) + 2, count);
                        }
                    } else {
                        count = (GameScreen.menuData[GameScreen.getEntryOffset(140, 0)] & 255) | ((GameScreen.menuData[GameScreen.getEntryOffset(140, 0) + 1] & 255) << 8);
                        message = new String(GameScreen.menuData, GameScreen.getEntryOffset(140, 0) + 2, count);
                    }
                    // replaceChar throws when its character is absent, so a message with '!' after
                    // its first character must also hold '#'. One with '%' after its first
                    // character must also hold '^' and '&'. A '!' or '%' at index 0 skips that
                    // group.
                    if (message.indexOf(33) > 0) {
                        String withCode = replaceChar(message, '!', GameCore.midlet.getAppProperty("DEMO_SMS_CODE"));
                        String withNumber = replaceChar(withCode, '#', GameCore.midlet.getAppProperty("DEMO_SMS_NO"));
                        if (withNumber.indexOf(37) > 0) {
                            String withCost = replaceChar(withNumber, '%', GameCore.midlet.getAppProperty("DEMO_SMS_COST"));
                            String withCount = replaceChar(withCost, '^', GameCore.midlet.getAppProperty("DEMO_SMS_COUNT"));
                            withNumber = replaceChar(withCount, '&', GameCore.midlet.getAppProperty("DEMO_SMS_EACH"));
                        }
                        withNumber.length();
                    }
                    // The flag makes this block run once; later calls only paint the frame below.
                    GameCore.infinite = true;
                    computeLayout();
                }
                graphics.setColor(4386);
                GameScreen.resourceStage = 0;
                graphics.setColor(0);
                graphics.fillRoundRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), 4, 4);
                graphics.setColor(4386);
                graphics.fillRoundRect(graphics.getClipX() + 2, graphics.getClipY() + 2, graphics.getClipWidth() - 4, graphics.getClipHeight() - 4, 4, 4);
                result = 0;
                break;
            }
            case 8:
                GameScreen.resourceStage = 0;
                drawStoredText(graphics, GameScreen.getListItemOffset(8, 0), left, top, Graphics.TOP | Graphics.HCENTER);
                result = 1;
                break;
            case 17:
                drawRow(graphics, left, top, 2 * GameScreen.lineHeights[0] - 3, GameScreen.menuIconImages[0], GameScreen.menuIconFrames, 12, active);
                graphics.setClip(0, 0, 128, 128);
                if (active) {
                    GameScreen.resourceStage = 1;
                } else {
                    GameScreen.resourceStage = 0;
                }
                drawStoredText(graphics, GameScreen.getListItemOffset(9, GameScreen.gameMode == 5 ? 0 : 1), left, top, Graphics.TOP | Graphics.LEFT);
                result = 1;
                break;
            case 18: {
                GameScreen.resourceStage = 1;
                int imageIndex = -1;
                int titleOffset = 0;
                // Modes 0, 1, 2, 4 and 5 use entry 10 at the mode's index, and mode 3 uses entry
                // 20, index 5. Any other mode leaves offset 0.
                switch (GameScreen.gameMode) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                        titleOffset = GameScreen.getListItemOffset(10, GameScreen.gameMode);
                        break;
                    case 3:
                        titleOffset = GameScreen.getListItemOffset(20, 5);
                        break;
                    default:
                        break;
                }
                if (GameScreen.screenId != 25) {
                    drawStoredText(graphics, titleOffset, 127, 4 + 19, Graphics.TOP | Graphics.RIGHT);
                }
                result = 1;
                break;
            }
            case 19: {
                int clipX = graphics.getClipX();
                int clipW = graphics.getClipWidth();
                graphics.setColor(0);
                graphics.fillRoundRect(clipX, graphics.getClipY(), clipW, graphics.getClipHeight(), 5, 5);
                graphics.setColor(4386);
                graphics.fillRoundRect(clipX + 2, graphics.getClipY() + 2, clipW - 4, graphics.getClipHeight() - 4, 5, 5);
                GameScreen.resourceStage = 2;
                byte resultIndex;
                // Only mode 5 shows the stage result. A result of 3 is split into text 7 when
                // inThirdPlaceMatch and 6 otherwise; every other mode uses text 5.
                if (GameScreen.gameMode == 5) {
                    if (GameScreen.knockoutRound != 3) {
                        resultIndex = GameScreen.knockoutRound;
                    } else if (GameScreen.inThirdPlaceMatch) {
                        resultIndex = 7;
                    } else {
                        resultIndex = 6;
                    }
                } else {
                    resultIndex = 5;
                }
                drawStoredText(graphics, GameScreen.getListItemOffset(20, resultIndex), 64, top + 5, Graphics.TOP | Graphics.HCENTER);
                for (int line = 0; line < 3; line++) {
                    int length = 0;
                    GameScreen.resourceStage = 1;
                    if (line == 0) {
                        byte[] name = toBytes(GameScreen.teamNames[teamSet][homeTeam]);
                        // length ends one past the first zero byte, so the terminator is counted,
                        // or at 16 if none is found in the first 16. The name must hold a zero
                        // byte or be at least 16 bytes long.
                        while (length < 16 && name[length++] != 0) {
                        }
                        drawText(graphics, name, 0, length, 64, top + 5 + (line + 2) * GameScreen.lineHeights[0], Graphics.TOP | Graphics.HCENTER);
                    } else if (line == 2) {
                        byte[] name = toBytes(GameScreen.teamNames[teamSet][awayTeam]);
                        while (length < 16 && name[length++] != 0) {
                        }
                        drawText(graphics, name, 0, length, 64, top + 5 + (line + 2) * GameScreen.lineHeights[0], Graphics.TOP | Graphics.HCENTER);
                    } else {
                        GameScreen.resourceStage = 0;
                        drawIndexedText(graphics, 53, 64, top + 5 + (line + 2) * GameScreen.lineHeights[0], Graphics.TOP | Graphics.HCENTER);
                    }
                }
                result = 1;
                break;
            }
            case 20:
            case 21: {
                int count = 0;
                GameScreen.resourceStage = 0;
                drawRow(graphics, left, top, GameScreen.lineHeights[0] * 2 - 3, null, null, 0, active);
                byte[] name;
                if (style == 20) {
                    name = toBytes(GameScreen.teamNames[0][GameScreen.rowValues[0]]);
                } else {
                    name = toBytes(GameScreen.teamNames[0][GameScreen.rowValues[1]]);
                }
                // Same count as above, with an extra bound on name.length, so short names without
                // a terminator are counted in full. Example: bytes A, B, C, 0 give 4.
                while (count < 16 && count < name.length && name[count++] != 0) {
                }
                int spacing = 4;
                if (active) {
                    GameScreen.resourceStage = 1;
                } else {
                    GameScreen.resourceStage = 0;
                }
                left += 5;
                drawText(graphics, name, 0, count, left + 2, top + 1, Graphics.TOP | Graphics.LEFT);
                int nameWidth = measureText(name, 0, count);
                int arrowX = left;
                if (active) {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(16777215);
                    int gap = 2;
                    arrowX += 3;
                    // fontTable[377] * 3 >> 2 is three quarters of that value, e.g. 12 gives 9.
                    // The two trails point left (-1) and right (1) around the name.
                    drawWedge(graphics, arrowX - 3, top + (fontTable[377] * 3 >> 2), 7, -1);
                    drawWedge(graphics, arrowX + nameWidth, top + (fontTable[377] * 3 >> 2), 7, 1);
                    arrowX -= 3;
                }
                left++;
                top--;
                left -= 5;
                if (GameScreen.flagImages[0] != null) {
                    // Modes 3 and 5 always take the flag from rowValues[0] for both styles.
                    // Modes 2 and 4 use rowValues[0] for style 20 and rowValues[1] for style
                    // 21. Other modes draw no flag.
                    if (GameScreen.gameMode != 5 && GameScreen.gameMode != 3) {
                        if (GameScreen.gameMode == 4 || GameScreen.gameMode == 2) {
                            if (style == 20) {
                                int flagIndex;
                                // teamFlagRows holds (team, row) byte pairs. The scan stops at the pair
                                // whose team equals the chosen rowValues entry, and has no bound,
                                // so that team must be present. The row selects a 12-pixel strip of
                                // flagImages[0]: row 3 draws the image 36 pixels higher inside a
                                // 12-pixel clip.
                                for (flagIndex = 0; GameScreen.teamFlagRows[flagIndex * 2] != GameScreen.rowValues[0]; flagIndex++) {
                                }
                                byte flagRow = GameScreen.teamFlagRows[flagIndex * 2 + 1];
                                graphics.setClip(0, top + 2, 128, 12);
                                graphics.drawImage(GameScreen.flagImages[0], left - 8 - 12 - 1, top + 2 - flagRow * 12, Graphics.TOP | Graphics.LEFT);
                            }
                            if (style == 21) {
                                int flagIndex;
                                for (flagIndex = 0; GameScreen.teamFlagRows[flagIndex * 2] != GameScreen.rowValues[1]; flagIndex++) {
                                }
                                byte flagRow = GameScreen.teamFlagRows[flagIndex * 2 + 1];
                                graphics.setClip(0, top + 2, 128, 12);
                                graphics.drawImage(GameScreen.flagImages[0], left - 8 - 12 - 1, top + 2 - flagRow * 12, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        int flagIndex;
                        for (flagIndex = 0; GameScreen.teamFlagRows[flagIndex * 2] != GameScreen.rowValues[0]; flagIndex++) {
                        }
                        byte flagRow = GameScreen.teamFlagRows[flagIndex * 2 + 1];
                        graphics.setClip(0, top + 2, 128, 12);
                        graphics.drawImage(GameScreen.flagImages[0], left - 8 - 12 - 1, top + 2 - flagRow * 12, Graphics.TOP | Graphics.LEFT);
                    }
                }
                result = 1;
                break;
            }
            case 22:
            case 23: {
                byte[] name;
                if (style == 22) {
                    name = toBytes(GameScreen.teamNames[teamSet][homeTeam]);
                } else {
                    name = toBytes(GameScreen.teamNames[teamSet][awayTeam]);
                }
                int count = 0;
                GameScreen.resourceStage = 0;
                graphics.setClip(0, 0, 128, 128);
                int side;
                // With mode 4 and rowValues[0] equal to 2 both styles use side 1. Otherwise the
                // two styles take opposite sides of rowValues[0].
                if (GameScreen.gameMode == 4 && GameScreen.rowValues[0] == 2) {
                    if (style == 22) {
                        side = 1;
                    } else {
                        side = 1;
                    }
                } else if (style == 22) {
                    side = 1 - GameScreen.rowValues[0];
                } else {
                    side = GameScreen.rowValues[0];
                }
                left -= GameScreen.lineHeights[0];
                // The row is drawn highlighted (resourceStage 1) when rowValues[0] is 2, when style
                // 22 has rowValues[0] 0, or when style 23 has it 1. Otherwise it is drawn plain.
                if (GameScreen.rowValues[0] != 2 && (style != 22 || GameScreen.rowValues[0] != 0) && (style != 23 || GameScreen.rowValues[0] != 1)) {
                    drawRow(graphics, left, top, (GameScreen.lineHeights[0] << 1) - 3, GameScreen.controlIcons[side], GameScreen.controlIconFrames, 1 - side, false);
                    GameScreen.resourceStage = 0;
                } else {
                    drawRow(graphics, left, top, (GameScreen.lineHeights[0] << 1) - 3, GameScreen.controlIcons[side], GameScreen.controlIconFrames, 1 - side, true);
                    GameScreen.resourceStage = 1;
                }
                int length = 0;
                while (length < name.length && length < 16 && name[length++] != 0) {
                }
                drawText(graphics, name, 0, length, left, top + 2 - (fontTable[377] * 3 >> 3), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 128, 128);
                result = 1;
                break;
            }
            case 25:
                graphics.setClip(0, 0, 128, 128);
                // When bracketTeams[32] equals userTeam the screen is only the centred background;
                // otherwise bracketTeams[33] picks between texts 1 and 2 of entry 4.
                if (bracketTeams[32] == userTeam) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 128);
                    graphics.drawImage(championImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.drawImage(GameScreen.icons[5], 64, 21, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(GameScreen.icons[0], 126, 2, Graphics.RIGHT | Graphics.TOP);
                    graphics.setColor(0);
                    graphics.fillRoundRect(-10, 4, 109, 12, 5, 5);
                    GameScreen.resourceStage = 1;
                    drawIndexedText(graphics, 1, 5, 2, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.fillRoundRect(16, 69, 96, 12, 5, 5);
                    if (bracketTeams[33] == userTeam) {
                        drawStoredText(graphics, GameScreen.getListItemOffset(4, 1), 64, 69 + GameScreen.lineHeights[0] / 2 - 3, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        drawStoredText(graphics, GameScreen.getListItemOffset(4, 2), 64, 69 + GameScreen.lineHeights[0] / 2 - 3, Graphics.TOP | Graphics.HCENTER);
                    }
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.fillRoundRect(21, 86, 85, 12, 5, 5);
                    byte[] name = toBytes(teamNames[teamSet][userTeam]);
                    GameScreen.resourceStage = 2;
                    int last;
                    // Trailing zero bytes are trimmed from the name. The name needs at least one
                    // nonzero byte, or the index runs below 0 and the array access throws.
                    for (last = name.length - 1; name[last] == 0; last--) {
                    }
                    drawText(graphics, name, 0, last + 1, 64, 86 + GameScreen.lineHeights[0] / 2 - 3, Graphics.TOP | Graphics.HCENTER);
                    GameScreen.resourceStage = 0;
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.fillRoundRect(21, 128 - GameScreen.lineHeights[0] - 12, 85, 12, 5, 5);
                    drawIndexedText(graphics, 0, 64, 128 - GameScreen.lineHeights[0] - 12 + GameScreen.lineHeights[0] / 2 - 3, Graphics.TOP | Graphics.HCENTER);
                }
                result = 1;
                break;
            case 26: {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(7220);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(GameScreen.icons[0], 126, 2, Graphics.RIGHT | Graphics.TOP);
                graphics.setColor(0);
                graphics.fillRoundRect(-10, 4, 109, 12, 5, 5);
                GameScreen.resourceStage = 1;
                drawIndexedText(graphics, 61, 5, 2, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 128, 128);
                // translate shifts all following drawing down by 12 pixels and is cumulative on
                // this Graphics. The matching translate(0, -12) before the break must stay, or
                // every later element is drawn 12 pixels low.
                graphics.translate(0, 12);
                graphics.drawImage(GameScreen.icons[5], 64, 21, Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRoundRect(21, 69, 85, 12, 5, 5);
                drawStoredText(graphics, GameScreen.getListItemOffset(4, 0), 64, 69 + GameScreen.lineHeights[0] / 2 - 3, Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRoundRect(21, 86, 85, 12, 5, 5);
                byte[] name = toBytes(GameScreen.teamNames[teamSet][userTeam]);
                GameScreen.resourceStage = 2;
                int last;
                for (last = name.length - 1; name[last] == 0; last--) {
                }
                drawText(graphics, name, 0, last + 1, 64, 86 + GameScreen.lineHeights[0] / 2 - 3, Graphics.TOP | Graphics.HCENTER);
                graphics.translate(0, -12);
                result = 1;
                break;
            }
            case 28: {
                graphics.setClip(0, 0, 128, 128);
                graphics.drawImage(GameScreen.icons[5], 64, 21, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(GameScreen.icons[0], 126, 2, Graphics.RIGHT | Graphics.TOP);
                graphics.setColor(0);
                graphics.fillRoundRect(-10, 4, 109, 12, 5, 5);
                GameScreen.resourceStage = 1;
                drawIndexedText(graphics, 1, 5, 2, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRoundRect(21, 69, 85, 12, 5, 5);
                drawIndexedText(graphics, 60, 64, 69 + GameScreen.lineHeights[0] / 2 - 3, Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRoundRect(21, 86, 85, 12, 5, 5);
                byte[] name = toBytes(teamNames[teamSet][userTeam]);
                GameScreen.resourceStage = 2;
                int last;
                for (last = name.length - 1; name[last] == 0; last--) {
                }
                drawText(graphics, name, 0, last + 1, 64, 86 + GameScreen.lineHeights[0] / 2 - 3, Graphics.TOP | Graphics.HCENTER);
                GameScreen.resourceStage = 0;
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRoundRect(21, 128 - GameScreen.lineHeights[0] - 12, 85, 12, 5, 5);
                drawIndexedText(graphics, 0, 64, 128 - GameScreen.lineHeights[0] - 12 + GameScreen.lineHeights[0] / 2 - 3, Graphics.TOP | Graphics.HCENTER);
                result = 1;
                break;
            }
            case 31:
                GameScreen.resourceStage = 2;
                switch (GameScreen.gameMode) {
                    case 3:
                        drawRankingTable(graphics, left, top);
                        break;
                    case 5:
                        drawKnockoutBracket(graphics, left, top);
                        break;
                    default:
                        break;
                }
                result = 1;
                break;
            case 32:
                drawGroupResults(graphics);
                break;
            case 33: {
                top -= 2;
                int clipH = graphics.getClipHeight();
                GameScreen.resourceStage = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, clipH);
                graphics.setColor(4386);
                graphics.fillRect(0, 0, 128, clipH - 1);
                // Columns scroll left by scrollX. Each next column starts at its
                // columnOffsets value, and drawing stops once a start passes the right screen
                // edge. The first two columns are anchored at their left edge (TOP | LEFT = 20),
                // the rest at their right edge (TOP | RIGHT = 24).
                int columnX = -GameScreen.scrollX;
                for (int column = 0; column < 9; column++) {
                    int anchor;
                    if (column > 1) {
                        anchor = 24;
                    } else {
                        anchor = 20;
                    }
                    drawStoredText(graphics, GameScreen.getListItemOffset(13, column), columnX + 1, top, anchor);
                    columnX = -GameScreen.scrollX + GameScreen.columnOffsets[column];
                    if (columnX > 128) {
                        break;
                    }
                }
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                // Column 0 is painted again over a cleared strip at x 1, so it stays fixed while
                // the other columns scroll under it.
                graphics.fillRect(0, 0, GameScreen.columnOffsets[0] - 1, clipH);
                graphics.setColor(4386);
                graphics.fillRect(0, 0, GameScreen.columnOffsets[0] - 3, clipH - 1);
                drawStoredText(graphics, GameScreen.getListItemOffset(13, 0), 1, top, Graphics.TOP | Graphics.LEFT);
                result = 1;
                break;
            }
            case 49:
            case 51: {
                int rowLeft = left - (GameScreen.lineHeights[0] + (GameScreen.lineHeights[0] >> 1));
                top -= GameScreen.lineHeights[0] >> 1;
                GameScreen.resourceStage = 0;
                int entry;
                int frame;
                if (style == 49) {
                    entry = 19;
                    frame = 10;
                } else {
                    entry = 18;
                    frame = 11;
                }
                left = rowLeft + GameScreen.lineHeights[0];
                graphics.setClip(0, 0, 128, 128);
                drawRow(graphics, left, top, (GameScreen.lineHeights[0] << 1) - 3, GameScreen.menuIconImages[1], GameScreen.menuIconFrames, frame, true);
                left += 8;
                GameScreen.resourceStage = 1;
                drawStoredText(graphics, GameScreen.getListItemOffset(entry, GameScreen.rowValues[0]), left, top, Graphics.TOP | Graphics.LEFT);
                // The right arrow sits past the entry's width in fonts[2] plus the width of one
                // "x" in fonts[0].
                int textWidth = measureStored(GameScreen.fonts[2], GameScreen.getListItemOffset(entry, GameScreen.rowValues[0])) + GameScreen.fonts[0].stringWidth("x");
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(16777215);
                int center = 64;
                drawWedge(graphics, left - 5, top + (fontTable[377] * 3 >> 2), 7, -1);
                drawWedge(graphics, left + textWidth + 1, top + (fontTable[377] * 3 >> 2), 7, 1);
                result = 1;
                break;
            }
            case 50:
            case 52: {
                GameCore.previewFormation(GameScreen.formation);
                GameCore.fillFormationRoles(GameScreen.formation, GameScreen.digits);
                int layout = style == 52 ? GameScreen.rowValues[0] : GameScreen.tactics;
                int pitchX = 96;
                pitchX -= 32;
                int pitchWidth = GameScreen.icons[1].getWidth();
                graphics.drawImage(GameScreen.icons[1], pitchX, top, Graphics.TOP | Graphics.HCENTER);
                left = pitchX - pitchWidth / 2;
                for (int player = 0; player < 11; player++) {
                    // teamStates[2]: 16.16 fixed-point pairs, x then y, for 11 players starting
                    // at index 9; >> 16 keeps the integer part. y is flipped against 160.
                    int posY = 160 - (GameCore.teamStates[2][9 + player * 2 + 1] >> 16);
                    int posX = GameCore.teamStates[2][9 + player * 2 + 0] >> 16;
                    // Player 0 is never moved by the layout adjustments.
                    if (player != 0) {
                        // Layouts 0, 1 and 2 shift every outfield player by -12, 0 or +12 pixels.
                        // Layout 3 moves only players whose role is 9 or more down by 12.
                        if (layout < 3) {
                            posY += (layout - 1) * 12;
                        } else if (layout == 3) {
                            if (GameScreen.digits[player] >= 9) {
                                posY += 12;
                            }
                        } else if (layout == 4) {
                            // Layouts 4 and 5 scale x around 48 by 19/16 or 3/4. Example: x 80
                            // becomes 86 under layout 4 and 72 under layout 5.
                            posX = ((posX - 48) * 19 >> 4) + 48;
                        } else if (layout == 5) {
                            posX = ((posX - 48) * 3 >> 2) + 48;
                        }
                    }
                    // Pitch coordinates are scaled to the minimap by 150/256 vertically and
                    // 100/256 horizontally. Example: posY 80 gives 46 and posX 128 gives 50.
                    int dotY = posY * 150 >> 8;
                    int dotX = posX * 100 >> 8;
                    graphics.setColor(0);
                    // A black dot one pixel down and right is drawn first as a shadow, then the
                    // role-coloured dot over it. The role byte must index roleColors (0 to 10).
                    graphics.fillRect(left + dotX + 1 + 2, top + dotY + 1, 4, 4);
                    graphics.setColor(GameScreen.roleColors[GameScreen.digits[player]]);
                    graphics.fillRect(left + dotX + 2, top + dotY, 4, 4);
                }
                result = 1;
                break;
            }
            case 53: {
                GameScreen.resourceStage = 2;
                // The two names are aligned right and left of left, each half the width of
                // statsGapText away from it.
                int halfGap = GameScreen.fonts[2].stringWidth(GameScreen.statsGapText) >> 1;
                int other;
                if (userTeam == homeTeam) {
                    other = awayTeam;
                } else {
                    other = homeTeam;
                }
                byte[] name = toBytes(teamShortNames[teamSet][userTeam]);
                // Example: a fontTable[377] of 12 gives (18) * 3 = 54 for the top of both score
                // boxes.
                int boxTop = (fontTable[377] * 3 >> 1) * 3;
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRoundRect(-10, boxTop, 64, GameScreen.lineHeights[0], 5, 5);
                graphics.fillRoundRect(74, boxTop, 64, GameScreen.lineHeights[0], 5, 5);
                top = boxTop - (GameScreen.lineHeights[0] >> 2);
                GameScreen.resourceStage = 0;
                drawText(graphics, name, 0, name.length, left - halfGap, top, Graphics.TOP | Graphics.RIGHT);
                byte[] otherName = toBytes(teamShortNames[teamSet][other]);
                drawText(graphics, otherName, 0, otherName.length, left + halfGap, top, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 54:
                GameScreen.resourceStage = 1;
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(4386);
                graphics.fillRect(0, top, 128, GameScreen.lineHeights[0] + 1);
                break;
            case 74: {
                graphics.setColor(4386);
                GameScreen.resourceStage = 0;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipW = graphics.getClipWidth();
                int clipH = graphics.getClipHeight();
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 128);
                // The clip is captured first and then reset to the whole screen, so this border
                // can extend 4 pixels past the original clip on the right and bottom.
                graphics.fillRoundRect(clipX, clipY, clipW + 4, clipH + 4, 5, 5);
                graphics.setColor(4386);
                graphics.fillRoundRect(clipX + 2, clipY + 2, clipW, clipH, 5, 5);
                break;
            }
            case 76: {
                int clipW = graphics.getClipWidth();
                graphics.setClip(0, 0, 128, 128);
                graphics.drawImage(GameScreen.icons[0], 126, 2, Graphics.RIGHT | Graphics.TOP);
                graphics.setColor(0);
                graphics.fillRoundRect(-10, 4, 74, 12, 5, 5);
                GameScreen.resourceStage = 1;
                drawIndexedText(graphics, 16, 32, 4 + GameScreen.lineHeights[0] / 3, Graphics.TOP | Graphics.HCENTER);
                int rowTop = top;
                graphics.setClip(0, 0, 128, 128);
                int boxTop = rowTop - GameScreen.lineHeights[0] / 2;
                graphics.setColor(9346217);
                graphics.fillRoundRect(36, boxTop + GameScreen.lineHeights[0] - 2, 56, 43, 5, 5);
                graphics.setClip(38, boxTop + GameScreen.lineHeights[0], 52, 39);
                Image picture = GameScreen.stadiumPictures;
                int pictureTop = boxTop + GameScreen.lineHeights[0];
                // stadiumPictures stacks 39-pixel-high pictures vertically. The 52 by 39 clip shows
                // only the one at GameCore.venue; index 2 draws the image 78 pixels up.
                graphics.drawImage(picture, 64, pictureTop - GameCore.venue * 39, Graphics.TOP | Graphics.HCENTER);
                int textTop = boxTop + (39 + GameScreen.lineHeights[0] * 2);
                GameScreen.resourceStage = 2;
                byte[] record = new byte[100];
                // The record's first byte is the label length, and the label bytes follow. It must
                // be between 0 and 99 to fit the 100-byte buffer.
                readEntryText(2, GameCore.venue, record);
                String label = new String(record, 1, record[0]);
                clipW -= 10;
                drawWrappedText(graphics, label, left - clipW / 2, textTop - GameScreen.lineHeights[0] / 2, clipW, GameScreen.lineHeights[0] * 5 / 2, false, Graphics.TOP | Graphics.HCENTER, 0);
                int nameTop = textTop + GameScreen.lineHeights[0] * 2;
                int nameEntry = getListItemOffset(22, GameCore.venue);
                GameScreen.resourceStage = 1;
                int nameY = nameTop - GameScreen.lineHeights[0] / 2;
                drawStoredText(graphics, nameEntry, 64, nameY, Graphics.TOP | Graphics.HCENTER);
                int statusTop = nameY + GameScreen.lineHeights[0] * 2;
                int statusEntry = getListItemOffset(1, GameCore.pitchCondition);
                GameScreen.resourceStage = 0;
                statusTop -= 5;
                int statusY = statusTop - GameScreen.lineHeights[0] / 2;
                statusY += 3;
                drawStoredText(graphics, statusEntry, 64, statusY, Graphics.TOP | Graphics.HCENTER);
                result = 1;
                break;
            }
            default:
                break;
        }
        if (style >= 34 && style <= 48) {
            boolean selectable = true;
            int slot = style - 34;
            graphics.setClip(0, 0, 128, 128);
            // A row whose bottom would reach into the last line of the screen is not drawn at all,
            // but still reports 1.
            if (top + GameScreen.lineHeights[0] > 128 - GameScreen.lineHeights[0]) {
                return 1;
            }
            graphics.setColor(0);
            graphics.fillRect(left + GameScreen.columnOffsets[0] - 2, top - 1, 640, GameScreen.lineHeights[0] + 1);
            if (active) {
                graphics.setColor(5583616);
            } else {
                graphics.setColor(1122867);
            }
            graphics.fillRect(left + GameScreen.columnOffsets[0] - 2, top, 640, GameScreen.lineHeights[0] - 2);
            top++;
            if (slot == pickedSlot) {
                GameScreen.resourceStage = 1;
                selectable = false;
            } else {
                GameScreen.resourceStage = 2;
            }
            // Each team block in teamData is 360 bytes after a 42-byte header, and each player
            // record is 22 bytes; +30 points at its 16-byte name. Example: userTeam 1,
            // squadOrder[slot] 2 give 42 + 360 + 44 + 30 = 476.
            int record = 42 + userTeam * 360 + squadOrder[slot] * 22 + 30;
            measureChunk(GameScreen.fonts[0], GameScreen.teamData, record, 16);
            drawTextChunk(graphics, GameScreen.teamData, record, 16, left + GameScreen.columnOffsets[0], top - (GameScreen.lineHeights[0] >> 1), Graphics.TOP | Graphics.LEFT);
            if (left + GameScreen.columnOffsets[1] + 1 >= 128) {
            }
            // The low nibble of the byte 17 past the name start selects the role label in entry
            // 14.
            drawStoredText(graphics, GameScreen.getListItemOffset(14, GameScreen.teamData[record + 17] & 15), left + GameScreen.columnOffsets[1] + 1, top - (GameScreen.lineHeights[0] >> 1), Graphics.TOP | Graphics.RIGHT);
            for (int stat = 0; stat < 3 && left + GameScreen.columnOffsets[stat * 2 + 1] <= 128; stat++) {
                // Each of the three stat bytes packs two values, high nibble then low nibble, each
                // shown as up to two digits. Example: 122 (0x7A) shows 7 and 10. The loop stops
                // once a column would start past the 128-pixel screen.
                int highLength = formatNumber(GameScreen.teamData[record + 18 + stat] >> 4 & 15, 0, 2, false, false);
                drawTextChunk(graphics, GameScreen.numBuffer, 0, highLength, left + GameScreen.columnOffsets[stat * 2 + 2], top - (GameScreen.lineHeights[0] >> 1), Graphics.TOP | Graphics.RIGHT);
                int lowLength = formatNumber(GameScreen.teamData[record + 18 + stat] & 15, 0, 2, false, false);
                drawTextChunk(graphics, GameScreen.numBuffer, 0, lowLength, left + GameScreen.columnOffsets[stat * 2 + 3], top - (GameScreen.lineHeights[0] >> 1), Graphics.TOP | Graphics.RIGHT);
            }
            // squadStatus 1 gets a yellow mark, 2 and 4 a red mark and make the row
            // unselectable, 3 draws icons[6]. Any other nonzero value only changes the colour.
            byte status = GameScreen.squadStatus[GameScreen.squadOrder[slot]];
            if (status != 0) {
                if (status == 1) {
                    graphics.setColor(16776960);
                } else if (status == 4 || status == 2) {
                    graphics.setColor(16711680);
                    selectable = false;
                } else if (status == 3) {
                    graphics.setColor(16777215);
                }
                int markWidth = (GameScreen.lineHeights[0] - 2) * 3 >> 2;
                int markHeight = GameScreen.lineHeights[0] - 1;
                if (status == 2 || status == 4 || status == 1) {
                    graphics.setClip(left + GameScreen.columnOffsets[1] - markWidth - GameScreen.columnOffsets[0], top - 1, markWidth, markHeight);
                    graphics.fillRect(left + GameScreen.columnOffsets[1] - markWidth - GameScreen.columnOffsets[0], top - 1, markWidth, markHeight);
                } else if (status == 3) {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.drawImage(GameScreen.icons[6], left + GameScreen.columnOffsets[1] - markWidth + (markWidth * 3 >> 3) - GameScreen.columnOffsets[0] - 4, top - 1, Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, top - 2, GameScreen.columnOffsets[0] - 1, GameScreen.lineHeights[0] + 1);
            graphics.setColor(GameScreen.roleColors[GameScreen.slotRoles[slot]]);
            if (active) {
                graphics.setColor(5583616);
            }
            graphics.fillRect(0, top - 1, GameScreen.columnOffsets[0] - 3, GameScreen.lineHeights[0] - 2);
            drawStoredText(graphics, GameScreen.getListItemOffset(14, GameScreen.slotRoles[slot]), 0, top - (GameScreen.lineHeights[0] >> 1) + 1 - 1, Graphics.TOP | Graphics.LEFT);
            if (active) {
                if (GameScreen.screenId == 21) {
                    // On screen 21, rows whose slot is listed in the first three bytes of
                    // substitutionSlots are never selectable.
                    if (GameScreen.substitutionSlots[0] == slot || GameScreen.substitutionSlots[1] == slot || GameScreen.substitutionSlots[2] == slot) {
                        selectable = false;
                    }
                    // This condition holds exactly when both pickedSlot and slot are 11 or more.
                    if ((GameScreen.pickedSlot <= 0 || GameScreen.pickedSlot >= 11 || slot >= 11) && GameScreen.pickedSlot >= 11 && slot >= 11) {
                        selectable = false;
                    }
                }
                int entry = GameScreen.getEntryOffset(GameScreen.screenId, 2);
                // The byte is written and counted only when it differs from the stored value, so
                // repainting the same row in the same state never raises pendingRepaints. That
                // keeps the early return at the top from triggering on steady frames.
                if (GameScreen.menuData[entry + 10 + 0] != (byte) (selectable ? 45 : 91)) {
                    GameScreen.menuData[entry + 10 + 0] = (byte) (selectable ? 45 : 91);
                    GameScreen.pendingRepaints++;
                }
            }
            return 1;
        }
        if (style >= 55 && style <= 60) {
            System.out.println(new StringBuffer().append("ypos: ").append(top).toString());
            graphics.setColor(0);
            graphics.fillRect(0, top - 1, 128, GameScreen.lineHeights[1] / 2 + 2);
            GameScreen.resourceStage = 1;
            graphics.setColor(2241348);
            graphics.fillRect(0, top, 63, GameScreen.lineHeights[1] / 2);
            graphics.setColor(1122867);
            graphics.fillRect(65, top, 63, GameScreen.lineHeights[1] / 2);
            graphics.setGrayScale(255);
            int halfGap = GameScreen.fonts[2].stringWidth(GameScreen.statsGapText) >> 1;
            // Subtraction binds tighter than the shift, so this is (style - 55) * 2. Style 57
            // shows matchStats[4] and matchStats[5].
            int statIndex = style - 55 << 1;
            int length = GameScreen.formatNumber(GameScreen.matchStats[statIndex + 0], 0, 3, false, false);
            // Style 60 appends byte 37 ('%') after each number. numBuffer must have room for one
            // byte past the formatted digits.
            if (style == 60) {
                GameScreen.numBuffer[length] = 37;
                length++;
            }
            GameScreen.resourceStage = 2;
            int textTop = top - (GameScreen.lineHeights[0] >> 2);
            drawTextChunk(graphics, GameScreen.numBuffer, 0, length, left - halfGap, textTop, Graphics.TOP | Graphics.RIGHT);
            int otherLength = GameScreen.formatNumber(GameScreen.matchStats[statIndex + 1], 0, 3, false, false);
            if (style == 60) {
                GameScreen.numBuffer[otherLength] = 37;
                otherLength++;
            }
            drawTextChunk(graphics, GameScreen.numBuffer, 0, otherLength, left + halfGap, textTop, Graphics.TOP | Graphics.LEFT);
            return 1;
        }
        if (style == 63) {
            int clipX = graphics.getClipX();
            int clipW = graphics.getClipWidth();
            graphics.setColor(0);
            graphics.fillRoundRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), 5, 5);
            graphics.setColor(4386);
            graphics.fillRoundRect(graphics.getClipX() + 2, graphics.getClipY() + 2, graphics.getClipWidth() - 4, graphics.getClipHeight() - 4, 5, 5);
            for (int line = 0; line < 2; line++) {
                int player;
                // When userTeam is awayTeam that player is listed first; otherwise homeTeam comes
                // first. The score text follows the line (matchStats[0] and [1]), not the player.
                if (userTeam == awayTeam) {
                    if (line == 1) {
                        player = homeTeam;
                    } else {
                        player = awayTeam;
                    }
                } else if (line == 0) {
                    player = homeTeam;
                } else {
                    player = awayTeam;
                }
                byte[] name = toBytes(teamNames[teamSet][player]);
                int length = 0;
                // name[length] is read before the bounds are checked, so the name must have at
                // least one byte.
                while (name[length++] != 0 && length < 16 && length < name.length) {
                }
                String label = readString(name, 0, length);
                String scoreText = new String(new StringBuffer().append(" ").append(matchStats[line]).toString());
                if (player == userTeam) {
                    resourceStage = 1;
                } else {
                    resourceStage = 0;
                }
                drawText(graphics, toBytes(label), 0, label.length(), clipX + 10, top + 1 + line * lineHeights[0], Graphics.TOP | Graphics.LEFT);
                resourceStage = 2;
                drawText(graphics, toBytes(scoreText), 0, scoreText.length(), clipX + clipW - 10, top + 1 + line * lineHeights[0], Graphics.TOP | Graphics.RIGHT);
            }
            result = 1;
        }
        return result;
    }

	/**
	 * All state is static, so every method shares one screen.
	 */

	public static void drawPlayerName( Graphics g, int player, int x, int y, int anchor )
	{
		int i = 0;
		
		// i ends one past the zero byte, so the terminator is inside the drawn length. A row
		// without a zero byte throws ArrayIndexOutOfBoundsException.
		while ( playerNames[player][i++] != 0 )
		{
		}
		
		y++;
		
		drawText( g, playerNames[player], 0, i, x, y, anchor );
	}
	
	static private void drawScrollArrows( Graphics g, int mask )
	{
		int centerX = 64;
		int bottomY = 128;
		
		// left of centre
		if ( ( mask & 0x01 ) != 0 )
		{
			// Half of arrowBytes[12], rounded up, then made even by clearing bit 0: 13 gives 7,
			// then 6. Addition binds tighter than the shift.
			int x = centerX - ( arrowBytes[0] + ( ( arrowBytes[12] + 1 >> 1 ) & 0x00fffffe ) + 2 );
			int y = bottomY - ( arrowBytes[13] + ( arrowBytes[1] >> 1 ) );
			
			GameCore.drawSprite( g, arrowImage, arrowBytes, 0, x, y, true );
		}
		
		// right of centre
		if ( ( mask & 0x02 ) != 0 )
		{
			int x = centerX + ( ( arrowBytes[12] + 1 >> 1 ) & 0x00fffffe ) + 1;
			int y = bottomY - ( arrowBytes[13] + ( arrowBytes[1] >> 1 ) );
			
			GameCore.drawSprite( g, arrowImage, arrowBytes, 1, x, y, true );
		}
		
		// centred, upper
		if ( ( mask & 0x04 ) != 0 )
		{
			int x = centerX - ( arrowBytes[12] + 1 >> 1 );
			int y = bottomY - ( arrowBytes[13] << 1 );
			
			GameCore.drawSprite( g, arrowImage, arrowBytes, 2, x, y, true );
		}
		
		// centred, lower
		if ( ( mask & 0x08 ) != 0 )
		{
			int x = centerX - ( arrowBytes[12] + 1 >> 1 );
			int y = bottomY - arrowBytes[13];
			
			GameCore.drawSprite( g, arrowImage, arrowBytes, 3, x, y, true );
		}
	}
	
	static private int textScrollOverride( int screen, int keys )
	{
		return 0;
	}
	
	public static void drawWrappedText( Graphics g, String text, int x, int y, int width, int height, boolean draw, int anchor, int centerY )
	{
		int topLine = wrappedTopLine;
		byte[] buf = toBytes( text );
		int bufLen = buf.length;
		int i = 0;
		int lineCount = 0;
		int lastLine = 0;
		// Lines before wrappedTopLine are measured but not drawn.
		boolean ok = topLine == 0;
		boolean flush = false;
		int lineY;
		
		if ( centerY == 0 )
		{
			lineY = y;
		}
		else
		{
			// lineY starts one line above centerY and rises half a line per measured line. Three
			// lines of height 10 under centerY 100 start at 90 - 15 = 75.
			lineY = centerY - lineHeights[0];
			
			// measure only, to find where the block has to start
			while ( i < bufLen )
			{
				int iBreak = 0;
				int j = 0;
				
				// measure the line
				while ( true )
				{
					// A line may break at a space, newline, hyphen or the last byte. iBreak is
					// that byte's index in byteBuffer, and the drawn length iBreak + 1 includes
					// it. byteBuffer must hold a whole line.
					if ( buf[i] == 0x20 || buf[i] == 0x0a || buf[i] == 0x2d || i == bufLen - 1 )
						iBreak = j;
					
					byteBuffer[j] = buf[i];
					
					i++;
					j++;
					
					int w = measureText( byteBuffer, 0, j );
					
					// A line that fits up to the last byte skips the step back, so the tail stays
					// on it.
					if ( w < width && i == bufLen - 1 )
						flush = true;
					
					if ( !( w < width && i < bufLen ) )
						break;
				}
				
				// move the start up
				lineY -= lineHeights[0] / 2;
				
				// step back through the end of last line if necessary
				if ( !flush && iBreak > 0 && j - iBreak > 0 )
				{
					i -= j - iBreak;
					
					if ( buf[i] == 0x20 )
						i++;
				}
			}
			
			i = 0;
			lineCount = 0;
			lastLine = 0;
			ok = topLine == 0;
			flush = false;
			// The height limit below counts from this new top.
			y = lineY;
		}
		
		// draw the text
		while ( i < bufLen )
		{
			int iBreak = 0;
			int j = 0;
			
			// measure the line
			while ( true )
			{
				if ( buf[i] == 0x20 || buf[i] == 0x0a || buf[i] == 0x2d || i == bufLen - 1 )
					iBreak = j;
				
				byteBuffer[j] = buf[i];
				
				i++;
				j++;
				
				int w = measureText( byteBuffer, 0, j );
				
				if ( w < width && i == bufLen - 1 )
					flush = true;
				
				if ( !( w < width && i < bufLen ) )
					break;
			}
			
			// draw if necessary
			if ( ok )
			{
				if ( anchor == ( Graphics.TOP | Graphics.LEFT ) )
					drawText( g, byteBuffer, 0, iBreak + 1, x, lineY, Graphics.TOP | Graphics.LEFT );
				else if ( anchor == ( Graphics.TOP | Graphics.RIGHT ) )
					drawText( g, byteBuffer, 0, iBreak + 1, x + width, lineY, Graphics.TOP | Graphics.RIGHT );
				else
					drawText( g, byteBuffer, 0, iBreak + 1, x + width / 2, lineY, Graphics.TOP | Graphics.HCENTER );
			}
			
			// step back through the end of last line if necessary
			if ( !flush && iBreak > 0 && j - iBreak > 0 )
			{
				// i now indexes the break byte; a space there is skipped. With no break found, the
				// line is cut where the width ran out, even inside a word.
				i -= j - iBreak;
				
				if ( buf[i] == 0x20 )
					i++;
			}
			
			// move to next line
			if ( ok )
			{
				lineY += lineHeights[0];
				
				// Drawing stops once the next line would reach y + height; lastLine counts the
				// line just drawn.
				if ( lineY + lineHeights[0] >= y + height )
				{
					ok = false;
					lastLine = lineCount + 1;
				}
			}
			
			lineCount++;
			
			// resume at the scroll position
			if ( lineCount == topLine )
				ok = true;
		}
		
		if ( lastLine == 0 )
			lastLine = lineCount;
		
		// Turns the totals into wrappedScrollPositions: 10 lines read with wrappedTopLine 2 and
		// drawing stopped at lastLine 6 give 10 + 1 - 4 = 7. Three lines that all fit with
		// wrappedTopLine 0 give 3 + 1 - 3 = 1: no scroll positions and contentOverflow 0.
		lineCount += 1 - ( lastLine - wrappedTopLine );
		wrappedScrollPositions = lineCount <= 1 ? 0 : lineCount;
		contentOverflow = lineCount <= 1 ? 0 : 1;
		
		// draw a box around the text block
		if ( draw )
		{
			// Leaves the clip at the full 128 by 128 area for the caller.
			g.setClip( 0, 0, 128, 128 );
			g.setColor( 0x0000 );
			// The box is painted over the text this pass just drew. The recursive call then
			// redraws the text 2 pixels in. Passing draw false stops further recursion, and that
			// call recomputes wrappedScrollPositions and contentOverflow.
			g.fillRoundRect( x - 2, y - 3, width + 4, lineY - y + 6 + lineHeights[0] / 2, 5, 5 );
			g.setColor( 0x1122 );
			g.fillRoundRect( x, y + 2 - 3, width, lineY - y - 4 + 6 + lineHeights[0] / 2, 5, 5 );
			drawWrappedText( g, text, x + 2, y + 2, width, height, false, anchor, 0 );
		}
	}
	
	static private void loadTeamList( byte[] teamFile, int slot )
	{
		switch ( slot )
		{
			// Must run before slots 0 to 2, which fill the three slots allocated here.
			case -1:
				teamNames = new String[3][];
				teamShortNames = new String[3][];
				break;
			
			case 0:
			case 1:
				if ( teamFile != null )
				{
					byte[] scratch = new byte[16];
					
					// Records are 360 bytes apart from offset 42, with a 16-byte name first and a
					// 3-byte code at offset 27.
					byte count = teamFile[17];
					int nameLength;
					
					teamNames[slot] = new String[count];
					teamShortNames[slot] = new String[count];
					
					// scan the header name for its terminator
					nameLength = 0;
					while ( nameLength < 16 && teamFile[nameLength + 1] != 0 )
					{
						nameLength++;
					}

					for ( int i = 0; i < count; i++ )
					{
						int recordOffset = 42 + i * 360;
						teamNames[slot][i] = readString( teamFile, recordOffset + 0, 16 );
						teamShortNames[slot][i] = readString( teamFile, recordOffset + 27, 3 );
					}
					
					scratch = null;
					System.gc();
					
					try
					{
						// Releases the previous image before decoding, so both are not held at
						// once.
						flagImages[slot] = null;
						System.gc();
						
						// the image follows the records, prefixed by its big-endian length
						int imageOffset = 24 + teamFile[19] * 6 + teamFile[17] * ( 30 + 22 * teamFile[18] );
						// Masking each byte with 0xff stops sign extension from corrupting the
						// length.
						int imageLength = ( teamFile[imageOffset] & 0xff ) << 24 | ( teamFile[imageOffset + 1] & 0xff ) << 16 | ( teamFile[imageOffset + 2] & 0xff ) << 8 | teamFile[imageOffset + 3] & 0xff;
						flagImages[slot] = Image.createImage( teamFile, imageOffset + 4, imageLength );
					}
					catch ( Exception ex )
					{
						// Any failure here leaves the image null, while the names and codes read
						// above stay.
						flagImages[slot] = null;
					}
				}
				else
				{
					// Only the names are cleared; codes and the image keep what an earlier load
					// set.
					teamNames[slot] = null;
				}
				break;
			
			case 2:
				teamNames[2] = new String[1];
				teamNames[2][0] = new String( "Go" );
				break;
		}
	}
	
	static private void startCupStage()
	{
		boolean userDrawn = false;
		switch ( gameMode )
		{
			case 3:
				// Three blocks of 32, one per round, indexed cell + 32 * round.
				for ( byte i = 0; i < 96; i++ )
				{
					groupGoals[i] = -1;
				}
				
				for ( byte i = 0; i < teamCount; i++ )
				{
					for ( byte j = 0; j < 6; j++ )
					{
						groupStats[i][j] = 0;
					}
				}
				
				groupRound = 0;
				break;
			
			case 5:
				int markCount = teamCount < 16 ? 16 : teamCount;
				
				for ( byte i = 0; i < markCount; i++ )
				{
					teamMarks[i] = -1;
				}
				
				// Seeds the 16 first-round slots two at a time, reading ranking backwards from
				// teamCount. With teamCount 16 the reads are entries 16, 13, 12, 9, 8, 5, 4, 1,
				// then 14, 15, 10, 11, 6, 7, 2, 3, each once. The largest offset is 15, so
				// teamCount must be at least 15.
				for ( byte i = 0; i < 16; i += 2 )
				{
					if ( i < 8 )
					{
						bracketTeams[i] = (byte)ranking[teamCount - i * 2];
						bracketGoals[i] = -1;
						
						bracketTeams[i + 1] = (byte)ranking[teamCount - ( i * 2 + 3 )];
						bracketGoals[i + 1] = -1;
					}
					else
					{
						bracketTeams[i] = (byte)ranking[teamCount - ( ( i - 8 ) * 2 + 2 )];
						bracketGoals[i] = -1;
						
						bracketTeams[i + 1] = (byte)ranking[teamCount - ( ( i - 8 ) * 2 + 1 )];
						bracketGoals[i + 1] = -1;
					}
					// note whether the user's team is among the first-round slots
					if ( bracketTeams[i] == GameScreen.userTeam || bracketTeams[i + 1] == GameScreen.userTeam )
					{
						userDrawn = true;
					}
				}
				
				if ( !userDrawn )
				{
					stageEndScreen = 17;
					knockoutRound = 4;
					groupRound = 0;
				}
				else
				{
					stageEndScreen = 9;
					knockoutRound = 0;
				}
				
				// clear the slots of the later rounds
				for ( byte i = 16; i < 32 + 4; i++ )
				{
					bracketTeams[i] = -1;
					bracketGoals[i] = -1;
				}
				break;
		}
		
		// Pairings are rebuilt from the cleared state before it is saved.
		buildFixtures();
		saveRecordStore();
	}
	
	// returns 1 when the user's team is no longer among the current round's slots
	static private int isUserEliminated()
	{
		int roundStart = 0;
		// Round r starts at the sum of 16 >> k for k below r: 0, 16, 24, 28, 30.
		for ( int i = 0; i < GameScreen.knockoutRound; i++ )
		{
			roundStart += 16 >> i;
		}
		
		// The scan covers the round's size plus 2, or plus 4 in round 3, and past round 3 three
		// slots from start + 2. knockoutRound 1 checks slots 16 to 25; knockoutRound 4 checks 32 to 34.
		int slotCount = (byte)( ( 16 >> GameScreen.knockoutRound ) + 2 );
		
		if ( GameScreen.knockoutRound == 3 )
		{
			slotCount += 2;
		}
		else if ( GameScreen.knockoutRound > 3 )
		{
			slotCount = 3;
			roundStart += 2;
		}
		
		for ( int i = 0; i < slotCount; i++ )
		{
			if ( GameScreen.bracketTeams[roundStart + i] == GameScreen.userTeam )
			{
				return 0;
			}
		}
		
		return 1;
	}
	
	static private int checkUserAdvances()
	{
		switch ( gameMode )
		{
			case 3:
				int rank = 1;
				sortRanking();
				// Finds the user team's rank in the sorted order; userTeam must appear there, or the
				// scan runs past ranking.
				while ( ranking[rank] != userTeam )
				{
					rank++;
				}
				
				if ( stageQualifiers[cupStage] > teamCount - rank )
				{
					return 1;
				}
				break;
			
			case 5:
				if ( knockoutRound == 5 )
				{
					// Only matchStats[0] above matchStats[1] ends the game; equal scores count for the
					// second.
					int winner = matchStats[0] > matchStats[1] ? 1 : 2;
					
					if ( winner == 1 )
					{
						return 1;
					}
				}
				break;
		}
		
		// -1 means no end; callers test for a value above 0.
		return -1;
	}
	
	static private void sortRanking()
	{
		short[][] stats = groupStats;
		int[] order = ranking;
		
		int[] keys = new int[teamCount + 1];
		
		for ( int i = 0; i < teamCount; i++ )
		{
			order[i + 1] = i & 0xff;
			keys[i + 1] = 0;
			
			for ( int j = 0; j < 3; j++ )
			{
				// An unplayed score is -1, so adding 1 makes it count 0: scores 2, -1, -1 sum to
				// 3.
				keys[i + 1] += groupGoals[i + j * 32] + 1;
			}
		}
		
		// Orders ranking[1..teamCount] first by goals summed over the rounds, then by column 4 points.
		// Index 0 lies inside the sorted range with key 0.
		GameCore.insertionSort( teamCount + 1, keys, order );
		
		for ( int i = 0; i < teamCount; i++ )
		{
			// order is already sorted by the first pass, so keys are looked up through it. Masking
			// keeps only the low 8 bits of the points.
			keys[i + 1] = stats[order[i + 1]][4] & 0xff;
		}
		
		GameCore.insertionSort( teamCount + 1, keys, order );
		
		stats = null;
		order = null;
		keys = null;
		System.gc();
	}
	
	static private void buildFixtures()
	{
		switch ( gameMode )
		{
			case 3:
				
				byte[] pair = new byte[2];
				
				for ( byte i = 0; i < 3; i++ )
				{
					for ( byte j = 0; j < teamCount; j++ )
					{
						teamMarks[j] = -1;
					}
					
					// Each pairing takes two positions. Round 0 pairs (0,1),(2,3); round 1 pairs
					// (0,2),(3,1); round 2 pairs (3,0),(1,2). So over three rounds each position
					// in a block of four meets the other three once. Positions stay below
					// teamCount only when it is a multiple of 4.
					for ( byte j = 0; j < teamCount >> 1; j++ )
					{
						switch ( i )
						{
							case 0:	// neighbours
								pair[0] = (byte)( j * 2 );
								pair[1] = (byte)( j * 2 + 1 );
								break;
							
							case 1:
								if ( ( j & 1 ) == 0 )
								{
									pair[0] = (byte)( j * 2 );
									pair[1] = (byte)( j * 2 + 2 );
								}
								else
								{
									pair[0] = (byte)( j * 2 + 1 );
									pair[1] = (byte)( j * 2 - 1 );
								}
								break;
							
							case 2:
								if ( ( j & 1 ) == 0 )
								{
									pair[0] = (byte)( j * 2 + 3 );
									pair[1] = (byte)( j * 2 );
								}
								else
								{
									pair[0] = (byte)( j * 2 - 1 );
									pair[1] = (byte)( j * 2 );
								}
								break;
						}
						
						groupFixtures[i][j * 2] = groupDraw[pair[0]];
						groupFixtures[i][j * 2 + 1] = groupDraw[pair[1]];
					}
				}
				
				sortRanking();
				break;
			
			case 5:
				
				byte roundStart = 0;
				byte n;
				
				for ( n = 0; n < knockoutRound; n++ )
				{
					roundStart += 16 >> n;
				}
				
				// past round 3 the count keeps the loop's final value
				if ( knockoutRound == 3 )
				{
					n = (byte)( ( 16 >> knockoutRound ) + 2 );
				}
				else if ( knockoutRound <= 3 )
				{
					n = (byte)( 16 >> knockoutRound );
				}
				
				inThirdPlaceMatch = false;
				
				for ( byte i = 0; i < n; i++ )
				{
					roundTeams[i] = bracketTeams[roundStart + i];
					
					if ( roundTeams[i] == GameScreen.userTeam )
					{
						if ( knockoutRound == 3 && i > 1 )
							inThirdPlaceMatch = true;
						
						// pick the venue of the user's fixture
						if ( knockoutRound <= 3 )
							GameCore.venue = fixtureVenues[48 + ( ( roundStart >> 1 ) + ( i >> 1 ) )];
					}
				}
				break;
		}
	}
	
	// Records the outcome of one pairing in the tallies of both sides.
	public static void updateGroupStats( byte outcome, byte firstTeam, byte secondTeam )
	{
		// Points in column 4 are 1 per draw, 3 per win and 0 per loss. An outcome outside 0 to 2
		// only counts the pairing in column 0.
		switch ( outcome )
		{
			// outcome 0: both sides take column 2 and one point
			case 0:
				
				groupStats[firstTeam][2]++;
				groupStats[firstTeam][4]++;
				
				groupStats[secondTeam][2]++;
				groupStats[secondTeam][4]++;
				
				break;
			
			// outcome 1: the first side takes column 1 and three points, the second column 3
			case 1:
				
				groupStats[firstTeam][1]++;
				groupStats[firstTeam][4] += 3;
				
				groupStats[secondTeam][3]++;
				groupStats[secondTeam][4] += 0;
				
				break;
			
			// outcome 2: the reverse of outcome 1
			case 2:
				
				groupStats[firstTeam][3]++;
				groupStats[firstTeam][4] += 0;
				
				groupStats[secondTeam][1]++;
				groupStats[secondTeam][4] += 3;
				
				break;
		}
		
		// column 0 counts the pairings played
		groupStats[firstTeam][0]++;
		groupStats[secondTeam][0]++;
	}
	
	public static int playRound()
	{
		switch ( gameMode )
		{
			case 3:
				int matchCount = teamCount / 2;
				for ( int i = 0; i < matchCount; i++ )
				{
					byte firstTeam = groupFixtures[groupRound][i << 1];
					byte secondTeam = groupFixtures[groupRound][( i << 1 ) + 1];
					byte outcome = decideOutcome( firstTeam, secondTeam );
					
					updateGroupStats( outcome, firstTeam, secondTeam );
					
					// the fixture involves the user's team: take the match score
					if ( firstTeam == GameScreen.userTeam || secondTeam == GameScreen.userTeam )
					{
						// The first slot always takes matchScore[0], whichever side the user's team
						// is on.
						groupGoals[firstTeam + 32 * groupRound] = GameCore.matchScore[0];
						groupGoals[secondTeam + 32 * groupRound] = GameCore.matchScore[1];
					}
					else if ( outcome == 0 )
					{
						groupGoals[firstTeam + 32 * groupRound] = (byte)( ( GameCore.nextRandom() & 0xff ) % 5 + 1 );
						groupGoals[secondTeam + 32 * groupRound] = groupGoals[firstTeam + 32 * groupRound];
					}
					else if ( outcome == 1 )
					{
						// The winner scores 1 to 5. The loser gets the winner's score minus 0 to
						// winner-1, lowered by one if equal, so it ends strictly below: winner 3
						// with a draw of 0 gives 3, then 2. The winner is at least 1, so the
						// modulo never divides by zero.
						groupGoals[firstTeam + 32 * groupRound] = (byte)( ( GameCore.nextRandom() & 0xff ) % 5 + 1 );
						groupGoals[secondTeam + 32 * groupRound] = (byte)( groupGoals[firstTeam + 32 * groupRound] - ( GameCore.nextRandom() & 0xff ) % groupGoals[firstTeam + 32 * groupRound] );
						
						if ( groupGoals[secondTeam + 32 * groupRound] == groupGoals[firstTeam + 32 * groupRound] )
							groupGoals[secondTeam + 32 * groupRound]--;
					}
					else
					{
						groupGoals[secondTeam + 32 * groupRound] = (byte)( ( GameCore.nextRandom() & 0xff ) % 5 + 1 );
						groupGoals[firstTeam + 32 * groupRound] = (byte)( groupGoals[secondTeam + 32 * groupRound] - ( GameCore.nextRandom() & 0xff ) % groupGoals[secondTeam + 32 * groupRound] );
						
						if ( groupGoals[firstTeam + 32 * groupRound] == groupGoals[secondTeam + 32 * groupRound] )
							groupGoals[firstTeam + 32 * groupRound]--;
					}
				}
				
				sortRanking();
				
				// all rounds played?
				if ( ++groupRound >= groupRoundCount )
				{
					if ( checkUserAdvances() > 0 )
					{
						stageEndScreen = 15;
					}
					else
					{
						stageEndScreen = 17;
					}
					
					nextScreen = 18;
					
					groupStageDone = true;
					
					return 1;
				}
				break;
			
			case 5:
				int nextRoundStart = 0;
				int roundStart = 0;
				
				// roundStart ends at the current round's start and nextRoundStart at the next
				// round's: knockoutRound 1 gives 16 and 24.
				for ( int i = 0; i < knockoutRound + 1; i++ )
				{
					nextRoundStart += 16 >> i;
					if ( i < knockoutRound )
						roundStart += 16 >> i;
				}
				
				// number of entries in this round
				int slotCount = 16 >> knockoutRound;
				if ( knockoutRound == 3 )
					slotCount += 2;
				
				for ( int i = 0; i < slotCount; i += 2 )
				{
					byte outcome = decideOutcome( roundTeams[i], roundTeams[i + 1] );
					
					// the fixture involves the user's team: take the match score
					if ( roundTeams[i] == GameScreen.userTeam || roundTeams[i + 1] == GameScreen.userTeam )
					{
						bracketGoals[roundStart + i] = GameCore.matchScore[0];
						bracketGoals[roundStart + i + 1] = GameCore.matchScore[1];
					}
					// the first entry won
					else if ( outcome == 0 || outcome == 1 )
					{
						bracketGoals[roundStart + i] = (byte)( ( GameCore.nextRandom() & 0xff ) % 5 + 1 );
						bracketGoals[roundStart + i + 1] = (byte)( bracketGoals[roundStart + i] - ( ( GameCore.nextRandom() & 0xff ) % bracketGoals[roundStart + i] ) );
						
						if ( bracketGoals[roundStart + i + 1] == bracketGoals[roundStart + i] )
							bracketGoals[roundStart + i + 1]--;
					}
					// otherwise the second entry won
					else
					{
						bracketGoals[roundStart + i + 1] = (byte)( ( GameCore.nextRandom() & 0xff ) % 5 + 1 );
						bracketGoals[roundStart + i] = (byte)( bracketGoals[roundStart + i + 1] - ( ( GameCore.nextRandom() & 0xff ) % bracketGoals[roundStart + i + 1] ) );
						
						if ( bracketGoals[roundStart + i] == bracketGoals[roundStart + i + 1] )
							bracketGoals[roundStart + i]--;
					}
					
					// move the winner on to the next round's slots
					if ( knockoutRound < 2 )
					{
						bracketTeams[nextRoundStart + ( i >> 1 )] = ( outcome == 0 || outcome == 1 ) ? roundTeams[i] : roundTeams[i + 1];
					}
					// round 2 also keeps the loser two slots further on
					else if ( knockoutRound == 2 )
					{
						// In round 2 (nextRoundStart 28) winners go to 28 and 29, losers to 30 and
						// 31.
						bracketTeams[nextRoundStart + ( i >> 1 )] = ( outcome == 0 || outcome == 1 ) ? roundTeams[i] : roundTeams[i + 1];
						bracketTeams[nextRoundStart + ( i >> 1 ) + 2] = ( outcome == 0 || outcome == 1 ) ? roundTeams[i + 1] : roundTeams[i];
					}
					// later rounds keep winner and loser side by side
					else
					{
						// In round 3 (nextRoundStart 30) the two pairings fill 32, 33 and 34, 35.
						bracketTeams[nextRoundStart + i + 2] = ( outcome == 0 || outcome == 1 ) ? roundTeams[i] : roundTeams[i + 1];
						bracketTeams[nextRoundStart + i + 3] = ( outcome == 0 || outcome == 1 ) ? roundTeams[i + 1] : roundTeams[i];
					}
				}
				
				knockoutRound++;
				
				// has the cup been won?
				if ( checkUserAdvances() > 0 )
				{
					groupRound = 0;
					knockoutRound = 0;
					nextScreen = 15;
					
					backScreen = 0;
					
					return 1;
				}
				
				// has the user's team been knocked out?
				if ( isUserEliminated() > 0 )
				{
					// knockoutRound was already advanced, so this records the round just played.
					stageEndScreen = (byte)( knockoutRound - 1 );
					knockoutRound = 0;
					nextScreen = 17;
					
					backScreen = 0;
					
					return 1;
				}
				
				buildFixtures();
				break;
				
		}
		
		return 0;
	}
	
	static private byte decideOutcome( byte firstTeam, byte secondTeam )
	{
		byte outcome = -1;
		
		switch ( gameMode )
		{
			case 3:
				
				if ( firstTeam != GameScreen.userTeam && secondTeam != GameScreen.userTeam )
				{
					// the user's team is not involved: pick a random outcome
					outcome = (byte)( ( ( GameCore.nextRandom() & 0xff ) % 3 ) );
				}
				else if ( GameCore.matchScore[0] == GameCore.matchScore[1] )
				{
					outcome = 0;
				}
				else
				{
					outcome = ( GameCore.matchScore[0] > GameCore.matchScore[1] ) ? (byte)1 : (byte)2;
				}
				break;
			
			case 5:
				
				// A slot at or above teamCount is empty, so the other side advances unplayed. Mode
				// 5 never yields 0; other modes return -1.
				if ( firstTeam >= teamCount )
				{
					// the first slot is empty
					outcome = 2;
				}
				else if ( secondTeam >= teamCount )
				{
					// the second slot is empty
					outcome = 1;
				}
				else if ( firstTeam != GameScreen.userTeam && secondTeam != GameScreen.userTeam )
				{
					outcome = (byte)( simulateMatch( firstTeam, secondTeam ) == firstTeam ? 1 : 2 );
				}
				else
				
				{
					outcome = ( GameCore.matchScore[0] > GameCore.matchScore[1] ) ? (byte)1 : (byte)2;
				}
				break;
		}
		return outcome;
	}
	
	static private int simulateMatch( int firstTeam, int secondTeam )
	{
		final int RATING_COUNT = 5;
		
		int[] goals = new int[2];
		int[][] ratings = new int[2][RATING_COUNT];
		
		int stageCount = teamData[19];
		
		goals[0] = 0;
		goals[1] = 0;
		
		// Records follow 24 + 6 * teamData[19] header bytes, 360 bytes each, with five signed
		// attributes 22 bytes in.
		int firstRecord  = 24 + ( stageCount * 6 );
		int firstOffset = firstRecord + firstTeam * 360 + 22;
		int secondOffset = firstRecord + secondTeam * 360 + 22;
		
		// read the attributes of both sides
		for ( int i = 0; i < RATING_COUNT; i++ )
		{
			ratings[0][i] = teamData[firstOffset + i];
			ratings[1][i] = teamData[secondOffset + i];
		}
		
		// a duel lasts between seven and 14 exchanges
		int exchangeCount = 7 + ( GameCore.nextRandom() & 7 );
		
		// each side opens once; the attacker switches as the exchanges go
		for ( int opener = 0; opener < 2; opener++ )
		{
			int attacker = opener;
			int zone = 2; // start in the middle field
			
			for ( int j = 0; j < exchangeCount; j++ )
			{
				// The attacker adds 2 to 9 and the defender 0 to 7. The defender reads the
				// mirrored field, so an attacker at field 1 meets attribute 3.
				int attack = ratings[attacker][zone] + ( GameCore.nextRandom() >> 7 & 7 ) + 2;
				
				int defence = ratings[attacker ^ 1][4 - zone] + ( GameCore.nextRandom() & 7 );
				
				if ( attack >= defence )
				{
					zone++;
					
					if ( zone == 5 )
					{
						// At field 5, a draw above 64 out of 0 to 255 scores. Otherwise play
						// resumes from field 1, and either way the attack changes side.
						if ( ( GameCore.nextRandom() >> 9 & 0xff ) > 64 )
						{
							// score a point and restart from the middle
							goals[attacker]++;
							zone = 2;
						}
						else
						{
							zone = 1;
						}
						
						attacker ^= 1;
					}
				}
				else
				{
					attacker ^= 1;
					// The other side attacks from the mirrored field, never below 1: losing at
					// field 4 gives 0, raised to 1.
					zone = 4 - zone;
					if ( zone <= 0 )
					{
						zone = 1;
					}
				}
			}
		}
		
		// a tie? pick a random victor...
		if ( goals[0] == goals[1] )
		{
			if ( goals[0] + ( GameCore.nextRandom() >> 7 & 7 ) > goals[1] + ( GameCore.nextRandom() & 7 ) )
			{
				goals[0]++;
			}
			else
			{
				goals[1]++;
			}
		}
		
		ratings = null;
		System.gc();

		return goals[0] > goals[1] ? firstTeam : secondTeam;
	}

	/**
	 * Draws the group-stage page for groupIndex, starting at round firstRoundShown, which acts as a
	 * scroll offset. It sets flag 8 when content runs past the bottom edge and flag 4 when
	 * firstRoundShown is above 0, then passes both to drawScrollArrows.
	 */
	private static void drawGroupResults(Graphics g) {
		resourceStage = 0;
		int rowY = 7;
		resourceStage = 1;
		g.setClip(0, 0, 128, 128);
		g.drawImage(icons[0], 127, 1, Graphics.RIGHT | Graphics.TOP);
		g.setColor(0);
		g.fillRoundRect(-10, rowY, 109, 18, 5, 5);
		resourceStage = 1;
		drawIndexedText(g, 126, 5, rowY, Graphics.TOP | Graphics.LEFT);

		// Group name
		int groupNameY = rowY + lineHeights[0] * 2;
		g.setClip(0, 0, 128, 128);
		int bgWidth = measureStored(fonts[0], getListItemOffset(
				3, groupIndex)) + fonts[0].stringWidth("xx");
		g.setColor(0);
		g.fillRoundRect(-10, groupNameY, bgWidth + 4 + 10, 14, 5, 5);
		drawStoredText(g, getListItemOffset(3, groupIndex), 5,
				groupNameY, Graphics.TOP | Graphics.LEFT);

		// Matches and scores
		rowY = groupNameY + (16 + lineHeights[0] / 2);
		// Each groupFixtures row holds 4 entries per groupIndex, so its 32 bytes cover groupIndex 0
		// to 7.
		int groupOffset = groupIndex * 4;

		for (int round = firstRoundShown, bottom = 0; round < 3; round++) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.fillRect(0, rowY, 128, lineHeights[0] + 2);
			g.setColor(0x1122);
			g.fillRect(0, rowY + 1, 128, lineHeights[0]);
			resourceStage = 0;
			drawStoredText(g, getListItemOffset(23, round),
					5, rowY - (lineHeights[0] >> 2), Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 128, 128);

			rowY += lineHeights[0] + 4;
			// Overflow is flagged when four more rows would not fit, but drawing only stops when
			// two would not fit.
			bottom = rowY + (lineHeights[0] + 2) * 4;

			if (bottom > (128 - lineHeights[0]))
				resultsOverflow = true;
			bottom = rowY + (lineHeights[0] + 2) * 2;

			if (bottom > (128 - lineHeights[0])) {
				resultsOverflow = true;
				break;
			}
			for (int k = 0; k < 4; k++) {
				g.setColor(0);
				g.fillRect(0, rowY, 128, lineHeights[0] + 2);
				g.setColor(0x112233);
				g.fillRect(0, rowY + 1, 128, lineHeights[0]);
				resourceStage = (groupFixtures[round][(groupOffset + k)] == userTeam) ? 1
						: 2;
				byte[] codeText = toBytes(teamShortNames[teamSet][(groupFixtures[round][(groupOffset + k)])]);
				drawText(g, codeText, 0, codeText.length, 16, rowY
						- lineHeights[0] / 4, Graphics.TOP | Graphics.LEFT);
				byte[] scoreBytes;
				// -1 marks an entry without a value, which is shown as "---".
				if (groupGoals[groupFixtures[round][groupOffset + k] + (round << 5)] != -1)
					scoreBytes = toBytes(""
							+ groupGoals[groupFixtures[round][(groupOffset + k)] + (round << 5)]);
				else
					scoreBytes = toBytes("---");
				drawText(g, scoreBytes, 0, scoreBytes.length, 112, rowY
						- lineHeights[0] / 4, Graphics.TOP | Graphics.RIGHT);
				g.setClip(0, 0, 128, 128);
				// Rows come in pairs: the gap is 4 pixels after every odd row and 1 pixel
				// otherwise.
				if ((k & 1) != 0)
					rowY += lineHeights[0] + 4;
				else
					rowY += lineHeights[0] + 1;
				bottom = rowY + (lineHeights[0] + 1);
				if (bottom > (128 - lineHeights[0])) {
					resultsOverflow = true;
					break;
				}
			}
			bottom = rowY + (lineHeights[0] + 4);
			if (bottom > (128 - lineHeights[0])) {
				resultsOverflow = true;
				break;
			}
			// This is reached only when the whole group fitted. A later group that does not fit
			// sets overflow again.
			resultsOverflow = false;
		}

		// -9 is ~8 and -5 is ~4, so these lines clear just that one bit.
		if (resultsOverflow)
			scrollArrows |= 8;
		else
			scrollArrows &= -9;
		if (firstRoundShown > 0)
			scrollArrows |= 4;
		else
			scrollArrows &= -5;

		drawScrollArrows(g, scrollArrows);
	}

	/**
	 * Lists, walking ranking in reverse, only entries equal to one of the four groupDraw
	 * values for groupIndex. Rows are (lineHeights[2] >> 1) + 1 pixels tall, and the table moves
	 * up one row for each scrollLines.
	 */
	private static void drawRankingTable(Graphics g, int left, int top) {
		int subOffset = 0;

		// marginX is 120/256 of the x passed in, so an x of 128 gives 60.
		int marginX = (left * 120) >> 8, tableTop = 41,
				scrolledTop = tableTop - (scrollLines)
						* ((lineHeights[2] >> 1) + 1);
		if (scrollLines == 0)
			scrolledTop = tableTop;

		int rowBase = scrolledTop + (lineHeights[0] << 1);
		// rankingColumns has seven non-'x' runs, which matches the seven columns drawn in each row and
		// in the header.
		setColumnOffsets(fonts[0], rankingColumns);

		int rank = 0, rowY = 0;
		for (int t = 0; t < teamCount; t++) {
			int inGroup = 0;
			for (int u = 0; u < 4; u++) {
				// As t runs from 0 to teamCount - 1, this reads ranking[teamCount] down to
				// ranking[1].
				if ((ranking[teamCount + 1 - (t + 1)] == groupDraw[(groupIndex * 4)
						+ u])) {
					inGroup = 1;
				}
			}
			if (inGroup == 0) {
				continue;
			}

			g.setClip(0, 12, 128, 124);

			rowY = rowBase + ((lineHeights[2] >> 1) + 1) * rank;

			// Rows outside the visible area are skipped but still take their rank
			if (rowY < 0 || (rowY + ((lineHeights[2] >> 1) + 1)) > 128) {
				rank++;
				continue;
			}

			g.setColor(0);
			g.fillRect(0,
					rowBase + ((lineHeights[2] >> 1) + 1) * (rank + 1),
					128, (lineHeights[2] >> 1) + 2);

			if ((rank & 1) == 0) {
				g.setColor(0x112233);
			} else {
				g.setColor(0x223344);
			}

			g.fillRect(0,
					rowBase + ((lineHeights[2] >> 1) + 1) * (rank + 1) + 1,
					128, (lineHeights[2] >> 1));

			if (ranking[teamCount + 1 - (t + 1)] == userTeam) {
				resourceStage = 1;
			} else {
				resourceStage = 2;
			}
			int textOffsetY = 1;
			// Columns that would start past x = 128 are not drawn. Column 0 is the rank, column 1
			// the team name, and columns 2 to 6 are groupStats entries 0 to 4.
			for (int j = 0; j < 7
					&& marginX + subOffset + columnOffsets[j] <= 128; j++) {
				byte[] text;
				if (j == 0) {
					text = toBytes(new String("" + (rank + 1)));
				} else if (j == 1) {
					text = toBytes(teamNames[teamSet][ranking[teamCount + 1 - (t + 1)]]);
				} else {
					text = toBytes(new String(""
							+ groupStats[ranking[teamCount + 1 - (t + 1)]][j - 2]));
				}
				drawText(g, text, 0, text.length, marginX + subOffset + columnOffsets[j], rowBase
						+ ((lineHeights[2] >> 1) + 1) * (rank + 1) - 3
						+ textOffsetY, Graphics.TOP | Graphics.LEFT);
			}

			rank++;

		}
		// Column headers
		resourceStage = 0;
		// Headers and titles are drawn after the rows so they paint over rows scrolled beneath
		// them.
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, rowBase + ((lineHeights[2] >> 1) + 1) * (-1),
				128, 8 + 8);
		g.setColor(0x1122);
		g.fillRect(0, rowBase + ((lineHeights[2] >> 1) + 1) * (-1) + 2,
				128, 8 + 4);
		for (int u = 0; u < 7; u++) {
			drawStoredText(g, getListItemOffset(
					6, u), marginX + subOffset + columnOffsets[u],
					rowBase + ((lineHeights[2] >> 1) + 1) * (-1) + 1,
					Graphics.TOP | Graphics.LEFT);
		}
		resourceStage = 1;
		g.setClip(0, 0, 128, 128);
		g.drawImage(icons[0], 127, 1, Graphics.RIGHT
				| Graphics.TOP);
		g.setColor(0);
		g.fillRoundRect(-10, 7, 109, 18, 5, 5);
		resourceStage = 1;
		drawStoredText(g, getListItemOffset(
				9, 1), 5, 7,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 128, 128);
		int groupNameWidth = measureStored(fonts[0], getListItemOffset(
				3, groupIndex))
				+ fonts[0].stringWidth("xx");
		g.setColor(0);
		g.fillRoundRect(-10, 33, groupNameWidth + 4 + 10, 14, 5, 5);
		drawStoredText(g, getListItemOffset(
				3, groupIndex), 5, 33,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the knockout round chosen by bracketPage (0 to 4). Rows read bracketTeams and bracketGoals at
	 * roundStart + t + bracketScroll * 2, so bracketScroll scrolls by pairs of rows.
	 */
	private static void drawKnockoutBracket(Graphics g, int left, int top) {
		int gapCount = 0, subOffset = 0, rowY = 0;
		int marginX = (left * 120) >> 8;
		// This is the top of the first row. For lineHeights[0] = 12 it is 63 - (12 + 6 + 4) = 41.
		int firstRowY = (63 - (lineHeights[0] + (lineHeights[0] / 2) + ((lineHeights[0]) / 3)));

		int roundStart = 0,  rowCount = 0;
		// roundStart is where the round starts in bracketTeams: 0, 16, 24 and 28 for pages 0 to 3, and
		// 32 for page 4 after the extra 2. Page 3 shows 4 rows and page 4 shows 3, so the slots
		// total 16 + 8 + 4 + 4 + 3 = 35, the length saved for bracketTeams and bracketGoals.
		for (int t = 0; t < bracketPage; t++) {
			roundStart += 16 >> t;
		}
		rowCount = 16 >> bracketPage;
		if (bracketPage == 3) {
			gapCount += 1;
			rowCount = 4;
		}
		if (bracketPage == 4) {
			roundStart += 2;
			rowCount = 3;
		}

		// bracketColumns has two non-'x' runs, one for each drawn column.
		setColumnOffsets(fonts[0], bracketColumns);
		for (int t = 0; t < rowCount; t++) {
			g.setClip(0, 12, 128, 124);
			rowY = firstRowY + ((lineHeights[2] >> 1) + 1) * t + 4
					* gapCount;
			// Rows outside the visible area are skipped
			if (rowY < 0
					|| (rowY + ((lineHeights[2] >> 1) + 1)) > (128 - (lineHeights[0]))) {
				continue;
			}

			g.setColor(0);

			if (bracketPage < 3) {
				if ((t + (bracketScroll << 1)) < (16 >> bracketPage)
						|| ((bracketPage == 3) && (t + (bracketScroll << 1)) < ((16 >> bracketPage) + 2))) {
					g.fillRect(0, firstRowY + ((lineHeights[2] >> 1) + 1) * t + 4
							* gapCount - 1, 128, (lineHeights[2] >> 1) + 1
							+ 2);
				}
				if (((t & 1) == 0)) {
					g.setColor(0x112233);
				} else {
					g.setColor(0x223344);
				}
				if (((t + (bracketScroll << 1)) < (16 >> bracketPage))
						|| ((bracketPage == 3) && (t + (bracketScroll << 1)) < ((16 >> bracketPage) + 2))) {
					g.fillRect(0, firstRowY + ((lineHeights[2] >> 1) + 1) * t + 4
							* gapCount, 128, (lineHeights[2] >> 1) + 1);
				}
			} else {
				if (bracketPage != 4) {

					if (((t + (bracketScroll << 1)) < (16 >> bracketPage))
							|| ((bracketPage == 3) && (t + (bracketScroll << 1)) < ((16 >> bracketPage) + 2))) {
						g.fillRect(0, firstRowY + ((lineHeights[2] >> 1) + 1) * t
								+ (3 << 2) *  gapCount - 1, 128,
								(lineHeights[2] >> 1) + 1 + 2);
					}
					if (((t & 1) == 0)) {
						g.setColor(0x112233);
					} else {
						g.setColor(0x223344);
					}
					if (((t + (bracketScroll << 1)) < (16 >> bracketPage))
							|| ((bracketPage == 3) && (t + (bracketScroll << 1)) < ((16 >> bracketPage) + 2))) {
						g.fillRect(0, firstRowY + ((lineHeights[2] >> 1) + 1) * t
								+ (3 << 2) * gapCount, 128,
								(lineHeights[2] >> 1) + 1);
					}
					if ((t & 1) == 0) {
						g.setColor(0);
						g.fillRoundRect(-10, firstRowY
								+ ((lineHeights[2] >> 1) + 1) * t + (3 << 2)
								* gapCount - ((lineHeights[2] >> 1) + 1),
								72 + 2, (lineHeights[2] >> 1) + 1, 5, 5);
					}
				} else {

					// This shift applies only to page 4 drawing and must be undone at the end of
					// this branch.
					g.translate(0, (lineHeights[0] >> 2));
					g.setColor(0);
					g.fillRoundRect(
							0 - 10,
							42 + ((lineHeights[0] + 4) + 1) * ((t << 1))
									- ((lineHeights[0] + 4) + 1),
							100 + 100 + 0 + 2, (lineHeights[2] >> 1) + 1
									+ 2, 5, 5);
					g.fillRect(
							0,
							42 + ((lineHeights[0] + 4) + 1)
									* ((t << 1)),
							128,
							(lineHeights[2] >> 1) + 1 + 2);
					if ((t) == 0) {
						g.setColor(0x223344);
					} else {
						g.setColor(0x112233);
					}
					g.fillRect(
							0,
							42 + ((lineHeights[0] + 4) + 1) * ((t << 1))
									+ 1,
							128,
							(lineHeights[2] >> 1) + 1);
					g.translate(0, -(lineHeights[0] >> 2));
				}
			}

			if (bracketTeams[(roundStart + t + (bracketScroll << 1))] == userTeam) {
				resourceStage = 1;
			} else {
				resourceStage = 2;
			}
			int textOffsetY = 0;
			for (int j = 0; j < (2 - 0)
					&& marginX + subOffset + columnOffsets[j] <= 128; j++) {
				byte[] text;
				if (j == (0)) {
					// -1 marks an empty slot, which is shown as " --- ".
					if (bracketTeams[(roundStart + t + (bracketScroll << 1))] != (-1)) {
						text = toBytes((teamNames[teamSet][bracketTeams[(roundStart + t + (bracketScroll << 1))]]));
					} else {
						text = toBytes(new String(" --- "));
					}
				} else {
					if (bracketGoals[roundStart + t + (bracketScroll << 1)] != (-1)) {
						text = toBytes(new String(""
								+ (bracketGoals[(roundStart + t + (bracketScroll << 1))])));
					} else {
						// On page 4 an empty score is left blank instead of showing " --- ".
						if (bracketPage != 4) {
							text = toBytes(new String(" --- "));
						} else {
							text = toBytes(new String(" "));
						}
					}
				}

				if (bracketPage < 3) {
					if (((t + (bracketScroll << 1)) < (16 >> bracketPage))
							|| ((bracketPage == 3) && (t + (bracketScroll << 1)) < ((16 >> bracketPage) + 2))) {
						if (j == (0)) {
							drawText(g, text,0,text.length, marginX + subOffset
									+ columnOffsets[j], firstRowY
									+ ((lineHeights[2] >> 1) + 1) * t + 4
									* gapCount - 3 + textOffsetY, Graphics.TOP | Graphics.LEFT);
						} else {
							drawText(g, text,0,text.length, 123,
									firstRowY + ((lineHeights[2] >> 1) + 1) * t + 4
											* gapCount - 3 + textOffsetY,
									Graphics.TOP | Graphics.RIGHT);
						}
					}
				} else {
					if (bracketPage != 4) {
						if (((t + (bracketScroll << 1)) < (16 >> bracketPage))
								|| ((bracketPage == 3) && (t + (bracketScroll << 1)) < ((16 >> bracketPage) + 2))) {
							if (j == (0)) {
								drawText(g, text,0,text.length, marginX + subOffset
										+ columnOffsets[j], firstRowY
										+ ((lineHeights[2] >> 1) + 1) * t
										+ (3 << 2) * gapCount - 3 + textOffsetY,
										Graphics.TOP | Graphics.LEFT);
							} else {
								drawText(g, text,0,text.length, 123,
										firstRowY + ((lineHeights[2] >> 1) + 1) * t
												+ (3 << 2) * gapCount - 3 + textOffsetY,
										Graphics.TOP | Graphics.RIGHT);
							}
						}
					} else {
						drawText(g, text,0,text.length, (6 - 1), 42 + ((lineHeights[0] + 4 + 1) * ((t << 1))),
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}// for j

			if (bracketPage == (3)) {

				resourceStage = 2;

				if (t == (0)) {
					drawStoredText(g, getListItemOffset(20,
							6), (6 - 1), firstRowY + (((lineHeights[2] >> 1) + 1))
							* t + (3 << 2) * gapCount - 3 + textOffsetY
							- ((lineHeights[2] >> 1) + 1),
							Graphics.TOP | Graphics.LEFT);
				} else if (t == (2)) {
					drawStoredText(g, getListItemOffset(20,
							7), (6 - 1), firstRowY + ((lineHeights[2] >> 1) + 1) * t
							+ (3 << 2) * gapCount - 3 + textOffsetY
							- ((lineHeights[2] >> 1) + 1),
							Graphics.TOP | Graphics.LEFT);
				}
			}
			else if (bracketPage == (4)) {
				resourceStage = 0;
				drawStoredText(g, getListItemOffset(4,
						t), 6 - 1, 42 + ((lineHeights[0] + 4 + 1))
						* ((t << 1)) - ((lineHeights[0] + 4 + 1)),
						Graphics.TOP | Graphics.LEFT);
			}
			// gapCount adds a gap after each pair of rows: 4 pixels on pages 0 to 2 and 12 pixels
			// on page 3.
			if (((t & 1) != 0) || (bracketPage == (4))) {
				gapCount++;
			}
		}// for t

		// Title bar
		resourceStage = 0;
		g.setClip(0, 0, 128, 128);
		g.drawImage(icons[0], 126, 2, Graphics.RIGHT | Graphics.TOP);
		g.setColor(0);
		g.fillRoundRect(-10, 4,
				(109) + 0, 11 + 1, 5, 5);

		resourceStage = 1;
		if (bracketPage != (4)) {
			drawIndexedText(g, 59, (6 - 1), 4, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 128, 128);
			int titleWidth = measureStored(fonts[0], getListItemOffset(
					20, bracketPage)) + fonts[0].stringWidth("xx");
			g.setColor(0);
			g.fillRoundRect(-10, 20,
					titleWidth + 4 + 10, 11 + 1, 5, 5);
			drawStoredText(g, getListItemOffset(20, bracketPage),
					6 - 1, 20, Graphics.TOP | Graphics.LEFT);

			// Column headers
			resourceStage = 0;
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.fillRect(0, 34, 128, 10 + 4);
			g.setColor(0x1122);
			g.fillRect(0, 35, 128, 10 + 2);
			drawStoredText(g, getListItemOffset(5, 0),
					marginX + subOffset + columnOffsets[0], 33,
					Graphics.TOP | Graphics.LEFT);
			drawStoredText(g, getListItemOffset(5, 1), 123,
					33, Graphics.TOP | Graphics.RIGHT);
		} else {

			drawStoredText(g, getListItemOffset(20,
					bracketPage), 6 - 1, 4,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	// Column positions are the text widths up to the first character of each non-'x' run
	private static void setColumnOffsets(Font font, String text) {
		// For example, "x0xx0" gives two offsets: the widths of the first 1 and the first 4
		// characters. columnOffsets needs one slot for each run.
		int columnCount = 0;
		boolean inGap = false;
		for (int pos = 0; pos < text.length(); pos++) {
			// A run of several non-'x' characters counts as a single column.
			if (text.charAt(pos) != 'x') {
				if (!inGap) {
					columnOffsets[columnCount++] = measureText(
							text.getBytes(), 0, pos);
					inGap = true;
				}
			} else {
				inGap = false;
			}
		}
	}

	/**
	 * Reads the single record written by saveRecordStore, so the field order and widths here must
	 * match it byte for byte. The fields fill 1107 of the 1524 bytes. Returns 1 whenever the store
	 * could be opened, even if reading stopped partway on an exception, and 0 when it could not be
	 * opened.
	 */
	private static int loadRecordStore() {
		RecordStore rs = null;
		try {
			byte[] record = new byte[1524];
			rs = RecordStore.openRecordStore("FIFAWC06Str", false);
			int pos = 0, id = rs.enumerateRecords(null, null, false)
					.nextRecordId();
			rs.getRecord(id, record, 0);

			soundSetting = (record[pos++] & 0xff);
			difficultyLevel = (record[pos++] & 0xff);
			// difficultyBonus follows difficultyLevel: 0 gives 0, 1 gives 10, any other value 20.
			difficultyBonus = (difficultyLevel == 0 ? 0 : difficultyLevel == 1 ? 10 : 20);
			matchLength = record[pos++] & 0xff;
			groupRound = (byte) (record[pos++] & 0xff);
			savedPageIndex = (byte) (record[pos++] & 0xff);
			cupStage = record[pos++] & 0xff;
			// Only the stageQualifiers entry of the saved cup stage is kept in the record.
			stageQualifiers[cupStage] = (byte) (record[pos++] & 0xff);
			cupTeam = readInt(record, pos);
			pos += 4;
			groupRoundCount = readInt(record, pos);
			pos += 4;
			teamCount = readInt(record, pos);
			pos += 4;
			cupTeamCount = readInt(record, pos);
			pos += 4;

			for (int t = 0; t < 3; t++) {
				System.arraycopy(record, pos, groupFixtures[t], 0, 32);
				pos += 32;
			}
			for (int t = 0; t < 32; t++) {
				for (int i = 0; i < 6; i++) {
					// Each value was written as a 4-byte int. Masking to 16 bits and casting back
					// to short restores negative values too, so -3 saved as 0xFFFFFFFD reads back
					// as -3.
					groupStats[t][i] = (short) (readInt(record, pos) & 65535);
					pos += 4;
				}
			}
			knockoutRound = (byte) (record[pos++] & 0xff);
			knockoutPageIndex = (byte) (record[pos++] & 0xff);
			knockoutTeam = readInt(record, pos);
			pos += 4;
			System.arraycopy(record, pos, bracketTeams, 0, 35);
			pos += 35;
			System.arraycopy(record, pos, bracketGoals, 0, 35);
			pos += 35;
			System.arraycopy(record, pos, GameScreen.roundTeams, 0, 16);
			pos += 16;
			// 96 bytes: 32 teams for each of the 3 group rounds, matching the team + (round << 5)
			// indexing in drawGroupResults.
			System.arraycopy(record, pos, groupGoals, 0, (64 - 32) * 3);
			pos += (64 - 32) * 3;
			System.arraycopy(record, pos, cupSquadOrder, 0, 16);
			pos += 16;
			System.arraycopy(record, pos, knockoutSquadOrder, 0, 16);
			pos += 16;
			sortRanking();
		} catch (Exception e) {
		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception closeE) {

			}
			return 1;
		}
		return 0;
	}

	/**
	 * Deleting the store first leaves exactly one record, which loadRecordStore takes as the first
	 * enumerated record. Exceptions are swallowed at every step. If filling the record throws, the
	 * remaining bytes stay zero and all 1524 bytes are still added.
	 */
	public static void saveRecordStore() {
		RecordStore rs = null;

		System.gc();
		
		byte[] record = new byte[1524];
		try {
			RecordStore.deleteRecordStore("FIFAWC06Str");
		} catch (Exception e) {

		}

		try {
			int pos = 0;

			record[pos++] = (byte) soundSetting;
			record[pos++] = (byte) difficultyLevel;
			record[pos++] = (byte) matchLength;
			record[pos++] = groupRound;
			record[pos++] = savedPageIndex;
			record[pos++] = (byte) cupStage;
			record[pos++] = stageQualifiers[cupStage];

			writeInt(record, pos, cupTeam);
			pos += 4;
			writeInt(record, pos, groupRoundCount);
			pos += 4;
			writeInt(record, pos, teamCount);
			pos += 4;
			writeInt(record, pos, cupTeamCount);
			pos += 4;

			for (int t = 0; t < 3; t++) {
				System.arraycopy(groupFixtures[t], 0, record, pos, 32);
				pos += 32;
			}
			for (int t = 0; t < 32; t++) {
				for (int i = 0; i < 6; i++) {
					// The short widens to a 4-byte int here, which is why loadRecordStore masks it
					// back to 16 bits.
					writeInt(record, pos, groupStats[t][i]);
					pos += 4;
				}
			}

			record[pos++] = knockoutRound;
			record[pos++] = knockoutPageIndex;
			writeInt(record, pos, knockoutTeam);
			pos += 4;

			System.arraycopy(bracketTeams, 0, record, pos, 35);
			pos += 35;
			System.arraycopy(bracketGoals, 0, record, pos, 35);
			pos += 35;
			System.arraycopy(GameScreen.roundTeams, 0, record, pos, 16);
			pos += 16;
			System.arraycopy(groupGoals, 0, record, pos, (64 - 32)
					* 3);
			pos += (64 - 32) * 3;
			System.arraycopy(cupSquadOrder, 0, record, pos, 16);
			pos += 16;
			System.arraycopy(knockoutSquadOrder, 0, record, pos, 16);
			pos += 16;

		} catch (Exception e1) {

		}
		try {

			rs = RecordStore.openRecordStore("FIFAWC06Str", true);
			rs.addRecord(record, 0, 1524);

		} catch (Exception e) {

		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Only teamSet 0 loads data; any other teamSet returns null.
	 */
	public static byte[] readTeamFile(int teamSet) {
		byte[] data = null;

		System.gc();

		if (teamSet == 0)
			data = GameCore.readResource("/" + "international_sl", 13436);

		return data;
	}
}
