/*
 * Events a host implements to hear of ad loads, closes, opens, clicks, rewards and errors.
 */
package game.syronor.kemcoadmob;

/**
 * syronorAdSdk無料広告で使われるコールバック
 */
public interface syronorAdMobCallbackInterface {
    public void adLoad();
    public void adClose();
    public void adOpen();
    public void adClick();
    public void adError(int errcode);
    public void adUserEarnedReward();
	public void adErrorMessage(int err_code, String err_msg);
}
