package game.syronor.billing;

/**
 * R = Resource
 *
 * 課金ライブラリのリソースID定義
 */
public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int kb_age_check_dialog_body = 0x7f0900d8;
        public static final int kb_age_check_dialog_listview = 0x7f0900d9;
        public static final int textView1 = 0x7f0900da;
        public static final int textView2 = 0x7f0900db;
    }

    public static final class integer {
        private integer() {
        }

        /** Google Playパス利用ユーザーの1日あたりのポイント上限 */
        public static final int kb_playpass_limit_point = 0x7f0a0000;
    }

    public static final class layout {
        private layout() {
        }

        public static final int kb_age_check_dialog = 0x7f0c003c;
        public static final int kb_age_check_row = 0x7f0c003d;
    }

    public static final class string {
        private string() {
        }

        public static final int kb_add_point = 0x7f0e00e7;
        public static final int kb_billing_error = 0x7f0e00e8;
        public static final int kb_blacklist = 0x7f0e00e9;
        public static final int kb_close = 0x7f0e00ea;
        public static final int kb_connecting = 0x7f0e00eb;
        public static final int kb_error_canceled = 0x7f0e00ec;
        public static final int kb_market_error = 0x7f0e00ed;
        public static final int kb_offline = 0x7f0e00ee;
        public static final int kb_playpass_user_item = 0x7f0e00ef;
        public static final int kb_point_unit = 0x7f0e00f0;
        public static final int kb_point_unit_front = 0x7f0e00f1;
        public static final int kb_price_yen = 0x7f0e00f2;
        public static final int kb_purchase_thanks = 0x7f0e00f3;
        public static final int kb_restore_nothing = 0x7f0e00f4;
        public static final int kb_sku_already_owned = 0x7f0e00f5;
        public static final int kb_sku_invalid = 0x7f0e00f6;
        public static final int kb_sku_over_limit = 0x7f0e00f7;
        public static final int kb_sku_over_playpass = 0x7f0e00f8;
        public static final int kb_sku_over_point = 0x7f0e00f9;
        public static final int kbt_error_failed_itemdata = 0x7f0e00fa;
        public static final int kbt_error_server = 0x7f0e00fb;
        public static final int kb_purchase_not_confirmed = 0x7f0e00fc;
    }
}
