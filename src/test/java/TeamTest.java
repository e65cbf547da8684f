/*
 * Works through the line-up, substitution, formation and tactics screens by tapping key codes in a
 * Phone harness. It checks the screen state (GameScreen.squadOrder, pickedSlot, formation and
 * tactics) and what the match then uses (GameCore.playerStates and teamStates). The line-up test
 * reaches the squad screen from the knock-out hub. The other two start a quick match through
 * startQuickMatch and pause it with the left soft key. The formation test speeds up the clock to
 * reach half-time, then compares each lined-up player's depth with the minimap layout captured on
 * the formation screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Line-up, substitutions, formation and tactics, and what of them reaches the match. */
public class TeamTest {
    private static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    private static final int MAIN_MENU = 0, GAME_MODE = 5, HUB = 9, FIXTURE = 10, PICK_TEAM = 12, LINE_UP = 20,
            SUBSTITUTIONS = 21, FORMATION = 22, TACTICS = 23, STATS = 24, PAUSE = 25, VENUE = 34;
    private static final int QUICK_MATCH = 1, KNOCKOUT = 5; // game mode items
    private static final int NEXT_MATCH = 0, SQUAD = 3; // hub items
    private static final int SUBS_ITEM = 1, FORMATION_ITEM = 2, TACTICS_ITEM = 3; // pause items
    private static final int KICK_OFF = 2, COUNTDOWN = 4; // match sub-states (GameCore.mode)
    private static final int[] UNLOCK = {KEY_4, KEY_6, KEY_2, KEY_8, KEY_4, KEY_6, KEY_8, KEY_2};
    private static final int[] FAST_CLOCK = {KEY_2, KEY_2, KEY_4, KEY_6, KEY_8, KEY_2};
    private static final int FIVE_THREE_TWO = 3, WIDE = 4; // forms.bin formation, tactics layout

    private Phone phone;
    /**
     * Whether skipWait currently has key 5 pressed, so its press and release stay paired across
     * polls.
     */
    private boolean held;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void swappingTwoPlayersOnTheLineUpChangesTheOrderInTheNextMatch() throws Exception {
        phone = new Phone();
        awaitScreen(MAIN_MENU);
        phone.tap(KEY_5);
        awaitScreen(GAME_MODE);
        moveTo(KNOCKOUT);
        phone.tap(KEY_5);
        awaitScreen(PICK_TEAM);
        phone.tap(KEY_5);
        awaitScreen(HUB);
        moveTo(SQUAD);
        phone.tap(KEY_5);
        awaitScreen(LINE_UP);
        // The last column ends under its label, and 6 scrolls the rows with the labels.
        boolean[][] ink = phone.ink();
        // Compares the right edge of the ink in rows 0 to 13 with that in rows 14 to 120.
        assertEquals("FM over its values", Phone.right(ink, 0, 13), Phone.right(ink, 14, 120));
        phone.tap(KEY_6);
        boolean[][] scrolled = phone.ink();
        // After 6, the right edge of the top band must sit further left than before.
        assertTrue("6 scrolls", Phone.right(scrolled, 0, 13) < Phone.right(ink, 0, 13));
        assertEquals("rows with the labels", Phone.right(scrolled, 0, 13), Phone.right(scrolled, 14, 120));

        // Picking row 0 and then row 1 swaps them and clears the pick, so the order starts 1, 0,
        // 2, 3.
        pick(0);
        pick(1);
        assertEquals(-1, phone.i("GameScreen.pickedSlot"));
        assertArrayEquals(new byte[] {1, 0, 2, 3}, Arrays.copyOf(order(), 4));

        phone.tap(Phone.SOFT_RIGHT); // OK
        awaitScreen(HUB);
        moveTo(NEXT_MATCH);
        phone.tap(KEY_5);
        awaitScreen(FIXTURE);
        phone.tap(KEY_5);
        awaitScreen(VENUE);
        phone.tap(KEY_5);
        phone.await("match", () -> phone.i("GameCore.appMode") == 5);
        // Entry 36 of a player's match data is compared with the squad order: slot 0 now holds
        // squad entry 1 and slot 1 holds entry 0.
        assertEquals("player 2 in goal", 1, player(0)[36]);
        assertEquals("player 1 in slot 1", 0, player(1)[36]);
    }

    @Test
    public void substitutionsFollowTheirRulesAndAFourthIsRefused() throws Exception {
        // No cheats are needed; substitutions are made from the pause menu of a quick match.
        startQuickMatch(false);
        phone.tap(Phone.SOFT_LEFT);
        awaitScreen(PAUSE);
        moveTo(SUBS_ITEM);
        phone.tap(KEY_5);
        awaitScreen(SUBSTITUTIONS);
        // Order before any substitution; rows 11 to 14 serve as the substitutes below.
        byte[] start = order();

        pick(11);
        pick(12);
        assertArrayEquals("two substitutes are not swapped", start, order());
        pick(11);
        assertEquals("picking the same row again cancels", -1, phone.i("GameScreen.pickedSlot"));

        // Row 11 on for slot 1 swaps the two: the first substitution.
        pick(11);
        pick(1);
        assertEquals(start[11], order()[1]);
        assertEquals(start[1], order()[11]);
        // Slot 2 is paired with row 11, which now holds the player taken off, so nothing changes
        // and slot 2 stays picked.
        pick(2);
        pick(11);
        assertEquals("the player who came off is not brought back", start[2], order()[2]);
        // With slot 2 still picked, row 12 swaps in as the second substitution.
        pick(12);
        assertEquals(start[12], order()[2]);
        pick(11);
        assertEquals("nor picked", -1, phone.i("GameScreen.pickedSlot"));

        // Row 13 for slot 3 is the third substitution. After it, slot 4 with row 14 is refused and
        // the pick is dropped.
        pick(13);
        pick(3);
        byte[] afterThree = order();
        assertEquals(start[13], afterThree[3]);
        pick(4);
        pick(14);
        assertArrayEquals("a fourth substitution is refused", afterThree, order());
        assertEquals(-1, phone.i("GameScreen.pickedSlot"));

        phone.tap(Phone.SOFT_RIGHT); // OK
        awaitScreen(PAUSE);
        phone.tap(Phone.SOFT_RIGHT); // resume
        phone.await("match resumed", () -> phone.i("GameCore.appMode") == 5);
        // Once play resumes, slots 1, 2 and 3 must hold squad entries 11, 12 and 13.
        for (int slot = 1; slot <= 3; slot++) {
            assertEquals("substitute on the pitch in slot " + slot, start[10 + slot], player(slot)[36]);
        }
    }

    @Test
    public void theChosenFormationLinesThePlayersUpAndBackRestoresIt() throws Exception {
        // With cheats unlocked, the pause screen takes the fast-clock sequence, after which
        // minuteMs reads 10.
        startQuickMatch(true);
        phone.tap(Phone.SOFT_LEFT);
        awaitScreen(PAUSE);
        for (int key : FAST_CLOCK) {
            phone.tap(key);
        }
        assertEquals(10, phone.i("GameCore.minuteMs"));

        moveTo(FORMATION_ITEM);
        phone.tap(KEY_5);
        awaitScreen(FORMATION);
        // The formation in effect before any change; 6 moves to the next one.
        int own = phone.i("GameScreen.formation");
        phone.tap(KEY_6);
        phone.await("next formation", () -> phone.i("GameScreen.formation") == own + 1);
        phone.tap(Phone.SOFT_RIGHT); // Cancel
        awaitScreen(PAUSE);
        assertEquals("Back restores the formation", own, phone.i("GameScreen.formation"));

        moveTo(FORMATION_ITEM);
        phone.tap(KEY_5);
        awaitScreen(FORMATION);
        // Taps 6 without waiting and rereads the formation each pass until it equals
        // FIVE_THREE_TWO.
        while (phone.i("GameScreen.formation") != FIVE_THREE_TWO) {
            phone.tap(KEY_6);
        }
        // the minimap's players: GameCore.previewFormation lays out teamStates[2] for its formation
        phone.await("minimap drawn", () -> ((int[][]) phone.get("GameCore.teamStates"))[2][1] == FIVE_THREE_TWO);
        // Cloned so that later changes to row 2 cannot alter the layout kept for comparison.
        int[] minimap = ((int[][]) phone.get("GameCore.teamStates"))[2].clone();
        phone.tap(KEY_5); // OK
        awaitScreen(PAUSE);
        moveTo(TACTICS_ITEM);
        phone.tap(KEY_5);
        awaitScreen(TACTICS);
        while (phone.i("GameScreen.tactics") != WIDE) {
            phone.tap(KEY_6);
        }
        phone.tap(KEY_5); // OK
        awaitScreen(PAUSE);
        phone.tap(Phone.SOFT_RIGHT); // resume
        phone.await("match resumed", () -> phone.i("GameCore.appMode") == 5);
        // Entries 1 and 2 of team 0's row hold the chosen formation and tactics once play resumes.
        assertEquals(FIVE_THREE_TWO, ((int[][]) phone.get("GameCore.teamStates"))[0][1]);
        assertEquals(WIDE, ((int[][]) phone.get("GameCore.teamStates"))[0][2]);

        // skipWait keeps 5 held during the match and releases it on the stats screen, which the
        // tap below then leaves.
        phone.await("half-time stats", () -> {
            skipWait();
            return phone.i("GameCore.appMode") == 2 && phone.i("GameScreen.screenId") == STATS;
        });
        phone.tap(KEY_5);
        phone.await("second-half kick-off", () -> phone.i("GameCore.appMode") == 5 && phone.i("GameCore.matchState") == KICK_OFF);
        phone.press(KEY_5); // lines the players up at once
        phone.await("players lined up", () -> phone.i("GameCore.matchState") == COUNTDOWN);
        phone.release(KEY_5);

        // When entry 6 of team 0's row is 1, each depth is mirrored as 160 - y before it is
        // compared.
        boolean mirrored = ((int[][]) phone.get("GameCore.teamStates"))[0][6] == 1;
        for (int slot = 0; slot < 9; slot++) { // the forwards (9, 10) stand at the centre spot
            // Shifting right by 16 keeps the upper 16 bits of the position, and the minimap value
            // is shifted the same way.
            int y = player(slot)[1] >> 16;
            if (mirrored) {
                y = 160 - y;
            }
            // From index 9 the minimap row holds an x and y pair per slot, so a slot's y sits at 9
            // + 2 * slot + 1; slot 3 reads index 16.
            int expected = minimap[9 + slot * 2 + 1] >> 16;
            // Each depth may differ from the formation's by at most 4.
            assertTrue("slot " + slot + " at depth " + y + ", the formation has " + expected, Math.abs(y - expected) <= 4);
        }
    }

    /** From the main menu, optionally unlocking the cheats there first, into a quick match. */
    private void startQuickMatch(boolean unlockCheats) throws Exception {
        phone = new Phone();
        awaitScreen(MAIN_MENU);
        if (unlockCheats) {
            for (int key : UNLOCK) {
                phone.tap(key);
            }
            // The unlock is confirmed through GameScreen.cheatsOn; the sequence's 2 and 8 taps
            // moved the highlight, so it goes back to item 0.
            assertTrue((Boolean) phone.get("GameScreen.cheatsOn"));
            moveTo(0);
        }
        phone.tap(KEY_5);
        awaitScreen(GAME_MODE);
        moveTo(QUICK_MATCH);
        phone.tap(KEY_5);
        awaitScreen(VENUE);
        phone.tap(KEY_5);
        phone.await("match", () -> phone.i("GameCore.appMode") == 5);
    }

    /** In a match a held key cuts the kick-off line-up and the end-of-half wait short. */
    private void skipWait() {
        // Key 5 is down exactly while appMode is 5, and held stops a repeated press or release
        // between polls.
        boolean down = phone.i("GameCore.appMode") == 5;
        if (down != held) {
            held = down;
            if (down) {
                phone.press(KEY_5);
            } else {
                phone.release(KEY_5);
            }
        }
    }

    /** Highlights a row of the squad list and presses 5 on it. */
    private void pick(int row) {
        moveTo(row);
        phone.tap(KEY_5);
    }

    private byte[] order() {
        // A copy, so snapshots such as start stay fixed while the game changes the order.
        return ((byte[]) phone.get("GameScreen.squadOrder")).clone();
    }

    /** The match data of the player in a slot of the first team (playerStates[0]). */
    private int[] player(int slot) {
        return ((int[][][]) phone.get("GameCore.playerStates"))[0][slot];
    }

    /** Presses 2 or 8 until the item is highlighted, one step at a time. */
    private void moveTo(int item) {
        while (phone.i("GameScreen.selectedItem") != item) {
            int at = phone.i("GameScreen.selectedItem");
            // Each tap waits for the highlight to move one step before the next tap is sent.
            int next = at < item ? at + 1 : at - 1;
            phone.tap(at < item ? KEY_8 : KEY_2);
            phone.await("item " + next + " highlighted", () -> phone.i("GameScreen.selectedItem") == next);
        }
    }

    private void awaitScreen(int screen) {
        // Accepts both appMode 2 and 3 as menu screens; screenId picks the screen.
        phone.await("menu screen " + screen, () -> (phone.i("GameCore.appMode") == 2 || phone.i("GameCore.appMode") == 3)
                && phone.i("GameScreen.screenId") == screen);
    }
}
