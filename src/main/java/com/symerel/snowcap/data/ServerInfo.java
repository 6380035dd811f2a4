package com.symerel.snowcap.data;

/**
 * サーバカスタマイズ情報を保持しておくオブジェクト
 *
 */
public class ServerInfo {
	// サーバインスタンス識別情報
	public String storage;
	// サーバインスタンスバージョン
	public String version;
	// サーバインスタンスドメイン
	public String domain;

}
