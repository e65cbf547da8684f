/*
 * Each test starts from a fresh Phone at the main menu, runs a quick match into open play, and
 * reaches the pause menu in one of three ways: the left soft key, hiding the canvas, or a host
 * pause and resume. The first test checks that Resume carries on with no new kick-off, with
 * players where they were, with the paused time kept off the game clock and with a cheated score
 * kept. The other two check that the "Press any key" prompt has to be dismissed before the pause
 * menu shows, that Quit releases the match data, and that the same game thread lives on.
 * awaitScreen accepts appMode 2 or 3, since the pause menu is shown in appMode 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The pause menu in a match, from the left soft key or when the host hides or pauses the game. */
public class PauseTest {
    private static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    private static final int MAIN_MENU = 0, GAME_MODE = 5, PREVIEW = 34, PAUSE = 25;
    private static final int QUICK_MATCH = 1, QUIT = 4; // items of screens 5 and 25
    /**
     * While the canvas is hidden, the test expects appMode to be LOADING.
     */
    private static final int LOADING = 1, MATCH = 5; // GameCore.appMode
    /**
     * Compared with GameCore.matchState.
     */
    private static final int KICK_OFF = 2, OPEN_PLAY = 4096; // GameCore.mode

    private Phone phone;

    @Before
    public void startAtMainMenu() throws Exception {
        phone = new Phone();
        awaitScreen(MAIN_MENU);
    }

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void leftSoftKeyPausesAndResumeGoesOnWhereTheMatchWas() {
        // Cheats: 4 6 2 8 4 6 8 2 on the main menu.
        keys(KEY_4, KEY_6, KEY_2, KEY_8, KEY_4, KEY_6, KEY_8, KEY_2);
        // startMatch taps 5 without moving, so the highlight must first come back to the first
        // item.
        phone.await("first item", () -> phone.i("GameScreen.selectedItem") == 0);
        startMatch();
        playOnUntil("a minute played", () -> phone.i("GameCore.clockMinute") >= 1);

        phone.tap(Phone.SOFT_LEFT);
        awaitScreen(PAUSE);
        long pausedAt = System.currentTimeMillis();
        int minute = phone.i("GameCore.clockMinute");
        // The row array is kept, so the later check sees the positions the game has after Resume.
        int[][] team = ((int[][][]) phone.get("GameCore.playerStates"))[0];
        int[] x = new int[11];
        for (int i = 0; i < 11; i++) {
            x[i] = team[i][0];
        }
        // The normal minute is read before the cheats, so the clock can be shown to be back to it.
        int normalMinute = phone.i("GameCore.minuteMs");
        // A goal for us (4 4 4 4 6 2); its 10 ms minute is switched on and off again by 2 2 4 6 8 2
        // twice, after an 8 that stops the last 2 from counting as the start of that sequence.
        keys(KEY_4, KEY_4, KEY_4, KEY_4, KEY_6, KEY_2, KEY_8);
        // The first fast-clock sequence turns the 10 ms minute on and the second turns it off
        // again.
        keys(KEY_2, KEY_2, KEY_4, KEY_6, KEY_8, KEY_2, KEY_2, KEY_2, KEY_4, KEY_6, KEY_8, KEY_2);
        assertEquals(normalMinute, phone.i("GameCore.minuteMs"));
        // A pause longer than two normal minutes would show up as at least two extra minutes if
        // the clock ran while paused.
        phone.await("two game minutes of pause", () -> System.currentTimeMillis() - pausedAt > 2 * normalMinute);
        phone.tap(Phone.SOFT_RIGHT); // Resume
        phone.await("match again", () -> phone.i("GameCore.appMode") == MATCH);

        assertNotEquals("no new kick-off", KICK_OFF, phone.i("GameCore.matchState"));
        for (int i = 0; i < 11; i++) {
            // A player may move by less than 8 << 16, that is 524288, in the game's position
            // units.
            assertTrue("player " + i + " where he was", Math.abs(team[i][0] - x[i]) < 8 << 16);
        }
        playOnUntil("clock goes on", () -> phone.i("GameCore.clockMinute") > minute);
        // The clock must move on by exactly one minute from where the pause began.
        assertEquals("the pause is not on the clock", minute + 1, phone.i("GameCore.clockMinute"));
        int[] scores = (int[]) phone.get("GameScreen.matchStats");
        // The goal cheat gave the first team 1 and the second 0.
        assertEquals("score kept", 1, scores[0]);
        assertEquals(0, scores[1]);
    }

    @Test
    public void hiddenCanvasShowsThePromptThenThePauseMenuAndQuitGoesToTheMainMenu() {
        startMatch();
        phone.hide();
        // The prompt flag is set first, and the match then drops to LOADING while the canvas is
        // hidden.
        phone.await("prompt set", this::awaitingKey);
        phone.await("match left", () -> phone.i("GameCore.appMode") == LOADING);
        phone.show();
        // Showing the canvas again keeps the prompt up and does not resume the match.
        assertTrue("prompt", awaitingKey());
        assertEquals(LOADING, phone.i("GameCore.appMode"));

        phone.tap(KEY_5); // only dismisses the prompt
        assertFalse(awaitingKey());
        awaitScreen(PAUSE);
        moveTo(QUIT);
        phone.tap(KEY_5);
        awaitScreen(MAIN_MENU);
        // After Quit, the ball field is null.
        assertNull("match data released", phone.get("GameCore.ball"));
    }

    @Test
    public void hostPauseAndResumeBringThePromptThenThePauseMenu() throws Exception {
        startMatch();
        // The thread is captured before the pause, so it can be compared after the resume.
        Thread game = (Thread) phone.get("GameCore.gameThread");
        phone.pause();
        phone.resume();
        assertTrue("prompt", awaitingKey());
        // A key other than 5 also dismisses the prompt.
        phone.tap(KEY_8);
        awaitScreen(PAUSE);
        assertSame("same game thread", game, phone.get("GameCore.gameThread"));
        assertTrue(game.isAlive());
        phone.tap(Phone.SOFT_RIGHT);
        phone.await("match again", () -> phone.i("GameCore.appMode") == MATCH);
    }

    /** Quick match from the main menu, walk-out skipped, in open play. */
    private void startMatch() {
        // The main menu opens on its first item, the one this tap selects.
        phone.tap(KEY_5);
        awaitScreen(GAME_MODE);
        moveTo(QUICK_MATCH);
        phone.tap(KEY_5);
        awaitScreen(PREVIEW);
        phone.tap(KEY_5);
        phone.await("match", () -> phone.i("GameCore.appMode") == MATCH);
        // This 5 takes the kick-off, which puts the ball in play.
        phone.tap(KEY_5);
        phone.await("open play", () -> phone.i("GameCore.matchState") == OPEN_PLAY);
    }

    /** Waits, pressing 5 whenever play stops: our throw-in or free kick waits for it. */
    private void playOnUntil(String what, BooleanSupplier condition) {
        phone.await(what, () -> {
            // 5 is tapped only while play is stopped, so open play goes on untouched.
            if (phone.i("GameCore.matchState") != OPEN_PLAY) {
                phone.tap(KEY_5);
            }
            return condition.getAsBoolean();
        });
    }

    private boolean awaitingKey() {
        // awaitingKey is an instance field of the canvas, not a static.
        return (Boolean) Phone.get(phone.canvas(), "awaitingKey");
    }

    private void keys(int... keys) {
        for (int key : keys) {
            phone.tap(key);
        }
    }

    /** Presses 8 until the item is highlighted. */
    private void moveTo(int item) {
        while (phone.i("GameScreen.selectedItem") != item) {
            int at = phone.i("GameScreen.selectedItem");
            phone.tap(KEY_8);
            phone.await("selection moved", () -> phone.i("GameScreen.selectedItem") != at);
        }
    }

    private void awaitScreen(int screen) {
        // Mode 2 covers the main menus and mode 3 the pause menu.
        phone.await("menu screen " + screen, () -> (phone.i("GameCore.appMode") == 2 || phone.i("GameCore.appMode") == 3)
                && phone.i("GameScreen.screenId") == screen);
    }
}
