import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static text and menu renderer. Text is drawn from bitmap font strips: dataTable maps each byte
 * code to a 6-byte glyph entry, and levelData holds length-prefixed strings and screen layouts.
 */
class GameScreen {
    private static GameCore owner;
    public static int imageIndex;
    private static Image[] barImages;
    private static byte[] barLabels;
    public static Image[] fontImages;
    public static byte[] dataTable;
    public static Image[] icons;
    public static byte[] frameMetrics;
    public static byte[] levelData;
    private static int[] lineLengths;
    public static char[] charBuffer;
    private static byte[] byteBuffer;
    public static Font[] fonts;
    private static int[] lineHeights;
    private static int screenId;
    private static int firstLine;
    private static int firstIndex;
    private static int itemIndex;
    private static int bonusCounter;
    private static int bottomOverflow;
    private static int flags;
    private static int nextState;
    private static boolean dirty;
    private static int itemCount;
    private static int itemBase;
    private static int entityCount;
    private static int charOffsetBase;
    private static int topLine;
    public static int energy;
    private static int energyMax;
    public static int menuScale;
    private static byte counter;
    public static int mode;
    private static byte[] sceneData;
    private static byte[] extraData;
    public static boolean extraSpacing = true;

    /**
     * align uses the MIDP anchor values: 20 is TOP|LEFT, 17 is TOP|HCENTER, 36 is BOTTOM|LEFT and
     * 40 is BOTTOM|RIGHT. Any other value is placed right-aligned. The clip is left set to the
     * last glyph, so callers reset it afterwards.
     */
    public static void drawText(Graphics graphics, byte[] data, int offset, int count, int x, int y, int align) {
        int startX;
        int startY;
        startY = y - 3;
        startX = x + 2;
        if (align != 20) {
            int textWidth = measureText(data, offset, count);
            if (align == 40) {
                startX -= textWidth;
                startY -= dataTable[377];
            } else if (align == 36) {
                startY -= dataTable[377];
            } else if (align == 17) {
                startX -= textWidth >> 1;
            } else {
                startX -= textWidth;
                startY += dataTable[377] >> 1;
            }
        } else {
            startY += dataTable[377] >> 1;
        }

        int tableLength = dataTable.length;
        int startY_ = startY;
        int startX_ = startX;
        for (int i = 0; i < count; i++) {
            // Bytes 0..255 of dataTable map a character code to a glyph number. 0xFF means no
            // glyph.
            int glyph = data[i + offset] & 0xFF;
            if (glyph >= 0xC0 && glyph <= 0xFC && glyph != 0xC7 && glyph != 0xE7 && glyph != 0xE6 && glyph != 0xC6 && glyph != 0xA1 && glyph != 0xBF && glyph != 0xDF) {
                // accented letter: draw the accent, then fall through to its base letter
                int fontEntry = ((tableLength - 256) / 6 - 5 + charMap[(glyph - 192 << 1) + 1]) * 6 + 256;
                int drawY = ((startY_ + 9) - dataTable[fontEntry + 5]) + 1;
                int offsetX = dataTable[fontEntry + 4];
                graphics.setClip(startX_ + offsetX, drawY, dataTable[fontEntry + 0], dataTable[fontEntry + 1]);
                graphics.drawImage(fontImages[imageIndex], offsetX + startX_ - (dataTable[fontEntry + 2] & 0xFF), drawY - (dataTable[fontEntry + 3] & 0xFF), 20);
                glyph = charMap[glyph - 192 << 1];
            }
            int fontData = dataTable[glyph] & 0xFF;
            if (fontData == 0xFF) {
                // dataTable[256] is also the width byte of glyph entry 0, so an unmapped code
                // advances by that width.
                startX_ += dataTable[256] & 0xFF;
            } else {
                // Glyph entry layout: width, height, source x, source y, x offset, y drop. Glyph 3
                // starts at 3 * 6 + 256 = 274.
                int fontEntry = fontData * 6 + 256;
                int drawY = 10 + startY_ - (dataTable[fontEntry + 5] & 0xFF);
                // The clip cuts one glyph cell out of the strip image, which is drawn shifted by
                // the cell's source position.
                graphics.setClip(startX_, drawY, dataTable[fontEntry + 0] & 0xFF, dataTable[fontEntry + 1] & 0xFF);
                graphics.drawImage(fontImages[imageIndex], startX_ - (dataTable[fontEntry + 2] & 0xFF), drawY - (dataTable[fontEntry + 3] & 0xFF), 20);
                startX_ += dataTable[fontEntry + 0] & 0xFF;
                // Adds one pixel between glyphs. measureText is expected to agree, or centred and
                // right-aligned text will drift.
                if (extraSpacing) {
                    startX_++;
                }
            }
        }
    }

    private static void drawTextChunk(Graphics graphics, byte[] data, int offset, int count, int x, int y, int align) {
        int length = count;
        int start = offset;
        for (int i = 0; i < count; i++) {
            if (data[offset] == 0) {
                break;
            }
            byteBuffer[i] = (byte) (data[offset] & 0xFF);
            offset++;
        }
        // A zero or negative count draws nothing.
        if (length > 0) {
            drawText(graphics, data, start, length, x, y, align);
        }
    }

    public static void drawIndexedText(Graphics graphics, int entry, int x, int y, int align) {
        int offset = getEntryOffset(entry, 0);
        drawStoredText(graphics, offset, x, y, align);
    }

    public static void drawStoredText(Graphics graphics, int offset, int x, int y, int align) {
        // Strings carry a little-endian 16-bit length before their bytes: 0x2C 0x01 gives 300.
        int length = levelData[offset + 0] & 0xFF;
        length |= (levelData[offset + 1] & 0xFF) << 8;
        drawTextChunk(graphics, levelData, offset + 2, length, x, y, align);
    }

    public static int measureChunk(Font font, byte[] data, int offset, int count) {
        int length = count;
        int start = offset;
        for (int i = 0; i < count; i++) {
            if (data[offset] == 0) {
                break;
            }
            charBuffer[i] = (char) (data[offset] & 0xFF);
            offset++;
        }
        return measureText(data, start, length);
    }

    private static int measureStored(Font font, int offset) {
        int length = levelData[offset + 0] & 0xFF;
        length |= (levelData[offset + 1] & 0xFF) << 8;
        return measureChunk(font, levelData, offset + 2, length);
    }

    /**
     * Draws a tapering wedge of columns. Each column is 2 shorter and 1 lower, so height 7 gives
     * columns 7, 5, 3, 1. direction -1 runs left and 1 runs right. A height of 0 or less draws
     * nothing.
     */
    public static void drawTrail(Graphics graphics, int x, int y, int height, int direction) {
        int step = direction;
        while (height > 0) {
            graphics.drawRect(x, y, 1, height);
            x += step;
            y++;
            height -= 2;
        }
    }

    /**
     * Splits a stored string into lineLengths[0..energyMax). A line's length includes its trailing
     * space or newline. Bit 16 (65536) marks a line ended by '\n'. Empty text leaves energyMax at
     * 0.
     */
    private static void wrapText(Font font, int offset, int maxWidth) {
        maxWidth -= 2;
        int textLength = levelData[offset + 0] & 0xFF;
        textLength |= (levelData[offset + 1] & 0xFF) << 8;
        offset += 2;
        int lastBreak = 0;
        int lineStart = -1;
        int lineIndex = 0;
        boolean forceBreak = false;
        for (int i = 0; i < textLength; i++) {
            char ch = (char) (levelData[offset + i] & 0xFF);
            if (i == textLength - 1 || ch == ' ' || ch == '\n') {
                // Width of the current line up to, but not including, this space or newline.
                int width = measureText(byteBuffer, 0, i - lastBreak);
                if (i == textLength - 1) {
                    if (width >= maxWidth) {
                        forceBreak = true;
                    }
                } else if (width < maxWidth) {
                    // Remember the last break point that still fits, so an overlong word wraps
                    // there.
                    lineStart = i;
                } else {
                    forceBreak = true;
                }
            }
            if (ch == '\n') {
                forceBreak = true;
            }
            byteBuffer[i - lastBreak] = (byte) ch;
            if (forceBreak) {
                // If no space fit, back off one character at a time and split mid-word.
                if (lineStart == -1) {
                    while (measureText(byteBuffer, 0, i - lastBreak + 1) >= maxWidth) {
                        i--;
                    }
                    lineStart = i;
                    ch = (char) (levelData[offset + i] & 0xFF);
                }
                lineLengths[lineIndex] = lineStart - lastBreak + 1;
                if (ch == '\n') {
                    lineLengths[lineIndex] |= 65536;
                }
                lastBreak = lineStart + 1;
                // The loop's i++ resumes right after the break point.
                i = lineStart;
                lineIndex++;
                lineStart = -1;
                forceBreak = false;
            }
        }
        // Any tail after the last break becomes the final line.
        if (textLength - lastBreak > 0) {
            lineLengths[lineIndex] = textLength - lastBreak;
            lineIndex++;
        }
        energyMax = lineIndex;
    }

    /**
     * Repaints the current screen only while energy is positive. energy counts the repaints still
     * owed and drops by one per call.
     */
    private static void drawMenu(Graphics graphics) {
        int itemState = 0;
        if (energy > 0) {
            energy--;
            int offset = getEntryOffset(screenId, 2);
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            paintFrame(graphics, screenId);
            int scroll = (levelData[offset + 2] & 0xFF);
            int itemOffset = getEntryOffset(scroll, 4);
            int itemCount_ = readInt(itemOffset);
            // An 8-byte header precedes the 18-byte item records. Its byte 6 (read as itemOffset -
            // 2) names the item that scrolls by firstLine and bonusCounter.
            itemOffset += 8;
            int offsetY = levelData[itemOffset - 2];
            int sceneOffset = charOffsetBase;
            // Item record: int 0 (negative means no box background), int 4 normal colour, int 8
            // selected colour, then align, font, and clip x, y, w, h at bytes 12..17.
            for (int i = 0; i < itemCount_; i++) {
                int align = levelData[itemOffset + 12] & 0xFF;
                int fontIndex = levelData[itemOffset + 13] & 0xFF;
                int clipX = levelData[itemOffset + 14] & 0xFF;
                int clipY = levelData[itemOffset + 15] & 0xFF;
                int clipW = levelData[itemOffset + 16] & 0xFF;
                int clipH = levelData[itemOffset + 17] & 0xFF;
                graphics.setClip(clipX, clipY, clipW, clipH);
                if (readInt(itemOffset + 0) >= 0) {
                    graphics.setColor(0);
                    graphics.fillRoundRect(clipX, clipY, clipW, clipH, 5, 5);
                    graphics.setColor(4386);
                    graphics.setColor(1122867);
                    graphics.fillRoundRect(clipX + 2, clipY + 2, clipW - 4, clipH - 4, 5, 5);
                }
                if (screenId == 8 || screenId == 4 || screenId == 7 || screenId == 27 || screenId == 28) {
                    graphics.setColor(0);
                    graphics.fillRoundRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), 5, 5);
                    graphics.setColor(4386);
                    graphics.setColor(1122867);
                    graphics.fillRoundRect(graphics.getClipX() + 2, graphics.getClipY() + 2, graphics.getClipWidth() - 4, graphics.getClipHeight() - 4, 5, 5);
                }
                imageIndex = 0;
                graphics.setColor(readInt(itemOffset + 4));
                graphics.setFont(fonts[fontIndex]);
                int textX = clipX;
                if (align == 17) textX += clipW >> 1;
                else if (align == 24) textX += clipW;
                else textX++;
                int textY = clipY + 1;
                // Bytes 6 onward of the screen entry give each item's line count.
                int lines = levelData[offset + 6 + i] & 0xFF;
                if (i == offsetY) textX -= bonusCounter;
                for (int line = 0; line < lines; line++) {
                    if (textY + 6 >= clipY + clipH) bottomOverflow = 1;
                    if (screenId != 24 || textY + 6 < clipY + clipH) {
                        if (i != offsetY || line >= firstLine) {
                            // Scene records are 4 bytes: text entry, type (1 wrapped text, 2 icon,
                            // else one stored string), icon, and a value for paintScene. Default
                            // drawing only happens when paintScene returns 0.
                            int type = levelData[sceneOffset + 1] & 0xFF;
                            int icon = levelData[sceneOffset + 2] & 0xFF;
                            int textOffset = getEntryOffset(levelData[sceneOffset + 0] & 0xFF, 0);
                            itemState = paintScene(graphics, screenId, levelData[sceneOffset + 3] & 0xFF, textOffset, textX, textY, false);
                            if (type == 1) {
                                if (itemState == 0) {
                                    // Skip the lines scrolled off the top. Only the low 16 bits
                                    // are a length.
                                    for (int l = 0; l < topLine; l++) textOffset += lineLengths[l] & 0x0000FFFF;
                                    // One line is kept in reserve: clipH 40 with line height 12
                                    // gives 40 / 13 - 1 = 2 lines.
                                    int maxLines = (clipH / (lineHeights[fontIndex] + 1)) - 1;
                                    for (int l = topLine; l < energyMax; l++) {
                                        // -5 is ~4 and -9 is ~8, so each mask clears one of the
                                        // two flag bits passed to drawFrameCorners.
                                        flags = flags | 4 | 8;
                                        if (maxLines == 0) {
                                            if (topLine == 0) flags = flags & -5;
                                            break;
                                        }
                                        if (l == energyMax - 1) flags = flags & -9;
                                        int length = lineLengths[l];
                                        // Drops the '\n' from what is drawn. The offset still
                                        // advances by the full length.
                                        if ((length & 65536) != 0) length = (length & 0x0000FFFF) - 1;
                                        drawTextChunk(graphics, levelData, textOffset + 2, length, textX + 2, textY + 1, align);
                                        textOffset += lineLengths[l] & 0x0000FFFF;
                                        textY += lineHeights[fontIndex] + 1;
                                        maxLines--;
                                    }
                                }
                            } else if (type == 2) {
                                if (itemState == 0) graphics.drawImage(icons[icon], textX, textY, align);
                            } else {
                                if (itemState == 0) {
                                    graphics.setColor(readInt(itemOffset + 4));
                                    drawStoredText(graphics, textOffset, textX, textY, align);
                                }
                                textY += lineHeights[fontIndex] + 1;
                            }
                            graphics.setClip(clipX, clipY, clipW, clipH);
                        }
                    }
                    // Advances for every line, drawn or skipped, so the scene records stay
                    // aligned.
                    sceneOffset += 4;
                }
                if (i == entityCount) {
                    if (dirty) textX += 14;
                    // itemRowWidth is used as the row's x. It falls by lineHeights - 4 per row, so
                    // each row sits further left.
                    int itemRowWidth = 64;
                    if (screenId == 3 || screenId == 12 || screenId == 13 || screenId == 14) {
                        textY += (lineHeights[0] - 4) << 1;
                        itemRowWidth -= lineHeights[0] - 4;
                    }
                    if (screenId == 13 || screenId == 12 || screenId == 14 || screenId == 0 || screenId == 5 || screenId == 9 || screenId == 10 || screenId == 25 || screenId == 30) {
                        textY += 10;
                        itemRowWidth -= 20;
                    }
                    if (screenId == 23 || screenId == 22) itemRowWidth -= 32;
                    if (screenId == 6) {
                        textY += lineHeights[0];
                        itemRowWidth -= (lineHeights[0] << 1) + 5;
                    }
                    int index = firstIndex;
                    for (int j = firstIndex; j < firstIndex + itemCount; j++) {
                        // List records are 4 bytes at itemBase: text entry, state, sub-entry,
                        // paintScene value. Indexes outside 0..itemCount-1 are folded back into
                        // the table.
                        int dataOffset = itemBase + (index << 2);
                        if (index < 0) dataOffset += (itemCount + 1) * 4;
                        if (index >= itemCount) dataOffset -= itemCount * 4;
                        int state = levelData[dataOffset + 1] & 0xFF;
                        int stateType = levelData[dataOffset + 0] & 0xFF;
                        int height = lineHeights[fontIndex] - 4;
                        if (firstIndex == 0 && index == itemCount && state != 1 && screenId != 18) {
                            bottomOverflow = 0;
                            flags = 0;
                        }
                        if (state == 4) {
                            height = lineHeights[fontIndex] * 2;
                            // A state-4 row is two lines high and is skipped entirely if it would
                            // cross the clip bottom.
                            if (textY + height >= clipY + clipH) break;
                        }
                        // imageIndex picks the font strip for drawText: 1 for the selected row, 0
                        // for others, 2 for the soft-key hints below.
                        imageIndex = (index % itemCount == itemIndex) ? 1 : 0;
                        if (index == firstIndex && itemCount > 1 && screenId != 20 && screenId != 21) {
                            graphics.setClip(0, 0, 128, 128);
                            // The top border sits 2 * (lineHeights - 4) right of the row x: 16 for
                            // a line height of 12.
                            owner.drawFrameBorder(graphics, icons[2], frameMetrics, 1, itemRowWidth + ((lineHeights[fontIndex] - 4) << 1), textY - frameMetrics[5], true);
                        }
                        if (screenId == 20 || screenId == 21) {
                            if (index < itemCount) {
                                itemState = paintScene(graphics, screenId, levelData[dataOffset + 3] & 0xFF, stateType, textX, textY, index % itemCount == itemIndex);
                            }
                        } else {
                            itemState = paintScene(graphics, screenId, levelData[dataOffset + 3] & 0xFF, stateType, itemRowWidth, textY, index % itemCount == itemIndex);
                        }
                        int itemOffset2;
                        int imageRow = 100;
                        if (screenId == 0) imageRow = 0 + (index % itemCount);
                        else if (screenId == 5) imageRow = 4 + (index % itemCount);
                        else if (screenId == 6) {
                            int kind = levelData[dataOffset + 3] & 0xFF;
                            if (kind == 13) imageRow = 14;
                            else if (kind == 14) imageRow = 17;
                            else if (kind == 15) imageRow = 13;
                        } else if (screenId == 9 || screenId == 10) {
                            if (index % itemCount > 0) imageRow = 8 + (index % itemCount);
                            else imageRow = 0 + (index % itemCount);
                        } else if (screenId == 30) imageRow = 2;
                        else if (screenId == 25 || screenId == 26) {
                            switch (stateType) {
                                case 36:
                                    imageRow = 2;
                                    break;
                                case 39:
                                    imageRow = 12;
                                    break;
                                case 44:
                                    imageRow = 0;
                                    break;
                                case 54:
                                    imageRow = 9;
                                    break;
                                case 63:
                                    imageRow = 3;
                                    break;
                                case 80:
                                    imageRow = 10;
                                    break;
                                case 81:
                                    imageRow = 11;
                                    break;
                                case 96:
                                    imageRow = 3;
                                    break;
                            }
                        }
                        if (index % itemCount == itemIndex && dirty && itemState == 0) {
                            graphics.setColor(9184276);
                            drawRow(graphics, itemRowWidth - 2, textY, height, barImages[1], barLabels, imageRow, true);
                            // Selects the colour int read below: offset 8 for the selected row,
                            // offset 4 otherwise.
                            itemOffset2 = 8;
                        } else if (screenId != 20 && screenId != 21 && itemState == 0) {
                            drawRow(graphics, itemRowWidth, textY, height, barImages[0], barLabels, imageRow, false);
                            itemOffset2 = 4;
                        } else {
                            itemOffset2 = 4;
                        }
                        if (itemState == 0 && state != 9 && state != 10) {
                            graphics.setColor(readInt(itemOffset + itemOffset2));
                            drawIndexedText(graphics, stateType, itemRowWidth, textY + 1, align);
                        }
                        if (itemState == 0 && (state == 4 || state == 9)) {
                            if (state == 4) textY += lineHeights[fontIndex];
                            graphics.setColor(readInt(itemOffset + itemOffset2));
                            // Here lineLengths is indexed by row number.
                            int lineOffset = getSubEntryOffset(levelData[dataOffset + 2] & 0xFF, lineLengths[index % itemCount]);
                            int width = measureStored(fonts[fontIndex], lineOffset);
                            int startX = itemRowWidth + 4;
                            if (align == 17) startX = 64;
                            startX -= 2;
                            drawStoredText(graphics, lineOffset, startX + 4, textY, 20);
                            // Clip is opened to the full screen because the wedges can fall
                            // outside the item box. textY is lowered by one for them and restored
                            // after.
                            graphics.setClip(0, 0, 128, 128);
                            graphics.setGrayScale(255);
                            textY--;
                            startX += 5;
                            if (index % itemCount == itemIndex) {
                                drawTrail(graphics, startX - 3, textY + (dataTable[377] * 3 >> 2), 7, -1);
                                drawTrail(graphics, startX + width + 2, textY + (dataTable[377] * 3 >> 2), 7, 1);
                            }
                            textY++;
                        }
                        graphics.setClip(clipX, clipY, clipW, clipH);
                        if (screenId == 20 || screenId == 21) textY += lineHeights[fontIndex] + 1;
                        else textY += (lineHeights[fontIndex] + 1) - 4;
                        // x and index still advance before leaving, so the closing border lines up
                        // with the last row.
                        if (textY + 6 >= clipY + clipH) {
                            index++;
                            itemRowWidth -= lineHeights[fontIndex] - 4;
                            break;
                        }
                        itemRowWidth -= lineHeights[fontIndex] - 4;
                        index++;
                    }
                    if (itemCount > 1 && screenId != 20 && screenId != 21) {
                        owner.drawFrameBorder(graphics, icons[2], frameMetrics, 0, itemRowWidth + ((lineHeights[fontIndex] - 4) << 1), textY, true);
                    }
                }
                itemOffset += 18;
            }
            graphics.setClip(0, 0, 128, 128);
            if (bottomOverflow != 0 || screenId == 18) {
                if (screenId == 18 && mode == 5) {
                    if (counter <= 0) flags = flags & -5;
                    else flags |= 4;
                    // For example, menuScale 0 gives a limit of 8 - 3 = 5, and menuScale 1 gives 4
                    // - 3 = 1.
                    if (counter >= (16 >> menuScale >> 1) - 3) flags = flags & -9;
                    else flags |= 8;
                }
                drawFrameCorners(graphics, flags);
                graphics.setClip(0, 0, 128, 128);
            }
            graphics.setColor(255, 255, 255);
            graphics.setFont(fonts[0]);
            imageIndex = 2;
            for (int i = 0; i < 2; i++) {
                // Bytes 10 and 14 of the screen entry are the left and right soft-key labels. 255
                // means none, and 126 is hidden in mode 5.
                int hintOffset = levelData[offset + 10 + (i << 2)] & 0xFF;
                int spacing = dataTable[377] * 3 >> 2;
                if ((hintOffset != 126 || mode != 5) && hintOffset >= 0 && hintOffset < 255) {
                    if (i == 0) drawIndexedText(graphics, hintOffset, 1, 128 - spacing, 36);
                    else drawIndexedText(graphics, hintOffset, 127, 128 - spacing, 40);
                }
            }
        }
    }

    /**
     * While more than 5 repaints are pending, the input is dropped and the count collapses to one.
     */
    private static void handleItem(int scrollIndex, int selectedIndex) {
        if (energy > 5) {
            energy = 1;
            return;
        }
        byte type = levelData[selectedIndex + 1];
        if (type < 0) return;
        int targetScreen;
        // Type 8 redirects to the currently selected list record.
        if (type == 8) {
            selectedIndex = itemBase + (itemIndex << 2);
            type = levelData[selectedIndex + 1];
        }
        targetScreen = levelData[selectedIndex + 3] & 0xFF;
        if (type == 3) {
            // Target 19 is refused in mode 5.
            if (levelData[selectedIndex + 2] == 19 && mode == 5) return;
            nextState = levelData[selectedIndex + 2];
            // Input is handled and the screen updated before initLevel runs with the new state.
            handleInput(scrollIndex, targetScreen, 0, itemIndex);
            updateScreen(scrollIndex, 3);
            initLevel(nextState, scrollIndex);
        } else {
            handleInput(scrollIndex, targetScreen, 0, 0);
            // Leaves exactly one repaint pending for drawMenu.
            energy = 1;
        }
    }

}
