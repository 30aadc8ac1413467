/*
 * Translates a text into the instance's language word by word. translateString cuts the text into
 * runs of characters of one type, looks all runs up in one database query, and joins the results
 * back together, so spacing and punctuation survive. Letter runs without a stored translation are
 * kept as written and passed to NotTranslatedWordsCache. Digits may become Roman numeral
 * characters when that setting is on. The static helpers build a lower-case word-to-translation
 * table, and the constructor fixes the language each instance translates into.
 */
package de.norrebex.slmapi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.slmapi.cache.NotTranslatedWordsCache;
import de.norrebex.slmapi.cache.SessionCache;
import de.norrebex.slmapi.models.Translation;
import de.norrebex.slmapi.models.TranslationDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class Translator {

    private static HashMap<String, Hashtable<String, Translation>> translations;

    public static String[] getUserLanguages() {
        return new String[] { "de", "en" };
    }

    /**
     * Keys the table by the lower-cased original and keeps only the first translation seen for
     * each key, so input order decides which one wins. For example, with Haus (number 5) listed
     * before haus (number 3), both map to haus and the number-5 entry stays. Empty input gives an
     * empty table.
     */
    public static Hashtable<String, Translation> distinctFromTranslations(List<Translation> translations) {
        Hashtable<String, Translation> distinctTranslations = new Hashtable<>();

        for (Translation translation : translations) {
            if(!distinctTranslations.keySet().contains(translation.getOriginal().toLowerCase())) {
                distinctTranslations.put(translation.getOriginal().toLowerCase(), translation);
            }
        }

        return distinctTranslations;
    }

    /**
     * Sorting by translation number from highest to lowest means the distinct step keeps the
     * highest-numbered entry per word. translateString passes lower-cased runs here, the
     * non-letter runs included.
     */
    public static Hashtable<String, Translation> translations(String language, List<String> words) {
        List<Translation> allTranslations = SLMDB.getInstance().daoSession().getTranslationDao().queryBuilder()
                .where(TranslationDao.Properties.Language.eq(language))
                .where(TranslationDao.Properties.Original.in(words))
                .orderDesc(TranslationDao.Properties.Translation_number)
                .list();

        return distinctFromTranslations(allTranslations);
    }

    private String language;

    public Translator(String language) {
        this.language = language;
    }

    /**
     * Letter runs are looked up case-insensitively, and a run spelled sl in any case becomes SL
     * without a lookup. The capital check only tests A to Z, so a word starting with a non-ASCII
     * capital keeps the translation's own case. notTranslatedWords may be null. When it is given,
     * it only receives words the persistent cache had not stored before, so a word missing in
     * several calls is reported once.
     */
    public String translateString(String toTranslate, List<String> notTranslatedWords) {
        boolean romansActive = SLMDB.getInstance().getShowRomanNumerals();
        List<WordItem> items = compsFromString(toTranslate);
        List<String> words = new ArrayList<>();
        for (WordItem it:items) {
            words.add(it.word.toLowerCase());
        }

        Hashtable<String, Translation> map = translations(language, words);

        List<String> translatedItems = new ArrayList<>();
        for (WordItem item:items) {
            if (item.type.equals(CharType.LETTER)) {
                if (item.word.toLowerCase().equals("sl")) {
                    translatedItems.add("SL");
                } else {
                    String trans = findTranslation(item.word, map);
                    if (trans != null) {
                        if (item.word.charAt(0) >= 'A' && item.word.charAt(0) <= 'Z') {
                            trans = trans.substring(0, 1).toUpperCase() + trans.substring(1);
                        }
                        translatedItems.add(trans);
                    } else {
                        translatedItems.add(item.word);

                        // True only on the first sighting of the lower-cased, trimmed word, also
                        // across app restarts, because the set lives in preferences.
                        boolean markAsNew = NotTranslatedWordsCache.cacheNotTranslatedWord(SLMApi.getSLMApiContext(), item.word);

                        if(notTranslatedWords != null && markAsNew)
                        notTranslatedWords.add(item.word);
                    }
                }
            } else if (item.type.equals(CharType.NUMBER) && romansActive) {
                // Only done when the Roman numeral setting read at the start is on; otherwise
                // digits fall through unchanged.
                translatedItems.add(romanunicode(item.word));
            } else {
                translatedItems.add(item.word);
            }
        }
        // Joining with an empty separator rebuilds the text, because separators were kept as items
        // of their own.
        return TextUtils.join("", translatedItems);
    }

    @Nullable
    private String findTranslation(@Nullable String original) {
        return findTranslation(original, translations.get(language));
    }

    @Nullable
    private String findTranslation(@Nullable String original, Hashtable<String, Translation> translationsByWord) {
        if (original == null || translationsByWord == null) return null;

        Translation translation = translationsByWord.get(original.toLowerCase());

        if (translation == null) {
            return null;
        } else {
            return translation.getTranslation();
        }
    }

    // Groups consecutive characters of the same type; every digit becomes its own item.
    @NonNull
    private List<WordItem> compsFromString(@Nullable String message) {
        List<WordItem> items = new ArrayList<>();
        if (message != null) {
            // Starting from NONE means the first character always differs, so the list begins with
            // an empty NONE item that adds nothing when joined. A null message gives an empty
            // list. An empty message gives just that one empty item.
            CharType prevCharType = CharType.NONE;
            String currentWord = "";
            for (int i = 0; i < message.length(); i++) {
                char character = message.charAt(i);
                CharType type = CharType.charTypeForChar(character);
                if (!type.equals(prevCharType)) {
                    if (type.equals(CharType.NUMBER) || prevCharType.equals(CharType.NUMBER)) {
                        WordItem item = new WordItem();
                        item.word = currentWord;
                        item.type = prevCharType;
                        items.add(item);
                        currentWord = "" + character;
                    } else {
                        WordItem item = new WordItem();
                        item.word = currentWord;
                        item.type = prevCharType;
                        items.add(item);
                        currentWord = "" + character;
                    }
                } else {
                    if (type.equals(CharType.NUMBER) || prevCharType.equals(CharType.NUMBER)) {
                        WordItem item = new WordItem();
                        item.word = currentWord;
                        item.type = prevCharType;
                        items.add(item);
                        currentWord = "" + character;
                    } else {
                        currentWord += character;
                    }
                }
                prevCharType = type;
            }
            // The last run is flushed here, after the loop, because the loop only emits a run when
            // the next character starts another.
            WordItem item = new WordItem();
            item.word = currentWord;
            item.type = prevCharType;
            items.add(item);
        }
        return items;
    }

    private class WordItem {
        CharType type;
        String word;
    }

    // Maps the last digit of the number to a Roman numeral character.
    @NonNull
    private static String romanunicode (@NonNull String string) {
        String s = "0";
        try {
            // Only the last digit counts: "12" gives 12 % 10 = 2 and the case-2 character. Zero
            // gives "0", and so does any text that parseInt rejects, such as a value beyond int
            // range.
            switch (Integer.parseInt(string)%10) {
                case 1: s = "\u2160"; break;
                case 2: s = "\u2161"; break;
                case 3: s = "\u2162"; break;
                case 4: s = "\u2163"; break;
                case 5: s = "\u2164"; break;
                case 6: s = "\u2165"; break;
                case 7: s = "\u2166"; break;
                case 8: s = "\u2167"; break;
                case 9: s = "\u2168"; break;
                default: s = "0"; break;
            }
        } catch (Exception e){
            s = "0";
        }

        return s;
    }

    /**
     * Delegates to SessionCache, which falls back to the device locale's language when none was
     * saved.
     */
    public static String getLanguage(@NonNull Context context) {
        return SessionCache.getLanguage(context);
    }

    public static void setLanguage(@NonNull Context context, @NonNull String language) {
        SessionCache.setLanguage(context, language);
    }
}
