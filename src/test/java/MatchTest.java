import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A single match set up from the menus, played, and ended with the stats. */
public class MatchTest {
    private static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_7 = 55,
            KEY_8 = 56, KEY_9 = 57, KEY_STAR = 42;
    private static final int MAIN_MENU = 0, GAME_MODE = 5, TWO_TEAMS = 13, SIDE = 14, PREVIEW = 34, STATS = 24,
            PAUSE = 25;
    private static final int PRACTICE = 0, QUICK_MATCH = 1, FRIENDLY = 2; // items of screen 5 = GameScreen.gameMode
    private static final int MATCH = 5; // GameCore.appMode
    private static final int KICK_OFF = 2, OPEN_PLAY = 4096, GOAL = 64, AFTER_GOAL = 128, HALF_OVER = 16,
            CORNER = 65536; // GameCore.mode
    private static final int DRIBBLE = 10; // action of the player on the ball
    /** Keys by 8-way direction: 0 is +y, 2 is +x, 4 is -y, 6 is -x (GameCore.keyDirections). */
    private static final int[] KEY_BY_DIRECTION = {KEY_3, KEY_6, KEY_9, KEY_8, KEY_7, KEY_4, KEY_1, KEY_2};

    private Phone phone;
    private int held = -1; // the key a bot holds down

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
    public void quickMatchFromTheMenuReachesOpenPlayWhereKeysSteerThePlayer() {
        startQuickMatch();
        assertNotEquals("random teams", phone.i("GameScreen.homeTeam"), phone.i("GameScreen.awayTeam"));
        assertEquals(KICK_OFF, state());
        phone.tap(KEY_5); // skips the walk-out
        phone.await("open play", () -> state() == OPEN_PLAY);
        // The kick-off goes to a team mate, who runs with the ball where the keys point.
        phone.await("our player on the ball", () -> controlled()[10] == DRIBBLE && phone.i("GameCore.possessionTeam") == 0);
        int[] player = controlled();
        int x = player[0];
        phone.press(KEY_9); // +x
        phone.await("runs to +x", () -> player[0] > x + (3 << 16));
        phone.release(KEY_9);
        int x2 = player[0];
        phone.press(KEY_1); // -x
        phone.await("turns to -x", () -> player[0] < x2 - (3 << 16));
        phone.release(KEY_1);
        phone.await("clock running", () -> {
            if (state() != OPEN_PLAY) {
                phone.tap(KEY_5); // takes our throw-in or free kick, if the ball went out
            }
            return phone.i("GameCore.clockMinute") >= 1;
        });
        assertEquals(MATCH, phone.i("GameCore.appMode"));
    }

    @Test
    public void matchRunsToHalfTimeSwapsEndsAndEndsWithTheStatsAndTheScore() {
        unlockCheats();
        startQuickMatch();
        phone.tap(KEY_5);
        phone.await("open play", () -> state() == OPEN_PLAY);
        int[][] cars = (int[][]) phone.get("GameCore.teamStates");
        int firstHalfEnd = cars[0][6];
        // In the pause menu the cheats give us a goal and a 10 ms game minute.
        phone.tap(Phone.SOFT_LEFT);
        awaitScreen(PAUSE);
        keys(KEY_4, KEY_4, KEY_4, KEY_4, KEY_6, KEY_2);
        assertEquals(10, phone.i("GameCore.minuteMs"));
        phone.tap(Phone.SOFT_RIGHT); // Resume
        phone.await("match again", () -> phone.i("GameCore.appMode") == MATCH);

        endHalf();
        awaitScreen(STATS);
        assertEquals(1, phone.i("GameCore.half"));
        assertScore(1, 0);
        phone.tap(KEY_5);
        phone.await("second half", () -> phone.i("GameCore.appMode") == MATCH && state() == KICK_OFF);
        assertEquals("ends swapped", firstHalfEnd ^ 1, ((int[][]) phone.get("GameCore.teamStates"))[0][6]);
        phone.tap(KEY_5);
        phone.await("open play", () -> state() == OPEN_PLAY);

        endHalf();
        awaitScreen(STATS);
        assertEquals("full time", 7, phone.i("GameCore.loadReason"));
        assertScore(1, 0);
        assertArrayEquals("our score first", new byte[] {1, 0}, (byte[]) phone.get("GameCore.matchScore"));
        phone.tap(KEY_5);
        awaitScreen(MAIN_MENU);
    }

    @Test
    public void friendlyTeamPickersNeverShowTheSameTeam() {
        phone.tap(KEY_5);
        awaitScreen(GAME_MODE);
        moveTo(FRIENDLY);
        phone.tap(KEY_5);
        awaitScreen(TWO_TEAMS);
        int[] picks = (int[]) phone.get("GameScreen.rowValues");
        assertEquals(0, picks[0]);
        assertEquals(1, picks[1]);
        phone.tap(KEY_6); // team A steps over team B's 1
        phone.await("team A 2", () -> picks[0] == 2);
        phone.tap(KEY_4);
        phone.await("team A 0", () -> picks[0] == 0);
        moveTo(1);
        phone.tap(KEY_4); // team B steps back over team A's 0 to the last team
        int last = ((Number) phone.get("GameScreen.teamCount")).intValue() - 1;
        phone.await("team B last", () -> picks[1] == last);

        phone.tap(KEY_5);
        awaitScreen(SIDE);
        phone.tap(KEY_5);
        awaitScreen(PREVIEW);
        assertEquals(FRIENDLY, phone.i("GameScreen.gameMode"));
        assertEquals(0, phone.i("GameScreen.homeTeam"));
        assertEquals(last, phone.i("GameScreen.awayTeam"));
        assertEquals("we play team A", 0, phone.i("GameScreen.userTeam"));
    }

    @Test
    public void goalIsCelebratedAndReplayedAndFiveSkipsTheReplay() {
        unlockCheats();
        startQuickMatch();
        phone.tap(KEY_5);
        phone.await("open play", () -> state() == OPEN_PLAY);
        phone.tap(Phone.SOFT_LEFT);
        awaitScreen(PAUSE);
        keys(KEY_2, KEY_2, KEY_2, KEY_2, KEY_8, KEY_2); // their players stand still after the resume
        phone.tap(Phone.SOFT_RIGHT);
        phone.await("match again", () -> phone.i("GameCore.appMode") == MATCH);

        playUntilGoal();
        assertScore(1, 0);
        assertEquals("they restart", 1, phone.i("GameCore.possessionTeam"));
        phone.await("replay", () -> phone.i("GameCore.replayState") != 0);
        assertEquals(AFTER_GOAL, state());
        phone.tap(KEY_5);
        phone.await("replay skipped", () -> phone.i("GameCore.replayState") == 0);
        phone.await("kick-off again", () -> state() == KICK_OFF);
        assertScore(1, 0);
    }

    @Test
    public void ballOverOurOwnLineGivesThemACornerWhichTheyTakeUnaided() {
        startPractice();

        // Carry the ball over our own goal line, wide of the posts.
        long end = System.currentTimeMillis() + 60000;
        while (state() != CORNER) {
            assertTrue("no corner in 60 s", System.currentTimeMillis() < end);
            int[] me = controlled();
            int line = ourKeeperY() > 80 ? 170 : -10; // beyond our keeper's line
            if (state() != OPEN_PLAY) {
                hold(-1);
            } else if (me[10] == DRIBBLE && phone.i("GameCore.possessionTeam") == 0) {
                hold(KEY_BY_DIRECTION[direction(8 - (me[0] >> 16), line - (me[1] >> 16))]);
            } else {
                runToBall();
            }
            pace();
        }
        hold(-1);
        assertEquals("their corner", 1, phone.i("GameCore.possessionTeam"));
        // No key from here: they line up and take it.
        phone.await("corner taken", () -> state() != CORNER);
        assertEquals(OPEN_PLAY, state());
    }

    @Test
    public void theirReceiverWhoMissesTheBallGoesAfterItWithNoKeyPressed() throws Exception {
        startQuickMatch();
        phone.tap(KEY_5);
        phone.await("our player on the ball", () -> controlled()[10] == DRIBBLE && phone.i("GameCore.possessionTeam") == 0);
        // Their pass has gone past the player who jumped for it (GameCore.passTo: action 9, both
        // countdowns 72) and lies still near him as his jump ends. No key from here.
        Method applyAction = phone.canvas().getClass().getDeclaredMethod("applyAction", int[].class, int[].class,
                int.class, int.class, int.class);
        applyAction.setAccessible(true);
        int[] ball = (int[]) phone.get("GameCore.ball");
        int[][] cars = (int[][]) phone.get("GameCore.teamStates");
        int[][] boardA = (int[][]) phone.get("GameCore.activePlayers");
        int[][][] teams = (int[][][]) phone.get("GameCore.playerStates");
        int[] receiver = teams[1][2]; // a centre back
        int[][] players = Stream.of(teams).flatMap(Stream::of).toArray(int[][]::new);
        phone.serially(() -> {
            try {
                boardA[0][14] = 0; // our player loses the ball, as to a tackle
                applyAction.invoke(null, boardA[0], cars[0], 0, 0, 23);
                applyAction.invoke(null, receiver, cars[1], 0, 0, 9);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            receiver[21] = receiver[22] = 1; // his jump ends
            boardA[1] = receiver;
            phone.set("GameCore.possessionTeam", 1);
            phone.set("GameCore.ballReleased", true);
            // Of the spots 24 px around him on the pitch, the one farthest from everyone else.
            int best = -1;
            for (int d = 0; d < 8; d++) {
                int x = (receiver[0] >> 16) + (int) Math.round(24 * Math.sin(d * Math.PI / 4));
                int y = (receiver[1] >> 16) + (int) Math.round(24 * Math.cos(d * Math.PI / 4));
                int clear = x < 4 || x > 92 || y < 4 || y > 156 ? -1 : Integer.MAX_VALUE;
                for (int[] player : players) {
                    if (player != receiver) {
                        clear = Math.min(clear, square((player[0] >> 16) - x) + square((player[1] >> 16) - y));
                    }
                }
                if (clear > best) {
                    best = clear;
                    ball[0] = x << 16;
                    ball[1] = y << 16;
                }
            }
            ball[2] = ball[3] = ball[4] = ball[5] = 0;
            ball[11] = 0; // loose
            ball[12] = 1; // passed to him
        });
        phone.await("ball taken again", () -> ball[11] == 1);
        assertEquals("by them", 1, phone.i("GameCore.possessionTeam"));
        assertSame("by him", receiver, boardA[1]);
        assertEquals(OPEN_PLAY, state());
    }

    /**
     * Runs with the ball down the left, 28 px wide of the standing keeper, and from 18 px before
     * the goal line shoots across the goal with a short press of *.
     */
    private void playUntilGoal() {
        long end = System.currentTimeMillis() + 60000;
        while (state() != GOAL) {
            assertTrue("no goal in 60 s", System.currentTimeMillis() < end);
            int[] me = controlled();
            int line = ourKeeperY() > 80 ? 0 : 160; // the far goal line
            int ahead = line == 160 ? 1 : -1;
            int dx = 20 - (me[0] >> 16);
            int dy = line - (me[1] >> 16);
            if (state() != OPEN_PLAY) {
                hold(-1);
            } else if (me[10] != DRIBBLE || phone.i("GameCore.possessionTeam") != 0) {
                runToBall();
            } else if (Math.abs(dy) <= 18) {
                // A flat shot: it passes the keeper's line beyond his reach.
                hold(-1);
                phone.tap(KEY_STAR); // two frames of charge: a low shot
                phone.await("shot", () -> phone.i("GameCore.shotPower") == 7 || controlled()[10] != DRIBBLE
                        || state() != OPEN_PLAY);
            } else if (Math.abs(dx) > 2 && Math.abs(dy) > 25) {
                hold(KEY_BY_DIRECTION[direction(dx, ahead * Math.abs(dx))]);
            } else {
                hold(ahead == 1 ? KEY_3 : KEY_7);
            }
            pace();
        }
        hold(-1);
    }

    private void runToBall() {
        int[] me = controlled();
        int[] ball = (int[]) phone.get("GameCore.ball");
        hold(KEY_BY_DIRECTION[direction(ball[0] - me[0] >> 16, ball[1] - me[1] >> 16)]);
    }

    /** Keeps the key down (-1 for none), releasing the one held before. */
    private void hold(int key) {
        if (key != held) {
            if (held != -1) {
                phone.release(held);
            }
            if (key != -1) {
                phone.press(key);
            }
            held = key;
        }
    }

    private int ourKeeperY() {
        return ((int[][][]) phone.get("GameCore.playerStates"))[0][0][1] >> 16;
    }

    /** The bots look at the game about twice a frame. */
    private static void pace() {
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static int square(int v) {
        return v * v;
    }

    private static int direction(int dx, int dy) {
        return (int) Math.round(Math.atan2(dx, dy) / (Math.PI / 4)) & 7;
    }

    /** With the 10 ms minute the half reaches 45 at once; a key cuts the closing whistle short. */
    private void endHalf() {
        phone.await("half over", () -> phone.i("GameCore.appMode") != MATCH || state() == HALF_OVER);
        while (phone.i("GameCore.appMode") == MATCH) {
            phone.tap(KEY_5);
        }
    }

    /** Practice match with the first two teams: CPU outfield players are slow, and no walk-out. */
    private void startPractice() {
        phone.tap(KEY_5);
        awaitScreen(GAME_MODE);
        moveTo(PRACTICE);
        phone.tap(KEY_5);
        awaitScreen(TWO_TEAMS);
        phone.tap(KEY_5);
        awaitScreen(SIDE);
        phone.tap(KEY_5);
        awaitScreen(PREVIEW);
        phone.tap(KEY_5);
        phone.await("match", () -> phone.i("GameCore.appMode") == MATCH);
        phone.await("open play", () -> state() == OPEN_PLAY);
    }

    private void startQuickMatch() {
        phone.tap(KEY_5);
        awaitScreen(GAME_MODE);
        moveTo(QUICK_MATCH);
        phone.tap(KEY_5);
        awaitScreen(PREVIEW);
        assertEquals(QUICK_MATCH, phone.i("GameScreen.gameMode"));
        phone.tap(KEY_5);
        phone.await("match", () -> phone.i("GameCore.appMode") == MATCH);
    }

    private void unlockCheats() {
        keys(KEY_4, KEY_6, KEY_2, KEY_8, KEY_4, KEY_6, KEY_8, KEY_2);
        assertTrue((Boolean) phone.get("GameScreen.cheatsOn"));
        phone.await("first item", () -> phone.i("GameScreen.selectedItem") == 0);
    }

    private void keys(int... keys) {
        for (int key : keys) {
            phone.tap(key);
        }
    }

    private int state() {
        return phone.i("GameCore.matchState");
    }

    /** The player the user steers. */
    private int[] controlled() {
        return ((int[][]) phone.get("GameCore.activePlayers"))[0];
    }

    private void assertScore(int us, int them) {
        int[] scores = (int[]) phone.get("GameScreen.matchStats");
        assertEquals("our goals", us, scores[0]);
        assertEquals("their goals", them, scores[1]);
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
        phone.await("menu screen " + screen, () -> (phone.i("GameCore.appMode") == 2 || phone.i("GameCore.appMode") == 3)
                && phone.i("GameScreen.screenId") == screen);
    }
}
