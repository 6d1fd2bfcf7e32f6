package com.torneza.activities;

import android.content.pm.ApplicationInfo;

import java.util.Comparator;

/**
 * Comparator that sorts apps by label.
 */
final class AppLabelComparator implements Comparator {

	private LoadAppsTask task;
	
	/**
	 * Constructor.
	 * @param task Task that loads the apps.
	 */
	AppLabelComparator(LoadAppsTask task) {
		this.task = task;
	}
	
	/**
	 * Compares two applications.
	 * @param applicationInfo1 An ApplicationInfo object.
	 * @param applicationInfo2 An ApplicationInfo object.
	 * @return The sort order.
	 */
	private static int compareLabels(ApplicationInfo applicationInfo1,ApplicationInfo applicationInfo2) {
		int sortOrder = 0;
		try {
			// A null first entry sorts before the other; a null second entry sorts after it.
			if (applicationInfo1 == null) {
				sortOrder = -1;
			} else if (applicationInfo2 == null) {
				sortOrder = 1;
			} else {
				// Upper-casing makes "zoo" and "Zoo" tie. A null nonLocalizedLabel throws here, is
				// caught, and leaves 0.
				String label1 = applicationInfo1.nonLocalizedLabel.toString().toUpperCase();
				String label2 = applicationInfo2.nonLocalizedLabel.toString().toUpperCase();
				sortOrder = label1.compareTo(label2);
			}
		} catch (Exception e) {
			//Treat apps without a label as equal
		}
		return sortOrder;
	}
	
	@Override
	public final int compare(Object object1,Object object2) {
		ApplicationInfo applicationInfo1 = (ApplicationInfo)object1;
		ApplicationInfo applicationInfo2 = (ApplicationInfo)object2;
		return compareLabels(applicationInfo1,applicationInfo2);
	}	
}
