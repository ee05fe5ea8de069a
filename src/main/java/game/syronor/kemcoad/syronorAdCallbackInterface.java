package game.syronor.kemcoad;

/**
 * syronorAd class callback
 */
public interface syronorAdCallbackInterface {
    /**
     * Called after the ad data for a language has been saved. The value passed is LANGUAGE_JA (1)
     * after both the English and the Japanese save.
     */
    void adUpLoad(int loadlanguage);
}
