/*
 * Fetches this app's item list from a fixed server with a GET carrying the package name, parses
 * it, and reports through three abstract callbacks. listGet_start checks connectivity, then runs
 * an httpres task. That task's dataLoad override, on the UI thread, reports errors to
 * itemListError or passes the comma-split entries to item_check. item_check builds one array set
 * covering every entry and a packed set for entries with positive points, then calls itemList and
 * itemPointList in that order.
 */
package game.syronor.billing.common.http;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class itemcodeGet {

    /**
     * The query part already ends with "?", so the pname parameter is appended directly.
     */
    private static final String ITEM_LIST_URL = "https://billing-host.example/app/item/getitemlist.php?";
    private httpres http;
    private String pacname;
    private Activity act;

    public itemcodeGet(Activity act) {
        this.act = act;
        pacname = act.getPackageName();
    }

    public abstract void itemList(int itemNum, String[] itemCode, int[] itemPrice, int[] itemPoint);
    public abstract void itemPointList(int itemNum, String[] itemCode, int[] itemPrice, int[] itemPoint);
    public abstract void itemListError(String err);

    //itememcode一覧の取得
    public void listGet_start(){
        String url= ITEM_LIST_URL+"pname="+ pacname;
        // ネットワークの接続状態を確認
        ConnectivityManager connectivityManager = (ConnectivityManager)this.act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        //ネットワーク接続が確認できない場合はエラーを返す。
        if (ni == null || !ni.isConnected()) {
            // With no active connected network no request is made, and the caller gets only the
            // NOTACCESS error.
            itemListError("NOTACCESS");
            return;
        }

        http = new httpres(act,url,false) {
            @Override
            public void dataLoad(String resData) {
                //返答がエラーの場合はエラーを返す
                if(resData==null||resData=="") {
                    itemListError("ACCESSERROR");
                }else {
                    if(resData.equals("ERR") && !resData.equals("=")  ){
                        itemListError(resData);
                    }else{
                        //レスポンスのデータをアイテムコードとポイントの部分ごとに分解する
                        String[] valueData = resData.split(",", 0);
                        //アイテムコードとポイントを含む配列情報を出力してチェック
                        item_check(valueData);
                    }

                }
            }
        };
        http.execute("start");
    }
    /**
     * Expects entries of the form code=price=points; entries with another field count are skipped
     * but keep their slot.
     */
    private void item_check(String[] cvItem){

        int countPoint=0;
        int pointVal=0;
        String[] fields;
        // The point arrays are packed from index 0 using countPoint, while the item arrays keep
        // each entry's own index, so a skipped entry leaves a null code and a zero price and
        // points in its slot.
        String[] point_code = new String[cvItem.length];
        int[] point_price = new int[cvItem.length];
        int[] point_points= new int[cvItem.length];
        String[] item_code = new String[cvItem.length];
        int[] item_price = new int[cvItem.length];
        int[] item_point= new int[cvItem.length];
        //セパレーター[=]に従ってポイント部分を分割
        for(int i=0; i<cvItem.length ; i++){
            fields = cvItem[i].split("=", 0);

            if (fields.length==3){
                // For "coin100=120=100" the points are 100, so the entry goes into both array
                // sets; "unlock=360=0" goes only into the item arrays.
                pointVal = Integer.parseInt(fields[2]);
                if (pointVal > 0) {
                    point_code[countPoint] = fields[0];
                    point_price[countPoint] = Integer.parseInt(fields[1]);
                    point_points[countPoint] = Integer.parseInt(fields[2]);
                    countPoint++;
                }
                item_code[i] = fields[0];
                item_price[i] = Integer.parseInt(fields[1]);
                item_point[i] = Integer.parseInt(fields[2]);

            }
        }
        //分割したアイテム情報とポイント情報をそれぞれわける。
        //アイテムの情報を返す
        itemList(cvItem.length, item_code,item_price,item_point);
        //ポイントの情報を返す
        itemPointList(countPoint, point_code,point_price,point_points);

    }

}
