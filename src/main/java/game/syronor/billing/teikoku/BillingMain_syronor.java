/*
 * Asks a payment server for the status of this app and user, then either opens a store page in the
 * browser or reports the result through hooks that a subclass can override. start_Billing records
 * the item, and payInfo sends the request. The dataLoad callback parses the reply and passes it to
 * pay_result, which picks the outcome. http_flag persists between calls and decides how a repeated
 * zero result is handled.
 */
package game.syronor.billing.teikoku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import game.syronor.billing.common.http.httpres;

public class BillingMain_syronor {

	private Activity act;
	public boolean http_flag;

	private httpres http;

	private String dlContent;
	private String pacName;
	private String uid;
	private String item;

	public BillingMain_syronor( Activity _act ,String _dlContent ,String _uid ){
		act = _act;
		http_flag = true;
		dlContent = _dlContent;
		uid = _uid;
		pacName = act.getPackageName();
	}

	/**
	 * Stores the item code that pay_result and syronorBrowser read later.
	 */
	public void start_Billing(String _item){
		item = _item;
		payInfo();
	}


	public void payInfo() {
		// Releases any earlier request first, so only one is held at a time.
		if (http != null) {
			http.free_httpres();
			http = null;
		}

		String url = new String(
				"https://android.store.example/app/item/paymentcheck.php?"
				+"pname=" + pacName
				+ "&u_id=" + uid);

		ConnectivityManager mConnectivity = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();

		// With no connected network no request is sent, and the error hook gets NOTACCESS.
		if ( info != null && info.isConnected() ){
			http = new httpres( act, url,false ) {
				@Override
				public void dataLoad(String str) {
					String tmp = str;
					// Fields are colon-separated. For example, 0:DATAOK1x:DATAOK2y gives point 0,
					// rePay DATAOK1x and contentInfo DATAOK2y, while a lone 5 gives point 5 with
					// both strings empty.
					String[] dl = tmp.split(":", 0);


					int payPoint_5 = 0;
					String payPoint_re = "";
					String contentInfo = "";
					String itemInfo = "";
					boolean dlok_flag = false;
					int data_count = dl.length;

					payPoint_5 = payPoint_re( dl[0] );

					if( payPoint_5 != -1 ){
						if( data_count > 1 ){
							String kuge5_1 = "DATAOK1";

							if( dl[1].indexOf(kuge5_1) != -1 ){
								payPoint_re = dl[1];

								if( data_count > 2 ){
									String kuge5_2 = "DATAOK2";
									if( dl[2].indexOf(kuge5_2) != -1 ){
										contentInfo = dl[2];
										dlok_flag = true;


									}else{
										payInfo_error( str );
									}

								}else{
									dlok_flag = true;
								}

							}else if( dl[1].indexOf("DATAOK2") != -1 ){
								contentInfo = dl[1];
								dlok_flag = true;

							}else{

								payInfo_error( str );

							}

						}else{
							dlok_flag = true;
						}

					}else{

						payInfo_error( str );

					}


					if( dlok_flag ){
						pay_result( payPoint_5,payPoint_re,contentInfo );
					}


				}
			};
			http.execute("start");
		}else
		{
			payInfo_error( "NOTACCESS" );
		}

	}

	/**
	 * Returns -1 for text that is not an int, so a reply of -1 is handled the same way as a parse
	 * failure.
	 */
	public int payPoint_re( String re ){
		int re_i;

		try{
			re_i = Integer.parseInt(re);
		}
		catch (NumberFormatException e) {
			return -1;
		}

		return re_i;

	}

	public void pay_result( int pp5 ,String rePay ,String getItem ){
		String contentK = dlContent;

		String reKuge[];
		String itemKuge[];
		int rePop = pp5;

		// Opens the store page only for a zero point whose rePay equals the constructor's
		// dlContent and that carries no item data. Every other result goes to item_Get as
		// comma-split lists.
		if( rePop == 0 && rePay.equals(contentK) && getItem.equals("") ){

			// The first such result clears the flag and opens the browser, and the next one sets
			// the flag again and calls notBilling.
			if( http_flag && !item.equals("") ){
				http_flag = false;

				syronorBrowser();

			}else{

				http_flag = true;
				notBilling();
			}



		}else{

			reKuge = rePay.split(",", 0);
			itemKuge = getItem.split(",", 0);

			http_flag = true;
			item_Get( pp5,reKuge,rePay,itemKuge );

		}

	}

	public void notBilling(){}

	public void item_Get( int popo,String[] pay ,String pay1 ,String[] item ){}

	public void payInfo_error( String str ){
		String url_str = str;

		biillingError( url_str );
	}

	public void biillingError( String str3 ){}



	private void syronorBrowser(){
		String url;

		url = "https://android.store.example/app/item/store.php?"
			+"item_code="+item
			+"&pname=" + pacName
			+ "&u_id=" + uid;

		Uri uri = Uri.parse( url );
		Intent i = new Intent( Intent.ACTION_VIEW ,uri );
		act.startActivity(i);
	}


}
