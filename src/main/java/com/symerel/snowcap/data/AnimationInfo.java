/*
 * Holds one animation's metadata as public fields, filled from a server JSON object by parseJSON
 * and compared field by field by isEqual. parseJSON copies each key that is present, parses size
 * and category_id from their string form, and builds web_url from data_id through SnowcapAPI
 * rather than reading it from the JSON. getCreateTime converts the stored create_time for display
 * without changing it. A shared static instance supplies a Comparator that orders files newest
 * first by modification time.
 */
package com.symerel.snowcap.data;

import com.symerel.snowcap.snowcapserver.SnowcapAPI;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アニメーションの情報<br>
 *
 */
public class AnimationInfo implements Serializable {
	/**
	 * srialバージョン
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * データID
	 */
	public String data_id;
	/**
	 * ユーザID
	 */
	public String user_id;
	/**
	 * ユーザ名
	 */
	public String user_name;
	/**
	 * アニメーションタイトル
	 */
	public String title;
	/**
	 * ファイル名
	 */
	public String image_url;
	/**
	 * サムネイルURL(gif)
	 */
	public String thumbnail_gif_url;
	/**
	 * サムネイルURL(jpeg)
	 */
	public String thumbnail_jpeg_url;
	/**
	 * ファイルサイズ
	 */
	public long size;
	/**
	 * アップロード日時
	 */
	public String create_time;
	/**
	 * WEB表示用url
	 */
	public String web_url;
	/**
	 * 投稿時に設定された画像ジャンルのカテゴリID
	 */
	public int category_id;

	/**
	 * Exists so the static getFileDateComparator can create the inner FileDateComparator, which as
	 * a non-static inner class needs an enclosing instance.
	 */
	private static AnimationInfo mAnimationInfo = new AnimationInfo();

	/**
	 * Leaves every field null or zero; callers then set the fields directly or through parseJSON.
	 */
	public AnimationInfo() {

	}

	/**
	 * JSONObjectから、コンストラクタ
	 * @param object JSONObject
	 */
	public AnimationInfo(JSONObject object) {
		parseJSON(object);
	}

	/**
	 * 通信用日付をローカル日付の文字列に変換して返す
	 * @return このオブジェクトが示すcreate_time
	 */
	public String getCreateTime() {
		// Passes the stored create_time, which stays null if no JSON supplied it, to SnowcapAPI
		// for conversion.
		return SnowcapAPI.convertLocalDateStr(this.create_time);
	}

	/**
	 * AnimationInfoの中身が等しいか
	 * @param info   渡すAnimationInfo
	 * @return       等しいなたtrue 異なるならfalse
	 */
	public boolean isEqual(AnimationInfo info) {
		// Starts false, so a null argument yields false.
		boolean isEqual = false;
		if (info != null) {
			// Each string field matches when both sides are null, or when both are non-null and
			// compareTo gives 0; a null title against any non-null title counts as different.
			boolean isId = false;
			if (this.data_id != null && info.data_id != null) {
				isId = this.data_id.compareTo(info.data_id) == 0;
			} else if (this.data_id == null && info.data_id == null) {
				isId = true;
			}

			boolean isUserId = false;
			if (this.user_id != null && info.user_id != null) {
				isUserId = this.user_id.compareTo(info.user_id) == 0;
			} else if (this.user_id == null && info.user_id == null) {
				isUserId = true;
			}

			boolean isUserName = false;
			if (this.user_name != null && info.user_name != null) {
				isUserName = this.user_name.compareTo(info.user_name) == 0;
			} else if (this.user_name == null && info.user_name == null) {
				isUserName = true;
			}

			boolean isTitle = false;
			if (this.title != null && info.title != null) {
				isTitle = this.title.compareTo(info.title) == 0;
			} else if (this.title == null && info.title == null) {
				isTitle = true;
			}

			boolean isImageURL = false;
			if (this.image_url != null && info.image_url != null) {
				isImageURL = this.image_url.compareTo(info.image_url) == 0;
			} else if (this.image_url == null && info.image_url == null) {
				isImageURL = true;
			}

			boolean isGIFURL = false;
			if (this.thumbnail_gif_url != null && info.thumbnail_gif_url != null) {
				isGIFURL = this.thumbnail_gif_url.compareTo(info.thumbnail_gif_url) == 0;
			} else if (this.thumbnail_gif_url == null && info.thumbnail_gif_url == null) {
				isGIFURL = true;
			}

			boolean isJPEGURL = false;
			if (this.thumbnail_jpeg_url != null && info.thumbnail_jpeg_url != null) {
				isJPEGURL = this.thumbnail_jpeg_url.compareTo(info.thumbnail_jpeg_url) == 0;
			} else if (this.thumbnail_jpeg_url == null && info.thumbnail_jpeg_url == null) {
				isJPEGURL = true;
			}

			boolean isWebURL = false;
			if (this.web_url != null && info.web_url != null) {
				isWebURL = this.web_url.compareTo(info.web_url) == 0;
			} else if (this.web_url == null && info.web_url == null) {
				isWebURL = true;
			}

			// size and category_id are primitives and are compared directly, with no null case.
			boolean isSize = this.size == info.size;
			boolean isCategory = this.category_id == info.category_id;

			boolean isTime = false;
			if (this.create_time != null && info.create_time != null) {
				isTime = this.create_time.compareTo(info.create_time) == 0;
			} else if (this.create_time == null && info.create_time == null) {
				isTime = true;
			}

			// All eleven checks must hold; a single differing field makes the result false.
			isEqual = isId && isUserId && isUserName && isTitle && isImageURL
					&& isGIFURL && isJPEGURL && isWebURL && isSize && isCategory && isTime;
		}

		return isEqual;
	}

	/**
	 * AnimationInfoの比較関数を渡す
	 * @return      比較関数
	 */
	private Comparator createFileDateComparator(){
		// Returns a raw Comparator whose compare method actually takes File values, not
		// AnimationInfo.
		return new FileDateComparator();
	}

	/**
	 * AnimationInfoの比較関数を渡す
	 * @return      比較関数
	 */
	public static Comparator getFileDateComparator(){
		// Each call creates a new comparator through the shared static instance.
		return mAnimationInfo.createFileDateComparator();
	}

	/**
	 * JSONObjectから、
	 * @param json JOSNObject
	 */
	public void parseJSON(JSONObject json) {
		// A JSONException stops parsing at the failing key, leaving earlier fields set from this
		// JSON and later ones unchanged.
		try {
			if(json.has("data_id")){
				this.data_id = json.getString("data_id");
			}
			if(json.has("user_id")){
				this.user_id = json.getString("user_id");
			}
			if(json.has("user_name")){
				this.user_name = json.getString("user_name");
			}
			if(json.has("title")){
				this.title = json.getString("title");
			}
			if(json.has("image_url")){
				this.image_url = json.getString("image_url");
			}
			if(json.has("thumbnail_gif_url")){
				this.thumbnail_gif_url = json.getString("thumbnail_gif_url");
			}
			if(json.has("thumbnail_jpeg_url")){
				this.thumbnail_jpeg_url = json.getString("thumbnail_jpeg_url");
			}
			if(json.has("size")){
				// The value is parsed from its string form, so "2048" becomes 2048L; a non-numeric
				// string throws NumberFormatException, which this catch does not cover and which
				// reaches the caller.
				this.size = Long.parseLong(json.getString("size"));
			}
			if(json.has("create_time")){
				this.create_time = json.getString("create_time");
			}
			// Uses the data_id field, which may still hold a value from an earlier call if this
			// JSON has no data_id key. Because this runs before category_id is read, web_url is
			// set even if reading category_id then fails.
			if (this.data_id != null) {
				this.web_url = SnowcapAPI.getWebUrl(this.data_id);
			}
			if(json.has("category_id")){
				this.category_id = Integer.parseInt(json.getString("category_id"));
			}
		} catch (JSONException e) {
			return;
		}
	}

	/**
	 * ファイル更新日時の新しい順に並べる比較関数
	 *
	 */
	public class FileDateComparator implements Comparator<File> {

		@Override
		    public int compare(File filea, File fileb) {
		        // A null argument makes the pair compare as equal (0).
		        if(filea == null || fileb == null) {
		        	return 0;
		        }
		        if(!(filea instanceof File) || !(fileb instanceof File)) {
		        	return 0;
		        }
		        // Newer files sort first: a file modified at 2000 ms against one modified at 1000
		        // ms returns -1.
		        if(filea.lastModified() > fileb.lastModified()) {
		        	return -1;
		        } else if(filea.lastModified() < fileb.lastModified()) {
		        	return 1;
		        } else {
		        	return 0;
		        }
		    }
	}
}
