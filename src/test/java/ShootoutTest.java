/*
 * Drives the game through a Phone harness by tapping, pressing and releasing key codes and polling
 * named game fields until a condition holds, then asserting on those fields. Two tests enter the
 * Penalties game mode through startShootOut. The third plays a knock-out match with the fast clock
 * until it is level after extra time. The main test keeps its own copy of the shoot-out rule in
 * decided. Kick by kick, it reads the mark the game writes to GameCore.shootoutMarks, adds it to a
 * tally and checks the shown score against that tally. The field held, shared by hold and the
 * knock-out loop, mirrors whether key 5 is down.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The penalty shoot-out, as a game mode (two rows of marks, one or two players) and after a drawn knock-out match. */
public class ShootoutTest {
    /**
     * Key codes as the game receives them: the digit keys carry the character codes of '2' to '8',
     * and KEY_STAR carries that of '*'.
     */
    private static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, KEY_STAR = 42;
    /**
     * Values of GameScreen.screenId that awaitScreen and the assertions compare against.
     */
    private static final int MAIN_MENU = 0, GAME_MODE = 5, HUB = 9, FIXTURE = 10, PICK_TEAM = 12, PICK_TWO = 13,
            CONTROL = 14, STATS = 24, PAUSE = 25, RESULT = 29, VENUE = 34;
    /**
     * Values of GameScreen.selectedItem on the game mode screen, which moveTo walks to one step at
     * a time.
     */
    private static final int PENALTIES = 4, KNOCKOUT = 5; // game mode items
    private static final int KICK_OFF = 2, HALF_OVER = 16, KICK = 524288; // match sub-states (GameCore.mode)
    /**
     * Tapped on the main menu in the knock-out test. It contains 2 and 8 taps that move the
     * highlight, which is why moveTo(0) follows it.
     */
    private static final int[] UNLOCK = {KEY_4, KEY_6, KEY_2, KEY_8, KEY_4, KEY_6, KEY_8, KEY_2};
    /**
     * Tapped on the pause screen; afterwards GameCore.minuteMs is expected to read 10.
     */
    private static final int[] FAST_CLOCK = {KEY_2, KEY_2, KEY_4, KEY_6, KEY_8, KEY_2};
    /**
     * Ten mark slots, all -1, which is how a kick not yet taken reads.
     */
    private static final byte[] NONE_TAKEN = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    private Phone phone;
    /**
     * Whether hold currently has key 5 pressed.
     */
    private boolean held;

    @After
    public void stop() {
        // Stops the emulated phone after every test, pass or fail; the null check covers a failure
        // inside the Phone constructor.
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void aShootOutIsKickedUntilOneSideCannotCatchUpAndEndsOnTheResultScreen() throws Exception {
        // Single-player shoot-out: only one team is human, so the CPU takes the second team's
        // kicks.
        startShootOut(false);
        assertEquals(1, phone.i("GameCore.humanTeams"));
        assertArrayEquals(NONE_TAKEN, marks());

        List<Integer> results = new ArrayList<>(); // 1 scored, 0 missed; odd kicks are the first team's
        // Running goals per team, built only from the marks, then checked against the score the
        // game shows.
        int[] goals = new int[2];
        // Kicks continue until the test's own rule says the shoot-out is decided, so the game must
        // keep setting up kicks for exactly that long.
        while (!decided(results, goals)) {
            int kick = results.size() + 1;
            // Bounds sudden death: if pairs kept ending level the loop would never stop, so
            // reaching kick 41 fails the test.
            assertTrue("kick " + kick + " not taken: the shoot-out should have stopped sooner", kick <= 40);
            phone.await("kick " + kick + " set up", () -> phone.i("GameCore.matchState") == KICK && phone.i("GameCore.shootoutKick") == kick);
            // Kick 1 belongs to team 0, kick 2 to team 1, and so on: (kick - 1) & 1 is 0 for odd
            // kicks and 1 for even ones.
            int kicker = (kick - 1) & 1;
            assertEquals(kicker, phone.i("GameCore.possessionTeam"));
            if (kicker == 0) {
                shoot(); // the CPU kicks for the second team
            }
            // Kicks 1 to 10 use slots 0 to 9. After that, the latest kick of each side sits in
            // slot 8 or 9 by kicker: kick 11 (team 0) goes to slot 8 and kick 12 to slot 9.
            int slot = kick <= 10 ? kick - 1 : 8 + kicker;
            // The mark is written some frames after the kick; -1 means not yet taken.
            phone.await("mark of kick " + kick, () -> marks()[slot] != -1);
            int result = marks()[slot];
            results.add(result);
            goals[kicker] += result;
            // The kicker's score must reach the tally, and the other team's score must not have
            // moved.
            phone.await("score of kick " + kick, () -> score(kicker) == goals[kicker]);
            assertEquals(goals[kicker ^ 1], score(kicker ^ 1));
            // For the first ten kicks every slot is checked: earlier marks must stay as they were
            // and later slots must still read -1.
            if (kick <= 10) {
                for (int k = 0; k < 10; k++) {
                    assertEquals("mark " + k + " after kick " + kick, k < kick ? (int) results.get(k) : -1, marks()[k]);
                }
            }
        }

        // The shoot-out ends on a menu screen (appMode 2) showing RESULT.
        phone.await("result screen", () -> phone.i("GameCore.appMode") == 2 && phone.i("GameScreen.screenId") == RESULT);
        // The game's kick counter must equal the number of kicks seen, so no kick was set up after
        // the decision.
        assertEquals(results.size(), phone.i("GameCore.shootoutKick"));
        assertNotEquals(goals[0], goals[1]);
        // The result screen's first two match stats must show the shoot-out goals of each team.
        int[] shown = (int[]) phone.get("GameScreen.matchStats");
        assertEquals(goals[0], shown[0]);
        assertEquals(goals[1], shown[1]);
        phone.tap(KEY_5);
        awaitScreen(MAIN_MENU);
    }

    @Test
    public void withBothTeamsChosenTheSecondTeamKicksOnlyWhenItsPlayerDoes() throws Exception {
        // Control is set to both teams, so humanTeams is 2 and the second team also needs a human
        // kick.
        startShootOut(true);
        assertEquals(2, phone.i("GameCore.humanTeams"));
        phone.await("first kick set up", () -> phone.i("GameCore.matchState") == KICK && phone.i("GameCore.shootoutKick") == 1);
        shoot();
        phone.await("second kick set up", () -> phone.i("GameCore.matchState") == KICK && phone.i("GameCore.shootoutKick") == 2);
        assertEquals(1, phone.i("GameCore.possessionTeam"));
        Thread.sleep(3000); // the CPU would have kicked within 36 frames
        assertEquals("the second team waits for its player", KICK, phone.i("GameCore.matchState"));
        // Slot 1 holds the second kick's mark and must still read -1 while nobody has kicked.
        assertEquals(-1, marks()[1]);
        shoot();
        phone.await("mark of the second kick", () -> marks()[1] != -1);
    }

    @Test
    public void aKnockOutMatchLevelAfterExtraTimeGoesToPenalties() throws Exception {
        phone = new Phone();
        awaitScreen(MAIN_MENU);
        for (int key : UNLOCK) {
            phone.tap(key);
        }
        // The unlock taps moved the highlight, so it is brought back to item 0 before pressing 5.
        moveTo(0);
        phone.tap(KEY_5);
        awaitScreen(GAME_MODE);
        moveTo(KNOCKOUT);
        phone.tap(KEY_5);
        awaitScreen(PICK_TEAM);
        phone.tap(KEY_5);
        awaitScreen(HUB);
        phone.tap(KEY_5); // next match
        awaitScreen(FIXTURE);
        phone.tap(KEY_5);
        awaitScreen(VENUE);
        phone.tap(KEY_5);
        // appMode 5 is the match itself, as against menu modes 2 and 3 and the shoot-out game's 9.
        phone.await("match", () -> phone.i("GameCore.appMode") == 5);
        // The left soft key opens the pause screen, where the fast-clock sequence is entered.
        phone.tap(Phone.SOFT_LEFT);
        awaitScreen(PAUSE);
        for (int key : FAST_CLOCK) {
            phone.tap(key);
        }
        assertEquals(10, phone.i("GameCore.minuteMs"));
        phone.tap(Phone.SOFT_RIGHT); // resume

        // Counts periods played: two halves and then two halves of extra time make 4.
        int periods = 1;
        // Each pass waits for one period to end, until the game switches into the shoot-out.
        while (!(Boolean) phone.get("GameCore.inShootout")) {
            assertTrue("more periods than two halves and extra time", periods <= 4);
            phone.await("end of period " + periods, () -> {
                // a held key cuts the kick-off line-up and the end-of-period wait short
                int state = phone.i("GameCore.matchState");
                // Key 5 is held only during kick-off or half-over in the match and released
                // otherwise, including on the stats screen, where a tap of 5 moves on.
                hold(phone.i("GameCore.appMode") == 5 && (state == KICK_OFF || state == HALF_OVER));
                // A period ends either on the stats screen or, after the last one, straight in the
                // shoot-out.
                return (Boolean) phone.get("GameCore.inShootout")
                        || phone.i("GameCore.appMode") == 2 && phone.i("GameScreen.screenId") == STATS;
            });
            if (!(Boolean) phone.get("GameCore.inShootout")) {
                phone.tap(KEY_5); // next period
                // Waits until the stats screen is left, so the next await cannot see the old
                // screen and count the same period twice.
                phone.await("next period loading", () -> phone.i("GameCore.appMode") != 2);
                periods++;
            }
        }
        // Lets go of 5 so the held key plays no part in the kick below.
        hold(false);
        assertEquals("two halves and two halves of extra time", 4, periods);
        // Here the shoot-out runs inside the match, in the second half of extra time, not in the
        // separate shoot-out game.
        assertEquals("still the match", 5, phone.i("GameCore.appMode"));
        assertEquals("extra time", 1, phone.i("GameCore.period"));
        assertEquals("second half", 1, phone.i("GameCore.half"));
        assertEquals("level", score(0), score(1));
        assertArrayEquals(NONE_TAKEN, marks());

        phone.await("first kick set up", () -> phone.i("GameCore.matchState") == KICK && phone.i("GameCore.shootoutKick") == 1);
        // The first kick's mark must be added to team 0's level match score.
        int before = score(0);
        shoot();
        phone.await("mark of the first kick", () -> marks()[0] != -1);
        phone.await("score of the first kick", () -> score(0) == before + marks()[0]);
    }

    /** Game mode Penalties, the first two teams, your side (or both), the venue, then the shoot-out game. */
    private void startShootOut(boolean bothTeams) throws Exception {
        phone = new Phone();
        awaitScreen(MAIN_MENU);
        phone.tap(KEY_5);
        awaitScreen(GAME_MODE);
        // Penalties is reached by stepping the highlight down the game mode list.
        moveTo(PENALTIES);
        phone.tap(KEY_5);
        awaitScreen(PICK_TWO);
        phone.tap(KEY_5);
        awaitScreen(CONTROL);
        if (bothTeams) {
            phone.tap(KEY_8);
            phone.tap(KEY_8); // team A, team B, both
        }
        phone.tap(KEY_5);
        awaitScreen(VENUE);
        phone.tap(KEY_5);
        // The Penalties mode runs as appMode 9, and inShootout is already set on entry.
        phone.await("shoot-out game", () -> phone.i("GameCore.appMode") == 9);
        assertTrue((Boolean) phone.get("GameCore.inShootout"));
    }

    /** Presses 5 down or lets it go, when not so already. */
    private void hold(boolean down) {
        // The await predicate calls this on every poll, so comparing with held keeps each press
        // paired with one release.
        if (down != held) {
            held = down;
            if (down) {
                phone.press(KEY_5);
            } else {
                phone.release(KEY_5);
            }
        }
    }

    /** Holds * while the power builds up, then lets go to kick. */
    private void shoot() {
        phone.press(KEY_STAR);
        // Holding * until shotPower reaches 70 gives every kick in these tests a strong shot.
        phone.await("power", () -> phone.i("GameCore.shotPower") >= 70);
        phone.release(KEY_STAR);
        // The kick counts as taken once matchState leaves KICK; callers then wait for its mark.
        phone.await("kicked", () -> phone.i("GameCore.matchState") != KICK);
    }

    /** The rule of the shoot-out: 5 kicks each unless one side cannot catch up, then pairs until they differ. */
    private static boolean decided(List<Integer> results, int[] goals) {
        int kicks = results.size();
        // From the tenth kick on, the shoot-out ends only after a full pair (an even count) with
        // different goals.
        if (kicks >= 10) {
            return (kicks & 1) == 0 && goals[0] != goals[1];
        }
        // Kicks each side still has among the first ten: after 3 kicks team 0 has taken 2 and team
        // 1 one, so left0 = 3 and left1 = 4.
        int left0 = 5 - (kicks + 1) / 2, left1 = 5 - kicks / 2;
        // Decided when one side leads by more than the other can still score: 3-0 after 6 kicks
        // gives left1 = 2, and 3 > 0 + 2.
        return goals[0] > goals[1] + left1 || goals[1] > goals[0] + left0;
    }

    private byte[] marks() {
        // Returns a copy, so each poll compares against a fixed snapshot rather than the game's
        // live array.
        return ((byte[]) phone.get("GameCore.shootoutMarks")).clone();
    }

    private int score(int team) {
        // The test takes entry 8 of the team's row in GameCore.teamStates as that team's score.
        return ((int[][]) phone.get("GameCore.teamStates"))[team][8];
    }

    /** Presses 8 until the item is highlighted, one step at a time. */
    private void moveTo(int item) {
        while (phone.i("GameScreen.selectedItem") != item) {
            int at = phone.i("GameScreen.selectedItem");
            // Steps one item toward the target, 8 going down and 2 going up, and waits for each
            // step so no tap is sent before the last one shows.
            int next = at < item ? at + 1 : at - 1;
            phone.tap(at < item ? KEY_8 : KEY_2);
            phone.await("item " + next + " highlighted", () -> phone.i("GameScreen.selectedItem") == next);
        }
    }

    private void awaitScreen(int screen) {
        // Menu screens show in appMode 2 or 3; screenId then picks the screen.
        phone.await("menu screen " + screen, () -> (phone.i("GameCore.appMode") == 2 || phone.i("GameCore.appMode") == 3)
                && phone.i("GameScreen.screenId") == screen);
    }
}
