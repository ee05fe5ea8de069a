/*
 * Parses a comma-separated list of "="-separated entries into a map from each entry's first field
 * to its third field read as an integer, and answers lookups on that map. A value of 0 counts as
 * non-consumable and any other value as consumable. itemList keeps the keys in input order for
 * syronorItemList.
 */
package game.syronor.billing.gplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyronorInventory{
    private static final int NOT_CONSUMABLE=0;
    private static final String TAG = "SyronorInventory";
    private Map<String,Integer> mInventory = new HashMap<>();
    private List<String> itemList =new ArrayList();

    // syronor 決済に使っていい(=復元していい)アイテムリスト
    public List<String> syronorItemList(){
        return itemList;
    }

    public SyronorInventory(String itemData) {

        String[] dataArr = itemData.split(",");
        // An empty string, or one whose first entry contains ERR, leaves the inventory empty.
        if(dataArr.length > 0 && !dataArr[0].equals("") && !dataArr[0].contains("ERR")){
            for (String line : dataArr) {
                //商品名、	商品ID、恒久の場合は0、消費型の場合は点数
                String[] buf = line.split("=");
                if(buf.length > 0 && !buf[0].equals("")) {
                    // A repeated key keeps its last value in the map but is added to itemList each
                    // time.
                    mInventory.put(buf[0], Integer.parseInt(buf[2]));
                    itemList.add(buf[0]);
                }
            }
        }
    }
    public boolean isEmpty() {
        return (mInventory.size() == 0);
    }

    public boolean exists(String itemid){
        return mInventory.containsKey(itemid);
    }

    public boolean isConsumable(String itemid)
    {
        //取得型
        if(mInventory.get(itemid) == 0){
            return false;
            //消費型
        }else{
            return true;
        }

    }
    public Integer getConsumablePoint(String itemid){return mInventory.get(itemid);}

    /**
     * Order follows HashMap iteration, not the input order that itemList keeps.
     */
    public String[] getConsumableItems() {
        ArrayList<String> arr = new ArrayList<String>();
        for ( Map.Entry<String,Integer> entry : mInventory.entrySet() ) {
            if( entry.getValue() != 0) arr.add( entry.getKey() );
        }
        return arr.toArray(new String[0]);
    }

    public String[] getAllItems() {
        ArrayList<String> arr = new ArrayList<String>();
        for ( Map.Entry<String,Integer> entry : mInventory.entrySet() ) {
            arr.add( entry.getKey() );
        }
        return arr.toArray(new String[0]);
    }

}
