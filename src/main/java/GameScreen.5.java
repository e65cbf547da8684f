import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen {
    private static GameCore owner;
    public static int textStyle;
    public static byte[] dataTable;
    public static Image backgroundImage;
    public static Image[] icons;
    public static Image pictureImage;
    public static byte[] levelData;
    private static int[] lineLengths;
    private static byte[] numBuffer;
    private static byte[] digits;
    public static Font[] fonts;
    private static int[] lineHeights;
    private static int screenId;
    private static int frameCounter;
    public static int dirtyCount;
    private static int[] columnOffsets;
    private static String fontKeyD = "xxxx";
    private static byte charMode;
    public static byte[] teamData;
    public static int pageIndex;
    private static byte[] flagBytes;
    private static byte[] buffer;
    private static byte stageResult;
    private static boolean doubled;
    private static byte[] currentOrder;
    private static int[] colIds = {74, 75, 76, 77, 78, 79, 80, 81, 82, 83};
    private static int teamIndex;
    private static int altIndex;
    public static int mode;
    public static int curIndex;
    public static int firstCell;
    public static int hudAlpha;
    private static int hudStep;
    private static byte[] flagArray;
    public static int[] scores;
    private static byte[] cellBuffer;
    public static byte[] cellBuf;
    private static Image[] barImages;
    private static byte[] barLabels;
    private static Image[] cursorImages;
    private static byte[] cursorCodes;
    private static String[][] menuItems;
    private static String[][] codes;
    // Colors indexed by player role
    private static int[] colorTable = {6719539, 10048768, 10048768, 10048768, 7807522, 7807522, 7807522, 2254455, 2254455,
            2254455, 5583735};
    private static String[] labels;
    private static Image[] gameImages;
    private static int itemPos;

    /**
     * Clears a 256-pixel-wide strip and draws the selected (icons[4]) or plain (icons[3]) marker
     * right-aligned at left + 5. Frames in data are 4 bytes each with the height at offset 1. An
     * index outside the frame count only skips the frame, and the frame is centred vertically
     * against icons[3].
     */
    public static void drawRow(Graphics graphics, int left, int top, int width, Image image, byte[] data, int index, boolean selected) {
        int rowHeight = 18;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(left - 8 + 2, top, 256, rowHeight - 4);
        graphics.setColor(4386);
        graphics.setColor(1122867);
        graphics.fillRect(left - 8 + 2, top + 2, 256, rowHeight - 8);
        left += 5;
        if (selected) {
            graphics.drawImage(GameScreen.icons[4], left, top, Graphics.RIGHT | Graphics.TOP);
        } else {
            graphics.drawImage(GameScreen.icons[3], left, top, Graphics.RIGHT | Graphics.TOP);
        }
        if (image != null && data != null && index >= 0 && index < data.length / 4) {
            GameCore.drawFrame(graphics, image, data, index, left - GameScreen.icons[3].getWidth() + 4, top + GameScreen.icons[3].getHeight() / 2 - data[index * 4 + 1] / 2, true);
        }
    }

    /**
     * Leaves the clip set to the panel strip and the colour set to white for the text that
     * follows.
     */
    private static void fillPanel(Graphics graphics, int left, int top) {
        graphics.setColor(9184276);
        graphics.setClip(9, top, 108, lineHeights[textStyle]);
        graphics.fillRect(9, top, 108, lineHeights[textStyle]);
        graphics.setColor(16777215);
    }

    /**
     * Replaces only the first occurrence of oldChar. The character must be present, or substring
     * throws. Appending a null label inserts the text "null".
     */
    private static String replaceChar(String src, char oldChar, String label) {
        int index = src.indexOf(oldChar);
        String left = src.substring(0, index);
        String right = src.substring(index + 1);
        return new StringBuffer().append(left).append(label).append(right).toString();
    }

    // Paints one screen element chosen by its type id
    private static int paintScene(Graphics graphics, int row, int style, int dataOffset, int left, int top, boolean active) {
        int result = 0;
        // Once dirtyCount passes 5, every element except the title (style 1) is skipped and
        // reported as painted (returns 1). dirtyCount only grows where a row rewrites its marker
        // byte in levelData below, so a run of such rewrites limits later calls to the title.
        if (GameScreen.dirtyCount > 5 && style != 1) {
            return 1;
        }
        switch (style) {
            case 1:
                GameScreen.textStyle = 1;
                if (GameScreen.screenId == 31) {
                    // On screen 31 the title text comes from colIds at itemPos, so itemPos must
                    // stay between 0 and 9.
                    dataOffset = GameScreen.getEntryOffset(GameScreen.colIds[GameScreen.itemPos], 0);
                }
                if (GameScreen.screenId == 24) {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.drawImage(GameScreen.icons[0], 127, 1, Graphics.RIGHT | Graphics.TOP);
                    graphics.setColor(0);
                    graphics.fillRoundRect(-10, 5, 109, 14, 5, 5);
                    GameScreen.textStyle = 1;
                    drawStoredText(graphics, dataOffset, 5, 4, 20);
                } else if (GameScreen.screenId != 9 && GameScreen.screenId != 10 && GameScreen.screenId != 34) {
                    drawStoredText(graphics, dataOffset, 125, 4 + 19, 24);
                }
                result = 1;
                break;
            case 2: {
                // Text entries in levelData start with a 16-bit little-endian length; the & 255
                // masks stop bytes above 127 from sign-extending. Example: bytes 12, 1 give 12 +
                // 256 = 268 characters starting at dataOffset + 2.
                int count = (GameScreen.levelData[dataOffset] & 255) | ((GameScreen.levelData[dataOffset + 1] & 255) << 8);
                // The first byte equal to 57 ('9') in the entry is overwritten in place with the
                // ASCII digit, e.g. demoPlays 2 gives digit 3, stored as 51. Because levelData
                // itself is changed, the placeholder is gone on later calls, and the next call
                // rewrites the next '9' if the entry has one. A digit of 1 uses entry 138 instead.
                byte digit = (byte) (5 - GameCore.demoPlays);
                if (digit != 1) {
                    for (int col = 0; col < count; col++) {
                        if (GameScreen.levelData[dataOffset + 2 + col] == 57) {
                            GameScreen.levelData[dataOffset + 2 + col] = (byte) (digit + 48);
                            break;
                        }
                    }
                } else {
                    dataOffset = GameScreen.getEntryOffset(138, 0);
                }
                count = (GameScreen.levelData[dataOffset] & 255) | ((GameScreen.levelData[dataOffset + 1] & 255) << 8);
                drawWrappedText(graphics, new String(GameScreen.levelData, dataOffset + 2, count), 16, 64, 96, 150, true, 17, 0);
                return 1;
            }
            case 5: {
                if (!GameCore.demoNoticeShown) {
                    String message;
                    int count;
                    // The property is compared case-insensitively with "yes"; when it is absent or
                    // anything else, the message comes from entry 140.
                    if (GameCore.midlet.getAppProperty("DEMO_SMS_PREMIUM") != null) {
                        String getProp = GameCore.midlet.getAppProperty("DEMO_SMS_PREMIUM").toLowerCase();
                        if (getProp.compareTo("yes") == 0) {
                            count = (GameScreen.levelData[dataOffset] & 255) | ((GameScreen.levelData[dataOffset + 1] & 255) << 8);
                            message = new String(GameScreen.levelData, dataOffset + 2, count);
                        } else {
                            count = (GameScreen.levelData[GameScreen.getEntryOffset(140, 0)] & 255) | ((GameScreen.levelData[GameScreen.getEntryOffset(140, 0) + 1] & 255) << 8);
                            message = new String(GameScreen.levelData, GameScreen.getEntryOffset(140, 0) + 2, count);
                        }
                    } else {
                        count = (GameScreen.levelData[GameScreen.getEntryOffset(140, 0)] & 255) | ((GameScreen.levelData[GameScreen.getEntryOffset(140, 0) + 1] & 255) << 8);
                        message = new String(GameScreen.levelData, GameScreen.getEntryOffset(140, 0) + 2, count);
                    }
                    // replaceChar throws when its character is absent, so a message with '!' after
                    // its first character must also hold '#'. One with '%' after its first
                    // character must also hold '^' and '&'. A '!' or '%' at index 0 skips that
                    // group.
                    if (message.indexOf(33) > 0) {
                        String withCode = replaceChar(message, '!', GameCore.midlet.getAppProperty("DEMO_SMS_CODE"));
                        String withNumber = replaceChar(withCode, '#', GameCore.midlet.getAppProperty("DEMO_SMS_NO"));
                        if (withNumber.indexOf(37) > 0) {
                            String withCost = replaceChar(withNumber, '%', GameCore.midlet.getAppProperty("DEMO_SMS_COST"));
                            String withCount = replaceChar(withCost, '^', GameCore.midlet.getAppProperty("DEMO_SMS_COUNT"));
                            withNumber = replaceChar(withCount, '&', GameCore.midlet.getAppProperty("DEMO_SMS_EACH"));
                        }
                        withNumber.length();
                    }
                    // The flag makes this block run once; later calls only paint the frame below.
                    GameCore.demoNoticeShown = true;
                    computeLayout();
                }
                graphics.setColor(4386);
                GameScreen.textStyle = 0;
                graphics.setColor(0);
                graphics.fillRoundRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), 4, 4);
                graphics.setColor(4386);
                graphics.fillRoundRect(graphics.getClipX() + 2, graphics.getClipY() + 2, graphics.getClipWidth() - 4, graphics.getClipHeight() - 4, 4, 4);
                result = 0;
                break;
            }
            case 8:
                GameScreen.textStyle = 0;
                drawStoredText(graphics, GameScreen.getSubEntryOffset(8, 0), left, top, 17);
                result = 1;
                break;
            case 17:
                drawRow(graphics, left, top, 2 * GameScreen.lineHeights[0] - 3, GameScreen.barImages[0], GameScreen.barLabels, 12, active);
                graphics.setClip(0, 0, 128, 128);
                if (active) {
                    GameScreen.textStyle = 1;
                } else {
                    GameScreen.textStyle = 0;
                }
                drawStoredText(graphics, GameScreen.getSubEntryOffset(9, GameScreen.mode == 5 ? 0 : 1), left, top, 20);
                result = 1;
                break;
            case 18: {
                GameScreen.textStyle = 1;
                int imageIndex = -1;
                int charOffset = 0;
                // Modes 0, 1, 2, 4 and 5 use entry 10 at the mode's index, and mode 3 uses entry
                // 20, index 5. Any other mode leaves offset 0.
                switch (GameScreen.mode) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                        charOffset = GameScreen.getSubEntryOffset(10, GameScreen.mode);
                        break;
                    case 3:
                        charOffset = GameScreen.getSubEntryOffset(20, 5);
                        break;
                    default:
                        break;
                }
                if (GameScreen.screenId != 25) {
                    drawStoredText(graphics, charOffset, 127, 4 + 19, 24);
                }
                result = 1;
                break;
            }
            case 19: {
                int clipX = graphics.getClipX();
                int clipW = graphics.getClipWidth();
                graphics.setColor(0);
                graphics.fillRoundRect(clipX, graphics.getClipY(), clipW, graphics.getClipHeight(), 5, 5);
                graphics.setColor(4386);
                graphics.fillRoundRect(clipX + 2, graphics.getClipY() + 2, clipW - 4, graphics.getClipHeight() - 4, 5, 5);
                GameScreen.textStyle = 2;
                byte resultIndex;
                // Only mode 5 shows the stage result. A result of 3 is split into text 7 when
                // doubled and 6 otherwise; every other mode uses text 5.
                if (GameScreen.mode == 5) {
                    if (GameScreen.stageResult != 3) {
                        resultIndex = GameScreen.stageResult;
                    } else if (GameScreen.doubled) {
                        resultIndex = 7;
                    } else {
                        resultIndex = 6;
                    }
                } else {
                    resultIndex = 5;
                }
                drawStoredText(graphics, GameScreen.getSubEntryOffset(20, resultIndex), 64, top + 5, 17);
                for (int line = 0; line < 3; line++) {
                    int length = 0;
                    GameScreen.textStyle = 1;
                    if (line == 0) {
                        byte[] name = toBytes(GameScreen.menuItems[pageIndex][firstCell]);
                        // length ends one past the first zero byte, so the terminator is counted,
                        // or at 16 if none is found in the first 16. The name must hold a zero
                        // byte or be at least 16 bytes long.
                        while (length < 16 && name[length++] != 0) {
                        }
                        drawText(graphics, name, 0, length, 64, top + 5 + (line + 2) * GameScreen.lineHeights[0], 17);
                    } else if (line == 2) {
                        byte[] name = toBytes(GameScreen.menuItems[pageIndex][hudAlpha]);
                        while (length < 16 && name[length++] != 0) {
                        }
                        drawText(graphics, name, 0, length, 64, top + 5 + (line + 2) * GameScreen.lineHeights[0], 17);
                    } else {
                        GameScreen.textStyle = 0;
                        drawIndexedText(graphics, 53, 64, top + 5 + (line + 2) * GameScreen.lineHeights[0], 17);
                    }
                }
                result = 1;
                break;
            }
            case 20:
            case 21: {
                int count = 0;
                GameScreen.textStyle = 0;
                drawRow(graphics, left, top, GameScreen.lineHeights[0] * 2 - 3, (Image) null, (byte[]) null, 0, active);
                byte[] name;
                if (style == 20) {
                    name = toBytes(GameScreen.menuItems[0][GameScreen.lineLengths[0]]);
                } else {
                    name = toBytes(GameScreen.menuItems[0][GameScreen.lineLengths[1]]);
                }
                // Same count as above, with an extra bound on name.length, so short names without
                // a terminator are counted in full. Example: bytes A, B, C, 0 give 4.
                while (count < 16 && count < name.length && name[count++] != 0) {
                }
                int spacing = 4;
                if (active) {
                    GameScreen.textStyle = 1;
                } else {
                    GameScreen.textStyle = 0;
                }
                left += 5;
                drawText(graphics, name, 0, count, left + 2, top + 1, 20);
                int nameWidth = measureText(name, 0, count);
                int arrowX = left;
                if (active) {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(16777215);
                    int gap = 2;
                    arrowX += 3;
                    // dataTable[377] * 3 >> 2 is three quarters of that value, e.g. 12 gives 9.
                    // The two trails point left (-1) and right (1) around the name.
                    drawTrail(graphics, arrowX - 3, top + (dataTable[377] * 3 >> 2), 7, -1);
                    drawTrail(graphics, arrowX + nameWidth, top + (dataTable[377] * 3 >> 2), 7, 1);
                    arrowX -= 3;
                }
                left++;
                top--;
                left -= 5;
                if (GameScreen.gameImages[0] != null) {
                    // Modes 3 and 5 always take the flag from lineLengths[0] for both styles.
                    // Modes 2 and 4 use lineLengths[0] for style 20 and lineLengths[1] for style
                    // 21. Other modes draw no flag.
                    if (GameScreen.mode != 5 && GameScreen.mode != 3) {
                        if (GameScreen.mode == 4 || GameScreen.mode == 2) {
                            if (style == 20) {
                                int flagIndex;
                                // shuffleB holds (key, row) byte pairs. The scan stops at the pair
                                // whose key equals the chosen lineLengths entry, and has no bound,
                                // so that key must be present. The row selects a 12-pixel strip of
                                // gameImages[0]: row 3 draws the image 36 pixels higher inside a
                                // 12-pixel clip.
                                for (flagIndex = 0; GameScreen.shuffleB[flagIndex * 2] != GameScreen.lineLengths[0]; flagIndex++) {
                                }
                                byte flagRow = GameScreen.shuffleB[flagIndex * 2 + 1];
                                graphics.setClip(0, top + 2, 128, 12);
                                graphics.drawImage(GameScreen.gameImages[0], left - 8 - 12 - 1, top + 2 - flagRow * 12, 20);
                            }
                            if (style == 21) {
                                int flagIndex;
                                for (flagIndex = 0; GameScreen.shuffleB[flagIndex * 2] != GameScreen.lineLengths[1]; flagIndex++) {
                                }
                                byte flagRow = GameScreen.shuffleB[flagIndex * 2 + 1];
                                graphics.setClip(0, top + 2, 128, 12);
                                graphics.drawImage(GameScreen.gameImages[0], left - 8 - 12 - 1, top + 2 - flagRow * 12, 20);
                            }
                        }
                    } else {
                        int flagIndex;
                        for (flagIndex = 0; GameScreen.shuffleB[flagIndex * 2] != GameScreen.lineLengths[0]; flagIndex++) {
                        }
                        byte flagRow = GameScreen.shuffleB[flagIndex * 2 + 1];
                        graphics.setClip(0, top + 2, 128, 12);
                        graphics.drawImage(GameScreen.gameImages[0], left - 8 - 12 - 1, top + 2 - flagRow * 12, 20);
                    }
                }
                result = 1;
                break;
            }
            case 22:
            case 23: {
                byte[] name;
                if (style == 22) {
                    name = toBytes(GameScreen.menuItems[pageIndex][firstCell]);
                } else {
                    name = toBytes(GameScreen.menuItems[pageIndex][hudAlpha]);
                }
                int count = 0;
                GameScreen.textStyle = 0;
                graphics.setClip(0, 0, 128, 128);
                int side;
                // With mode 4 and lineLengths[0] equal to 2 both styles use side 1. Otherwise the
                // two styles take opposite sides of lineLengths[0].
                if (GameScreen.mode == 4 && GameScreen.lineLengths[0] == 2) {
                    if (style == 22) {
                        side = 1;
                    } else {
                        side = 1;
                    }
                } else if (style == 22) {
                    side = 1 - GameScreen.lineLengths[0];
                } else {
                    side = GameScreen.lineLengths[0];
                }
                left -= GameScreen.lineHeights[0];
                // The row is drawn highlighted (textStyle 1) when lineLengths[0] is 2, when style
                // 22 has lineLengths[0] 0, or when style 23 has it 1. Otherwise it is drawn plain.
                if (GameScreen.lineLengths[0] != 2 && (style != 22 || GameScreen.lineLengths[0] != 0) && (style != 23 || GameScreen.lineLengths[0] != 1)) {
                    drawRow(graphics, left, top, (GameScreen.lineHeights[0] << 1) - 3, GameScreen.cursorImages[side], GameScreen.cursorCodes, 1 - side, false);
                    GameScreen.textStyle = 0;
                } else {
                    drawRow(graphics, left, top, (GameScreen.lineHeights[0] << 1) - 3, GameScreen.cursorImages[side], GameScreen.cursorCodes, 1 - side, true);
                    GameScreen.textStyle = 1;
                }
                int length = 0;
                while (length < name.length && length < 16 && name[length++] != 0) {
                }
                drawText(graphics, name, 0, length, left, top + 2 - (dataTable[377] * 3 >> 3), 20);
                graphics.setClip(0, 0, 128, 128);
                result = 1;
                break;
            }
            case 25:
                graphics.setClip(0, 0, 128, 128);
                // When flagBytes[32] equals curIndex the screen is only the centred background;
                // otherwise flagBytes[33] picks between texts 1 and 2 of entry 4.
                if (flagBytes[32] == curIndex) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 128);
                    graphics.drawImage(backgroundImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.drawImage(GameScreen.icons[5], 64, 21, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(GameScreen.icons[0], 126, 2, Graphics.RIGHT | Graphics.TOP);
                    graphics.setColor(0);
                    graphics.fillRoundRect(-10, 4, 109, 12, 5, 5);
                    GameScreen.textStyle = 1;
                    drawIndexedText(graphics, 1, 5, 2, 20);
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.fillRoundRect(16, 69, 96, 12, 5, 5);
                    if (flagBytes[33] == curIndex) {
                        drawStoredText(graphics, GameScreen.getSubEntryOffset(4, 1), 64, 69 + GameScreen.lineHeights[0] / 2 - 3, 17);
                    } else {
                        drawStoredText(graphics, GameScreen.getSubEntryOffset(4, 2), 64, 69 + GameScreen.lineHeights[0] / 2 - 3, 17);
                    }
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.fillRoundRect(21, 86, 85, 12, 5, 5);
                    byte[] name = toBytes(menuItems[pageIndex][curIndex]);
                    GameScreen.textStyle = 2;
                    int last;
                    // Trailing zero bytes are trimmed from the name. The name needs at least one
                    // nonzero byte, or the index runs below 0 and the array access throws.
                    for (last = name.length - 1; name[last] == 0; last--) {
                    }
                    drawText(graphics, name, 0, last + 1, 64, 86 + GameScreen.lineHeights[0] / 2 - 3, 17);
                    GameScreen.textStyle = 0;
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.fillRoundRect(21, 128 - GameScreen.lineHeights[0] - 12, 85, 12, 5, 5);
                    drawIndexedText(graphics, 0, 64, 128 - GameScreen.lineHeights[0] - 12 + GameScreen.lineHeights[0] / 2 - 3, 17);
                }
                result = 1;
                break;
            case 26: {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(7220);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(GameScreen.icons[0], 126, 2, Graphics.RIGHT | Graphics.TOP);
                graphics.setColor(0);
                graphics.fillRoundRect(-10, 4, 109, 12, 5, 5);
                GameScreen.textStyle = 1;
                drawIndexedText(graphics, 61, 5, 2, 20);
                graphics.setClip(0, 0, 128, 128);
                // translate shifts all following drawing down by 12 pixels and is cumulative on
                // this Graphics. The matching translate(0, -12) before the break must stay, or
                // every later element is drawn 12 pixels low.
                graphics.translate(0, 12);
                graphics.drawImage(GameScreen.icons[5], 64, 21, Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRoundRect(21, 69, 85, 12, 5, 5);
                drawStoredText(graphics, GameScreen.getSubEntryOffset(4, 0), 64, 69 + GameScreen.lineHeights[0] / 2 - 3, 17);
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRoundRect(21, 86, 85, 12, 5, 5);
                byte[] name = toBytes(GameScreen.menuItems[pageIndex][curIndex]);
                GameScreen.textStyle = 2;
                int last;
                for (last = name.length - 1; name[last] == 0; last--) {
                }
                drawText(graphics, name, 0, last + 1, 64, 86 + GameScreen.lineHeights[0] / 2 - 3, 17);
                graphics.translate(0, -12);
                result = 1;
                break;
            }
            case 28: {
                graphics.setClip(0, 0, 128, 128);
                graphics.drawImage(GameScreen.icons[5], 64, 21, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(GameScreen.icons[0], 126, 2, Graphics.RIGHT | Graphics.TOP);
                graphics.setColor(0);
                graphics.fillRoundRect(-10, 4, 109, 12, 5, 5);
                GameScreen.textStyle = 1;
                drawIndexedText(graphics, 1, 5, 2, 20);
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRoundRect(21, 69, 85, 12, 5, 5);
                drawIndexedText(graphics, 60, 64, 69 + GameScreen.lineHeights[0] / 2 - 3, 17);
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRoundRect(21, 86, 85, 12, 5, 5);
                byte[] name = toBytes(menuItems[pageIndex][curIndex]);
                GameScreen.textStyle = 2;
                int last;
                for (last = name.length - 1; name[last] == 0; last--) {
                }
                drawText(graphics, name, 0, last + 1, 64, 86 + GameScreen.lineHeights[0] / 2 - 3, 17);
                GameScreen.textStyle = 0;
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRoundRect(21, 128 - GameScreen.lineHeights[0] - 12, 85, 12, 5, 5);
                drawIndexedText(graphics, 0, 64, 128 - GameScreen.lineHeights[0] - 12 + GameScreen.lineHeights[0] / 2 - 3, 17);
                result = 1;
                break;
            }
            case 31:
                GameScreen.textStyle = 2;
                switch (GameScreen.mode) {
                    case 3:
                        drawRankingTable(graphics, left, top);
                        break;
                    case 5:
                        drawKnockoutBracket(graphics, left, top);
                        break;
                    default:
                        break;
                }
                result = 1;
                break;
            case 32:
                drawGroupStage(graphics);
                break;
            case 33: {
                top -= 2;
                int clipH = graphics.getClipHeight();
                GameScreen.textStyle = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, clipH);
                graphics.setColor(4386);
                graphics.fillRect(0, 0, 128, clipH - 1);
                // Columns scroll left by frameCounter. Each next column starts at its
                // columnOffsets value, and drawing stops once a start passes the right screen
                // edge. The first two columns are anchored at their left edge (TOP | LEFT = 20),
                // the rest at their right edge (TOP | RIGHT = 24).
                int columnX = -GameScreen.frameCounter;
                for (int column = 0; column < 9; column++) {
                    int anchor;
                    if (column > 1) {
                        anchor = 24;
                    } else {
                        anchor = 20;
                    }
                    drawStoredText(graphics, GameScreen.getSubEntryOffset(13, column), columnX + 1, top, anchor);
                    columnX = -GameScreen.frameCounter + GameScreen.columnOffsets[column];
                    if (columnX > 128) {
                        break;
                    }
                }
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                // Column 0 is painted again over a cleared strip at x 1, so it stays fixed while
                // the other columns scroll under it.
                graphics.fillRect(0, 0, GameScreen.columnOffsets[0] - 1, clipH);
                graphics.setColor(4386);
                graphics.fillRect(0, 0, GameScreen.columnOffsets[0] - 3, clipH - 1);
                drawStoredText(graphics, GameScreen.getSubEntryOffset(13, 0), 1, top, 20);
                result = 1;
                break;
            }
            case 49:
            case 51: {
                int rowLeft = left - (GameScreen.lineHeights[0] + (GameScreen.lineHeights[0] >> 1));
                top -= GameScreen.lineHeights[0] >> 1;
                GameScreen.textStyle = 0;
                int entry;
                int frame;
                if (style == 49) {
                    entry = 19;
                    frame = 10;
                } else {
                    entry = 18;
                    frame = 11;
                }
                left = rowLeft + GameScreen.lineHeights[0];
                graphics.setClip(0, 0, 128, 128);
                drawRow(graphics, left, top, (GameScreen.lineHeights[0] << 1) - 3, GameScreen.barImages[1], GameScreen.barLabels, frame, true);
                left += 8;
                GameScreen.textStyle = 1;
                drawStoredText(graphics, GameScreen.getSubEntryOffset(entry, GameScreen.lineLengths[0]), left, top, 20);
                // The right arrow sits past the entry's width in fonts[2] plus the width of one
                // "x" in fonts[0].
                int textWidth = entryWidth(GameScreen.fonts[2], GameScreen.getSubEntryOffset(entry, GameScreen.lineLengths[0])) + GameScreen.fonts[0].stringWidth("x");
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(16777215);
                int center = 64;
                drawTrail(graphics, left - 5, top + (dataTable[377] * 3 >> 2), 7, -1);
                drawTrail(graphics, left + textWidth + 1, top + (dataTable[377] * 3 >> 2), 7, 1);
                result = 1;
                break;
            }
            case 50:
            case 52: {
                GameCore.prepareTeam(GameScreen.teamIndex);
                GameCore.readRoles(GameScreen.teamIndex, GameScreen.digits);
                int layout = style == 52 ? GameScreen.lineLengths[0] : GameScreen.altIndex;
                int pitchX = 96;
                pitchX -= 32;
                int pitchWidth = GameScreen.icons[1].getWidth();
                graphics.drawImage(GameScreen.icons[1], pitchX, top, 17);
                left = pitchX - pitchWidth / 2;
                for (int player = 0; player < 11; player++) {
                    // positions holds 16.16 fixed-point pairs, x then y, for 11 players starting
                    // at index 9; >> 16 keeps the integer part. y is flipped against 160.
                    int posY = 160 - (GameCore.positions[2][9 + player * 2 + 1] >> 16);
                    int posX = GameCore.positions[2][9 + player * 2 + 0] >> 16;
                    // Player 0 is never moved by the layout adjustments.
                    if (player != 0) {
                        // Layouts 0, 1 and 2 shift every outfield player by -12, 0 or +12 pixels.
                        // Layout 3 moves only players whose role is 9 or more down by 12.
                        if (layout < 3) {
                            posY += (layout - 1) * 12;
                        } else if (layout == 3) {
                            if (GameScreen.digits[player] >= 9) {
                                posY += 12;
                            }
                        } else if (layout == 4) {
                            // Layouts 4 and 5 scale x around 48 by 19/16 or 3/4. Example: x 80
                            // becomes 86 under layout 4 and 72 under layout 5.
                            posX = ((posX - 48) * 19 >> 4) + 48;
                        } else if (layout == 5) {
                            posX = ((posX - 48) * 3 >> 2) + 48;
                        }
                    }
                    // Pitch coordinates are scaled to the minimap by 150/256 vertically and
                    // 100/256 horizontally. Example: posY 80 gives 46 and posX 128 gives 50.
                    int dotY = posY * 150 >> 8;
                    int dotX = posX * 100 >> 8;
                    graphics.setColor(0);
                    // A black dot one pixel down and right is drawn first as a shadow, then the
                    // role-coloured dot over it. The role byte must index colorTable (0 to 10).
                    graphics.fillRect(left + dotX + 1 + 2, top + dotY + 1, 4, 4);
                    graphics.setColor(GameScreen.colorTable[GameScreen.digits[player]]);
                    graphics.fillRect(left + dotX + 2, top + dotY, 4, 4);
                }
                result = 1;
                break;
            }
            case 53: {
                GameScreen.textStyle = 2;
                // The two names are aligned right and left of left, each half the width of
                // fontKeyD away from it.
                int halfGap = GameScreen.fonts[2].stringWidth(GameScreen.fontKeyD) >> 1;
                int other;
                if (curIndex == firstCell) {
                    other = hudAlpha;
                } else {
                    other = firstCell;
                }
                byte[] name = toBytes(codes[pageIndex][curIndex]);
                // Example: a dataTable[377] of 12 gives (18) * 3 = 54 for the top of both score
                // boxes.
                int boxTop = (dataTable[377] * 3 >> 1) * 3;
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRoundRect(-10, boxTop, 64, GameScreen.lineHeights[0], 5, 5);
                graphics.fillRoundRect(74, boxTop, 64, GameScreen.lineHeights[0], 5, 5);
                top = boxTop - (GameScreen.lineHeights[0] >> 2);
                GameScreen.textStyle = 0;
                drawText(graphics, name, 0, name.length, left - halfGap, top, 24);
                byte[] otherName = toBytes(codes[pageIndex][other]);
                drawText(graphics, otherName, 0, otherName.length, left + halfGap, top, 20);
                break;
            }
            case 54:
                GameScreen.textStyle = 1;
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(4386);
                graphics.fillRect(0, top, 128, GameScreen.lineHeights[0] + 1);
                break;
            case 74: {
                graphics.setColor(4386);
                GameScreen.textStyle = 0;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipW = graphics.getClipWidth();
                int clipH = graphics.getClipHeight();
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 128);
                // The clip is captured first and then reset to the whole screen, so this border
                // can extend 4 pixels past the original clip on the right and bottom.
                graphics.fillRoundRect(clipX, clipY, clipW + 4, clipH + 4, 5, 5);
                graphics.setColor(4386);
                graphics.fillRoundRect(clipX + 2, clipY + 2, clipW, clipH, 5, 5);
                break;
            }
            case 76: {
                int clipW = graphics.getClipWidth();
                graphics.setClip(0, 0, 128, 128);
                graphics.drawImage(GameScreen.icons[0], 126, 2, Graphics.RIGHT | Graphics.TOP);
                graphics.setColor(0);
                graphics.fillRoundRect(-10, 4, 74, 12, 5, 5);
                GameScreen.textStyle = 1;
                drawIndexedText(graphics, 16, 32, 4 + GameScreen.lineHeights[0] / 3, 17);
                int rowTop = top;
                graphics.setClip(0, 0, 128, 128);
                int boxTop = rowTop - GameScreen.lineHeights[0] / 2;
                graphics.setColor(9346217);
                graphics.fillRoundRect(36, boxTop + GameScreen.lineHeights[0] - 2, 56, 43, 5, 5);
                graphics.setClip(38, boxTop + GameScreen.lineHeights[0], 52, 39);
                Image picture = GameScreen.pictureImage;
                int pictureTop = boxTop + GameScreen.lineHeights[0];
                // pictureImage stacks 39-pixel-high pictures vertically. The 52 by 39 clip shows
                // only the one at pictureIndex; index 2 draws the image 78 pixels up.
                graphics.drawImage(picture, 64, pictureTop - GameCore.pictureIndex * 39, Graphics.TOP | Graphics.HCENTER);
                int textTop = boxTop + (39 + GameScreen.lineHeights[0] * 2);
                GameScreen.textStyle = 2;
                byte[] record = new byte[100];
                // The record's first byte is the label length, and the label bytes follow. It must
                // be between 0 and 99 to fit the 100-byte buffer.
                readRecord(2, GameCore.pictureIndex, record);
                String label = new String(record, 1, record[0]);
                clipW -= 10;
                drawWrappedText(graphics, label, left - clipW / 2, textTop - GameScreen.lineHeights[0] / 2, clipW, GameScreen.lineHeights[0] * 5 / 2, false, 17, 0);
                int nameTop = textTop + GameScreen.lineHeights[0] * 2;
                int nameEntry = getSubEntryOffset(22, GameCore.pictureIndex);
                GameScreen.textStyle = 1;
                int nameY = nameTop - GameScreen.lineHeights[0] / 2;
                drawStoredText(graphics, nameEntry, 64, nameY, 17);
                int statusTop = nameY + GameScreen.lineHeights[0] * 2;
                int statusEntry = getSubEntryOffset(1, GameCore.statusIndex);
                GameScreen.textStyle = 0;
                statusTop -= 5;
                int statusY = statusTop - GameScreen.lineHeights[0] / 2;
                statusY += 3;
                drawStoredText(graphics, statusEntry, 64, statusY, 17);
                result = 1;
                break;
            }
            default:
                break;
        }
        if (style >= 34 && style <= 48) {
            boolean selectable = true;
            int order = style - 34;
            graphics.setClip(0, 0, 128, 128);
            // A row whose bottom would reach into the last line of the screen is not drawn at all,
            // but still reports 1.
            if (top + GameScreen.lineHeights[0] > 128 - GameScreen.lineHeights[0]) {
                return 1;
            }
            graphics.setColor(0);
            graphics.fillRect(left + GameScreen.columnOffsets[0] - 2, top - 1, 640, GameScreen.lineHeights[0] + 1);
            if (active) {
                graphics.setColor(5583616);
            } else {
                graphics.setColor(1122867);
            }
            graphics.fillRect(left + GameScreen.columnOffsets[0] - 2, top, 640, GameScreen.lineHeights[0] - 2);
            top++;
            if (order == hudStep) {
                GameScreen.textStyle = 1;
                selectable = false;
            } else {
                GameScreen.textStyle = 2;
            }
            // Each team block in teamData is 360 bytes after a 42-byte header, and each player
            // record is 22 bytes; +30 points at its 16-byte name. Example: curIndex 1,
            // currentOrder[order] 2 give 42 + 360 + 44 + 30 = 476.
            int record = 42 + curIndex * 360 + currentOrder[order] * 22 + 30;
            fitText(GameScreen.fonts[0], GameScreen.teamData, record, 16);
            drawTextChunk(graphics, GameScreen.teamData, record, 16, left + GameScreen.columnOffsets[0], top - (GameScreen.lineHeights[0] >> 1), 20);
            if (left + GameScreen.columnOffsets[1] + 1 >= 128) {
            }
            // The low nibble of the byte 17 past the name start selects the role label in entry
            // 14.
            drawStoredText(graphics, GameScreen.getSubEntryOffset(14, GameScreen.teamData[record + 17] & 15), left + GameScreen.columnOffsets[1] + 1, top - (GameScreen.lineHeights[0] >> 1), 24);
            for (int stat = 0; stat < 3 && left + GameScreen.columnOffsets[stat * 2 + 1] <= 128; stat++) {
                // Each of the three stat bytes packs two values, high nibble then low nibble, each
                // shown as up to two digits. Example: 122 (0x7A) shows 7 and 10. The loop stops
                // once a column would start past the 128-pixel screen.
                int highLength = formatNumber(GameScreen.teamData[record + 18 + stat] >> 4 & 15, 0, 2, false, false);
                drawTextChunk(graphics, GameScreen.numBuffer, 0, highLength, left + GameScreen.columnOffsets[stat * 2 + 2], top - (GameScreen.lineHeights[0] >> 1), 24);
                int lowLength = formatNumber(GameScreen.teamData[record + 18 + stat] & 15, 0, 2, false, false);
                drawTextChunk(graphics, GameScreen.numBuffer, 0, lowLength, left + GameScreen.columnOffsets[stat * 2 + 3], top - (GameScreen.lineHeights[0] >> 1), 24);
            }
            // cellBuf status 1 gets a yellow mark, 2 and 4 a red mark and make the row
            // unselectable, 3 draws icons[6]. Any other nonzero value only changes the colour.
            byte status = GameScreen.cellBuf[GameScreen.currentOrder[order]];
            if (status != 0) {
                if (status == 1) {
                    graphics.setColor(16776960);
                } else if (status == 4 || status == 2) {
                    graphics.setColor(16711680);
                    selectable = false;
                } else if (status == 3) {
                    graphics.setColor(16777215);
                }
                int markWidth = (GameScreen.lineHeights[0] - 2) * 3 >> 2;
                int markHeight = GameScreen.lineHeights[0] - 1;
                if (status == 2 || status == 4 || status == 1) {
                    graphics.setClip(left + GameScreen.columnOffsets[1] - markWidth - GameScreen.columnOffsets[0], top - 1, markWidth, markHeight);
                    graphics.fillRect(left + GameScreen.columnOffsets[1] - markWidth - GameScreen.columnOffsets[0], top - 1, markWidth, markHeight);
                } else if (status == 3) {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.drawImage(GameScreen.icons[6], left + GameScreen.columnOffsets[1] - markWidth + (markWidth * 3 >> 3) - GameScreen.columnOffsets[0] - 4, top - 1, 20);
                }
            }
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, top - 2, GameScreen.columnOffsets[0] - 1, GameScreen.lineHeights[0] + 1);
            graphics.setColor(GameScreen.colorTable[GameScreen.cellBuffer[order]]);
            if (active) {
                graphics.setColor(5583616);
            }
            graphics.fillRect(0, top - 1, GameScreen.columnOffsets[0] - 3, GameScreen.lineHeights[0] - 2);
            drawStoredText(graphics, GameScreen.getSubEntryOffset(14, GameScreen.cellBuffer[order]), 0, top - (GameScreen.lineHeights[0] >> 1) + 1 - 1, 20);
            if (active) {
                if (GameScreen.screenId == 21) {
                    // On screen 21, rows whose order is listed in the first three bytes of
                    // flagArray are never selectable.
                    if (GameScreen.flagArray[0] == order || GameScreen.flagArray[1] == order || GameScreen.flagArray[2] == order) {
                        selectable = false;
                    }
                    // This condition holds exactly when both hudStep and order are 11 or more.
                    if ((GameScreen.hudStep <= 0 || GameScreen.hudStep >= 11 || order >= 11) && GameScreen.hudStep >= 11 && order >= 11) {
                        selectable = false;
                    }
                }
                int entry = GameScreen.getEntryOffset(GameScreen.screenId, 2);
                // The byte is written and counted only when it differs from the stored value, so
                // repainting the same row in the same state never raises dirtyCount. That keeps
                // the early return at the top from triggering on steady frames.
                if (GameScreen.levelData[entry + 10 + 0] != (byte) (selectable ? 45 : 91)) {
                    GameScreen.levelData[entry + 10 + 0] = (byte) (selectable ? 45 : 91);
                    GameScreen.dirtyCount++;
                }
            }
            return 1;
        }
        if (style >= 55 && style <= 60) {
            System.out.println(new StringBuffer().append("ypos: ").append(top).toString());
            graphics.setColor(0);
            graphics.fillRect(0, top - 1, 128, GameScreen.lineHeights[1] / 2 + 2);
            GameScreen.textStyle = 1;
            graphics.setColor(2241348);
            graphics.fillRect(0, top, 63, GameScreen.lineHeights[1] / 2);
            graphics.setColor(1122867);
            graphics.fillRect(65, top, 63, GameScreen.lineHeights[1] / 2);
            graphics.setGrayScale(255);
            int halfGap = GameScreen.fonts[2].stringWidth(GameScreen.fontKeyD) >> 1;
            // Subtraction binds tighter than the shift, so this is (style - 55) * 2. Style 57
            // shows scores[4] and scores[5].
            int scoreIndex = style - 55 << 1;
            int length = GameScreen.formatNumber(GameScreen.scores[scoreIndex + 0], 0, 3, false, false);
            // Style 60 appends byte 37 ('%') after each number. numBuffer must have room for one
            // byte past the formatted digits.
            if (style == 60) {
                GameScreen.numBuffer[length] = 37;
                length++;
            }
            GameScreen.textStyle = 2;
            int textTop = top - (GameScreen.lineHeights[0] >> 2);
            drawTextChunk(graphics, GameScreen.numBuffer, 0, length, left - halfGap, textTop, 24);
            int otherLength = GameScreen.formatNumber(GameScreen.scores[scoreIndex + 1], 0, 3, false, false);
            if (style == 60) {
                GameScreen.numBuffer[otherLength] = 37;
                otherLength++;
            }
            drawTextChunk(graphics, GameScreen.numBuffer, 0, otherLength, left + halfGap, textTop, 20);
            return 1;
        }
        if (style == 63) {
            int clipX = graphics.getClipX();
            int clipW = graphics.getClipWidth();
            graphics.setColor(0);
            graphics.fillRoundRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), 5, 5);
            graphics.setColor(4386);
            graphics.fillRoundRect(graphics.getClipX() + 2, graphics.getClipY() + 2, graphics.getClipWidth() - 4, graphics.getClipHeight() - 4, 5, 5);
            for (int line = 0; line < 2; line++) {
                int player;
                // When curIndex is hudAlpha that player is listed first; otherwise firstCell comes
                // first. The score text follows the line (scores[0], scores[1]), not the player.
                if (curIndex == hudAlpha) {
                    if (line == 1) {
                        player = firstCell;
                    } else {
                        player = hudAlpha;
                    }
                } else if (line == 0) {
                    player = firstCell;
                } else {
                    player = hudAlpha;
                }
                byte[] name = toBytes(menuItems[pageIndex][player]);
                int length = 0;
                // name[length] is read before the bounds are checked, so the name must have at
                // least one byte.
                while (name[length++] != 0 && length < 16 && length < name.length) {
                }
                String label = readLabel(name, 0, length);
                String scoreText = new String(new StringBuffer().append(" ").append(scores[line]).toString());
                if (player == curIndex) {
                    textStyle = 1;
                } else {
                    textStyle = 0;
                }
                drawText(graphics, toBytes(label), 0, label.length(), clipX + 10, top + 1 + line * lineHeights[0], 20);
                textStyle = 2;
                drawText(graphics, toBytes(scoreText), 0, scoreText.length(), clipX + clipW - 10, top + 1 + line * lineHeights[0], 24);
            }
            result = 1;
        }
        return result;
    }
}
