package game.syronor.kemcoad;

/**
 * syronorAd class callback
 */
public interface syronorAdCallbackInterface {
    /**
     * Called after the ad data for a language has been saved, with that language: LANGUAGE_EN (0)
     * after the English save, LANGUAGE_JA (1) after the Japanese save.
     */
    void adUpLoad(int loadlanguage);
}
