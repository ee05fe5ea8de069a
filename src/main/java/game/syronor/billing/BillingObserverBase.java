/*
 * Common base for billing observers that holds the activity and keeps the last download response
 * in the private SyronorBilling preferences under DL_RESPONSE. Subclasses supply startBilling and
 * initializeBilling, and the remaining hooks here are empty.
 */
package game.syronor.billing;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class BillingObserverBase implements ISyronorBillingObserver {
	
	protected static String TAG = "SyronorBillingObserver";

	protected SyronorBillingBaseActivity activity;
	
	public BillingObserverBase(SyronorBillingBaseActivity activity){
		this.activity = activity;
	}
	
	protected void getSkuItemList() {
	}

    protected String getDlResponse() {
		SharedPreferences sp
	        = activity.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		// Returns an empty string when nothing has been saved yet.
		String dlResponse = sp.getString("DL_RESPONSE","");
		return dlResponse;
	}
    
	public void onResume(){}

	protected static String getPurchaseID(Context context) {
		SharedPreferences old_sp
	        = context.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
		SharedPreferences pay_sp
			= context.getSharedPreferences("PAYLIB_KEY", Context.MODE_PRIVATE);
		SharedPreferences new_sp
	        = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Joins values from three preference files, and each missing key adds an empty string; for
		// example, if only UUID_KEY is set, the result is that value alone.
		return old_sp.getString("SYRONOR_ID","") + pay_sp.getString("UUID_KEY", "") + new_sp.getString("SYRONOR_UUID","");
	}

	@Override
	public abstract void startBilling(String itemCode);

	@Override
	public abstract void initializeBilling();

	protected void onSuccess(){}

	public void onDestroy(){}

	protected void saveDlResponse(String response) {
		SharedPreferences sp = activity.getSharedPreferences("SyronorBilling",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("DL_RESPONSE", response);
		// commit writes synchronously, so a getDlResponse call that follows sees the new value.
		editor.commit();
		
	}

}
