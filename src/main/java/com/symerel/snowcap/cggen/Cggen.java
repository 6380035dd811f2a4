/*
 * Wraps a native frame-processing library behind static methods that share one instance and one
 * static initialized flag. CmdInit must return 0 before any other wrapper forwards to native code.
 * Until then, and after CmdRelease, int-returning wrappers give -1, GetMoveArea gives null and
 * void wrappers do nothing. Camera frames enter through Trans as YUV bytes with their width and
 * height. The other wrappers send the CMD_ codes or read and set loop, blend and touch values.
 * Most wrappers are synchronized on the class, so those calls into the native side run one at a
 * time.
 */
package com.symerel.snowcap.cggen;

/**
 * Cggenライブラリを扱うクラス.
 */
public class Cggen {

	/** カメラの状態/STATE： 初期状態/none  */
	public static final int STATE_NONE = 0;
	/** カメラの状態/STATE： 初期化された状態/init  */
	public static final int STATE_INIT = 1;
	/** カメラの状態/STATE： プレビュー状態  */
	public static final int STATE_PREVIEW = 2;
	/** カメラの状態/STATE： 録画状態  */
	public static final int STATE_REC = 3;
	
	/** コマンド/CMD: 初期化 */
	public static final int CMD_INIT = 1;
	/** コマンド/CMD: 録画開始 */
	public static final int CMD_REC = 2;
	/** コマンド/CMD: ループ回数設定 */
	public static final int CMD_SET_LOOP_COUNT = 3;
	/** コマンド/CMD: カラーマスク指定 */
	public static final int CMD_SET_COLOR_MASK = 4;
	/** コマンド/CMD: 終了・解放 */
	public static final int CMD_RELEASE = 5;
	
	/** 初期化済みフラグ */
	private static boolean mIsInitialized = false;

	static {
		// The static block runs on first use of the class, before mCggen is built, so the native
		// library is loaded before any native method can be called; if loading fails, class
		// initialization fails.
		System.loadLibrary("sonydnacggen");
	}

	/**
	 * Native frame entry point, reached only through Trans, which passes its last flag here as
	 * calculate.
	 */
	private native int trans(int w, int h, byte[] yuv, boolean calculate);

	// コントロールAPI
	private native int cmdInt(int cmd, int p1, int p2);
	/**
	 * Each private native method is reached only through the static wrapper of the same name with
	 * a capital first letter, after that wrapper's initialized check; cmdInt is reached through
	 * the Cmd methods.
	 */
	private native int getLastCggenResult();
	private native int getState();
	private native int getFrameNum();
	private native int getLoopCnt();
	private native int getBlendFrameCount();
	private native void setBlend(boolean blend);
	private native int getCalcurateCount();
	private native int getData(int[] buf, boolean editing);
	private native int getLoopStart();
	private native int getLoopEnd();
	private native int getLoopMode();
	private native int getLoopCurrent();
	private native int setSkipAdd(int count);
	private native int setLoopCurrent(int frame);
	private native void setLoopMode(boolean isLoop);
	private native void setLoopStartEnd(int start, int end);
	private native int[] getMoveArea(String holdergif);
	private native void setForceExit();
	private native void onTouch(int x1, int y1, int x2);
	private native int getCGWidth();
	private native int getCGHeight();
	private native void setUseFrontCamera(boolean isFrontCamera);

	/**
	 * Native methods are instance methods, so every wrapper calls them through this one object
	 * created at class load.
	 */
	private static Cggen mCggen = new Cggen();
	
	/**
	 * Returns the shared instance, creating one only if the field is null.
	 */
	private static Cggen getInstance() {
		if(mCggen == null) {
			mCggen  = new Cggen();
		}
		return mCggen;
	}

	/**
	 * Returns -1 before CmdInit has succeeded or after CmdRelease; otherwise returns the native
	 * side's last result code.
	 */
	public static synchronized int GetLastCggenResult() {
		if (mIsInitialized == false) return -1;
		return getInstance().getLastCggenResult();
	}
	
	public static synchronized int GetState() {
		if (mIsInitialized == false) return -1;
		return getInstance().getState();
	}
	
	/**
	 * Cggen内部のバッファ数
	 *
	 */
	public static int GetFrameNum() {
		if (mIsInitialized == false) return -1;
		return getInstance().getFrameNum();
	}
	
	/**
	 * ループ数の設定でなく、現在のループの回数
	 *
	 */
	public static synchronized int GetLoopCnt() {
		if (mIsInitialized == false) return -1;
		return getInstance().getLoopCnt();
	}
	
	public static int GetBlendFrameCount() {
		if (mIsInitialized == false) return -1;
		return getInstance().getBlendFrameCount();
	}
	
	public static synchronized void SetBlend(boolean isBlend) {
		if (mIsInitialized == false) return;
		getInstance().setBlend(isBlend);
	}
	
	public static int GetCalcurateCount() {
		if (mIsInitialized == false) return -1;
		return getInstance().getCalcurateCount();
	}
	
	public static synchronized int GetData(int[] data, boolean isSec) {
		if (mIsInitialized == false) return -1;
		return getInstance().getData(data, isSec);
	}
	
	public static synchronized int GetLoopStart() {
		if (mIsInitialized == false) return -1;
		return getInstance().getLoopStart();
	}
	
	public static synchronized int GetLoopEnd() {
		if (mIsInitialized == false) return -1;
		return getInstance().getLoopEnd();
	}
	
	public static synchronized int GetLoopMode() {
		if (mIsInitialized == false) return -1;
		return getInstance().getLoopMode();
	}
	
	public static synchronized int GetLoopCurrent() {
		if (mIsInitialized == false) return -1;
		return getInstance().getLoopCurrent();
	}
	
	public static synchronized int SetSkipAdd(int iSkip) {
		if (mIsInitialized == false) return -1;
		return getInstance().setSkipAdd(iSkip);
	}
	
	/**
	 * Not synchronized, so it does not wait for the class lock held by a running synchronized call
	 * such as Trans.
	 */
	public static void SetForceExit() {
		if (mIsInitialized == false) return;
		getInstance().setForceExit();
	}

	/**
	 * Forwards one frame's YUV bytes together with its width and height; reRec is handed to the
	 * native side as its calculate argument. When not initialized it returns -1 without touching
	 * the buffer.
	 */
	public static synchronized int Trans(int w, int h, byte[] yuv, boolean reRec) {
		if (mIsInitialized == false) return -1;
		return getInstance().trans(w, h, yuv, reRec);
	}

	/**
	 * 初期化
	 *
	 */
	public static synchronized int CmdInit(int cgWidth, int cgHeight) {
		// Sends the init command with the output width and height as its two parameters. This is
		// the only wrapper other than CmdRelease that skips the flag check, so it can be called
		// again at any time.
		int result = getInstance().cmdInt(CMD_INIT, cgWidth, cgHeight);

		// resultが0の場合に正常終了
		if(result == 0) {
			// Any non-zero code leaves the flag as it was, so after a first failed init every
			// guarded wrapper keeps returning -1 or doing nothing.
			mIsInitialized = true;
		}
		return result;
	}
	
	/**
	 * キャプチャ/イベント実行(プリミティブイベントのみ)
	 *
	 */
	public static synchronized int CmdRec(boolean isBlend) {
		if (mIsInitialized == false) return -1;
		// The blend flag is set on the native side before the record command, so the recording
		// uses the value passed in.
		getInstance().setBlend(isBlend);
		return getInstance().cmdInt(CMD_REC, 0, 0);
	}

	/**
	 * リリース
	 *
	 */
	public static synchronized int CmdRelease() {
		//解放時に初期化フラグをfalseに戻す
		mIsInitialized = false;
		// The flag is already false here, so guarded wrappers stop forwarding even if this native
		// release returns a non-zero code. The release command is sent whether or not CmdInit ever
		// succeeded.
		return getInstance().cmdInt(CMD_RELEASE, 0, 0);
	}

	/**
	 * カラーマスク設定
	 *
	 */
	public static synchronized int CmdSetColorMask(boolean isColorMask) {
		if (mIsInitialized == false) return -1;
		
		// The native command takes ints, so true is sent as 1 and false as 0 in the first
		// parameter.
		int iColorMask = 0;
		if (isColorMask) iColorMask = 1;

		return getInstance().cmdInt(CMD_SET_COLOR_MASK, iColorMask, 0);
	}

	public static synchronized int GetCGWidth() {
		if (mIsInitialized == false) return -1;
		return getInstance().getCGWidth();
	}

	public static synchronized int GetCGHeight() {
		if (mIsInitialized == false) return -1;
		return getInstance().getCGHeight();
	}
	
	public static synchronized int SetLoopCurrent(int iFrame) {
		if (mIsInitialized == false) return -1;
		return getInstance().setLoopCurrent(iFrame);
	}
	
	public static synchronized void SetLoopStartEnd(int iStart, int iEnd) {
		if (mIsInitialized == false) return;
		getInstance().setLoopStartEnd(iStart, iEnd);
	}
	
	public static synchronized void SetLoopMode(boolean isEndless) {
		if (mIsInitialized == false) return;
		getInstance().setLoopMode(isEndless);
	}
	
	public static synchronized int[] GetMoveArea (String holdergif) {
		// Returns null rather than -1 when not initialized, so callers must check the array for
		// null.
		if (mIsInitialized == false) return null;
		return getInstance().getMoveArea(holdergif);
	}
	
	/**
	 * The third argument, ismove, goes to the native side unchanged as its third touch parameter.
	 */
	public static synchronized void OnTouch (int px, int py, int ismove) {
		if (mIsInitialized == false) return;
		getInstance().onTouch(px, py, ismove);
	}
	
	/**
	 * Like SetForceExit, this is not synchronized and takes no class lock.
	 */
	public static void SetUseFrontCamera (boolean isUseFrontCamera) {
		if (mIsInitialized == false) return;
		getInstance().setUseFrontCamera(isUseFrontCamera);
	}
}
