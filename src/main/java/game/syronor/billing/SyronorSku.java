/*
 * Plain holder for one purchasable item: its code, display texts, price, point value, type, icon
 * and validity and availability flags. All fields are public and are filled in by the billing
 * observers.
 */
package game.syronor.billing;

import android.graphics.drawable.Drawable;

/**
 * 市場ごとのアイテムID，アイテムタイプ，
 * ポイント，アイコン(Drawable)，アイテム状態(有効/無効)，
 *
 */
public class SyronorSku {
    /**
     * Codes for why an item cannot be bought; the values only need to be distinct and carry no
     * order.
     */
    protected static final int SKU_NOT_AVAILABLE_ALREADY_OWNED = 4;
    protected static final int SKU_NOT_AVAILABLE_OVER_LIMIT = 3;
    protected static final int SKU_NOT_AVAILABLE_OVER_POINT = 2;
    protected static final int SKU_NOT_AVAILABLE_INVALID = 5;
    protected static final int SKU_NOT_AVAILABLE_OVER_PLAYPASSPOINT_LIMIT = 6;


    public String itemCode;

    public String title;

    public String itemDetail;

    public String pointString;

    public String priceString;

    public double price;

    public int point;

    public int type;

    public Drawable iconImage;

    public boolean isValid = true;

    public boolean isAvailable = true;


    public SyronorSku(){

    }

    public SyronorSku(String itemCode, String title, int point){
        this.itemCode = itemCode;
        this.title = title;
        this.point = point;
    }

}
