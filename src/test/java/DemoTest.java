import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/** The demo counts its plays across starts, then opens only the expired screen, which leads to exit. */
public class DemoTest {
    private static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    private static final int MAIN_MENU = 0, PLAYS_LEFT = 1, EXPIRED = 2;
    private static final int PLAYS = 5;

    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void playsCountDownAcrossStartsThenOnlyTheExpiredScreenOpens() throws Exception {
        phone = new Phone("DEMO: on");
        assertEquals(PLAYS + " plays left", PLAYS, playsShown());
        restart(); // a start without Continue is not a play
        assertEquals(PLAYS, playsShown());
        for (int left = PLAYS; left > 0; left--) {
            if (left < PLAYS) {
                restart();
            }
            assertEquals(left, playsShown());
            phone.tap(KEY_5); // Continue
            awaitScreen(MAIN_MENU);
        }

        restart();
        awaitScreen(EXPIRED);
        for (int key : new int[] {KEY_2, KEY_4, KEY_6, KEY_8, Phone.SOFT_RIGHT, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT}) {
            phone.tap(key);
            assertEquals("key " + key + " on the expired screen", EXPIRED, phone.i("GameScreen.screenId"));
            assertEquals(2, phone.i("GameCore.appMode"));
        }
        phone.hide(); // an incoming call and back
        phone.show();
        phone.tap(KEY_5);
        awaitScreen(EXPIRED);
        phone.tap(KEY_5); // Exit
        phone.await("notifyDestroyed", phone::destroyed);
        assertEquals(10, phone.i("GameCore.appMode"));

        restart();
        awaitScreen(EXPIRED);
        assertEquals(PLAYS, phone.i("GameCore.launchCount"));
    }

    private void restart() {
        if (!phone.destroyed()) {
            phone.stop();
        }
        phone.start();
    }

    /**
     * Waits for the plays-left screen to be drawn and returns the number it shows: the first '9' of
     * its text becomes the count, except on the last play, when the last-play text is drawn instead.
     */
    private int playsShown() {
        awaitScreen(PLAYS_LEFT);
        phone.await("plays-left text drawn", () -> phone.i("GameScreen.pendingRepaints") == 0);
        byte[] data = (byte[]) phone.get("GameScreen.menuData");
        String all = new String(data, StandardCharsets.ISO_8859_1);
        boolean lastPlay = all.contains("YOU HAVE 9 PLAYS LEFT.");
        if (lastPlay) {
            assertTrue(all.contains("THIS IS YOUR LAST PLAY."));
            return 1;
        }
        int at = all.indexOf(" PLAYS LEFT.");
        assertTrue(at > 0);
        return all.charAt(at - 1) - '0';
    }

    private void awaitScreen(int screen) {
        phone.await("menu screen " + screen, () -> phone.i("GameCore.appMode") == 2 && phone.i("GameScreen.screenId") == screen);
    }
}
