package syronor.execreate.magicalgirls;

/**
 * コンパイル設定用 Java ファイル
 *
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;

	public static final String APPLICATION_ID = "syronor.execreate.magicalgirls";
	public static final String BUILD_TYPE = "release";
	public static final String VERSION_NAME = "1.1.0g";
	public static final int VERSION_CODE = 110;
}
