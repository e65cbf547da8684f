import com.nokia.mid.ui.FullCanvas;

/**
 * Positions and velocities are 16.16 fixed point; shifting right by 16 gives whole units.
 */
class GameCore extends FullCanvas implements Runnable {
    public static int randomValue;

    private static int mode;
    private static boolean bonusActive;
    private static int chosenVariant = -1;
    private static int[] playerState;
    private static int[][] boardA;
    public static int[][] cars;
    public static int[][][] cardTables;
    private static int counter;
    private static int actionCooldown;
    private static boolean chasing;
    public static int hitX;

    public static void updateAi() {
        int side = playerState[13];

        if (cardTables[side ^ 1][0][10] != 4)
            applyAction(cardTables[side ^ 1][0], cars[side], 0, 0, 4);

        int[] piece = cardTables[side][0];
        if (piece[10] == 43) {
            if (piece[14] != 0) {
                applyMove(cars[0], 10, true);
                applyMove(cars[1], 10, true);
                // Plain assignment clears every other mode flag.
                mode = 0x2000;
                return;
            } else {
                applyAction(piece, cars[side], 0, 0, 4);
                return;
            }
        }

        if (piece[22] != 0) return;

        if (piece[16] != 0) return;
        int dx = piece[0] >> 16;
        int dy = piece[1] >> 16;
        updateChase(piece, side, dx, dy);

        // Starts above 256 so that, when the proximity check is skipped, only chasing can open the
        // hit branch.
        int dist = 1000;
        if ((mode & 0xc0000) == 0) {
            int other = side ^ 1;
            if (boardA[other][14] == 1) {
                // Subtraction binds before the shift, so this is the whole-unit difference; dist <
                // 16 means within 4 units.
                dx = piece[0] - boardA[other][0] >> 16;
                dy = piece[1] - boardA[other][1] >> 16;
                dist = dx * dx + dy * dy;

                if (dist < 16) {
                    piece[20] = 0;
                    boardA[other][14] = 0;
                    applyAction(boardA[other], cars[other], 0, 0, 4);
                    chasing = decideAction(piece, side);
                    return;
                }
            }
        }

        if (playerState[4] * piece[24] <= 0 && (chasing || dist < 256)) {
            // Player position predicted 30 ticks ahead, in whole units.
            int tx = playerState[0] + playerState[3] * 30 >> 16;
            int ty = playerState[1] + playerState[4] * 30 >> 16;
            int bx = piece[0] >> 16;
            int by = piece[1] >> 16;

            if (lineIntersect(playerState[0] >> 16, playerState[1] >> 16, tx, ty, bx, by, bx + 10, by)) {
                // The variant is drawn once per bonus and kept across calls; 0-2 aim at 55, 3-5 at
                // 41, and 6-7 at the piece's own column.
                if (bonusActive && chosenVariant == -1) chosenVariant = nextRandom() & 7;
                if (!bonusActive) chosenVariant = -1;
                // -1 keeps the previous hit position
                switch (chosenVariant) {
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
                        hitX = piece[0] >> 16;
                        break;
                }

                int relX = hitX - 48;
                int deltaX = hitX - (piece[0] >> 16);
                int deltaY = playerState[1] - piece[1];
                // Ticks until the player reaches the piece's row. A player with no Y velocity
                // yields 6, which is never below 5, so neither side move can fire.
                int absDeltaY = playerState[4] != 0 ? deltaY / playerState[4] : 6;
                if (absDeltaY < 0) absDeltaY = -absDeltaY;

                if (relX < 15 && relX > -15) {
                    // Offsets from -1 to 2 match neither side move and fall through to centring.
                    if (deltaX <= -2 && deltaX > -15 && absDeltaY < 5) {
                        applyAction(piece, cars[side], hitX << 16, piece[1], 39);
                        piece[5] = 40;
                        piece[2] = 0;
                        actionCooldown = 10;
                        return;
                    }

                    if (deltaX > 2 && deltaX < 15 && absDeltaY < 5) {
                        applyAction(piece, cars[side], hitX << 16, piece[1], 40);
                        piece[5] = 40;
                        piece[2] = 0;
                        actionCooldown = 10;
                        return;
                    }

                    // Leaves hitX in 45..51: values above 51 drop to 50, and values below 45 rise
                    // to 46.
                    if (bonusActive) {
                        if (hitX > 51)
                            hitX = 50;
                        else if (hitX < 45)
                            hitX = 46;
                    }

                    // Offset is in 1/256 units; its square exceeds 65536 once the piece is more
                    // than one whole unit off hitX.
                    int offset = piece[0] - (hitX << 16) >> 8;
                    if (offset * offset > 65536) {
                        applyAction(piece, cars[side], hitX << 16, piece[1], 5);
                        return;
                    }
                    if (playerState[2] > 393216 && playerState[5] < 10000 || bonusActive && playerState[5] > 70000) {
                        piece[5] = 40;
                        piece[2] = 0;
                        applyAction(piece, cars[side], piece[0], piece[1], 49);
                    }
                }
            }
        }
    }

    // Moves the piece toward a point derived from the player's predicted position.
    public static void updateChase(int[] piece, int side, int scaledX, int scaledY) {
        // Target is the player two ticks ahead, with velocity doubled.
        int targetX = playerState[0] + (playerState[3] << 1);
        int targetY = playerState[1] + (playerState[4] << 1);
        scaledX = targetX - piece[0] >> 8;
        scaledY = targetY - piece[1] >> 8;

        if (!chasing && (piece[10] == 4 || (scaledX * scaledX + scaledY * scaledY >> 16) < 120 && piece[10] == 5)
                && (mode & 0x100800) == 0) {
            int aimY = targetY < 0 ? -targetY : targetY;

            // Mirror about 160.0 so this car's Y scaling is measured from the far edge, then
            // mirror back after scaling.
            if (cars[side][6] == 0) {
                aimY = 0xa00000 - aimY;
            }

            // Gives 30 plus 0.375 of the target column, in 16.16; column 48 maps to 48.0, so the
            // centre column is unchanged.
            int aimX = 24576 * (targetX >> 16) + 0x1e0000;
            aimY = 12320 * (aimY >> 16);

            if (cars[side][6] == 0) {
                aimY = 0xa00000 - aimY;
            }

            int dx = aimX - piece[0] >> 8;
            int dy = aimY - piece[1] >> 8;

            if ((scaledX * scaledX + scaledY * scaledY >> 16) < 0 && (dx > 50 || dx < -50)) {
                applyAction(piece, cars[side], playerState[0], aimY, 5);
            } else if ((dx * dx + dy * dy >> 8) > 150 || (dx * dx + dy * dy >> 8) < -150) {
                applyAction(piece, cars[side], aimX, aimY, 5);
            }
        }
    }
}
