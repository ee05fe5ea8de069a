package game.syronor.newsview;

public final class R {
    private R() {
    }

    public static final class drawable {

        public static final int close_tab = 2131230815;

        public static final int kemcobanner = 2131230841;

        public static final int kemcobanner_en = 2131230842;

        public static final int news_icon_01_1 = 2131230844;

        public static final int news_icon_01_2 = 2131230845;

        public static final int news_icon_01_3 = 2131230846;

        public static final int news_icon_01_4 = 2131230847;

        public static final int news_icon_01_5 = 2131230848;

        public static final int news_icon_01_6 = 2131230849;

        public static final int news_icon_01_7 = 2131230850;

        public static final int news_icon_01_8 = 2131230851;

        public static final int news_icon_01_9 = 2131230852;

        private drawable() {
        }
    }

    public static final class string {

        public static final int app_name = 2131623969;

        public static final int nv_version = 2131624137;

        private string() {
        }
    }
}
