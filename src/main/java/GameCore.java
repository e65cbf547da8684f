import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameCore
  extends FullCanvas
  implements Runnable
{
  public static final boolean debugMode = false;
  public static MIDlet midlet;
  private static boolean ready;
  private static Thread gameThread;
  private static int[] vibAngle = { 0, 1, 2, 1 };
  private static byte[] keyCodeMap;
  public static int flags;
  private static byte[] readBuffer;
  public static GameScreen gameState;
  public static int randomValue;
  private static String[] soundNames = { "whistle1", "whistle2", "crowd", "greatsave", "foul", "injury" };
  private static String[] musicNames = { "music" };
  public static SoundManager soundManager;
  public static boolean muted;
  public static boolean running;
  public static boolean fullScreen = false;
  public static boolean busy = false;
  public static int loadProgress;
  private static int timer;
  private static int mode;
  private static int idleTicks;
  public static int mode2;
  public static int lives;
  public static int combo;
  private static int kickTimer;
  private static int savedIndex;
  public static byte[] frameBuffer;
  public static byte ballDir;
  public static int[] indexTable = { 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3 };
  public static byte keyState;
  private static Image[] logoImages;
  private static int hitCount;
  private static boolean logoLoaded;
  private static byte[] pitchMap;
  private static byte[] backgroundData;
  private static byte[] pitchPaletteBits;
  private static Image animFrames;
  private static Image frameImage;
  private static Image imgBike;
  private static byte[] ballData;
  private static byte[] keyData;
  public static Image cursorImage;
  public static byte blinkCounter;
  private static Image imgFlash;
  private static Image bubbleImage;
  private static Image ballImage;
  private static Image bannerImage;
  private static Image hudImage2;
  private static byte[] bubbleData;
  private static byte[] markoffData;
  private static byte[] fontData;
  private static byte[] highScores;
  private static boolean bonusActive;
  private static int chosenVariant = -1;
  private static int turn;
  public static int keyCode;
  private static int[] scanLines;
  private static byte[] actionTable;
  private static byte[] colorTable = { 30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5 };
  private static int[] dialogOffsets = { 216, 232, 56, 68 };
  private static int[] markerX = { 66, 451, 703, 1090 };
  private static int[] markerY = { 176, 272, 16, 112 };
  private static Image animImage;
  private static byte animFrame;
  private static boolean inMenu;
  private static int bufferCount;
  private static int boost;
  private static int[] ballSize = { 10, 10 };
  private static byte[] nameBuffer = new byte[10];
  private static short[] pointsXY = { 213, 197, 212, 195, 867, 27, 867, 26 };
  private static int[] playerState;
  private static byte difficulty2;
  private static int cursorX2;
  private static int cursorY2;
  private static int byteCounter;
  private static int[][] boardA;
  public static int[][] cars;
  public static int[][][] cardTables;
  private static byte[][] columnTable;
  private static byte[][] framesB;
  private static byte[][] bufferSet;
  private static int[][] cellIndex;
  private static int[] angleTable;
  private static byte[] flagBytes;
  private static int[] bucketIndex;
  private static byte[] boardBytes;
  private static int side;
  private static boolean active2;
  private static byte[] colBuffer;
  private static byte[] dataZ;
  private static byte[] dataW;
  public static byte difficulty;
  public static boolean visible;
  private static short[] commandBuf;
  private static int commandPos;
  private static int newTrackPos;
  private static int shotCount;
  private static byte flagA;
  public static byte[] ballPos;
  private static int pointer;
  private static int attackIndex;
  private static int alternateIndex;
  private static int checkpoint;
  private static boolean alert;
  private static boolean canAttackSpecial;
  private static int aiLevel;
  private static int focusX;
  private static int animTick;
  private static int focusDir;
  private static int reserveB;
  private static int cursorX;
  private static int cursorY;
  private static int markPosX;
  private static int halfTime;
  private static int foulCount;
  private static int abilityMask;
  private static int idleTimer;
  private static int focusUnit;
  private static int charCode;
  private static int camX;
  private static int camY;
  private static int dx;
  private static int alpha;
  private static int cooldown;
  private static int cheer;
  private static int colorIndex;
  private static int bounces;
  private static int kingIndex;
  private static int phaseIndex;
  private static boolean drawing;
  private static boolean atEdge;
  private static boolean flashing;
  private static int aggression;
  private static byte[] spreadTable = { 50, 50, 30, 10, 10, 10, 30, 50 };
  private static long randomSeed = -739132197L;
  private static int matchCount;
  private static int counter;
  private static int cameraY;
  private static int lastAction;
  private static int activeIdx;
  private static int elapsedBase;
  private static int elapsedOffset;
  public static int timeScale;
  private static int direction;
  private static int lapNumber;
  private static int lastPhase;
  private static int activeSide;
  private static int defaultDelay;
  public static boolean redrawNeeded;
  public static boolean inputLocked;
  public static int cursorSpeed;
  public static int level;
  private static boolean captureFlag;
  private static boolean aimLeft;
  private static boolean aimRight;
  private static boolean checkFlag;
  private static boolean blocked;
  private static int msgTicks;
  private static int lastSlot;
  private static int amplitude;
  private static int actionCooldown;
  private static byte phaseByte;
  private static boolean doneFlag;
  private static boolean chasing;
  private static int pulse;
  private static int pulseTimer;
  private static Image iconImage;
  private static Image boardImage;
  private static Image hudImage;
  private static Image barImage;
  private static Image footerImage;
  private static byte[] hudData;
  public static boolean suspended;
  public static boolean active = false;
  /**
   * 256 steps per full turn, in 16.16 fixed point, so 65536 is 1.0.
   */
  private static int[] sinTable;
  private static byte[] atanTable;
  private static byte[] bitTable = { 0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0 };
  public static boolean demoMode;
  public static boolean infinite = false;
  public static boolean autoPlay = true;
  public static int launchCount;
  private static int[] palette = {
    0, 15856373, 1315607, 15790285, 15790208, 15920957, 15789888, 15851318, 15385923, 13412399, 
    15839278, 15782537, 15968593, 14581563, 14904367, 12930071, 14503488, 12859689, 9836332, 15612977, 
    14428714, 12393527, 11868983, 14299464, 11545667, 9835048, 10229582, 15133421, 16700892, 16626108, 
    16017543, 12148888, 7619979, 6702216, 14207941, 12889234, 12884368, 11044210, 11095639, 10502218, 
    9910593, 10414789, 6339716, 104873, 3837832, 34454, 9540412, 3846184, 4620345, 3372885, 
    14410746, 10529456, 10529456, 11325950, 4873310, 8552585, 1315607, 11325950, 11325950, 1668548, 
    3955897, 5588138, 3359914, 2245785, 2244761 };
  private static int[] paletteIndex = { 0, 4, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 0, 0, 0, 0, 0, 4, 8, 8, 8, 0, 0, 0, 1, 1, 2, 2, 2, 8, 1, 1, 1, 4, 4, 4, 9, 4, 4, 3, 9, 9, 2, 2, 2, 2, 2, 2 };
  public static int hitX;
  public static int hitY;
  private static byte[] mapBuffer;
  private static Image mapImage;
  private static Image mapBuf2;
  private static Graphics mapGraphics;
  private static int mapWidth;
  private static int mapHeight;
  private static int lastX;
  private static int lastY;
  private static int nearCount;
  private static int nearTotal;
  private static int[] byteSteps = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
  private static int[] nearIndex = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
  private static int lastIdx;
  private static int tickValue;
  boolean awaitingKey;
  public static boolean isDirty;
  public static byte[] avData;
  private static int[] rowOffsets = { 0, 0, 0, 0 };
  private static int[] colOffsets = { 0, 0, 0, 0, 0 };
  
  public GameCore(MIDlet paramMIDlet)
  {
    System.gc();
    String str = paramMIDlet.getAppProperty("DEMO");
    // Any letter case of "on" turns demo mode on. setupDemo runs before midlet and the fields
    // below are assigned.
    demoMode = (str != null) && (str.toLowerCase().equals("on"));
    if (demoMode) {
      setupDemo();
    }
    muted = false;
    running = true;
    midlet = paramMIDlet;
    loadProgress = 0;
    keyCodeMap = new byte[256];
    readBuffer = new byte[4];
    frameBuffer = new byte[2];
    keyData = new byte[8];
    randomValue = 0;
    hitCount = 0;
    soundManager = new SoundManager(midlet);
    System.out.println("loading sound");
    soundManager.loadSounds(soundNames, 2, musicNames, 1);
    System.out.println("loadED sound");
    cars = new int[3][32];
    cardTables = new int[2][11][37];
    doneFlag = true;
    gameState = new GameScreen(this);
    for (int i = 0; i < 256; i++) {
      keyCodeMap[i] = 0;
    }
    // Key codes ('1'..'9', '#', '*' and the negative soft/arrow codes masked to a byte) to action bits
    keyCodeMap[50] = 4;
    keyCodeMap[56] = 8;
    keyCodeMap[52] = 1;
    keyCodeMap[54] = 2;
    keyCodeMap[53] = 16;
    // Diagonal keys are the OR of two directions, so '1' gives 5 = 4 | 1.
    keyCodeMap[49] = 5;
    keyCodeMap[51] = 6;
    keyCodeMap[55] = 9;
    keyCodeMap[57] = 10;
    lastIdx = 0;
    keyCodeMap[35] = 16;
    keyCodeMap[42] = 32;
    keyCodeMap[253] = 1;
    keyCodeMap[252] = 2;
    keyCodeMap[255] = 4;
    keyCodeMap[254] = 8;
    keyCodeMap[251] = 16;
    keyCodeMap[250] = 64;
    keyCodeMap[249] = 32;
    try
    {
      logoImages = new Image[5];
      // Slots 0 and 1 get logo0 and logo1, and i = 2 loads both backgrounds into slots 2 and 3.
      // Slot 4 stays null, and a failure leaves every later slot null.
      for (int i = 0; i < 3; i++) {
        if (i != 2)
        {
          logoImages[i] = Image.createImage("/logo" + i + ".png");
        }
        else
        {
          System.gc();
          logoImages[i] = Image.createImage("/bg_a.png");
          System.gc();
          logoImages[i + 1] = Image.createImage("/bg_b.png");
        }
      }
    }
    catch (Exception localException) {}
    pulseTimer = 4;
    inMenu = false;
    loadForms();
    ballPos = new byte[30];
    System.gc();
    byteCounter = 0;
    // Advances the generator 0..255 times by the clock's low byte so each launch starts at a
    // different point.
    for (int i = (int)System.currentTimeMillis() & 0xFF; i > 0; i--) {
      nextRandom();
    }
    setMode(0);
    // Set only after everything above has loaded.
    ready = true;
    suspended = false;
  }
  
  /**
   * Starts at most one game thread. stopThread only drops the reference, after which a new thread
   * can be started.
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
   * Linear congruential step on a 64-bit seed that wraps freely. The result is bits 16..47 of the
   * seed, so it can be negative.
   */
  public static int nextRandom()
  {
    randomSeed = (1103515245L * randomSeed + 12345L);
    return (int)(randomSeed >> 16);
  }
  
  /**
   * Reads up to paramInt bytes, and the tail stays zero if the stream ends early. A missing
   * resource or read error returns null.
   */
  public static byte[] readResource(String paramString, int paramInt)
  {
    byte[] arrayOfByte;
    try
    {
      InputStream localInputStream = midlet.getClass().getResourceAsStream(paramString);
      arrayOfByte = new byte[paramInt];
      int i = paramInt;
      int m;
      // read may return fewer bytes than asked, so this loops until the count is filled or the
      // stream ends.
      for (int j = 0; (i > 0) && ((m = localInputStream.read(arrayOfByte, j, i)) >= 0); j += m, i -= m) {}
      localInputStream.close();
    }
    catch (Exception localException)
    {
      arrayOfByte = null;
    }
    return arrayOfByte;
  }
  
  /**
   * paramInt is a byte count, read as paramInt >> 1 little-endian shorts, and an odd last byte is
   * ignored. Errors leave the array partly filled. This shares readBuffer with readShortResource,
   * so calls must not overlap across threads.
   */
  public static void readShortsInto(String paramString, int paramInt, short[] paramArrayOfShort)
  {
    try
    {
      InputStream localInputStream = midlet.getClass().getResourceAsStream(paramString);
      for (int j = 0; j < paramInt >> 1;)
      {
        int i = 2;
        int k = 0;
        int m = 0;
        for (;;)
        {
          m = localInputStream.read(readBuffer, k, i);
          if (m > 0)
          {
            i -= m;
            k += m;
          }
          if (i > 0 && m != -1) {
            continue;
          }
          paramArrayOfShort[j] = ((short)((readBuffer[0] & 0xFF) | (readBuffer[1] & 0xFF) << 8));
          
          j++;
          break;
        }
      }
      localInputStream.close();
    }
    catch (Exception localException) {}
  }
  
  /**
   * Same decoding into a new array, returning null on any error.
   */
  public static short[] readShortResource(String paramString, int paramInt)
  {
    short[] arrayOfShort;
    try
    {
      InputStream localInputStream = midlet.getClass().getResourceAsStream(paramString);
      arrayOfShort = new short[paramInt >> 1];
      for (int j = 0; j < paramInt >> 1;)
      {
        int i = 2;
        int k = 0;
        int m = 0;
        for (;;)
        {
          m = localInputStream.read(readBuffer, k, i);
          if (m > 0)
          {
            i -= m;
            k += m;
          }
          if (i > 0 && m != -1) {
            continue;
          }
          arrayOfShort[j] = ((short)((readBuffer[0] & 0xFF) | (readBuffer[1] & 0xFF) << 8));
          
          j++;
          break;
        }
      }
      localInputStream.close();
    }
    catch (Exception localException)
    {
      arrayOfShort = null;
    }
    return arrayOfShort;
  }
  
  // CRC-32 over the bytes from paramInt1 - 4 up to paramInt2
  private static int crc32(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    // Reflected polynomial 0xEDB88320, preset to -1 and inverted at the end. paramInt2 is
    // exclusive.
    paramInt1 -= 4;
    int j = paramInt2 - paramInt1;
    int i = -1;
    for (int m = 0; m < j; m++)
    {
      int k = (byte)(paramArrayOfByte[(m + paramInt1)] & 0xFF);
      k = (i ^ k) & 0xFF;
      for (int n = 0; n < 8; n++) {
        if ((k & 0x1) != 0) {
          k = k >>> 1 ^ 0xEDB88320;
        } else {
          k >>>= 1;
        }
      }
      i >>>= 8;
      i ^= k;
    }
    return i ^ 0xFFFFFFFF;
  }
  
  /**
   * Copies variant paramInt2 of a packed block into the template in place, then decodes its first
   * paramInt1 bytes. The header holds a little-endian destination offset (bytes 0..3) and a block
   * length (4..7). Variants follow back to back at the same length, so variant n starts at 8 +
   * length * n.
   */
  public static Image loadPackedImage(byte[] paramArrayOfByte, byte[] paramArrayOfByte1, int paramInt1, int paramInt2)
  {
    int j = (paramArrayOfByte1[0] & 0xFF) | (paramArrayOfByte1[1] & 0xFF) << 8 | (paramArrayOfByte1[2] & 0xFF) << 16 | (paramArrayOfByte1[3] & 0xFF) << 24;
    
    int i = (paramArrayOfByte1[4] & 0xFF) | (paramArrayOfByte1[5] & 0xFF) << 8 | (paramArrayOfByte1[6] & 0xFF) << 16 | (paramArrayOfByte1[7] & 0xFF) << 24;
    
    System.arraycopy(paramArrayOfByte1, 8 + i * paramInt2, paramArrayOfByte, j, i);
    return Image.createImage(paramArrayOfByte, 0, paramInt1);
  }
  
  // Writes two three-shade colour ramps into the image data, then updates the trailing checksum
  public static Image makeImageWithChecksum(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3)
  {
    Image localImage = null;
    // Big-endian data length from bytes 33..36. The checksum is stored right after those data
    // bytes, at 41 + i.
    int i = (paramArrayOfByte[33] & 0xFF) << 24 | (paramArrayOfByte[34] & 0xFF) << 16 | (paramArrayOfByte[35] & 0xFF) << 8 | paramArrayOfByte[36] & 0xFF;
    for (int m = 0; m < 3; m++) {
      for (int k = 0; k < 3; k++)
      {
        // Shade m is darkened by (50 - 10m) * m, which is 0, 40 and 60, clamped at 0, so a channel
        // of 200 gives 200, 160, 140. The shift takes red, then green, then blue.
        int j = (paramInt2 >> (2 - k) * 8 & 0xFF) - (50 - 10 * m) * m;
        if (j < 0) {
          j = 0;
        }
        // paramInt2's ramp fills bytes 50..58 and paramInt3's fills bytes 41..49.
        paramArrayOfByte[(41 + (9 + m * 3) + k)] = ((byte)(j & 0xFF));
        j = (paramInt3 >> (2 - k) * 8 & 0xFF) - (50 - 10 * m) * m;
        if (j < 0) {
          j = 0;
        }
        paramArrayOfByte[(41 + (0 + m * 3) + k)] = ((byte)(j & 0xFF));
      }
    }
    // Must run after the ramps are written, or the stored checksum no longer matches the data.
    int k = crc32(paramArrayOfByte, 41, 41 + i);
    paramArrayOfByte[(41 + i + 0)] = ((byte)(k >> 24 & 0xFF));
    paramArrayOfByte[(41 + i + 1)] = ((byte)(k >> 16 & 0xFF));
    paramArrayOfByte[(41 + i + 2)] = ((byte)(k >> 8 & 0xFF));
    paramArrayOfByte[(41 + i + 3)] = ((byte)(k >> 0 & 0xFF));
    try
    {
      localImage = Image.createImage(paramArrayOfByte, 0, paramInt1);
    }
    catch (Exception localException) {}
    return localImage;
  }
  
  /**
   * paramInt counts hundredths of a second, 6000 per minute, and is written as "M:SS.hh" with 0 at
   * index 7, so 12345 gives "2:03.45". The array needs 8 bytes, and only minutes 0..9 give one
   * digit.
   */
  public static void formatTime(int paramInt, byte[] paramArrayOfByte)
  {
    int i = paramInt / 6000;
    paramInt %= 6000;
    paramArrayOfByte[0] = ((byte)((i & 0xF) + 48));
    paramArrayOfByte[7] = 0;
    for (int j = 6; j >= 1; j--) {
      if (j == 4)
      {
        paramArrayOfByte[j] = 46;
      }
      else if (j == 1)
      {
        paramArrayOfByte[j] = 58;
      }
      else
      {
        paramArrayOfByte[j] = ((byte)(paramInt % 10 + 48));
        paramInt /= 10;
      }
    }
  }
  
  /**
   * Writes 64 bytes into atanTable from paramInt2, starting at paramInt1 and adding paramInt3
   * after each entry whose bit is set. The bits come from paramArrayOfByte[16..23], high bit
   * first. Start 0, step 1 and bits 1, 0, 1 give 0, 1, 1, 2.
   */
  private static void fillTable(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3)
  {
    int i = paramInt1;
    int j = 16;
    int k = 7;
    for (int m = 0; m < 64; m++)
    {
      atanTable[(m + paramInt2)] = ((byte)i);
      if ((paramArrayOfByte[j] & 1 << k) != 0) {
        i += paramInt3;
      }
      k--;
      if (k < 0)
      {
        k = 7;
        j++;
      }
    }
  }
  
  // Builds a full 256-entry sine table from the stored quarter wave
  private static void initSinTable()
  {
    sinTable = new int[256];
    // 64 little-endian samples covering the first quarter wave.
    byte[] arrayOfByte = readResource("/sin.bin", 128);
    int k = 0;
    // Pass 0 fills indices 0..127 and pass 1 fills 128..255 with the same values negated.
    for (int j = 0; j < 2; j++)
    {
      int m = 0;
      int i1 = 2;
      int offset = 0;
      while (m < 128)
      {
        int i;
        if (m == 64)
        {
          // 1.0 does not fit a 16-bit unsigned sample, so the peak at index 64 is set here. After
          // it the step turns negative and samples are read back in reverse, mirroring the first
          // quarter.
          i = 65536;
          i1 = -i1;
        }
        else
        {
          i = (arrayOfByte[(offset + 0)] & 0xFF) | (arrayOfByte[(offset + 1)] & 0xFF) << 8;
        }
        if (j == 1) {
          i = -i;
        }
        sinTable[k] = i;
        k++;m++;offset += i1;
      }
    }
    arrayOfByte = null;
    System.gc();
  }
  
  /**
   * Intersects the line through the first two points with the line through the last two and leaves
   * the point in hitX, hitY. The point is not limited to either segment. Returns false only when
   * the denominator is zero (parallel lines).
   */
  public static boolean lineIntersect(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
  {
    int j = (paramInt7 - paramInt5) * (paramInt2 - paramInt6) - (paramInt8 - paramInt6) * (paramInt1 - paramInt5);
    
    int i = (paramInt8 - paramInt6) * (paramInt3 - paramInt1) - (paramInt7 - paramInt5) * (paramInt4 - paramInt2);
    if (i == 0) {
      return false;
    }
    // k is the position along the first segment in 8.8 fixed point, where 256 is its end. For
    // (0,0)-(10,0) against (5,-5)-(5,5): j = 50, i = 100, k = 128, hitX = 5. j << 8 overflows once
    // the coordinate products pass about 2^23.
    int k = (j << 8) / i;
    hitX = (paramInt1 + (k * (paramInt3 - paramInt1) >> 8));
    hitY = (paramInt2 + (k * (paramInt4 - paramInt2) >> 8));
    return true;
  }
  
  private static void initMap(Image paramImage, byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    mapImage = paramImage;
    mapBuffer = paramArrayOfByte;
    mapWidth = paramInt1;
    mapHeight = paramInt2;
    // MAX_VALUE forces a full redraw on the first drawMap.
    lastX = Integer.MAX_VALUE;
    lastY = Integer.MAX_VALUE;
    mapBuf2 = Image.createImage(136, 136);
    mapGraphics = mapBuf2.getGraphics();
  }
  
  private static void releaseMap()
  {
    mapImage = null;
    mapBuffer = null;
    mapGraphics = null;
    mapBuf2 = null;
  }
  
  // Draws the tile map through a 136x136 wrap-around buffer, redrawing only the tile rows and columns that scrolled in
  private static void drawMap(int paramInt1, int paramInt2, Graphics paramGraphics)
  {
    // The clamp keeps a 17-tile window inside the map. With x at most mapWidth * 8 - 129, x >> 3
    // is at most mapWidth - 17, so the last column read is mapWidth - 1. Maps must be at least 17
    // tiles wide and high.
    if (paramInt1 >= (mapWidth << 3) - 128) {
      paramInt1 = (mapWidth << 3) - 128 - 1;
    }
    if (paramInt1 < 0) {
      paramInt1 = 0;
    }
    if (paramInt2 >= (mapHeight << 3) - 128) {
      paramInt2 = (mapHeight << 3) - 128 - 1;
    }
    if (paramInt2 < 0) {
      paramInt2 = 0;
    }
    int i9 = paramInt1;
    int ia = paramInt2;
    Graphics localGraphics = mapGraphics;
    // The 136-pixel buffer holds 17 tiles, one more than the 128-pixel view, so a partly scrolled
    // tile still has a whole cell. k and m are the view origin inside the wrapped buffer.
    int k = i9 % 136;
    int m = ia % 136;
    int n = i9 - lastX;
    int i1 = ia - lastY;
    if (n < 0) {
      n = -n;
    }
    if (i1 < 0) {
      i1 = -i1;
    }
    int i2 = k >> 3 << 3;
    int i3 = m & 0xFFFFFFF8;
    // A jump of more than one tile on either axis redraws all 17x17 cells. This includes the first
    // call after initMap, where lastX is Integer.MAX_VALUE.
    if ((n > 8) || (i1 > 8))
    {
      for (int i6 = 0; i6 < 17; i6++)
      {
        int j = (ia >> 3) * mapWidth + (i9 >> 3) + i6 - mapWidth;
        for (int i5 = 17; i5 > 0; i5--)
        {
          // A tile byte v picks the 8x8 cell at x = (v >> 4) * 8, y = (v & 15) * 8 in the tile
          // sheet, so the sheet is 16 tiles tall. Tile 35 sits at (16, 24).
          int i4 = (mapBuffer[(j += mapWidth)] & 0xFF) << 3;
          int i = i4 >> 7 << 3;
          int i7 = i4 & 0x7F;
          localGraphics.setClip(i2, i3, 8, 8);
          localGraphics.drawImage(mapImage, i2 - i, i3 - i7, 20);
          i3 += 8;
          if (i3 >= 136) {
            i3 = 0;
          }
        }
        i2 += 8;
        if (i2 >= 136) {
          i2 = 0;
        }
      }
    }
    else
    {
      int i4;
      // Otherwise at most one tile boundary was crossed per axis, so only the entering column and
      // row are drawn.
      if (i9 >> 3 != lastX >> 3)
      {
        int i = k >> 3 << 3;
        int i5 = m & 0xFFFFFFF8;
        int j = (ia >> 3) * mapWidth + (i9 >> 3);
        // Moving right, the new column lies 128 px ahead in the wrapped buffer and 16 tiles ahead
        // in the map.
        if (i9 > lastX)
        {
          i += 128;
          if (i >= 136) {
            i -= 136;
          }
          j += 16;
        }
        int i8 = j - mapWidth;
        for (int i6 = 17; i6 > 0; i6--)
        {
          i4 = (mapBuffer[(i8 += mapWidth)] & 0xFF) << 3;
          j = i4 >> 7 << 3;
          int i7 = i4 & 0x7F;
          localGraphics.setClip(i, i5, 8, 8);
          localGraphics.drawImage(mapImage, i - j, i5 - i7, 20);
          i5 += 8;
          if (i5 >= 136) {
            i5 = 0;
          }
        }
      }
      if (ia >> 3 != lastY >> 3)
      {
        int i = k >> 3 << 3;
        int i5 = m & 0xFFFFFFF8;
        int j = (ia >> 3) * mapWidth + (i9 >> 3);
        if (ia > lastY)
        {
          i5 += 128;
          if (i5 >= 136) {
            i5 -= 136;
          }
          j += 16 * mapWidth;
        }
        int i8 = j - 1;
        for (int i6 = 17; i6 > 0; i6--)
        {
          i4 = (mapBuffer[(++i8)] & 0xFF) << 3;
          j = i4 >> 7 << 3;
          int i7 = i4 & 0x7F;
          localGraphics.setClip(i, i5, 8, 8);
          localGraphics.drawImage(mapImage, i - j, i5 - i7, 20);
          i += 8;
          if (i >= 136) {
            i = 0;
          }
        }
      }
    }
    // The buffer wraps on both axes, so four blits offset by 136 put the view back together.
    // Anchor 20 is TOP | LEFT.
    paramGraphics.drawImage(mapBuf2, -k, -m, 20);
    paramGraphics.drawImage(mapBuf2, 136 - k, -m, 20);
    paramGraphics.drawImage(mapBuf2, -k, 136 - m, 20);
    paramGraphics.drawImage(mapBuf2, 136 - k, 136 - m, 20);
    
    lastX = i9;
    lastY = ia;
  }
  
  private static int lookupAngle(int paramInt1, int paramInt2)
  {
    // k picks one of eight 64-entry blocks in atanTable. 0x100 marks negative x, 0x80 marks
    // negative y, and 0x40 marks |x| > |y|, where the pair is swapped.
    int k = 0;
    if (paramInt1 < 0)
    {
      k |= 0x100;
      paramInt1 = -paramInt1;
    }
    if (paramInt2 < 0)
    {
      k |= 0x80;
      paramInt2 = -paramInt2;
    }
    int i;
    if (paramInt1 == paramInt2)
    {
      // Equal magnitudes would give a ratio of 64, past the end of a block, so they read 512 + (k
      // >> 6). 0x40 is never set here, so the offset is 0, 2, 4 or 6.
      i = atanTable[(512 + (k >> 6))] & 0xFF;
    }
    else
    {
      int j;
      if (paramInt2 < paramInt1)
      {
        k |= 0x40;
        j = paramInt1;
        paramInt1 = paramInt2;
        paramInt2 = j;
      }
      if (paramInt2 == 0) {
        i = atanTable[k] & 0xFF;
      } else {
        // The smaller value is below the larger, so the ratio stays in 0..63. For (3, 10) it is 3
        // * 64 / 10 = 19.
        i = atanTable[((paramInt1 << 6) / paramInt2 + k)] & 0xFF;
      }
    }
    return i;
  }
  
  /**
   * Floor square root by Newton steps from paramInt, stopping once the guess stops falling. 10
   * goes 5, 3, 3 and returns 3. Zero and negatives return 1.
   */
  private static int isqrt(int paramInt)
  {
    if (paramInt <= 0) {
      return 1;
    }
    int i = paramInt;
    int j;
    do
    {
      j = i;
      i = j + paramInt / j >> 1;
    } while ((i < j) && (i > 0));
    return i;
  }
}
