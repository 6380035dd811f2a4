/*
 * Holds one genre's category id and name and builds them from server JSON, either into an existing
 * object through parseJSON or as a new list through parseJSONArray.
 */
package com.symerel.snowcap.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アニメージャンルリストを保持しておくオブジェクト
 *
 */
public class GenreInfo {
	public int category_id;
	public String name;
	
	public GenreInfo() { }
	
	public GenreInfo(int id, String name) {
		this.category_id = id;
		this.name = name;
	}
	
	/*
	 * JSONObjectから生成
	 */
	public void parseJSON(JSONObject json) {
		// A JSONException stops parsing at the failing key and keeps whatever was already set.
		try {
			if(json.has("category_id")){
				this.category_id = json.getInt("category_id");
			}
			if(json.has("name")){
				this.name = json.getString("name");
			}
		} catch (JSONException e) {
			return;
		}
	}
	
	/*
	 * JSONArrayから取得
	 */
	public static ArrayList<GenreInfo> parseJSONArray(JSONArray json) {
		// Returns null for a null array but an empty list for an empty one. Unlike parseJSON, both
		// keys are required here: an element that is not an object or lacks either key is skipped,
		// and the loop goes on to the next index.
		ArrayList<GenreInfo> rtnlist = null;
		if(json != null){
			rtnlist = new ArrayList<GenreInfo>();
			for(int i =0; i < json.length(); i++){
				try{
					GenreInfo gi = new GenreInfo();
					JSONObject obj = (JSONObject)json.get(i);
					gi.category_id = obj.getInt("category_id");
					gi.name = obj.getString("name");
					rtnlist.add(gi);
				}catch(Exception e){
					continue;
				}
			}
		}
		return rtnlist;
	}
}
