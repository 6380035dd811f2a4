/*
 * Fills list rows from AnimationInfo items. A plain item shows its title, user name, creation time
 * and a thumbnail from the download cache. A LocalAnimationInfo shows its file name and
 * modification time, with a bitmap decoded from that file. The image and its surrounding frame are
 * sized from the width and height given to the constructor plus margins converted from dp.
 * Recycled rows are cleared first, because some branches leave fields unset.
 */
package com.symerel.snowcap.animationgif;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symerel.snowcap.Misc;
import com.symerel.snowcap.R;
import com.symerel.snowcap.data.AnimationInfo;
import com.symerel.snowcap.data.LocalAnimationInfo;
import com.symerel.snowcap.snowcapserver.SnowcapDownloadCache;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * GIFアニメーションリスト用 ListView Adapter
 */
public class AnimationGifListAdapter extends ArrayAdapter {
	/** 画像位置の四隅からのマージン（仮） */
	private static final float	IMAGE_MARGIN_DP = 6.0f;
	/** 画像位置の下方向からの追加マージン（仮） */
	private static final float	IMAGE_BOTTOM_MARGIN_DP = 14.0f;
	
	private LayoutInflater	mInflater;
	/** 画像の幅 */
	private int mWidth;
	/** 画像の高さ */
	private int mHeight;
	/** 画像位置の四隅からの実際のマージン */
	private int mMargin;
	/** 画像位置の下方向からの追加マージンの実際の値 */
	private int mBottomMargin;
	
	public AnimationGifListAdapter(Context context, int textViewResourceId, List objects, int width, int height) {
		super(context, textViewResourceId, objects);
		
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mWidth = width;
		mHeight = height;
		
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		
		// The cast truncates; e.g. density 1.5 gives mMargin 9 and mBottomMargin 21.
		mMargin = (int)(IMAGE_MARGIN_DP * displayMetrics.density);
		mBottomMargin = (int)(IMAGE_BOTTOM_MARGIN_DP * displayMetrics.density);
	}
	
	/**
	 * データリストを追加。
	 * AnimationInfo クラスまたは、または継承クラスのみを追加可能。
	 * @param list 追加するlist
	 */
	public void addList(List list) {
		// A null list is ignored; items are added in list order, and each must be an AnimationInfo
		// for the cast in getView.
		if(list != null) {
			for(int i = 0; i < list.size(); i++) {
				add(list.get(i));
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean exists = true;
		
		View view;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.row, null);
			// Records that the row was freshly inflated, so only recycled rows have their old
			// image and text cleared.
			exists = false;
		} else {
			view = convertView;
		}
		
		// Throws ClassCastException if an item is not an AnimationInfo.
		AnimationInfo info = (AnimationInfo)getItem(position);
		
		// 外枠を調整
		ImageView imageFrameIV = (ImageView)view.findViewById(R.id.image_frame);
		ViewGroup.LayoutParams llp = imageFrameIV.getLayoutParams();
		// The frame adds mMargin left and right, mMargin on top and mBottomMargin below; e.g.
		// 100x80 image, mMargin 12 and mBottomMargin 28 give a 124x120 frame.
		llp.width = mWidth + (mMargin * 2);
		llp.height = mHeight + mMargin + mBottomMargin;
		imageFrameIV.setLayoutParams(llp);
		
		// 画像をセット
		ImageView imageView = (ImageView)view.findViewById(R.id.image);
		
		// A recycled row still holds the old bitmap, icon background and text. Clear them, because
		// some branches below set nothing.
		if(exists) {
			imageView.setImageBitmap(null);
			imageView.setBackgroundResource(0);
		}
		
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
		rlp.width = mWidth;
		rlp.height = mHeight;
		// Places the image mMargin in from the frame's top-left corner, inside the margins added
		// above.
		rlp.setMargins(
			mMargin,
			mMargin,
			0,
			0
		);
		imageView.setLayoutParams(rlp);
		
		// TextView に文字をセット
		TextView titleTV = (TextView)view.findViewById(R.id.title);
		TextView userNameTV = (TextView)view.findViewById(R.id.user_name);
		TextView dateTV = (TextView)view.findViewById(R.id.date);
		
		if(exists) {
			titleTV.setText("");
			userNameTV.setText("");
			dateTV.setText("");
		}
		
		LocalAnimationInfo localAnimationInfo = null;
		if(info instanceof LocalAnimationInfo) {
			localAnimationInfo = (LocalAnimationInfo)info;
		}
		
		// The thumbnail is looked up by data_id; when the cache returns null, the icon is set as
		// background instead.
		if(localAnimationInfo == null) {
			titleTV.setText(info.title);
			userNameTV.setText(info.user_name);
			dateTV.setText(info.getCreateTime());
			
			// キャッシュから thumbnailを取り出して、セット
			Bitmap bitmap = SnowcapDownloadCache.getInstance().downloadCacheThumbnailBitmap(
				info.data_id,
				info.thumbnail_jpeg_url,
				null
			);
			
			if(bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setBackgroundResource(R.drawable.icon);
			}
		} else {
			// 注意 : localAnimationInfo.file が生成されていなければ、なにも表示されない
			File file = localAnimationInfo.file;
			
			// With a null or missing file the row stays blank: a recycled row was cleared above,
			// and a fresh one keeps its layout defaults.
			if(localAnimationInfo.file != null) {
				if(localAnimationInfo.file.exists()) {
					// ローカルでのアニメーション表示時刻は作成時間の代わりとする
					String dateString = new Date(file.lastModified()).toLocaleString();
					
					// Local files have no user name, so it is cleared; the file's modification
					// time stands in for the creation date.
					userNameTV.setText("");
					titleTV.setText(file.getName());
					dateTV.setText(dateString);
				
					// ファイルから画像を読み込んで、セット
					Bitmap bitmap = Misc.getBitmapAvoidOOM(
						localAnimationInfo.file.getAbsolutePath(),
						android.graphics.Bitmap.Config.RGB_565,
						1
					);
				
					if(bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						imageView.setBackgroundResource(R.drawable.icon);
					}
				}
			}
		}
		
		// 枠外を調整
		LinearLayout ll = (LinearLayout)view.findViewById(R.id.linearLayout1);
		ViewGroup.LayoutParams lp = ll.getLayoutParams();
		
		// 最後のviewの高さは画像と同じにする
		if((getCount() - 1) == position) {
			lp.height = mHeight;
		} else {
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		
		ll.setLayoutParams(lp);
		
		return view;
	}

}
