import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameScreen {

	public static int colorState;

	public static Image[] icons;

	public static Font[] fonts;

	private static int[] lineHeights;

	private static int[] columnOffsets;

	private static boolean overflow;

	public static int pageIndex=0;

	private static int bonusCounter;

	public static int coinCount = 0;

	public static int difficulty, level;

	private static int knockoutCount;

	private static int groupCount, cellCount,cardCount;

	private static byte[] extraData, backupData, flagBytes, mapMarks,
			cellValues, buffer;

	private static byte cursorX, savedCursorA, pageIndex2, charMode, keyState,
			counter;

	public static int curIndex, cursor, groupIndex, layoutMode;

	private static int savedCursorB, activePage;

	private static byte[][] groupMatches;

	private static short[][] pairCounts;

	private static byte[] encodingTable = { 10, 4, 20, 7, 8, 19, 28, 25, 1, 14,
			23, 18, 17, 12, 0, 21, 13, 11, 31, 6, 3, 5, 2, 15, 9, 26, 16, 27,
			24, 30, 29, 22 };

	private static int[] digitBuffer;

	private static String fontKeyE = "x0xxx0xxxxxxxxxxxxxxxx0xxxx0xxx0xxx0xxx0xx",
			fontKeyF = "x0xxxxxxxxxxxxxxx0xxxxx";

	private static boolean dirty;

	private static int flags;

	private static byte[] counts;

	private static String[][] menuItems;

	private static String[][] codes;

	/**
	 * Draws the group-stage page for groupIndex, starting at group charMode, so charMode acts as a
	 * scroll offset. It sets flag 8 when content runs past the bottom edge and flag 4 when
	 * charMode is above 0, then passes both to drawFrameCorners.
	 */
	private static void drawGroupStage(Graphics g) {
		colorState = 0;
		int headerY = 7;
		colorState = 1;
		g.setClip(0, 0, 128, 128);
		g.drawImage(icons[0], 127, 1, Graphics.RIGHT | Graphics.TOP);
		g.setColor(0);
		g.fillRoundRect(-10, headerY, 109, 18, 5, 5);
		colorState = 1;
		drawIndexedText(g, 126, 5, headerY, Graphics.TOP | Graphics.LEFT);

		// Group name
		int orangeStripTop = headerY + lineHeights[0] * 2;
		g.setClip(0, 0, 128, 128);
		int bgWidth = measureStored(fonts[0], getSubEntryOffset(
				3, groupIndex)) + fonts[0].stringWidth("xx");
		g.setColor(0);
		g.fillRoundRect(-10, orangeStripTop, bgWidth + 4 + 10, 14, 5, 5);
		drawStoredText(g, getSubEntryOffset(3, groupIndex), 5,
				orangeStripTop, Graphics.TOP | Graphics.LEFT);

		// Matches and scores
		headerY = orangeStripTop + (16 + lineHeights[0] / 2);
		// Each groupMatches row holds 4 entries per groupIndex, so its 32 bytes cover groupIndex 0
		// to 7.
		int groupOffset = groupIndex * 4;

		for (int groupIdx = charMode, j = 0; groupIdx < 3; groupIdx++) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.fillRect(0, headerY, 128, lineHeights[0] + 2);
			g.setColor(0x1122);
			g.fillRect(0, headerY + 1, 128, lineHeights[0]);
			colorState = 0;
			drawStoredText(g, getSubEntryOffset(23, groupIdx),
					5, headerY - (lineHeights[0] >> 2), Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 128, 128);

			headerY += lineHeights[0] + 4;
			// Overflow is flagged when four more rows would not fit, but drawing only stops when
			// two would not fit.
			j = headerY + (lineHeights[0] + 2) * 4;

			if (j > (128 - lineHeights[0]))
				overflow = true;
			j = headerY + (lineHeights[0] + 2) * 2;

			if (j > (128 - lineHeights[0])) {
				overflow = true;
				break;
			}
			for (int k = 0; k < 4; k++) {
				g.setColor(0);
				g.fillRect(0, headerY, 128, lineHeights[0] + 2);
				g.setColor(0x112233);
				g.fillRect(0, headerY + 1, 128, lineHeights[0]);
				colorState = (groupMatches[groupIdx][(groupOffset + k)] == curIndex) ? 1
						: 2;
				byte[] matchBytes1 = toBytes(codes[pageIndex][(groupMatches[groupIdx][(groupOffset + k)])]);
				drawText(g, matchBytes1, 0, matchBytes1.length, 16, headerY
						- lineHeights[0] / 4, Graphics.TOP | Graphics.LEFT);
				byte[] scoreBytes;
				// -1 marks an entry without a value, which is shown as "---".
				if (cellValues[groupMatches[groupIdx][groupOffset + k] + (groupIdx << 5)] != -1)
					scoreBytes = toBytes(""
							+ cellValues[groupMatches[groupIdx][(groupOffset + k)] + (groupIdx << 5)]);
				else
					scoreBytes = toBytes("---");
				drawText(g, scoreBytes, 0, scoreBytes.length, 112, headerY
						- lineHeights[0] / 4, Graphics.TOP | Graphics.RIGHT);
				g.setClip(0, 0, 128, 128);
				// Rows come in pairs: the gap is 4 pixels after every odd row and 1 pixel
				// otherwise.
				if ((k & 1) != 0)
					headerY += lineHeights[0] + 4;
				else
					headerY += lineHeights[0] + 1;
				j = headerY + (lineHeights[0] + 1);
				if (j > (128 - lineHeights[0])) {
					overflow = true;
					break;
				}
			}
			j = headerY + (lineHeights[0] + 4);
			if (j > (128 - lineHeights[0])) {
				overflow = true;
				break;
			}
			// This is reached only when the whole group fitted. A later group that does not fit
			// sets overflow again.
			overflow = false;
		}

		// -9 is ~8 and -5 is ~4, so these lines clear just that one bit.
		if (overflow)
			flags |= 8;
		else
			flags &= -9;
		if (charMode > 0)
			flags |= 4;
		else
			flags &= -5;

		drawFrameCorners(g, flags);
	}

	/**
	 * Lists, walking digitBuffer in reverse, only entries equal to one of the four encodingTable
	 * values for groupIndex. Rows are (lineHeights[2] >> 1) + 1 pixels tall, and the table moves
	 * up one row for each bonusCounter.
	 */
	private static void drawRankingTable(Graphics g, int width, int height) {
		int subOffset = 0;

		// marginX is width * 120 / 256, so a width of 128 gives 60.
		int marginX = (width * 120) >> 8, lvlBadgeY = 41,
				rankingHeaderY1 = lvlBadgeY - (bonusCounter)
						* ((lineHeights[2] >> 1) + 1);
		if (bonusCounter == 0)
			rankingHeaderY1 = lvlBadgeY;

		int offsetY1 = rankingHeaderY1 + (lineHeights[0] << 1);
		// fontKeyE has seven non-'x' runs, which matches the seven columns drawn in each row and
		// in the header.
		setColumnOffsets(fonts[0], fontKeyE);

		int rankNum = 0, insertY = 0;
		for (int t = 0; t < cellCount; t++) {
			int k = 0;
			for (int u = 0; u < 4; u++) {
				// As t runs from 0 to cellCount - 1, this reads digitBuffer[cellCount] down to
				// digitBuffer[1].
				if ((digitBuffer[cellCount + 1 - (t + 1)] == encodingTable[(groupIndex * 4)
						+ u])) {
					k = 1;
				}
			}
			if (k == 0) {
				continue;
			}

			g.setClip(0, 12, 128, 124);

			insertY = offsetY1 + ((lineHeights[2] >> 1) + 1) * rankNum;

			// Rows outside the visible area are skipped without taking a rank
			if (insertY < 0 || (insertY + ((lineHeights[2] >> 1) + 1)) > 128) {
				continue;
			}

			g.setColor(0);
			g.fillRect(0,
					offsetY1 + ((lineHeights[2] >> 1) + 1) * (rankNum + 1),
					128, (lineHeights[2] >> 1) + 2);

			if ((rankNum & 1) == 0) {
				g.setColor(0x112233);
			} else {
				g.setColor(0x223344);
			}

			g.fillRect(0,
					offsetY1 + ((lineHeights[2] >> 1) + 1) * (rankNum + 1) + 1,
					128, (lineHeights[2] >> 1));

			if (digitBuffer[cellCount + 1 - (t + 1)] == curIndex) {
				colorState = 1;
			} else {
				colorState = 2;
			}
			int drawY = 1;
			// Columns that would start past x = 128 are not drawn. Column 0 is the rank, column 1
			// the menuItems name, and columns 2 to 6 are pairCounts entries 0 to 4.
			for (int j = 0; j < 7
					&& marginX + subOffset + columnOffsets[j] <= 128; j++) {
				byte[] texts;
				if (j == 0) {
					texts = toBytes(new String("" + (rankNum + 1)));
				} else if (j == 1) {
					texts = toBytes(menuItems[pageIndex][digitBuffer[cellCount + 1 - (t + 1)]]);
				} else {
					texts = toBytes(new String(""
							+ pairCounts[digitBuffer[cellCount + 1 - (t + 1)]][j - 2]));
				}
				drawText(g, texts, 0, texts.length, marginX + subOffset + columnOffsets[j], offsetY1
						+ ((lineHeights[2] >> 1) + 1) * (rankNum + 1) - 3
						+ drawY, Graphics.TOP | Graphics.LEFT);
			}

			rankNum++;

		}
		// Column headers
		colorState = 0;
		// Headers and titles are drawn after the rows so they paint over rows scrolled beneath
		// them.
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, offsetY1 + ((lineHeights[2] >> 1) + 1) * (-1),
				128, 8 + 8);
		g.setColor(0x1122);
		g.fillRect(0, offsetY1 + ((lineHeights[2] >> 1) + 1) * (-1) + 2,
				128, 8 + 4);
		for (int u = 0; u < 7; u++) {
			drawStoredText(g, getSubEntryOffset(
					6, u), marginX + subOffset + columnOffsets[u],
					offsetY1 + ((lineHeights[2] >> 1) + 1) * (-1) + 1,
					Graphics.TOP | Graphics.LEFT);
		}
		colorState = 1;
		g.setClip(0, 0, 128, 128);
		g.drawImage(icons[0], 127, 1, Graphics.RIGHT
				| Graphics.TOP);
		g.setColor(0);
		g.fillRoundRect(-10, 7, 109, 18, 5, 5);
		colorState = 1;
		drawStoredText(g, getSubEntryOffset(
				9, 1), 5, 7,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 128, 128);
		int v = measureStored(fonts[0], getSubEntryOffset(
				3, groupIndex))
				+ fonts[0].stringWidth("xx");
		g.setColor(0);
		g.fillRoundRect(-10, 33, v + 4 + 10, 14, 5, 5);
		drawStoredText(g, getSubEntryOffset(
				3, groupIndex), 5, 33,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the knockout round chosen by layoutMode (0 to 4). Rows read flagBytes and mapMarks at
	 * advancing + t + counter * 2, so counter scrolls by pairs of rows.
	 */
	private static void drawKnockoutBracket(Graphics g, int width, int height) {
		int baseIndex = 0, subOffset = 0, startPos = 0;
		int layoutOffset = (width * 120) >> 8;
		// This is the top of the first row. For lineHeights[0] = 12 it is 63 - (12 + 6 + 4) = 41.
		int v3 = (63 - (lineHeights[0] + (lineHeights[0] / 2) + ((lineHeights[0]) / 3)));

		int advancing = 0,  endLimit = 0;
		// advancing is where the round starts in flagBytes: 0, 16, 24 and 28 for modes 0 to 3, and
		// 32 for mode 4 after the extra 2. Mode 3 shows 4 rows and mode 4 shows 3, so the slots
		// total 16 + 8 + 4 + 4 + 3 = 35, the length saved for flagBytes and mapMarks.
		for (int t = 0; t < layoutMode; t++) {
			advancing += 16 >> t;
		}
		endLimit = 16 >> layoutMode;
		if (layoutMode == 3) {
			baseIndex += 1;
			endLimit = 4;
		}
		if (layoutMode == 4) {
			advancing += 2;
			endLimit = 3;
		}

		// fontKeyF has two non-'x' runs, one for each drawn column.
		setColumnOffsets(fonts[0], fontKeyF);
		for (int t = 0; t < endLimit; t++) {
			g.setClip(0, 12, 128, 124);
			startPos = v3 + ((lineHeights[2] >> 1) + 1) * t + 4
					* baseIndex;
			// Rows outside the visible area are skipped
			if (startPos < 0
					|| (startPos + ((lineHeights[2] >> 1) + 1)) > (128 - (lineHeights[0]))) {
				continue;
			}

			g.setColor(0);

			if (layoutMode < 3) {
				if ((t + (counter << 1)) < (16 >> layoutMode)
						|| ((layoutMode == 3) && (t + (counter << 1)) < ((16 >> layoutMode) + 2))) {
					g.fillRect(0, v3 + ((lineHeights[2] >> 1) + 1) * t + 4
							* baseIndex - 1, 128, (lineHeights[2] >> 1) + 1
							+ 2);
				}
				if (((t & 1) == 0)) {
					g.setColor(0x112233);
				} else {
					g.setColor(0x223344);
				}
				if (((t + (counter << 1)) < (16 >> layoutMode))
						|| ((layoutMode == 3) && (t + (counter << 1)) < ((16 >> layoutMode) + 2))) {
					g.fillRect(0, v3 + ((lineHeights[2] >> 1) + 1) * t + 4
							* baseIndex, 128, (lineHeights[2] >> 1) + 1);
				}
			} else {
				if (layoutMode != 4) {

					if (((t + (counter << 1)) < (16 >> layoutMode))
							|| ((layoutMode == 3) && (t + (counter << 1)) < ((16 >> layoutMode) + 2))) {
						g.fillRect(0, v3 + ((lineHeights[2] >> 1) + 1) * t
								+ (3 << 2) *  baseIndex - 1, 128,
								(lineHeights[2] >> 1) + 1 + 2);
					}
					if (((t & 1) == 0)) {
						g.setColor(0x112233);
					} else {
						g.setColor(0x223344);
					}
					if (((t + (counter << 1)) < (16 >> layoutMode))
							|| ((layoutMode == 3) && (t + (counter << 1)) < ((16 >> layoutMode) + 2))) {
						g.fillRect(0, v3 + ((lineHeights[2] >> 1) + 1) * t
								+ (3 << 2) * baseIndex, 128,
								(lineHeights[2] >> 1) + 1);
					}
					if ((t & 1) == 0) {
						g.setColor(0);
						g.fillRoundRect(-10, v3
								+ ((lineHeights[2] >> 1) + 1) * t + (3 << 2)
								* baseIndex - ((lineHeights[2] >> 1) + 1),
								72 + 2, (lineHeights[2] >> 1) + 1, 5, 5);
					}
				} else {

					// This shift applies only to mode 4 drawing and must be undone at the end of
					// this branch.
					g.translate(0, (lineHeights[0] >> 2));
					g.setColor(0);
					g.fillRoundRect(
							0 - 10,
							42 + ((lineHeights[0] + 4) + 1) * ((t << 1))
									- ((lineHeights[0] + 4) + 1),
							100 + 100 + 0 + 2, (lineHeights[2] >> 1) + 1
									+ 2, 5, 5);
					g.fillRect(
							0,
							42 + ((lineHeights[0] + 4) + 1)
									* ((t << 1)),
							128,
							(lineHeights[2] >> 1) + 1 + 2);
					if ((t) == 0) {
						g.setColor(0x223344);
					} else {
						g.setColor(0x112233);
					}
					g.fillRect(
							0,
							42 + ((lineHeights[0] + 4) + 1) * ((t << 1))
									+ 1,
							128,
							(lineHeights[2] >> 1) + 1);
					g.translate(0, -(lineHeights[0] >> 2));
				}
			}

			if (flagBytes[(advancing + t + (counter << 1))] == curIndex) {
				colorState = 1;
			} else {
				colorState = 2;
			}
			int v18 = 0;
			for (int j = 0; j < (2 - 0)
					&& layoutOffset + subOffset + columnOffsets[j] <= 128; j++) {
				byte[] v12;
				if (j == (0)) {
					// -1 marks an empty slot, which is shown as " --- ".
					if (flagBytes[(advancing + t + (counter << 1))] != (-1)) {
						v12 = toBytes((menuItems[pageIndex][flagBytes[(advancing + t + (counter << 1))]]));
					} else {
						v12 = toBytes(new String(" --- "));
					}
				} else {
					if (mapMarks[advancing + t + (counter << 1)] != (-1)) {
						v12 = toBytes(new String(""
								+ (mapMarks[(advancing + t + (counter << 1))])));
					} else {
						// In mode 4 an empty score is left blank instead of showing " --- ".
						if (layoutMode != 4) {
							v12 = toBytes(new String(" --- "));
						} else {
							v12 = toBytes(new String(" "));
						}
					}
				}

				if (layoutMode < 3) {
					if (((t + (counter << 1)) < (16 >> layoutMode))
							|| ((layoutMode == 3) && (t + (counter << 1)) < ((16 >> layoutMode) + 2))) {
						if (j == (0)) {
							drawText(g, v12,0,v12.length, layoutOffset + subOffset
									+ columnOffsets[j], v3
									+ ((lineHeights[2] >> 1) + 1) * t + 4
									* baseIndex - 3 + v18, Graphics.TOP | Graphics.LEFT);
						} else {
							drawText(g, v12,0,v12.length, 123,
									v3 + ((lineHeights[2] >> 1) + 1) * t + 4
											* baseIndex - 3 + v18,
									Graphics.TOP | Graphics.RIGHT);
						}
					}
				} else {
					if (layoutMode != 4) {
						if (((t + (counter << 1)) < (16 >> layoutMode))
								|| ((layoutMode == 3) && (t + (counter << 1)) < ((16 >> layoutMode) + 2))) {
							if (j == (0)) {
								drawText(g, v12,0,v12.length, layoutOffset + subOffset
										+ columnOffsets[j], v3
										+ ((lineHeights[2] >> 1) + 1) * t
										+ (3 << 2) * baseIndex - 3 + v18,
										Graphics.TOP | Graphics.LEFT);
							} else {
								drawText(g, v12,0,v12.length, 123,
										v3 + ((lineHeights[2] >> 1) + 1) * t
												+ (3 << 2) * baseIndex - 3 + v18,
										Graphics.TOP | Graphics.RIGHT);
							}
						}
					} else {
						drawText(g, v12,0,v12.length, (6 - 1), 42 + ((lineHeights[0] + 4 + 1) * ((t << 1))),
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}// for j

			if (layoutMode == (3)) {

				colorState = 2;

				if (t == (0)) {
					drawStoredText(g, getSubEntryOffset(20,
							6), (6 - 1), v3 + (((lineHeights[2] >> 1) + 1))
							* t + (3 << 2) * baseIndex - 3 + v18
							- ((lineHeights[2] >> 1) + 1),
							Graphics.TOP | Graphics.LEFT);
				} else if (t == (2)) {
					drawStoredText(g, getSubEntryOffset(20,
							7), (6 - 1), v3 + ((lineHeights[2] >> 1) + 1) * t
							+ (3 << 2) * baseIndex - 3 + v18
							- ((lineHeights[2] >> 1) + 1),
							Graphics.TOP | Graphics.LEFT);
				}
			}
			else if (layoutMode == (4)) {
				colorState = 0;
				drawStoredText(g, getSubEntryOffset(4,
						t), 6 - 1, 42 + ((lineHeights[0] + 4 + 1))
						* ((t << 1)) - ((lineHeights[0] + 4 + 1)),
						Graphics.TOP | Graphics.LEFT);
			}
			// baseIndex adds a gap after each pair of rows: 4 pixels in modes 0 to 2 and 12 pixels
			// in mode 3.
			if (((t & 1) != 0) || (layoutMode == (4))) {
				baseIndex++;
			}
		}// for t

		// Title bar
		colorState = 0;
		g.setClip(0, 0, 128, 128);
		g.drawImage(icons[0], 126, 2, Graphics.RIGHT | Graphics.TOP);
		g.setColor(0);
		g.fillRoundRect(-10, 4,
				(109) + 0, 11 + 1, 5, 5);

		colorState = 1;
		if (layoutMode != (4)) {
			drawIndexedText(g, 59, (6 - 1), 4, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 128, 128);
			int v24 = measureStored(fonts[0], getSubEntryOffset(
					20, layoutMode)) + fonts[0].stringWidth("xx");
			g.setColor(0);
			g.fillRoundRect(-10, 20,
					v24 + 4 + 10, 11 + 1, 5, 5);
			drawStoredText(g, getSubEntryOffset(20, layoutMode),
					6 - 1, 20, Graphics.TOP | Graphics.LEFT);

			// Column headers
			colorState = 0;
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.fillRect(0, 34, 128, 10 + 4);
			g.setColor(0x1122);
			g.fillRect(0, 35, 128, 10 + 2);
			drawStoredText(g, getSubEntryOffset(5, 0),
					layoutOffset + subOffset + columnOffsets[0], 33,
					Graphics.TOP | Graphics.LEFT);
			drawStoredText(g, getSubEntryOffset(5, 1), 123,
					33, Graphics.TOP | Graphics.RIGHT);
		} else {

			drawStoredText(g, getSubEntryOffset(20,
					layoutMode), 6 - 1, 4,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	// Column positions are the text widths up to the first character of each non-'x' run
	private static void setColumnOffsets(Font font, String text) {
		// For example, "x0xx0" gives two offsets: the widths of the first 1 and the first 4
		// characters. columnOffsets needs one slot for each run.
		int columnCount = 0;
		boolean inGap = false;
		for (int pos = 0; pos < text.length(); pos++) {
			// A run of several non-'x' characters counts as a single column.
			if (text.charAt(pos) != 'x') {
				if (!inGap) {
					columnOffsets[columnCount++] = measureText(
							text.getBytes(), 0, pos);
					inGap = true;
				}
			} else {
				inGap = false;
			}
		}
	}

	/**
	 * Reads the single record written by saveRecordStore, so the field order and widths here must
	 * match it byte for byte. The fields fill 1107 of the 1524 bytes. Returns 1 whenever the store
	 * could be opened, even if reading stopped partway on an exception, and 0 when it could not be
	 * opened.
	 */
	private static int loadRecordStore() {
		RecordStore rs = null;
		try {
			byte[] buffer = new byte[1524];
			rs = RecordStore.openRecordStore("FIFAWC06Str", false);
			int pos = 0, id = rs.enumerateRecords(null, null, false)
					.nextRecordId();
			rs.getRecord(id, buffer, 0);

			difficulty = (buffer[pos++] & 0xff);
			level = (buffer[pos++] & 0xff);
			// Coins follow the level: 0 gives 0, 1 gives 10, any other value 20.
			coinCount = (level == 0 ? 0 : level == 1 ? 10 : 20);
			activePage = buffer[pos++] & 0xff;
			keyState = (byte) (buffer[pos++] & 0xff);
			savedCursorA = (byte) (buffer[pos++] & 0xff);
			cursor = buffer[pos++] & 0xff;
			// Only the counts entry at the saved cursor is kept in the record.
			counts[cursor] = (byte) (buffer[pos++] & 0xff);
			groupCount = readInt(buffer, pos);
			pos += 4;
			knockoutCount = readInt(buffer, pos);
			pos += 4;
			cellCount = readInt(buffer, pos);
			pos += 4;
			cardCount = readInt(buffer, pos);
			pos += 4;

			for (int t = 0; t < 3; t++) {
				System.arraycopy(buffer, pos, groupMatches[t], 0, 32);
				pos += 32;
			}
			for (int t = 0; t < 32; t++) {
				for (int i = 0; i < 6; i++) {
					// Each value was written as a 4-byte int. Masking to 16 bits and casting back
					// to short restores negative values too, so -3 saved as 0xFFFFFFFD reads back
					// as -3.
					pairCounts[t][i] = (short) (readInt(buffer, pos) & 65535);
					pos += 4;
				}
			}
			cursorX = (byte) (buffer[pos++] & 0xff);
			pageIndex2 = (byte) (buffer[pos++] & 0xff);
			savedCursorB = readInt(buffer, pos);
			pos += 4;
			System.arraycopy(buffer, pos, flagBytes, 0, 35);
			pos += 35;
			System.arraycopy(buffer, pos, mapMarks, 0, 35);
			pos += 35;
			System.arraycopy(buffer, pos, GameScreen.buffer, 0, 16);
			pos += 16;
			// 96 bytes: 32 entries for each of the 3 groups, matching the value + (group << 5)
			// indexing in drawGroupStage.
			System.arraycopy(buffer, pos, cellValues, 0, (64 - 32) * 3);
			pos += (64 - 32) * 3;
			System.arraycopy(buffer, pos, extraData, 0, 16);
			pos += 16;
			System.arraycopy(buffer, pos, backupData, 0, 16);
			pos += 16;
			sortByCount();
		} catch (Exception e) {
		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception closeE) {

			}
			return 1;
		}
		return 0;
	}

	/**
	 * Deleting the store first leaves exactly one record, which loadRecordStore takes as the first
	 * enumerated record. Exceptions are swallowed at every step. If filling the buffer throws, the
	 * remaining bytes stay zero and all 1524 bytes are still added.
	 */
	public static void saveRecordStore() {
		RecordStore rs = null;

		System.gc();
		
		byte[] buffer = new byte[1524];
		try {
			RecordStore.deleteRecordStore("FIFAWC06Str");
		} catch (Exception e) {

		}

		try {
			int pos = 0;

			buffer[pos++] = (byte) difficulty;
			buffer[pos++] = (byte) level;
			buffer[pos++] = (byte) activePage;
			buffer[pos++] = keyState;
			buffer[pos++] = savedCursorA;
			buffer[pos++] = (byte) cursor;
			buffer[pos++] = counts[cursor];

			writeInt(buffer, pos, groupCount);
			pos += 4;
			writeInt(buffer, pos, knockoutCount);
			pos += 4;
			writeInt(buffer, pos, cellCount);
			pos += 4;
			writeInt(buffer, pos, cardCount);
			pos += 4;

			for (int t = 0; t < 3; t++) {
				System.arraycopy(groupMatches[t], 0, buffer, pos, 32);
				pos += 32;
			}
			for (int t = 0; t < 32; t++) {
				for (int i = 0; i < 6; i++) {
					// The short widens to a 4-byte int here, which is why loadRecordStore masks it
					// back to 16 bits.
					writeInt(buffer, pos, pairCounts[t][i]);
					pos += 4;
				}
			}

			buffer[pos++] = cursorX;
			buffer[pos++] = pageIndex2;
			writeInt(buffer, pos, savedCursorB);
			pos += 4;

			System.arraycopy(flagBytes, 0, buffer, pos, 35);
			pos += 35;
			System.arraycopy(mapMarks, 0, buffer, pos, 35);
			pos += 35;
			System.arraycopy(GameScreen.buffer, 0, buffer, pos, 16);
			pos += 16;
			System.arraycopy(cellValues, 0, buffer, pos, (64 - 32)
					* 3);
			pos += (64 - 32) * 3;
			System.arraycopy(extraData, 0, buffer, pos, 16);
			pos += 16;
			System.arraycopy(backupData, 0, buffer, pos, 16);
			pos += 16;

		} catch (Exception e1) {

		}
		try {

			rs = RecordStore.openRecordStore("FIFAWC06Str", true);
			rs.addRecord(buffer, 0, 1524);

		} catch (Exception e) {

		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Only index 0 loads data; any other index returns null.
	 */
	public static byte[] loadResourceData(int index) {
		byte[] pData = null;

		System.gc();

		if (index == 0)
			pData = GameCore.loadResource("/" + "international_sl", 13436);

		return pData;
	}

}
