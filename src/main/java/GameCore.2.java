import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions in the piece arrays are 16.16 fixed point: one whole unit is 65536, so 3145728 is 48
 * units. The code uses that x as the line that splits the field into two halves.
 */
class GameCore extends FullCanvas implements Runnable {
    public static GameState gameState;
    public static int randomSeed;
    public static int mode2;
    private static boolean logoLoaded;
    private static Image hudImage2;
    private static byte[] highScores;
    private static boolean bonusActive;
    private static int[] scanLines;
    private static boolean inMenu;
    private static byte[] nameBuffer = new byte[10];
    private static int[] playerState;
    private static int[][] boardA;
    public static int[][] cars;
    public static int[][][] cardTables;
    private static byte[][] columnTable;
    private static byte[][] framesB;
    private static int side;
    public static byte[] ballPos;
    private static int attackIndex;
    private static int alternateIndex;
    private static int checkpoint;
    private static boolean alert;
    private static boolean canAttackSpecial;
    private static int kingIndex;
    private static int ifFlag;
    private static int counter;
    private static int activeIdx;
    private static int activeSide;
    public static int cursorSpeed;
    public static int level;
    private static boolean captureFlag;
    private static boolean aimLeft;
    private static boolean aimRight;
    private static boolean checkFlag;
    private static int amplitude;
    private static boolean doneFlag;

    /**
     * Builds a 13-character line in ballPos: three name bytes, the scores with '-' (45) between
     * them, then three more name bytes. It draws that line in one piece, or in split parts in
     * bonus mode or mode2 9. In those two modes sides 0 and 1 are fixed; otherwise the active side
     * comes first.
     */
    private static void drawScores(Graphics g, int x, int y) {
        int v0, v1;
        if ( bonusActive || (mode2 == 9)) {
            v0 = 0;
            v1 = 1;
        }
		else {
            v0 = activeSide;
            v1 = activeSide ^ 1;
        }
        int sc0 = cars[v0][8];
        int sc1 = cars[v1][8];
        int i;
        for (i = 0; i < 13; ++i) {
            // Pads with spaces so single-digit scores and unused slots print as blanks.
            ballPos[i] = 32;
        }
        for (i = 0; i < 3; ++i) {
            ballPos[i] = gameState.animTable[v0][i + 1];
            ballPos[i + 10] = gameState.animTable[v1][i + 1];
        }
        // Example: sc0 = 12 gives '1' at 4 and '2' at 5. sc0 = 7 leaves slot 4 blank, so the units
        // digit always sits next to the dash.
        ballPos[5] = (byte)((sc0 % 10) + '0');
        if (sc0 >= 10) {
            ballPos[4] = (byte)((sc0 / 10) + '0');
        }
        ballPos[6] = 45;
        i = 7;
        // The second score starts right after the dash. In split mode a single digit moves to slot
        // 8, so it fills the right-hand cell of the two-character field drawn from slot 7.
        if (sc1 >= 10) {
            ballPos[7] = (byte)((sc1 / 10) + '0');
            ++i;
        }
		else {
            if (bonusActive || (mode2 == 9)) {
                ++i;
            }
        }
        ballPos[i] = (byte)((sc1 % 10) + '0');
        ballPos[i + 13] = 0;
        if ( !bonusActive && (mode2 != 9)) {
            y -= 2;
            gameState.drawText(g, ballPos, 0, 13, x, y, 20);
            return;
        }
        y += 3;
        gameState.drawText(g, ballPos, 0, 3, 5, y - 3, 20);
        gameState.drawText(g, ballPos, 10, 3, 5, y + gameState.dataTable[377] + 3, 20);
        gameState.drawText(g, ballPos, 4, 2, 30, y - 3, 20);
        gameState.drawText(g, ballPos, 7, 2, 30, y + gameState.dataTable[377] + 3, 20);
        int linedHeight = 15;
        linedHeight -= 4;
        y -= 3;
        int lineSpc = 2;
        // result markers, two rows of five
        for (i = 9; i >= 0; --i) {
            // The markers map -1 to frame 0, 0 to frame 1 and 1 to frame 2. Any other value is
            // used as the frame number unchanged.
            byte p = nameBuffer[9 - i];
            if (p == -1) {
                p = 0;
            }
			else {
                if (p == 1) {
                    p = 2;
                }
				else {
                    if (p == 0) {
                        p = 1;
                    }
                }
            }
            // i >> 1 picks column 0..4 and (i & 1) ^ 1 picks the row. Example: i = 9 reads
            // nameBuffer[0] into column 4, top row; i = 8 reads nameBuffer[1] into column 4,
            // bottom row. Columns step left by highScores[0] + 1.
            int px = (x + 70 + -2 + -(((i >> 1) + 1) * (highScores[0] + 1)));
            int py = (y + lineSpc + lineSpc + ((i & 1) ^ 1) * linedHeight);
            drawSprite(g, hudImage2, highScores, p, px, py, true);
        }
    }

    /**
     * Resets every piece except those whose slot 32 is 3, then gives each piece its row from
     * fillFormData. Rows are written for all 11 pieces.
     */
    private static void initPiece(int[] piece, int s, int angle) {
        piece[0] = s;
        piece[6] = angle;
        piece[4] = 0;
        piece[3] = 0;
        buildFrameSet(piece, columnTable, framesB);
        fillFormData(piece[1], ballPos);
        for (int i = 0; i < 11; ++i) {
            if (cardTables[s][i][32] != 3) {
                resetPiece(cardTables[s][i], piece, i);
            }
            cardTables[s][i][15] = ballPos[i];
        }
    }

    private static void refreshPiece(int[] piece, int s) {
        boolean defended = false;
        buildFrameSet(piece, columnTable, framesB);
        fillFormData(piece[1], ballPos);
        for (int i = 0; i < 11; ++i) {
            cardTables[s][i][15] = ballPos[i];
            if (cardTables[s][i][10] != 4) {
                defended = true;
            }
        }
        // Acts only when all 11 pieces are in state 4 and the move is 9.
        if (( !defended) && (piece[4] == 9)) {
            if (side == s) {
                int np = findPieceIndex(s, 5);
                int px = playerState[0];
                int ix;
                // Left of the centre line the piece goes 2 units before x; on the right it goes 3
                // units past it.
                if (px < 3145728) {
                    ix = px - 131072;
                }
				else {
                    ix = px + 196608;
                }
                setPosition(cardTables[s][np], ix, playerState[1]);
                applyAction(cardTables[s][np], piece, 0, 0, 26);
            }
        }
    }

    /**
     * Prefers a piece in the row next to row, whose direction depends on the half and on
     * cars[s][6]. Failing that it takes a piece in row itself, and failing both it returns 9. Only
     * pieces with slot 32 below 3 count. When several match, the highest index wins.
     */
    private static int findPieceIndex(int s, int row) {
        int ld;
        int ret;
        if (((playerState[0] < 3145728) && (cars[s][6] == 1)) || ((playerState[0] > 3145728) && (cars[s][6] == 0))) {
            ld = row + 1;
        }
		else {
            ld = row - 1;
        }
        ret = -1;
        int lw = -1;
        for (int i = 0; i < 11; ++i) {
            if (cardTables[s][i][32] < 3) {
                if (cardTables[s][i][15] == ld) {
                    lw = i;
                }
                if (cardTables[s][i][15] == row) {
                    ret = i;
                }
            }
        }
        if (lw == -1) {
            lw = ret;
        }
        if (lw == -1) {
            lw = 9;
        }
        return lw;
    }

    private static void animatePieces(int[][] cp, int[] piece, boolean updatePlayers) {
        int np = 0;
        boolean move = false;
        boolean boolBack = false;
        if (piece[4] == 12) {
            boolBack = true;
        }
        int vt = piece[0];
        // Each table entry holds 4 interleaved bytes, one per side/owner pair, so entry i lives at
        // (i << 2) + sequence.
        int sequence = (side << 1) + vt;
        byte[] cT1 = columnTable[playerState[9]];
        byte[] cT2 = framesB[playerState[10]];
        for (int i = 0; i < 11; ++i) {
            // Masking with 0xFF reads the byte as 0..255 before it is scaled to fixed point.
            scanLines[0] = ((int)cT1[(i << 2) + sequence] & 0xFF) << 16;
            scanLines[1] = ((int)cT2[(i << 2) + sequence] & 0xFF) << 16;
            // Piece 0 is never adjusted.
            if ((i != 0) && ((side != vt) || (boolBack == true))) {
                adjustTarget(scanLines, (boolBack == true) ? 1 : 0);
            }
            if (updatePlayers == true) {
                int st = cp[i][10];
                if (( (st == 15) || (st == 14) || (st == 30) || (st == 29) || (st == 35) || (st == 26) || (st == 25) || (st == 36) || (st == 31))) {
                    if ((st == 25) || (st == 14) || (st == 29) || (st == 35) || (st == 31)) {
                        setPosition(cp[i], (cp[i][0] + (cp[i][6] * cp[i][3])), (cp[i][1] + (cp[i][6] * cp[i][4])));
                        applyAction(cp[i], piece, 0, 0, cp[i][11]);
                        move = true;
                    }
                } else {
                    if (( cp[i][32] != 3) && (cp[i][32] != 2) && (cp[i][32] != 4)) {
                        setPosition(cp[i], scanLines[0], scanLines[1]);
                        applyAction(cp[i], piece, 0, 0, 4);
                        move = true;
                    }
                }
                if (cp[i][10] == 26) {
                    np = 1;
                }
            } else {
                applyAction(cp[i], piece, scanLines[0], scanLines[1], 5);
            }
        }
        if (( (np != 1) && (piece[4] == 9)) && ((side == vt) && (move))) {
            int idx = findPieceIndex(vt, 5);
            int px = playerState[0];
            int ix;
            if (px < 3145728) {
                ix = px - 131072;
            }
			else {
                ix = px + 196608;
            }
            setPosition(cp[idx], ix, playerState[1]);
            applyAction(cp[idx], piece, 0, 0, 26);
        }
    }

    private static void applyMove(int[] piece, int action, boolean changeAngle) {
        piece[4] = action;
        int vt = piece[0];
        int[][] cp = cardTables[vt];
        int ma = 0;
        for (int i = 0; i < 11; ++i) {
            if (cp[i][32] >= 3) {
                ma += 1;
            }
        }
        // piece[5] counts the pieces whose slot 32 is 3 or more.
        piece[5] = ma;
        switch (action) {
        case 0: {
            resetFlags();
            computeFormation(piece);
            for (int i = 0; i < 11; ++i) {
                if (cp[i][32] < 3) {
                    applyAction(cp[i], piece, 0, 0, 0);
                    setPosition(cp[i], piece[9 + i * 2 + 0], piece[9 + i * 2 + 1]);
                }
            }
            updateFormation(piece);
            int owner = piece[0];
            for (int i = 0; i < 11; ++i) {
                if (cp[i][32] < 3) {
                    placePiece(cp[i], piece[9 + i * 2 + 0], piece[9 + i * 2 + 1], i);
                }
            }
            layoutPlayers(piece, side, true, false);
            boardA[owner] = cp[10];
            break;
        }
        case 1:
            layoutPlayers(piece, side, true, false);
            for (int i = 0; i < 11; ++i) {
                if (cp[i][32] < 4) {
                    applyAction(cp[i], piece, 0, 0, 1);
                }
            }
            boardA[vt] = cp[10];
            break;
        case 2:
            resetFlags();
            for (int i = 0; i < 11; ++i) {
                applyAction(cp[i], piece, 0, 0, 4);
            }
            if (side == vt) {
                applyAction(cp[9], piece, 0, 0, 9);
                applyAction(cp[10], piece, 0, 0, 2);
                cp[10][27] = 9;
                cp[10][26] = 9;
                cp[9][27] = -1;
                cp[9][26] = -1;
                if (side == 0) {
                    alternateIndex = 9;
                    attackIndex = 9;
                }
            }
            boardA[vt] = cp[10];
            break;
        case 3: {
            int k = activeIdx;
            int dd = nextRandom();
            dd &= 0xFF;
            int ox;
            int oy;
            // either keep the current spot or pick a random one along the line
            if (dd > 128) {
                ox = (cp[k][0] >> 16);
                oy = (cp[k][1] >> 16);
            }
			else {
                // With dd at most 128, ox is 0..24. The left half maps this to 1..25 and the right
                // half to 95 - ox, which is 71..95. oy is 1, or 159 when the angle is 1.
                ox = ((dd * 48) >> 8);
                if (cp[k][0] < 3145728) {
                    ox += 1;
                } else {
                    ox = 95 - ox;
                }
                oy = 1;
                if (piece[6] == 1) {
                    oy = 160 - oy;
                }
            }
            ox = ox << 16;
            oy = oy << 16;
            applyAction(cp[k], piece, ox, oy, 5);
            cp[k][6] -= k;
            for (int i = 5; i < 11; ++i) {
                if (cp[i][32] < 4) {
                    applyAction(cp[i], piece, ox, oy, 5);
                    cp[i][6] -= i;
                }
            }
            break;
        }
        case 4:
            // When changeAngle is false, piece 0 keeps its current action.
            for (int i = changeAngle ? 0 : 1; i < 11; ++i) {
                applyAction(cp[i], piece, 0, 0, 4);
            }
            break;
        case 5:
            computeFormation(piece);
            for (int i = 0; i < 11; ++i) {
                applyAction(cp[i], piece, piece[9 + i * 2 + 0], piece[9 + i * 2 + 1], 24);
            }
            break;
        case 7:
            animatePieces(cp, piece, false);
            logoLoaded = true;
            if (side == vt) {
                int np = findPieceIndex(vt, 5);
                int kw = playerState[0] < 48 ? 65536 : 131072;
                amplitude = 0;
                applyAction(cp[np], piece, playerState[0] + kw, playerState[1], 14);
                boardA[vt] = cp[np];
            }
            break;
        case 8: {
            int sequence = (side << 1) + vt;
            layoutPlayers(piece, side, false, false);
            for (int i = 1; i < 11; ++i) {
                applyAction(cp[i], piece, piece[9 + i * 2 + 0], piece[9 + i * 2 + 1], 5);
            }
            if (side == vt) {
                amplitude = 0;
                // cp[0][24] is ±1 after resetPiece, so this shifts y by 4 units. Shifting by 18 is
                // 4 times the 65536 unit.
                int ucl = (cp[0][24] << 18);
                ucl = (playerState[1] - ucl);
                applyAction(cp[0], piece, playerState[0], ucl, 16);
                boardA[vt] = cp[0];
                boardA[1 - vt] = cp[10];
                inMenu = true;
            }
            break;
        }
        case 9:
            animatePieces(cp, piece, false);
            logoLoaded = true;
            if (side == vt) {
                int np = findPieceIndex(vt, 5);
                amplitude = 0;
                int px = playerState[0];
                int zid;
                if (px < 3145728) {
                    zid = px - 131072;
                }
				else {
                    zid = px + 196608;
                }
                applyAction(cp[np], piece, zid, playerState[1], 25);
                boardA[vt] = cp[np];
            }
            break;
        case 10: {
            int sequence = (side << 1) + vt;
            layoutPlayers(piece, side, false, false);
            for (int i = 1; i < 11; ++i) {
                applyAction(cp[i], piece, piece[9 + i * 2 + 0], piece[9 + i * 2 + 1], 5);
            }
            if (( (side == vt) && (changeAngle))) {
                // 10 units from the edge, or 150 when the angle is 0.
                int kal = 10;
                if (piece[6] == 0) {
                    kal = 160 - kal;
                }
                amplitude = 0;
                applyAction(cp[0], piece, 3145728, kal << 16, 27);
                boardA[vt] = cp[0];
            }
            break;
        }
        case 11: {
            animatePieces(cp, piece, false);
            logoLoaded = true;
            if (side != vt) {
                steerUnits(vt);
                break;
            }
            int np = findPieceIndex(vt, 5);
            amplitude = 0;
            applyAction(cp[np], piece, playerState[0], playerState[1] - (cp[np][23] << 16), 29);
            boardA[vt] = cp[np];
            break;
        }
        case 12:
            animatePieces(cp, piece, false);
            if (side == vt) {
                int np = findPieceIndex(vt, 9);
                int dy = -131072;
                if (piece[6] == 0) {
                    dy = -dy;
                }
                applyAction(cp[np], piece, playerState[0], playerState[1] + dy, 31);
                boardA[vt] = cp[np];
            }
            break;
        case 13:
            for (int i = 10; i >= 0; --i) {
                applyAction(cp[i], piece, 0, 0, 4);
            }
            if (ifFlag == vt) {
                applyAction(cp[kingIndex], piece, -1310720, 5242880, 5);
            }
            break;
        case 14:
            initCards(cp, piece);
            if (side == vt) {
                int np = findPieceIndex(vt, 9);
                resetPiece(cp[np], piece, np);
                // Starts the piece at (48, 120) in units before it moves toward the player.
                cp[np][0] = 3145728;
                cp[np][1] = 7864320;
                applyAction(cp[np], piece, playerState[0], playerState[1] - 3, 31);
                boardA[vt] = cp[np];
            }
            break;
        default:
            break;
        }
    }

    private static void drawPieces(int[] piece) {
        layoutPlayers(piece, side, true, false);
        int ca = piece[0];
        for (int i = 0; i < 11; ++i) {
            if (cardTables[ca][i][32] < 4) {
                setPosition(cardTables[ca][i], piece[9 + i * 2 + 0], piece[9 + i * 2 + 1]);
                applyAction(cardTables[ca][i], piece, 0, 0, 4);
            }
        }
        piece[5] = 11;
    }

    private static void resetPiece(int[] p, int[] piece, int index) {
        // Only slots 0..31 are cleared. Slot 32 keeps its value across a reset.
        for (int i = 0; i < 0x20; ++i) {
            p[i] = 0;
        }
        p[12] = index;
        p[18] = piece[6];
        // The shift amount is (10 - index) * 2 + piece[0], so each piece/owner pair gets its own
        // bit among bits 0..21. Example: index 10 and owner 1 gives 1 << 1 = 2; index 0 and owner
        // 0 gives 1 << 20.
        p[7] = 1 << (10 - index) * 2 + piece[0];
        if (p[18] == 1) {
            p[24] = 1;
        } else {
            p[24] = -1;
        }
    }

    private static void resetFlags() {
        captureFlag = false;
        aimRight = false;
        alert = false;
        canAttackSpecial = false;
        alternateIndex = -1;
        attackIndex = -1;
        checkpoint = -1;
        cursorSpeed = 7;
        captureFlag = false;
        aimRight = false;
        level = 7;
        checkFlag = false;
        aimLeft = false;
    }
}
