package com.symerel.snowcap.capture;

/**
 * Callback for frame data: the width and height, the bytes, and a format code, plus a query
 * whether copying continues.
 */
public interface CopyDataListener {
	public void processData(int image_size_width, int image_size_height, byte[] suruscomienz, int data_format);
	public boolean isContinueCopyData();
}
