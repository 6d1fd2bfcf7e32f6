/*
 * Holds fixed arrays of attribute resource ids, grouped for the header banner, the docked list,
 * chips and one platform attribute, so several attributes can be requested together as one set.
 */
package com.torneza;

public final class AttrIds {
	/**
	 * Element order fixes each attribute's position in the array, so reordering entries shifts any
	 * lookup made by index.
	 */
	public static final int[] bannerAttrs = { R.attr.headerBannerMinWidth,
			R.attr.headerBannerMessageId, R.attr.headerBannerMessageResId,
			R.attr.headerBannerMaxMessageWidth, R.attr.headerBannerAction,
			R.attr.headerBannerActionId, R.attr.headerBannerActionResId };

	private static int[] androidAttrs = { android.R.attr.galleryItemBackground };
	public static final int[] listAttrs = { R.attr.dockedLeftMargin,
			R.attr.dockedRightMargin, R.attr.dockedTripSeparator,
			R.attr.dockedHeaderHourSeparator, R.attr.dockedHeaderDaySeparator,
			R.attr.dockedHeaderItemSeparator, R.attr.dockedHeaderEndFunction,
			R.attr.dockedHeaderTripHourFontSize,
			R.attr.dockedHeaderTripDayFontSize,
			R.attr.dockedHeaderDoubleDayFontSize,
			R.attr.dockedHeaderTripHourColor,
			R.attr.dockedHeaderTripDayColor,
			R.attr.dockedHeaderDoubleDayColor };

	private static int[] chipAttrs = { R.attr.chipBackgroundResource,
			R.attr.chipBorderColor };

}
