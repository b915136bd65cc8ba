/*
 * Picks a column of TEXT by the current language on every call, so a language change shows up on
 * the next text read.
 */
package com.torlaria.platform.android;

/** The SDK's own texts in the language set (TorlaRia.getLang()): en, zh, ko, ja; English otherwise. */
public class BeldelinLang {
	private static final BeldelinLang instance = new BeldelinLang();
	private static final String LANGS = "en|zh|ko|ja";
	private static final String[][] TEXT = {
		{"Loading...", "加载中...", "로딩 중...", "読み込み中..."},
		{"Sign in", "登录", "로그인", "ログイン"},
		{"Bind account", "绑定账号", "계정 연동", "アカウント連携"},
		{"Delete this account and all its roles? This cannot be undone.", "删除此账号及其全部角色？此操作无法撤销。", "이 계정과 모든 캐릭터를 삭제할까요? 되돌릴 수 없습니다.", "このアカウントと全キャラクターを削除しますか？元に戻せません。"},
		{"Delete", "删除", "삭제", "削除"},
		{"Cancel", "取消", "취소", "キャンセル"},
	};

	public static BeldelinLang getInstance() {
		return instance;
	}

	private String t(int row) {
		String lang = TorlaRia.getLang();
		// The first two letters are looked up in LANGS, where the codes sit three characters
		// apart. "zh-CN" gives index 3, which is column 1. "fr", or a code shorter than two
		// letters, gives -1 and falls back to column 0.
		int i = lang.length() < 2 ? -1 : LANGS.indexOf(lang.substring(0, 2).toLowerCase());
		return TEXT[row][i < 0 ? 0 : i / 3];
	}

	public String loading() {
		return t(0);
	}

	String signIn() {
		return t(1);
	}

	String bind() {
		return t(2);
	}

	String destroyMessage() {
		return t(3);
	}

	String delete() {
		return t(4);
	}

	String cancel() {
		return t(5);
	}
}
