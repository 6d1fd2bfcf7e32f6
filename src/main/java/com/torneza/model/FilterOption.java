/*
 * Describes one selectable filter, time frame, category or country, as parallel lists of labels
 * and values plus a selected index. A selection is stored in SharedPreferences under a key built
 * from the filter key and type, as the string shortCode=index=value. For example, the second time
 * frame serializes to d=1=week, and parseIndex reads it back as 1. Country options come from two
 * static maps built once from the JDK ISO country list. One map is ordered by English display
 * name, the other goes from code to name.
 */
package com.torneza.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.torneza.R;
import com.torneza.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;

public final class FilterOption {
	private String key;
	private String type;
	public final String title;
	public final List labels;
	private List values;

	private String shortCode;
	private int selectedIndex;

	private static TreeMap countriesByName = new TreeMap();
	private static HashMap countryNamesByCode = new HashMap();

	static {
		// The TreeMap orders the countries alphabetically by English name, and that order becomes
		// the label and value order of the country filter.
		String[] isoCountries = Locale.getISOCountries();
		countriesByName.clear();
		countryNamesByCode.clear();
		Locale loc;
		String name;
		for (String code : isoCountries) {
			loc = new Locale("en", code);
			name = loc.getDisplayCountry();
			countriesByName.put(name, code);
			countryNamesByCode.put(code, name);
		}
	}

	private FilterOption(String key, String type, String title,
			String[] labels, String[] values, String shortCode) {
		this.key = key;
		this.type = type;
		this.title = title;

		this.labels = new ArrayList(Arrays.asList(labels));
		this.values = new ArrayList(Arrays.asList(values));

		this.shortCode = shortCode;
		this.selectedIndex = 0;
	}

	/**
	 * Returns the middle field of a shortCode=index=value string, or -1 when the string is null,
	 * has no second field or is not numeric.
	 */
	public static int parseIndex(String selection) {
		int index = -1;
		try {
			String[] parts = selection.split("=", 3);
			index = Integer.parseInt(parts[1]);
		} catch (Exception ex) {
		}
		return index;
	}

	public static FilterOption forTimeFrame(Context context, String key) {
		Resources res = context.getResources();
		return new FilterOption(key, "time", context
				.getString(R.string.time_frame), res
				.getStringArray(R.array.timeframe_options), new String[] {
				"day", "week", "month" }, "d");
	}

	/**
	 * excludeApps takes precedence, so passing both flags yields the game categories. Unlike the
	 * other factories, the storage key is the context's class name.
	 */
	public static FilterOption forCategories(Context context,
			boolean excludeApps, boolean excludeGames) {
		Resources res = context.getResources();
		String[] labels;
		String[] values;
		int mergeMode;
		if (excludeApps) {
			labels = res.getStringArray(R.array.categories_game);
			values = res.getStringArray(R.array.categories_game_values);
			mergeMode = 1;
		} else if (excludeGames && !excludeApps) {
			labels = res.getStringArray(R.array.categories_app_no_games);
			values = res.getStringArray(R.array.categories_app_no_games_values);
			mergeMode = 1;
		} else {
			labels = res.getStringArray(R.array.categories_app);
			values = res.getStringArray(R.array.categories_app_values);
			mergeMode = 2;
		}
		// If mergeToMap returns a map, labels and values are replaced by its keys and values in
		// that map's iteration order. A null result keeps the raw arrays.
		Map labelsToValues = AppUtils.mergeToMap(labels, values, mergeMode);
		if (labelsToValues != null) {
			labels = (String[]) labelsToValues.keySet().toArray(labels);
			values = (String[]) labelsToValues.values().toArray(values);
		}
		return new FilterOption(context.getClass().getName(), "category",
				context.getString(R.string.categories), labels, values, "c");
	}

	public static FilterOption forCountries(Context context, String key) {
		return new FilterOption(key, "country", context
				.getString(R.string.countries), (String[]) countriesByName
				.keySet().toArray(new String[0]), (String[]) countriesByName
				.values().toArray(new String[0]), "cc");
	}

	/**
	 * Splits into at most three parts and pairs the first with the third, so d=1=week gives the
	 * pair d and week. Input with fewer than three parts throws.
	 */
	public static BasicNameValuePair parsePair(String option) {
		String[] parts = option.split("=", 3);
		return new BasicNameValuePair(parts[0], parts[2]);
	}

	public static String countryName(String code) {
		return (String) countryNamesByCode.get(code);
	}

	/**
	 * Gives the position of a code in name order. An unknown code, which indexOf reports as -1,
	 * falls back to 0.
	 */
	public static int countryIndex(String code) {
		ArrayList countries = new ArrayList(countriesByName.values());
		int index = countries.indexOf(code);
		if (index <= 0) {
			index = 0;
		}
		return index;
	}

	public final String getStorageKey() {
		return (key) + ":" + type;
	}

	/**
	 * Clamps to the valid range, so with three values an index of 7 becomes 2 and -4 becomes 0.
	 */
	public final void setSelectedIndex(int index) {
		selectedIndex = Math.max(0, Math.min(values.size() - 1,
				index));
	}

	/**
	 * With no stored entry, the default index 0 is written back at once. A stored index of zero or
	 * below, or one that cannot be parsed, also resolves to 0. A stored index is not checked
	 * against the list size.
	 */
	public final void loadSelection(SharedPreferences prefs) {
		String option = prefs.getString(getStorageKey(), null);
		if (option == null) {
			selectedIndex = 0;
			prefs.edit().putString(getStorageKey(), serialize()).commit();
		} else {
			int idx = parseIndex(option);
			selectedIndex = (idx > 0) ? idx : 0;
		}
	}	

	/**
	 * Throws if the index is past the end of the values. The safe getters below return an empty
	 * string instead.
	 */
	public final String getSelectedValue() {
		return (String) values.get(selectedIndex);
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final String serialize() {
		return shortCode + "=" + selectedIndex + "="
				+ values.get(selectedIndex);
	}

	public final String getSelectedLabel() {
		return (selectedIndex < labels.size()) ? (String) labels
				.get(selectedIndex) : "";
	}

	public final String getSafeSelectedValue() {
		return (selectedIndex < values.size()) ? (String) values
				.get(selectedIndex) : "";
	}

}
