/*
 * Drives the game through Phone by tapping keys and polling its static fields. It checks that the
 * options screen's sound, difficulty and match length outlast a restart after the left soft key
 * and are restored by the right soft key. It checks that a Sound-Default descriptor line sets only
 * the sound a first start uses, that help topics and the about page show their own text, and that
 * the key-sequence cheats fire only after the unlock sequence. Helpers await the expected app mode
 * and screen id before each next step. pageText, itemRecord and entry read the menu data bytes
 * directly, as little-endian tables, to find the labels and strings the game draws.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/** Options kept across starts, Sound-Default, help pages and the about version, cheat codes. */
public class OptionsTest {
    /**
     * These are the ASCII codes of the digits 2, 4, 5, 6 and 8, which MIDP uses as the number key
     * codes.
     */
    private static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    /**
     * Screen ids, compared with GameScreen.screenId.
     */
    private static final int MAIN_MENU = 0, GAME_MODE = 5, OPTIONS = 6, VENUE = 34, PAUSE = 25, HELP = 30, HELP_PAGE = 31;
    /**
     * Indexes in their own lists: the first three on the main menu, QUICK_MATCH on the game mode
     * screen, ABOUT and GAME_MODES_TOPIC on the help list.
     */
    private static final int PLAY = 0, OPTIONS_ITEM = 1, HELP_ITEM = 2, QUICK_MATCH = 1, ABOUT = 9, GAME_MODES_TOPIC = 8;
    private static final int SOUND = 0, DIFFICULTY = 1, LENGTH = 2; // options items
    /**
     * Compared with GameCore.matchState.
     */
    private static final int OPEN_PLAY = 4096, HALF_OVER = 16; // match sub-states (GameCore.mode)
    /**
     * UNLOCK sets GameScreen.cheatsOn when typed on the main menu, and the other sequences only
     * count after it.
     */
    private static final int[] UNLOCK = {KEY_4, KEY_6, KEY_2, KEY_8, KEY_4, KEY_6, KEY_8, KEY_2};
    private static final int[] FAST_CLOCK = {KEY_2, KEY_2, KEY_4, KEY_6, KEY_8, KEY_2};
    private static final int[] FROZEN_CPU = {KEY_2, KEY_2, KEY_2, KEY_2, KEY_8, KEY_2};
    private static final int[] GOAL_FIRST = {KEY_4, KEY_4, KEY_4, KEY_4, KEY_6, KEY_2};
    private static final int[] GOAL_SECOND = {KEY_6, KEY_6, KEY_6, KEY_6, KEY_4, KEY_8};
    /**
     * SoundManager.currentIndex is expected to reach this value when a cheat fires.
     */
    private static final int CHEAT_SOUND = 1;

    /**
     * A new Phone is made in each test and stopped in stop, even when an assertion fails midway.
     */
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void okKeepsTheOptionsAcrossARestartAndBackRestoresThem() throws Exception {
        phone = new Phone();
        openOptions();
        // Row values on a first start: sound 1, difficulty 0, length 1.
        assertArrayEquals("sound on, easy, 5 minutes", new int[] {1, 0, 1}, shownOptions());
        // Each step advances one value: sound 1 to 0, difficulty 0 to 1, length 1 to 2, giving {0,
        // 1, 2} for the restart to reload.
        step(SOUND);
        assertFalse("sound goes off at once", soundOn());
        step(DIFFICULTY);
        step(LENGTH);
        phone.tap(Phone.SOFT_LEFT); // OK
        awaitScreen(MAIN_MENU);

        // The record store outlives the restart, so only what OK saved can come back.
        restart();
        assertFalse(soundOn());
        openOptions();
        assertArrayEquals("sound off, normal, 7 minutes", new int[] {0, 1, 2}, shownOptions());
        // Sound goes 0 to 1 and length 2 to 0, and Back must discard both, as the next restart
        // checks.
        step(SOUND);
        assertTrue("sound comes on at once", soundOn());
        step(LENGTH);
        phone.tap(Phone.SOFT_RIGHT); // Back
        awaitScreen(MAIN_MENU);
        assertFalse("Back turns the sound off again", soundOn());

        restart();
        openOptions();
        assertArrayEquals(new int[] {0, 1, 2}, shownOptions());
        phone.tap(Phone.SOFT_RIGHT);
        awaitScreen(MAIN_MENU);

        // The tolerance of 4200 ms is one percent of the 420000 ms a 7-minute match lasts.
        startQuickMatch();
        // 7 real minutes for 90 game minutes: about 4.67 s a game minute.
        assertEquals(7 * 60 * 1000, 90 * phone.i("GameCore.minuteMs"), 7 * 60 * 10);
    }

    @Test
    public void soundDefaultCountsOnlyAsOnOrOffAndOnlyUntilASettingIsSaved() throws Exception {
        // The extra jad line replaces or adds the Sound-Default property, and only the exact value
        // Off turns the sound off.
        phone = new Phone("Sound-Default: off");
        awaitScreen(MAIN_MENU);
        assertTrue("lower-case off is not recognised", soundOn());
        // Only one Phone may run at a time, so the first is stopped before the second is built.
        phone.stop();

        phone = new Phone("Sound-Default: Off");
        awaitScreen(MAIN_MENU);
        assertFalse(soundOn());
        openOptions();
        assertEquals(0, shownOptions()[SOUND]);
        // Sound is turned on and saved with OK, so after the restart the stored value is used
        // although the descriptor still says Off.
        step(SOUND);
        phone.tap(Phone.SOFT_LEFT);
        awaitScreen(MAIN_MENU);

        restart();
        assertTrue("the saved setting wins over Sound-Default", soundOn());
    }

    @Test
    public void aboutPageShowsTheDescriptorVersion() throws Exception {
        phone = new Phone();
        awaitScreen(MAIN_MENU);
        moveTo(HELP_ITEM);
        phone.tap(KEY_5);
        awaitScreen(HELP);
        moveTo(ABOUT);
        phone.tap(KEY_5);
        awaitScreen(HELP_PAGE);
        String about = pageText();
        // The page text is decoded as ISO-8859-1, one character per byte, so byte offsets and
        // string indexes match.
        assertTrue(about, about.contains("VERSION 1.0.3."));
        assertFalse(new String((byte[]) phone.get("GameScreen.menuData"), StandardCharsets.ISO_8859_1).contains("0.4.2"));
    }

    @Test
    public void helpTopicsOpenTheirOwnPagesAndLongTextPages() throws Exception {
        phone = new Phone();
        awaitScreen(MAIN_MENU);
        moveTo(HELP_ITEM);
        phone.tap(KEY_5);
        awaitScreen(HELP);
        // The help list opens with topic 0 highlighted.
        String first = openTopic(0);
        phone.tap(Phone.SOFT_RIGHT);
        awaitScreen(HELP);
        phone.tap(KEY_2); // the list wraps: up from the first topic is the last
        // With ten topics, 0 to 9, two steps up go 0 to 9 to 8, the game modes topic.
        phone.tap(KEY_2);
        assertNotEquals(first, openTopic(GAME_MODES_TOPIC));
        phone.tap(KEY_8);
        phone.await("next page", () -> phone.i("GameScreen.textTopLine") > 0);
        phone.tap(KEY_2);
        phone.await("first page", () -> phone.i("GameScreen.textTopLine") == 0);
    }

    @Test
    public void unlockThenPauseMenuCheatsRunTheClockFastSetTheScoreAndFreezeTheCpu() throws Exception {
        phone = new Phone();
        awaitScreen(MAIN_MENU);
        // Unlocking happens on the main menu, before the match starts.
        type(UNLOCK);
        startQuickMatch();
        kickOff();
        pause();
        // A 5-minute match gives 300000 / 90, about 3333 ms, per game minute.
        assertTrue(phone.i("GameCore.minuteMs") > 3000);
        type(FAST_CLOCK);
        assertEquals(10, phone.i("GameCore.minuteMs"));
        awaitCheatSound();

        // Index 8 of each team's row is what the goal cheats change: from 0-0, GOAL_FIRST gives
        // 1-0 and GOAL_SECOND then gives 1-2.
        int[][] teams = (int[][]) phone.get("GameCore.teamStates");
        type(GOAL_FIRST);
        assertEquals(teams[1][8] + 1, teams[0][8]);
        type(GOAL_SECOND);
        assertEquals(teams[0][8] + 1, teams[1][8]);
        // Not straight after the fast clock: a sequence restarts at its first key only after a key
        // that does not match, and the fast clock's last key is the frozen CPU's first.
        type(FROZEN_CPU);
        assertEquals("the clock stays fast", 10, phone.i("GameCore.minuteMs"));

        long resumed = System.currentTimeMillis();
        phone.tap(Phone.SOFT_RIGHT); // Resume
        phone.await("match", () -> phone.i("GameCore.appMode") == 5);
        int[][][] players = (int[][][]) phone.get("GameCore.playerStates");
        for (int k = 0; k < 11; k++) {
            // Only the low byte of each value is compared.
            assertEquals("CPU player " + k + " speed", 1, players[1][k][34] & 0xFF);
        }
        assertEquals("score kept after resume", teams[0][8] + 1, teams[1][8]);
        // With 10 ms minutes, 45 game minutes take about 450 ms of clock, so the 15000 ms limit
        // leaves room for stoppages.
        phone.await("half over", () -> phone.i("GameCore.matchState") == HALF_OVER || phone.i("GameCore.clockMinute") >= 45);
        long took = System.currentTimeMillis() - resumed;
        assertTrue("45 game minutes took " + took + " ms", took < 15000);
    }

    @Test
    public void wrongOrLockedCheatSequencesDoNothing() throws Exception {
        phone = new Phone();
        awaitScreen(MAIN_MENU);
        // Before the unlock the goal sequence must leave cheatsOn false.
        type(GOAL_SECOND); // right sequence, not unlocked
        type(new int[] {KEY_4, KEY_6, KEY_2, KEY_8, KEY_4, KEY_6, KEY_2, KEY_8}); // unlock, last two swapped
        assertFalse((Boolean) phone.get("GameScreen.cheatsOn"));
        type(UNLOCK);
        assertTrue((Boolean) phone.get("GameScreen.cheatsOn"));
        // This starts like GOAL_SECOND but ends with 2 instead of 8, so it must leave the clock,
        // the score and the sound alone.
        type(new int[] {KEY_6, KEY_6, KEY_6, KEY_6, KEY_4, KEY_2}); // goal cheat, wrong last key
        assertEquals("no cheat fired", 0, phone.i("GameCore.minuteMs"));
        assertEquals(0, ((int[][]) phone.get("GameCore.teamStates"))[1][8]);
        assertNotEquals(CHEAT_SOUND, phone.i("SoundManager.currentIndex"));

        // The wrong last key restarted matching, so this full sequence now counts from its first
        // key.
        type(GOAL_SECOND); // now it counts
        assertEquals(10, phone.i("GameCore.minuteMs"));
        assertEquals(1, ((int[][]) phone.get("GameCore.teamStates"))[1][8]);
        awaitCheatSound();
    }

    /** Opens the highlighted help topic, checks the page's title is the topic's and returns its text. */
    private String openTopic(int topic) {
        assertEquals(topic, phone.i("GameScreen.selectedItem"));
        // The first byte of the topic's item record in the help screen is its label id.
        int label = levelData()[itemRecord(HELP, topic)] & 0xFF;
        phone.tap(KEY_5);
        awaitScreen(HELP_PAGE);
        int[] titles = (int[]) phone.get("GameScreen.helpTitleIds");
        // The page title shown is looked up through helpTopic, so it must equal the label the list
        // showed.
        assertEquals("title of topic " + topic, label, titles[phone.i("GameScreen.helpTopic")]);
        return pageText();
    }

    private void restart() {
        // The same record store is kept across the restart, and the new class loader resets the
        // game's statics.
        phone.stop();
        phone.start();
        awaitScreen(MAIN_MENU);
    }

    private void openOptions() {
        awaitScreen(MAIN_MENU);
        moveTo(OPTIONS_ITEM);
        phone.tap(KEY_5);
        awaitScreen(OPTIONS);
    }

    /** Moves to an options item and steps its value once with 6. */
    private void step(int item) {
        moveTo(item);
        // Sound has two values and the others three, so for example a length of 2 steps to (2 + 1)
        // % 3 = 0.
        int next = (shownOptions()[item] + 1) % (item == SOUND ? 2 : 3);
        phone.tap(KEY_6);
        // The key is handled on the event thread, so the step waits until the shown value changes.
        phone.await("option " + item + " is " + next, () -> shownOptions()[item] == next);
    }

    /** The values the options screen edits: sound, difficulty, match length. */
    private int[] shownOptions() {
        int[] edit = (int[]) phone.get("GameScreen.rowValues");
        // The first three values are copied so that later edits to rowValues cannot alter an array
        // that is already being compared.
        return new int[] {edit[0], edit[1], edit[2]};
    }

    private boolean soundOn() {
        return (Boolean) phone.get("SoundManager.soundEnabled");
    }

    private void startQuickMatch() {
        moveTo(PLAY);
        phone.tap(KEY_5);
        awaitScreen(GAME_MODE);
        moveTo(QUICK_MATCH);
        phone.tap(KEY_5);
        awaitScreen(VENUE);
        // 5 on the venue screen starts the match, which runs in appMode 5.
        phone.tap(KEY_5);
        phone.await("match", () -> phone.i("GameCore.appMode") == 5);
    }

    /** Presses 5 until the kick-off is taken and the ball is in play. */
    private void kickOff() {
        phone.await("open play", () -> {
            if (phone.i("GameCore.matchState") == OPEN_PLAY) {
                return true;
            }
            // Each poll taps 5 until open play, and tap itself waits two frames, so the presses
            // are spaced out.
            phone.tap(KEY_5);
            return false;
        });
    }

    private void pause() {
        phone.tap(Phone.SOFT_LEFT);
        // The pause menu is a menu screen shown in appMode 3.
        phone.await("pause menu", () -> phone.i("GameCore.appMode") == 3 && phone.i("GameScreen.screenId") == PAUSE);
    }

    private void type(int[] keys) {
        for (int key : keys) {
            phone.tap(key);
        }
    }

    private void awaitCheatSound() {
        phone.await("cheat sound", () -> phone.i("SoundManager.currentIndex") == CHEAT_SOUND);
    }

    /** Presses 8 until the item is highlighted (lists wrap). */
    private void moveTo(int item) {
        for (int n = 0; phone.i("GameScreen.selectedItem") != item; n++) {
            // A bound of 12 taps makes a missing item fail at once instead of cycling until the
            // timeout.
            assertTrue("item " + item + " not reached", n < 12);
            int at = phone.i("GameScreen.selectedItem");
            phone.tap(KEY_8);
            // Each tap waits for the highlight to move, so the next tap is not lost while the menu
            // is still redrawing.
            phone.await("selection moved", () -> phone.i("GameScreen.selectedItem") != at);
        }
    }

    private void awaitScreen(int screen) {
        // appMode 2 is the main menus, so this does not match the pause menu.
        phone.await("menu screen " + screen, () -> phone.i("GameCore.appMode") == 2 && phone.i("GameScreen.screenId") == screen);
    }

    private byte[] levelData() {
        return (byte[]) phone.get("GameScreen.menuData");
    }

    /** The text the help page draws: the string its first record names. */
    private String pageText() {
        byte[] data = levelData();
        // The help page's screen entry is in section 2, and the byte 18 bytes into it indexes a
        // string in section 0.
        int text = entry(data, data[entry(data, HELP_PAGE, 2) + 18] & 0xFF, 0);
        // A string starts with a 2-byte little-endian length and is followed by its bytes: for
        // example length bytes 14 and 0 give 14 characters from text + 2.
        return new String(data, text + 2, (data[text] & 0xFF) | (data[text + 1] & 0xFF) << 8, StandardCharsets.ISO_8859_1);
    }

    /** Offset of a screen's item record: 18 header bytes, then 4-byte records, then the items. */
    private int itemRecord(int screen, int item) {
        byte[] data = levelData();
        int at = entry(data, screen, 2);
        // The first byte counts 4-byte records after the 18-byte header: with at = 100, a count of
        // 2 and item 3, the offset is 100 + 18 + 8 + 12 = 138.
        return at + 18 + (data[at] & 0xFF) * 4 + item * 4;
    }

    /** Offset of entry index in a menu.bin section, as GameScreen.getEntryOffset finds it. */
    private static int entry(byte[] data, int index, int section) {
        int table = -1;
        // The directory has a count at offset 0, then 8-byte pairs of section id and table offset,
        // and a later match replaces an earlier one.
        for (int k = 0; k < readInt(data, 0); k++) {
            if (readInt(data, 4 + 8 * k) == section) {
                table = readInt(data, 8 + 8 * k);
            }
        }
        // Entry offsets start 4 bytes into the table, one 4-byte offset per index.
        return readInt(data, table + 4 + 4 * index);
    }

    /**
     * Reads a little-endian 32-bit value.
     */
    private static int readInt(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | (data[at + 3] & 0xFF) << 24;
    }
}
