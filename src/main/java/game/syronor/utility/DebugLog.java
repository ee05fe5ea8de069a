package game.syronor.utility;

/**
 * ログ出力
 * リリース用にメソッドを空にして出力しない
 *
 */
public class DebugLog {
    /**
     * ログ出力用のメソッド
     * リリース版では何も出力しない
     * @param type		ログタイプ
     * @param message	ログメッセージ
     */
    public static void Log( String type , String message ){
    }

}
