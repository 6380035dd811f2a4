package com.symerel.snowcap.data;

/**
 * ログイン情報を保持しておくオブジェクト
 *
 */
public class LoginInfo {
	// セッションキー
	public String mSessionKey = null;
	// ユーザ名
	public String mUsername = null;
	// ユーザID
	public String mUserId = null;
}
