package syronor.execreate.res;

/**
 * リソース定義用 Java ファイル
 *
 */
public final class R {
	private R() {
	}
}
