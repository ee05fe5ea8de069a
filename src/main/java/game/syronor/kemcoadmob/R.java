package game.syronor.kemcoadmob;

/**
 * kemcoadmobライブラリのリソースID
 */
public final class R {
	private R() {}

	public static final class id {
		private id() {}

		public static final int consent_webview = 2131296340;
		public static final int progressBarLayout = 2131296403;
	}
	public static final class layout {
		private layout() {}
		public static final int ump_activity = 2131492923;
	}
	public static final class string {
		private string() {}

		public static final int err_ump_not_access = 2131623996;
		public static final int err_ump_not_access_title = 2131623997;
		public static final int err_not_access = 2131623992;
		public static final int err_not_access_title = 2131623993;
		public static final int err_ump_Failure = 2131623994;
		public static final int err_ump_Failure_title = 2131623995;
		public static final int ump_end_button = 2131624166;
		public static final int kemcoadmob_version = 2131624127;
	}

}
