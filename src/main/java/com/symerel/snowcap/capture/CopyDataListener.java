package com.symerel.snowcap.capture;

/**
 * Callback for frame data: the width and height, the bytes, and the frame's index in the
 * capture, plus a query whether copying continues.
 */
public interface CopyDataListener {
	public void processData(int image_size_width, int image_size_height, byte[] data, int frameIndex);
	public boolean isContinueCopyData();
}
