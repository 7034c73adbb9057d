/*
 * Immutable snapshot of seven display settings: three ints and four booleans. All are set once in
 * the constructor and have only getters, so changing any value means building a new Setting.
 */
package com.mellator.common.model;

/**
 * The receiver's message display settings as the server gives them.
 */
public class Setting {

	private final int showRecentOutputMessagesMinSeverity;
	private final int showMaxNumberOfRecentOutputMessages;
	private final int showMaxNumberOfDaysOldRecentOutputMessages;
	private final boolean showRecentOutputMessageForCurrentCountry;
	private final boolean showRecentOutputMessageForOftenVisitedCountries;
	private final boolean showRecentOutputMessageForAllCountries;
	private final boolean pushSmsOnHighestSeverity;

	/**
	 * The seven values are taken by position, so two ints or two booleans swapped at a call site
	 * still compile and land in the wrong fields. No range is checked, so zero or negative counts,
	 * days and severities are kept as given. The three country flags are stored independently, and
	 * nothing here makes them exclusive.
	 */
	public Setting(int showRecentOutputMessagesMinSeverity, int showMaxNumberOfRecentOutputMessages,
			int showMaxNumberOfDaysOldRecentOutputMessages, boolean showRecentOutputMessageForCurrentCountry,
			boolean showRecentOutputMessageForOftenVisitedCountries, boolean showRecentOutputMessageForAllCountries,
			boolean pushSmsOnHighestSeverity) {
		this.showRecentOutputMessagesMinSeverity = showRecentOutputMessagesMinSeverity;
		this.showMaxNumberOfRecentOutputMessages = showMaxNumberOfRecentOutputMessages;
		this.showMaxNumberOfDaysOldRecentOutputMessages = showMaxNumberOfDaysOldRecentOutputMessages;
		this.showRecentOutputMessageForCurrentCountry = showRecentOutputMessageForCurrentCountry;
		this.showRecentOutputMessageForOftenVisitedCountries = showRecentOutputMessageForOftenVisitedCountries;
		this.showRecentOutputMessageForAllCountries = showRecentOutputMessageForAllCountries;
		this.pushSmsOnHighestSeverity = pushSmsOnHighestSeverity;
	}

	public int getShowRecentOutputMessagesMinSeverity() {
		return showRecentOutputMessagesMinSeverity;
	}

	public int getShowMaxNumberOfRecentOutputMessages() {
		return showMaxNumberOfRecentOutputMessages;
	}

	public int getShowMaxNumberOfDaysOldRecentOutputMessages() {
		return showMaxNumberOfDaysOldRecentOutputMessages;
	}

	public boolean isShowRecentOutputMessageForCurrentCountry() {
		return showRecentOutputMessageForCurrentCountry;
	}

	public boolean isShowRecentOutputMessageForOftenVisitedCountries() {
		return showRecentOutputMessageForOftenVisitedCountries;
	}

	public boolean isShowRecentOutputMessageForAllCountries() {
		return showRecentOutputMessageForAllCountries;
	}

	public boolean isPushSmsOnHighestSeverity() {
		return pushSmsOnHighestSeverity;
	}
}
