/*
 * Mutable animation state: source file, frame files, current frame index, cached first bitmap,
 * delay.
 */
package com.symerel.snowcap.animationgif;

import android.graphics.Bitmap;

import java.io.File;

public class AnimationGifInfo {

	public File			mFile = null;
	public File []		mFileList = null;
	public int			mIndex = 0;
	public Bitmap		mFirstBitmap = null;
	public long			delay = 0;
}
