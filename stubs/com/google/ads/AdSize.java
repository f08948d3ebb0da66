/*
 * Stand-in for the old banner ad SDK's AdSize, which no registry serves. An ad service is not
 * rebuilt here: only what Installer uses.
 */
package com.google.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	/**
	 * These fields are package-private here; the SDK class exposes getWidth and getHeight instead.
	 */
	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
