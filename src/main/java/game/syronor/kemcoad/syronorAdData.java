/*
 * Holds one language's parsed ad payload: header strings such as the end day and jump URL, a list
 * of per-ad maps, a matching list of bitmaps, and a weight total. The single setAddata and
 * setAdImg calls append to their list. The list setters replace the list with a copy of the
 * argument, and the getters return the held list itself.
 */
package game.syronor.kemcoad;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * JSONLoad:Holder
 */

public class syronorAdData {
    /**
     * データ抽出リスト
     * String appid        : アプリID                                                           :
     * String platform     : データ取得元プラットフォーム                                       :
     * String endday       : 広告表示期限                                                       :
     * String jumpurl      : ジャンプURL                                                        :
     * String utmsource    :                                                                    :
     * String utmcampaign  :                                                                    :
     * List<Map<String,Object>> addata : 広告データ                                             :
     */

    /**
     * アプリID保存
     */
    private String appid;

    public void setAppid(String str) {
        appid  = str;
    }

    public String getAppid() {
        return appid;
    }

    /**
     * プラットフォーム保存
     */
    private String platform;

    public void setPlatform(String str) {
        platform  = str;
    }

    public String getPlatform() {
        return platform;
    }

    /**
     *  表示期限保存
     */

    private String endDay;

    public void setEndDay(String str) {
        endDay  = str;
    }

    public String getEndDay() {
        return endDay;
    }

    /**
     *  ジャンプアドレス保存
     */

    private String jumpurl;

    public void setJumpurl(String str) {
        jumpurl  = str;
    }

    public String getJumpurl() {
        return jumpurl;
    }

    /**
     * utm_source保存
     */
    private String utmsource;

    public void setUtmsource(String str) {
        utmsource  = str;
    }

    public String getUtmsource() {
        return utmsource;
    }

    /**
     * utm_campaign保存
     */
    private String utmcampaign;

    public void setUtmcampaign(String str) {
        utmcampaign  = str;
    }

    public String getUtmcampaign() {
        return utmcampaign;
    }

    /**
     *  広告データ保存
     */
    private List<Map<String, Object>> addata = new ArrayList<Map<String, Object>>();
    /**
     * 加算
     * @param addatalist
     */
    public void setAddata(Map<String, Object> addatalist){
        // Appends one ad map; it does not replace the list.
        addata.add(addatalist);
    }

    public Map<String, Object> getAddata(int idx) {
        // An index outside the list throws IndexOutOfBoundsException.
        return addata.get(idx);
    }

    /**
     * Replaces the list with a copy, so later changes to the argument do not reach this holder; a
     * null argument throws in the ArrayList constructor.
     */
    public void setAddataList(List<Map<String, Object>> addatalist){
        addata.clear();
        addata = null;
        addata = new ArrayList<Map<String, Object>>(addatalist);
    }

    public List<Map<String, Object>> getAddataList() {
        // Returns the held list itself, so changes by the caller change this holder.
        return addata;
    }

    /**
     * 広告イメージ
     */
    private List<Bitmap> adimgres = new ArrayList<Bitmap>();

    /**
     * 加算
     * @param btmp
     */
    public void setAdImg(Bitmap btmp){
        // Appends one bitmap; index order is expected to follow the addata maps.
        adimgres.add(btmp);
    }

    /**
     * 特定対象イメージ取得
     * @param idx
     * @return
     */
    public Bitmap getAdImg(int idx) {
        // An index outside the list throws IndexOutOfBoundsException.
        return adimgres.get(idx);
    }

    /**
     * Replaces the bitmap list with a copy of the argument, as setAddataList does for the maps.
     */
    public void setAdImgList(List<Bitmap> adimgreslist){
        adimgres.clear();
        adimgres = null;
        adimgres = new ArrayList<Bitmap>(adimgreslist);
    }

    public List<Bitmap> getAdImgList() {
        return adimgres;
    }

    /**
     * 合計
     */
    public int weighttotal = 0;
}
