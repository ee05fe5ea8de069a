package game.syronor.eula;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static final int consent_activity = 2131492898;
        public static final int eula_activity = 2131492900;
        public static final int prybacy_dialog = 2131492918;
    }

    public static final class id {
        private id() {}

        public static final int consent_webview = 2131296340;
        public static final int dialog_consent_reset = 2131296350;
        public static final int dialog_pp_close = 2131296351;
        public static final int dialog_text_pp = 2131296352;
        public static final int eula_bt_close = 2131296356;
        public static final int eula_webview = 2131296357;
        public static final int progressBarLayout = 2131296403;
    }

    public static final class string {
        private string() {}

        public static final int consent_reset_form_message = 2131623988;
        public static final int dialog_text_pp = 2131623990;
        public static final int dialog_text_reset = 2131623991;
        public static final int err_not_access = 2131623992;
        public static final int err_not_access_title = 2131623993;
        public static final int eula2_no = 2131624020;
        public static final int eula2_yes = 2131624021;
        public static final int eula_end_button = 2131624022;
        public static final int kemcoeula_version = 2131624129;
        public static final int toast_mes_backkey = 2131624165;
    }
}
