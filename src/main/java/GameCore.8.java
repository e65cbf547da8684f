import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Match screen. Field positions are 16.16 fixed point, so 3145728 is 48.0. Match states are single
 * bits, which lets hex masks test whole groups of states at once.
 */
class GameCore extends FullCanvas implements Runnable {
	private static int[] walkCycle = {0, 1, 2, 1};
	public static int skipKey;
	public static GameData gameData;
	public static Sound sound;
	private static int stateTimer;
	private static int matchState;
	public static int displayMode;
	private static int resumeState;
	private static int resumeAction;
	private static int flashCount;
	private static Image teamImage0;
	private static Image teamImage1;
	private static byte[] playerFrames;
	private static Image markerImage;
	private static Image ballImage;
	private static Image iconImage;
	private static byte[] iconData;
	private static boolean shootout;
	private static int shootoutKicker = -1;
	private static int shootoutKicks;
	public static int controlMode;
	private static byte[] runFrames = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
	private static int[] goalDepths = {216, 232, 56, 68};
	private static int[] flagX = {66, 451, 703, 1090};
	private static int[] flagY = {176, 272, 16, 112};
	private static Image flagImage;
	private static byte flagFrame;
	private static int markerX;
	private static int markerHeight;
	private static int[] kickerIndex = {10, 10};
	private static byte[] shootoutMarks = new byte[10];
	private static short[] goalCoords = {213, 197, 212, 195, 867, 27, 867, 26};
	private static int[] ball;
	private static int lastBallX;
	private static int lastBallY;
	private static int ballDir;
	public static int[][] teams;
	public static int[][][] players;
	private static int activeTeam;
	private static byte[] depthSlots;
	private static short[] replay;
	private static int replayPos;
	private static byte restartFlag;
	private static int markedPlayer;
	private static int nearestPlayer;
	private static int passTarget;
	private static boolean showMarker;
	private static int nearestArrowX;
	private static int nearestArrowY;
	private static int nearestArrowDir;
	private static int markedArrowX;
	private static int markedArrowY;
	private static int markedArrowDir;
	private static int focusArrowX;
	private static int focusArrowY;
	private static int focusArrowDir;
	private static int animMask;
	private static int cameraX;
	private static int cameraY;
	private static int cameraOffsetX;
	private static int cameraOffsetY;
	private static int focusPlayer;
	private static int timeoutEvent;
	private static int foulPlayer;
	private static int foulTeam;
	private static boolean clockRunning;
	private static int phase;
	private static int messageArg;
	private static int scorerIndex;
	private static int resultArg;
	private static int period;
	private static int matchKind;
	private static int stage;
	private static int frameCount;
	public static boolean setupActive;
	private static boolean messageVisible;
	private static int messageTimer;
	private static int ballHolder;
	private static int holdTime;
	private static byte runPhase;
	private static boolean hideArrows;
	private static int pulseStep;
	private static int pulseDelay;
	private static int[] sinTable;
	private static int[] playerFlags = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	private static int kickCountdown;

	/**
	 * Runs once per frame. It advances the timed match states, moves the camera, records a replay
	 * frame and draws the pitch back to front. Because the state timers tick here, skipping a draw
	 * also freezes them.
	 */
	public static void drawMatch(Graphics graphics) {
		cameraOffsetY = 0;
		int targetX;
		int targetY;
		// 1048576 is 16.0 and 393216 is 6.0. The sign of the offset follows the active team's slot
		// 6.
		if (matchState >= 4096) {
			int focusX = ball[0];
			int focusY = ball[1];
			cameraOffsetX = 0;
			if (matchState == 262144) {
				if (teams[activeTeam][6] == 1) {
					cameraOffsetY = 1048576;
				} else {
					cameraOffsetY = -1048576;
				}
			} else if (teams[activeTeam][6] == 1) {
				cameraOffsetY = 393216;
			} else {
				cameraOffsetY = -393216;
			}
			// Team 0's holder takes the camera only after holding the ball for 18 frames, so quick
			// touches don't jerk the view.
			if ((matchState & 0x13e000) != 0 && activeTeam == 0 && ballHolder != -1 && holdTime >= 18) {
				focusX = players[0][ballHolder][0];
				focusY = players[0][ballHolder][1];
			}
			targetX = focusX + cameraOffsetX;
			targetY = focusY + cameraOffsetY;
		} else {
			targetX = ball[6] + cameraOffsetX;
			targetY = ball[7] + cameraOffsetY;
			int[] follow = players[activeTeam][10];
			if (matchState == 32) {
				follow = null;
				stateTimer--;
				if (stateTimer < 0) {
					handleTimeout(timeoutEvent);
				}
			} else if (matchState == 2) {
				if (!setupActive) {
					follow = null;
					targetX = ball[0];
					targetY = ball[1];
				}
				if (skipKey != 0 || GameData.state == 0) {
					updateTeam(teams[0]);
					updateTeam(teams[1]);
					int px = players[activeTeam][10][0];
					int py = players[activeTeam][10][1];
					cameraX = (px + py >> 14) + 64;
					cameraY = (px - py >> 16) + 176;
				}
				if (teams[0][5] == 11 && teams[1][5] == 11) {
					stateTimer = 10;
					matchState = 4;
				}
			} else if (matchState == 4) {
				stateTimer--;
				if (stateTimer < 0) {
					setupActive = false;
					setTeamAction(teams[0], 2, false);
					setTeamAction(teams[1], 2, false);
					matchState = 4096;
					phase = 0;
					Sound.play(0, false);
				}
			} else if (matchState == 64) {
				follow = players[activeTeam ^ 1][scorerIndex];
				stateTimer--;
				if (stateTimer < 0) {
					restartFlag = 1;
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
					if (period > 1 && teams[0][8] != teams[1][8]) {
						Sound.play(1, false);
						skipKey = 0;
						stateTimer = 72;
						setTeamAction(teams[0], 5, false);
						setTeamAction(teams[1], 5, false);
						matchState = 16;
					} else {
						setTeamAction(teams[0], 1, false);
						setTeamAction(teams[1], 1, false);
						matchState = 2;
					}
				}
			} else if (matchState == 16) {
				stateTimer--;
				// For the first 18 of the 72 frames (72 down to 54) a key press is ignored.
				if (stateTimer < 0 || stateTimer < 54 && skipKey != 0) {
					// A shootout follows only when period is 1, matchKind is 1 and both slot-8
					// values are equal. Every other case leaves the match screen.
					if (period != 1 || matchKind != 1 || teams[0][8] != teams[1][8]) {
						if (matchKind == 1 && (stage != 5 || stage == 5 && teams[0][8] != teams[1][8])) {
							setMode(7);
						} else {
							setMode(6);
						}
						return;
					}
					// drawn match: start the penalty shootout
					controlMode = 1;
					stateTimer = 0;
					shootoutKicks = 0;
					controlMode = 1;
					for (int slot = 0; slot < 10; slot++) {
						shootoutMarks[slot] = -1;
					}
					shootout = true;
					shootoutKicker = -1;
					kickerIndex[0] = kickerIndex[1] = 10;
					matchState = 2048;
					kickCountdown = -50;
				}
			} else if ((matchState & 0x300) != 0) {
				follow = null;
				stateTimer--;
				if (stateTimer < 0) {
					if (matchState == 512) {
						players[foulTeam][foulPlayer][32] = 4;
					}
					Sound.play(4, false);
					setTeamAction(teams[0], resumeAction, false);
					setTeamAction(teams[1], resumeAction, false);
					matchState = resumeState;
				}
			} else if (matchState == 1024) {
				follow = null;
				stateTimer--;
				if (stateTimer < 0) {
					matchState = 262144;
				}
			} else if (matchState == 2048) {
				stateTimer--;
				if (stateTimer < 0) {
					activeTeam = shootoutKicks & 1;
					// stop once one side can no longer be caught
					if (activeTeam == 0 && shootoutKicks >= 10 && teams[0][8] != teams[1][8] || shootoutKicks < 10 && (teams[activeTeam ^ 1][8] - teams[activeTeam][8] > 10 - shootoutKicks + 1 >> 1
							|| teams[activeTeam][8] - teams[activeTeam ^ 1][8] > 10 - (shootoutKicks + 1) + 1 >> 1)) {
						skipKey = 0;
						stateTimer = 72;
						matchState = 16;
						setMode(7);
						return;
					}
					// The first two kicks use index 10. After that each team steps down through
					// its players, wrapping from 0 back to 10 and skipping any player whose slot
					// 32 is 4.
					if (shootoutKicks > 1) {
						int kicker = kickerIndex[activeTeam];
						do {
							if (--kicker < 0) {
								kicker = 10;
							}
						} while (players[activeTeam][kicker][32] == 4);
						kickerIndex[activeTeam] = kicker;
					}
					ball[14] = 0;
					shootoutKicks++;
					kickCountdown = -50;
					// In sudden death the 10 marks work as a sliding window. At the start of each
					// new pair the oldest pair is dropped, so the last four pairs stay visible.
					if (shootoutKicks > 10 && (shootoutKicks & 1) == 1) {
						System.arraycopy(shootoutMarks, 2, shootoutMarks, 0, 8);
						shootoutMarks[8] = shootoutMarks[9] = -1;
					}
					phase = 1;
					// Sides are set again for every kick, so the kicking team always attacks the
					// same end.
					teams[1][6] = activeTeam;
					teams[0][6] = activeTeam ^ 1;
					ball[0] = 3014656;
					ball[1] = 9502720;
					markerX = 0;
					markerHeight = 0;
					ball[2] = 0;
					ball[3] = ball[4] = ball[5] = 0;
					setTeamAction(teams[0], 14, false);
					setTeamAction(teams[1], 14, false);
					players[activeTeam][0][1] = 110;
					matchState = 524288;
				}
			}
			if (follow != null) {
				targetX = follow[0];
				targetY = follow[1];
			}
		}
		if (matchState == 4096) {
			// This counts frames of open play separately for each team, in stats 12 and 13.
			GameData.stats[12 + activeTeam]++;
			clockRunning = true;
		} else if ((matchState & 0x100800) != 0) {
			clockRunning = true;
		} else {
			clockRunning = false;
		}
		// Shootout and goal-end states (262144) use fixed camera points: 48.0 across, with 155.0
		// for the shootout and 5.0 or 157.0 for the goal end.
		if (shootout) {
			targetX = 3145728;
			targetY = 10158080;
		} else if (matchState == 262144) {
			targetX = 3145728;
			if (teams[activeTeam][6] == 0) {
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
		// Isometric projection: screenX = (x + y) / 16384 + 64, screenY = (x - y) / 65536 + 176.
		// The centre spot (48.0, 80.0) lands at (576, 144).
		int screenX = (worldX + worldY >> 14) + 64;
		int screenY = (worldX - worldY >> 16) + 176;
		// the camera was reset: jump straight to the target
		if (cameraX == 1073741824) {
			cameraX = screenX;
			cameraY = screenY;
		}
		int stepX = screenX - cameraX;
		int stepY = screenY - cameraY;
		// Within 65 pixels (65 squared is 4225) the camera closes half the gap each frame. In
		// every case a step is capped at 8 pixels per axis.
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
		int viewX = cameraX += stepX;
		int viewY = cameraY += stepY;
		viewX -= 64;
		viewY -= 64;
		// Keeps the 128-pixel view inside the pitch image: 48..975 across and 0..159 down.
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
		replay[replayPos + 0] = -32768;
		replay[replayPos + 1] = (short) viewX;
		replay[replayPos + 2] = (short) viewY;
		replay[replayPos + 3] = 0;
		replayPos = (replayPos + 4) % 8000;
		drawPitch(viewX, viewY, graphics);
		int ballScreenX = (ball[0] + ball[1] >> 14) + 64 - viewX;
		int ballScreenY = (ball[0] - ball[1] >> 16) + 176 - viewY;
		// The marker on the far line (y 0) is drawn before the sprites so players cover it. The
		// near-line marker (y 160.0) is drawn after them.
		if ((matchState & 0xc0000) != 0 && (activeTeam == 0 || activeTeam == 1 && controlMode == 2) && ball[1] >> 16 < 80) {
			graphics.setClip(0, 0, 128, 128);
			// (96 + markerX) << 15 is 48 + markerX / 2 in 16.16.
			int markX = 96 + markerX << 15;
			int markY = 0;
			int markScreenX = (markX + markY >> 14) + 64 - viewX;
			int markScreenY = (markX - markY >> 16) + 176 - viewY - (markerHeight - 8);
			graphics.drawImage(markerImage, markScreenX, markScreenY, 0x20 | 1);
		}
		if (ballScreenY >= 0 && ballScreenY < 133) {
			int moveX = lastBallX - ball[0];
			int moveY = lastBallY - ball[1];
			// This rounds a 256-step angle to one of 8 directions: angle 250 gives 0 and angle 20
			// gives 1.
			ballDir = (angleOf(moveX >> 15, moveY >> 15) + 16 & 0xe0) >> 5;
			int spinX;
			// Negative moves are negated before shifting, so both directions truncate toward zero.
			// A plain arithmetic shift would turn any tiny negative move into -1 and spin the
			// ball.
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
			if (ballDir > 3) {
				if (spinX != 0) {
					// The low 4 bits hold the roll phase. Adding 16 marks a roll driven by the y
					// movement.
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
			int flagScreenY = flagY[flag] - viewY;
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
		for (int post = 0; post < 4; post++) {
			int postScreenY = goalDepths[post] - viewY;
			if (postScreenY >= 0 && postScreenY < 172) {
				int slot = postScreenY >> 2;
				if (slot < 0) {
					slot = 0;
				}
				while (depthSlots[slot] >= 0) {
					if (postScreenY >= 64) {
						slot--;
						continue;
					}
					slot++;
				}
				depthSlots[slot] = (byte) (23 + post);
			}
		}
		int ballDrawX = (ball[0] + ball[1] >> 14) + 64 - viewX;
		int ballDrawY = (ball[0] - ball[1] >> 16) - (ball[2] >> 16) + 176 - viewY;
		int hasBall = 0;
		// animMask has one bit per (index, team) pair, in loop order: bit 0 is player 10 of team
		// 0, bit 1 is player 10 of team 1, and so on. The shift happens even for hidden players so
		// the bits stay aligned.
		int mask = animMask;
		markedArrowDir = -1;
		nearestArrowDir = -1;
		focusArrowDir = -1;
		for (int index = 10; index >= 0; index--) {
			for (int team = 0; team < 2; team++) {
				int[] player = players[team][index];
				// A value of 4 in slot 32 removes the player from drawing.
				if (player[32] < 4) {
					int action = player[10];
					if (action == 47 || action == 48 || (mask & 1) != 0) {
						// The walk counter steps by 2 within 0..15, so walkCycle[counter >> 2]
						// goes through 0, 1, 2, 1.
						player[8] = player[8] + 2 & 0xf;
					}
					if ((mask & 1) != 0 && player[6]-- <= 0) {
						updateAction(player, teams[team], 0, 0, player[11]);
					}
					int px = (player[0] + player[1] >> 14) + 64 - viewX;
					int py = (player[0] - player[1] >> 16) + 176 - viewY;
					if (px >= -8 && px < 136 && py >= 0 && py < 144) {
						// A flashing player holds back the state timer and forces animation, but
						// only while flashCount stays below 60.
						if (player[32] == 2 && ++flashCount < 60) {
							stateTimer++;
							animMask |= player[7];
						}
						graphics.setColor(5609728);
						graphics.fillArc(px - 5, py - 1, 12, 3, 0, 360);
						if (team == 0 && player[14] != 0 && (passTarget != -1 || markedPlayer != -1) && matchState == 4096) {
							int relX = (player[0] >> 16) - 48;
							int relY = player[1] >> 16;
							int showPointer = 0;
							int target = 0;
							if (player[18] == 1) {
								relY = 160 - relY;
							}
							// Near the end given by slot 18, and more than 30 units off-centre,
							// the blue pointer shows the pass target. Otherwise the red pointer
							// shows the marked player.
							if (relY < 60 && (relX < -30 || relX > 30) && passTarget != -1) {
								showPointer = 1;
								graphics.setColor(255);
								target = passTarget;
							} else if (showMarker) {
								showPointer = 1;
								graphics.setColor(16711680);
								target = markedPlayer;
							}
							if (showPointer != 0) {
								graphics.setClip(0, 0, 128, 128);
								int dir = angleOf(players[0][target][0] - ball[0] >> 16, players[0][target][1] - ball[1] >> 16);
								pulseDelay--;
								if (pulseDelay <= 0) {
									// The pointer dot steps 0..3 every 2 frames, moving outward
									// from the ball toward the target.
									pulseStep = pulseStep + 1 & 3;
									pulseDelay = 2;
								}
								int dotX = sinTable[dir & 0xff] * (pulseStep << 1) + ball[0];
								int dotY = sinTable[dir + 64 & 0xff] * (pulseStep << 1) + ball[1];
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
					} else if (team == 0 && (index == nearestPlayer && nearestPlayer >= 0 || index == markedPlayer && markedPlayer >= 0 || focusPlayer == index)) {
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
						if (index == nearestPlayer) {
							nearestArrowX = px;
							nearestArrowY = py;
							nearestArrowDir = arrow;
						} else if (index == markedPlayer) {
							markedArrowX = px;
							markedArrowY = py;
							markedArrowDir = arrow;
						} else if (index == focusPlayer) {
							focusArrowX = px;
							focusArrowY = py;
							focusArrowDir = arrow;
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
			// The mask turns the byte -1 into 255, which marks a free slot. Each slot is cleared
			// as it is drawn, leaving the table empty for the next frame.
			int entry = depthSlots[slot] & 0xff;
			if (entry != 255) {
				int lift = 0;
				depthSlots[slot] = -1;
				if (entry < 22) {
					int[] player = players[entry & 1][entry >> 1];
					int px = (player[0] + player[1] >> 14) + 64 - viewX;
					int py = (player[0] - player[1] >> 16) + 176 - viewY;
					if (player[2] > 0) {
						// The jump lift is the absolute value of a sine sample indexed by the
						// airborne count.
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
						// Run frames come in triplets per direction step. The height pick is 2 up
						// to 25, 1 up to 180 and 0 above that.
						frame = runFrames[((player[25] >> 3) + runPhase) * 3 + height];
					}
					if ((entry & 1) == 0) {
						if (entry >> 1 == focusPlayer) {
							// Byte 5 of each 6-byte frame entry lifts the icon above that sprite's
							// head.
							drawSprite(graphics, iconImage, iconData, 9, px - (iconData[16] >> 1), py - (iconData[17] + playerFrames[6 * frame + 5] + 1), true);
						} else if (activeTeam == 0 && (ballHolder == entry >> 1 || matchState == 4096 && markedPlayer == entry >> 1)) {
							drawSprite(graphics, iconImage, iconData, 4, px - (iconData[16] >> 1), py - (iconData[17] + playerFrames[6 * frame + 5] + 1), true);
						} else if (activeTeam == 0 && matchState == 4096 && nearestPlayer == entry >> 1) {
							drawSprite(graphics, iconImage, iconData, 14, px - (iconData[16] >> 1), py - (iconData[17] + playerFrames[6 * frame + 5] + 1), true);
						}
					}
					replay[replayPos + 0] = (short) (entry << 8 | lift);
					replay[replayPos + 1] = (short) px;
					replay[replayPos + 2] = (short) py;
					replay[replayPos + 3] = (short) frame;
					replay[replayPos + 3] = (short) (frame | (player[25] >> 1) + (1 - (walkCycle[player[8] >> 2] & 1)) << 8);
					replayPos = (replayPos + 4) % 8000;
					if ((entry & 1) == 0) {
						drawSprite(graphics, teamImage0, playerFrames, frame, px, py, false);
					} else {
						drawSprite(graphics, teamImage1, playerFrames, frame, px, py, false);
					}
				} else if (entry == 22) {
					int bx = ballDrawX - 2;
					int by = ballDrawY - 2 - (ball[2] >> 15);
					int rise = (ball[2] * 3 >> 15) + 2;
					int top = ballDrawY - rise;
					replay[replayPos + 0] = (short) (0x1600 | rise);
					replay[replayPos + 1] = (short) bx;
					replay[replayPos + 2] = (short) top;
					replay[replayPos + 3] = (short) ball[16];
					replayPos = (replayPos + 4) % 8000;
					graphics.setClip(bx, top, 5, 5);
					int ballFrame = (ball[16] >> 2 & 3) + 4 * ballDir;
					// The ball sheet holds 16 frames of 5 pixels in each column. Frames 16..31 use
					// the second column: frame 17 is drawn from x offset 5, y offset 5.
					int imageX = bx - (ballFrame * 5 >= 80 ? 5 : 0);
					graphics.drawImage(ballImage, imageX, top - (ballFrame * 5 >= 80 ? ballFrame * 5 - 80 : ballFrame * 5), 20);
				} else if (entry >= 23 && entry <= 27) {
					int coord = entry - 23 << 1;
					int postX = goalCoords[coord + 0] - viewX;
					int postY = goalCoords[coord + 1] - viewY;
					int post = coord >> 1;
					replay[replayPos + 0] = (short) (entry << 8);
					replay[replayPos + 1] = (short) postX;
					replay[replayPos + 2] = (short) postY;
					replay[replayPos + 3] = (short) post;
					replayPos = (replayPos + 4) % 8000;
					drawGoalPost(graphics, postX, postY, post);
				} else if (entry >= 35 && entry <= 38) {
					int fx = flagX[entry - 35] - viewX;
					int fy = flagY[entry - 35] - viewY;
					int flagData = 0;
					replay[replayPos + 0] = (short) (entry << 8);
					replay[replayPos + 1] = (short) fx;
					replay[replayPos + 2] = (short) fy;
					replay[replayPos + 3] = (short) flagData;
					replayPos = (replayPos + 4) % 8000;
					graphics.setClip(fx, fy - 18, 9, 18);
					// The flag cycles through 4 frames 9 pixels wide, each shown for 2 draws.
					graphics.drawImage(flagImage, fx - (flagFrame++ >> 1 & 3) * 9, fy - 18, 20);
				}
			}
		}
		if ((matchState & 0xc0000) != 0 && (activeTeam == 0 || activeTeam == 1 && controlMode == 2) && ball[1] >> 16 > 80) {
			graphics.setClip(0, 0, 128, 128);
			int markX = 96 + markerX << 15;
			int markY = 10485760;
			int markScreenX = (markX + markY >> 14) + 64 - viewX;
			int markScreenY = (markX - markY >> 16) + 176 - viewY - (markerHeight - 8);
			graphics.drawImage(markerImage, markScreenX, markScreenY, 0x20 | 1);
		}
		graphics.setClip(0, 0, 128, 128);
		if (!shootout && displayMode != 9 && matchState == 16) {
			drawResult(graphics, matchKind, period, resultArg);
		}
		messageVisible = false;
		if ((matchState & 0x1fc3c0) != 0 && !shootout) {
			messageTimer++;
			// Messages appear only from frame 10 through 35 of a state in the message group.
			if (messageTimer > 9 && messageTimer < 36) {
				messageVisible = true;
				drawIcon(graphics, matchState, messageArg);
			}
		} else {
			messageTimer = 0;
		}
		if ((activeTeam == 0 || activeTeam == 1 && controlMode == 2 && (matchState & 0x180000) != 0) && (matchState & 0xc1000) != 0) {
			drawPowerMeter(graphics, 126, 118);
		}
		if (activeTeam == 0 && matchState == 4096 && !hideArrows) {
			if (markedArrowDir >= 0) {
				drawSprite(graphics, iconImage, iconData, 0 + markedArrowDir, markedArrowX, markedArrowY, true);
			}
			if (nearestArrowDir >= 0) {
				drawSprite(graphics, iconImage, iconData, 10 + nearestArrowDir, nearestArrowX, nearestArrowY, true);
			}
			markedArrowDir = nearestArrowDir - 1;
		}
		if (matchState == 4096) {
			if (focusArrowDir >= 0) {
				drawSprite(graphics, iconImage, iconData, 5 + focusArrowDir, focusArrowX, focusArrowY, true);
			}
			focusArrowDir = -1;
		}
		if (displayMode != 9 && !shootout) {
			drawHud(graphics, 10, 5);
		} else {
			drawStatusBar(graphics, 2, 0);
		}
	}
}
