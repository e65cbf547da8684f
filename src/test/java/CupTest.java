import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The cup: group stage, knock-out bracket, tournament end, and the saved progress that
 * the Continue screen resumes. Matches are shortened with the cheats entered on the pause screen
 * (a 10 ms game minute and a one-goal lead for either side).
 */
public class CupTest {
    private static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    private static final int[] UNLOCK = {KEY_4, KEY_6, KEY_2, KEY_8, KEY_4, KEY_6, KEY_8, KEY_2};
    private static final int[] WE_SCORE = {KEY_4, KEY_4, KEY_4, KEY_4, KEY_6, KEY_2};
    private static final int[] THEY_SCORE = {KEY_6, KEY_6, KEY_6, KEY_6, KEY_4, KEY_8};
    private static final int[] SKIP_ROUNDS = {KEY_8, KEY_8, KEY_8, KEY_8, KEY_2, KEY_6};
    private static final int MAIN_MENU = 0, CONTINUE = 3, GAME_MODE = 5, HUB = 9, FIXTURE = 10, PICK_TEAM = 12,
            PODIUM = 15, TABLE = 18, RESULTS = 19, PAUSE = 25, MATCH_STATS = 24, VENUE = 34;
    private static final int PLAY = 0, CUP = 3, KNOCKOUT_CUP = 5; // items of screens 0 and 5
    private static final int NEXT_MATCH = 0, TABLE_ITEM = 1, RESULTS_ITEM = 2, MAIN_MENU_ITEM = 4; // hub items

    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void firstGroupMatchShowsInTheGroupTableWithTheOtherResults() throws Exception {
        startCup();
        int me = phone.i("GameScreen.userTeam");
        byte[][] fixtures = (byte[][]) phone.get("GameScreen.groupFixtures");
        int opponent = partner(fixtures[0], me);
        assertEquals("the 3 rounds of 8 groups of 4", 32, fixtures[0].length);

        playNextMatch(WE_SCORE);
        awaitScreen(TABLE);
        assertEquals(3, phone.i("GameScreen.gameMode"));
        assertEquals("next group round", 1, phone.i("GameScreen.groupRound"));
        assertEquals("the table opens on my group", groupOf(me), phone.i("GameScreen.groupIndex"));

        byte[] goals = (byte[]) phone.get("GameScreen.groupGoals");
        short[][] table = (short[][]) phone.get("GameScreen.groupStats");
        assertTrue("my win is kept", goals[me] > goals[opponent]);
        assertArrayEquals("P W D L Pts", new short[] {1, 1, 0, 0, 3}, Arrays.copyOf(table[me], 5));
        // Every other match of the round has a result, and both teams' rows agree with it.
        for (int k = 0; k < 32; k += 2) {
            int a = fixtures[0][k], b = fixtures[0][k + 1];
            assertTrue("result of " + a + " v " + b, goals[a] >= 0 && goals[b] >= 0);
            int sa = Integer.signum(goals[a] - goals[b]);
            assertArrayEquals(row(sa), Arrays.copyOf(table[a], 5));
            assertArrayEquals(row(-sa), Arrays.copyOf(table[b], 5));
            assertEquals("round 2 not played yet", -1, goals[a + 32]);
        }
        assertGroupRankedByPoints(groupOf(me));
        // The header and the four rows stand above the soft-key labels (y 122-126); 6 scrolls
        // the table until its last column, Pts, ends inside the screen.
        assertEquals("header and 4 rows", 5, Phone.lines(phone.ink(), 44, 120));
        phone.tap(KEY_6);
        assertTrue("Pts in view", Phone.right(phone.ink(), 44, 64) < 127);

        phone.tap(KEY_8);
        phone.await("next group shown", () -> phone.i("GameScreen.groupIndex") == (groupOf(me) + 1) % 8);
        assertGroupRankedByPoints((groupOf(me) + 1) % 8);

        phone.tap(Phone.SOFT_RIGHT);
        awaitScreen(HUB);
        select(RESULTS_ITEM);
        phone.tap(KEY_5);
        awaitScreen(RESULTS);
        // drawGroupResults flags more below (resultsOverflow) while a later matchday does not fit: 8
        // pages down to matchday 3, whose four matches all fit, and no further.
        keys(KEY_8, KEY_8, KEY_8);
        phone.await("matchday 3 whole", () -> !(Boolean) phone.get("GameScreen.resultsOverflow"));
        assertEquals(2, phone.i("GameScreen.firstRoundShown"));
    }

    @Test
    public void restartedCupResumesFromTheContinueScreenWithTheSameTable() throws Exception {
        startCup();
        int me = phone.i("GameScreen.userTeam");
        playNextMatch(WE_SCORE);
        awaitScreen(TABLE);
        byte[] goals = ((byte[]) phone.get("GameScreen.groupGoals")).clone();
        short[][] table = copy((short[][]) phone.get("GameScreen.groupStats"));
        int[] ranking = ((int[]) phone.get("GameScreen.ranking")).clone();

        phone.stop();
        phone.start();
        awaitScreen(MAIN_MENU);
        phone.tap(KEY_5);
        awaitScreen(GAME_MODE);
        select(CUP);
        phone.tap(KEY_5);
        awaitScreen(CONTINUE);
        phone.tap(KEY_5); // Continue
        awaitScreen(HUB);
        assertEquals(me, phone.i("GameScreen.userTeam"));
        assertEquals(1, phone.i("GameScreen.groupRound"));

        select(TABLE_ITEM);
        phone.tap(KEY_5);
        awaitScreen(TABLE);
        assertEquals(groupOf(me), phone.i("GameScreen.groupIndex"));
        assertArrayEquals(goals, (byte[]) phone.get("GameScreen.groupGoals"));
        assertArrayEquals(table, (short[][]) phone.get("GameScreen.groupStats"));
        assertArrayEquals(ranking, (int[]) phone.get("GameScreen.ranking"));

        phone.tap(Phone.SOFT_RIGHT);
        awaitScreen(HUB);
        select(NEXT_MATCH);
        phone.tap(KEY_5);
        awaitScreen(FIXTURE);
        byte[] round2 = ((byte[][]) phone.get("GameScreen.groupFixtures"))[1];
        assertEquals("the second group match is next", partner(round2, me), opponentInFixture(me));
    }

    @Test
    public void endOfTheGroupStageDrawsTheTopTwoOfEachGroupIntoTheBracket() throws Exception {
        startCup();
        int me = phone.i("GameScreen.userTeam");
        select(MAIN_MENU_ITEM);
        phone.tap(KEY_5);
        awaitScreen(MAIN_MENU);
        keys(SKIP_ROUNDS); // on to the last group round
        phone.await("last group round", () -> phone.i("GameScreen.groupRound") == 2);
        select(PLAY);
        phone.tap(KEY_5);
        awaitScreen(GAME_MODE);
        select(CUP);
        phone.tap(KEY_5);
        awaitScreen(CONTINUE);
        phone.tap(KEY_5);
        awaitScreen(HUB);
        playNextMatch(WE_SCORE);
        awaitScreen(TABLE);
        assertEquals(3, phone.i("GameScreen.groupRound"));
        assertEquals(true, phone.get("GameScreen.groupStageDone"));

        phone.tap(KEY_5);
        awaitScreen(HUB);
        assertEquals("knock-out", 5, phone.i("GameScreen.gameMode"));
        assertEquals("round of 16", 0, phone.i("GameScreen.knockoutRound"));
        byte[] slots = (byte[]) phone.get("GameScreen.bracketTeams");
        short[][] table = (short[][]) phone.get("GameScreen.groupStats");
        byte[] encoding = (byte[]) phone.get("GameScreen.groupDraw");
        List<Integer> drawn = new ArrayList<>();
        for (int k = 0; k < 16; k++) {
            drawn.add((int) slots[k]);
        }
        assertTrue("I am drawn", drawn.contains(me));
        for (int g = 0; g < 8; g++) {
            int in = 0, leastIn = 99, mostOut = -1;
            for (int u = 0; u < 4; u++) {
                int team = encoding[g * 4 + u], points = table[team][4];
                if (drawn.contains(team)) {
                    in++;
                    leastIn = Math.min(leastIn, points);
                } else {
                    mostOut = Math.max(mostOut, points);
                }
            }
            assertEquals("two of group " + g, 2, in);
            assertTrue("the top two of group " + g, leastIn >= mostOut);
        }

        select(RESULTS_ITEM);
        phone.tap(KEY_5); // group results are refused in the knock-out
        phone.tap(KEY_2);
        phone.await("still on the hub, table item", () -> phone.i("GameCore.appMode") == 2
                && phone.i("GameScreen.screenId") == HUB && phone.i("GameScreen.selectedItem") == TABLE_ITEM);
        phone.tap(KEY_5);
        awaitScreen(TABLE);
        assertEquals("bracket from the round of 16", 0, phone.i("GameScreen.bracketPage"));
        // Six slots show between the TEAM/SCORE header (y 34-47) and the soft-key labels, down to
        // slot 15 at the scroll limit of 2/8 (5 pairs).
        assertEquals("slots 0-5", 6, Phone.lines(phone.ink(), 48, 120));
        keys(KEY_8, KEY_8, KEY_8, KEY_8, KEY_8);
        phone.await("scroll limit", () -> phone.i("GameScreen.bracketScroll") == 5);
        assertEquals("slots 10-15", 6, Phone.lines(phone.ink(), 48, 120));
        phone.tap(KEY_6);
        phone.await("quarter-finals shown", () -> phone.i("GameScreen.bracketPage") == 1);
        phone.tap(KEY_4);
        phone.tap(KEY_4);
        phone.await("last page (final places) shown", () -> phone.i("GameScreen.bracketPage") == 4);
        phone.tap(Phone.SOFT_RIGHT);
        awaitScreen(HUB);
        select(NEXT_MATCH);
        phone.tap(KEY_5);
        awaitScreen(FIXTURE);
        assertEquals("my round of 16 match", partner(Arrays.copyOf(slots, 16), me), opponentInFixture(me));
    }

    /** CPU-vs-CPU knock-out ties (simulateMatch): the clearly stronger team goes through. */
    @Test
    public void cpuKnockoutTiesGoToTheStrongerTeam() throws Exception {
        startKnockoutCup();
        int me = phone.i("GameScreen.userTeam");
        byte[] slots = (byte[]) phone.get("GameScreen.bracketTeams");
        byte[] teams = (byte[]) phone.get("GameScreen.teamData");
        // Attribute values 0, 40 and 60 make every exchange go to the higher one. In pair p of the
        // round of 16 the strong team is first or second by turns; the quarter-finals then meet
        // a 40 and a 60.
        int[] strength = new int[32];
        for (int p = 0; p < 8; p++) {
            int strong = slots[2 * p + ((p >> 1) & 1)], weak = slots[2 * p + 1 - ((p >> 1) & 1)];
            strength[strong] = 40 + 20 * (p & 1);
            strength[weak] = 0;
        }
        for (int team = 0; team < 32; team++) {
            Arrays.fill(teams, 24 + teams[19] * 6 + team * 360 + 22, 24 + teams[19] * 6 + team * 360 + 27,
                    (byte) strength[team]);
        }

        select(MAIN_MENU_ITEM);
        phone.tap(KEY_5);
        awaitScreen(MAIN_MENU);
        keys(SKIP_ROUNDS); // plays the round of 16 and the quarter-finals
        phone.await("semi-finals", () -> phone.i("GameScreen.knockoutRound") == 2);

        int ties = 0, strongerWon = 0;
        for (int p = 0; p < 12; p++) { // 8 pairs of the round of 16, then 4 quarter-finals
            int a = slots[2 * p], b = slots[2 * p + 1], winner = slots[16 + p];
            if (a != me && b != me) {
                ties++;
                strongerWon += winner == (strength[a] > strength[b] ? a : b) ? 1 : 0;
            }
        }
        // A stronger team still loses about one time in a thousand (no goal in either half and a
        // lost draw); a coin toss would let it through only about half the time.
        assertEquals("CPU pairs", 10, ties);
        assertTrue(strongerWon + " of " + ties + " ties went to the stronger team", strongerWon >= ties - 1);
    }

    /**
     * Knockout cup from the game-mode screen: my team is drawn; a lost semi-final leads to the
     * third-place match, and winning that ends on the podium.
     */
    @Test
    public void knockoutCupLostSemiFinalThenThirdPlaceEndsOnThePodium() throws Exception {
        startKnockoutCup();
        int me = phone.i("GameScreen.userTeam");
        byte[] slots = (byte[]) phone.get("GameScreen.bracketTeams");
        assertTrue("I am drawn", Arrays.asList(box(Arrays.copyOf(slots, 16))).contains((byte) me));

        // The round of 16 and the quarter-finals are won at once; then the semi-final is lost.
        playNextMatch(concat(concat(SKIP_ROUNDS, new int[] {KEY_2}), THEY_SCORE));
        awaitScreen(TABLE);
        assertEquals("third-place match and final", 3, phone.i("GameScreen.knockoutRound"));
        int[] semiLosers = {slots[30], slots[31]};
        assertTrue("I play for third place", semiLosers[0] == me || semiLosers[1] == me);

        phone.tap(KEY_5);
        awaitScreen(HUB);
        playNextMatch(WE_SCORE);
        awaitScreen(TABLE);
        assertEquals("my place", me, slots[34]);

        phone.tap(KEY_5);
        awaitScreen(HUB);
        select(NEXT_MATCH);
        phone.tap(KEY_5);
        awaitScreen(PODIUM);
        assertEquals("third place", 2, phone.i("GameScreen.finalPlacing"));
        phone.tap(KEY_5);
        awaitScreen(GAME_MODE);
        assertEquals("no cup in progress", 5, phone.i("GameScreen.knockoutRound"));
    }

    // ---------------------------------------------------------------- driving the game

    /** Boots, unlocks the cheats on the main menu and starts a cup with the first team: the hub. */
    private void startCup() throws Exception {
        start(CUP);
        assertEquals("first team", 0, phone.i("GameScreen.userTeam"));
        assertEquals("a new cup starts at the first group round", 0, phone.i("GameScreen.groupRound"));
    }

    /** As {@link #startCup} for the Knockout cup, with the last team (key 4 steps back from the first). */
    private void startKnockoutCup() throws Exception {
        start(KNOCKOUT_CUP, KEY_4);
        assertEquals("last team", 31, phone.i("GameScreen.userTeam"));
        assertEquals(5, phone.i("GameScreen.gameMode"));
        assertEquals("round of 16", 0, phone.i("GameScreen.knockoutRound"));
    }

    private void start(int gameMode, int... teamKeys) throws Exception {
        phone = new Phone();
        awaitScreen(MAIN_MENU);
        keys(UNLOCK);
        phone.await("cheats unlocked", () -> (Boolean) phone.get("GameScreen.cheatsOn"));
        select(PLAY);
        phone.tap(KEY_5);
        awaitScreen(GAME_MODE);
        select(gameMode);
        phone.tap(KEY_5);
        awaitScreen(PICK_TEAM);
        keys(teamKeys);
        phone.tap(KEY_5);
        awaitScreen(HUB);
    }

    /**
     * From the hub: next match, fixture, venue, kick-off; pauses at once to enter the cheats, then
     * skips the line-ups, half-time screens and statistics until the table or bracket is shown.
     */
    private void playNextMatch(int... pauseCheats) {
        select(NEXT_MATCH);
        phone.tap(KEY_5);
        awaitScreen(FIXTURE);
        phone.tap(KEY_5);
        awaitScreen(VENUE);
        phone.tap(KEY_5);
        phone.await("match", () -> phone.i("GameCore.appMode") == 5);
        phone.tap(Phone.SOFT_LEFT);
        phone.await("pause menu", () -> phone.i("GameCore.appMode") == 3 && phone.i("GameScreen.screenId") == PAUSE);
        keys(pauseCheats);
        phone.tap(Phone.SOFT_RIGHT); // resume
        phone.await("full time, table shown", () -> {
            int mode2 = phone.i("GameCore.appMode"), screen = phone.i("GameScreen.screenId");
            if (mode2 == 2 && screen != MATCH_STATS && screen != VENUE) {
                return true;
            }
            int state = phone.i("GameCore.matchState");
            if (mode2 == 5 && (state == 2 || state == 16) || mode2 == 2 && screen == MATCH_STATS) {
                phone.tap(KEY_5); // line-up, end of half, statistics
            }
            return false;
        });
    }

    private void keys(int... keys) {
        for (int key : keys) {
            phone.tap(key);
        }
    }

    private void select(int item) {
        while (phone.i("GameScreen.selectedItem") != item) {
            int at = phone.i("GameScreen.selectedItem");
            phone.tap(at < item ? KEY_8 : KEY_2);
            phone.await("selection moved", () -> phone.i("GameScreen.selectedItem") != at);
        }
    }

    private void awaitScreen(int screen) {
        phone.await("menu screen " + screen, () -> phone.i("GameCore.appMode") == 2 && phone.i("GameScreen.screenId") == screen);
    }

    // ---------------------------------------------------------------- reading the cup

    private int groupOf(int team) {
        byte[] encoding = (byte[]) phone.get("GameScreen.groupDraw");
        for (int u = 0; u < 32; u++) {
            if (encoding[u] == team) {
                return u >> 2;
            }
        }
        throw new AssertionError("team " + team + " in no group");
    }

    /** The table lists a group in ranking order (ranking from the top): points never rise. */
    private void assertGroupRankedByPoints(int group) {
        int[] ranking = (int[]) phone.get("GameScreen.ranking");
        short[][] table = (short[][]) phone.get("GameScreen.groupStats");
        int shown = 0, last = 99;
        for (int k = 32; k >= 1; k--) {
            if (groupOf(ranking[k]) == group) {
                assertTrue("group " + group + " ranked by points", table[ranking[k]][4] <= last);
                last = table[ranking[k]][4];
                shown++;
            }
        }
        assertEquals(4, shown);
    }

    /** The other team of the fixture on screen 10, checking that I am in it. */
    private int opponentInFixture(int me) {
        int first = phone.i("GameScreen.homeTeam"), second = phone.i("GameScreen.awayTeam");
        assertTrue("I play in " + first + " v " + second, first == me || second == me);
        return first == me ? second : first;
    }

    private static int partner(byte[] pairs, int team) {
        for (int k = 0; k < pairs.length; k++) {
            if (pairs[k] == team) {
                return pairs[k ^ 1];
            }
        }
        throw new AssertionError("team " + team + " has no match");
    }

    /** A played-once row P W D L Pts for a win (1), draw (0) or loss (-1). */
    private static short[] row(int result) {
        return new short[] {1, (short) (result > 0 ? 1 : 0), (short) (result == 0 ? 1 : 0), (short) (result < 0 ? 1 : 0),
                (short) (result > 0 ? 3 : result == 0 ? 1 : 0)};
    }

    private static short[][] copy(short[][] rows) {
        short[][] out = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            out[i] = rows[i].clone();
        }
        return out;
    }

    private static Byte[] box(byte[] bytes) {
        Byte[] out = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[i];
        }
        return out;
    }

    private static int[] concat(int[] a, int[] b) {
        int[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
