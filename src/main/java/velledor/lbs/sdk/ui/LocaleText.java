/*
 * Static registry of key-to-text maps for each owner class and locale, guarded by the class lock.
 */
package velledor.lbs.sdk.ui;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Display texts by the class they belong to and by locale, e.g. area names for Location.
 */
public class LocaleText {
	private static final Map<Class, Map<Locale, Map<String, String>>> texts = new HashMap<>();

	/**
	 * Replaces the texts of the class in that locale.
	 */
	public static synchronized void SetTextsFor(Class owner, Locale locale, Map<String, String> textsByKey) {
		Map<Locale, Map<String, String>> byLocale = texts.get(owner);
		if (byLocale == null) {
			byLocale = new HashMap<>();
			texts.put(owner, byLocale);
		}
		// Stores a copy, so later changes to the caller's map do not reach the registry.
		byLocale.put(locale, new HashMap<>(textsByKey));
	}
}
