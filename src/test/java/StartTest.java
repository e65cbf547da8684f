/*
 * Boots the MIDlet in a Phone harness before each test and waits for the main menu with its first
 * item highlighted. One test opens Game mode and Options from the main menu and backs out of each
 * with the right soft key. The other selects exit and checks that the MIDlet is destroyed, appMode
 * reads 10 and the game thread has ended.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The MIDlet boots through the splash to the main menu, moves through it and exits. */
public class StartTest {
    private static final int KEY_5 = 53, KEY_8 = 56;
    private static final int MAIN_MENU = 0, GAME_MODE = 5, OPTIONS = 6;
    private static final int PLAY = 0, OPTIONS_ITEM = 1, EXIT_ITEM = 3; // main menu items in menu.bin

    private Phone phone;

    @Before
    public void startAtMainMenu() throws Exception {
        phone = new Phone();
        awaitScreen(MAIN_MENU);
        assertEquals(PLAY, phone.i("GameScreen.selectedItem"));
    }

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void mainMenuOpensGameModeAndOptionsAndBackReturns() {
        phone.tap(KEY_5);
        awaitScreen(GAME_MODE);
        phone.tap(Phone.SOFT_RIGHT);
        awaitScreen(MAIN_MENU);

        moveTo(OPTIONS_ITEM);
        phone.tap(KEY_5);
        awaitScreen(OPTIONS);
        phone.tap(Phone.SOFT_RIGHT);
        awaitScreen(MAIN_MENU);
    }

    @Test
    public void exitOnTheMainMenuDestroysTheMIDlet() {
        // Taken before exit so the test can later check that this same thread ends.
        Thread game = (Thread) phone.get("GameCore.gameThread");
        moveTo(EXIT_ITEM);
        phone.tap(KEY_5);
        phone.await("notifyDestroyed", phone::destroyed);
        assertEquals(10, phone.i("GameCore.appMode"));
        phone.await("game thread ended", () -> !game.isAlive());
    }

    /** Presses 8 until the item is highlighted, checking that each press moves down by one. */
    private void moveTo(int item) {
        // Only moves down, so it needs the highlight at or above the target; from a lower item it
        // taps nothing.
        for (int at = phone.i("GameScreen.selectedItem"); at < item; at++) {
            phone.tap(KEY_8);
            int next = at + 1;
            phone.await("item " + next + " highlighted", () -> phone.i("GameScreen.selectedItem") == next);
        }
    }

    private void awaitScreen(int screen) {
        // Only appMode 2 counts as a menu screen here.
        phone.await("menu screen " + screen, () -> phone.i("GameCore.appMode") == 2 && phone.i("GameScreen.screenId") == screen);
    }
}
