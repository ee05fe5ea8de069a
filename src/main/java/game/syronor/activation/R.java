package game.syronor.activation;

/**
 * R = Resource
 * 
 * アダプタのリソースID定義
 */
public final class R {

	private R() {}

	/**
	 * 文字列リソース
	 */
	public static final class string {

		private string() {}

		public static final int ka_cancel = 0x7f0e0063;
		public static final int ka_checking_license = 0x7f0e0064;
		public static final int ka_contacting_server = 0x7f0e0065;
		public static final int ka_quit_button = 0x7f0e0079;
		public static final int ka_buy_button = 0x7f0e0062;
		public static final int ka_licensing = 0x7f0e0070;
		public static final int ka_unlicensed_dialog_body = 0x7f0e0085;
		public static final int ka_syronor_web = 0x7f0e006f;
		public static final int ka_proceed = 0x7f0e0078;
		public static final int ka_mailbody = 0x7f0e0073;
		public static final int ka_mailconfirm = 0x7f0e0074;
		public static final int ka_mailtitle = 0x7f0e0075;
		public static final int ka_mail_button = 0x7f0e0072;
		public static final int ka_thanks_purchase = 0x7f0e007e;
		public static final int ka_thanks_title = 0x7f0e007f;

		public static final int ka_access_timed_out = 0x7f0e005e;

		public static final int ka_not_purchased = 0x7f0e0076;
		public static final int ka_over_quota = 0x7f0e0077;
		public static final int ka_error = 0x7f0e0068;

		public static final int ka_success_dialog = 0x7f0e007d;
		public static final int ka_different_device = 0x7f0e0066;
		public static final int ka_invalid_device = 0x7f0e006e;
		public static final int ka_invalid_cookie = 0x7f0e006d;
		public static final int ka_failed_message = 0x7f0e006a;
		public static final int ka_failed_message2 = 0x7f0e006b;
		public static final int ka_failed_message3 = 0x7f0e006c;
		public static final int ka_success = 0x7f0e007c;
		public static final int ka_failed = 0x7f0e0069;
		public static final int ka_bracket_o = 0x7f0e0061;
		public static final int ka_bracket_c = 0x7f0e005f;
		public static final int ka_bracket_d = 0x7f0e0060;

		public static final int ka_server_failure = 0x7f0e007b;

		public static final int ka_access_3g = 0x7f0e005d;
		public static final int ka_licensing_title = 0x7f0e0071;
		public static final int ka_empty_error = 0x7f0e0067;
		public static final int ka_version = 0x7f0e0086;
		public static final int ka_unknown_error = 0x7f0e0084;
		public static final int ka_server_error = 0x7f0e007a;

		public static final int hello_world = 0x7f0e005c;
		public static final int menu_settings = 0x7f0e00c2;
		public static final int title_activity_tstore_activations = 0x7f0e00e4;

		public static final int ka_tstore_auth_error = 0x7f0e0080;
		public static final int ka_tstore_no_internet_error = 0x7f0e0081;
		public static final int ka_tstore_no_tstore_error = 0x7f0e0082;
		public static final int ka_tstore_unknown_error =0x7f0e0083;

	}

	public static final class drawable {

		private drawable() {}

		/** Applicationのアイコン */
		public static final int ic_launcher = 0x7f080075;
	}
}
