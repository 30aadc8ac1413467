package de.norrebex.slmapi.request.listeners;

import de.norrebex.slmapi.models.Translation;

import java.util.List;

/**
 * Callback for translation queries; results may arrive in batches, signalled through hasMore.
 */
public abstract class TranslationsListener {

    /**
     *
     * @param translations List of Translations
     * @param hasMore True if there are more translations left that match the given filter.
     */
    public abstract void onSuccess(List<Translation> translations, boolean hasMore);

    public abstract void onFailure(int code, String message);

}
