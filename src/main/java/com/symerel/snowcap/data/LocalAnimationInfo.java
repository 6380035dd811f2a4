/*
 * Adds a local File to the animation metadata and extends equality to include it.
 */
package com.symerel.snowcap.data;

import java.io.File;
import java.io.Serializable;

/**
 * 端末に保存したアニメーションの情報<br>
 *
 */
public class LocalAnimationInfo extends AnimationInfo implements Serializable  {
	
	/**
	 * serialバージョン
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * localimageURL
	 */
	public File file = null;
	
	/**
	 * AnimationInfoの中身が等しいか
	 * @param info   渡すAnimationInfo
	 * @return       等しいなたtrue 異なるならfalse
	 */
	@Override
	public boolean isEqual(AnimationInfo info) {
		boolean isEqual = false;
		// When the other object is a plain AnimationInfo, equal base fields are enough. When both
		// are local, both files must be non-null with equal paths under File.compareTo, so two
		// null files compare unequal.
		if (super.isEqual(info)) {
			if (info instanceof LocalAnimationInfo) {
				LocalAnimationInfo local = (LocalAnimationInfo)info;
				if (this.file != null && local.file != null) {
					isEqual = this.file.compareTo(local.file) == 0;
				}
			} else {
				isEqual = true;
			}
		}
		return isEqual;
	}
}
