/*
 * Keeps running byte totals for attended and background downloads since a start time, which reset
 * zeroes and restarts.
 */
package net.talnerix.newswidget;

import java.util.Date;

public class DownloadMeter {
	/**
	 * Plain int sums; totals beyond 2,147,483,647 bytes wrap to negative.
	 */
	private int attendedUsage;
	private int backgroundUsage;

	private Date since = new Date();

	public void addAttendedUsage(int length) {
		this.attendedUsage += length;
	}

	public void addBackgroundUsage(int length) {
		this.backgroundUsage += length;
	}

	public int getAttendedUsage() {
		return attendedUsage;
	}

	public int getBackgroundUsage() {
		return backgroundUsage;
	}

	public Date getSince() {
		return since;
	}

	public void reset() {
		attendedUsage = 0;
		backgroundUsage = 0;
		since = new Date();
	}

}
