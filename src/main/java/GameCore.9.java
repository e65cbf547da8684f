import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameCore extends FullCanvas implements Runnable {
    public static MIDlet midlet;
    private static boolean ready;

    private static Thread gameThread;
    public static SoundManager logic;
    private static int mode;
    private static int forFlag;
    public static GameScreen screen;
    public static int mode2;
    public static int lives;
    private static int counter;
    private static int side;
    private static int direction;
    public static boolean muted;
    public static int combo;
    public static byte hintIndex;
    private static Image animFrames;
    private static Image animImage;
    private static int[][] boardA;
    private static Image imgBike;
    private static Image bubbleImage;
    private static Image ballImage;
    private static Image ballImage2;
    private static byte[] ballData;
    private static byte[] bubbleData;
    private static int turn;
    private static boolean bonusActive;
    private static int[] scanLines;
    public static byte[] ballPos;
    private static byte animFrame;
    public static Image cursorImage;
    public static byte blinkCounter;
    private static short[] commandBuf;
    private static int commandPos;
    private static int shotCount;
    private static int newTrackPos;
    private static byte flagA;
    public static int level;
    public static int timeScale;
    private static int elapsedBase;
    private static int elapsedOffset;
    private static int lapNumber;
    private static int defaultDelay;
    public static int meterValue;
    private static int[] ballSize = {10, 10};
    private static boolean blocked;
    public static int[] indexTable = {13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3};
    public static int[][] cars;
    public static int[][][] cardTables;
    private static Image barImage;
    private static Image iconImage;
    private static byte[] hudData;
    private static Image imgGrass;
    public static int loadProgress;
    private static Image boardImage;
    private static Image hudImage;
    public static boolean busy = false;
    private static byte[] keyCodeMap;
    public static int flags;
    private static int idleTicks;
    public static boolean cdFlag;
    public static boolean active = false;
    private static boolean doneFlag;
    private static int[] byteSteps = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    boolean awaitingKey;
    public static boolean painting;

    private static void drawHeaderBar(Graphics g) {
        int gap = 0;
        for (int i = 0; i < 3; i++) {
            // hudData holds 4 bytes per frame, with width first and height second. Frame f's width
            // is hudData[f * 4].
            drawSprite(g, hudImage, hudData, 4, gap, 0, true);
            gap += hudData[16];
        }

        drawSprite(g, hudImage, hudData, 5, gap, 0, true);
        gap += hudData[20];

        for (int i = 0; i < 14; i++) {
            drawSprite(g, hudImage, hudData, 6, gap, 0, true);
            gap += hudData[24];
        }
    }

    private static void drawTopBar(Graphics g) {
        int dx = 0;
        for (int i = 0; i < 18; i++) {
            drawSprite(g, hudImage, hudData, 1, dx, 0, true);
            dx += hudData[4];
        }
    }

    private static void drawStatusBar(Graphics g, int offsetX, int offsetY) {
        int gap = 0;
        drawSprite(g, hudImage, hudData, 3, offsetX + gap, offsetY, true);
        gap += hudData[16];
        g.setClip(0, 0, 128, 128);
        // Anchor 20 is TOP | LEFT.
        g.drawImage(imgGrass, offsetX + gap, offsetY, 20);
        gap += hudData[16] * 18;
        drawSprite(g, hudImage, hudData, 7, offsetX + gap, offsetY, true);
        gap += hudData[16];
        if (mode2 != 9 && !bonusActive) {
            // calc time
            int tm;
            if (direction == 0) {
                tm = elapsedBase + lapNumber * 45;
            } else {
                tm = elapsedBase + lapNumber * 15;
            }

            // Turns tm into two ASCII digits, since 0x30 is '0'. A tm of 37 gives '3','7'. Only
            // values 0 to 99 print correctly.
            ballPos[0] = (byte) (tm / 10 + 0x30);
            ballPos[1] = (byte) (tm % 10 + 0x30);
            // Anchor 17 is TOP | HCENTER.
            screen.drawText(g, ballPos, 0, 2, offsetX + hudData[16], offsetY - 2, 20);

            drawScores(g, hudData[16] + offsetX + hudData[16] * 4, offsetY);
            defaultDelay--;

            g.setClip(0, 0, 128, 128);
            offsetX = 0;
            int dy = 2;
            drawSprite(g, hudImage, hudData, 0, offsetX + dy, 128 - (hudData[1] + 2), true);
            dy += hudData[0];
            g.setClip(0, 0, 128, 128);
            g.drawImage(boardImage, offsetX + dy, 128 - (hudData[1] + 2), 20);
            dy += (hudData[4] * 18);
            drawSprite(g, hudImage, hudData, 2, offsetX + dy, 128 - (hudData[1] + 2), true);
            gap = dy + hudData[8];
        }
        if (!blocked && mode != 16) {
            if (bonusActive) {
                // 1 - (turn & 1) picks the table of the side whose turn it is not.
                screen.drawTextEntry(g, cardTables[1 - (turn & 1)][ballSize[1 - (turn & 1)]][33], 2 + offsetX + (gap >> 1), 128 - (hudData[1] + 2), 17);
            } else {
                screen.drawTextEntry(g, boardA[0][33], 2 + offsetX + (gap >> 1), 128 - (hudData[1] + 2), 17);
            }
        }
    }

    private static void drawMessageBox(Graphics g, int offsetX, int offsetY) {
        // Once forFlag is positive, each call raises the box one more pixel.
        int dy = ++forFlag > 0 ? offsetY - forFlag : offsetY;

        g.setClip(0, 0, 128, 128);
        g.setColor(0xfcfcfc);
        g.fillRoundRect(offsetX, dy, 70, 30, 5, 5);
        g.setColor(0x1c4404);
        g.fillRoundRect(offsetX + 2, dy + 2, 66, 26, 5, 5);

        dy += 5 - (screen.dataTable[377] >> 1);
        drawScores(g, offsetX, dy);

        int dx = 0;
        dy = 2;
        g.setClip(0, 0, 128, 128);
        drawSprite(g, hudImage, hudData, 0, dx + dy, 128 - (hudData[1] + 2), true);
        dy += hudData[0];

        g.setClip(0, 0, 128, 128);
        g.drawImage(boardImage, dx + dy, 128 - (hudData[1] + 2), 20);
        dy += (hudData[4] * 18);
        drawSprite(g, hudImage, hudData, 2, dx + dy, 128 - (hudData[1] + 2), true);

        dy += hudData[8];
        screen.drawTextEntry(g, cardTables[1 - (turn & 1)][ballSize[1 - (turn & 1)]][33], 2 + dx + (dy >> 1), 128 - (hudData[1] + 2), 17);
    }

    public static void drawBottomBar(Graphics g) {
        int dx = 0;
        for (int i = 0; i < 7; i++) {
            drawSprite(g, hudImage, hudData, 9, dx, 0, true);
            dx += hudData[36];
        }

    }

    public static void drawProgressBar(Graphics g, int offsetX, int offsetY) {
        int dx, progress;

        dx = 0;
        progress = 0;
        g.setClip(93, 118, 32, 8);
        dx -= hudData[40];
        drawSprite(g, hudImage, hudData, 10, offsetX + dx, offsetY - (hudData[41] >> 1), true);
        dx -= hudData[36] * 7;
        g.setClip(0, 0, 128, 128);
        g.drawImage(iconImage, offsetX + dx, offsetY - (hudData[37] >> 1), 20);
        dx -= hudData[32];
        drawSprite(g, hudImage, hudData, 8, offsetX + dx, offsetY - (hudData[33] >> 1), true);
        // progress bar
        if (meterValue > 7) {
            // This is 16.16 fixed point. With a bar 65 wide and meterValue 35, the fraction is
            // 32768 and the fill is 60*32768>>16 = 30 pixels. The product stays in int range only
            // while the bar width minus 5 is below 32768 and the value is at most 70.
            progress = (barImage.getWidth() - 5) * ((meterValue << 16) / 70) >> 16;
        } else if (level > 7) {
            progress = (barImage.getWidth() - 5) * ((level << 16) / 70) >> 16;
        }

        dx += 3;
        // The clip reveals only the first progress pixels of the bar image.
        g.setClip(offsetX + dx, 0, progress, 128);
        g.drawImage(barImage, offsetX + dx, offsetY, (Graphics.LEFT | Graphics.VCENTER));
        // progress indicator
        int dy = ((barImage.getWidth() - 5) * 32768 >> 16);
        drawSprite(g, hudImage, hudData, 11, offsetX + dx + dy, offsetY - (hudData[33] >> 1), true);
    }

    public static void drawIcon(Graphics g, int anim, int offsetX, int offsetY) {
        int icon;
        if (lapNumber == 0) {
            icon = 0;
        } else {
            // Icons 2 and 3 are used only in mode 5 when both cars share the same value at index
            // 8.
            if (GameScreen.mode == 5 && cars[0][8] == cars[1][8]) {
                icon = direction == 0 ? 2 : 3;
            } else {
                icon = 1;
            }
        }
        screen.drawText(g, screen.frameTable[icon], 1, screen.frameTable[icon][0] & 255, 64, 64, 17);
    }

    // Entries are 4 shorts each in a ring buffer; -32768 marks the start of a frame.
    private static void findTrackStart() {
        // Walks backwards through the ring of 8000 shorts (2000 entries of 4) from the last
        // written entry to the newest -32768 frame marker. That position goes into shotCount as
        // the point where replay stops. The walk then continues back over at most 120 older
        // markers, or until it wraps round to shotCount. Replay starts at the oldest of these. The
        // first loop only ends if the buffer holds at least one marker.
        int pp, cur, cnt;
        pp = commandPos - 4;
        if (pp < 0) {
            // Wraps to the last entry, so a commandPos of 0 gives 7996.
            pp += 8000;
        }

        while (commandBuf[pp + 0] != -32768) {
            pp -= 4;
            if (pp < 0) {
                pp += 8000;
            }
        }
        shotCount = pp;

        pp -= 4;
        if (pp < 0) {
            pp += 8000;
        }

        cnt = 0;
        cur = 0;

        while (cur < 120 && pp != shotCount) {
            if (commandBuf[pp + 0] == -32768) {
                newTrackPos = pp;
                cur++;
            }
            cnt += 4;
            pp -= 4;
            if (pp < 0) {
                pp += 8000;
            }
        }

        commandPos = newTrackPos;
        // flagA 2 keeps paint() calling drawTrack on later frames without searching again.
        flagA = 2;
        flags = 0;
    }

    private static void drawTrack(Graphics g) {
        int pos, type, value;
        int x, y;
        int dpos;
        int endPos;

        // commandPos must sit on a frame marker; its x and y fields position the map for this
        // frame.
        pos = commandPos;

        if (commandBuf[pos + 0] != -32768) {
        }
        x = commandBuf[pos + 1];
        y = commandBuf[pos + 2];

        pos = (pos + 4) % 8000;
        drawMap(x, y, g);
        // First pass draws every shadow, so the sprites drawn in the second pass always sit on top
        // of all shadows.
        while (commandBuf[pos + 0] != -32768) {
            // The high byte of the first short is the entry type and the low byte is an offset.
            // The low byte of the fourth short is the sprite frame.
            type = commandBuf[pos + 0] >> 8 & 0xff;
            value = commandBuf[pos + 0] & 0xff;
            x = commandBuf[pos + 1];
            y = commandBuf[pos + 2];
            dpos = commandBuf[pos + 3] & 0xff;

            g.setClip(0, 0, 128, 128);
            if (type < 22) {
                dpos = y + value;
                g.setColor(0x559900);
                g.fillArc(x - 5, dpos - 1, 12, 3, 0, 360);
            } else if (type == 22) {
                g.setColor(0x559900);
                g.fillRect(x, y + value, 5, 2);
            }
            pos = (pos + 4) % 8000;
        }

        pos = (commandPos + 4) % 8000;
        endPos = pos;

        while (commandBuf[pos + 0] != -32768) {
            type = commandBuf[pos + 0] >> 8 & 0xff;

            x = commandBuf[pos + 1];
            y = commandBuf[pos + 2];
            dpos = commandBuf[pos + 3] & 0xff;

            if (type < 22) {
                if ((type & 1) == 0) {
                    drawSprite(g, ballImage2, ballData, dpos, x, y, false);
                } else {
                    drawSprite(g, imgBike, ballData, dpos, x, y, false);
                }
            } else if (type == 22) {
                g.setClip(x, y, 5, 5);
                g.drawImage(ballImage, x, y, 20);
            } else if (type >= 23 && type <= 27) {
                drawBubble(g, x, y, dpos);
            } else if (type >= 35 && type <= 38) {

                g.setClip(x - 4, y - 18, 9, 18);

                // The strip has 9-pixel frames that advance every second draw and cycle through 4.
                // With animFrame at 6, (6>>1)&3 is 3, so the image shifts left by 27.
                g.drawImage(animImage,
                            x - 4 - (((animFrame++) >> 1 & 3) * 9),
                            y - 18,
                            20);
            }

            pos = (pos + 4) % 8000;
            endPos = pos;
        }

        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 9);
        g.fillRect(0, 119, 128, 9);
        drawCursor(g);

        // endPos is now the next frame marker, so the following call draws the next recorded
        // frame.
        commandPos = endPos;

        // Replay ends on reaching the newest frame, or on any key that sets a bit in 0x30.
        if (commandPos == shotCount || (flags & 0x30) != 0) {
            flagA = 0;
            commandPos = shotCount;
            flags = 0;
        }
    }

    public static void drawCursor(Graphics g) {
        // Uses the low 4 bits, so the cursor shows for 8 of every 16 calls.
        if ((blinkCounter++ & 0x0F) > 7) {
            g.drawImage(cursorImage, 2, 15, 20);
        }
    }

    private static void drawBubble(Graphics g, int x, int y, int anim) {
        // Cases 1 to 3 recurse only into case 0, so the recursion is one level deep.
        switch (anim) {
            case 0: {
                drawSprite(g, bubbleImage, bubbleData, 2, x, y, true);
                drawSprite(g, bubbleImage, bubbleData, 1, x - 1, y + 4 + 0, true);
                drawSprite(g, bubbleImage, bubbleData, 1, x + bubbleData[8] - 1, y, true);
                break;
            }
            case 1: {
                for (int i = 0; i < 4; i++) {
                    drawSprite(g, bubbleImage, bubbleData, 0, x + i * bubbleData[0], y + i * 4 + 4 + 2, true);
                    drawSprite(g, bubbleImage, bubbleData, 3, x + i * 16, y + i * 4, true);
                }
                drawBubble(g, x + 64, y + 16 + 1, 0);
                break;
            }
            case 2: {
                drawBubble(g, x, y, 0);
                y -= 5;
                x += bubbleData[0];
                for (int i = 0; i < 4; i++) {
                    drawSprite(g, bubbleImage, bubbleData, 0, x + i * bubbleData[0], y + i * 4 + 4 + 2, true);
                }
                break;
            }
            case 3: {
                for (int i = 0; i < 4; i++) {
                    drawSprite(g, bubbleImage, bubbleData, 3, x + i * 16, y + i * 4, true);
                }
                drawBubble(g, x + 64 + 1, y + 16 + 3, 0);
                break;
            }
        }
    }

    public static void drawRank(Graphics g, int rank, int player) {
        int i;
        // Remap for array index.
        switch (rank) {
            case 64:
                rank = 5;
                break;
            case 128:
                rank = 6;
                break;
            case 256:
                rank = 7;
                break;
            case 512:
                rank = 8;
                break;
            case 16384:
                rank = 0;
                break;
            case 32768:
                rank = 1;
                break;
            case 65536:
                rank = 2;
                break;
            case 131072:
                rank = 3;
                break;
            case 262144:
                rank = 4;
                break;
        }

        int dy = 64 - (screen.dataTable[377] + 2);

        // Ranks 7 and 8 get a 22-pixel-wide highlight box, yellow for 7 and red for 8.
        if (rank > 6) {
            int width = (30 * 3) >> 2;
            int sc = 0xff0000;
            if (rank == 7) {
                sc = 0xffff00;
            }

            g.setColor(sc);
            g.setClip(0, 0, 128, 128);
            g.fillRoundRect((128 - width) >> 1, dy - 30 - 2, width, 30, 4, 4);
        }

        if (rank >= 5) {
            // Finds the zero terminator of this player's paletteTable entry. The text is drawn one
            // line above the rank.
            for (i = 0; screen.paletteTable[player][i] != 0; i++) {
            }
            screen.drawText(g, screen.paletteTable[player], 0, i, 64, dy + (screen.dataTable[377] + 2), 17);
        } else {
            // Ranks below 5 have no name line, so the rank text moves down into that slot.
            dy += (screen.dataTable[377] + 2);
        }

        screen.drawText(g, screen.tileTable[rank], 1, screen.tileTable[rank][0] & 255, 64, dy, 17);
    }

    private static void initCards(int[][] card, int[] rLine) {
        int j = rLine[0], k;
        int dst;

        for (k = 0; k < 11; k++) {
            if (k != 0) {
                // Positions are 16.16 fixed point. (2 << 16) * 12 is 24.0.
                scanLines[0] = (2 << 16) *12;

                scanLines[1] = (8 << 16) * 10;
                dst = 5;
                applyAction(card[k], rLine, scanLines[0], scanLines[1], dst);
            } else {
                // Only the first card's x depends on whether rLine[0] equals side.
                if (j == side) {
                    scanLines[0] = (2 << 16) * 8;
                } else {
                    scanLines[0] = (6 << 16) * 8;
                }

                scanLines[1] = ((int) 158 << 16);

                setPosition(card[k], scanLines[0], scanLines[1]);

                applyAction(card[k], rLine, scanLines[0], scanLines[1], 4);

                card[k][24] = -1;
                card[k][18] = 0;
            }
        }
    }

    public void hideNotify() {
        // Makes paint() show a prompt and showNotify() do nothing until a key is pressed.
        awaitingKey = true;
        cdFlag = true;
        painting = false;
        busy = true;

        if ((screen != null) && (logic != null)) {
            this.logic.lock();
        }
    }

    public void showNotify() {
        if (awaitingKey) {
            return;
        }
        cdFlag = true;
        painting = false;

        if (this.mode2 == 5) {
            // Moves the time origin so the pause is not counted. With elapsedBase 12 and timeScale
            // 1000, the origin becomes now minus 12000.
            elapsedOffset = (int) System.currentTimeMillis() - elapsedBase * timeScale;
        }

        startThread();
        flags = 0;
        busy = true;

        if (GameCore.screen != null) {
            // Forces the screen to repaint over several frames after being shown.
            GameCore.screen.dirtyCount = 10;
        }
        // On the next tick run() requeues the current music once, instead of processing the queue.
        muted = true;
    }

    public void keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
        // Any release clears all input flags.
        flags = 0;
    }

    public void keyPressed(int keyCode) {
        if (awaitingKey) {
            // The first key after a hide only dismisses the prompt and is not passed on as game
            // input.
            awaitingKey = false;
            showNotify();
        } else {
            // Keys 1, 3, 7, 9, * and # are ignored except in modes 5 and 9.
            if ((keyCode != Canvas.KEY_NUM1
                    && keyCode != Canvas.KEY_NUM3
                    && keyCode != Canvas.KEY_NUM7
                    && keyCode != Canvas.KEY_NUM9
                    && keyCode != Canvas.KEY_POUND
                    && keyCode != Canvas.KEY_STAR)
                    || mode2 == 5 || mode2 == 9) {
                // Only the low byte indexes the map, so negative key codes also land in 0..255.
                flags = keyCodeMap[keyCode & 255] & 0xff;
            }
        }
    }

    public void run() {
        int end, delta;
        try {
            for (;;) {
                // stopThread() ends the loop by clearing gameThread.
                if (gameThread == null) {
                    break;
                }
                try {
                    Thread.sleep(30);
                    Thread.yield();
                } catch (Exception e) {
                }

                if (muted) {
                    if ((mode2 == 2 || mode2 == 3 || mode2 == 1) && logic.isSoundEnabled() && logic.hasMusic()) {
                        logic.requeueCurrent();
                    }
                    muted = false;
                } else {
                    try {
                        logic.processQueue();
                    } catch (Exception e) {
                    }
                }

                // Leaving modes 5 or 9 happens here, when busy is set or the canvas is hidden.
                if ((mode2 == 5 || mode2 == 9)
                        && (busy || !this.isShown())) {
                    busy = false;
                    lives = 3;
                    combo = 5;
                    setMode(1);
                }

                end = (int) System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                // Pads each render to at least 50 ms after the fixed 30 ms sleep. A slow render
                // only clamps the pad to zero.
                delta = 50 - ((int) System.currentTimeMillis() - end);
                if (delta < 0) {
                    delta = 0;
                }

                if (delta > 0) {
                    try {
                        Thread.sleep(delta);
                    } catch (Exception e) {
                    }
                }

                // Mode 10 stops the thread and exits the MIDlet.
                if (mode2 == 10) {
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
        // painting keeps a paint call from starting again while one is still running.
        if (!painting) {
            painting = true;
            if (ready && !snapshotOnly) {
                switch (this.mode2) {
                    case 3:
                    case 6:
                    case 2: {
                        this.screen.renderFrame(g, flags);
                        flags = 0;
                        break;
                    }
                    case 5:
                    case 9:  {
                        if (animFrames != null) {
                            // Flag 0x40 sets busy, and run() then leaves to mode 1.
                            if ((flags & 0x40) != 0) {
                                busy = true;
                            } else if (flagA != 0) {
                                // flagA 1 asks for a replay. findTrackStart switches it to 2 so
                                // the search runs only once.
                                if (flagA == 1) {
                                    findTrackStart();
                                }

                                drawTrack(g);
                            } else {
                                update();
                                paintFrame(g);
                            }
                        }
                        break;
                    }
                    
                    case 4: {
                        updateLoading(g);
                        break;
                    }

                    case 1: {
                        tickLoading(g);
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

    private static void drawLoadingBar(Graphics g) {
        int prog = 0;

        if (screen.frameImage != null) {
            screen.dirtyCount = 30;
            screen.paintFrame(g, 0);
        } else {
            if (idleTicks > 0) {
                return;
            }
        }

        try {
            if (screen.dataTable != null
                    && screen.fontImages != null
                    && screen.fontImages[1] != null) {

                screen.renderState = 1;
                g.setClip(0, 48, 128, 64);

                int offset = screen.getEntryOffset(indexTable[hintIndex], 0);
                // The entry length is a little-endian 16-bit value stored in front of the text.
                int length = screen.levelData[offset + 0] & 0xff
                        | (screen.levelData[offset + 1] & 0xff) << 8;

                screen.measureText(screen.fonts[0], screen.levelData, offset + 2, length);
                screen.drawWrappedText(g, new String(screen.charBuffer, 0, length), g.getClipX() + 2, g.getClipY() + 2,
                        g.getClipWidth() - 4, g.getClipHeight(),
                        true,
                        (Graphics.TOP | Graphics.HCENTER), 0x55);
                offset = screen.getEntryOffset(29, 0);
                screen.drawStoredText(g, offset, 127, 23, 24);
            }

        } catch (Exception e) {
        }
        g.setClip(0, 0, 128, 128);
        // Splits progress into 8 steps. A loadProgress of 4 gives 100*(4<<16)/8>>16 = 50.
        prog = 100 * (loadProgress << 16) / 8 >> 16;
        g.setColor(0);
        g.fillRoundRect(14 - 1, 111, 100 + 2, 12 + 2, 5, 5);
        g.setColor(0x112233);

        g.fillRoundRect(14 - 1 + 2, 111 + 2, 100 - 2, 12 - 2, 5, 5);
        g.setColor(0xc37f08);

        if (active) {
            prog = 100;
        }
        g.fillRoundRect(14 + 1, 111 + 2, prog - 2, 12 - 2, 5, 5);
    }

    private static void updateLoading(Graphics g) {
        if (loadProgress == 0) {
            active = false;
        }

        // Nothing loads until idleTicks drops below zero. Each later frame then retries through
        // setSoundEnabled until it returns true.
        idleTicks--;
        if (idleTicks < 0) {
            if (combo == 3 || combo == 6) {
                // Resources are released only before the first step.
                if (loadProgress == 0) {
                    screen.releaseResources();
                }

                if (setSoundEnabled(false, loadProgress)) {
                    if (bonusActive) {
                        lives = 9;
                    } else {
                        lives = 5;
                    }
                    // Goes to mode 9 when bonusActive is set, otherwise to mode 5.
                    setMode(lives);
                }
            } else {
                if (loadProgress == 0) {
                    screen.releaseResources();
                }

                if (setSoundEnabled(true, loadProgress)) {
                    setMode(lives);
                }
            }
        }

        drawLoadingBar(g);
    }
};
