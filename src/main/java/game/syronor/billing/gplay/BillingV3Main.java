/*
 * Coordinates a googleBilling instance with a locally saved purchase backup, turning billing
 * events into calls on its own overridable hooks. The constructor builds googleBilling with
 * overrides that forward to init, pay_result, Error and Complete. These in turn call the empty
 * initComplete, biillingError and purchaseComplete hooks that a subclass fills in. pay_result
 * compares a result's items against dlContent to decide whether anything changed, and either path
 * ends with the savePreData backup being cleared.
 */
package game.syronor.billing.gplay;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import game.syronor.billing.SyronorBilling;
import game.syronor.billing.common.http.httpres;

import java.util.ArrayList;
import java.util.List;

public class BillingV3Main {

    static final String TAG = "BillingV3Main";
    public googleBilling googleBilling;
    private Activity act;
    private String item="";
    private httpres http;
    private String pacName;
    /**
     * Comma-separated item codes already delivered. It starts as the constructor's playingItem, is
     * replaced by each item list that pay_result acts on, and is emptied when the Play purchases
     * are reported.
     */
    private String dlContent;
    private boolean http_flag;
    private List<String> app_itemlist;

    public BillingV3Main(Activity act , String playingItem, List<String> itemList) {
        this.act = act;
        this.http_flag = true;
        this.dlContent = playingItem;
        // Copied, so later changes to the caller's list do not reach googleBilling.
        this.app_itemlist = new ArrayList<>(itemList);

        pacName= this.act.getPackageName();
        googleBilling = new googleBilling(this.act,app_itemlist) {
            @Override
            public void initComplete(SyronorInventory i,List<ProductDetails> itemData ) {
                BillingV3Main.this.init(i,itemData);
            }

            @Override
            public void item_Get(int getPoint, String item, String point_item) {
                BillingV3Main.this.pay_result(getPoint,item,point_item);

            }

            @Override
            public void biillingError(String err) {
                BillingV3Main.this.Error(err);

            }

            @Override
            public void purchaseComplete(List<String> itemCode) {
                BillingV3Main.this.Complete(itemCode);
            }

            @Override
            public void getGplayUserUnlockItem(List<Purchase> purchases) {
                SyronorBilling.clearEntitledItem(BillingV3Main.this.act.getApplicationContext());
                BillingV3Main.this.dlContent="";

            }
        };

    }

    public void init(SyronorInventory i, List<ProductDetails> itemData){
         initComplete(i,itemData);
    }

    public void Complete(List<String> itemCode){ purchaseComplete(itemCode); }

    public void get(int getPoint, String[] itembuf, String dlC, String[] pointItem){
        item_Get(getPoint,itembuf,dlC,pointItem);
    }

    public void item_Get(int getPoint, String[] itembuf, String dlC, String[] pointItem){

        savePreData sv = new savePreData(act,pacName);
        sv.savChackFlag(false);//これ以降のバックアップキャンセル
        sv.savBackClear();//バックアップDataを消す

    }

    public void not(){
        notBilling();
    }

    public void notBilling(){
        //ログインは成功したものの、ダウンロードコンテンツがなかった場合
        //やリストア復元がうまく作動しなかった場合や失敗した場合は、
        //バックアップをクリアするのみ.再度起動をかけても復元しない。

        savePreData sv = new savePreData(act,pacName);
        sv.savChackFlag(false);//これ以降のバックアップキャンセル
        sv.savBackClear();//バックアップDataを消す

    }

    public void Error(String bError){
        biillingError(bError);
    }



    public void start_Billing(String itemCode){
        item= itemCode ;
        googleBilling.billingRequest(itemCode);
    }

    public void start_Restore(){
        googleBilling.restoreRequest();
    }

    public void googlebillingClientDisconnect(){
        if (googleBilling != null) {
            googleBilling.billingClientEndConnection();
        }
    }

    /**
     * Returns -1 when itemPoint is not a decimal integer, e.g. "abc" or "", and otherwise its
     * value, e.g. "50" gives 50.
     */
    public int payPoint_re(String itemPoint){

        int point_num;
        try {
            point_num = Integer.parseInt(itemPoint);

        } catch (NumberFormatException e) {
            return -1;
        }

        return point_num;
    }

    /**
     * Rebuilds a result from the saved backup. Entries containing "=" add the part after the first
     * "=" to the point total, and other entries are joined into a comma list of items; the point
     * item string passed on is empty. For "a,p=30,b,q=x" this gives 30 points and the items "a,b".
     */
    public void pay_result(){

        savePreData gpb = new savePreData(act,pacName);

        String subpoint_data ="";
        int point =0;
        String resItem="";
        String[] subpoint_item;
        int getpoint=0;
        subpoint_data = gpb.resBackup();
        subpoint_item= subpoint_data.split(",",0);


        for(int i=0 ; i<subpoint_item.length ; i++) {

            if (subpoint_item[i].indexOf("=") != -1) {
                String[] pointCode = subpoint_item[i].split("=", 0);
                // 数値でないポイントは 0 として扱う
                getpoint = 0;
                try {
                    getpoint = Integer.parseInt(pointCode[1]);
                } catch (NumberFormatException e) {
                }
                point = point + getpoint;
            } else {
                if (resItem.equals("")) {
                    resItem = resItem + subpoint_item[i];
                } else {
                    resItem = resItem + "," + subpoint_item[i];
                }
            }
        }

        pay_result(point,resItem,"");

    }

    /**
     * Returns true when getItemData is empty and false when only check_item is empty. Otherwise,
     * if check_item has a non-empty code, it returns true only if every non-empty code in
     * getItemData appears in check_item. For example, with check_item "a,b", getItemData "b" gives
     * true and "b,c" gives false.
     */
    public boolean dlItemCheck(String check_item, String getItemData){

        //アイテムのダウンロードの可否
        boolean flag=true;
        if(getItemData.equals("")||getItemData==null){
            flag = true;
        }else {

            if(check_item.equals("")||check_item==null){
                flag = false;
            }else {

                String[] dl_item = check_item.split(",", 0);
                String[] get_dl_item = getItemData.split(",", 0);
                for (String aGet_dl_item : get_dl_item) {
                    if (aGet_dl_item.equals("")) {
                        continue;
                    }
                    for (String aDl_item : dl_item) {
                        if (aDl_item.equals("")) {
                            continue;
                        }
                        if (aGet_dl_item.equals(aDl_item)) {
                            flag = true;
                            break;
                        } else {
                            flag = false;
                        }
                    }
                    if (!flag) break;
                }
            }
        }
        return flag;
    }

    public void pay_result(int getPoint, String item, String pointItem){

        // No point gain, no point items and items already covered by dlContent mean nothing new,
        // so only the backup handling runs.
        if(getPoint==0 && dlItemCheck(this.dlContent,item) && pointItem.equals("")){
            //同じコンテンツダウンロード時と破棄でアイテム操作なしの場合はそのまま終了
            notBilling();
        }else {
            // dlContent is updated before item_Get, so a later repeat of the same result takes the
            // notBilling path.
            this.dlContent=item;
            //リスト化
            String[] itemBuf = item.split(",", 0);
            // Splitting an empty pointItem gives one empty string, so itemPointBuf has length 1 in
            // that case.
            String[] itemPointBuf = pointItem.split(",", 0);
            http_flag=true;//httpは、すべてOKという状態で帰す。
            item_Get(getPoint,itemBuf,item,itemPointBuf);
        }
    }

    public void payInfo(){
    }

    public void payInfo_error(String ER){
        http_flag=true;
        biillingError(ER);
    }
    public String getGplayItemList(String[] itemCodeList){
        return googleBilling.getGplayItemList(itemCodeList);
    }



    public void biillingError(String err){ }
    public void initComplete(SyronorInventory i,List<ProductDetails> itemData){}
    public void purchaseComplete(List<String> itemCode){ }

}
