package com.symerel.snowcap.capture;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Pool of up to 15 equal-size YCbCr 4:2:0 frame buffers. Allocation stops once used heap would
 * pass 30% of the maximum heap.
 */
public class CggenCaptureMemoryManager {
	// memory buffer slots
	private static final int MAX_JAVA_ALLOCATED_MEM_NUM = 15;
	// use heap limit area rate
	private static final float MAX_USED_MEM_RATIO = 0.3f;
	private ArrayList mBufferMemory = new ArrayList();
	private ArrayList mByteBufferPtr = new ArrayList();

	//-----------------------------------------------------------------------------------------
	//	<TYPE>			Method
	//	<NAME>			dispose
	//	<PARAMETERS>	none
	//	<RETURN VALUE>	none
	//-----------------------------------------------------------------------------------------
	public void dispose() {
		// After dispose both lists are null, so any later getMemory or initJavaBuffer call throws
		// NullPointerException.
		for (int i = 0; i < mByteBufferPtr.size(); i++) {
			ByteBuffer buf = (ByteBuffer)mByteBufferPtr.get(i);
			buf.clear();
		}
		mByteBufferPtr.clear();
		mByteBufferPtr = null;

		mBufferMemory.clear();
		mBufferMemory = null;
	}

	//-----------------------------------------------------------------------------------------
	//	<TYPE>			Method
	//	<NAME>			getMemory
	//	<PARAMETERS>	index		: byte array index
	//	<RETURN VALUE>	byte[]		: byte array
	//-----------------------------------------------------------------------------------------
	public byte[] getMemory(int index)
	{
		byte[] buffer = null;
		// An out-of-range index returns null instead of throwing.
		if(0 <= index && index<mBufferMemory.size()){
			buffer = (byte[])mBufferMemory.get(index);
		}
		return buffer;
	}

	//-----------------------------------------------------------------------------------------
	//	<TYPE>			Method
	//	<NAME>			initJavaBuffer
	//	<PARAMETERS>	imgWidth	: Width of the image
	//					imgHeight	: Height of the image
	//	<RETURN VALUE>	int			: 0 >= failure
	//								: 0 < Success
	//	<DETAIL>
	//		YCbCr 4:2:0のバッファを確保する.
	//		Directバッファが使えない場合は通常のバッファを用いる.
	//-----------------------------------------------------------------------------------------
	public int initJavaBuffer(int imgWidth, int imgHeight)
	{
		int iRet = 0;
		Runtime rt = Runtime.getRuntime();
		 float freeLimit = MAX_USED_MEM_RATIO*(float) rt.maxMemory();

		boolean bError = false;
		boolean bUseDirect = false;

		// 4:2:0 uses 12 bits per pixel, so 640x480 needs 460800 bytes.
		int bufferSize = imgWidth*imgHeight*3/2;
		try {
			// The first allocation decides whether all later buffers are direct or heap buffers.
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSize);
			if(byteBuffer == null)
				bError = true;
			else {
				if(byteBuffer.hasArray()){
					bUseDirect = true;
					mBufferMemory.add(byteBuffer.array());
				} else {
					System.gc();
					// direct buffer has no array, fall back to a heap buffer
					try {
						ByteBuffer heapBuffer = ByteBuffer.allocate(bufferSize);
						if(heapBuffer != null){
							mBufferMemory.add(heapBuffer.array());
						}else{
							bError = true;
						}
					} catch (OutOfMemoryError e3) {
						bError = true;
					}
				}
			}
		} catch (OutOfMemoryError e1) {
			// When the direct allocation fails, a heap buffer is tried after a GC.
			System.gc();
			bError = true;
			try {
				ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
				if(byteBuffer != null){
					mBufferMemory.add(byteBuffer.array());
					mByteBufferPtr.add(byteBuffer);
					bError = false;
				}else{
					bError = true;
				}
			} catch (OutOfMemoryError e2) {
				bError = true;
			}
		}

		// continue regarding, if first creating success.
		if(bError == false){
			// The count includes the first buffer.
			iRet = 1;

			// The loop stops at 15 buffers, or when used heap plus one more buffer exceeds the
			// limit. A 256 MB maximum heap gives a limit of about 76.8 MB.
			while(iRet < MAX_JAVA_ALLOCATED_MEM_NUM) {
				// check heap limit
				if( (float)(rt.totalMemory() - rt.freeMemory() + bufferSize) > freeLimit) {
					break;
				}

				try {
					if(bUseDirect) {
						ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSize);
						mBufferMemory.add(byteBuffer.array());
						mByteBufferPtr.add(byteBuffer);
					} else {
						ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
						mBufferMemory.add(byteBuffer.array());
						mByteBufferPtr.add(byteBuffer);
					}
					iRet++;
				} catch (OutOfMemoryError e) {
					break;
				}
			}
		}
		// Returns 0 when even the first buffer could not be allocated.
		return iRet;
	}
}
