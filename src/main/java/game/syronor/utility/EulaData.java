/*
 * Mutable holder: consent flag starts false; four form and version strings start null.
 */
package game.syronor.utility;

public class EulaData {

	//変数
	public boolean eula_consentFlag = false;
	public String eula_ppForm = null;
	public String eula_ppFormVersion = null;
	public String eula_consentForm = null;
	public String eula_consentFormVersion = null;
}
