package ch.quaberen.mobile.android.sdk.access;

/**
 * The Interface LanguageCallback.
 */
public interface LanguageCallback {

    /**
     * Returns the preferred user language.
     *
     * @return string representing the preferred language of the user
     */
    String getLanguage();

}
