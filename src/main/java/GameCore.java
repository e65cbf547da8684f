/*
 * Runs a football match game on a full-screen canvas with its own thread. run repaints about every
 * 50 ms, and paint dispatches on appMode to the splash, menu screens, staged loaders or the match.
 * Each match frame calls update, which handles ball physics, the clock, set pieces, each team's
 * active player, scanning and player movement, and then drawMatch, which handles the camera, timed
 * restart states, depth-sorted drawing, replay recording and the HUD. Ball, players and teams live
 * in shared static int arrays, and matchState holds one bit per phase. Player behaviour starts
 * through applyAction from actionTable records, and loadMatchStage must allocate ball,
 * activePlayers and the tables before update or drawMatch run.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static; the instance supplies the canvas callbacks (paint, key events, show
 * and hide) and the thread body run, and keeps only awaitingKey as its own field.
 */
class GameCore
  extends FullCanvas
  implements Runnable
{
  public static final boolean DEBUG = false;
  /**
   * The resource readers reach getResourceAsStream through this, so it must be set before any
   * readResource call; the constructor assigns it before loadFormations.
   */
  public static MIDlet midlet;
  private static boolean initialized;
  private static Thread gameThread;
  /**
   * Frame offsets of the running animation, indexed by player[8] >> 2; player[8] steps by 2 and
   * wraps at 16, so each offset lasts two steps and the cycle reads 0, 1, 2, 1.
   */
  private static int[] walkCycle = { 0, 1, 2, 1 };
  /**
   * Maps the low byte of a key code to action bits: 1, 2, 4 and 8 are directions (keyDirections
   * reads bits 0-3), 16 passes or switches player, 32 shoots or slides, and 64 asks for a pause.
   * Unmapped codes give 0.
   */
  private static byte[] keyCodeMap;
  /**
   * Action bits of the key held now. keyPressed replaces it and keyReleased clears it. Game logic
   * clears single bits after acting on them, so one press acts once.
   */
  public static int keys;
  /**
   * Two-byte scratch for the little-endian short readers; only indices 0 and 1 are used.
   */
  private static byte[] readBuffer;
  public static GameScreen gameScreen;
  public static int randomValue;
  /**
   * Effect names in sound id order: id 0 is the whistle played as SOUND_WHISTLE, id 1 the end
   * whistle, and drawMatch plays id 4 when a card countdown ends.
   */
  private static String[] soundNames = { "whistle1", "whistle2", "crowd", "greatsave", "foul", "injury" };
  private static String[] musicNames = { "music" };
  public static SoundManager soundManager;
  /**
   * Set by showNotify; run then requeues the current music once in menu modes 1, 2 and 3 and
   * clears the flag.
   */
  public static boolean resumeMusic;
  public static boolean running;
  public static boolean venueChosen = false;
  /**
   * When set during mode 5 or 9, run leaves the match for menu loading (mode 1 with nextAppMode
   * 3). Key 0x40 and both canvas notifications set it.
   */
  public static boolean pauseRequested = false;
  /**
   * Stage counter for loadMatchStage and GameScreen.loadStage. Each stage that succeeds adds one,
   * and the last match stage sets it back to 0. The loading bar shows loadProgress out of 8.
   */
  public static int loadProgress;
  /**
   * Tick countdown for the timed match states. During the splash (mode 0) it instead holds the
   * millisecond time at which the current image appeared.
   */
  private static int stateTimer;
  /**
   * Match phase as a single bit, tested with masks: 2 is the kick-off line-up, 4 the kick-off
   * countdown, 16 the end of a half, 32 ball out, 64 and 128 the goal states, 256 and 512 the two
   * card states and 1024 the wait before a penalty. Values at or above MODE_OPEN_PLAY run the
   * per-tick block in update. In mode 0 it is the splash image index instead.
   */
  private static int matchState;
  /**
   * Frames to wait before a load begins; setMode 1 and 4 set it to 20.
   */
  private static int loadDelay;
  /**
   * Top-level mode chosen by setMode: 0 splash, 1 menu loading, 4 match loading, 5 match, 9
   * shoot-out match, 2, 3 and 6 menu screens, and 10 ends the thread. paint and run dispatch on
   * it.
   */
  public static int appMode;
  /**
   * Mode that the loaders enter after their last stage.
   */
  public static int nextAppMode;
  /**
   * Why a load began: 5 after a pause, 6 at half time, 7 at full time (updateMenuLoading then
   * calls onFullTime). Reasons 3 and 6 make the match loader skip the buffers that only a full
   * load allocates, so the match state survives.
   */
  public static int loadReason;
  /**
   * Restart state and team action kept by callFoul while a card is shown; drawMatch applies both
   * when the card countdown ends.
   */
  private static int pendingRestart;
  private static int pendingPose;
  /**
   * Goals for and against the user's side, taken from matchStats by setMode(7).
   */
  public static byte[] matchScore;
  /**
   * Index 0..10 into hintTextIds, rolled by setMode 1 and 4; the loading screen shows that hint.
   */
  public static byte hintIndex;
  public static int[] hintTextIds = { 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3 };
  public static byte venue;
  /**
   * Splash images: slots 0 and 1 hold logos, 2 and 3 the two backgrounds, and drawSplash shows
   * slot matchState. Slot 4 is never filled.
   */
  private static Image[] splashImages;
  /**
   * Counts draws of players whose status (slot 32) is 2, which stop getting the extra animation
   * after 60; callFoul resets it for each card.
   */
  private static int sendOffTicks;
  /**
   * Set when a set piece is arranged; while it is set, a key press lets update snap both teams to
   * their spots at once, which otherwise happens only in gameMode 0.
   */
  private static boolean walkUpSkippable;
  /**
   * Pitch tile map (144 by 36 tiles) for drawMap; the next two fields hold the image bytes and
   * palette blocks that loadPackedImage patches for a pitch variant.
   */
  private static byte[] pitchMap;
  private static byte[] pitchImageData;
  private static byte[] pitchPalettes;
  private static Image pitchImage;
  /**
   * Player sheets recoloured with each team's kit by makeKitImage in load stage 1.
   */
  private static Image team0Sprites;
  private static Image team1Sprites;
  /**
   * Six bytes per player frame: width, height, source x and y in the sheet, then the anchor
   * offsets that drawSprite subtracts from the draw position.
   */
  private static byte[] playerFrames;
  /**
   * Four kit colour indexes per team, at team * 4 + 0..3, into kitRgb and kitColorFamily.
   */
  private static byte[] kitColors;
  public static Image replayImage;
  public static byte replayBlink;
  private static Image targetImage;
  private static Image goalImage;
  private static Image ballImage;
  private static Image markerImage;
  private static Image penaltyImage;
  /**
   * Four bytes per goal piece frame: width, height, source x and source y.
   */
  private static byte[] goalFrames;
  /**
   * Marker and arrow frames, four bytes each; bytes 16 and 17 also serve as the width and height
   * used to centre any marker above a player.
   */
  private static byte[] markerFrames;
  private static byte[] fontData;
  private static byte[] penaltyMarkData;
  /**
   * True from the start of a shoot-out until the match ends; it changes scoring, restarts, keeper
   * reach, the camera and the HUD.
   */
  private static boolean inShootout;
  /**
   * Dive pick for the current shoot-out kick, 0..7, or -1 before one is drawn; it is reset after
   * every kick.
   */
  private static int shootoutDive = -1;
  /**
   * Number of shoot-out kicks begun. Its parity before the increment picks the kicking team (even
   * for team 0), and kicks past 10 are sudden death.
   */
  private static int shootoutKick;
  /**
   * 1 or 2; with 2, team 1 also charges and aims from the keys at penalties and shoot-out kicks.
   */
  public static int humanTeams;
  /**
   * Two-element scratch for a target x and y in 16.16 units.
   */
  private static int[] targetPos;
  /**
   * Four bytes per action, read by applyAction: the animation frame base, a flag copied to
   * player[16], the follow-up action, and the set-up flag bits.
   */
  private static byte[] actionTable;
  /**
   * Jump frames in triplets, one triplet per facing quadrant (player[25] >> 3); within a triplet
   * drawMatch picks by jump height.
   */
  private static byte[] jumpFrames = { 30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5 };
  /**
   * Screen-map y of the four goal pieces, used only to choose their depth slots.
   */
  private static int[] goalPartDepthY = { 216, 232, 56, 68 };
  /**
   * Corner flag positions in screen-map pixels, the projected space that drawMap scrolls, not
   * pitch units.
   */
  private static int[] cornerFlagX = { 66, 451, 703, 1090 };
  private static int[] cornerFlagY = { 176, 272, 16, 112 };
  private static Image cornerFlagImage;
  private static byte cornerFlagTick;
  /**
   * Asks update to rebuild the near-player list and switch the user's player on the next tick
   * without a key press; team 1 sets it after most of its kicks.
   */
  private static boolean switchPending;
  /**
   * Penalty aim set by updateAim: a sideways offset of -30..30 and a height of 0..55, both read
   * and scaled by shoot.
   */
  private static int aimOffset;
  private static int aimHeight;
  /**
   * Index of each team's current shoot-out kicker. It starts at 10 and steps down per kick,
   * wrapping to 10 and skipping sent-off players.
   */
  private static int[] shootoutKicker = { 10, 10 };
  /**
   * Shoot-out results shown in the HUD: -1 not taken, 0 missed, 1 scored.
   */
  private static byte[] shootoutMarks = new byte[10];
  /**
   * Screen-map x, y pairs for the goal pieces drawn by drawGoalPart.
   */
  private static short[] goalPartXY = { 213, 197, 212, 195, 867, 27, 867, 26 };
  /**
   * Ball record: 0-2 x, y and height in 16.16 pitch units, 3-5 their velocities, 6-8 a saved
   * position, 9 and 10 the formation column and row used at set pieces, 11 set while held, 12 set
   * while a pass travels, 13 a team index for updateKeeper, 14 a keeper one-shot flag, 15 a depth
   * bias, 16 the spin frame, 17 and 18 the dribble offset.
   */
  private static int[] ball;
  /**
   * Team index of the last player to touch the ball; 0 means a keeper, which scoreGoal and the
   * half-end check treat specially.
   */
  private static byte lastTouchSlot;
  private static int prevBallX;
  private static int prevBallY;
  /**
   * Octant 0..7 of the ball's last movement, which picks its sprite column.
   */
  private static int ballHeading;
  // Each team's active player, an entry of playerStates: the user's player (team 0) or the CPU's
  private static int[][] activePlayers;
  /**
   * Per team: 0 team index, 1 formation, 2 tactic, 4 current team action, 5 count of players that
   * reached their spot, 6 the end (0 attacks the goal at y 0, 1 the goal at y 160), 8 goals, and
   * 9..30 the target x and y for slots 0..10. Row 2 only serves previewFormation.
   */
  public static int[][] teamStates;
  /**
   * Per player: 0-2 x, y and jump phase, 3-4 velocity, 5 vertical speed, 6 ticks left to the
   * target, 7 its movingMask bit, 8 animation phase, 9 cached ball cell, 10 action, 11 follow-up
   * action, 12 index, 14 set while holding the ball, 15 role, 17 frame base, 18 end, 22 lock
   * ticks, 24 +1 or -1 by end, 25 facing octant times 4, 26-28 pass targets, 32 status, 33 name
   * index, 34 packed stats, 35 32768 over speed, 36 squad slot.
   */
  public static int[][][] playerStates;
  /**
   * Formation spots in pixels: formationX is indexed by ball column 0..23 and formationY by ball
   * row 0..31. Each row has four interleaved lanes per slot, at (slot << 2) + lane.
   */
  private static byte[][] formationX;
  private static byte[][] formationY;
  /**
   * Per-team counts of players in 8-unit cells, 16 cells per row, kept up to date by scanPlayers.
   */
  private static byte[][] cellCounts;
  /**
   * Cell that each player was counted in, or -1, so scanPlayers can remove the old count before
   * adding the new one.
   */
  private static int[][] playerCells;
  /**
   * Pressure sector of each opponent within 12 units of the ball, or -1; opponentsBySector counts
   * them per sector.
   */
  private static int[] opponentSector;
  private static byte[] opponentsBySector;
  /**
   * Direction (0..31) of each opponent within 30 units of the ball, or -1; opponentsByDirection
   * counts them per direction.
   */
  private static int[] opponentDirection;
  private static byte[] opponentsByDirection;
  /**
   * Team treated as attacking; it picks the formation lanes, the camera lead, the ball carrier in
   * activePlayers and which team kicks at restarts.
   */
  private static int possessionTeam;
  /**
   * Set when the ball leaves a player. While it is clear and team 0 has the ball, the near-player
   * switch in update does not run.
   */
  private static boolean ballReleased;
  /**
   * Heading bits 0..7 that are blocked at the pitch edges, per ball column and row, filled in load
   * stage 6.
   */
  private static byte[] columnBlockMask;
  private static byte[] rowBlockMask;
  /**
   * Draw-order buckets with slot = screen y >> 2 and -1 for empty. Entries under 22 are players
   * (index << 1 | team), 22 is the ball, 23-26 goal pieces and 35-38 corner flags. drawMatch fills
   * them and empties each as it draws.
   */
  private static byte[] depthSlots;
  /**
   * 0 for the normal pitch; other values pick a pitch image variant and change bounce, rolling
   * friction, slide speed and player strength.
   */
  public static byte pitchCondition;
  public static boolean visible;
  /**
   * Ring of 8000 shorts, 4 per entry. A -32768 marker with the view x and y starts each frame,
   * followed by one entry per object drawn.
   */
  private static short[] replayBuffer;
  /**
   * Next write index into replayBuffer, always a multiple of 4.
   */
  private static int replayPos;
  private static int replayStart;
  private static int replayEnd;
  /**
   * 0 for no replay, 1 when one is asked for after a goal, 2 while it plays.
   */
  private static byte replayState;
  /**
   * Shared scratch for score text and formation roles.
   */
  public static byte[] scratchBuffer;
  /**
   * Team mate picked for the delayed restart kick; the kick action reads it.
   */
  private static int kickTarget;
  /**
   * The user's pass candidates by team index, or -1: shortPassTarget and longPassTarget come from
   * the carrier's record, and crossTarget is for a lofted ball near goal.
   */
  private static int shortPassTarget;
  private static int longPassTarget;
  private static int crossTarget;
  /**
   * Set when a through ball to shortPassTarget fits the carrier's position.
   */
  private static boolean throughBallOn;
  private static boolean shortTargetFound;
  /**
   * Player index 1..10 whose spot update refreshes this tick.
   */
  private static int repositionIndex;
  /**
   * Clamped screen positions and arrow frames for team mates off screen; a direction of -1 hides
   * the arrow.
   */
  private static int longPassArrowX;
  private static int longPassArrowY;
  private static int longPassArrowDir;
  private static int shortPassArrowX;
  private static int shortPassArrowY;
  private static int shortPassArrowDir;
  private static int controlledArrowX;
  private static int controlledArrowY;
  private static int controlledArrowDir;
  /**
   * One bit per player (player[7]); update and drawMatch apply velocity and count down arrival
   * only for players whose bit is set.
   */
  private static int movingMask;
  /**
   * lastKicker is the movingMask bit of the player who last released the ball, who cannot touch it
   * again until lastKickerTicks runs out.
   */
  private static int lastKickerTicks;
  private static int lastKicker;
  /**
   * Ticks until the near-player list is rebuilt; -1 forces a rebuild at the next switch.
   */
  private static int nearRefreshTicks;
  /**
   * Smoothed camera in screen-map pixels; 1 << 30 in camX means reset, so drawMatch jumps straight
   * to its target.
   */
  private static int camX;
  private static int camY;
  /**
   * Camera offset ahead of the ball toward the goal being attacked, in 16.16.
   */
  private static int cameraLeadX;
  private static int cameraLeadY;
  /**
   * Ticks during which the key combination in lastTurnKeys is ignored; it also spaces out kick-off
   * skips.
   */
  private static int keyCooldown;
  private static int lastTurnKeys;
  /**
   * User player index drawn with the control marker this frame, or -1.
   */
  private static int highlightedPlayer;
  /**
   * Edge recorded by ballOut for restartAfterOut: 1 side, 2 top, 3 bottom.
   */
  private static int outEdge;
  /**
   * Player and team to be sent off when the red card countdown ends.
   */
  private static int sentOffPlayer;
  private static int sentOffTeam;
  /**
   * True in open play and in shoot-out states; movePlayers lets players touch the ball only then.
   */
  private static boolean ballInPlay;
  /**
   * Allow the user to shoot and pass; setMode sets both true.
   */
  private static boolean shootEnabled;
  private static boolean passEnabled;
  /**
   * Sum of pressureWeights over the opponents within 12 units of the ball.
   */
  private static int ballPressure;
  /**
   * Pressure added for an opponent close to the ball, by the dx-based sector from scanPlayers.
   */
  private static byte[] pressureWeights = { 50, 50, 30, 10, 10, 10, 30, 50 };
  /**
   * State of the linear congruential generator in nextRandom; the constructor advances it by the
   * clock.
   */
  private static long randomSeed = -739132197L;
  private static int matchCount;
  /**
   * 1 once the ball has been inside the pitch in open play; until then leaving the field does not
   * count as out.
   */
  private static int ballInsidePitch;
  /**
   * Index into playerNames of the player named in event messages.
   */
  private static int namedPlayer;
  /**
   * Team index of the last toucher; scoreGoal copies it into scorerIndex.
   */
  private static int lastTouchIndex;
  private static int scorerIndex;
  /**
   * Match minute, derived in update from clockOrigin and minuteMs; it stays frozen outside
   * MODE_OPEN_PLAY and MODE_KEEPER_BALL.
   */
  private static int clockMinute;
  private static int clockOrigin;
  /**
   * Milliseconds per match minute.
   */
  public static int minuteMs;
  /**
   * 0 in normal time, 1 and up in extra time; a half lasts 45 minutes in period 0 and 15 after.
   */
  private static int period;
  /**
   * 0 for the first half of the current period, 1 for the second.
   */
  private static int half;
  /**
   * Mode copied by beginMatch; 4 picks menu screen 26 in setMode(3), and 5 decides between full
   * time and more play in drawMatch.
   */
  private static int gameMode;
  /**
   * Team whose score is written first; together with half it also picks the kick-off team.
   */
  private static int homeTeam;
  private static int defaultDelay;
  /**
   * Makes the next setMode 5 or 9 reset ball, teams and clock; without it, the teams only have
   * their shapes rebuilt.
   */
  public static boolean fullReset;
  /**
   * True until the first kick-off after a reset; in state 2 the camera then stays on the kicker.
   */
  public static boolean openingKickOff;
  /**
   * Charge values 7..70 in steps of 7, where 7 means not charged; above 7 drawPowerBar shows them.
   */
  public static int shotPower;
  public static int passPower;
  /**
   * Set while the key is held; a release with power above 7 sets the matching Released flag.
   */
  private static boolean shotCharging;
  private static boolean shotReleased;
  private static boolean passCharging;
  private static boolean passReleased;
  /**
   * True while an event message is drawn; passes are not picked then.
   */
  private static boolean messageShown;
  /**
   * Frames spent in a message-showing state; the message appears for frames 10..35.
   */
  private static int msgTicks;
  /**
   * Team mate picked by choosePassTarget, or -1.
   */
  private static int passTarget;
  /**
   * Calls of choosePassTarget since the restart began; the first pick comes on the 18th.
   */
  private static int holdTicks;
  private static int diveCooldown;
  private static byte phaseByte;
  private static boolean doneFlag;
  /**
   * True when no player holds the ball (ball[11] is 0). update sets it each tick and touchBall
   * results change it.
   */
  private static boolean ballFree;
  /**
   * Pulse 0..3 moves the pass pointer dot outward, advancing every 2 frames.
   */
  private static int pulse;
  private static int pulseTimer;
  /**
   * Prebuilt HUD bar images, made once in load stage 4 from hudSheet tiles.
   */
  private static Image scoreBarImage;
  private static Image powerBarImage;
  private static Image nameBarImage;
  private static Image hudSheet;
  private static Image powerFillImage;
  /**
   * Four bytes per HUD frame: width, height, source x and source y.
   */
  private static byte[] hudFrames;
  /**
   * Makes the next update re-anchor the clock once; both canvas notifications set it.
   */
  public static boolean resyncClock;
  /**
   * Set by the last match stage so that the loading bar reads 100.
   */
  public static boolean loadComplete = false;
  /**
   * 256 steps per full turn, in 16.16 fixed point, so 65536 is 1.0.
   */
  // Sine table; index + 64 gives the cosine
  private static int[] sinTable;
  /**
   * Angle table read by lookupAngle: eight 64-entry blocks by quadrant and octant, then 8 bytes
   * for equal magnitudes.
   */
  private static byte[] atanTable;
  // maps the direction keys (bits 0-3) to one of 8 directions
  private static byte[] keyDirections = { 0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0 };
  /**
   * True when the DEMO application property is on; the launch counter is then loaded.
   */
  public static boolean demoMode;
  public static boolean infinite = false;
  public static boolean autoPlay = true;
  /**
   * Launch count from the record store, capped at 5.
   */
  public static int launchCount;
  /**
   * Kit colours as 24-bit RGB values, indexed by the kitColors entries.
   */
  private static int[] kitRgb = {
    0, 15856373, 1315607, 15790285, 15790208, 15920957, 15789888, 15851318, 15385923, 13412399, 
    15839278, 15782537, 15968593, 14581563, 14904367, 12930071, 14503488, 12859689, 9836332, 15612977, 
    14428714, 12393527, 11868983, 14299464, 11545667, 9835048, 10229582, 15133421, 16700892, 16626108, 
    16017543, 12148888, 7619979, 6702216, 14207941, 12889234, 12884368, 11044210, 11095639, 10502218, 
    9910593, 10414789, 6339716, 104873, 3837832, 34454, 9540412, 3846184, 4620345, 3372885, 
    14410746, 10529456, 10529456, 11325950, 4873310, 8552585, 1315607, 11325950, 11325950, 1668548, 
    3955897, 5588138, 3359914, 2245785, 2244761 };
  /**
   * Colour group of each kitRgb entry; in load stage 1, two kits in the same group count as a
   * clash.
   */
  private static int[] kitColorFamily = { 0, 4, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 0, 0, 0, 0, 0, 4, 8, 8, 8, 0, 0, 0, 1, 1, 2, 2, 2, 8, 1, 1, 1, 4, 4, 4, 9, 4, 4, 3, 9, 9, 2, 2, 2, 2, 2, 2 };
  /**
   * Crossing point written by lineIntersect; updateKeeper may then replace hitX with its own pick.
   */
  public static int hitX;
  public static int hitY;
  /**
   * Scrolling map state for drawMap: the tile bytes, the tile sheet, the 136-pixel wrap buffer,
   * the map size in tiles and the last view origin.
   */
  private static byte[] tileMap;
  private static Image tileSheet;
  private static Image scrollBuffer;
  private static Graphics scrollGraphics;
  private static int mapWidth;
  private static int mapHeight;
  private static int lastViewX;
  private static int lastViewY;
  /**
   * Near-player cycling for the user's team: nextNearSlot is the next slot to switch to, and
   * nearLast bounds the cycle.
   */
  private static int nextNearSlot;
  private static int nearLast;
  /**
   * Slot 0 is a sentinel left out of the sort. Slots from 1 hold the squared distances and team
   * indexes of the user's players near the ball.
   */
  private static int[] nearDistances = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
  private static int[] nearPlayers = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
  /**
   * Shoot-out score box offset. It is set to -50 per kick and raised by one per frame, and
   * positive values slide the box up.
   */
  private static int scoreBoxRise;
  private static int tickValue;
  /**
   * Set when the canvas is hidden; paint then shows a prompt, and the next key resumes.
   */
  boolean awaitingKey;
  /**
   * Guards paint against running a frame twice at once.
   */
  public static boolean painting;
  /**
   * Formation records from forms.bin, 5 rows of 11 bytes per formation, read by
   * fillFormationRoles, buildShape and layoutPlayers.
   */
  public static byte[] formationData;
  /**
   * Scratch used while building one shape: the base depth row per band and the depth offset per
   * formation line.
   */
  private static int[] baseDepthRows = { 0, 0, 0, 0 };
  private static int[] lineDepthOffsets = { 0, 0, 0, 0, 0 };

  /**
   * Modes are single bits so that masks can test several at once; for example, 0x1a000 covers
   * MODE_KEEPER_BALL and the 0x8000 and 0x10000 modes.
   */
  private static final int MODE_SHOOTOUT_SETUP = 2048;
  /**
   * Open play; states at or above this value run the per-tick block in update.
   */
  private static final int MODE_OPEN_PLAY = 4096;
  private static final int MODE_KEEPER_BALL = 8192;
  private static final int MODE_SHOOTOUT_RESOLVE = 1048576;
  /**
   * Ticks that pass before lastKicker is cleared again after its countdown runs out.
   */
  private static final int IDLE_TIMEOUT = 1000;
  /**
   * Sound ids for playSfx, in soundNames order.
   */
  private static final int SOUND_WHISTLE = 0;
  private static final int SOUND_END_WHISTLE = 1;
  
  /**
   * Sets up input tables, sound, the player and team arrays, the menu screen and splash images,
   * then enters mode 0. Match buffers such as ball and activePlayers are made later, by
   * loadMatchStage.
   */
  public GameCore(MIDlet app)
  {
    System.gc();
    // Reads the application property before anything else, since the launch counter must be loaded
    // in demo mode.
    String str = app.getAppProperty("DEMO");
    // Any letter case of "on" turns demo mode on. loadLaunchCount runs before midlet and the fields
    // below are assigned.
    demoMode = (str != null) && (str.toLowerCase().equals("on"));
    if (demoMode) {
      loadLaunchCount();
    }
    resumeMusic = false;
    running = true;
    midlet = app;
    loadProgress = 0;
    keyCodeMap = new byte[256];
    readBuffer = new byte[4];
    matchScore = new byte[2];
    kitColors = new byte[8];
    randomValue = 0;
    sendOffTicks = 0;
    soundManager = new SoundManager(midlet);
    System.out.println("loading sound");
    soundManager.loadSounds(soundNames, 2, musicNames, 1);
    System.out.println("loadED sound");
    // Row 2 of teamStates serves previewFormation; each player record has 37 ints.
    teamStates = new int[3][32];
    playerStates = new int[2][11][37];
    doneFlag = true;
    gameScreen = new GameScreen(this);
    for (int i = 0; i < 256; i++) {
      keyCodeMap[i] = 0;
    }
    // Key codes ('1'..'9', '#', '*' and the negative soft/arrow codes masked to a byte) to action bits
    keyCodeMap[Canvas.KEY_NUM2] = 4;
    keyCodeMap[Canvas.KEY_NUM8] = 8;
    keyCodeMap[Canvas.KEY_NUM4] = 1;
    keyCodeMap[Canvas.KEY_NUM6] = 2;
    keyCodeMap[Canvas.KEY_NUM5] = 16;
    keyCodeMap[Canvas.KEY_NUM1] = 5;
    keyCodeMap[Canvas.KEY_NUM3] = 6;
    keyCodeMap[Canvas.KEY_NUM7] = 9;
    keyCodeMap[Canvas.KEY_NUM9] = 10;
    scoreBoxRise = 0;
    keyCodeMap[Canvas.KEY_POUND] = 16;
    keyCodeMap[Canvas.KEY_STAR] = 32;
    // Negative key codes arrive here after keyPressed masks them with 255; -3 lands at 253.
    keyCodeMap[253] = 1;
    keyCodeMap[252] = 2;
    keyCodeMap[255] = 4;
    keyCodeMap[254] = 8;
    keyCodeMap[251] = 16;
    keyCodeMap[250] = 64;
    keyCodeMap[249] = 32;
    try
    {
      // Five slots, of which the loop fills 0..3.
      splashImages = new Image[5];
      // i 0 and 1 load the logos; i 2 loads both backgrounds into slots 2 and 3, collecting
      // garbage around them.
      for (int i = 0; i < 3; i++) {
        if (i != 2)
        {
          splashImages[i] = Image.createImage("/logo" + i + ".png");
        }
        else
        {
          System.gc();
          splashImages[i] = Image.createImage("/bg_a.png");
          System.gc();
          splashImages[i + 1] = Image.createImage("/bg_b.png");
        }
      }
    }
    catch (Exception e) {}
    pulseTimer = 4;
    switchPending = false;
    // formationData must be present before any team shape or layout is built.
    loadFormations();
    scratchBuffer = new byte[30];
    System.gc();
    ballHeading = 0;
    // Advances the generator 0..255 times, by the low byte of the clock, so each start gives a
    // different sequence.
    for (int i = (int)System.currentTimeMillis() & 0xFF; i > 0; i--) {
      nextRandom();
    }
    setMode(0);
    // paint draws nothing until this is set.
    initialized = true;
    resyncClock = false;
  }
  
  /**
   * Starts the loop only once. stopThread only nulls the reference, and run checks that reference
   * at the top of each pass to end.
   */
  public synchronized void startThread()
  {
    if (gameThread == null)
    {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }
  
  public synchronized void stopThread()
  {
    gameThread = null;
  }
  
  /**
   * Linear congruential step on a 64-bit seed. The result is seed bits 16..47, so it can be
   * negative, and callers mask the bits they need.
   */
  public static int nextRandom()
  {
    randomSeed = (1103515245L * randomSeed + 12345L);
    return (int)(randomSeed >> 16);
  }
  
  /**
   * Reads up to length bytes, and the tail stays zero if the stream ends early. A missing
   * resource or read error returns null.
   */
  public static byte[] readResource(String path, int length)
  {
    byte[] data;
    try
    {
      // A missing resource gives a null stream, the read then throws into the catch, and null is
      // returned.
      InputStream in = midlet.getClass().getResourceAsStream(path);
      data = new byte[length];
      int remaining = length;
      int chunk;
      // read may return fewer bytes than asked, so offset and remaining move by each chunk until
      // the buffer is full or read returns -1.
      for (int offset = 0; (remaining > 0) && ((chunk = in.read(data, offset, remaining)) >= 0); offset += chunk, remaining -= chunk) {}
      in.close();
    }
    catch (Exception e)
    {
      data = null;
    }
    return data;
  }
  
  /**
   * length is a byte count, read as length >> 1 little-endian shorts, and an odd last byte is
   * ignored. Errors leave the array partly filled. This shares readBuffer with readShortResource,
   * so calls must not overlap across threads.
   */
  public static void readShortsInto(String path, int length, short[] out)
  {
    try
    {
      InputStream in = midlet.getClass().getResourceAsStream(path);
      // Each pass builds one short; the inner loop retries until both bytes arrive or the stream
      // ends. At end of stream the short is built from whatever readBuffer already holds.
      for (int j = 0; j < length >> 1;)
      {
        int remaining = 2;
        int offset = 0;
        int chunk = 0;
        for (;;)
        {
          chunk = in.read(readBuffer, offset, remaining);
          if (chunk > 0)
          {
            remaining -= chunk;
            offset += chunk;
          }
          if (remaining > 0 && chunk != -1) {
            continue;
          }
          // Little-endian: the bytes 0x34, 0x12 give 0x1234.
          out[j] = ((short)((readBuffer[0] & 0xFF) | (readBuffer[1] & 0xFF) << 8));
          
          j++;
          break;
        }
      }
      in.close();
    }
    catch (Exception e) {}
  }
  
  /**
   * Same reading as readShortsInto, but into a new array of length >> 1 shorts, or null on any
   * error.
   */
  public static short[] readShortResource(String path, int length)
  {
    short[] data;
    try
    {
      InputStream in = midlet.getClass().getResourceAsStream(path);
      data = new short[length >> 1];
      for (int j = 0; j < length >> 1;)
      {
        int remaining = 2;
        int offset = 0;
        int chunk = 0;
        for (;;)
        {
          chunk = in.read(readBuffer, offset, remaining);
          if (chunk > 0)
          {
            remaining -= chunk;
            offset += chunk;
          }
          if (remaining > 0 && chunk != -1) {
            continue;
          }
          data[j] = ((short)((readBuffer[0] & 0xFF) | (readBuffer[1] & 0xFF) << 8));
          
          j++;
          break;
        }
      }
      in.close();
    }
    catch (Exception e)
    {
      data = null;
    }
    return data;
  }
  
  // CRC-32 over the bytes from start - 4 up to end
  private static int crc32(byte[] data, int start, int end)
  {
    // Reflected polynomial 0xEDB88320, preset to -1 and inverted at the end. end is
    // exclusive.
    start -= 4;
    // With start moved back by 4, the checksum covers the 4 bytes before the data as well as the
    // data.
    int length = end - start;
    int crc = -1;
    for (int m = 0; m < length; m++)
    {
      // The cast to byte sign-extends, but only the low 8 bits survive the next mask.
      int value = (byte)(data[(m + start)] & 0xFF);
      value = (crc ^ value) & 0xFF;
      // Bitwise form of the table CRC: eight shift-and-xor steps per byte.
      for (int n = 0; n < 8; n++) {
        if ((value & 0x1) != 0) {
          value = value >>> 1 ^ 0xEDB88320;
        } else {
          value >>>= 1;
        }
      }
      // Folds the processed low byte into the remaining 24 bits.
      crc >>>= 8;
      crc ^= value;
    }
    return crc ^ 0xFFFFFFFF;
  }
  
  /**
   * Copies the given variant of a packed block into the template in place, then decodes its first
   * imageLength bytes. The header holds a little-endian destination offset (bytes 0..3) and a block
   * length (4..7). Variants follow back to back at the same length, so variant n starts at 8 +
   * length * n.
   */
  public static Image loadPackedImage(byte[] imageData, byte[] palettes, int imageLength, int variant)
  {
    // Both header words are little-endian, from palettes[0..3] and palettes[4..7].
    int offset = (palettes[0] & 0xFF) | (palettes[1] & 0xFF) << 8 | (palettes[2] & 0xFF) << 16 | (palettes[3] & 0xFF) << 24;
    
    int blockLength = (palettes[4] & 0xFF) | (palettes[5] & 0xFF) << 8 | (palettes[6] & 0xFF) << 16 | (palettes[7] & 0xFF) << 24;
    
    // Patches imageData in place, so a later call with another variant overwrites this one.
    System.arraycopy(palettes, 8 + blockLength * variant, imageData, offset, blockLength);
    return Image.createImage(imageData, 0, imageLength);
  }
  
  // Writes two three-shade colour ramps into the image data, then updates the trailing checksum
  public static Image makeKitImage(byte[] imageData, int imageLength, int firstColor, int secondColor)
  {
    Image image = null;
    // Big-endian data length from bytes 33..36. The checksum is stored right after those data
    // bytes, at 41 + paletteLength.
    int paletteLength = (imageData[33] & 0xFF) << 24 | (imageData[34] & 0xFF) << 16 | (imageData[35] & 0xFF) << 8 | imageData[36] & 0xFF;
    for (int m = 0; m < 3; m++) {
      for (int k = 0; k < 3; k++)
      {
        // Shade m of channel k: m 0 keeps the channel, m 1 subtracts 40 and m 2 subtracts 60,
        // clamped at 0. A channel of 200 gives 200, 160 and 140; k 0, 1 and 2 take bits 16, 8 and
        // 0 of the colour.
        int value = (firstColor >> (2 - k) * 8 & 0xFF) - (50 - 10 * m) * m;
        if (value < 0) {
          value = 0;
        }
        // firstColor's ramp fills bytes 50..58 and secondColor's fills bytes 41..49.
        imageData[(41 + (9 + m * 3) + k)] = ((byte)(value & 0xFF));
        value = (secondColor >> (2 - k) * 8 & 0xFF) - (50 - 10 * m) * m;
        if (value < 0) {
          value = 0;
        }
        imageData[(41 + (0 + m * 3) + k)] = ((byte)(value & 0xFF));
      }
    }
    // The checksum is written big-endian right after the data, matching the PNG chunk order of
    // length, type, data and CRC that the offsets 33, 37 and 41 follow.
    int k = crc32(imageData, 41, 41 + paletteLength);
    imageData[(41 + paletteLength + 0)] = ((byte)(k >> 24 & 0xFF));
    imageData[(41 + paletteLength + 1)] = ((byte)(k >> 16 & 0xFF));
    imageData[(41 + paletteLength + 2)] = ((byte)(k >> 8 & 0xFF));
    imageData[(41 + paletteLength + 3)] = ((byte)(k >> 0 & 0xFF));
    // A failed decode returns null.
    try
    {
      image = Image.createImage(imageData, 0, imageLength);
    }
    catch (Exception e) {}
    return image;
  }
  
  /**
   * time counts hundredths of a second, 6000 per minute, and is written as "M:SS.hh" with 0 at
   * index 7, so 12345 gives "2:03.45". The array needs 8 bytes, and only minutes 0..9 give one
   * digit.
   */
  public static void formatTime(int time, byte[] out)
  {
    int minutes = time / 6000;
    time %= 6000;
    out[0] = ((byte)((minutes & 0xF) + 48));
    out[7] = 0;
    // Fills from the right: indexes 6 and 5 take the hundredths, 4 the '.', 3 and 2 the seconds
    // and 1 the ':'.
    for (int j = 6; j >= 1; j--) {
      if (j == 4)
      {
        out[j] = 46;
      }
      else if (j == 1)
      {
        out[j] = 58;
      }
      else
      {
        out[j] = ((byte)(time % 10 + 48));
        time /= 10;
      }
    }
  }
  
  /**
   * Writes 64 bytes into atanTable from offset, starting at startValue and adding step
   * after each entry whose bit is set. The bits come from data[16..23], high bit
   * first. Start 0, step 1 and bits 1, 0, 1 give 0, 1, 1, 2.
   */
  private static void fillAtanBlock(byte[] data, int startValue, int offset, int step)
  {
    int value = startValue;
    int byteIndex = 16;
    int bit = 7;
    for (int m = 0; m < 64; m++)
    {
      atanTable[(m + offset)] = ((byte)value);
      // Every block reads the same 64 step bits, data[16..23]; only the start value and the step
      // differ.
      if ((data[byteIndex] & 1 << bit) != 0) {
        value += step;
      }
      bit--;
      if (bit < 0)
      {
        bit = 7;
        byteIndex++;
      }
    }
  }
  
  // Builds a full 256-entry sine table from the stored quarter wave
  private static void initSinTable()
  {
    sinTable = new int[256];
    byte[] samples = readResource("/sin.bin", 128);
    int index = 0;
    // Pass 0 builds entries 0..127 from the 64 stored samples, and pass 1 repeats them negated for
    // 128..255.
    for (int j = 0; j < 2; j++)
    {
      int entry = 0;
      int stride = 2;
      int offset = 0;
      while (entry < 128)
      {
        int value;
        // Entry 64 is exactly 1.0. After it the offset walks back, so entry 64 + k reads the same
        // sample as 64 - k; entry 65 reads sample 63, like entry 63.
        if (entry == 64)
        {
          value = 65536;
          stride = -stride;
        }
        else
        {
          // Samples are unsigned little-endian 16-bit values, so the stored quarter wave is
          // non-negative and below 1.0.
          value = (samples[(offset + 0)] & 0xFF) | (samples[(offset + 1)] & 0xFF) << 8;
        }
        if (j == 1) {
          value = -value;
        }
        sinTable[index] = value;
        index++;entry++;offset += stride;
      }
    }
    samples = null;
    System.gc();
  }
  
  /**
   * Works on the infinite lines through the two point pairs. The fraction is not checked against
   * 0..256, so true only means they are not parallel, and the crossing point goes to hitX and
   * hitY.
   */
  public static boolean lineIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
  {
    // numerator and denominator are the cross products of the two-line intersection formula; the
    // denominator is zero for parallel lines.
    int numerator = (x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3);
    
    int denominator = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
    if (denominator == 0) {
      return false;
    }
    // fraction is the position along the first segment in 8.8 fixed point, where 256 is its end. For
    // (0,0)-(10,0) against (5,-5)-(5,5): numerator = 50, denominator = 100, fraction = 128, hitX = 5.
    // numerator << 8 overflows once the coordinate products pass about 2^23.
    int fraction = (numerator << 8) / denominator;
    hitX = (x1 + (fraction * (x2 - x1) >> 8));
    hitY = (y1 + (fraction * (y2 - y1) >> 8));
    return true;
  }
  
  /**
   * Keeps the sheet and tile bytes and sets the last view to Integer.MAX_VALUE, so the first
   * drawMap redraws the whole buffer.
   */
  private static void initMap(Image sheet, byte[] tiles, int width, int height)
  {
    tileSheet = sheet;
    tileMap = tiles;
    mapWidth = width;
    mapHeight = height;
    lastViewX = Integer.MAX_VALUE;
    lastViewY = Integer.MAX_VALUE;
    // 136 pixels is 17 tiles, one more than the 128-pixel view.
    scrollBuffer = Image.createImage(136, 136);
    scrollGraphics = scrollBuffer.getGraphics();
  }
  
  /**
   * Drops the map and its buffer; drawMap must not run again before initMap.
   */
  private static void releaseMap()
  {
    tileSheet = null;
    tileMap = null;
    scrollGraphics = null;
    scrollBuffer = null;
  }
  
  // Draws the tile map through a 136x136 wrap-around buffer, redrawing only the tile rows and columns that scrolled in
  private static void drawMap(int x, int y, Graphics g)
  {
    // Clamps the view so that the 128-pixel window stays inside the map, which is mapWidth << 3
    // pixels wide.
    if (x >= (mapWidth << 3) - 128) {
      x = (mapWidth << 3) - 128 - 1;
    }
    if (x < 0) {
      x = 0;
    }
    if (y >= (mapHeight << 3) - 128) {
      y = (mapHeight << 3) - 128 - 1;
    }
    if (y < 0) {
      y = 0;
    }
    int viewX = x;
    int viewY = y;
    Graphics buffer = scrollGraphics;
    // The 136-pixel buffer holds 17 tiles, one more than the 128-pixel view, so a partly scrolled
    // tile still has a whole cell. originX and originY are the view origin inside the wrapped buffer.
    int originX = viewX % 136;
    int originY = viewY % 136;
    int moveX = viewX - lastViewX;
    int moveY = viewY - lastViewY;
    if (moveX < 0) {
      moveX = -moveX;
    }
    if (moveY < 0) {
      moveY = -moveY;
    }
    int cellX = originX >> 3 << 3;
    int cellY = originY & 0xFFFFFFF8;
    // A jump of more than one tile on either axis redraws all 17x17 cells. This includes the first
    // call after initMap, where lastViewX is Integer.MAX_VALUE.
    if ((moveX > 8) || (moveY > 8))
    {
      for (int cell = 0; cell < 17; cell++)
      {
        // One buffer column per pass: the index starts one map row above the view, and the inner
        // loop adds mapWidth before each read to walk down 17 tiles.
        int mapIndex = (viewY >> 3) * mapWidth + (viewX >> 3) + cell - mapWidth;
        for (int row = 17; row > 0; row--)
        {
          // The tile byte's high nibble is its sheet column and its low nibble its sheet row, 8
          // pixels each: byte 0x23 gives sheetX 16 and sheetY 24.
          int tile = (tileMap[(mapIndex += mapWidth)] & 0xFF) << 3;
          int sheetX = tile >> 7 << 3;
          int sheetY = tile & 0x7F;
          // The clip limits drawImage to the 8x8 cell, so only one tile of the sheet lands in the
          // buffer.
          buffer.setClip(cellX, cellY, 8, 8);
          buffer.drawImage(tileSheet, cellX - sheetX, cellY - sheetY, Graphics.TOP | Graphics.LEFT);
          cellY += 8;
          if (cellY >= 136) {
            cellY = 0;
          }
        }
        cellX += 8;
        if (cellX >= 136) {
          cellX = 0;
        }
      }
    }
    else
    {
      int tile;
      // A new tile column: moving right, it lies 16 tiles to the right, which is 128 pixels along
      // the wrapped buffer from the origin; moving left, the origin column itself is new.
      if (viewX >> 3 != lastViewX >> 3)
      {
        int bufferX = originX >> 3 << 3;
        int bufferY = originY & 0xFFFFFFF8;
        int j = (viewY >> 3) * mapWidth + (viewX >> 3);
        if (viewX > lastViewX)
        {
          bufferX += 128;
          if (bufferX >= 136) {
            bufferX -= 136;
          }
          j += 16;
        }
        int mapIndex = j - mapWidth;
        for (int cell = 17; cell > 0; cell--)
        {
          tile = (tileMap[(mapIndex += mapWidth)] & 0xFF) << 3;
          j = tile >> 7 << 3;
          int sheetY = tile & 0x7F;
          buffer.setClip(bufferX, bufferY, 8, 8);
          buffer.drawImage(tileSheet, bufferX - j, bufferY - sheetY, Graphics.TOP | Graphics.LEFT);
          bufferY += 8;
          if (bufferY >= 136) {
            bufferY = 0;
          }
        }
      }
      // Same for a new tile row, walking 17 tiles across from the new top or bottom row.
      if (viewY >> 3 != lastViewY >> 3)
      {
        int bufferX = originX >> 3 << 3;
        int bufferY = originY & 0xFFFFFFF8;
        int j = (viewY >> 3) * mapWidth + (viewX >> 3);
        if (viewY > lastViewY)
        {
          bufferY += 128;
          if (bufferY >= 136) {
            bufferY -= 136;
          }
          j += 16 * mapWidth;
        }
        int mapIndex = j - 1;
        for (int cell = 17; cell > 0; cell--)
        {
          tile = (tileMap[(++mapIndex)] & 0xFF) << 3;
          j = tile >> 7 << 3;
          int sheetY = tile & 0x7F;
          buffer.setClip(bufferX, bufferY, 8, 8);
          buffer.drawImage(tileSheet, bufferX - j, bufferY - sheetY, Graphics.TOP | Graphics.LEFT);
          bufferX += 8;
          if (bufferX >= 136) {
            bufferX = 0;
          }
        }
      }
    }
    // The buffer wraps on both axes, so four blits offset by 136 put the view back together.
    // The first shows the buffer from (originX, originY) on; the other three add the wrapped parts.
    g.drawImage(scrollBuffer, -originX, -originY, Graphics.TOP | Graphics.LEFT);
    g.drawImage(scrollBuffer, 136 - originX, -originY, Graphics.TOP | Graphics.LEFT);
    g.drawImage(scrollBuffer, -originX, 136 - originY, Graphics.TOP | Graphics.LEFT);
    g.drawImage(scrollBuffer, 136 - originX, 136 - originY, Graphics.TOP | Graphics.LEFT);
    
    // Stored only after drawing, so the next call compares against this frame's view.
    lastViewX = viewX;
    lastViewY = viewY;
  }
  
  /**
   * Returns an angle 0..255 for the vector (dx, dy), with sinTable[angle] as the x part and
   * sinTable[angle + 64] as the y part, so 0 points to +y and 64 to +x.
   */
  private static int lookupAngle(int dx, int dy)
  {
    // block picks one of eight 64-entry blocks in atanTable. 0x100 marks negative x, 0x80 marks
    // negative y, and 0x40 marks |x| > |y|, where the pair is swapped.
    int block = 0;
    if (dx < 0)
    {
      block |= 0x100;
      dx = -dx;
    }
    if (dy < 0)
    {
      block |= 0x80;
      dy = -dy;
    }
    int angle;
    if (dx == dy)
    {
      // Equal magnitudes would give a ratio of 64, past the end of a block, so they read 512 + (block
      // >> 6). 0x40 is never set here, so the offset is 0, 2, 4 or 6.
      angle = atanTable[(512 + (block >> 6))] & 0xFF;
    }
    else
    {
      int swap;
      if (dy < dx)
      {
        block |= 0x40;
        swap = dx;
        dx = dy;
        dy = swap;
      }
      if (dy == 0) {
        angle = atanTable[block] & 0xFF;
      } else {
        // (dx << 6) / dy is the smaller magnitude over the larger, scaled to 0..63, which indexes
        // inside the block: dx 1 and dy 4 read entry 16.
        angle = atanTable[((dx << 6) / dy + block)] & 0xFF;
      }
    }
    return angle;
  }
  
  /**
   * Floor square root by Newton steps from value, stopping once the guess stops falling and
   * returning the lowest guess. 10 goes 5, 3, 3 and returns 3; 8 goes 4, 3, 2, 3 and returns 2.
   * Zero and negatives return 1.
   */
  private static int isqrt(int value)
  {
    if (value <= 0) {
      return 1;
    }
    int next = value;
    int guess;
    do
    {
      guess = next;
      next = guess + value / guess >> 1;
    } while ((next < guess) && (next > 0));
    return guess;
  }


    /**
     * Builds a 13-character line in scratchBuffer: three name bytes, the scores with '-' (45) between
     * them, then three more name bytes. It draws that line in one piece, or in split parts in
     * bonus mode or appMode 9. In those two modes teams 0 and 1 are fixed; otherwise homeTeam
     * comes first.
     */
    private static void drawScores(Graphics g, int x, int y) {
        int firstTeam, secondTeam;
        if ( inShootout || (appMode == 9)) {
            firstTeam = 0;
            secondTeam = 1;
        }
		else {
            firstTeam = homeTeam;
            secondTeam = homeTeam ^ 1;
        }
        int firstScore = teamStates[firstTeam][8];
        int secondScore = teamStates[secondTeam][8];
        int i;
        for (i = 0; i < 13; ++i) {
            scratchBuffer[i] = 32;
        }
        for (i = 0; i < 3; ++i) {
            // Copies bytes 1..3 of each team code.
            scratchBuffer[i] = gameScreen.teamCodes[firstTeam][i + 1];
            scratchBuffer[i + 10] = gameScreen.teamCodes[secondTeam][i + 1];
        }
        // Example: firstScore = 12 gives '1' at 4 and '2' at 5; 7 leaves slot 4 blank, so the units
        // digit always sits next to the dash.
        scratchBuffer[5] = (byte)((firstScore % 10) + '0');
        if (firstScore >= 10) {
            scratchBuffer[4] = (byte)((firstScore / 10) + '0');
        }
        scratchBuffer[6] = 45;
        i = 7;
        if (secondScore >= 10) {
            scratchBuffer[7] = (byte)((secondScore / 10) + '0');
            ++i;
        }
		else {
            // In the split layout a single-digit second score goes to index 8, so indexes 7..8
            // read as a blank and a digit.
            if (inShootout || (appMode == 9)) {
                ++i;
            }
        }
        scratchBuffer[i] = (byte)((secondScore % 10) + '0');
        scratchBuffer[i + 13] = 0;
        if ( !inShootout && (appMode != 9)) {
            y -= 2;
            gameScreen.drawText(g, scratchBuffer, 0, 13, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The split layout puts the names in column x 5 and the scores in column x 30, on two rows
        // spaced by the font height plus 6.
        y += 3;
        gameScreen.drawText(g, scratchBuffer, 0, 3, 5, y - 3, Graphics.TOP | Graphics.LEFT);
        gameScreen.drawText(g, scratchBuffer, 10, 3, 5, y + gameScreen.fontTable[377] + 3, Graphics.TOP | Graphics.LEFT);
        gameScreen.drawText(g, scratchBuffer, 4, 2, 30, y - 3, Graphics.TOP | Graphics.LEFT);
        gameScreen.drawText(g, scratchBuffer, 7, 2, 30, y + gameScreen.fontTable[377] + 3, Graphics.TOP | Graphics.LEFT);
        int rowStep = 15;
        rowStep -= 4;
        y -= 3;
        int margin = 2;
        // result markers, two rows of five
        for (i = 9; i >= 0; --i) {
            byte frame = shootoutMarks[9 - i];
            if (frame == -1) {
                frame = 0;
            }
			else {
                if (frame == 1) {
                    frame = 2;
                }
				else {
                    if (frame == 0) {
                        frame = 1;
                    }
                }
            }
            // i >> 1 picks column 0..4 and (i & 1) ^ 1 picks the row. Example: i = 9 reads
            // shootoutMarks[0] into column 4, top row; i = 8 reads shootoutMarks[1] into column 4,
            // bottom row. Columns step left by penaltyMarkData[0] + 1.
            int markX = (x + 70 + -2 + -(((i >> 1) + 1) * (penaltyMarkData[0] + 1)));
            int markY = (y + margin + margin + ((i & 1) ^ 1) * rowStep);
            drawSprite(g, penaltyImage, penaltyMarkData, frame, markX, markY, true);
        }
    }

    /**
     * Resets every player except those whose slot 32 is 3 (injured), then gives each one its role from
     * fillFormationRoles. Roles are written for all 11 players.
     */
    private static void initTeam(int[] teamState, int team, int end) {
        // teamState[0] must be set before buildTeamShape, which picks the table columns from it.
        teamState[0] = team;
        teamState[6] = end;
        teamState[4] = 0;
        teamState[3] = 0;
        buildTeamShape(teamState, formationX, formationY);
        fillFormationRoles(teamState[1], scratchBuffer);
        for (int i = 0; i < 11; ++i) {
            if (playerStates[team][i][32] != 3) {
                resetPlayer(playerStates[team][i], teamState, i);
            }
            playerStates[team][i][15] = scratchBuffer[i];
        }
    }

    /**
     * Rebuilds the shape tables and roles after a reload while keeping player positions, then
     * places a corner taker when the whole team stands idle.
     */
    private static void refreshTeam(int[] teamState, int team) {
        boolean anyActive = false;
        buildTeamShape(teamState, formationX, formationY);
        fillFormationRoles(teamState[1], scratchBuffer);
        for (int i = 0; i < 11; ++i) {
            playerStates[team][i][15] = scratchBuffer[i];
            if (playerStates[team][i][10] != 4) {
                anyActive = true;
            }
        }
        // Acts only when all 11 players are idle (action 4) and the team action is 9 (corner).
        if (( !anyActive) && (teamState[4] == 9)) {
            if (possessionTeam == team) {
                int taker = findTaker(team, 5);
                int ballX = ball[0];
                int takerX;
                // Left of x 48 the taker goes 2 units before the ball; on the right it goes 3
                // units past it.
                if (ballX < 3145728) {
                    takerX = ballX - 131072;
                }
				else {
                    takerX = ballX + 196608;
                }
                setPosition(playerStates[team][taker], takerX, ball[1]);
                applyAction(playerStates[team][taker], teamState, 0, 0, 26);
            }
        }
    }

    /**
     * Prefers a player whose role is one beside role, on the side set by the half the ball is in
     * and by teamStates[team][6]. Failing that it takes a player with role itself, and failing both it
     * returns 9. Only players with slot 32 below 3 count. When several match, the highest index wins.
     */
    private static int findTaker(int team, int role) {
        int sideRole;
        int roleMatch;
        if (((ball[0] < 3145728) && (teamStates[team][6] == 1)) || ((ball[0] > 3145728) && (teamStates[team][6] == 0))) {
            sideRole = role + 1;
        }
		else {
            sideRole = role - 1;
        }
        roleMatch = -1;
        int taker = -1;
        for (int i = 0; i < 11; ++i) {
            if (playerStates[team][i][32] < 3) {
                if (playerStates[team][i][15] == sideRole) {
                    taker = i;
                }
                if (playerStates[team][i][15] == role) {
                    roleMatch = i;
                }
            }
        }
        if (taker == -1) {
            taker = roleMatch;
        }
        if (taker == -1) {
            taker = 9;
        }
        return taker;
    }

    /**
     * Sends all 11 players toward their formation spots for the ball's stored cell (ball[9],
     * ball[10]). With snap set, walking players jump to their arrival point or their spot instead,
     * and outfield spots are first pushed away from the ball when defending or at a penalty.
     */
    private static void positionTeam(int[][] players, int[] teamState, boolean snap) {
        int takerWaiting = 0;
        boolean moved = false;
        boolean penalty = false;
        if (teamState[4] == 12) {
            penalty = true;
        }
        int team = teamState[0];
        // Each table entry holds 4 interleaved bytes, one per (side, team) pair, so entry i lives at
        // (i << 2) + lane.
        int lane = (possessionTeam << 1) + team;
        byte[] spotsX = formationX[ball[9]];
        byte[] spotsY = formationY[ball[10]];
        for (int i = 0; i < 11; ++i) {
            targetPos[0] = (spotsX[(i << 2) + lane] & 0xFF) << 16;
            targetPos[1] = (spotsY[(i << 2) + lane] & 0xFF) << 16;
            // Player 0, the keeper, is never adjusted.
            if ((i != 0) && ((possessionTeam != team) || (penalty == true))) {
                keepAwayFromBall(targetPos, (penalty == true) ? 1 : 0);
            }
            if (snap == true) {
                int action = players[i][10];
                // These set-piece actions keep their own targets; of them, 25, 14, 29, 35 and 31
                // are moved on to their arrival point by velocity times the ticks left, then get
                // their follow-up action.
                if (( (action == 15) || (action == 14) || (action == 30) || (action == 29) || (action == 35) || (action == 26) || (action == 25) || (action == 36) || (action == 31))) {
                    if ((action == 25) || (action == 14) || (action == 29) || (action == 35) || (action == 31)) {
                        setPosition(players[i], (players[i][0] + (players[i][6] * players[i][3])), (players[i][1] + (players[i][6] * players[i][4])));
                        applyAction(players[i], teamState, 0, 0, players[i][11]);
                        moved = true;
                    }
                } else {
                    // Players with status 2, 3 or 4 are not teleported.
                    if (( players[i][32] != 3) && (players[i][32] != 2) && (players[i][32] != 4)) {
                        setPosition(players[i], targetPos[0], targetPos[1]);
                        applyAction(players[i], teamState, 0, 0, 4);
                        moved = true;
                    }
                }
                if (players[i][10] == 26) {
                    takerWaiting = 1;
                }
            } else {
                applyAction(players[i], teamState, targetPos[0], targetPos[1], 5);
            }
        }
        // A corner (team action 9) in which someone moved and no taker waits gets a taker placed
        // beside the ball.
        if (( (takerWaiting != 1) && (teamState[4] == 9)) && ((possessionTeam == team) && (moved))) {
            int taker = findTaker(team, 5);
            int ballX = ball[0];
            int takerX;
            if (ballX < 3145728) {
                takerX = ballX - 131072;
            }
			else {
                takerX = ballX + 196608;
            }
            setPosition(players[taker], takerX, ball[1]);
            applyAction(players[taker], teamState, 0, 0, 26);
        }
    }

    /**
     * Sets one team's action and starts matching player actions; callers run it for both teams in
     * turn. Team actions seen here: 0 walk-on, 1 line-up, 2 kick-off, 3 scorer run, 4 stand, 5
     * walk off, 7 side-edge restart, 8 and 10 keeper restarts, 9 corner, 11 free kick, 12 penalty,
     * 13 sending off and 14 shoot-out.
     */
    private static void applyTeamAction(int[] teamState, int action, boolean includeKeeper) {
        teamState[4] = action;
        int team = teamState[0];
        int[][] players = playerStates[team];
        int unavailable = 0;
        for (int i = 0; i < 11; ++i) {
            if (players[i][32] >= 3) {
                unavailable += 1;
            }
        }
        // teamState[5], the arrival count, starts at the number of players whose slot 32 is 3 or more.
        teamState[5] = unavailable;
        switch (action) {
        case 0: {
            resetKickState();
            placePlayersOffscreen(teamState);
            // Players start off the pitch at x -10, -18 and onward and run to x 13. The targets
            // are then replaced by kick-off spots, which the later snap uses.
            for (int i = 0; i < 11; ++i) {
                if (players[i][32] < 3) {
                    applyAction(players[i], teamState, 0, 0, 0);
                    setPosition(players[i], teamState[9 + i * 2 + 0], teamState[9 + i * 2 + 1]);
                }
            }
            placePlayersAtLine(teamState);
            int owner = teamState[0];
            for (int i = 0; i < 11; ++i) {
                if (players[i][32] < 3) {
                    steerTowards(players[i], teamState[9 + i * 2 + 0], teamState[9 + i * 2 + 1], i);
                }
            }
            layoutPlayers(teamState, possessionTeam, true, false);
            activePlayers[owner] = players[10];
            break;
        }
        case 1:
            layoutPlayers(teamState, possessionTeam, true, false);
            // Status 3 players take part in this line-up; only sent-off players (status 4) are
            // left out.
            for (int i = 0; i < 11; ++i) {
                if (players[i][32] < 4) {
                    applyAction(players[i], teamState, 0, 0, 1);
                }
            }
            activePlayers[team] = players[10];
            break;
        case 2:
            resetKickState();
            for (int i = 0; i < 11; ++i) {
                applyAction(players[i], teamState, 0, 0, 4);
            }
            // The kicking side's player 10 gets action 2, which update turns into a pass to player
            // 9 through player[27].
            if (possessionTeam == team) {
                applyAction(players[9], teamState, 0, 0, 9);
                applyAction(players[10], teamState, 0, 0, 2);
                players[10][27] = 9;
                players[10][26] = 9;
                players[9][27] = -1;
                players[9][26] = -1;
                if (possessionTeam == 0) {
                    longPassTarget = 9;
                    shortPassTarget = 9;
                }
            }
            activePlayers[team] = players[10];
            break;
        case 3: {
            int scorer = scorerIndex;
            int roll = nextRandom();
            roll &= 0xFF;
            int spotX;
            int spotY;
            // either keep the current spot or pick a random one along the line
            if (roll > 128) {
                spotX = (players[scorer][0] >> 16);
                spotY = (players[scorer][1] >> 16);
            }
			else {
                // With roll at most 128, spotX is 0..24. The left half maps this to 1..25 and the right
                // half to 95 - spotX, which is 71..95. spotY is 1, or 159 when the team's end is 1.
                spotX = ((roll * 48) >> 8);
                if (players[scorer][0] < 3145728) {
                    spotX += 1;
                } else {
                    spotX = 95 - spotX;
                }
                spotY = 1;
                if (teamState[6] == 1) {
                    spotY = 160 - spotY;
                }
            }
            spotX = spotX << 16;
            spotY = spotY << 16;
            applyAction(players[scorer], teamState, spotX, spotY, 5);
            // Lowers each runner's arrival count by its index, so the runners stop on different
            // ticks.
            players[scorer][6] -= scorer;
            for (int i = 5; i < 11; ++i) {
                if (players[i][32] < 4) {
                    applyAction(players[i], teamState, spotX, spotY, 5);
                    players[i][6] -= i;
                }
            }
            break;
        }
        case 4:
            // When includeKeeper is false, player 0 (the keeper) keeps his current action.
            for (int i = includeKeeper ? 0 : 1; i < 11; ++i) {
                applyAction(players[i], teamState, 0, 0, 4);
            }
            break;
        case 5:
            placePlayersOffscreen(teamState);
            // Everyone walks to the off-pitch spots with action 24.
            for (int i = 0; i < 11; ++i) {
                applyAction(players[i], teamState, teamState[9 + i * 2 + 0], teamState[9 + i * 2 + 1], 24);
            }
            break;
        case 7:
            positionTeam(players, teamState, false);
            walkUpSkippable = true;
            if (possessionTeam == team) {
                int taker = findTaker(team, 5);
                // The taker aims 1 unit right of the ball in the left half and 2 units right in
                // the right half.
                int offsetX = ball[0] < 3145728 ? 65536 : 131072;
                holdTicks = 0;
                applyAction(players[taker], teamState, ball[0] + offsetX, ball[1], 14);
                activePlayers[team] = players[taker];
            }
            break;
        case 8: {
            int lane = (possessionTeam << 1) + team;
            layoutPlayers(teamState, possessionTeam, false, false);
            for (int i = 1; i < 11; ++i) {
                applyAction(players[i], teamState, teamState[9 + i * 2 + 0], teamState[9 + i * 2 + 1], 5);
            }
            if (possessionTeam == team) {
                holdTicks = 0;
                // players[0][24] is ±1 after resetPlayer, so this shifts y by 4 units. Shifting by 18 is
                // 4 times the 65536 unit.
                int keeperY = (players[0][24] << 18);
                keeperY = (ball[1] - keeperY);
                applyAction(players[0], teamState, ball[0], keeperY, 16);
                activePlayers[team] = players[0];
                activePlayers[1 - team] = players[10];
                switchPending = true;
            }
            break;
        }
        case 9:
            positionTeam(players, teamState, false);
            walkUpSkippable = true;
            if (possessionTeam == team) {
                int taker = findTaker(team, 5);
                holdTicks = 0;
                int px = ball[0];
                int takerX;
                if (px < 3145728) {
                    takerX = px - 131072;
                }
				else {
                    takerX = px + 196608;
                }
                applyAction(players[taker], teamState, takerX, ball[1], 25);
                activePlayers[team] = players[taker];
            }
            break;
        case 10: {
            int lane = (possessionTeam << 1) + team;
            layoutPlayers(teamState, possessionTeam, false, false);
            for (int i = 1; i < 11; ++i) {
                applyAction(players[i], teamState, teamState[9 + i * 2 + 0], teamState[9 + i * 2 + 1], 5);
            }
            if (( (possessionTeam == team) && (includeKeeper))) {
                // 10 units from the goal line at y 0, or 150 when the team's end is 0.
                int keeperY = 10;
                if (teamState[6] == 0) {
                    keeperY = 160 - keeperY;
                }
                holdTicks = 0;
                applyAction(players[0], teamState, 3145728, keeperY << 16, 27);
                activePlayers[team] = players[0];
            }
            break;
        }
        case 11: {
            positionTeam(players, teamState, false);
            walkUpSkippable = true;
            if (possessionTeam != team) {
                // The defending side only builds a wall.
                formWall(team);
                break;
            }
            int taker = findTaker(team, 5);
            holdTicks = 0;
            // The free-kick taker starts player[23] units from the ball in y.
            applyAction(players[taker], teamState, ball[0], ball[1] - (players[taker][23] << 16), 29);
            activePlayers[team] = players[taker];
            break;
        }
        case 12:
            positionTeam(players, teamState, false);
            if (possessionTeam == team) {
                // At a penalty the taker is the role-9 player and goes to 2 units short of the
                // ball, on the side set by the team's end.
                int taker = findTaker(team, 9);
                int dy = -131072;
                if (teamState[6] == 0) {
                    dy = -dy;
                }
                applyAction(players[taker], teamState, ball[0], ball[1] + dy, 31);
                activePlayers[team] = players[taker];
            }
            break;
        case 13:
            for (int i = 10; i >= 0; --i) {
                applyAction(players[i], teamState, 0, 0, 4);
            }
            if (sentOffTeam == team) {
                // The sent-off player walks to (-20, 80), off the pitch.
                applyAction(players[sentOffPlayer], teamState, -1310720, 5242880, 5);
            }
            break;
        case 14:
            lineUpForShootout(players, teamState);
            if (possessionTeam == team) {
                int taker = findTaker(team, 9);
                resetPlayer(players[taker], teamState, taker);
                // Starts the taker at (48, 120) in units before he moves toward the ball.
                players[taker][0] = 3145728;
                players[taker][1] = 7864320;
                applyAction(players[taker], teamState, ball[0], ball[1] - 196608, 31);
                activePlayers[team] = players[taker];
            }
            break;
        default:
            break;
        }
    }

    /**
     * Puts every player with status below 4 on its kick-off spot and sets the arrival count to 11,
     * the value drawMatch's state 2 waits for on both teams.
     */
    private static void snapToKickOff(int[] teamState) {
        layoutPlayers(teamState, possessionTeam, true, false);
        int team = teamState[0];
        for (int i = 0; i < 11; ++i) {
            if (playerStates[team][i][32] < 4) {
                setPosition(playerStates[team][i], teamState[9 + i * 2 + 0], teamState[9 + i * 2 + 1]);
                applyAction(playerStates[team][i], teamState, 0, 0, 4);
            }
        }
        teamState[5] = 11;
    }

    /**
     * Clears slots 0..31 only, so status, name index, stats and squad slot (32..36) survive.
     */
    private static void resetPlayer(int[] player, int[] teamState, int index) {
        for (int i = 0; i < 0x20; ++i) {
            player[i] = 0;
        }
        player[12] = index;
        player[18] = teamState[6];
        // The shift amount is (10 - index) * 2 + teamState[0], so each player/team pair gets its own
        // bit among bits 0..21. Example: index 10 and team 1 gives 1 << 1 = 2; index 0 and team
        // 0 gives 1 << 20.
        player[7] = 1 << (10 - index) * 2 + teamState[0];
        if (player[18] == 1) {
            player[24] = 1;
        } else {
            player[24] = -1;
        }
    }

    /**
     * Clears all charge and pass-target state; called whenever the ball changes hands or play
     * stops.
     */
    private static void resetKickState() {
        shotCharging = false;
        passCharging = false;
        throughBallOn = false;
        shortTargetFound = false;
        longPassTarget = -1;
        shortPassTarget = -1;
        crossTarget = -1;
        shotPower = 7;
        shotCharging = false;
        passCharging = false;
        passPower = 7;
        passReleased = false;
        shotReleased = false;
    }

    /**
     * Starts action for player: takes its record from actionTable, then does the action's own set-up.
     */
    private static void applyAction(int[] player, int[] teamState, int destX, int destY, int action) {
        // Sent-off players (status 4) ignore every action.
        if (player[32] == 4) return;
        
        int previousAction = player[10];
        // Team 0's players never get the automatic chase actions 20 and 21; they get 12 instead.
        if (teamState[0] == 0 && (action == 20 || action == 21)) {
            action = 12;
        }
        if (action == -1) {
            action = 4;
        }
        
        // Each action record is 4 bytes in actionTable.
        int recordOffset = action * 4;
        int playerIndex = player[12];
        
        player[10] = action;
        player[17] = actionTable[recordOffset + 0] & 0xFF;
        player[16] = actionTable[recordOffset + 1];
        player[11] = actionTable[recordOffset + 2];
        // The lock timer and animation phase start at 0; flag 32 below may set the lock.
        player[22] = 0;
        player[8] = 0;
        
        int actionFlags = actionTable[recordOffset + 3];
        if (action == 16) {
            actionFlags |= 32;
        }
        
        // Flag 1, 2, 4, 8, 16, 32, 64
        if ((actionFlags & 1) != 0) steerTowards(player, destX, destY, playerIndex);
        if ((actionFlags & 2) != 0) { movingMask &= ~player[7]; }
        if ((actionFlags & 4) != 0) teamState[5]++;
        if ((actionFlags & 8) != 0) {
            if (player[0] < 3145728) player[25] = 8; else player[25] = 24;
        }
        if ((actionFlags & 16) != 0) {
            if (player[18] == 0) player[25] = 16; else player[25] = 0;
        }
        if ((actionFlags & 32) != 0) {
            // Lock length by difficulty: level 1 gives 18, level 0 gives 14, and level 2 gives 23,
            // since -18 >> 2 is -5.
            player[22] = 18 - ((1 - GameScreen.difficultyLevel) * 18 >> 2);
            if (action == 33 && pitchCondition == 1) {
                // Adds the level term back, so with pitchCondition 1 this action always ends at 18.
                int current = player[22];
                player[22] = current + ((1 - GameScreen.difficultyLevel) * 18 >> 2);
            }
        }
        if ((actionFlags & 64) != 0) player[21] = clockMinute;
        
        // Action-specific
        if (action == 4) {
            int dx = ball[0] - player[0] >> 16;
            int dy = ball[1] - player[1] >> 16;
            int facing;
            // Within 3 units of the ball the player faces by his end; farther away, octants 3..6
            // toward the ball face octant 4 and the rest octant 0.
            if (dx * dx + dy * dy < 9) {
                if (player[18] == 0) facing = 4; else facing = 0;
            } else {
                int octant = (lookupAngle(dx, dy) + 16 & 0xE0) >> 5;
                if (octant > 2 && octant <= 6) facing = 4; else facing = 0;
            }
            // player[25] holds octant * 4 (0..28), the same scale steerTowards writes. player[25] << 3
            // turns it back into a 256-step angle.
            player[25] = facing << 2;
            movingMask &= ~player[7];
            
        } else if (action == 1) {
            steerTowards(player, teamState[9 + playerIndex * 2 + 0], teamState[9 + playerIndex * 2 + 1], teamState[0]);
            
        } else if (action == 18) {
            steerTowards(player, ball[0], ball[1], teamState[0]);
            
        } else if (action == 9) {
            player[21] = 9;
            
        } else if (action == 10) {
            // Dribble start: an arrival count of 10000 keeps the action from expiring, and all
            // pass and shot charges are reset.
            player[21] = 0; player[30] = 0; player[6] = 10000; player[27] = -1; player[26] = -1; player[28] = -1; player[14] = 1; shotPower = 7; shotReleased = false; passPower = 7; passReleased = false; passCharging = false; shotCharging = false; throughBallOn = false; shortTargetFound = false;
            if (teamState[0] == 0) {
                // A user player taking the ball from action 4, 9 or 12 stops, shows frame base 30
                // and drops a pending pass key.
                if (previousAction == 4 || previousAction == 9 || previousAction == 12) {
                    player[17] = 30; movingMask &= ~player[7]; keys &= ~16;
                }
            } else {
                // For team 1 the y velocity becomes the speed byte times 512 in its attacking
                // direction, so speed 88 gives 45056, about 0.69 units per tick; x velocity is
                // kept.
                player[31] = 0; player[4] = player[24] * (player[34] & 0xFF) << 9;
                movingMask |= player[7];
            }
            // Facing snaps to the octant of the current velocity, and ball[17] and ball[18] hold 3
            // sine units along it; movePlayers carries the ball at half that ahead of the player.
            player[25] = (lookupAngle(player[3], player[4]) + 16 & 0xE0) >> 5 << 2;
            ball[17] = sinTable[player[25] << 3] * 3;
            ball[18] = sinTable[(player[25] << 3) + 64 & 0xFF] * 3;
            
        } else if (action == 12) {
            // A user tackler that is standing still stops and faces his attacking direction.
            if (teamState[0] == 0) {
                player[6] = 10000;
                if ((movingMask & player[7]) == 0) {
                    keys &= ~16; player[17] = 30; player[3] = 0; player[4] = 0;
                    if (player[18] == 0) player[25] = 16; else player[25] = 0;
                }
            } else {
                // teamState[0] is the team index, so XOR with 1 picks the other team's lead player. It must
                // be 0 or 1.
                int[] opponent = activePlayers[teamState[0] ^ 1]; int targetX;
                int targetY;
                // When the opponent's bit is set in movingMask, it is moving, so the target leads
                // it by 16 times its velocity.
                if ((movingMask & opponent[7]) != 0) { targetX = opponent[0] + (opponent[3] << 4); targetY = opponent[1] + (opponent[4] << 4); }
                else { targetX = opponent[0]; targetY = opponent[1]; }
                player[20] = opponent[25]; steerTowards(player, targetX, targetY, teamState[0]);
            }
        } else if (action == 39 || action == 40) {
            { int savedSpeed = player[34]; player[34] = (player[34] & 0xFF) << 1; player[35] = 32768 / player[34]; steerTowards(player, destX, destY, player[12]); player[34] = savedSpeed; player[35] = 32768 / (savedSpeed & 0xFF); }
            
        } else if (action == 20 || action == 21 || action == 45) {
            { int targetX, targetY;
                // A free ball is chased 4 ticks ahead of its position; a held ball or an opposing
                // carrier is chased directly, led by 16 ticks of velocity when it moves.
                if (action == 20 || action == 45) {
                    if (ball[11] == 0) { targetX = ball[0] + (ball[3] << 2); targetY = ball[1] + (ball[4] << 2); }
                    else { targetX = ball[0]; targetY = ball[1]; }
                } else {
                    int[] opponent = activePlayers[teamState[0] ^ 1];
                    if ((movingMask & opponent[7]) != 0) { targetX = opponent[0] + (opponent[3] << 4); targetY = opponent[1] + (opponent[4] << 4); }
                    else { targetX = opponent[0]; targetY = opponent[1]; }
                }
                // player[20] holds the last squared distance (40000 to start) and player[21] an 8
                // tick re-aim countdown, both read by update's chase cases.
                steerTowards(player, targetX, targetY, teamState[0]); player[6] = 100; player[20] = 40000; player[21] = 8;
            }
        } else if (action == 33) {
            // Slide: 1.5 times the running speed along the facing, 2.25 times on pitchCondition 1,
            // for 13 ticks.
            movingMask |= player[7];
            { int angle = player[25] << 3;
            player[3] = sinTable[angle] * (player[34] & 0xFF) * 3 / 2 >> 8;
            player[4] = sinTable[angle + 64 & 0xFF] * (player[34] & 0xFF) * 3 / 2 >> 8; }
            player[6] = 13;
            if (pitchCondition == 1) {
                player[3] = player[3] * 3 / 2; player[4] = player[4] * 3 / 2;
            }
        } else if (action == 15) {
            // The ball is put at the player, held, 3.125 units high.
            ball[11] = 1; ball[0] = player[0]; ball[1] = player[1]; ball[2] = 204800; player[14] = 1;
        } else if (action == 44) {
            { int savedSpeed = player[34]; player[34] = (player[34] & 0xFF) * 3 >> 1; player[35] = player[35] = 32768 / player[34]; steerTowards(player, destX, destY, player[12]); player[34] = savedSpeed; player[35] = player[35] = 32768 / (savedSpeed & 0xFF); }
        } else if (action == 5) {
            // Keep the target inside the vertical bounds
            if (player[12] == 0 && (destY < 0 || destY >= 10485760)) {
                if (destY < 0) steerTowards(player, destX, 100, playerIndex);
                else steerTowards(player, destX, 10420224, playerIndex);
            }
        }
    }
    
    /**
     * Set entity position.
     */
    private static void setPosition(int[] player, int x, int y) {
        player[0] = x; player[1] = y;
    }
    
    /**
     * Run toward the target point: sets velocity, facing and ticks to arrive; cfgIdx is unused
     */
    private static void steerTowards(int[] player, int targetX, int targetY, int cfgIdx) {
        if (player[32] <= 4) {
            int dx = targetX - player[0] >> 16;
            int dy = targetY - player[1] >> 16;
            int dist = isqrt(dx * dx + dy * dy);
            int angle = lookupAngle(dx, dy);
            // player[35] is 32768 / speed byte, so player[6] = dist * 128 / speed. With dist 40 and
            // speed 64, that gives 80.
            player[6] = dist * player[35] >> 8;
            // Velocity is the unit direction times the speed byte over 128, so speed 128 moves 1
            // unit per tick and 64 half a unit.
            player[3] = sinTable[angle] * (player[34] & 0xFF) >> 7;
            player[4] = sinTable[angle + 64 & 0xFF] * (player[34] & 0xFF) >> 7;
            // A random start in the walk cycle, 0, 4, 8 or 12, keeps players from stepping in
            // time.
            player[8] = (nextRandom() & 3) << 2;
            // Facing is the octant times 4: angle 70 rounds to octant 2 and is stored as 8.
            player[25] = (angle + 16 & 0xE0) >> 3;
            movingMask |= player[7];
        }
    }
    
    /**
     * Steer toward target only if the new direction is close to the current one
     */
    private static void turnTowards(int[] player, int targetX, int targetY, int cfgIdx) {
        // Unlike steerTowards, this does not check player[32], does not set player[8] and does not
        // touch movingMask.
        int dx = targetX - player[0] >> 16;
        int dy = targetY - player[1] >> 16;
        int dist = isqrt(dx * dx + dy * dy);
        int angle = lookupAngle(dx, dy);
        // Check direction hasn't changed too much
        int newDir = (angle + 16 & 0xE0) >> 3;
        int oldDir = player[25];
        // diff is the facing change in 32 steps per turn, wrapped to -16..15; a change beyond 8, a
        // quarter turn, keeps the old course.
        int diff = (newDir - oldDir + 16 & 0x1F) - 16;
        if (diff < -8 || diff > 8) return;
        player[6] = dist * player[35] >> 8;
        player[3] = sinTable[angle] * (player[34] & 0xFF) >> 7;
        player[4] = sinTable[angle + 64 & 0xFF] * (player[34] & 0xFF) >> 7;
        player[25] = (angle + 16 & 0xE0) >> 3;
    }
    
    /**
     * Kick the ball: sets its velocity, remembers the kicker and ends his possession
     */
    private static void kickBall(int[] kicker, int angle, int speed, boolean resetPos) {
        // Ball speed is the speed byte over 128 units per tick, as in steerTowards.
        ball[3] = sinTable[angle] * speed >> 7;
        ball[4] = sinTable[angle + 64 & 0xFF] * speed >> 7;
        ball[5] = 0;
        // lastKicker blocks this player's touch in movePlayers until update counts lastKickerTicks
        // below zero, six ticks later.
        lastKickerTicks = 5;
        lastKicker = kicker[7];
        kicker[14] = 0;
        ballReleased = true;
        ball[11] = 0;
        resetKickState();
    }
    
    /**
     * Shoot at goal: a penalty or shoot-out kick, a header, or a shot from play.
     */
    private static boolean shoot(int[] shooter, int team, int wideOffset, boolean header) {
        int power = shotPower;
        int angle = 0;
        shotPower = 7;
        shotReleased = false;
        boolean lofted = false;
        // 786432 is bits 18 and 19 of matchState: the penalty (262144) and the shoot-out kick (524288).
        boolean penaltyKick = (matchState & 786432) != 0;
        
        // Decide whether a shot from play is lofted
        if (!penaltyKick && !header) {
            // Team 1 lofts a shot only 20 times in 64, and only a power above 35
            // qualifies.
            if (team != 1 || (nextRandom() & 63) < 20) lofted = power > 35;
        }
        
        int dx = 0, dy = 0;
        int dist = 0;
        boolean tooFar = false;
        
        if (penaltyKick) {
            // Penalty or shoot-out kick: straight at the goal, turned by the aim offset
            int goalAngle = 0;
            // Angle 0 points to +y and 128 to -y, so a shooter whose end is 0 (goal at y 0) gets
            // 128; shoot-out kicks always go toward y 160.
            if (!inShootout) goalAngle = 128 * (1 - shooter[18]);
            
            // An offset of 1..54 grows by half, so 10 becomes 15. Outside that range it stays as it
            // is.
            if (aimOffset > 0 && aimOffset < 55) aimOffset = aimOffset * 3 >> 1;
            // Near the goal at y 0 the offset is subtracted, so a positive offset still moves the
            // ball toward +x at either goal.
            if (ball[1] >> 16 < 80) angle = goalAngle - aimOffset & 0xFF;
            else angle = goalAngle + aimOffset & 0xFF;
        } else {
            // Shot from play: at the goal centre, pushed wide by wideOffset
            dx = 48 - (shooter[0] >> 16);
            if (dx > 0) dx += wideOffset; else dx -= wideOffset;
            // dy runs to the goal line being attacked: y 0 for end 0, y 160 for end 1.
            if (shooter[18] == 0) dy = -(shooter[1] >> 16); else dy = 160 - (shooter[1] >> 16);
            dist = isqrt(dy * dy + dx * dx);
            // More than 100 units from the goal line counts as too far.
            if (dy < -100 || dy > 100) tooFar = true;
            angle = lookupAngle(dx, dy);
            // No sharp turn unless it is a header; a shot from too far keeps the facing
            int diff = angle - (shooter[25] << 3);
            if (diff < 0) diff = -diff;
            if (diff > 128) diff = 256 - diff;
            if ((!header && diff > 64) || tooFar) angle = shooter[25] << 3;
        }
        
        // A shot from too far becomes a half-power kick along the facing and is not counted;
        // others count in matchStats[2 + team].
        if (tooFar) power = 0;
        else { GameScreen.matchStats[2 + team]++; }
        
        // The kick power byte is scaled by power/70 in 16.16. A byte of 170 with power 35 gives
        // 32768, so 170 * 32768 >> 15 = 170, plus 1 gives 171.
        if (penaltyKick) kickBall(shooter, angle, ((shooter[34] >> 16 & 0xFF) * ((power << 16) / 70) >> 15) + 1, true);
        else if (tooFar) kickBall(shooter, angle, (shooter[34] >> 16 & 0xFF) >> 1, true);
        else kickBall(shooter, angle, shooter[34] >> 16 & 0xFF, true);
        
        // A ball lower than 2 units gets a small lift of 69632, replaced below for penalties and
        // lofted shots.
        if (ball[2] < 131072) ball[5] = 69632;
        // A header starts from the heading player, 7 units high.
        if (header) { ball[2] = 458752; ball[0] = shooter[0]; ball[1] = shooter[1]; }
        
        if (penaltyKick) {
            // Penalty lift from aim height and power: aimHeight 30 with power 35 gives 40960 +
            // 54016 + 8960 = 103936.
            if (aimHeight != 0) ball[5] = 40960 + aimHeight * 54016 / 30 + (power << 8);
            else ball[5] = power << 8;
            // This binds as (8192 + power) << 3, so power 60 adds 66016 on the random extra rise.
            if ((nextRandom() & 255) > 180 && power > 52) ball[5] += 8192 + power << 3;
        } else {
            if (lofted || tooFar) {
                // (dist << 14) / (dist << 2) is 4096 for any nonzero dist, so this is 116736. The
                // too-far case raises it to 175104.
                int lift = ((dist << 14) / (dist << 6 >> 4) + 768) * 12288 >> 9;
                if (tooFar) lift = lift * 3 >> 1;
                ball[5] = lift + (lift >> 4);
            }
        }
        ball[12] = 0;
        return true;
    }
    
    /**
     * Through pass: kicks the ball ahead of the receiver, who runs to meet it (action 44)
     */
    private static boolean throughPass(int[] passer, int team, int[] receiver) {
        int passerX = passer[0]; int passerY = passer[1];
        int receiverX = receiver[0]; int receiverY = receiver[1];
        int fromHalfway = (ball[1] >> 16) - 80;
        // 6400 is 80 squared. ball[1] must lie within 80 units of 80 for the root to be
        // real; at exactly 80 the lead is 80 >> 2 = 20.
        int lead = isqrt(6400 - fromHalfway * fromHalfway) >> 2;
        int goalY = passer[18] == 0 ? 0 : 160;
        // The lead points from the receiver toward the goal centre (48, goalY) and is lead units
        // long.
        int goalAngle = lookupAngle(48 - (receiver[0] >> 16), goalY - (receiver[1] >> 16));
        int offsetX = lead * sinTable[goalAngle];
        int offsetY = lead * sinTable[goalAngle + 64 & 0xFF];
        // The pass aims at the receiver's position plus that lead.
        int passAngle = lookupAngle(offsetX + receiverX - passerX >> 16, offsetY + receiverY - passerY >> 16);
        int dirX = sinTable[passAngle & 0xFF];
        int dirY = sinTable[passAngle + 64 & 0xFF];
        // passDist is the pass vector projected on its own direction, in 16.16 units.
        int passDist = (receiverX - passerX + offsetX >> 16) * dirX + (receiverY - passerY + offsetY >> 16) * dirY;
        // The receiver runs, with action 44, to a point 2 units past the projected distance along
        // the pass line.
        applyAction(receiver, teamStates[team], dirX * ((passDist >> 16) + 2) + passerX,
                    dirY * ((passDist >> 16) + 2) + passerY, 44);
        int runTime = receiver[6];
        if (runTime < 5) runTime = 5;
        receiver[21] = 50;
        int kickSpeed = 0;
        // Speed grows with distance over the receiver's run time plus a squared distance term,
        // then is capped and floored below.
        kickSpeed = passDist / (runTime << 16) * 8 + 15;
        kickSpeed &= 255;
        kickSpeed += (passDist >> 1) * (passDist >> (8 + 9)) * 3 >> 1 >> (8 + 8);
        
        // The cap is applied before the floor, so the result is never below 150 even when 7/4 of
        // the kick power byte is lower. That makes the kick speed at least 187.
        int maxSpeed = (passer[34] >> 16 & 0xFF) * 7 >> 2;
        if (kickSpeed > maxSpeed) kickSpeed = maxSpeed;
        if (kickSpeed < 150) kickSpeed = 150;
        kickBall(passer, passAngle, kickSpeed * 5 / 4, false);
        // Marks a pass in flight, which stops scanPlayers from switching the passing side's
        // nearest player to the ball.
        ball[12] = 1;
        return true;
    }
    
    /**
     * Pass to a team mate, who gets action 9 to receive the ball.
     *
     * @param team      team index
     * @param speed     kick speed (3/2 of it is used), or negative for a lofted pass
     * @param receiverIndex index of the receiver within the team
     */
    private static void passTo(int[] passer, int team, int speed, int receiverIndex) {
        // A negative speed marks a lofted pass: its speed comes from the distance, and it always
        // gets an upward velocity.
        boolean lofted;
        int angle;
        lofted = speed < 0;
        int kickSpeed = lofted ? 0 : 3 * speed >> 1;
        
        passPower = 7;
        throughBallOn = false;
        passCharging = false;
        passReleased = false;
        // When team 1 passes, the user's near-player list is rebuilt at the next switch.
        if (GameCore.possessionTeam == 1) nearRefreshTicks = -1;
        int[] receiver = playerStates[team][receiverIndex];
        // A ground pass aims 2 units ahead of the receiver in his attacking y direction.
        int leadY = lofted ? 0 : (receiver[18] * 2 << 16);
        int dx = receiver[0] - ball[0] >> 16;
        int dy = receiver[1] + leadY - ball[1] >> 16;
        angle = lookupAngle(dx, dy);
        int distSq = dx * dx + dy * dy;
        int lift = 0;
        if (distSq > 400 || lofted) {
            int dist = isqrt(distSq);
            if (lofted) {
                kickSpeed = dist << 6 >> 4;
                if (kickSpeed < 4) kickSpeed = 4;
                // The lofted speed is dist * 4, clamped to 4..100, so dist 10 gives 40.
                if (kickSpeed > 100) kickSpeed = 100;
            }
            // A ground-pass speed of 0 divides by zero once the target is farther than 20 units.
            int travel = (dist << 14) / kickSpeed;
            if (lofted) { travel += 768; kickSpeed <<= 1; }
            lift = travel * 12288 >> 9;
        }
        
        // Kick the ball
        kickBall(passer, angle, kickSpeed, false);
        ball[5] = lift;
        
        // Run before the lofted-pass override: action 9 sets receiver[21] and clears receiver[22].
        applyAction(receiver, teamStates[team], 0, 0, 9);
        if (lofted) { receiver[21] = 72; receiver[22] = 72; }
        ball[12] = 1;
    }
    
    /**
     * Load a team's formation, tactics and the stats of its 11 players from the team records.
     *
     * @param teamData  team records
     * @param teamIndex team record to read
     * @param squadOrder squad slot of each of the 11 players, or null for slots 0..10
     * @param team      team index (0 or 1)
     * @param adjustTactics move the tactics byte of team 1 by the goal difference
     */
    public static void loadTeam(byte[] teamData, int teamIndex, byte[] squadOrder, int team, boolean adjustTactics) {
        // Each team record is 360 bytes, starting at byte 42. Team 2 starts at 762, and its
        // players at 792, 22 bytes each.
        int recordPos = 42 + teamIndex * 360;
        teamStates[team][1] = teamData[recordPos + 16] & 255;
        teamStates[team][2] = teamData[recordPos + 17] & 255;
        
        kitColors[team * 4 + 0] = (byte) (teamData[recordPos + 18]&255);
        kitColors[team * 4 + 1] = (byte) (teamData[recordPos + 19]&255);
        kitColors[team * 4 + 2] = (byte) (teamData[recordPos + 20]&255);
        kitColors[team * 4 + 3] = (byte) (teamData[recordPos + 21]&255);
        
        int weakness = 0;
        if (team == 0) {
            weakness = (GameScreen.difficultyLevel - 1) * 12;
            if ((GameScreen.difficultyLevel ) == 2) weakness += 8;
            if (GameScreen.gameMode == 5) {
                weakness += GameScreen.handicap;
            } else { if (GameScreen.gameMode == 3) {
                weakness += GameScreen.handicap;
            } }
        } else {
            // The tactics byte of team 1 moves by the goal difference
            if (adjustTactics) {
                // Goals teamStates[x][8] (zeroed by beginMatch); the result is clamped to 0..10.
                int goalDiff = teamStates[1][8] - teamStates[0][8];
                teamStates[1][2] += goalDiff;
                if (teamStates[1][2] < 0) teamStates[1][2] = 0;
                if (teamStates[1][2] > 10) teamStates[1][2] = 10;
            }
            weakness = 0;
            if (GameScreen.gameMode ==5) {
                weakness = -GameScreen.handicap;
            } else { if (GameScreen.gameMode == 3) {
                weakness = -GameScreen.handicap;
            } }
        }
        if (team == 0) {
            // At level 0 team 0 gets (0 - 1) * 12 doubled (-24), which raises its kick power and
            // speed.
            if ((GameScreen.difficultyLevel ) == 0) weakness <<= 1;
        }
        if (pitchCondition == 1) {
            weakness += 4;
        }
        recordPos += 30;
        for (int i = 0; i < 11; i++) {
            int[] player = playerStates[team][i];
            int squadSlot;
            if (squadOrder == null) squadSlot = i;
            else squadSlot = squadOrder[i];
            
            int entryPos = recordPos + squadSlot * 22;
            
            if (team == 0) { player[32] = GameScreen.squadStatus[squadSlot]; }
            player[36] = squadSlot;
            
            System.arraycopy(teamData, entryPos, GameScreen.playerNames[11 * team + i], 0, 16);
            
            int speedBase = i == 0 ? 100 : 128;
            
            // Global slot 0..21 into playerNames, 11 per team. player[36] keeps the squad slot.
            player[33] = 11 * team + i;
            
            // Unpack stats
            int kickPower = 170 - weakness + ((teamData[entryPos + 18] & 15) << 7) / 10;
            int hpLimit = ((teamData[entryPos + 18] >> 4) & 15);
            int tackling = 64 + (((teamData[entryPos + 20] >> 4) & 15) << 7) / 10;
            // Addition binds before the shift, so the sum is halved. speedBase 128, weakness 0
            // and nibble 15 give 176 >> 1 = 88.
            int speed = speedBase - weakness + ((teamData[entryPos + 19] & 15) << 5) / 10 >> 1;
            if (team == 1) { if (GameScreen.cheatActive[1]) speed = 1; }
            if (team == 1 && i > 0) { if (GameScreen.gameMode == 0) speed = 25; }
            // Computed before speed is capped, so it uses the uncapped value. speed must be
            // nonzero.
            player[35] = 32768 / speed;
            
            if (hpLimit > 254) hpLimit = 254;
            if (kickPower > 254) kickPower = 254;
            if (tackling > 254) tackling = 254;
            if (speed > 254) speed = 254;
            
            // Packed from the high byte down: hpLimit, kickPower, tackling, speed. Other code reads
            // the speed from the low byte and the kickPower from byte 2.
            player[34] = (hpLimit << 24) | (kickPower << 16) | (tackling << 8) | speed;
        }
    }
    
    /**
     * Reset the match state for a new match: first half, normal time, no shoot-out, no goals.
     *
     * @param selectedMode the game mode (GameScreen.mode)
     * @param teamA        team record of team 0
     * @param teamB        team record of team 1
     * @param startSide    0 or 1; with the half it sets the ends and the team that kicks off
     */
    public static void beginMatch(int selectedMode, int teamA, int teamB, int startSide) {
        gameMode = selectedMode;
        half = 0;
        period = 0;
        homeTeam = startSide;
        inShootout = false;
        int teamAPos = 24 + GameScreen.teamData[19] * 6 + teamA * (30 + 22 * GameScreen.teamData[18]);
        int teamBPos = 24 + GameScreen.teamData[19] * 6 + teamB * (30 + 22 * GameScreen.teamData[18]);
        
        // loadTeam reads these goals when it moves the tactics of team 1.
        teamStates[0][8] = 0;
        teamStates[1][8] = 0;
        
    }
    
    /**
     * Copy the chosen palette into the image data and create the image.
     */
    public static Image loadImage(byte[] imageData, byte[] palettes, int length, int paletteIndex) {
        int paletteSize = ((palettes[4] & 255) | ((palettes[5] & 255) << 8));
        System.arraycopy(palettes, 8 + paletteSize * paletteIndex, imageData,
            (palettes[0] & 255) | ((palettes[1] & 255) << 8), paletteSize);
        return Image.createImage(imageData, 0, length);
    }
    
    public static void previewFormation(int formation) {
        teamStates[2][1] = formation;
        teamStates[2][6] = 0;
        layoutPlayers(teamStates[2], 0, false, true);
    }

    private static void loadResources() {
        try {
            unloadResources(nextAppMode != 3 && nextAppMode != 8);
            GameScreen.menuData = readResource("/menu.bin", 12340);
            GameScreen.onMenuDataLoaded();
            GameScreen.menuBackground = Image.createImage("/bg_b.png");
            GameScreen.icons = new Image[7];
            GameScreen.icons[0] = Image.createImage("/ml.png");
            GameScreen.fontTable = null;
            GameScreen.fontImages = null;
            System.gc();
            GameScreen.fontImages = new Image[4];
            GameScreen.fontSheetBytes = readResource("/menu_font.png", 352);
            GameScreen.fontPaletteBytes = readResource("/menu_fontpal.bin", 60);
            GameScreen.fontImages[1] = loadImage(GameScreen.fontSheetBytes, GameScreen.fontPaletteBytes, 352, 1);
            System.gc();
            GameScreen.fontTable = readResource("/menu_font.bin", 664);
        } catch (Exception exception) {

        }
    }

   public static void setMode(int newMode) {
      keys = 0;
      appMode = newMode;
      int i;
      int kickOffMove;
      int k;
      switch(newMode) {
      case 0:
         stateTimer = (int)System.currentTimeMillis();
         matchState = 0;
         return;
      case 1:
         loadResources();
      // Case 1 falls through to here after loading resources, so both modes pick a new hintIndex.
      case 4:
         do {
            // hintIndex is 0..10; 0 is rolled again unless GameScreen.gameMode is 3.
            hintIndex = (byte)(Math.abs(nextRandom()) % 11);
         } while(hintIndex == 0 && GameScreen.gameMode != 3);

         loadDelay = 20;
         pauseRequested = false;
         return;
      case 2:
      default:
         return;
      case 3:
         if (gameMode == 4) {
            gameScreen.openScreen(26, 0);
         } else {
            gameScreen.openScreen(25, 0);
         }

         return;
      case 5:
      case 9:
         defaultDelay = 68;
         if (fullReset) {
            movingMask = 0;

            for(i = 0; i < 19; ++i) {
               ball[i] = 0;
            }

            ball[0] = 3145728;
            ball[1] = 5242880;
            clockMinute = 0;
            possessionTeam = half ^ homeTeam;
            i = possessionTeam ^ 1;
            kickOffMove = 0;
            initTeam(teamStates[0], 0, i);
            initTeam(teamStates[1], 1, i ^ 1);
            applyTeamAction(teamStates[0], kickOffMove, true);
            applyTeamAction(teamStates[1], kickOffMove, true);
            shootEnabled = true;
            passEnabled = true;
            if (newMode == 9) {
               stateTimer = 0;
               shootoutKick = 0;

               for(k = 0; k < 10; ++k) {
                  shootoutMarks[k] = -1;
               }

               shootoutKicker[0] = shootoutKicker[1] = 10;
               inShootout = true;
               shootoutDive = -1;
               matchState = MODE_SHOOTOUT_SETUP;
               scoreBoxRise = -50;
            } else {
               humanTeams = 1;
               matchState = 2;
               ballInPlay = false;
            }

            camX = 1073741824;
            camY = 0;
            nearRefreshTicks = -1;
            lastKickerTicks = IDLE_TIMEOUT;
            lastKicker = -1;
            passTarget = -1;
            holdTicks = 0;
            replayPos = 0;
            replayState = 0;
            repositionIndex = 1;
            ballPressure = 0;

            for(k = 0; k < 11; ++k) {
               playerCells[0][k] = -1;
               playerCells[1][k] = -1;
               opponentDirection[k] = -1;
               opponentSector[k] = -1;
            }

            for(k = 0; k < 8; ++k) {
               opponentsBySector[k] = 0;
            }

            for(k = 0; k < 32; ++k) {
               opponentsByDirection[k] = 0;
            }

            for(k = 0; k < 384; ++k) {
               cellCounts[0][k] = 0;
               cellCounts[1][k] = 0;
            }

            fullReset = false;
            openingKickOff = true;
         } else {
            refreshTeam(teamStates[0], 0);
            refreshTeam(teamStates[1], 1);
         }

         // Sets the offset so that now - clockOrigin equals clockMinute * minuteMs, and elapsed
         // time carries on from clockMinute.
         clockOrigin = (int)System.currentTimeMillis() - clockMinute * minuteMs;
         return;
      case 6:
         loadReason = 6;
         nextAppMode = 8;
         if (half == 1) {
            ++period;
         }

         // Switches between halves 0 and 1; period advances only when leaving half 1. fullReset
         // makes the next mode 5 or 9 do the full reset.
         half ^= 1;
         fullReset = true;
         setMode(1);
         return;
      case 7:
      case 8:
         if (newMode == 7) {
            // k is 0 when the active player is the first player, so matchScore gets the active
            // player score first, then the opponent score, each cut to a byte.
            k = GameScreen.userTeam == GameScreen.homeTeam ? 0 : 1;
            matchScore[0] = (byte)gameScreen.matchStats[k];
            matchScore[1] = (byte)gameScreen.matchStats[k ^ 1];
            nextAppMode = 2;
            loadReason = 7;
            setMode(1);
         } else {
            gameScreen.openScreen(24, 0);
            // Replaces the appMode value 8 set at the top.
            appMode = 2;
         }

         return;
      }
   }

   private static void ballOut(int edge) {
      ballInsidePitch = 0;
      releaseBall();
      resetKickState();
      int fromCentre = ball[0] - 3145728;
      boolean goal;
      // Positions are 16.16 fixed point. A goal counts only when edge isn't 1, the ball is
      // within -7..+8 px of centre x 48 (3145728 = 48<<16) and its height is under 5 px (327680).
      if (edge != 1 && fromCentre > -458752 && fromCentre < 524288 && ball[2] < 327680) {
         scoreGoal(edge);
         goal = true;
      } else {
         outEdge = edge;
         // Saves x, y and height into slots 6..8 so restartAfterOut can put the ball back.
         System.arraycopy(ball, 0, ball, 6, 3);
         stateTimer = 30;
         matchState = 32;
         applyTeamAction(teamStates[0], 4, false);
         applyTeamAction(teamStates[1], 4, false);
         goal = false;
         if (!inShootout) {
            soundManager.playSfx(SOUND_WHISTLE, false);
         }
      }

      if (inShootout) {
         shootoutDive = -1;
         // Kicks 1..10 use slots 0..9; later kicks alternate slots 8 and 9 by parity, e.g. kick 11
         // uses 8 and kick 12 uses 9. Only the first result for a slot is kept.
         int mark = shootoutKick > 10 ? 8 + (shootoutKick - 1 & 1) : shootoutKick - 1;
         if (shootoutMarks[mark] == -1) {
            shootoutMarks[mark] = (byte)(goal ? 1 : 0);
            soundManager.playSfx(SOUND_WHISTLE, false);
         }
      }

   }

   private static void scoreGoal(int edge) {
      int attackingTeam = possessionTeam;
      if (lastTouchSlot == 0) {
         attackingTeam ^= 1;
      }

      int concedingTeam;
      if (edge == 2) {
         ball[1] -= 147456;
         concedingTeam = 1;
      } else {
         // 147456 is 2.25 px in 16.16; edge 2 moves the ball up, any other value moves it
         // down.
         ball[1] += 147456;
         concedingTeam = 0;
      }

      concedingTeam ^= teamStates[0][6];
      possessionTeam = concedingTeam;
      ball[5] = ball[4] = ball[3] = 0;
      soundManager.playSfx(SOUND_WHISTLE, false);
      ++gameScreen.matchStats[concedingTeam ^ 1];
      if (attackingTeam != concedingTeam) {
         // Shots on target (matchStats[4 + n]) count only when it is not an own goal; shots
         // (matchStats[2 + n]) are raised to stay at least as many.
         ++gameScreen.matchStats[4 + (concedingTeam ^ 1)];
         if (gameScreen.matchStats[4 + (concedingTeam ^ 1)] > gameScreen.matchStats[2 + (concedingTeam ^ 1)]) {
            ++gameScreen.matchStats[2 + (concedingTeam ^ 1)];
         }
      }

      ++teamStates[concedingTeam ^ 1][8];
      scorerIndex = lastTouchIndex;
      int scorerMove;
      if (inShootout) {
         shootoutDive = -1;
         stateTimer = 36;
         matchState = MODE_SHOOTOUT_SETUP;
      } else {
         defaultDelay = 68;
         if (attackingTeam == concedingTeam) {
            matchState = 128;
            scorerMove = 4;
            stateTimer = 36;
         } else {
            matchState = 64;
            scorerMove = 3;
            stateTimer = 54;
         }

         applyTeamAction(teamStates[concedingTeam ^ 1], scorerMove, false);
         applyTeamAction(teamStates[concedingTeam], 4, false);
      }

   }

   private static void restartAfterOut(int edge) {
      ball[5] = ball[4] = ball[3] = 0;
      if (!inShootout) {
         // Restores the position saved by ballOut.
         System.arraycopy(ball, 6, ball, 0, 3);
      }

      int lastTeam = possessionTeam;

      int offX;
      if (edge == 1) {
         if (inShootout) {
            shootoutDive = -1;
            stateTimer = 18;
            matchState = MODE_SHOOTOUT_SETUP;
         } else {
            possessionTeam = lastTeam ^ 1;
            applyTeamAction(teamStates[0], 7, false);
            applyTeamAction(teamStates[1], 7, false);
            matchState = 16384;
            if (ball[8] > 196608) {
               ball[2] = 196608;
            }
         }
      } else {
         int defendingTeam;
         if (edge == 2) {
            defendingTeam = 1;
         } else {
            defendingTeam = 0;
         }
         defendingTeam ^= teamStates[0][6];
         possessionTeam = defendingTeam;
         offX = (ball[0] >> 16) - 48;
         int startX;
         int startY;
         int cellX;
         int cellY;
         if (defendingTeam == lastTeam) {
            soundManager.playSfx(SOUND_WHISTLE, false);
            possessionTeam ^= 1;
            if (offX < 0) {
               startX = 0;
            } else {
               startX = 95;
            }

            startY = 159;
            cellX = 12;
            cellY = 28;
         } else {
            cellX = 12;
            cellY = 16;
            startX = 48;
            startY = 153;
         }

         if (edge == 2) {
            startY = 160 - startY;
            cellY = 32 - cellY;
         }

         if (inShootout) {
            shootoutDive = -1;
            stateTimer = 18;
            matchState = MODE_SHOOTOUT_SETUP;
         } else {
            ball[0] = startX << 16;
            ball[1] = startY << 16;
            ball[2] = 0;
            ball[9] = cellX;
            ball[10] = cellY;
            if (defendingTeam == lastTeam) {
               ++gameScreen.matchStats[6 + (defendingTeam ^ 1)];
               applyTeamAction(teamStates[0], 9, false);
               applyTeamAction(teamStates[1], 9, false);
               matchState = 65536;
            } else {
               applyTeamAction(teamStates[0], 8, false);
               applyTeamAction(teamStates[1], 8, false);
               matchState = 32768;
            }
         }
      }

   }

   private static void formWall(int team) {
      int nearPostX;
      int farPostX;
      if (ball[0] < 3145728) {
         nearPostX = 42;
         farPostX = 54;
      } else {
         nearPostX = 54;
         farPostX = 42;
      }

      int dy;
      if (teamStates[team][6] == 0) {
         dy = 160 - (ball[1] >> 16);
      } else {
         dy = ball[1] >> 16;
      }

      int dx1 = nearPostX - (ball[0] >> 16);
      int dx2 = farPostX - (ball[0] >> 16);
      int dist1 = dx1 * dx1 + dy * dy;
      int dist2 = dx2 * dx2 + dy * dy;
      if (dy > 10 && dist1 < 4096 && dist2 < 4096) {
         int len1 = isqrt(dist1);
         int len2 = isqrt(dist2);
         if (len1 > 0 && len2 > 0) {
            if (teamStates[team][6] == 1) {
               dy = -dy;
            }

            int unitX1 = dx1 * 10 / len1;
            int unitY1 = dy * 10 / len1;
            int unitX2 = dx2 * 10 / len2;
            int unitY2 = dy * 10 / len2;
            int spanX = unitX2 - unitX1;
            int spanY = unitY2 - unitY1;
            int spanLen = isqrt(spanX * spanX + spanY * spanY);
            if (spanLen > 0) {
               int stepX = (spanX * 3 << 16) / spanLen;
               int stepY = (spanY * 3 << 16) / spanLen;
               int posX = (unitX1 << 16) + ball[0];
               int posY = (unitY1 << 16) + ball[1];

               // place the four wall players along the line between both posts
               for(int n = 0; n < 4; ++n) {
                  applyAction(playerStates[team][n + 7], teamStates[team], posX, posY, 35);
                  posX += stepX;
                  posY += stepY;
               }

            }
         }
      }
   }

   private static void keepAwayFromBall(int[] spot, int atPenalty) {
      int x = spot[0];
      int y = spot[1];
      int step = 64;
      if (atPenalty == 1) {
         // At a penalty, target y is kept at 30 px or more in the top half and at 130 px or less
         // in the bottom half (16.16 values), outside the box.
         if (ball[1] >> 16 < 80) {
            int minY = 1966080;
            if (y < minY) {
               y = minY;
            }
         } else {
            int maxY = 8519680;
            if (y > maxY) {
               y = maxY;
            }
         }
      } else {
         if (ball[0] >> 16 > 48) {
            step = -step;
         }

         if (ball[1] >> 16 > 80) {
            step = -step;
         }
      }

      int dx = x - ball[0] >> 16;
      int dy = y - ball[1] >> 16;
      if (dx * dx + dy * dy < 576) {
         int angle = lookupAngle(dx, dy);

         // rotate around the ball until the target lies inside the field
         do {
            x = sinTable[angle] * 24 + ball[0];
            y = sinTable[angle + 64 & 255] * 24 + ball[1];

            if (x > 262144 && x < 6291456 && y > 524288 && y < 10485760) {
               break;
            }

            angle += step;
            if (angle >= 256) {
               angle -= 256;
            }

            if (angle < 0) {
               angle += 256;
            }
         } while(true);
      }

      spot[0] = x;
      spot[1] = y;
   }

   private static void callFoul(int team, int[] fouler, int[] fouled) {
      resetKickState();
      ++gameScreen.matchStats[8 + (team ^ 1)];
      releaseBall();
      possessionTeam = team;
      int offX = (ball[0] >> 16) - 48;
      int depth = ball[1] >> 16;
      if (teamStates[team][6] == 1) {
         depth = 160 - depth;
      }

      soundManager.playSfx(SOUND_WHISTLE, false);
      ball[2] = 0;
      ball[5] = ball[4] = ball[3] = 0;
      int restartMode;
      int pose;
      // Penalty within 25 px of the goal line attacked and 24 px of centre; the ball goes to (46,
      // 17), or (46, 145) for the mirrored side.
      if (depth <= 25 && offX >= -24 && offX <= 24) {
         stateTimer = 18;
         ball[0] = 3014656;
         if (teamStates[team][6] == 0) {
            ball[1] = 1114112;
         } else {
            ball[1] = 9502720;
         }

         ball[6] = ball[0];
         ball[7] = ball[1];
         aimOffset = 0;
         aimHeight = 0;
         ball[2] = 0;
         restartMode = 1024;
         pose = 12;
      } else {
         restartMode = 131072;
         pose = 11;
      }

      // About 200 of 256 fouls bring a card. Slots 9 and 10 get one only while fouler[32] is 0.
      int roll = nextRandom() & 255;
      int foulerSlot = fouler[12];
      if (roll < 200 && (foulerSlot < 9 || fouler[32] == 0)) {
         stateTimer = 36;
         sendOffTicks = 0;
         ball[6] = ball[0];
         ball[7] = ball[1];
         namedPlayer = fouler[33];
         ++fouler[32];
         // fouler[32] skips 3, so counts 2 and 4 lead to mode 512 and the other counts to 256.
         if (fouler[32] == 3) {
            fouler[32] = 4;
         }

         // The restart mode and pose are kept in pendingRestart and pendingPose for after the
         // card.
         pendingRestart = restartMode;
         pendingPose = pose;
         if (fouler[32] != 4 && fouler[32] != 2) {
            restartMode = 256;
            pose = 4;
         } else {
            sentOffPlayer = fouler[12];
            sentOffTeam = team ^ 1;
            restartMode = 512;
            pose = 13;
         }
      }

      matchState = restartMode;
      ball[9] = (ball[0] >> 16) * 192 / 96 >> 3;
      ball[10] = (ball[1] >> 16 << 8) / 160 >> 3;
      applyTeamAction(teamStates[0], pose, false);
      applyTeamAction(teamStates[1], pose, false);
   }

   public static void reflectBall(int[] keeper) {
      int vx = ball[3] >> 8;
      int vy = ball[4] >> 8;
      int angle = lookupAngle(vx, vy);
      int dirX = sinTable[angle & 255];
      int dirY = sinTable[angle + 64 & 255];
      // The old speed magnitude is kept; only the direction changes toward keeper. Each call
      // adds 1.0 (65536) to ball[5].
      int speed = isqrt((vx >> 8) * (vx >> 8) + (vy >> 8) * (vy >> 8));
      int dx = keeper[0] - ball[0] >> 8;
      int dy = keeper[1] - ball[1] >> 8;
      int aimAngle = lookupAngle(dx, dy);
      int aimX = sinTable[aimAngle];
      int aimY = sinTable[aimAngle + 64 & 255];
      int newX = (((aimX >> 4) * (dirX >> 4) >> 8) + ((aimY >> 4) * (dirY >> 4) >> 8) >> 7) * (aimX >> 8) - dirX;
      int newY = (((aimX >> 4) * (dirX >> 4) >> 8) + ((aimY >> 4) * (dirY >> 4) >> 8) >> 7) * (aimY >> 8) - dirY;

      ball[3] = newX * speed;
      ball[4] = newY * speed;
      ball[5] += 65536;
   }

   private static boolean touchBall(int[] player, int team) {
      // 4 (sent off) is the card count callFoul stores in fouler[32].
      if (player[32] == 4) {
         return true;
      } else {
         if (player[12] == 0) {
            // ball[14] acts as a one-shot flag: a call that finds it set clears it and
            // returns true.
            if (ball[14] == 1) {
               ball[14] = 0;
               return true;
            }

            int vx = ball[3] >> 8;
            int vy = ball[4] >> 8;
            int speedSq = vx * vx + vy * vy;
            if ((nextRandom() >> 8 & 255) <= 16) {
               ball[14] = 1;
               return true;
            }

            if ((nextRandom() & 255) < 210 && speedSq > 200000) {
               possessionTeam = team;
               lastTouchSlot = 0;
               int choice = nextRandom() & 3;
               ball[14] = 1;
               switch(choice) {
               case 0:
               case 1:
                  reflectBall(player);
                  break;
               case 2:
                  ball[3] = -1 * ball[3];
                  ball[4] = -1 * ball[4];
                  break;
               case 3:
                  ball[14] = 0;
                  break;
               default:
                  break;
               }

               ball[5] += 4096;
               if (ball[14] == 1) {
                  return true;
               }
            }
         } else {
            ball[14] = 0;
            if (player[22] > 0 && player[10] != 9) {
               return true;
            }
         }

         if (team == 1) {
            int keeperGap = playerStates[0][0][1] - player[1] >> 8;
            // In 1/256 px, so keeperGap*keeperGap>>16 is in px²; under 20 means within 4 px.
            if (keeperGap * keeperGap >> 16 < 20) {
               player[2] = 128;
            }
         }

         boolean header = player[12] != 0 && player[2] != 0 && ball[2] > 98304;
         ball[14] = 0;
         namedPlayer = player[33];
         lastTouchIndex = player[12];
         lastTouchSlot = (byte)lastTouchIndex;
         lastKicker = -1;
         possessionTeam = team;
         ball[11] = 1;
         ball[12] = 0;
         ball[5] = ball[4] = ball[3] = 0;
         player[14] = 1;
         // Stored with possessionTeam = team so that releaseBall later finds this holder.
         activePlayers[team] = player;
         resetKickState();
         if (team == 0 && !header) {
            ballReleased = false;
         }

         if (header) {
            shoot(player, team, 4, true);
            applyAction(player, teamStates[team], 0, 0, 4);
            return true;
         } else {
            ball[2] = 0;
            int cellY;
            boolean changeAngle;
            if (player[12] == 0) {
               // In the shoot-out setup and resolve states the ball is put 3 px above the
               // player.
               if ((matchState & (MODE_SHOOTOUT_SETUP | MODE_SHOOTOUT_RESOLVE)) != 0) {
                  ball[0] = player[0];
                  ball[1] = player[1] - 196608;
                  if (player[10] >= 39 && player[10] <= 42) {
                  }
               } else {
                  cellY = 16;
                  if (teamStates[team][6] == 1) {
                     cellY = 32 - cellY;
                  }

                  ball[9] = 12;
                  ball[10] = cellY;
                  // changeAngle is false for player[10] from 39 to 42.
                  changeAngle = player[10] < 39 || player[10] > 42;
                  applyTeamAction(teamStates[0], 10, changeAngle);
                  applyTeamAction(teamStates[1], 10, changeAngle);
                  matchState = MODE_KEEPER_BALL;
               }
            } else if (player[16] != 1) {
               applyAction(player, teamStates[team], 0, 0, 10);
            }

            return false;
         }
      }
   }

   /**
    * Releases the ball held through activePlayers[possessionTeam]. Callers run this before they change it, or
    * the wrong holder would be released.
    */
   private static void releaseBall() {
      if (ball[11] == 1) {
         int team = possessionTeam;
         ballReleased = true;
         ball[3] = 0;
         ball[4] = 0;
         ball[5] = 0;
         ball[11] = 0;
         activePlayers[team][14] = 0;
         lastKickerTicks = 5;
         lastKicker = activePlayers[team][7];
      }

   }

   public static void drawSprite(Graphics g, Image img, byte[] frames, int index, int x, int y, boolean noOffset) {
      int record = index * (noOffset ? 4 : 6);
      if (!noOffset) {
         x -= frames[record + 4] & 255;
         y -= frames[record + 5] & 255;
      }

      g.setClip(x, y, frames[record + 0] & 255, frames[record + 1] & 255);
      // The clip is still set after return.
      g.drawImage(img, x - (frames[record + 2] & 255), y - (frames[record + 3] & 255), Graphics.TOP | Graphics.LEFT);
   }

   private static void drawSpriteShort(Graphics g, Image img, short[] frames, int index, int x, int y, boolean noOffset) {
      int record = index * (noOffset ? 4 : 6);
      if (!noOffset) {
         x -= frames[record + 4];
         y -= frames[record + 5];
      }

      g.setClip(x, y, frames[record + 0], frames[record + 1]);
      g.drawImage(img, x - frames[record + 2], y - frames[record + 3], Graphics.TOP | Graphics.LEFT);
   }

   private static void collectNearPlayers() {
      nextNearSlot = 1;
      nearRefreshTicks = 27;
      int count = 1;
      nearDistances[0] = 500;
      int cx = ball[0] >> 16;
      // cy is 15 px from the ball y, against playerStates[0][0][24] (+1 or -1 by the end).
      int cy = (ball[1] >> 16) - 15 * playerStates[0][0][24];
      for(int n = 1; n < 11; ++n) {
         int[] player = playerStates[0][n];
         if (player[32] != 4 && player[22] == 0) {
            int distSq = ((player[0] >> 16) - cx) * ((player[0] >> 16) - cx) + ((player[1] >> 16) - cy) * ((player[1] >> 16) - cy);
            if (distSq < 1600) {
               nearPlayers[count] = n;
               nearDistances[count] = distSq;
               ++count;
            }
         }
      }

      nearLast = count;
      if (count != 1) {
         insertionSort(count, nearDistances, nearPlayers);
         // At most the three nearest players are kept besides slot 0.
         if (nearLast > 4) {
            nearLast = 4;
         }

      }
   }

   public static void insertionSort(int n, int[] data, int[] relatedData) {
      for(int i = 2; i < n; ++i) {
         int v = data[i];
         int rv = relatedData[i];

         int j;
         for(j = i - 1; j > 0; --j) {
            if (data[j] <= v) {
               break;
            }

            data[j + 1] = data[j];
            relatedData[j + 1] = relatedData[j];
         }

         data[j + 1] = v;
         relatedData[j + 1] = rv;
      }

   }

    // After a short delay picks the team mate nearest to the passer (or to the goal for the CPU team);
    // afterwards the direction keys move the choice to the nearest mate in that direction.
    private static void choosePassTarget(int team, int passer, int input) {
        // holdTicks counts these calls; applyTeamAction resets it and update's cases 17/28 set it to 8.
        // The first 17 calls yield no target (-1), and the 18th picks the nearest mate.
        holdTicks++;
        if (holdTicks < 18) {
            passTarget = -1;
            return;
        }
        if (holdTicks == 18) {
            int x = playerStates[team][passer][0];
            if (team == 1 && (nextRandom() & 0xff) > 64) {
                x = 3145728;
            }
            int y = playerStates[team][passer][1];
            int best = 0;
            int bestDist = Integer.MAX_VALUE;
            for (int i = 1; i < 11; i++) {
                if (i != passer && playerStates[team][i][32] < 3) {
                    int dx = playerStates[team][i][0] - x >> 16;
                    int dy = playerStates[team][i][1] - y >> 16;
                    int dist = dx * dx + dy * dy;
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = i;
                    }
                }
            }
            passTarget = best;
            return;
        }
        if ((input & 0xf) != 0 && team != 1) {
            int current = passTarget;
            int cx = playerStates[team][current][0] >> 16;
            int cy = playerStates[team][current][1] >> 16;
            int stepX = 1;
            int stepY = 1;
            int vertical = 0;
            if (input == 1) {
                stepX = -4;
            }
            if (input == 2) {
                stepX = 4;
            }
            if (input == 4) {
                stepY = 4;
                vertical = 1;
            }
            if (input == 8) {
                stepY = -4;
                vertical = 1;
            }
            int best = -1;
            int bestDist = Integer.MAX_VALUE;
            for (int i = 1; i < 11; i++) {
                if (i != passer && i != current && playerStates[team][i][32] < 3) {
                    int dx = ((playerStates[team][i][0] >> 16) - cx) / stepX;
                    int dy = ((playerStates[team][i][1] >> 16) - cy) / stepY;
                    int ahead;
                    if (vertical == 0) {
                        ahead = dx;
                    } else {
                        ahead = dy;
                    }
                    if (ahead > 0) {
                        int dist = dx * dx + dy * dy;
                        if (dist < bestDist) {
                            best = i;
                            bestDist = dist;
                        }
                    }
                }
            }
            if (best != -1) {
                passTarget = best;
            }
        }
    }

    private static int selectPassTarget(int[] passer, int team, int threshold) {
        int target = -1;
        if (!messageShown) {
            if (team == 0) {
                highlightedPlayer = passer[12];
                choosePassTarget(0, highlightedPlayer, keys);
                if ((keys & 0x10) != 0) {
                    target = passTarget;
                }
                keys = 0;
            } else {
                choosePassTarget(1, passer[12], 0);
                // Team 1 passes only once the two teamStates[..][5] values reach threshold.
                if (teamStates[0][5] + teamStates[1][5] >= threshold) {
                    target = passTarget;
                }
            }
        }
        return target;
    }

    private static void switchPlayer(int team, int index, int action) {
        if (index != -1) {
            if (activePlayers[team][12] != index) {
                if (activePlayers[team][22] == 0) {
                    applyAction(activePlayers[team], teamStates[team], 0, 0, 4);
                }
                activePlayers[team] = playerStates[team][index];
            }
            int currentAction = activePlayers[team][10];
            if (currentAction != 12 && currentAction != 13 && currentAction != 20 && currentAction != 21 && currentAction != 33 && currentAction != 9) {
                applyAction(activePlayers[team], teamStates[team], 0, 0, action);
            }
        }
    }

    private static void steerPlayer(int[] player, boolean withBall) {
        // While keyCooldown > 0, the key combination that caused a stepped turn is ignored; a
        // different combination acts at once.
        if ((keys & 0xf) != 0 && (keyCooldown <= 0 || lastTurnKeys != (keys & 0xf))) {
            int direction = keyDirections[keys & 0xf];
            int facing = player[25] >> 2;
            if ((movingMask & player[7]) != 0) {
                int turn = direction - facing;
                if (direction == 1 && facing == 7) {
                    turn = 2;
                }
                if (direction == 7 && facing == 1) {
                    turn = -2;
                }
                if (direction == 0 && facing == 6) {
                    turn = 2;
                }
                if (direction == 6 && facing == 0) {
                    turn = -2;
                }
                int turnSize = turn;
                if (turnSize < 0) {
                    turnSize = -turnSize;
                }
                // a sharp turn goes one step at a time
                if (turnSize == 2) {
                    int next;
                    if (turn > 0) {
                        next = facing + 1;
                    } else {
                        next = facing - 1;
                    }
                    direction = next & 7;
                    keyCooldown = 3;
                    lastTurnKeys = keys & 0xf;
                }
            }
            player[6] = 10000;
            if ((movingMask & player[7]) == 0 || direction != facing) {
                player[17] = 6;
                movingMask |= player[7];
                int angle = direction << 5;
                player[25] = angle >> 3;
                player[3] = sinTable[angle] * (player[34] & 0xff) >> 7;
                player[4] = sinTable[angle + 64 & 0xff] * (player[34] & 0xff) >> 7;
                if (withBall) {
                    int force;
                    if ((movingMask & player[7]) == 0) {
                        force = 2;
                    } else {
                        force = 3;
                    }
                    ball[17] = sinTable[angle] * force;
                    ball[18] = sinTable[angle + 64 & 0xff] * force;
                }
            }
        }
    }

    private static void moveBall() {
        if (ball[11] == 0) {
            int oldY = ball[1] >> 16;
            int oldHeight = ball[2];
            ball[5] -= 12288;
            ball[0] += ball[3];
            ball[1] += ball[4];
            ball[2] += ball[5];
            if (ball[2] <= 0) {
                ball[2] = 0;
                if (pitchCondition == 0) {
                    // Bounces keep 10/16 of vertical speed with pitchCondition 0 and 8/16 otherwise.
                    ball[5] = -(ball[5] * 10 >> 4);
                } else {
                    ball[5] = -(ball[5] * 8 >> 4);
                }
            }
            // rolling friction
            if (ball[2] == 0) {
                if (pitchCondition == 0) {
                    ball[3] = ball[3] * 60 >> 6;
                    ball[4] = ball[4] * 60 >> 6;
                } else {
                    ball[3] = ball[3] * 58 >> 6;
                    ball[4] = ball[4] * 58 >> 6;
                }
            }
            int centreOffset = ball[0] - 3145728;
            int newY = ball[1] >> 16;
            if ((ball[1] <= 0 && ball[1] >= -327680 || ball[1] >= 10485760 && ball[1] <= 10813440) && centreOffset >= -524288
                    && centreOffset <= 524288 && oldHeight >= 327680 && ball[2] < 327680) {
                // comes down onto the top of a goal
                ball[2] = 327680;
                ball[5] = -(ball[5] * 3 >> 2);
            } else if ((newY < 0 && oldY >= 0 || newY >= 160 && oldY < 160) && ball[2] < 327680
                    && (centreOffset <= -458752 && centreOffset > -524288 || centreOffset < 589824 && centreOffset >= 524288)) {
                // hits a goal post
                if (newY < 0) {
                    ball[1] = 0;
                } else {
                    ball[1] = 10420224;
                }
                ball[3] = ball[3] * 3 >> 2;
                ball[4] = -(ball[4] * 3 >> 2);
            }
        }
        if (ball[1] > 5242880) {
            ball[13] = teamStates[0][6];
        } else {
            ball[13] = teamStates[0][6] ^ 1;
        }
    }

    private static void updateAim() {
        if ((keys & 1) == 1) {
            aimOffset -= 3;
        }
        if ((keys & 2) == 2) {
            aimOffset += 3;
        }
        if (aimOffset < -30) {
            aimOffset = -30;
        }
        if (aimOffset > 30) {
            aimOffset = 30;
        }
        if ((keys & 4) != 0) {
            aimHeight += 5;
        }
        if ((keys & 8) != 0) {
            aimHeight -= 5;
        }
        if (aimHeight < 0) {
            aimHeight = 0;
        }
        if (aimHeight > 55) {
            aimHeight = 55;
        }
    }

    private static void scanPlayers(int carrier, int heading, int threshold) {
        int nearBehind = -1;
        int nearAhead = -1;
        int nearOwn = -1;
        int behindDist = 40000;
        int aheadDist = 40000;
        int minDist = 40000;
        int ownDist = 40000;
        int ballX = ball[0];
        int ballY = ball[1];
        int bestLongScore = 0;
        int bestShortScore = 0;
        if (carrier >= 0) {
            activePlayers[possessionTeam][27] = -1;
            activePlayers[possessionTeam][26] = -1;
        }
        for (int index = 10; index >= 1; index--) {
            for (int team = 0; team < 2; team++) {
                int[] player = playerStates[team][index];
                if (player[32] < 3) {
                    if (player[10] == 36 && GameCore.matchState == MODE_OPEN_PLAY) {
                        applyAction(player, teamStates[team], 0, 0, 4);
                    }
                    int px = player[0];
                    int py = player[1];
                    // keep the per-team count of players in each grid cell up to date
                    int oldCell;
                    if ((oldCell = playerCells[team][index]) >= 0) {
                        cellCounts[team][oldCell]--;
                    }
                    int cell;
                    if (px >= 0 && py >= 0) {
                        cell = (py >> 19 << 4) + (px >> 19);
                        if (cell >= 384) {
                            cell = 383;
                        }
                        cellCounts[team][cell]++;
                    } else {
                        cell = -1;
                    }
                    playerCells[team][index] = cell;
                    int dx = px - ballX >> 16;
                    int dy = py - ballY >> 16;
                    int dist = dx * dx + dy * dy;
                    if (team == possessionTeam) {
                        if (carrier >= 0) {
                            if (activePlayers[team][12] != index) {
                                int depth;
                                if (player[18] == 0) {
                                    depth = player[1] >> 16;
                                } else {
                                    depth = 160 - (player[1] >> 16);
                                }
                                if (depth < 35) {
                                    int offset = (player[0] >> 16) - 48;
                                    if (offset < 0) {
                                        offset = -offset;
                                    }
                                    if (offset < 35) {
                                        if (dist > 1000) {
                                            activePlayers[team][28] = index;
                                        } else {
                                            activePlayers[team][27] = index;
                                        }
                                    }
                                }
                                int weight = 10;
                                if (dy * player[24] > 0) {
                                    weight += 100;
                                }
                                int direction = lookupAngle(dx, dy);
                                int turn = direction - heading;
                                if (turn < 0) {
                                    turn = -turn;
                                }
                                if (turn > 128) {
                                    turn = 256 - turn;
                                }
                                if (turn <= 64) {
                                    int sector = direction + 4 >> 3 & 0x1f;
                                    int score = 128 - turn;
                                    if (team == 0) {
                                        if (opponentsByDirection[sector] == 0 && opponentsByDirection[sector + 1 & 0x1f] == 0
                                                && opponentsByDirection[sector - 1 & 0x1f] == 0) {
                                            score += 20;
                                        }
                                        if (dist < 1600) {
                                            if (score > bestShortScore) {
                                                bestShortScore = score;
                                                activePlayers[team][27] = index;
                                                shortTargetFound = turn <= 64;
                                            }
                                        } else if (score > bestLongScore && player[0] > 0 && player[1] > 0) {
                                            bestLongScore = score;
                                            activePlayers[team][26] = index;
                                        }
                                    } else {
                                        int gx = (player[0] >> 16) - 4 >> 3;
                                        int gy = (player[1] >> 16) - 4 >> 3;
                                        if (gx >= 0 && gy >= 0) {
                                            int at = (gy << 4) + gx;
                                            int other = team ^ 1;
                                            // only mates with few opponents around and a free passing lane
                                            if (4 - (cellCounts[other][at] + cellCounts[other][at + 1] + cellCounts[other][at + 16]
                                                    + cellCounts[other][at + 17]) << 6 > threshold && opponentsByDirection[sector] == 0
                                                    && opponentsByDirection[sector + 1 & 0x1f] == 0
                                                    && opponentsByDirection[sector - 1 & 0x1f] == 0) {
                                                if (dist < 2500) {
                                                    if (score > bestShortScore) {
                                                        bestShortScore = score;
                                                        activePlayers[team][27] = index;
                                                    }
                                                } else if (score > bestLongScore) {
                                                    bestLongScore = score;
                                                    activePlayers[team][26] = index;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (index != 0 && player[22] == 0 && dist < ownDist) {
                            ownDist = dist;
                            nearOwn = index;
                        }
                    } else {
                        if (dist < minDist) {
                            minDist = dist;
                        }
                        if (index != 0 && player[22] == 0) {
                            if (dy * player[24] < 0) {
                                if (dist < behindDist) {
                                    behindDist = dist;
                                    nearBehind = index;
                                }
                            } else if (dist < aheadDist) {
                                aheadDist = dist;
                                nearAhead = index;
                            }
                        }
                        int oldSector;
                        // Undo last pass's contribution first, so ballPressure and the counts hold
                        // only opponents currently near the ball.
                        if ((oldSector = opponentSector[index]) >= 0) {
                            opponentSector[index] = -1;
                            ballPressure -= pressureWeights[oldSector];
                            opponentsBySector[oldSector]--;
                        }
                        int oldDirection;
                        if ((oldDirection = opponentDirection[index]) >= 0) {
                            opponentDirection[index] = -1;
                            opponentsByDirection[oldDirection]--;
                        }
                        if (dist < 900) {
                            int direction = lookupAngle(dx, dy) + 4 >> 3 & 0x1f;
                            opponentsByDirection[direction]++;
                            opponentDirection[index] = direction;
                            if (dist < 144) {
                                int sector = dx + 2 >> 2 & 7;
                                ballPressure += pressureWeights[sector];
                                opponentsBySector[sector]++;
                                opponentSector[index] = sector;
                            }
                        }
                    }
                }
            }
        }
        if (GameCore.matchState == MODE_OPEN_PLAY) {
            // first holds the carrier's distance from the goal he attacks, then the action to start
            int action;
            int target;
            if (ballFree) {
                action = 20;
                if (behindDist < aheadDist) {
                    target = nearBehind;
                } else {
                    target = nearAhead;
                }
                if (ball[12] == 0 && !ballReleased) {
                    switchPlayer(possessionTeam, nearOwn, action);
                }
            } else {
                if (activePlayers[possessionTeam][18] == 0) {
                    action = activePlayers[possessionTeam][1] >> 16;
                } else {
                    action = 160 - (activePlayers[possessionTeam][1] >> 16);
                }
                target = -1;
                if (action < 40) {
                    target = nearBehind;
                    action = 12;
                }
                if (target == -1) {
                    if (aheadDist < behindDist >> 2) {
                        action = 21;
                        target = nearAhead;
                    } else {
                        action = 12;
                        target = nearBehind;
                    }
                }
            }
            if (possessionTeam == 0) {
                switchPlayer(possessionTeam ^ 1, target, action);
            }
        }
        activePlayers[possessionTeam][19] = minDist;
    }

    private static void movePlayers() {
        int ballX = ball[0];
        int ballY = ball[1];
        int moving = movingMask;
        for (int index = 10; index >= 0; index--) {
            for (int team = 0; team < 2; team++) {
                int[] player = playerStates[team][index];
                if (player[32] < 4 && matchState != 2) {
                    int pixelX = player[0] >> 16;
                    int pixelY = player[1] >> 16;
                    if (pixelX < -50 || pixelX > 146 || pixelY < -50 || pixelY > 210) {
                        moving >>= 1;
                        continue;
                    }
                }
                if (player[22] > 0 && --player[22] <= 0) {
                    applyAction(player, teamStates[team], 0, 0, player[11]);
                }
                if ((moving & 1) != 0) {
                    int nextX = player[0] += player[3];
                    int nextY = player[1] += player[4];
                    if (nextX >> 16 >= -1 && nextX >> 16 <= 97 && nextY >> 16 >= -1 && nextY >> 16 <= 161
                            || player[10] == 0 || player[12] == 0) {
                        player[0] = nextX;
                        player[1] = nextY;
                    } else {
                        player[3] = 0;
                        player[4] = 0;
                        applyAction(player, teamStates[team], 0, 0, 4);
                    }
                }
                if (player[5] != 0 || player[2] != 0) {
                    player[2] += player[5];
                    if (player[2] < 0) {
                        player[2] = 0;
                        player[5] = 0;
                    }
                    player[5] -= player[12] != 0 ? 4 : 8;
                }
                // a dribbling player carries the ball in front of him
                if (player[10] == 10) {
                    ball[0] = player[0] + (ball[17] >> 1);
                    ball[1] = player[1] + (ball[18] >> 1);
                    ball[2] = 0;
                }
                if (ballFree) {
                    int dx = player[0] - ballX;
                    int dy = player[1] - ballY;
                    int reachX = player[10] != 33 && (player[10] < 39 || player[10] > 42) ? 1024 : 1280;
                    int baseReach;
                    if (player[12] == 0) {
                        baseReach = 250 - (100 - GameScreen.difficultyLevel * 50);
                    } else {
                        baseReach = 350;
                    }
                    int reachY = baseReach;
                    if (inShootout) {
                        reachY = 350;
                        if (player[12] == 0 && (player[10] == 5 || player[10] == 4 || player[10] == 49)) {
                            reachY = 200;
                            reachX = 512;
                        } else if (player[12] != 0) {
                            reachY = -500;
                        }
                    }
                    int rangeX = reachX << 8;
                    int rangeY = reachY << 8;
                    if (dx >= -rangeX && dx <= rangeX && dy >= -rangeY && dy < rangeY) {
                        int maxHeight;
                        int minHeight;
                        if (index == 0) {
                            maxHeight = player[2] + 393216 & 0x3fffffff;
                            minHeight = 0;
                        } else {
                            maxHeight = (sinTable[player[2]] << 1) + 196608;
                            minHeight = 0;
                        }
                        // The last player to touch cannot touch again until lastKicker changes.
                        if (ballInPlay && player[7] != lastKicker && ball[2] <= maxHeight
                                && (player[22] == 0 || player[10] == 9 || player[12] == 0)) {
                            if (player[12] == 0) {
                                if (ball[2] >= minHeight) {
                                    if (player[10] != 39 && player[10] != 40 && player[10] != 41 && player[10] != 42) {
                                        applyAction(player, teamStates[team], 0, 0, 4);
                                    }
                                    if (possessionTeam != team) {
                                        GameScreen.matchStats[4 + (team ^ 1)]++;
                                    }
                                    player[20] = 0;
                                    if (index != 0 && (matchState & 0x100800) != 0) {
                                        break;
                                    }
                                    ballFree = touchBall(player, team);
                                    if (!ballFree && (matchState & 0x100800) != 0) {
                                        ball[3] = ball[4] = ball[5] = 0;
                                    }
                                    if ((matchState & 0x100800) != 0 && !ballFree && matchState != 32) {
                                        ballOut(1);
                                    }
                                }
                            } else {
                                ballFree = touchBall(player, team);
                            }
                        }
                    }
                }
                moving >>= 1;
            }
        }
    }


    private static void update() {
        prevBallX = ball[0];
        prevBallY = ball[1];

        if (keyCooldown > 0) {
            keyCooldown--;
        }

        highlightedPlayer = -1;

        // case 10 sets ball[11] to 1, so ballFree turns false from the next tick.
        ballFree = ball[11] == 0;

        moveBall();

        if (matchState != MODE_OPEN_PLAY && matchState != MODE_KEEPER_BALL || resyncClock) {
            // Re-anchors the clock so clockMinute stays frozen: the later reading (now -
            // clockOrigin) / minuteMs gives back the same clockMinute. With clockMinute 10,
            // minuteMs 1000 and now 50000, the offset is 40000, and 3000 ms into MODE_OPEN_PLAY the
            // clock reads 13. Both readings are cut to int the same way, so only their difference
            // counts. resyncClock forces one re-anchor even while the clock runs.
            clockOrigin = (int) System.currentTimeMillis() - clockMinute * minuteMs;
            resyncClock = false;
        }

        if (matchState >= MODE_OPEN_PLAY) {
            if ((matchState & 0x34000) != 0) {
                // Both branches animate the same way. When keys is 0 or walkUpSkippable is false, the
                // step also waits for GameScreen.gameMode 0.
                if (keys == 0 || !walkUpSkippable) {
                    if (GameScreen.gameMode == 0) {
                        positionTeam(playerStates[0], teamStates[0], true);
                        positionTeam(playerStates[1], teamStates[1], true);
                        walkUpSkippable = false;
                    }
                } else {
                    positionTeam(playerStates[0], teamStates[0], true);
                    positionTeam(playerStates[1], teamStates[1], true);
                    walkUpSkippable = false;
                }
            }
            if ((matchState & 0xc0000) != 0) {
                updateAim();
            }

            // Because of the post-decrement, lastKicker is cleared once every IDLE_TIMEOUT + 1
            // calls.
            if (lastKickerTicks-- <= 0) {
                lastKickerTicks = IDLE_TIMEOUT;
                lastKicker = -1;
            }

            int ballCol;
            int ballRow;
            if ((matchState & 0x1a000) != 0) {
                ballCol = ball[9];
                ballRow = ball[10];
            } else {
                // Scene position -> tile column and row
                ballCol = (ball[0] >> 16) * 192 / 96 >> 3;
                ballRow = (ball[1] >> 16 << 8) / 160 >> 3;
            }

            int outEdge = 0;
            if (ballCol < 0) {
                ballCol = 0;
                outEdge = 1;
            }
            if (ballCol > 23) {
                ballCol = 23;
                outEdge = 1;
            }
            if (ballRow < 0) {
                ballRow = 0;
                outEdge = 2;
            }
            if (ballRow > 31) {
                ballRow = 31;
                outEdge = 3;
            }
            // ballInsidePitch is set once the position has been inside the field during MODE_OPEN_PLAY. After
            // that, leaving the field calls ballOut with 1 for a side edge, 2 for the top and
            // 3 for the bottom. A row clamp overrides a column clamp.
            if (ballInsidePitch == 1) {
                if (outEdge != 0) {
                    ballOut(outEdge);
                }
            } else if (outEdge == 0 && matchState == MODE_OPEN_PLAY) {
                ballInsidePitch = 1;
            }

            // Each set bit of blockedHeadings marks that heading (0..7) as blocked, merging the column and row masks.
            int blockedHeadings = columnBlockMask[ballCol] | rowBlockMask[ballRow];
            byte[] spotsX = formationX[ballCol];
            byte[] spotsY = formationY[ballRow];
            int ballCell = (ballRow << 8) + ballCol;

            if ((matchState & 0x7a000) == 0 && !inShootout) {
                // Four table bytes per repositionIndex: possessionTeam picks the pair and team the byte within it
                // (repositionIndex 3, possessionTeam 1 gives bytes 14 and 15). The values are shifted into 16.16
                // fixed point.
                int spotIndex = (repositionIndex << 2) + (possessionTeam << 1);
                for (int team = 0; team < 2; team++) {
                    int[] player = playerStates[team][repositionIndex];
                    // player[9] caches the last packed ballCell, so the action is issued only when the
                    // ballCell changes. No action is issued while player[16] is nonzero.
                    if (player[16] == 0 && player[9] != ballCell) {
                        player[9] = ballCell;
                        applyAction(player, teamStates[team], (spotsX[spotIndex] & 0xff) << 16, (spotsY[spotIndex] & 0xff) << 16, 5);
                    }
                    spotIndex++;
                }
                repositionIndex++;
                // repositionIndex walks 1..10, one player per tick, so entry 0 is skipped after the first
                // wrap.
                if (repositionIndex > 10) {
                    repositionIndex = 1;
                }
            }

            if ((matchState & 0x123800) != 0) {
                updateKeeper();
            }
            nearRefreshTicks--;
            if ((possessionTeam != 0 || ballReleased) && (matchState & 0xa000) == 0 && ((keys & 0x10) != 0 || switchPending)) {
                if (nearRefreshTicks < 0 || switchPending) {
                    collectNearPlayers();
                }

                if (matchState == MODE_OPEN_PLAY) {
                    switchPlayer(0, nearPlayers[nextNearSlot], 20);
                    nextNearSlot++;
                    if (nextNearSlot > nearLast) {
                        // nextNearSlot cycles through 1..nearLast, so nearPlayers[0] is never read
                        // here.
                        nextNearSlot = 1;
                    }
                    keys &= ~0x10;
                }

                if (activePlayers[0][10] != 9 && possessionTeam != 0 && !ballReleased) {
                    keys &= ~0x10;
                }
                switchPending = false;
            }

            int carrierAngle = 0;
            int carrierIndex = -1;
            int spaceThreshold = 1000;
            for (int team = 0; team < 2; team++) {
                int action = -1;
                int[] leader = activePlayers[team];

                switch (leader[10]) {
                    case 2:
                        passTo(leader, team, 128, leader[27]);
                        // leader still refers to the previous player, so the action code at the end of
                        // the loop goes to it, not to the new activePlayers entry.
                        activePlayers[team] = playerStates[team][leader[27]];
                        action = leader[11];
                        if (team == 1) {
                            nearRefreshTicks = -1;
                            switchPending = true;
                        }
                        break;
                    case 9:
                    case 44:
                    case 45:
                        if (leader[14] == 1) {
                            action = 10;
                            leader[21] = 0;
                            break;
                        }
                        if (!ballFree) {
                            action = 4;
                            leader[21] = 0;
                            break;
                        }
                        // leader[21] counts down. Once it goes below zero the player gives up and
                        // ball[12] is cleared.
                        if (--leader[21] < 0) {
                            ball[12] = 0;
                            action = 20;
                            leader[21] = 0;
                            break;
                        }
                        if (team == 0) {
                            ballReleased = false;
                            highlightedPlayer = leader[12];
                            if ((keys & 0x10) != 0) {
                                leader[2] = 128;
                                keys = 0;
                            }
                        }
                        break;
                    case 10:
                        ball[11] = 1;
                        if (team == 0) {
                            if ((keys & 0x20) != 0 && shootEnabled) {
                                shotCharging = true;
                                shotPower += 7;
                                if (shotPower > 70) {
                                    shotPower = 70;
                                }
                            } else if (shotPower > 7) {
                                shotReleased = true;
                            }

                            if ((keys & 0x10) != 0 && passEnabled) {
                                passCharging = true;
                                passPower += 7;
                                if (passPower > 70) {
                                    passPower = 70;
                                }
                            } else if (passPower > 7) {
                                passReleased = true;
                            }

                            if (!shotCharging && !passCharging) {
                                crossTarget = -1;
                                longPassTarget = -1;
                                shortPassTarget = -1;
                                throughBallOn = false;
                            }
                            highlightedPlayer = leader[12];
                            steerPlayer(leader, true);
                            leader[30]++;
                            carrierIndex = leader[12];
                            spaceThreshold = 0;

                            if (!passCharging && !shotCharging) {
                                int offsetX = (leader[0] >> 16) - 48;
                                int goalDist = leader[1] >> 16;
                                if (teamStates[team][6] == 1) {
                                    goalDist = 160 - goalDist;
                                }

                                // goalDist is mirrored for a team at end 1, so the test measures
                                // from the same end for both. A goalDist of exactly 60 or 80 lands in
                                // neither zone below.
                                if (goalDist < 60 && (offsetX < -30 || offsetX > 30) && leader[28] != -1) {
                                    longPassTarget = crossTarget = leader[28];
                                    shortPassTarget = -1;
                                } else {
                                    shortPassTarget = leader[27];
                                    longPassTarget = leader[26];
                                }
                                if ((goalDist < 60 && (offsetX >= -30 && offsetX <= 30) || goalDist > 60 && goalDist < 80) && shortPassTarget != -1 && shortTargetFound) {
                                    throughBallOn = true;
                                }
                            }

                            if (passReleased && passEnabled) {
                                if (shortPassTarget == -1 && longPassTarget == -1 && crossTarget == -1) {
                                    if (leader[30] > 4) {
                                        kickBall(leader, leader[25] << 3, 250, false);
                                        action = 20;
                                    }
                                } else {
                                    int speed = 200;

                                    // Below half power the short pass target is tried first; otherwise
                                    // the long pass target comes first.
                                    if (passPower < 35) {
                                        if (team == 0 && throughBallOn && shortPassTarget != -1) {
                                            int target = shortPassTarget;
                                            throughPass(leader, team, playerStates[team][target]);
                                            activePlayers[team] = playerStates[team][target];
                                        } else {
                                            int target;
                                            if (crossTarget != -1) {
                                                speed = -1;
                                                target = crossTarget;
                                            } else if (shortPassTarget != -1) {
                                                target = shortPassTarget;
                                            } else {
                                                target = longPassTarget;
                                            }
                                            passTo(leader, team, speed, target);
                                            activePlayers[team] = playerStates[team][target];
                                        }
                                    } else {
                                        int target;
                                        if (crossTarget != -1) {
                                            speed = -1;
                                            target = crossTarget;
                                        } else if (longPassTarget != -1) {
                                            target = longPassTarget;
                                        } else {
                                            target = shortPassTarget;
                                        }
                                        passTo(leader, team, speed, target);
                                        activePlayers[team] = playerStates[team][target];
                                    }
                                    action = 4;
                                }
                                keys &= ~0x10;
                            } else if (shootEnabled && shotReleased) {
                                shoot(leader, team, 4, false);
                                switchPending = true;
                                action = 20;
                                keys &= ~0x20;
                            }
                        } else {
                            if (leader[21] > 0) {
                                leader[21]--;
                            }
                            int pressure = ballPressure;
                            if (blockedHeadings != 0) {
                                pressure += 100;
                            }
                            int opponentDistSq = leader[19];
                            if (opponentDistSq < 100) {
                                pressure += 100 - opponentDistSq;
                                if (pressure > 256) {
                                    pressure = 256;
                                }
                            }
                            // Example: ballPressure 20, a blocked heading (+100) and opponentDistSq 80 (+20)
                            // give pressure 140. With 5 in the top byte of leader[34], spaceThreshold = 256 - 140*5/10
                            // = 186. The 256 cap is applied only inside the opponentDistSq branch.
                            spaceThreshold = 256 - pressure * (leader[34] >> 24 & 0xff) / 10;

                            int spotIndex;
                            if (team == 0) {
                                // Table bytes come four per player number. Index 0 reads byte 0 and
                                // index 1 reads byte 3.
                                spotIndex = (leader[12] << 2) + 0;
                            } else {
                                spotIndex = (leader[12] << 2) + 3;
                            }

                            // Distance from the goal line the team attacks
                            int goalDist;
                            if (leader[18] == 0) {
                                goalDist = leader[1] >> 16;
                            } else {
                                goalDist = 160 - (leader[1] >> 16);
                            }
                            int tmp;
                            // Beyond 30 pixels the player steers by its table column; closer in, it
                            // steers by the center at x 48.
                            if (goalDist > 30) {
                                // The subtraction binds tighter than >>, so this is the pixel
                                // offset of the player from its table column value.
                                tmp = leader[0] - ((spotsX[spotIndex] & 0xff) << 16) >> 16;
                            } else {
                                tmp = (leader[0] >> 16) - 48;
                            }

                            // Preferred heading (0..7)
                            int preferredHeading;
                            if (leader[18] == 0) {
                                // Within 12 pixels of the target column the player goes straight (4
                                // when leader[18] is 0, else 0). Otherwise it veers one step toward
                                // the target, mirrored for the other direction.
                                if (tmp > -13 && tmp < 13) {
                                    preferredHeading = 4;
                                } else if (tmp < 0) {
                                    preferredHeading = 3;
                                } else {
                                    preferredHeading = 5;
                                }
                            } else if (tmp > -13 && tmp < 13) {
                                preferredHeading = 0;
                            } else if (tmp < 0) {
                                preferredHeading = 1;
                            } else {
                                preferredHeading = 7;
                            }

                            int centerDist = (leader[0] >> 16) - 48;
                            if (centerDist < 0) {
                                centerDist = -centerDist;
                            }

                            leader[30]++;
                            if (leader[30] > 1) {
                                carrierIndex = leader[12];
                                if (centerDist < 24 && goalDist < 24 - leader[31]) {
                                    if (shoot(leader, team, 4, false)) {
                                        action = 4;
                                    }
                                } else if (leader[27] != -1 && leader[30] > 20) {
                                    passTo(leader, team, 188, leader[27]);
                                    activePlayers[team] = playerStates[team][leader[27]];
                                    action = 4;
                                    nearRefreshTicks = -1;
                                } else if (opponentDistSq < 144 && leader[21] == 0) {
                                    int l = leader[25] >> 2;
                                    int m;
                                    if (leader[18] == 0) {
                                        m = 4;
                                    } else {
                                        m = 0;
                                    }

                                    // Current heading blocked: pick the nearest free one
                                    if (opponentsBySector[l] != 0 || (blockedHeadings & 1 << l) != 0) {
                                        int freeHeading;
                                        if (opponentsBySector[preferredHeading] == 0 && (blockedHeadings & 1 << preferredHeading) == 0) {
                                            freeHeading = preferredHeading;
                                        } else if (opponentsBySector[m] == 0 && (blockedHeadings & 1 << m) == 0) {
                                            freeHeading = m;
                                        } else {
                                            int right1 = l + 1 & 7;
                                            if (opponentsBySector[right1] == 0 && (blockedHeadings & 1 << right1) == 0) {
                                                freeHeading = right1;
                                            } else {
                                                int left1 = l - 1 & 7;
                                                if (opponentsBySector[left1] == 0 && (blockedHeadings & 1 << left1) == 0) {
                                                    freeHeading = left1;
                                                } else {
                                                    int right2 = l + 2 & 7;
                                                    if (opponentsBySector[right2] == 0 && (blockedHeadings & 1 << right2) == 0) {
                                                        freeHeading = right2;
                                                    } else {
                                                        int left2 = l - 2 & 7;
                                                        if (opponentsBySector[left2] == 0 && (blockedHeadings & 1 << left2) == 0) {
                                                            freeHeading = left2;
                                                        } else {
                                                            freeHeading = l + 4 & 7;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        leader[21] = 8;
                                        // leader[25] keeps the heading times 4, and the sine index is
                                        // the heading times 32, wrapping at 256. Adding 64 is a
                                        // quarter turn, giving the cosine: heading 2 reads
                                        // sinTable[64] and sinTable[128]. The low byte of leader[34]
                                        // scales the speed; 128 leaves the table value unchanged.
                                        leader[25] = freeHeading << 2;
                                        int newAngle = freeHeading << 5;
                                        leader[3] = sinTable[newAngle] * (leader[34] & 0xff) >> 7;
                                        leader[4] = sinTable[newAngle + 64 & 0xff] * (leader[34] & 0xff) >> 7;
                                        ball[17] = sinTable[newAngle] * 3;
                                        ball[18] = sinTable[newAngle + 64 & 0xff] * 3;
                                    }
                                } else if (leader[25] >> 2 != preferredHeading && opponentsBySector[preferredHeading] == 0 && (blockedHeadings & 1 << preferredHeading) == 0 && leader[21] == 0) {
                                    leader[21] = 8;
                                    leader[25] = preferredHeading << 2;
                                    int m = preferredHeading << 5;
                                    leader[3] = sinTable[m & 0xff] * (leader[34] & 0xff) >> 7;
                                    leader[4] = sinTable[m + 64 & 0xff] * (leader[34] & 0xff) >> 7;
                                    ball[17] = sinTable[m & 0xff] * 3;
                                    ball[18] = sinTable[m + 64 & 0xff] * 3;
                                }
                            }
                        }
                        carrierAngle = leader[25] << 3;
                        break;
                    case 12: {
                        int[] opponent = activePlayers[team ^ 1];
                        int dx = leader[0] - opponent[0] >> 16;
                        int dy = leader[1] - opponent[1] >> 16;
                        int distSq = dx * dx + dy * dy;

                        if (team == 0) {
                            highlightedPlayer = leader[12];
                            steerPlayer(leader, false);
                            if (ballFree) {
                                turnTowards(leader, ball[0] + ball[3], ball[1] + ball[4], 0);
                            }

                            if (leader[0] < -655360) {
                                leader[0] = -655360;
                            }
                            if (leader[0] > 6946816) {
                                leader[0] = 6946816;
                            }
                            if (leader[1] < -655360) {
                                leader[1] = -655360;
                            }
                            if (leader[1] > 11141120) {
                                leader[1] = 11141120;
                            }

                            if ((keys & 0x20) != 0) {
                                action = 33;
                                keys &= ~0x20;
                                break;
                            }
                            // distSq is in squared pixels, so 9 means 3 pixels. The chance is byte 1
                            // of leader[34] out of 256.
                            if (distSq < 9 && opponent[14] == 1 && (nextRandom() & 0xff) < (leader[34] >> 8 & 0xff)) {
                                opponent[14] = 0;
                                activePlayers[team ^ 1][14] = 0;
                                applyAction(opponent, teamStates[team ^ 1], 0, 0, 23);
                                ballFree = touchBall(leader, team);
                            }
                            break;
                        }

                        if (leader[24] > 0) {
                            dy = -dy;
                        }
                        if (opponent[14] == 0) {
                            action = 20;
                            break;
                        }
                        if (dy < 0) {
                            action = 21;
                            break;
                        }
                        // 144 is 12 pixels. Here leader[20] holds the heading last aimed at, so the
                        // player re-steers only when the heading of the target changes.
                        if (distSq > 144 && leader[20] != opponent[25]) {
                            int targetX;
                            int targetY;
                            if ((movingMask & opponent[7]) != 0) {
                                // Lead the target along its velocity
                                targetX = opponent[0] + (opponent[3] << 4);
                                targetY = opponent[1] + (opponent[4] << 4);
                            } else {
                                targetX = opponent[0];
                                targetY = opponent[1];
                            }
                            leader[20] = opponent[25];
                            steerTowards(leader, targetX, targetY, team);
                            break;
                        }
                        if (distSq < 49 && distSq > 25 && (nextRandom() & 0xff) < (leader[34] >> 8 & 0xff) >> 3) {
                            action = 33;
                            break;
                        }
                        if (distSq < 9 && (nextRandom() & 0xff) < (leader[34] >> 8 & 0xff)) {
                            opponent[14] = 0;
                            applyAction(opponent, teamStates[team ^ 1], 0, 0, 23);
                        }
                        break;
                    }
                    case 13: {
                        int[] opponent = activePlayers[team ^ 1];
                        int dx = leader[0] - opponent[0] >> 16;
                        int dy = leader[1] - opponent[1] >> 16;
                        int distSq = dx * dx + dy * dy;

                        if (leader[24] > 0) {
                            dy = -dy;
                        }
                        if (dy >= 0 && opponent[14] != 0) {
                            if (distSq < 9) {
                                opponent[14] = 0;
                                applyAction(opponent, teamStates[team ^ 1], 0, 0, 23);
                                ballFree = touchBall(leader, team);
                                switchPending = true;
                                break;
                            }
                            if (distSq > 144 && leader[20] != opponent[25]) {
                                action = 12;
                            }
                            break;
                        }
                        action = 4;
                        break;
                    }
                    case 15: {
                        int tmp = selectPassTarget(leader, team, 0);
                        if (tmp >= 0) {
                            leader[27] = tmp;
                            leader[8] = 0;
                            passTo(leader, team, 184, tmp);
                            action = 4;
                            nearRefreshTicks = -1;
                            activePlayers[team] = playerStates[team][leader[27]];
                            matchState = MODE_OPEN_PLAY;
                            passTarget = -1;
                            if (team == 1) {
                                switchPending = true;
                            }
                        }
                        break;
                    }
                    case 17: {
                        clockOrigin = (int) System.currentTimeMillis() - clockMinute * minuteMs;
                        if (team == 1 && (keys & 0x10) != 0 && keyCooldown <= 0) {
                            snapToKickOff(teamStates[0]);
                            snapToKickOff(teamStates[1]);
                            action = 17;
                            keyCooldown = 12;
                            holdTicks = 8;
                        }

                        int tmp = selectPassTarget(leader, team, 12);
                        if (tmp >= 0) {
                            kickTarget = tmp;
                            passTarget = -1;
                            action = 18;
                        }

                        if (team == 1) {
                            switchPending = true;
                        }
                        break;
                    }
                    case 19:
                        leader[27] = kickTarget;
                        passTo(leader, team, 192, kickTarget);
                        nearRefreshTicks = -1;
                        activePlayers[team] = playerStates[team][leader[27]];
                        action = 4;
                        matchState = MODE_OPEN_PLAY;
                        if (team == 1) {
                            switchPending = true;
                        }
                        break;
                    case 20: {
                        int dx = leader[0] - ball[0] >> 16;
                        int dy = leader[1] - ball[1] >> 16;
                        int distSq = dx * dx + dy * dy;

                        if (!ballFree) {
                            if (leader[24] > 0) {
                                dy = -dy;
                            }

                            if (team == possessionTeam) {
                                action = 4;
                                break;
                            }
                            if (dy > 0) {
                                action = 12;
                                break;
                            }
                            action = 21;
                            break;
                        }
                        if (distSq > 9) {
                            // Here leader[20] holds the last squared distance, not a heading. The player
                            // re-aims when the 8 tick countdown runs out or the gap has grown.
                            if (leader[21]-- <= 0 || distSq > leader[20]) {
                                steerTowards(leader, ball[0] + (ball[3] << 2), ball[1] + (ball[4] << 2), team);
                                leader[21] = 8;
                            }
                            leader[20] = distSq;
                        }
                        break;
                    }
                    case 21: {
                        int[] opponent = activePlayers[team ^ 1];
                        int dx = leader[0] - opponent[0] >> 16;
                        int dy = leader[1] - opponent[1] >> 16;
                        int distSq = dx * dx + dy * dy;

                        if (ballFree) {
                            action = 20;
                            break;
                        }
                        if (leader[24] > 0) {
                            dy = -dy;
                        }

                        if (team == possessionTeam) {
                            action = 4;
                        } else if (dy > 0) {
                            action = 12;
                        } else {
                            if (leader[21]-- <= 0 || distSq > leader[20]) {
                                steerTowards(leader, opponent[0], opponent[1], team);
                                leader[21] = 8;
                            }

                            if (distSq < 9) {
                                int deficit = teamStates[team ^ 1][8] - teamStates[team][8];
                                if (deficit < 0) {
                                    deficit = 0;
                                }
                                // slideChance is 32 plus 32 per point of difference. A difference
                                // of 3 gives 128, about half. A difference of 7 or more always
                                // passes, since the random byte is at most 255.
                                int slideChance = (deficit << 5) + 32;

                                if ((movingMask & opponent[7]) == 0) {
                                    opponent[14] = 0;
                                    applyAction(opponent, teamStates[team ^ 1], 0, 0, 23);
                                    ballFree = touchBall(leader, team);
                                    switchPending = true;
                                } else if ((nextRandom() & 0xff) < slideChance) {
                                    action = 33;
                                }
                            }
                        }

                        leader[20] = distSq;
                        break;
                    }
                    case 26: {
                        int receiverIndex = selectPassTarget(leader, team, 20);

                        if (receiverIndex >= 0) {
                            int[] receiver = playerStates[team][receiverIndex];
                            int dx = leader[0] - receiver[0] >> 16;
                            int dy = leader[1] - receiver[1] >> 16;

                            if (dx * dx + dy * dy < 225) {
                                leader[27] = receiverIndex;
                                passTo(leader, team, 192, receiverIndex);
                                nearRefreshTicks = -1;
                            } else {
                                leader[28] = receiverIndex;
                                passTo(leader, team, -1, receiverIndex);
                            }

                            activePlayers[team] = playerStates[team][receiverIndex];
                            action = 4;
                            matchState = MODE_OPEN_PLAY;
                            passTarget = -1;
                        }
                        if (team == 1) {
                            switchPending = true;
                        }
                        break;
                    }
                    case 28: {
                        clockOrigin = (int) System.currentTimeMillis() - clockMinute * minuteMs;
                        if (team == 1 && (keys & 0x10) != 0 && keyCooldown <= 0) {
                            snapToKickOff(teamStates[0]);
                            snapToKickOff(teamStates[1]);
                            action = 28;
                            keyCooldown = 12;
                            holdTicks = 8;
                        }

                        int receiverIndex = selectPassTarget(leader, team, 12);
                        if (receiverIndex >= 0) {
                            kickTarget = receiverIndex;
                            passTarget = -1;
                            action = 19;
                        }
                    }
                    // falls through
                    case 27: {
                        // Places ball two sine amplitudes ahead of the player along its
                        // heading.
                        int angle = leader[25] << 3;
                        ball[0] = leader[0] + sinTable[angle] * 2;
                        ball[1] = leader[1] + sinTable[angle + 64 & 0xff] * 2;
                        ball[2] = 0;
                        if (team == 1) {
                            switchPending = true;
                        }
                        break;
                    }
                    case 30: {
                        int receiverIndex = selectPassTarget(leader, team, 20);
                        if (receiverIndex >= 0) {
                            namedPlayer = leader[33];
                            lastTouchIndex = leader[12];
                            lastTouchSlot = (byte) lastTouchIndex;
                            int goalDist;
                            if (leader[18] == 0) {
                                goalDist = leader[1] >> 16;
                            } else {
                                goalDist = 160 - (leader[1] >> 16);
                            }
                            // 196 of 256 random bytes pass, about 77 percent. This applies only
                            // within 53 pixels of the goal line it attacks.
                            if (team == 1 && (nextRandom() & 0xff) < 196 && goalDist < 53) {
                                // Passes -6 or 8 to shoot with equal odds.
                                shoot(leader, team, (nextRandom() & 1) * 14 - 6, false);
                            } else {
                                leader[27] = receiverIndex;
                                passTo(leader, team, 184, receiverIndex);
                                activePlayers[team] = playerStates[team][leader[27]];
                            }
                            action = 4;
                            matchState = MODE_OPEN_PLAY;
                            passTarget = -1;
                            nearRefreshTicks = -1;
                            switchPending = true;
                        }
                        break;
                    }
                    case 32:
                        if (!messageShown) {
                            boolean takeKick = false;
                            // Index 0, or index 1 when humanTeams is 2, acts on the flag bits. Index
                            // 1 otherwise acts once teamStates[0][5] + teamStates[1][5] reaches 22.
                            if (team != 0 && (team != 1 || humanTeams != 2)) {
                                if (teamStates[0][5] + teamStates[1][5] >= 22) {
                                    takeKick = true;
                                }
                            } else {
                                if ((keys & 0x20) != 0) {
                                    shotPower += 7;
                                    if (shotPower > 70) {
                                        shotPower = 70;
                                    }
                                } else if (shotPower > 7) {
                                    shotReleased = true;
                                    highlightedPlayer = leader[12];
                                    takeKick = true;
                                }
                                stateTimer = 36;
                            }
                            if (inShootout && team == 1 && stateTimer-- <= 0) {
                                takeKick = true;
                            }

                            if (takeKick) {
                                namedPlayer = leader[33];
                                lastTouchIndex = leader[12];
                                lastTouchSlot = (byte) lastTouchIndex;
                                if (team == 1 && humanTeams == 1) {
                                    // aimOffset falls in -16..16. shotPower falls in 27..35 (70*100 >>
                                    // 8 = 27, 70*131 >> 8 = 35).
                                    aimOffset = (nextRandom() & 0x3f) - 31 >> 1;
                                    // nextRandom() % 5 keeps the sign of nextRandom(), so
                                    // aimHeight is 25..45 only for a non-negative value.
                                    aimHeight = (5 + nextRandom() % 5) * 5;
                                    shotPower = 70 * ((nextRandom() & 0x1f) + 100) >> 8;
                                }
                                shoot(leader, team, 1, false);
                                action = 4;
                                // 524288 is bit 0x80000. From that mode a 72 tick MODE_SHOOTOUT_RESOLVE
                                // countdown follows instead of MODE_OPEN_PLAY.
                                if (matchState == 524288) {
                                    stateTimer = 72;
                                    matchState = MODE_SHOOTOUT_RESOLVE;
                                } else {
                                    matchState = MODE_OPEN_PLAY;
                                }
                            }
                        }
                        if (team == 1) {
                            switchPending = true;
                        }
                        break;
                    case 33: {
                        int dx = leader[0] - ball[0] >> 16;
                        int dy = leader[1] - ball[1] >> 16;
                        if (dx * dx + dy * dy < 6 && activePlayers[team ^ 1][14] == 1) {
                            if ((nextRandom() & 0xff) > 102) {
                                activePlayers[team ^ 1][14] = 0;
                                applyAction(activePlayers[team ^ 1], teamStates[team ^ 1], 0, 0, 34);
                                ballFree = touchBall(leader, team);
                                if (team == 1) {
                                    switchPending = true;
                                }
                                break;
                            }
                            callFoul(possessionTeam, leader, activePlayers[team ^ 1]);
                        }
                        break;
                    }
                    default:
                        break;
                }

                if (action != -1) {
                    applyAction(leader, teamStates[team], 0, 0, action);
                }
            }

            int[] carrier = activePlayers[possessionTeam];
            if (carrier[14] == 1) {
                // carrier[25] of 5..15 gives +2 and any other value gives -2. The result is 0 when
                // carrier[14] is not 1.
                if (carrier[25] > 4 && carrier[25] < 16) {
                    ball[15] = 2;
                } else {
                    ball[15] = -2;
                }
            } else {
                ball[15] = 0;
            }

            scanPlayers(carrierIndex, carrierAngle, spaceThreshold);

            if (matchState == MODE_OPEN_PLAY || matchState == MODE_KEEPER_BALL) {
                clockMinute = ((int) System.currentTimeMillis() - clockOrigin) / minuteMs;
                int halfLength;
                if (period == 0) {
                    halfLength = 45;
                } else {
                    halfLength = 15;
                }
                int l;
                if (half == 0) {
                    // l is 0 while ball is in the end zone tied to possessionTeam (row past 120 or
                    // before 40), and half swaps the ends. While l is 0, or lastTouchSlot
                    // is 0, the half cannot end even when the clock reaches halfLength.
                    l = possessionTeam == 0 && (ball[1] >> 16) - 120 > 0 || possessionTeam == 1 && (ball[1] >> 16) - 40 < 0 ? 0 : 1;
                } else {
                    l = possessionTeam == 1 && (ball[1] >> 16) - 120 > 0 || possessionTeam == 0 && (ball[1] >> 16) - 40 < 0 ? 0 : 1;
                }
                if (lastTouchSlot == 0) {
                    l = 0;
                }
                // The clock stops at halfLength (45, or 15 in extra time).
                if (clockMinute > halfLength) {
                    clockMinute = halfLength;
                }
                if (clockMinute >= halfLength && l != 0) {
                    SoundManager.playSfx(SOUND_END_WHISTLE, false);
                    keys = 0;
                    resetKickState();
                    stateTimer = 72;
                    applyTeamAction(teamStates[0], 5, false);
                    applyTeamAction(teamStates[1], 5, false);
                    // 16 is below MODE_OPEN_PLAY, so from the next tick this whole block is skipped and
                    // only movePlayers runs until matchState changes elsewhere.
                    matchState = 16;
                }
            }

            if (matchState == MODE_SHOOTOUT_RESOLVE) {
                stateTimer--;
                if (stateTimer < 0) {
                    if (shootoutKick >= 1) {
                        // When the countdown runs out, a pending (-1) entry is marked 0. Kicks
                        // 1..9 use shootoutMarks[shootoutKick - 1]. Kick 10 and later, or an already marked
                        // slot, use entry 8 or 9 by the parity of shootoutKick - 1 (kick 10 gives 9, kick
                        // 11 gives 8). Kick 0 marks nothing.
                        if (shootoutKick < 10 && shootoutMarks[shootoutKick - 1] == -1) {
                            shootoutMarks[shootoutKick - 1] = 0;
                            SoundManager.playSfx(SOUND_WHISTLE, false);
                        } else if (shootoutMarks[8 + (shootoutKick - 1 & 1)] == -1) {
                            shootoutMarks[8 + (shootoutKick - 1 & 1)] = 0;
                            SoundManager.playSfx(SOUND_WHISTLE, false);
                        }
                    }
                    stateTimer = 36;
                    // MODE_SHOOTOUT_SETUP is also below MODE_OPEN_PLAY, so the per-tick block stops here as
                    // well.
                    matchState = MODE_SHOOTOUT_SETUP;
                }
            }
        }
        movePlayers();
    }

    /**
     * The keeper of the team whose half the ball is in: positioning, dives (39/40), jumps (49).
     */

    public static void updateKeeper() {
        int team = ball[13];

        if (playerStates[team ^ 1][0][10] != 4)
            applyAction(playerStates[team ^ 1][0], teamStates[team ^ 1], 0, 0, 4);

        int[] keeper = playerStates[team][0];
        if (keeper[10] == 43) {
            if (keeper[14] != 0) {
                applyTeamAction(teamStates[0], 10, true);
                applyTeamAction(teamStates[1], 10, true);
                matchState = MODE_KEEPER_BALL;
                return;
            } else {
                applyAction(keeper, teamStates[team], 0, 0, 4);
                return;
            }
        }

        if (keeper[22] != 0) return;

        if (keeper[16] != 0) return;
        int dx = keeper[0] >> 16;
        int dy = keeper[1] >> 16;
        positionKeeper(keeper, team, dx, dy);

        // Starts above 256 so that, when the proximity check is skipped, only ballFree can open the
        // hit branch.
        int dist = 1000;
        if ((matchState & 0xc0000) == 0) {
            int other = team ^ 1;
            if (activePlayers[other][14] == 1) {
                // Subtraction binds before the shift, so this is the difference in px; dist <
                // 16 means within 4 px.
                dx = keeper[0] - activePlayers[other][0] >> 16;
                dy = keeper[1] - activePlayers[other][1] >> 16;
                dist = dx * dx + dy * dy;

                if (dist < 16) {
                    keeper[20] = 0;
                    activePlayers[other][14] = 0;
                    applyAction(activePlayers[other], teamStates[other], 0, 0, 4);
                    ballFree = touchBall(keeper, team);
                    return;
                }
            }
        }

        if (ball[4] * keeper[24] <= 0 && (ballFree || dist < 256)) {
            // Ball position predicted 30 ticks ahead, in px.
            int aheadX = ball[0] + ball[3] * 30 >> 16;
            int aheadY = ball[1] + ball[4] * 30 >> 16;
            int keeperX = keeper[0] >> 16;
            int keeperY = keeper[1] >> 16;

            if (lineIntersect(ball[0] >> 16, ball[1] >> 16, aheadX, aheadY, keeperX, keeperY, keeperX + 10, keeperY)) {
                // The dive is drawn once per kick and kept across calls; 0-2 aim at 55, 3-5 at
                // 41, and 6-7 at the keeper's own column.
                if (inShootout && shootoutDive == -1) shootoutDive = nextRandom() & 7;
                if (!inShootout) shootoutDive = -1;
                // -1 keeps the crossing point lineIntersect left in hitX
                switch (shootoutDive) {
                    case -1:
                        break;
                    case 0:
                    case 1:
                    case 2:
                        hitX = 55;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        hitX = 41;
                        break;
                    default:
                        hitX = keeper[0] >> 16;
                        break;
                }

                int hitOffset = hitX - 48;
                int moveX = hitX - (keeper[0] >> 16);
                int gapY = ball[1] - keeper[1];
                // Ticks until the ball reaches the keeper's row. A ball with no y velocity
                // yields 6, which is never below 5, so neither dive can fire.
                int ticksToArrive = ball[4] != 0 ? gapY / ball[4] : 6;
                if (ticksToArrive < 0) ticksToArrive = -ticksToArrive;

                if (hitOffset < 15 && hitOffset > -15) {
                    // Offsets from -1 to 2 match neither dive and fall through to centring.
                    if (moveX <= -2 && moveX > -15 && ticksToArrive < 5) {
                        applyAction(keeper, teamStates[team], hitX << 16, keeper[1], 39);
                        keeper[5] = 40;
                        keeper[2] = 0;
                        diveCooldown = 10;
                        return;
                    }

                    if (moveX > 2 && moveX < 15 && ticksToArrive < 5) {
                        applyAction(keeper, teamStates[team], hitX << 16, keeper[1], 40);
                        keeper[5] = 40;
                        keeper[2] = 0;
                        diveCooldown = 10;
                        return;
                    }

                    if (inShootout) {
                        if (hitX > 51)
                            hitX = 50;
                        else if (hitX < 45)
                            hitX = 46;
                    }

                    // Offset is in 1/256 px; its square exceeds 65536 once the keeper is more
                    // than 1 px off hitX.
                    int offset = keeper[0] - (hitX << 16) >> 8;
                    if (offset * offset > 65536) {
                        applyAction(keeper, teamStates[team], hitX << 16, keeper[1], 5);
                        return;
                    }
                    if (ball[2] > 393216 && ball[5] < 10000 || inShootout && ball[5] > 70000) {
                        keeper[5] = 40;
                        keeper[2] = 0;
                        applyAction(keeper, teamStates[team], keeper[0], keeper[1], 49);
                    }
                }
            }
        }
    }

    // Moves the keeper toward the ball's predicted position scaled toward the middle of his goal.
    public static void positionKeeper(int[] keeper, int team, int toBallX, int toBallY) {
        // Target is the ball two ticks ahead, with velocity doubled.
        int targetX = ball[0] + (ball[3] << 1);
        int targetY = ball[1] + (ball[4] << 1);
        toBallX = targetX - keeper[0] >> 8;
        toBallY = targetY - keeper[1] >> 8;

        if (!ballFree && (keeper[10] == 4 || (toBallX * toBallX + toBallY * toBallY >> 16) < 120 && keeper[10] == 5)
                && (matchState & 0x100800) == 0) {
            int aimY = targetY < 0 ? -targetY : targetY;

            // Mirror about 160.0 so this team's y scaling is measured from its own goal line, then
            // mirror back after scaling.
            if (teamStates[team][6] == 0) {
                aimY = 0xa00000 - aimY;
            }

            int aimX = 24576 * (targetX >> 16) + 0x1e0000;
            aimY = 12320 * (aimY >> 16);

            if (teamStates[team][6] == 0) {
                aimY = 0xa00000 - aimY;
            }

            int dx = aimX - keeper[0] >> 8;
            int dy = aimY - keeper[1] >> 8;

            if ((toBallX * toBallX + toBallY * toBallY >> 16) < 0 && (dx > 50 || dx < -50)) {
                applyAction(keeper, teamStates[team], ball[0], aimY, 5);
            } else if ((dx * dx + dy * dy >> 8) > 150 || (dx * dx + dy * dy >> 8) < -150) {
                applyAction(keeper, teamStates[team], aimX, aimY, 5);
            }
        }
    }


	public static void drawMatch(Graphics graphics) {
		cameraLeadY = 0;
		int targetX;
		int targetY;
		if (matchState >= MODE_OPEN_PLAY) {
			int focusX = ball[0];
			int focusY = ball[1];
			cameraLeadX = 0;
			if (matchState == 262144) {
				if (teamStates[possessionTeam][6] == 1) {
					cameraLeadY = 1048576;
				} else {
					cameraLeadY = -1048576;
				}
			} else if (teamStates[possessionTeam][6] == 1) {
				cameraLeadY = 393216;
			} else {
				cameraLeadY = -393216;
			}
			if ((matchState & 0x13e000) != 0 && possessionTeam == 0 && passTarget != -1 && holdTicks >= 18) {
				focusX = playerStates[0][passTarget][0];
				focusY = playerStates[0][passTarget][1];
			}
			targetX = focusX + cameraLeadX;
			targetY = focusY + cameraLeadY;
		} else {
			targetX = ball[6] + cameraLeadX;
			targetY = ball[7] + cameraLeadY;
			int[] follow = playerStates[possessionTeam][10];
			if (matchState == 32) {
				follow = null;
				stateTimer--;
				if (stateTimer < 0) {
					restartAfterOut(outEdge);
				}
			} else if (matchState == 2) {
				if (!openingKickOff) {
					follow = null;
					targetX = ball[0];
					targetY = ball[1];
				}
				if (keys != 0 || GameScreen.gameMode == 0) {
					snapToKickOff(teamStates[0]);
					snapToKickOff(teamStates[1]);
					int px = playerStates[possessionTeam][10][0];
					int py = playerStates[possessionTeam][10][1];
					camX = (px + py >> 14) + 64;
					camY = (px - py >> 16) + 176;
				}
				if (teamStates[0][5] == 11 && teamStates[1][5] == 11) {
					stateTimer = 10;
					matchState = 4;
				}
			} else if (matchState == 4) {
				stateTimer--;
				if (stateTimer < 0) {
					openingKickOff = false;
					applyTeamAction(teamStates[0], 2, false);
					applyTeamAction(teamStates[1], 2, false);
					matchState = MODE_OPEN_PLAY;
					ballInsidePitch = 0;
					SoundManager.playSfx(SOUND_WHISTLE, false);
				}
			} else if (matchState == 64) {
				follow = playerStates[possessionTeam ^ 1][lastTouchIndex];
				stateTimer--;
				if (stateTimer < 0) {
					replayState = 1;
					matchState = 128;
				}
			} else if (matchState == 128) {
				stateTimer--;
				if (stateTimer < 0) {
					ball[0] = 3145728;
					ball[1] = 5242880;
					ball[2] = 0;
					ball[3] = 0;
					ball[4] = 0;
					ball[5] = 0;
					if (period > 1 && teamStates[0][8] != teamStates[1][8]) {
						SoundManager.playSfx(SOUND_END_WHISTLE, false);
						keys = 0;
						stateTimer = 72;
						applyTeamAction(teamStates[0], 5, false);
						applyTeamAction(teamStates[1], 5, false);
						matchState = 16;
					} else {
						applyTeamAction(teamStates[0], 1, false);
						applyTeamAction(teamStates[1], 1, false);
						matchState = 2;
					}
				}
			} else if (matchState == 16) {
				stateTimer--;
				if (stateTimer < 0 || stateTimer < 54 && keys != 0) {
					// A shootout follows only when period is 1, half is 1 and both slot-8
					// values are equal. Every other case leaves the match screen.
					if (period != 1 || half != 1 || teamStates[0][8] != teamStates[1][8]) {
						if (half == 1 && (gameMode != 5 || gameMode == 5 && teamStates[0][8] != teamStates[1][8])) {
							setMode(7);
						} else {
							setMode(6);
						}
						return;
					}
					// drawn match: start the penalty shootout
					humanTeams = 1;
					stateTimer = 0;
					shootoutKick = 0;
					humanTeams = 1;
					for (int slot = 0; slot < 10; slot++) {
						shootoutMarks[slot] = -1;
					}
					inShootout = true;
					shootoutDive = -1;
					shootoutKicker[0] = shootoutKicker[1] = 10;
					matchState = MODE_SHOOTOUT_SETUP;
					scoreBoxRise = -50;
				}
			} else if ((matchState & 0x300) != 0) {
				follow = null;
				stateTimer--;
				if (stateTimer < 0) {
					if (matchState == 512) {
						playerStates[sentOffTeam][sentOffPlayer][32] = 4;
					}
					SoundManager.playSfx(4, false);
					applyTeamAction(teamStates[0], pendingPose, false);
					applyTeamAction(teamStates[1], pendingPose, false);
					matchState = pendingRestart;
				}
			} else if (matchState == 1024) {
				follow = null;
				stateTimer--;
				if (stateTimer < 0) {
					matchState = 262144;
				}
			} else if (matchState == MODE_SHOOTOUT_SETUP) {
				stateTimer--;
				if (stateTimer < 0) {
					possessionTeam = shootoutKick & 1;
					// stop once one side can no longer be caught
					if (possessionTeam == 0 && shootoutKick >= 10 && teamStates[0][8] != teamStates[1][8] || shootoutKick < 10 && (teamStates[possessionTeam ^ 1][8] - teamStates[possessionTeam][8] > 10 - shootoutKick + 1 >> 1
							|| teamStates[possessionTeam][8] - teamStates[possessionTeam ^ 1][8] > 10 - (shootoutKick + 1) + 1 >> 1)) {
						keys = 0;
						stateTimer = 72;
						matchState = 16;
						setMode(7);
						return;
					}
					if (shootoutKick > 1) {
						int kicker = shootoutKicker[possessionTeam];
						do {
							if (--kicker < 0) {
								kicker = 10;
							}
						} while (playerStates[possessionTeam][kicker][32] == 4);
						shootoutKicker[possessionTeam] = kicker;
					}
					ball[14] = 0;
					shootoutKick++;
					scoreBoxRise = -50;
					if (shootoutKick > 10 && (shootoutKick & 1) == 1) {
						System.arraycopy(shootoutMarks, 2, shootoutMarks, 0, 8);
						shootoutMarks[8] = shootoutMarks[9] = -1;
					}
					ballInsidePitch = 1;
					teamStates[1][6] = possessionTeam;
					teamStates[0][6] = possessionTeam ^ 1;
					ball[0] = 3014656;
					ball[1] = 9502720;
					aimOffset = 0;
					aimHeight = 0;
					ball[2] = 0;
					ball[3] = ball[4] = ball[5] = 0;
					applyTeamAction(teamStates[0], 14, false);
					applyTeamAction(teamStates[1], 14, false);
					playerStates[possessionTeam][0][1] = 110;
					matchState = 524288;
				}
			}
			if (follow != null) {
				targetX = follow[0];
				targetY = follow[1];
			}
		}
		if (matchState == MODE_OPEN_PLAY) {
			// This counts frames of open play separately for each team, in matchStats[12] and [13].
			GameScreen.matchStats[12 + possessionTeam]++;
			ballInPlay = true;
		} else if ((matchState & 0x100800) != 0) {
			ballInPlay = true;
		} else {
			ballInPlay = false;
		}
		if (inShootout) {
			targetX = 3145728;
			targetY = 10158080;
		} else if (matchState == 262144) {
			targetX = 3145728;
			if (teamStates[possessionTeam][6] == 0) {
				targetY = 327680;
			} else {
				targetY = 10289152;
			}
		}
		if (targetX < 0) {
			targetX = 0;
		}
		int worldX = targetX;
		int worldY = targetY;
		int screenX = (worldX + worldY >> 14) + 64;
		int screenY = (worldX - worldY >> 16) + 176;
		// the camera was reset: jump straight to the target
		if (camX == 1073741824) {
			camX = screenX;
			camY = screenY;
		}
		int stepX = screenX - camX;
		int stepY = screenY - camY;
		if (stepX * stepX + stepY * stepY <= 4225) {
			stepX >>= 1;
			stepY >>= 1;
		}
		if (stepX > 8) {
			stepX = 8;
		}
		if (stepY > 8) {
			stepY = 8;
		}
		if (stepX < -8) {
			stepX = -8;
		}
		if (stepY < -8) {
			stepY = -8;
		}
		int viewX = camX += stepX;
		int viewY = camY += stepY;
		viewX -= 64;
		viewY -= 64;
		if (viewX < 48) {
			viewX = 48;
		}
		if (viewX >= 976) {
			viewX = 975;
		}
		if (viewY < 0) {
			viewY = 0;
		}
		if (viewY >= 160) {
			viewY = 159;
		}
		// replay record: camera position
		replayBuffer[replayPos + 0] = -32768;
		replayBuffer[replayPos + 1] = (short) viewX;
		replayBuffer[replayPos + 2] = (short) viewY;
		replayBuffer[replayPos + 3] = 0;
		replayPos = (replayPos + 4) % 8000;
		drawMap(viewX, viewY, graphics);
		int ballScreenX = (ball[0] + ball[1] >> 14) + 64 - viewX;
		int ballScreenY = (ball[0] - ball[1] >> 16) + 176 - viewY;
		if ((matchState & 0xc0000) != 0 && (possessionTeam == 0 || possessionTeam == 1 && humanTeams == 2) && ball[1] >> 16 < 80) {
			graphics.setClip(0, 0, 128, 128);
			// (96 + aimOffset) << 15 is 48 + aimOffset / 2 in 16.16.
			int markX = 96 + aimOffset << 15;
			int markY = 0;
			int markScreenX = (markX + markY >> 14) + 64 - viewX;
			int markScreenY = (markX - markY >> 16) + 176 - viewY - (aimHeight - 8);
			graphics.drawImage(targetImage, markScreenX, markScreenY, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (ballScreenY >= 0 && ballScreenY < 133) {
			int moveX = prevBallX - ball[0];
			int moveY = prevBallY - ball[1];
			ballHeading = (lookupAngle(moveX >> 15, moveY >> 15) + 16 & 0xe0) >> 5;
			int spinX;
			if (moveX < 0) {
				spinX = -(-moveX >> 13);
			} else {
				spinX = moveX >> 13;
			}
			int spinY;
			if (moveY < 0) {
				spinY = -(-moveY >> 13);
			} else {
				spinY = moveY >> 13;
			}
			if (ballHeading > 3) {
				if (spinX != 0) {
					ball[16] = ball[16] + spinX & 0xf;
				} else {
					ball[16] = (ball[16] + spinY & 0xf) + 16;
				}
			} else if (spinX != 0) {
				ball[16] = ball[16] - spinX & 0xf;
			} else {
				ball[16] = (ball[16] - spinY & 0xf) + 16;
			}
			graphics.setColor(5609728);
			graphics.fillRect(ballScreenX - 2, ballScreenY, 5, 2);
			// find a free depth slot for the ball
			int slot = (ballScreenY >> 2) + ball[15];
			if (slot < 0) {
				slot = 0;
			}
			while (depthSlots[slot] >= 0) {
				if (ballScreenY >= 64) {
					slot--;
					continue;
				}
				slot++;
			}
			depthSlots[slot] = 22;
		}
		for (int flag = 0; flag < 4; flag++) {
			int flagScreenY = cornerFlagY[flag] - viewY;
			if (flagScreenY >= 0 && flagScreenY < 172) {
				int slot = flagScreenY >> 2;
				if (slot < 0) {
					slot = 0;
				}
				while (depthSlots[slot] >= 0) {
					if (flagScreenY >= 64) {
						slot--;
						continue;
					}
					slot++;
				}
				depthSlots[slot] = (byte) (35 + flag);
			}
		}
		for (int part = 0; part < 4; part++) {
			int partScreenY = goalPartDepthY[part] - viewY;
			if (partScreenY >= 0 && partScreenY < 172) {
				int slot = partScreenY >> 2;
				if (slot < 0) {
					slot = 0;
				}
				while (depthSlots[slot] >= 0) {
					if (partScreenY >= 64) {
						slot--;
						continue;
					}
					slot++;
				}
				depthSlots[slot] = (byte) (23 + part);
			}
		}
		int ballDrawX = (ball[0] + ball[1] >> 14) + 64 - viewX;
		int ballDrawY = (ball[0] - ball[1] >> 16) - (ball[2] >> 16) + 176 - viewY;
		int hasBall = 0;
		// movingMask has one bit per (index, team) pair, in loop order: bit 0 is player 10 of team
		// 0, bit 1 is player 10 of team 1, and so on. The shift happens even for hidden players so
		// the bits stay aligned.
		int mask = movingMask;
		shortPassArrowDir = -1;
		longPassArrowDir = -1;
		controlledArrowDir = -1;
		for (int index = 10; index >= 0; index--) {
			for (int team = 0; team < 2; team++) {
				int[] player = playerStates[team][index];
				if (player[32] < 4) {
					int action = player[10];
					if (action == 47 || action == 48 || (mask & 1) != 0) {
						player[8] = player[8] + 2 & 0xf;
					}
					if ((mask & 1) != 0 && player[6]-- <= 0) {
						applyAction(player, teamStates[team], 0, 0, player[11]);
					}
					int px = (player[0] + player[1] >> 14) + 64 - viewX;
					int py = (player[0] - player[1] >> 16) + 176 - viewY;
					if (px >= -8 && px < 136 && py >= 0 && py < 144) {
						// A flashing player holds back the state timer and forces animation, but
						// only while sendOffTicks stays below 60.
						if (player[32] == 2 && ++sendOffTicks < 60) {
							stateTimer++;
							movingMask |= player[7];
						}
						graphics.setColor(5609728);
						graphics.fillArc(px - 5, py - 1, 12, 3, 0, 360);
						if (team == 0 && player[14] != 0 && (crossTarget != -1 || shortPassTarget != -1) && matchState == MODE_OPEN_PLAY) {
							int relX = (player[0] >> 16) - 48;
							int relY = player[1] >> 16;
							int showPointer = 0;
							int target = 0;
							if (player[18] == 1) {
								relY = 160 - relY;
							}
							if (relY < 60 && (relX < -30 || relX > 30) && crossTarget != -1) {
								showPointer = 1;
								graphics.setColor(255);
								target = crossTarget;
							} else if (throughBallOn) {
								showPointer = 1;
								graphics.setColor(16711680);
								target = shortPassTarget;
							}
							if (showPointer != 0) {
								graphics.setClip(0, 0, 128, 128);
								int dir = lookupAngle(playerStates[0][target][0] - ball[0] >> 16, playerStates[0][target][1] - ball[1] >> 16);
								pulseTimer--;
								if (pulseTimer <= 0) {
									pulse = pulse + 1 & 3;
									pulseTimer = 2;
								}
								int dotX = sinTable[dir & 0xff] * (pulse << 1) + ball[0];
								int dotY = sinTable[dir + 64 & 0xff] * (pulse << 1) + ball[1];
								graphics.fillArc((dotX + dotY >> 14) + 64 - viewX, (dotX - dotY >> 16) + 176 - viewY, 6, 3, 0,
										360);
							}
						}
						int slot = py >> 2;
						if (slot < 0) {
							slot = 0;
						}
						while (depthSlots[slot] >= 0) {
							if (py >= 64) {
								slot--;
								continue;
							}
							slot++;
						}
						depthSlots[slot] = (byte) (index << 1 | team);
					} else if (team == 0 && (index == longPassTarget && longPassTarget >= 0 || index == shortPassTarget && shortPassTarget >= 0 || highlightedPlayer == index)) {
						// off-screen player: clamp to the edge and remember the arrow direction
						int arrow = -1;
						if (px < 0) {
							px = 0;
							arrow = 1;
						} else if (px > 123) {
							px = 123;
							arrow = 2;
						} else if (py < 0) {
							py = 0;
							arrow = 3;
						} else if (py > 123) {
							py = 123;
							arrow = 0;
						}
						if (arrow == 1 || arrow == 2) {
							if (py < 0) {
								py = 0;
							}
							if (py > 118) {
								py = 118;
							}
						}
						if (index == longPassTarget) {
							longPassArrowX = px;
							longPassArrowY = py;
							longPassArrowDir = arrow;
						} else if (index == shortPassTarget) {
							shortPassArrowX = px;
							shortPassArrowY = py;
							shortPassArrowDir = arrow;
						} else if (index == highlightedPlayer) {
							controlledArrowX = px;
							controlledArrowY = py;
							controlledArrowDir = arrow;
						}
					}
					if (player[14] != 0) {
						hasBall = 1;
					}
				}
				mask >>= 1;
			}
		}
		if (ball[11] == 1 && hasBall == 0) {
			ball[11] = 0;
		}
		// draw everything back to front in depth slot order
		for (int slot = 0; slot < 36; slot++) {
			int entry = depthSlots[slot] & 0xff;
			if (entry != 255) {
				int lift = 0;
				depthSlots[slot] = -1;
				if (entry < 22) {
					int[] player = playerStates[entry & 1][entry >> 1];
					int px = (player[0] + player[1] >> 14) + 64 - viewX;
					int py = (player[0] - player[1] >> 16) + 176 - viewY;
					if (player[2] > 0) {
						lift = sinTable[player[2] + 70 & 0xff] >> 12;
						if (lift < 0) {
							lift = -lift;
						}
						py -= lift & 0xff;
					}
					int frame = player[17];
					if (frame == 6) {
						frame = (player[25] * 3 >> 2) + 6 + walkCycle[player[8] >> 2];
					} else if (frame == 30) {
						frame = (player[25] >> 4) + 30;
					} else if (frame == 32) {
						frame = (player[25] >> 2) + 32;
					} else if (frame == 4) {
						frame = (player[25] >> 4) + 4;
					} else if (frame == 0 || frame == 2) {
						int height;
						if (player[2] <= 25) {
							height = 2;
						} else if (player[2] <= 180) {
							height = 1;
						} else {
							height = 0;
						}
						// Jump frames come in triplets per facing quadrant. The height pick is 2 up
						// to 25, 1 up to 180 and 0 above that.
						frame = jumpFrames[((player[25] >> 3) + phaseByte) * 3 + height];
					}
					if ((entry & 1) == 0) {
						if (entry >> 1 == highlightedPlayer) {
							drawSprite(graphics, markerImage, markerFrames, 9, px - (markerFrames[16] >> 1), py - (markerFrames[17] + playerFrames[6 * frame + 5] + 1), true);
						} else if (possessionTeam == 0 && (passTarget == entry >> 1 || matchState == MODE_OPEN_PLAY && shortPassTarget == entry >> 1)) {
							drawSprite(graphics, markerImage, markerFrames, 4, px - (markerFrames[16] >> 1), py - (markerFrames[17] + playerFrames[6 * frame + 5] + 1), true);
						} else if (possessionTeam == 0 && matchState == MODE_OPEN_PLAY && longPassTarget == entry >> 1) {
							drawSprite(graphics, markerImage, markerFrames, 14, px - (markerFrames[16] >> 1), py - (markerFrames[17] + playerFrames[6 * frame + 5] + 1), true);
						}
					}
					replayBuffer[replayPos + 0] = (short) (entry << 8 | lift);
					replayBuffer[replayPos + 1] = (short) px;
					replayBuffer[replayPos + 2] = (short) py;
					replayBuffer[replayPos + 3] = (short) frame;
					replayBuffer[replayPos + 3] = (short) (frame | (player[25] >> 1) + (1 - (walkCycle[player[8] >> 2] & 1)) << 8);
					replayPos = (replayPos + 4) % 8000;
					if ((entry & 1) == 0) {
						drawSprite(graphics, team0Sprites, playerFrames, frame, px, py, false);
					} else {
						drawSprite(graphics, team1Sprites, playerFrames, frame, px, py, false);
					}
				} else if (entry == 22) {
					int bx = ballDrawX - 2;
					int by = ballDrawY - 2 - (ball[2] >> 15);
					int rise = (ball[2] * 3 >> 15) + 2;
					int top = ballDrawY - rise;
					replayBuffer[replayPos + 0] = (short) (0x1600 | rise);
					replayBuffer[replayPos + 1] = (short) bx;
					replayBuffer[replayPos + 2] = (short) top;
					replayBuffer[replayPos + 3] = (short) ball[16];
					replayPos = (replayPos + 4) % 8000;
					graphics.setClip(bx, top, 5, 5);
					int ballFrame = (ball[16] >> 2 & 3) + 4 * ballHeading;
					int imageX = bx - (ballFrame * 5 >= 80 ? 5 : 0);
					graphics.drawImage(ballImage, imageX, top - (ballFrame * 5 >= 80 ? ballFrame * 5 - 80 : ballFrame * 5), Graphics.TOP | Graphics.LEFT);
				} else if (entry >= 23 && entry <= 27) {
					int coord = entry - 23 << 1;
					int partX = goalPartXY[coord + 0] - viewX;
					int partY = goalPartXY[coord + 1] - viewY;
					int part = coord >> 1;
					replayBuffer[replayPos + 0] = (short) (entry << 8);
					replayBuffer[replayPos + 1] = (short) partX;
					replayBuffer[replayPos + 2] = (short) partY;
					replayBuffer[replayPos + 3] = (short) part;
					replayPos = (replayPos + 4) % 8000;
					drawGoalPart(graphics, partX, partY, part);
				} else if (entry >= 35 && entry <= 38) {
					int flagX = cornerFlagX[entry - 35] - viewX;
					int flagY = cornerFlagY[entry - 35] - viewY;
					int flagData = 0;
					replayBuffer[replayPos + 0] = (short) (entry << 8);
					replayBuffer[replayPos + 1] = (short) flagX;
					replayBuffer[replayPos + 2] = (short) flagY;
					replayBuffer[replayPos + 3] = (short) flagData;
					replayPos = (replayPos + 4) % 8000;
					graphics.setClip(flagX, flagY - 18, 9, 18);
					graphics.drawImage(cornerFlagImage, flagX - (cornerFlagTick++ >> 1 & 3) * 9, flagY - 18, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		if ((matchState & 0xc0000) != 0 && (possessionTeam == 0 || possessionTeam == 1 && humanTeams == 2) && ball[1] >> 16 > 80) {
			graphics.setClip(0, 0, 128, 128);
			int markX = 96 + aimOffset << 15;
			int markY = 10485760;
			int markScreenX = (markX + markY >> 14) + 64 - viewX;
			int markScreenY = (markX - markY >> 16) + 176 - viewY - (aimHeight - 8);
			graphics.drawImage(targetImage, markScreenX, markScreenY, Graphics.BOTTOM | Graphics.HCENTER);
		}
		graphics.setClip(0, 0, 128, 128);
		if (!inShootout && appMode != 9 && matchState == 16) {
			drawPeriodMessage(graphics, half, period, scorerIndex);
		}
		messageShown = false;
		if ((matchState & 0x1fc3c0) != 0 && !inShootout) {
			msgTicks++;
			if (msgTicks > 9 && msgTicks < 36) {
				messageShown = true;
				drawEventMessage(graphics, matchState, namedPlayer);
			}
		} else {
			msgTicks = 0;
		}
		if ((possessionTeam == 0 || possessionTeam == 1 && humanTeams == 2 && (matchState & 0x180000) != 0) && (matchState & 0xc1000) != 0) {
			drawPowerBar(graphics, 126, 118);
		}
		if (possessionTeam == 0 && matchState == MODE_OPEN_PLAY && !ballFree) {
			if (shortPassArrowDir >= 0) {
				drawSprite(graphics, markerImage, markerFrames, 0 + shortPassArrowDir, shortPassArrowX, shortPassArrowY, true);
			}
			if (longPassArrowDir >= 0) {
				drawSprite(graphics, markerImage, markerFrames, 10 + longPassArrowDir, longPassArrowX, longPassArrowY, true);
			}
			shortPassArrowDir = longPassArrowDir - 1;
		}
		if (matchState == MODE_OPEN_PLAY) {
			if (controlledArrowDir >= 0) {
				drawSprite(graphics, markerImage, markerFrames, 5 + controlledArrowDir, controlledArrowX, controlledArrowY, true);
			}
			controlledArrowDir = -1;
		}
		if (appMode != 9 && !inShootout) {
			drawMatchHud(graphics, 10, 5);
		} else {
			drawShootoutHud(graphics, 2, 0);
		}
	}

    private static void drawScoreBarBody(Graphics g) {
        int x = 0;
        for (int i = 0; i < 3; i++) {
            // hudFrames holds 4 bytes per frame, with width first and height second. Frame f's width
            // is hudFrames[f * 4].
            drawSprite(g, hudSheet, hudFrames, 4, x, 0, true);
            x += hudFrames[16];
        }

        drawSprite(g, hudSheet, hudFrames, 5, x, 0, true);
        x += hudFrames[20];

        for (int i = 0; i < 14; i++) {
            drawSprite(g, hudSheet, hudFrames, 6, x, 0, true);
            x += hudFrames[24];
        }
    }

    private static void drawNameBarBody(Graphics g) {
        int x = 0;
        for (int i = 0; i < 18; i++) {
            drawSprite(g, hudSheet, hudFrames, 1, x, 0, true);
            x += hudFrames[4];
        }
    }

    private static void drawMatchHud(Graphics g, int offsetX, int offsetY) {
        int barWidth = 0;
        drawSprite(g, hudSheet, hudFrames, 3, offsetX + barWidth, offsetY, true);
        barWidth += hudFrames[16];
        g.setClip(0, 0, 128, 128);
        g.drawImage(scoreBarImage, offsetX + barWidth, offsetY, Graphics.TOP | Graphics.LEFT);
        barWidth += hudFrames[16] * 18;
        drawSprite(g, hudSheet, hudFrames, 7, offsetX + barWidth, offsetY, true);
        barWidth += hudFrames[16];
        if (appMode != 9 && !inShootout) {
            // calc time
            int minute;
            if (period == 0) {
                minute = clockMinute + half * 45;
            } else {
                minute = clockMinute + half * 15;
            }

            // Turns minute into two ASCII digits, since 0x30 is '0'. A minute of 37 gives '3','7'. Only
            // values 0 to 99 print correctly.
            scratchBuffer[0] = (byte) (minute / 10 + 0x30);
            scratchBuffer[1] = (byte) (minute % 10 + 0x30);
            gameScreen.drawText(g, scratchBuffer, 0, 2, offsetX + hudFrames[16], offsetY - 2, Graphics.TOP | Graphics.LEFT);

            drawScores(g, hudFrames[16] + offsetX + hudFrames[16] * 4, offsetY);
            defaultDelay--;

            g.setClip(0, 0, 128, 128);
            offsetX = 0;
            int nameBarWidth = 2;
            drawSprite(g, hudSheet, hudFrames, 0, offsetX + nameBarWidth, 128 - (hudFrames[1] + 2), true);
            nameBarWidth += hudFrames[0];
            g.setClip(0, 0, 128, 128);
            g.drawImage(nameBarImage, offsetX + nameBarWidth, 128 - (hudFrames[1] + 2), Graphics.TOP | Graphics.LEFT);
            nameBarWidth += (hudFrames[4] * 18);
            drawSprite(g, hudSheet, hudFrames, 2, offsetX + nameBarWidth, 128 - (hudFrames[1] + 2), true);
            barWidth = nameBarWidth + hudFrames[8];
        }
        if (!messageShown && matchState != 16) {
            if (inShootout) {
                // shootoutKick was already counted up, so 1 - (shootoutKick & 1) is the kicking team.
                gameScreen.drawPlayerName(g, playerStates[1 - (shootoutKick & 1)][shootoutKicker[1 - (shootoutKick & 1)]][33], 2 + offsetX + (barWidth >> 1), 128 - (hudFrames[1] + 2), Graphics.TOP | Graphics.HCENTER);
            } else {
                gameScreen.drawPlayerName(g, activePlayers[0][33], 2 + offsetX + (barWidth >> 1), 128 - (hudFrames[1] + 2), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private static void drawShootoutHud(Graphics g, int offsetX, int offsetY) {
        // Once scoreBoxRise is positive, each call raises the box one more pixel.
        int dy = ++scoreBoxRise > 0 ? offsetY - scoreBoxRise : offsetY;

        g.setClip(0, 0, 128, 128);
        g.setColor(0xfcfcfc);
        g.fillRoundRect(offsetX, dy, 70, 30, 5, 5);
        g.setColor(0x1c4404);
        g.fillRoundRect(offsetX + 2, dy + 2, 66, 26, 5, 5);

        dy += 5 - (gameScreen.fontTable[377] >> 1);
        drawScores(g, offsetX, dy);

        int dx = 0;
        dy = 2;
        g.setClip(0, 0, 128, 128);
        drawSprite(g, hudSheet, hudFrames, 0, dx + dy, 128 - (hudFrames[1] + 2), true);
        dy += hudFrames[0];

        g.setClip(0, 0, 128, 128);
        g.drawImage(nameBarImage, dx + dy, 128 - (hudFrames[1] + 2), Graphics.TOP | Graphics.LEFT);
        dy += (hudFrames[4] * 18);
        drawSprite(g, hudSheet, hudFrames, 2, dx + dy, 128 - (hudFrames[1] + 2), true);

        dy += hudFrames[8];
        gameScreen.drawPlayerName(g, playerStates[1 - (shootoutKick & 1)][shootoutKicker[1 - (shootoutKick & 1)]][33], 2 + dx + (dy >> 1), 128 - (hudFrames[1] + 2), Graphics.TOP | Graphics.HCENTER);
    }

    public static void drawPowerBarBody(Graphics g) {
        int x = 0;
        for (int i = 0; i < 7; i++) {
            drawSprite(g, hudSheet, hudFrames, 9, x, 0, true);
            x += hudFrames[36];
        }

    }

    public static void drawPowerBar(Graphics g, int offsetX, int offsetY) {
        int dx, fillWidth;

        dx = 0;
        fillWidth = 0;
        g.setClip(93, 118, 32, 8);
        dx -= hudFrames[40];
        drawSprite(g, hudSheet, hudFrames, 10, offsetX + dx, offsetY - (hudFrames[41] >> 1), true);
        dx -= hudFrames[36] * 7;
        g.setClip(0, 0, 128, 128);
        g.drawImage(powerBarImage, offsetX + dx, offsetY - (hudFrames[37] >> 1), Graphics.TOP | Graphics.LEFT);
        dx -= hudFrames[32];
        drawSprite(g, hudSheet, hudFrames, 8, offsetX + dx, offsetY - (hudFrames[33] >> 1), true);
        // fill width: the shot power, else the pass power
        if (shotPower > 7) {
            // This is 16.16 fixed point. With a bar 65 wide and shotPower 35, the fraction is
            // 32768 and the fill is 60*32768>>16 = 30 pixels. The product stays in int range only
            // while the bar width minus 5 is below 32768 and the value is at most 70.
            fillWidth = (powerFillImage.getWidth() - 5) * ((shotPower << 16) / 70) >> 16;
        } else if (passPower > 7) {
            fillWidth = (powerFillImage.getWidth() - 5) * ((passPower << 16) / 70) >> 16;
        }

        dx += 3;
        // The clip reveals only the first fillWidth pixels of the bar image.
        g.setClip(offsetX + dx, 0, fillWidth, 128);
        g.drawImage(powerFillImage, offsetX + dx, offsetY, (Graphics.LEFT | Graphics.VCENTER));
        // needle at half power (35 of 70)
        int needleX = ((powerFillImage.getWidth() - 5) * 32768 >> 16);
        drawSprite(g, hudSheet, hudFrames, 11, offsetX + dx + needleX, offsetY - (hudFrames[33] >> 1), true);
    }

    public static void drawPeriodMessage(Graphics g, int halfNumber, int periodNumber, int playerIndex) {
        int message;
        if (half == 0) {
            message = 0;
        } else {
            // Messages 2 and 3 (extra time, penalties) are used only in the knock-out stage
            // (GameScreen.gameMode 5) when the scores (slot 8) are level.
            if (GameScreen.gameMode == 5 && teamStates[0][8] == teamStates[1][8]) {
                message = period == 0 ? 2 : 3;
            } else {
                message = 1;
            }
        }
        gameScreen.drawText(g, gameScreen.periodMessages[message], 1, gameScreen.periodMessages[message][0] & 255, 64, 64, Graphics.TOP | Graphics.HCENTER);
    }

    // Entries are 4 shorts each in a ring buffer; -32768 marks the start of a frame.
    private static void findReplayStart() {
        // Walks backwards through the ring of 8000 shorts (2000 entries of 4) from the last
        // written entry to the newest -32768 frame marker. That position goes into replayEnd as
        // the point where replay stops. The walk then continues back over at most 120 older
        // markers, or until it wraps round to replayEnd. Replay starts at the oldest of these. The
        // first loop only ends if the buffer holds at least one marker.
        int pos, frameCount, walked;
        pos = replayPos - 4;
        if (pos < 0) {
            // Wraps to the last entry, so a replayPos of 0 gives 7996.
            pos += 8000;
        }

        while (replayBuffer[pos + 0] != -32768) {
            pos -= 4;
            if (pos < 0) {
                pos += 8000;
            }
        }
        replayEnd = pos;

        pos -= 4;
        if (pos < 0) {
            pos += 8000;
        }

        walked = 0;
        frameCount = 0;

        while (frameCount < 120 && pos != replayEnd) {
            if (replayBuffer[pos + 0] == -32768) {
                replayStart = pos;
                frameCount++;
            }
            walked += 4;
            pos -= 4;
            if (pos < 0) {
                pos += 8000;
            }
        }

        replayPos = replayStart;
        // replayState 2 keeps paint() calling drawReplayFrame on later frames without searching again.
        replayState = 2;
        keys = 0;
    }

    private static void drawReplayFrame(Graphics g) {
        int pos, type, lift;
        int x, y;
        int dpos;
        int endPos;

        // replayPos must sit on a frame marker; its x and y fields position the map for this
        // frame.
        pos = replayPos;

        if (replayBuffer[pos + 0] != -32768) {
        }
        x = replayBuffer[pos + 1];
        y = replayBuffer[pos + 2];

        pos = (pos + 4) % 8000;
        drawMap(x, y, g);
        while (replayBuffer[pos + 0] != -32768) {
            type = replayBuffer[pos + 0] >> 8 & 0xff;
            lift = replayBuffer[pos + 0] & 0xff;
            x = replayBuffer[pos + 1];
            y = replayBuffer[pos + 2];
            dpos = replayBuffer[pos + 3] & 0xff;

            g.setClip(0, 0, 128, 128);
            if (type < 22) {
                dpos = y + lift;
                g.setColor(0x559900);
                g.fillArc(x - 5, dpos - 1, 12, 3, 0, 360);
            } else if (type == 22) {
                g.setColor(0x559900);
                g.fillRect(x, y + lift, 5, 2);
            }
            pos = (pos + 4) % 8000;
        }

        pos = (replayPos + 4) % 8000;
        endPos = pos;

        while (replayBuffer[pos + 0] != -32768) {
            type = replayBuffer[pos + 0] >> 8 & 0xff;

            x = replayBuffer[pos + 1];
            y = replayBuffer[pos + 2];
            dpos = replayBuffer[pos + 3] & 0xff;

            if (type < 22) {
                if ((type & 1) == 0) {
                    drawSprite(g, team0Sprites, playerFrames, dpos, x, y, false);
                } else {
                    drawSprite(g, team1Sprites, playerFrames, dpos, x, y, false);
                }
            } else if (type == 22) {
                g.setClip(x, y, 5, 5);
                g.drawImage(ballImage, x, y, Graphics.TOP | Graphics.LEFT);
            } else if (type >= 23 && type <= 27) {
                drawGoalPart(g, x, y, dpos);
            } else if (type >= 35 && type <= 38) {

                g.setClip(x - 4, y - 18, 9, 18);

                // The strip has 9-pixel frames that advance every second draw and cycle through 4.
                // With cornerFlagTick at 6, (6>>1)&3 is 3, so the image shifts left by 27.
                g.drawImage(cornerFlagImage,
                            x - 4 - (((cornerFlagTick++) >> 1 & 3) * 9),
                            y - 18,
                            Graphics.TOP | Graphics.LEFT);
            }

            pos = (pos + 4) % 8000;
            endPos = pos;
        }

        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 9);
        g.fillRect(0, 119, 128, 9);
        drawReplayLabel(g);

        replayPos = endPos;

        if (replayPos == replayEnd || (keys & 0x30) != 0) {
            replayState = 0;
            replayPos = replayEnd;
            keys = 0;
        }
    }

    public static void drawReplayLabel(Graphics g) {
        // Uses the low 4 bits, so the label shows for 8 of every 16 calls.
        if ((replayBlink++ & 0x0F) > 7) {
            g.drawImage(replayImage, 2, 15, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawGoalPart(Graphics g, int x, int y, int part) {
        switch (part) {
            case 0: {
                drawSprite(g, goalImage, goalFrames, 2, x, y, true);
                drawSprite(g, goalImage, goalFrames, 1, x - 1, y + 4 + 0, true);
                drawSprite(g, goalImage, goalFrames, 1, x + goalFrames[8] - 1, y, true);
                break;
            }
            case 1: {
                for (int i = 0; i < 4; i++) {
                    drawSprite(g, goalImage, goalFrames, 0, x + i * goalFrames[0], y + i * 4 + 4 + 2, true);
                    drawSprite(g, goalImage, goalFrames, 3, x + i * 16, y + i * 4, true);
                }
                drawGoalPart(g, x + 64, y + 16 + 1, 0);
                break;
            }
            case 2: {
                drawGoalPart(g, x, y, 0);
                y -= 5;
                x += goalFrames[0];
                for (int i = 0; i < 4; i++) {
                    drawSprite(g, goalImage, goalFrames, 0, x + i * goalFrames[0], y + i * 4 + 4 + 2, true);
                }
                break;
            }
            case 3: {
                for (int i = 0; i < 4; i++) {
                    drawSprite(g, goalImage, goalFrames, 3, x + i * 16, y + i * 4, true);
                }
                drawGoalPart(g, x + 64 + 1, y + 16 + 3, 0);
                break;
            }
        }
    }

    public static void drawEventMessage(Graphics g, int event, int nameIndex) {
        int nameLength;
        // Remap for array index.
        switch (event) {
            case 64:
                event = 5;
                break;
            case 128:
                event = 6;
                break;
            case 256:
                event = 7;
                break;
            case 512:
                event = 8;
                break;
            case 16384:
                event = 0;
                break;
            case 32768:
                event = 1;
                break;
            case 65536:
                event = 2;
                break;
            case 131072:
                event = 3;
                break;
            case 262144:
                event = 4;
                break;
        }

        int textY = 64 - (gameScreen.fontTable[377] + 2);

        // Events 7 and 8 (yellow and red card) draw the card, 22 by 30 pixels, above the text.
        if (event > 6) {
            int boxWidth = (30 * 3) >> 2;
            int boxColor = 0xff0000;
            if (event == 7) {
                boxColor = 0xffff00;
            }

            g.setColor(boxColor);
            g.setClip(0, 0, 128, 128);
            g.fillRoundRect((128 - boxWidth) >> 1, textY - 30 - 2, boxWidth, 30, 4, 4);
        }

        if (event >= 5) {
            // Finds the zero terminator of this player's name. The name is drawn one
            // line below the message.
            for (nameLength = 0; gameScreen.playerNames[nameIndex][nameLength] != 0; nameLength++) {
            }
            gameScreen.drawText(g, gameScreen.playerNames[nameIndex], 0, nameLength, 64, textY + (gameScreen.fontTable[377] + 2), Graphics.TOP | Graphics.HCENTER);
        } else {
            // Restarts (events below 5) have no name line, so the message moves down into that slot.
            textY += (gameScreen.fontTable[377] + 2);
        }

        gameScreen.drawText(g, gameScreen.eventMessages[event], 1, gameScreen.eventMessages[event][0] & 255, 64, textY, Graphics.TOP | Graphics.HCENTER);
    }

    private static void lineUpForShootout(int[][] players, int[] teamState) {
        int team = teamState[0], k;
        int action;

        for (k = 0; k < 11; k++) {
            if (k != 0) {
                targetPos[0] = (2 << 16) *12;

                targetPos[1] = (8 << 16) * 10;
                action = 5;
                applyAction(players[k], teamState, targetPos[0], targetPos[1], action);
            } else {
                // Only the keeper's x depends on whether teamState[0] equals possessionTeam.
                if (team == possessionTeam) {
                    targetPos[0] = (2 << 16) * 8;
                } else {
                    targetPos[0] = (6 << 16) * 8;
                }

                targetPos[1] = (158 << 16);

                setPosition(players[k], targetPos[0], targetPos[1]);

                applyAction(players[k], teamState, targetPos[0], targetPos[1], 4);

                players[k][24] = -1;
                players[k][18] = 0;
            }
        }
    }

    public void hideNotify() {
        awaitingKey = true;
        resyncClock = true;
        painting = false;
        pauseRequested = true;

        if ((gameScreen != null) && (soundManager != null)) {
            this.soundManager.requestStop();
        }
    }

    public void showNotify() {
        if (awaitingKey) {
            return;
        }
        resyncClock = true;
        painting = false;

        if (this.appMode == 5) {
            // Moves the time origin so the pause is not counted. With clockMinute 12 and minuteMs
            // 1000, the origin becomes now minus 12000.
            clockOrigin = (int) System.currentTimeMillis() - clockMinute * minuteMs;
        }

        startThread();
        keys = 0;
        pauseRequested = true;

        if (GameCore.gameScreen != null) {
            GameCore.gameScreen.pendingRepaints = 10;
        }
        resumeMusic = true;
    }

    public void keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
        keys = 0;
    }

    public void keyPressed(int keyCode) {
        if (awaitingKey) {
            awaitingKey = false;
            showNotify();
        } else {
            if ((keyCode != Canvas.KEY_NUM1
                    && keyCode != Canvas.KEY_NUM3
                    && keyCode != Canvas.KEY_NUM7
                    && keyCode != Canvas.KEY_NUM9
                    && keyCode != Canvas.KEY_POUND
                    && keyCode != Canvas.KEY_STAR)
                    || appMode == 5 || appMode == 9) {
                keys = keyCodeMap[keyCode & 255] & 0xff;
            }
        }
    }

    public void run() {
        int frameStart, padding;
        try {
            for (;;) {
                if (gameThread == null) {
                    break;
                }
                try {
                    Thread.sleep(30);
                    Thread.yield();
                } catch (Exception e) {
                }

                if (resumeMusic) {
                    if ((appMode == 2 || appMode == 3 || appMode == 1) && soundManager.isSoundEnabled() && soundManager.hasMusic()) {
                        soundManager.requeueCurrent();
                    }
                    resumeMusic = false;
                } else {
                    try {
                        soundManager.processQueue();
                    } catch (Exception e) {
                    }
                }

                // Modes 5 and 9 are left here, when pauseRequested is set or the canvas is hidden.
                if ((appMode == 5 || appMode == 9)
                        && (pauseRequested || !this.isShown())) {
                    pauseRequested = false;
                    nextAppMode = 3;
                    loadReason = 5;
                    setMode(1);
                }

                frameStart = (int) System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                padding = 50 - ((int) System.currentTimeMillis() - frameStart);
                if (padding < 0) {
                    padding = 0;
                }

                if (padding > 0) {
                    try {
                        Thread.sleep(padding);
                    } catch (Exception e) {
                    }
                }

                if (appMode == 10) {
                    this.stopThread();
                    midlet.notifyDestroyed();
                }
            }
        } catch (Throwable e) {
        }
    }

    public void paint(Graphics g) {
        if (awaitingKey) {
            g.setColor(16777215);
            g.setClip(0, 0, getWidth(), getHeight());
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.drawString("Press any key to continue", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        boolean snapshotOnly = false;
        if (!painting) {
            painting = true;
            if (initialized && !snapshotOnly) {
                switch (this.appMode) {
                    case 3:
                    case 6:
                    case 2: {
                        this.gameScreen.runMenuFrame(g, keys);
                        keys = 0;
                        break;
                    }
                    case 5:
                    case 9:  {
                        if (pitchImage != null) {
                            // Flag 0x40 sets pauseRequested, and run() then leaves to mode 1.
                            if ((keys & 0x40) != 0) {
                                pauseRequested = true;
                            } else if (replayState != 0) {
                                // replayState 1 asks for a replay. findReplayStart switches it to 2 so
                                // the search runs only once.
                                if (replayState == 1) {
                                    findReplayStart();
                                }

                                drawReplayFrame(g);
                            } else {
                                update();
                                drawMatch(g);
                            }
                        }
                        break;
                    }
                    
                    case 4: {
                        updateMatchLoading(g);
                        break;
                    }

                    case 1: {
                        updateMenuLoading(g);
                        break;
                    }

                    case 0: {
                        drawSplash(g);
                        break;
                    }
                }
            }
            painting = false;
        }
    }

    private static void drawLoadingScreen(Graphics g) {
        int percent = 0;

        if (gameScreen.menuBackground != null) {
            gameScreen.pendingRepaints = 30;
            gameScreen.paintBackground(g, 0);
        } else {
            if (loadDelay > 0) {
                return;
            }
        }

        try {
            if (gameScreen.fontTable != null
                    && gameScreen.fontImages != null
                    && gameScreen.fontImages[1] != null) {

                gameScreen.resourceStage = 1;
                g.setClip(0, 48, 128, 64);

                int offset = gameScreen.getEntryOffset(hintTextIds[hintIndex], 0);
                int length = gameScreen.menuData[offset + 0] & 0xff
                        | (gameScreen.menuData[offset + 1] & 0xff) << 8;

                gameScreen.measureChunk(gameScreen.fonts[0], gameScreen.menuData, offset + 2, length);
                gameScreen.drawWrappedText(g, new String(gameScreen.charBuffer, 0, length), g.getClipX() + 2, g.getClipY() + 2,
                        g.getClipWidth() - 4, g.getClipHeight(),
                        true,
                        (Graphics.TOP | Graphics.HCENTER), 0x55);
                offset = gameScreen.getEntryOffset(29, 0);
                gameScreen.drawStoredText(g, offset, 127, 23, Graphics.TOP | Graphics.RIGHT);
            }

        } catch (Exception e) {
        }
        g.setClip(0, 0, 128, 128);
        percent = 100 * (loadProgress << 16) / 8 >> 16;
        g.setColor(0);
        g.fillRoundRect(14 - 1, 111, 100 + 2, 12 + 2, 5, 5);
        g.setColor(0x112233);

        g.fillRoundRect(14 - 1 + 2, 111 + 2, 100 - 2, 12 - 2, 5, 5);
        g.setColor(0xc37f08);

        if (loadComplete) {
            percent = 100;
        }
        g.fillRoundRect(14 + 1, 111 + 2, percent - 2, 12 - 2, 5, 5);
    }

    private static void updateMatchLoading(Graphics g) {
        if (loadProgress == 0) {
            loadComplete = false;
        }

        // Nothing loads until loadDelay drops below zero. Each later frame then retries through
        // loadMatchStage until it returns true.
        loadDelay--;
        if (loadDelay < 0) {
            if (loadReason == 3 || loadReason == 6) {
                if (loadProgress == 0) {
                    gameScreen.releaseResources();
                }

                if (loadMatchStage(false, loadProgress)) {
                    if (inShootout) {
                        nextAppMode = 9;
                    } else {
                        nextAppMode = 5;
                    }
                    // Goes to mode 9 when inShootout is set, otherwise to mode 5.
                    setMode(nextAppMode);
                }
            } else {
                if (loadProgress == 0) {
                    gameScreen.releaseResources();
                }

                if (loadMatchStage(true, loadProgress)) {
                    setMode(nextAppMode);
                }
            }
        }

        drawLoadingScreen(g);
    }

    /**
     * loadDelay delays the load. After it goes negative, assets are released, fully unless
     * nextAppMode is 3 or 8, and nextAppMode is used as the mode to enter.
     */
    private static void updateMenuLoading(Graphics g) {
        drawLoadingScreen(g);
        loadDelay--;
        if (loadDelay < 0) {
            unloadResources(nextAppMode != 3 && nextAppMode != 8);
            if (gameScreen.loadStage(loadProgress)) {
                if (loadReason == 7) gameScreen.onFullTime();
                System.gc();
                setMode(nextAppMode);
            }
        }
    }

    private static void drawSplash(Graphics g) {
        int elapsed = (int)System.currentTimeMillis() - stateTimer;
        try {
            g.setGrayScale(255);
            g.fillRect(0, 0, 128, 128);
            int y = 64;
            if (matchState == 2) y = 64;
            if (matchState == 2) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(splashImages[matchState], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(splashImages[matchState], 64, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        } catch (Exception ex) {
            if (matchState >= 3) {
                gameScreen.releaseResources();
                loadProgress = 0;
                matchState = 2;
            }
        }
        // Each logo stays up for more than 2000 ms before matchState advances.
        if (elapsed > 2000) {
            stateTimer = (int)System.currentTimeMillis();
            matchState++;
            if (matchState == 3) {
                // Once the logos are released, splashImages is null and a draw with matchState 3 or above
                // ends in the handler above.
                for (int i = 0; i < 5; i++) splashImages[i] = null;
                splashImages = null;
                System.gc();
                pauseRequested = false;
                while (!gameScreen.loadStage(loadProgress)) { }
                setMode(2);
            }
        }
    }

    private static boolean loadMatchStage(boolean full, int stage) {
        System.gc();
        try {
            switch (stage) {
            case 0: { // pitch image
                if (gameScreen.fontImages != null) {
                    gameScreen.fontImages[0] = null;
                    gameScreen.fontImages[1] = null;
                    gameScreen.fontImages[2] = null;
                    gameScreen.fontImages[3] = null;
                    gameScreen.fontImages = null;
                }
                gameScreen.fontTable = null;
                if (pitchCondition != 0) {
                    pitchImageData = readResource("/pitch.png", 420);
                    pitchPalettes = readResource("/pitchpal.bin", 40);
                    pitchImage = loadPackedImage(pitchImageData, pitchPalettes, 420, pitchCondition - 1);
                } else {
                    pitchImage = Image.createImage("/pitch.png");
                }
                break;
            }
            case 1: { // player atlases
                int team0Kit = 1;
                int team1Kit = 7;
                // If the two kits' second colours share a colour family, the second team
                // switches to pair 5. If that still clashes, the first team switches to pair 3.
                // Each kit takes the colours at indexes i - 1 and i.
                if (kitColorFamily[kitColors[team0Kit]] == kitColorFamily[kitColors[team1Kit]]) team1Kit = 5;
                if (kitColorFamily[kitColors[team0Kit]] == kitColorFamily[kitColors[team1Kit]]) team1Kit = 5;
                if (kitColorFamily[kitColors[team0Kit]] == kitColorFamily[kitColors[team1Kit]]) team0Kit = 3;
                byte[] atlas = readResource("/players_new.png", 2720);
                team0Sprites = makeKitImage(atlas, 2720, kitRgb[kitColors[team0Kit - 1]], kitRgb[kitColors[team0Kit]]);
                team1Sprites = makeKitImage(atlas, 2720, kitRgb[kitColors[team1Kit - 1]], kitRgb[kitColors[team1Kit]]);
                atlas = null;
                break;
            }
            case 2: // player data
                playerFrames = readResource("/players_new.bin", 240);
                break;
            case 3: // pitch + ball assets
                pitchMap = readResource("/pitch.map", 5184);
                initMap(pitchImage, pitchMap, 144, 36);
                goalFrames = readResource("/goalbits.bin", 16);
                goalImage = Image.createImage("/goalbits.png");
                markerImage = Image.createImage("/marker.png");
                ballImage = Image.createImage("/ball.png");
                cornerFlagImage = Image.createImage("/cornerflag.png");
                replayImage = Image.createImage("/replay.png");
                break;
            case 4: // HUD assets
                markerFrames = readResource("/markoff.bin", 60);
                actionTable = readResource("/pstate.bin", 200);
                hudSheet = Image.createImage("/hud.png");
                hudFrames = readResource("/hud.bin", 48);
                powerFillImage = Image.createImage("/hud_bar.png");
                // Sizes come from hud.bin. Width is a tile count times 18, so hudFrames[24] = 5
                // gives 90 pixels.
                scoreBarImage = Image.createImage(hudFrames[24] * 18, hudFrames[25]);
                drawScoreBarBody(scoreBarImage.getGraphics());
                powerBarImage = Image.createImage(hudFrames[36] * 7, hudFrames[37]);
                drawPowerBarBody(powerBarImage.getGraphics());
                nameBarImage = Image.createImage(hudFrames[4] * 18, hudFrames[5]);
                drawNameBarBody(nameBarImage.getGraphics());
                break;
            case 5: { // tables
                initSinTable();
                atanTable = new byte[520];
                byte[] atanData = readResource("/atan.bin", 32);
                System.arraycopy(atanData, 24, atanTable, 512, 8);
                int i = 0;
                for (int j = 0; i < 16; j += 64) {
                    fillAtanBlock(atanData, atanData[i], j, atanData[i + 1]);
                    i += 2;
                }
                atanData = null;
                System.gc();
                depthSlots = new byte[43];
                for (int k = 0; k < 36; k++) depthSlots[k] = -1;
                break;
            }
            case 6: // penalty assets, buffers
                if (full) {
                    penaltyImage = Image.createImage("/penalties.png");
                    penaltyMarkData = readResource("/penalties.bin", 12);
                }
                if (full) {
                    formationX = new byte[24][44];
                    formationY = new byte[32][44];
                    cellCounts = new byte[2][384];
                    playerCells = new int[2][11];
                    replayBuffer = new short[8000];
                    ball = new int[19];
                    columnBlockMask = new byte[24];
                    rowBlockMask = new byte[32];
                    targetPos = new int[2];
                    activePlayers = new int[2][];
                    opponentSector = new int[11];
                    opponentsBySector = new byte[8];
                    opponentDirection = new int[11];
                    opponentsByDirection = new byte[32];
                }
                // columnBlockMask matches the 24 lateral layers: the first 2 are -32, the last 2
                // are 14, and the rest are 0.
                for (int i = 0; i < 24; i++) {
                    if (i < 2) columnBlockMask[i] = -32;
                    else if (i > 21) columnBlockMask[i] = 14;
                    else columnBlockMask[i] = 0;
                }
                // rowBlockMask matches the 32 depth rows: the first 4 are 56, the last 4 are -125,
                // and the rest are 0.
                for (int i = 0; i < 32; i++) {
                    if (i < 4) rowBlockMask[i] = 56;
                    else if (i > 27) rowBlockMask[i] = -125;
                    else rowBlockMask[i] = 0;
                }
                break;
            case 7: // marker image + flags
                shotPower = 7;
                shotReleased = false;
                passCharging = false;
                shotCharging = false;
                passPower = 7;
                passReleased = false;
                targetImage = Image.createImage("/target.png");
                break;
            case 8: // fonts (final)
                loadComplete = true;
                soundManager.stopAll();
                loadProgress = 0;
                walkUpSkippable = false;
                gameScreen.fontTable = null;
                gameScreen.fontTable = readResource("/font.bin", 598);
                gameScreen.fontImages = new Image[4];
                gameScreen.fontImages[0] = null;
                gameScreen.fontImages[1] = null;
                gameScreen.fontImages[2] = null;
                gameScreen.fontImages[0] = Image.createImage("/font.png");
                gameScreen.resourceStage = 0;
                return true;
            default:
                break;
            }
        } catch (Exception ex) {
            return false;
        }
        loadProgress++;
        return false;
    }

    /**
     * Always drops the per-match images and tables. full also drops the buffers that stage 6
     * reallocates only when full is set. loadComplete is cleared only when no stage has loaded
     * yet.
     */
    public static void unloadResources(boolean full) {
        if (loadProgress == 0) loadComplete = false;
        releaseMap();
        pitchImage = null;
        pitchMap = null;
        team0Sprites = null;
        team1Sprites = null;
        playerFrames = null;
        goalFrames = null;
        goalImage = null;
        markerImage = null;
        ballImage = null;
        targetImage = null;
        cornerFlagImage = null;
        replayImage = null;
        markerFrames = null;
        actionTable = null;
        sinTable = null;
        atanTable = null;
        depthSlots = null;
        hudSheet = null;
        powerFillImage = null;
        hudFrames = null;
        powerBarImage = null;
        scoreBarImage = null;
        nameBarImage = null;
        if (full) {
            fontData = null;
            penaltyImage = null;
            penaltyMarkData = null;
            formationX = null;
            formationY = null;
            cellCounts = null;
            playerCells = null;
            replayBuffer = null;
            ball = null;
            rowBlockMask = null;
            columnBlockMask = null;
            targetPos = null;
            if (activePlayers != null) {
                activePlayers[1] = null;
                activePlayers[0] = null;
            }
            activePlayers = null;
            opponentSector = null;
            opponentsBySector = null;
            opponentDirection = null;
            opponentsByDirection = null;
        }
        System.gc();
    }

    public static void loadFormations() {
        formationData = readResource("/forms.bin", 385);
    }

    /**
     * forms.bin holds 5 rows of 11 bytes per formation. Byte 0 of a row is the count, then count
     * pairs of (1-based slot, value), up to 5 pairs. Form 2, row 1 starts at (10 + 1)·11 = 121.
     */
    public static void fillFormationRoles(int formation, byte[] roles) {
        int firstRow = formation * 5;
        roles[0] = 0;
        for (int i = 0; i < 5; i++) {
            int off = (firstRow + i) * 11;
            byte count = formationData[off + 0];
            for (int j = 0; j < count; j++) {
                roles[formationData[off + j * 2 + 1] - 1] = (byte)formationData[off + j * 2 + 2];
            }
        }
    }

    /**
     * Builds the target x and y tables of one formation for one phase. xByBallColumn gets 24
     * lateral layers (4 held, 2×8 blended, 4 held) and yByBallRow gets 32 ball rows (4 held, 3×8
     * blended, 4 held). Slot k uses column startColumn + 4·k, so startColumn 0..3 reaches
     * column 43 and the four starts fill a 44-wide table without overlap.
     */
    private static void buildShape(byte[][] xByBallColumn, byte[][] yByBallRow, int formation, int tactic, int attacking, int mirrored, int startColumn) {
        int[][] xByLane = new int[3][11];
        int[][] yByBand = new int[4][11];
        int lineGap;
        if (attacking == 1) {
            lineGap = 8;
            baseDepthRows[0] = 6;
            baseDepthRows[1] = 12;
            baseDepthRows[2] = 20;
            baseDepthRows[3] = 27;
        } else {
            lineGap = 6;
            baseDepthRows[0] = 8;
            baseDepthRows[1] = 15;
            baseDepthRows[2] = 23;
            baseDepthRows[3] = 29;
        }
        if (tactic == 4) lineGap += 2;
        else if (tactic == 5) lineGap -= 2;
        byte maxLineCount = 0;
        for (int k = 0; k < 5; k++) {
            int off = (formation * 5 + k) * 11;
            if (formationData[off + 0] > maxLineCount) maxLineCount = formationData[off + 0];
        }
        int laneShift;
        if (maxLineCount > 4) laneShift = 2;
        else if (maxLineCount < 4) laneShift = 4;
        else laneShift = 3;
        lineDepthOffsets[0] = 8;
        lineDepthOffsets[1] = 4;
        lineDepthOffsets[2] = 0;
        lineDepthOffsets[3] = -2;
        lineDepthOffsets[4] = -5;
        // Each pass sets some lineDepthOffsets entries and keeps the rest from the pass before.
        // Pass 2 keeps entry 4 = -9 from pass 1, so these blocks must stay in this order.
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                lineDepthOffsets[2] = -3;
                lineDepthOffsets[3] = -7;
                lineDepthOffsets[4] = -9;
            }
            if (i == 1) {
                lineDepthOffsets[2] = -2;
                lineDepthOffsets[3] = -5;
                lineDepthOffsets[4] = -9;
            }
            if (i == 2) {
                lineDepthOffsets[0] = 5;
                lineDepthOffsets[1] = 2;
                lineDepthOffsets[2] = 1;
                lineDepthOffsets[3] = 0;
            }
            if (i == 3) {
                lineDepthOffsets[0] = 2;
                lineDepthOffsets[1] = 1;
            }
            // Base y for slot 0: pass 0 gives 29·160/32 = 145 and pass 3 gives 160. With mirrored
            // set it mirrors to 15 and 0.
            int v = (32 - (3 - i)) * 160 / 32;
            if (mirrored == 1) v = 160 - v;
            yByBand[i][0] = v;
            for (int k = 0; k < 5; k++) {
                int off = (formation * 5 + k) * 11;
                byte count = formationData[off + 0];
                for (int p = 0; p < count; p++) {
                    int row = baseDepthRows[i] + lineDepthOffsets[k];
                    if (attacking == 1) {
                        byte role = formationData[off + p * 2 + 2];
                        if (role >= 7 && tactic == 3) row -= 4;
                        else if (role == 1 || role == 3) row -= 2;
                        else if (role == 4 || role == 6) row--;
                    }
                    // Shift binds tighter than the compound minus, so tactic 0 adds 2 rows and
                    // tactic 1 adds nothing.
                    if (tactic < 2) row -= tactic - 1 << 1;
                    if (row < 4) row = 4;
                    if (row > 29) row = 29;
                    // row is clamped to 4..29, so y is row·5 and stays in 20..145 before
                    // mirroring.
                    v = row * 160 / 32;
                    if (mirrored == 1) v = 160 - v;
                    yByBand[i][formationData[off + p * 2 + 1] - 1] = v;
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            int v = 12 * 96 / 24;
            xByLane[i][0] = v;
            for (int k = 0; k < 5; k++) {
                int off = (formation * 5 + k) * 11;
                byte count = formationData[off + 0];
                for (int p = 0; p < count; p++) {
                    int idx;
                    if (mirrored == 0) idx = count - 1 - p;
                    else idx = p;
                    int x;
                    if ((count & 1) == 0) x = 12 + lineGap / 2 - count / 2 * lineGap + idx * lineGap;
                    else x = 12 - (count - 1) / 2 * lineGap + idx * lineGap;
                    if (i == 0) x -= laneShift;
                    if (i == 2) x += laneShift;
                    if (x < 1) x = 1;
                    if (x > 22) x = 22;
                    x = x * 96 / 24;
                    xByLane[i][formationData[off + p * 2 + 1] - 1] = x;
                }
            }
        }
        int col = startColumn;
        for (int k = 0; k < 11; k++) {
            int layer = 0;
            int idx;
            int step;
            if (mirrored == 0) {
                idx = 0;
                step = 1;
            } else {
                idx = 31;
                step = -1;
            }
            for (int i = 0; i < 4; i++) {
                xByBallColumn[layer][col] = (byte)xByLane[0][k];
                yByBallRow[idx][col] = (byte)yByBand[0][k];
                layer++;
                idx += step;
            }
            int fromX = 0;
            int toX = 0;
            for (int i = 0; i < 3; i++) {
                // xByBallColumn has only two lane gaps, so pass 2 fills only yByBallRow.
                if (i != 2) {
                    fromX = xByLane[i][k];
                    toX = xByLane[i + 1][k];
                }
                for (int m = 0; m < 8; m++) {
                    if (i != 2) {
                        int blendX = (fromX * (8 - m) + toX * m) >> 3;
                        xByBallColumn[layer][col] = (byte)blendX;
                        layer++;
                    }
                    int blendY = (yByBand[i][k] * (8 - m) + yByBand[i + 1][k] * m) >> 3;
                    yByBallRow[idx][col] = (byte)blendY;
                    idx += step;
                }
            }
            for (int i = 0; i < 4; i++) {
                xByBallColumn[layer][col] = (byte)xByLane[2][k];
                yByBallRow[idx][col] = (byte)yByBand[3][k];
                layer++;
                idx += step;
            }
            col += 4;
        }
    }

    /**
     * Each call fills two of the four interleaved column sets: the attacking shape at one start
     * column and the defending shape at the other. The start columns depend on team[0].
     */
    private static void buildTeamShape(int[] team, byte[][] xByBallColumn, byte[][] yByBallRow) {
        if (team[0] == 0) {
            buildShape(xByBallColumn, yByBallRow, team[1], team[2], 1, team[6], 0);
            buildShape(xByBallColumn, yByBallRow, team[1], team[2], 0, team[6], 2);
        } else {
            buildShape(xByBallColumn, yByBallRow, team[1], team[2], 1, team[6], 3);
            buildShape(xByBallColumn, yByBallRow, team[1], team[2], 0, team[6], 1);
        }
    }

    private static void placePlayersOffscreen(int[] team) {
        for (int i = 0; i < 11; i++) {
            int y = 86;
            int x = -10 - i * 8;
            if (team[6] == 1) y = 160 - y;
            team[9 + i * 2 + 0] = x << 16;
            team[9 + i * 2 + 1] = y << 16;
        }
    }

    private static void placePlayersAtLine(int[] team) {
        for (int i = 0; i < 11; i++) {
            int y = 86;
            int x = 13;
            if (team[6] == 1) y = 160 - y;
            team[9 + i * 2 + 0] = x << 16;
            team[9 + i * 2 + 1] = y << 16;
        }
    }

    /** Загрузка счётчика запусков из RMS (не больше 5). */
    private static void loadLaunchCount() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("DEMO", true);
            if (rs != null && rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
                launchCount = dis.readInt();
                if (launchCount > 5) launchCount = 5;
            }
        } catch (Exception ex) {
            // игнорируется
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception ex2) { }
        }
    }

    /** Сохранение счётчика запусков в RMS (увеличивается до 5). */
    public static void saveLaunchCount() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            
            if (launchCount < 5) dos.writeInt(++launchCount);
            else dos.writeInt(launchCount);
            
            dos.close();
            byte[] data = bos.toByteArray();
            
            rs = RecordStore.openRecordStore("DEMO", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            
            if (rs.getNumRecords() > 0) rs.setRecord(re.nextRecordId(), data, 0, data.length);
            else rs.addRecord(data, 0, data.length);
        } catch (Exception ex) {
            // игнорируется
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception ex2) {}
        }
    }

    /**
     * team[9 + slot·2] and the entry after it
     * hold x and y in 16.16 fixed point.
     */
    private static void layoutPlayers(int[] team, int ballTeam, boolean kickOff, boolean zeroJitter) {
        int px = 48, py = 155, step = 20;
        if (team[6] == 1) py = 160 - py;
        team[9] = px << 16;
        team[10] = py << 16;
        int y = 0;
        int base = team[1] * 5;
        for (int row = 0; row < 5; row++) {
            int off = (base + row) * 11;
            byte count = formationData[off + 0];
            for (int i = 0; i < count; i++) {
                int idx;
                if (team[6] == 0) idx = count - 1 - i;
                else idx = i;
                int slot = formationData[off + i * 2 + 1] - 1;
                if ((slot == 9 || slot == 10) && kickOff) {
                    if (team[0] == ballTeam) {
                        if (slot == 10) {
                            px = 49;
                            py = 81;
                        } else {
                            px = 43;
                            py = 81;
                        }
                    } else if (slot == 9) {
                        px = 26;
                        py = 84;
                    } else {
                        px = 70;
                        py = 84;
                    }
                } else {
                    if ((count & 1) == 0) px = 48 + step / 2 - count / 2 * step + idx * step;
                    else px = 48 - (count - 1) / 2 * step + idx * step;
                    if (row == 4 && team[0] != ballTeam) {
                        if (px > 48) px = 80;
                        else px = 16;
                    }
                    py = 135 - row * 12;
                    if (!zeroJitter) {
                        px += (nextRandom() & 7) - 4;
                        py += (nextRandom() >> 5 & 7) - 4;
                        if (py > 134) py = 134;
                    }
                }
                if (team[6] == 1) py = 160 - py;
                team[9 + slot * 2 + 0] = px << 16;
                team[9 + slot * 2 + 1] = py << 16;
            }
        }
    }
}
