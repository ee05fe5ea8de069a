package game.syronor.sendmail;

/**
 * リソース
 */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        /** ダイアログのボタン文字列(キャンセル) */
        public static final int sm_button_cancel = 2131624153;

        /** ダイアログのボタン文字列(faq) */
        public static final int sm_button_faq = 2131624154;

        /** ダイアログのボタン文字列(問い合わせ) */
        public static final int sm_button_inquiry = 2131624155;

        /** ダイアログの本文 */
        public static final int sm_dialog_body = 2131624156;

        /** ダイアログのタイトル */
        public static final int sm_dialog_title = 2131624157;

        /** FAQのURL */
        public static final int sm_faq_url = 2131624158;

        /** メール本文 */
        public static final int sm_mail_body = 2131624159;

        /** ライブラリのバージョン */
        public static final int sm_version = 2131624160;
    }
}
