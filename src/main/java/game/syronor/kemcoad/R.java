package game.syronor.kemcoad;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int alphaback = 2131230801;
        public static final int bg_progress = 2131230804;
        public static final int circle_progress = 2131230813;
        public static final int close_ad_tab = 2131230814;
        public static final int label_bg = 2131230843;
        public static final int rv = 2131230865;
        public static final int text_oval_bg = 2131230868;

        private drawable() {
        }
    }

    public static final class id {
        public static final int adframe = 2131296318;
        public static final int closebtn = 2131296338;
        public static final int counttext = 2131296343;
        public static final int kemcoad = 2131296382;
        public static final int kemcoad_back = 2131296383;
        public static final int progresscount = 2131296406;
        public static final int rectangle = 2131296408;
        public static final int rectangle_frame = 2131296409;

        private id() {
        }
    }

    public static final class layout {
        public static final int kemcoad = 2131492908;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131623969;
        public static final int kemcoad_version = 2131624126;

        private string() {
        }
    }
}
