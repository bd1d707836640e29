package com.lansaza.downloader.objects;

import com.lansaza.downloader.Constants;

/**
 * One speed sample. It counts for the average only while it is younger than
 * Constants.MAX_TIME_AVG_SPEED milliseconds.
 */
public class TimeSpeed {

	private final int speed;
	private final long time = System.currentTimeMillis();

	public TimeSpeed(int speed) {
		this.speed = speed;
	}

	public int getSpeed() {
		return speed;
	}

	public boolean isOk() {
		return System.currentTimeMillis() - time < Constants.MAX_TIME_AVG_SPEED;
	}
}
