/*
 * Stand-in for the phone maker's tone player (a device feature that no registry serves): a plain
 * stand-in with only what SoundManager calls. It keeps the tone data and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;

	private final byte[] data;
	private int gain;

	public Sound(byte[] data, int type) {
		if (type != FORMAT_TONE || data == null) {
			throw new IllegalArgumentException();
		}
		this.data = data;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loop) {
	}
}
