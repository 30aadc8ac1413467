/*
 * Records the words that had no translation, in the app's default shared preferences, so each word
 * is reported once. cacheNotTranslatedWord reads the stored set, copies it, adds the normalized
 * word and writes the set back, returning whether the word was new. The other helpers read and
 * write single values under any key.
 */
package de.norrebex.slmapi.cache;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class NotTranslatedWordsCache {

    public static final String NOT_TRANSLATED_WORDS = "de.norsavex.sl.not_translated_words";

    public static boolean cacheNotTranslatedWord(Context context, String word) {
        if(context == null || word == null)
            return false;

        // Lower-casing and trimming make Haus and " haus" count as one entry.
        String normalizedWord = word.toLowerCase().trim();

        Set<String> cachedWords = getStringListPreference(NOT_TRANSLATED_WORDS, context);

        if(cachedWords == null)
            cachedWords = new HashSet<>();
        // The set returned by SharedPreferences must not be modified in place
        cachedWords = new HashSet<>(cachedWords);

        if(!cachedWords.contains(normalizedWord))
        {
            cachedWords.add(normalizedWord);
            // commit writes synchronously, so the word is stored before true is returned.
            setStringListPreference(NOT_TRANSLATED_WORDS, cachedWords, context);
            return true;
        }else
        {
            return false;
        }
    }

    public static void setStringPreference(String key, String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static String getStringPreference(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static void setStringListPreference(String key, Set<String> values, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(key, values).commit();
    }

    public static Set<String> getStringListPreference(String key, Context context) {
        // The empty default means a first run yields an empty set rather than null.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(key, new HashSet<String>());
    }
}
