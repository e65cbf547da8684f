/*
 * Stand-in for the phone maker's UI extension, which no registry serves: a small working
 * replacement. A FullCanvas is a Canvas that takes the whole screen, with no title and no
 * command area, so the game draws on all 128x128 pixels and gets the soft keys as key codes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
