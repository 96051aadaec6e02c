/*
 * Stand-in for com.nokia.mid.sound.Sound, the sound API of Nokia's phones, which no package
 * registry serves. It has only the members the game calls. The phone itself makes the sound, so
 * this stand-in accepts the calls and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

	public Sound(byte[] data, int type) {
	}

	/**
	 * Ignores loop, unlike Nokia's Sound, which plays the sound.
	 */
	public void play(int loop) {
	}

	public void stop() {
	}

	public void setGain(int gain) {
	}
}
