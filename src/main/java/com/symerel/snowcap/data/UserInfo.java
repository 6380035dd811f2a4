package com.symerel.snowcap.data;

import java.util.Date;

/**
 * ユーザ情報を持っておくオブジェクト
 *
 */
public class UserInfo {
	/**
	 * ユーザID
	 */
	public String user_id;
	/**
	 * ユーザ名
	 */
	public String user_name;

	/**
	 * セッションキー
	 */
	public String session_key;

	/**
	 * 作成時間
	 */
	public Date create_time;
}
