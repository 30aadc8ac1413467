package de.norsavex.sl.databases;

import android.os.AsyncTask;
import android.util.Log;

import de.norrebex.slmapi.ApiConstants;
import de.norrebex.slmapi.SLMDB;
import de.norrebex.slmapi.Translator;
import de.norrebex.slmapi.models.Message;
import de.norrebex.slmapi.models.Translation;
import de.norrebex.slmapi.models.TranslationDao;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.TranslationsListener;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.utils.MessageChangedObserver;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/*
 * The static class for managing all the Translations we have stored on the device.
 */
public class WordsDB {
    // The list of all listeners, that should be informed for the onFinish event.
    private static List<OnFinishListener> listenersList = new ArrayList<>();

    // A few fields for downloading all translations.
    private static int languageIndex = 0;
    /**
     * State for one sync run. languageIndex always points at the next language to fetch, and
     * lastItem is the offset within the current language.
     */
    private static long lastItem = 0;
    private static String language;
    // Whether any page of this run stored translations.
    private static boolean translationsStored;

    // The listener for the translation requests.
    private static TranslationsListener translationsListener;

    /***
     * Interface to downloading and storing all Translations from the server into our local database.
     ***/
    public interface OnFinishListener {
        // Called, when the syncing finished successfully.
        void onFinish();

        // Called, when the syncing failed.
        void onError(String error);
    }

    /***
     * Download and store all translations for all user languages from the server into the local database.
     *
     * @param listener An OnFinishListener to response, when the synching finishes.
     */
    public static void syncDatabase(OnFinishListener listener) {
        // The listener is registered before the running check, so a caller joining a sync in
        // progress is informed when that sync ends.
        listenersList.add(listener);

        if (listenersList.size() > 1) {
            // A sync is already running; the listener is informed when it finishes.
            return;
        }

        // A new run starts from the first user language.
        languageIndex = 0;
        translationsStored = false;
        if (Translator.getUserLanguages().length > languageIndex) {
            language = Translator.getUserLanguages()[languageIndex];
            languageIndex++;
            // Downloading resumes after the highest translation number already stored, so only
            // newer translations are requested.
            lastItem = getLastTranslationNumber(language);
        } else {
            // No user languages available: the run ends at once, and the next call starts anew.
            finishRun();
            return;
        }

        translationsListener = new TranslationsListener() {
            @Override
            public void onSuccess(List<Translation> translations, final boolean hasMore) {
                new AsyncTask<List<Translation>, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(List<Translation>... params) {
                        if (params[0].size() > 0) {
                            // Check whether no translations were stored for this language before.
                            QueryBuilder<Translation> builder = SLMDB.getInstance().daoSession().getTranslationDao().queryBuilder();
                            // This must be checked before the insert below. Afterwards the count
                            // would always be positive.
                            boolean isFirst = builder.where(TranslationDao.Properties.Language.eq(language)).count() <= 0;

                            // Translations that are fetched again replace existing rows instead of
                            // failing.
                            SLMDB.getInstance().daoSession().getTranslationDao().insertOrReplaceInTx(params[0]);

                            Message.translateMessagesContainingTranslations(params[0], language, isFirst);
                            translationsStored = true;
                        }

                        return params[0].size();
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        if (hasMore) {
                            // Pages hold 5000 items, matching the limit passed to getTranslations.
                            // For example, a run starting at 12000 next asks from 17000.
                            lastItem += ApiConstants.TRANSLATION_LIMIT;
                            // We got more Translations available.
                            UsersAPI.getTranslations(SLApplication.getAppContext(), language, lastItem, ApiConstants.TRANSLATION_LIMIT, translationsListener);
                        } else {
                            // Are there any languages, which aren't synced yet?
                            if (Translator.getUserLanguages().length > languageIndex) {
                                language = Translator.getUserLanguages()[languageIndex];
                                languageIndex++;
                                // Each language resumes from its own highest stored number.
                                lastItem = getLastTranslationNumber(language);
                                UsersAPI.getTranslations(SLApplication.getAppContext(), language, lastItem, ApiConstants.TRANSLATION_LIMIT, translationsListener);
                            } else {
                                // No more Data available.
                                finishRun();

                                // Any page of the run that stored translations signals a change,
                                // even when the last page is empty.
                                if (translationsStored) {
                                    MessageChangedObserver.messagesDidChange();
                                }
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, translations);
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // Fail! Informs all Callbacks about that.
                for (OnFinishListener listener : listenersList) {
                    // A failure ends the whole run, and the remaining languages are not fetched.
                    // Clearing the list below lets a later call start again.
                    if (listener != null) {
                        listener.onError(response);
                    }
                }
                listenersList.clear();
                Log.e("Fail", response);
            }
        };

        // Try to get the latest translations for our initial language.
        UsersAPI.getTranslations(SLApplication.getAppContext(), language, lastItem, ApiConstants.TRANSLATION_LIMIT, translationsListener);
    }

    /**
     * Informs the listeners that the run has finished. The list is cleared after notifying, so the
     * next syncDatabase call starts a new run.
     */
    private static void finishRun() {
        for (OnFinishListener listener : listenersList) {
            if (listener != null) {
                listener.onFinish();
            }
        }
        listenersList.clear();
    }

    /**
     * Get the highest number of a last translation from a given language.
     *
     * @param language The language to test for.
     * @return The highest translation number for this language.
     */
    public static long getLastTranslationNumber(String language) {
        // Returns the highest Translation_number for the language, or 0 when none is stored, so
        // the download then starts from the beginning.
        Translation lastTranslation = SLMDB.getInstance().daoSession().getTranslationDao().queryBuilder()
                .where(TranslationDao.Properties.Language.eq(language))
                .orderDesc(TranslationDao.Properties.Translation_number)
                .limit(1).unique();

        if (lastTranslation != null) {
            return lastTranslation.getTranslation_number();
        }

        return 0;
    }
}
