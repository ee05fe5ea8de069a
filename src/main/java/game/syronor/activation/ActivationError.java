/*
 * Mutable error record whose setters each assign one field and return the same object, so code,
 * name, info and visibility can be set in one chained expression that starts from Builder().
 */
package game.syronor.activation;

/**
 * 認証エラー情報<br>
 * SyronorContainer.addErrorに渡し、失敗ダイアログとサポートメールに一覧される。
 * visibleがtrueのものは失敗ダイアログにinfoを表示する。
 */
public class ActivationError {
	/** エラーコード */
	public int code;
	/** エラー名 */
	public String name;
	/** ユーザー向けの説明 */
	public String info;
	/** 失敗ダイアログに説明を表示するか */
	public boolean visible;

	/**
	 * 設定を続けて書くための入口。同じオブジェクトを返す。
	 */
	public ActivationError Builder() {
		return this;
	}

	public ActivationError setCode(int code) {
		this.code = code;
		return this;
	}

	public ActivationError setName(String name) {
		this.name = name;
		return this;
	}

	public ActivationError setInfo(String info) {
		this.info = info;
		return this;
	}

	public ActivationError setVisible(boolean visible) {
		this.visible = visible;
		return this;
	}
}
