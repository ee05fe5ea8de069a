/*
 * Operations a billing backend exposes: setup, purchase, restore, lifecycle and activity-result
 * forwarding.
 */
package game.syronor.billing;

import android.content.Intent;

public interface ISyronorBillingObserver{

	void startBilling(String itemCode);

	void initializeBilling();

	void onActivityResult(int arg0, int arg1, Intent arg2);

	void onResume();

	void onDestroy();

	void startRestore();
}
