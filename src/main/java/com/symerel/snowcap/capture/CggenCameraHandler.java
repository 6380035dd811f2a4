/*
 * Owns one android.hardware.Camera device. It counts and opens cameras, reads supported modes from
 * the camera parameters, applies the selected preview size, focus, frame rate and flash torch, and
 * copies preview frames to a listener. The expected sequence is checkCameraHardware,
 * openCameraAndGetProperies, then setupCamera to store indices and create the buffer manager, then
 * prepareCamera to queue buffers and apply settings, then startCameraRecord to arm copying, and
 * finally disposeCameraHandler to release everything. The camera count and API level are static,
 * so every instance shares them. mCameraParams is overwritten with a fresh parameter snapshot by
 * nearly every getter and setter.
 */
package com.symerel.snowcap.capture;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;

import java.util.List;

/**
 * Implements the autofocus callback so that execAutoFocus can pass this object to the camera and
 * learn of completion in onAutoFocus.
 */
public class CggenCameraHandler implements Camera.AutoFocusCallback {

    // カメラのハードウェア情報.
    Camera mCamera;
    // カメラパラメータの情報.
    Camera.Parameters mCameraParams;

    // OSのAPIレベルの値.
    private static int mApiVersion = 0;
    // 確認されたカメラデバイス数
    private static int mCameraNum = 0;

    // 選択されているモード系のインデックスクラスインスタンス
    // VGAサイズ.
    private int mPreviewSizeListIndex = 0;
    // フォーカスモード.
    private int mFocusListIndex = 0;
    // メモリ管理
    private CggenCaptureMemoryManager mMemoryManager = null;
    /**
     * Guards mIsShutterd and mCopyCount between the camera's frame callback and startCameraRecord.
     */
    Object mShutterMutex = new Object();
    /**
     * True while frames are being copied. startCameraRecord sets it; the frame callback clears it
     * when the listener wants no more data, and setupCamera also clears it.
     */
    boolean mIsShutterd = false;

    /* (非 Javadoc)
     * フロントカメラ判定<br>
     */
    private boolean mIsFrontCamera;

    // 静止画プレビューFPS.
    private int mPreviewFpsListIndex = 0;

    // フラッシュモードのインデックス.
    private int mFlashListIndex = 0;

    // コールバックメソット
    CopyDataListener mPreviewFrameCallback;
    /**
     * Sequence number passed to the listener with each copied frame. It is reset to 0 by each
     * startCameraRecord, so the first frame of a run is 0.
     */
    int mCopyCount = 0;

    // 手動オートフォーカスの排他用
    private boolean mIsManualAutoFocusExecuting = false;
    /**
     * Lock for mIsManualAutoFocusExecuting. The flag is true from a manual focus request until
     * onAutoFocus, and also after disposal until setupCamera clears it.
     */
    private Object mExecManualAutoFocusLock = new Object();

    /**
     * コンストラクタ.
     */
    public CggenCameraHandler(Context context) {
        // APIバージョン取得.
        mApiVersion = Build.VERSION.SDK_INT;
        // The context must implement CopyDataListener, or this cast throws ClassCastException.
        mPreviewFrameCallback = (CopyDataListener) context;
    }

    /**
     * カメラのインスタンス取得.<br>
     * メインカメラ/サブカメラのインスタンスを各々取得する.<br>
     * 
     * @param cameraId
     *            取得したいカメラ.
     * @return カメラのインスタンス.
     */
    private static Camera getCameraInstance(int cameraId) {
        // Returns null when the id is not below the static count set by checkCameraHardware, or
        // when opening throws. With a count of 0, for example before checkCameraHardware has run
        // in this process, no camera is ever opened.
        Camera c = null;

        // 物理カメラ存在チェック.
        if (cameraId < mCameraNum) {
            try {
                // カメラ取得. 2.3系以降は、Camera IDを指定.
                if (mApiVersion < Build.VERSION_CODES.GINGERBREAD) {
                    // Before API 9 only the no-argument open exists, so the id is ignored and the
                    // default camera is opened.
                    c = Camera.open();
                } else {
                    c = Camera.open(cameraId);
                }
            } catch (Exception e) {
                // カメラが取得できない場合は、null.
                e.printStackTrace();
            }
        }
        return c;
    }

    /**
     * カメラのプロパティ取得.<br>
     * 
     * @param cameraId
     *            カメラID
     * @return 正常終了:true 異常終了:false.
     */
    private boolean getProperties(int cameraId) {
        boolean ret = false;

        // Facing information is only available from API 9, so on older devices the camera is
        // recorded as not front-facing.
        if (mCamera != null && cameraId < mCameraNum) {
            boolean isFront = false;
            // メインカメラ/サブカメラの別を取得.
            if (mApiVersion >= Build.VERSION_CODES.GINGERBREAD) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                isFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
            mIsFrontCamera = isFront;
            ret = true;
        }
        return ret;
    }

    /**
     * カメラ準備.
     * 
     * @return 成功/失敗.
     */
    private boolean prepare() {
        // 初期化が失敗していないか確認.
        boolean ret = false;

        // VideoSizeの現在選択されているインデックスのVideoSizeを取得.
        final Camera.Size size = getSupportedVideoSizeAtIndex();
        // size is null when the stored index is beyond the supported preview sizes. Width and
        // height are captured as final values so the frame callback reports the same dimensions
        // for every frame.
        final int width = size.width;
        final int height = size.height;

        // メモリ確保.
        int camCount = mMemoryManager.initJavaBuffer(width, height);
        // The manager decides how many buffers of this size to allocate. With none, no callback or
        // settings are installed and false is returned. The manager exists only after setupCamera.
        if (camCount > 0) {

            for (int i = 0; i < camCount; i++) {
                byte[] data = mMemoryManager.getMemory(i);
                // Every buffer is queued before the callback is set, because with
                // setPreviewCallbackWithBuffer the camera only delivers frames into queued
                // buffers.
                mCamera.addCallbackBuffer(data);
            }

            // 撮影データのコールバックメソッドを設定
            mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {

                    try {
                        // 前制御を考慮して、メモリにコピーは同期させる.
                        synchronized (mShutterMutex) {
                            // Frames that arrive before startCameraRecord, or after the listener
                            // has stopped the run, are not copied, but their buffer is still
                            // requeued.
                            if (mIsShutterd) {
                                // コピー先は外側のクラスのメソッドを呼び出す.
                                mPreviewFrameCallback.processData(width, height,
                                        data, mCopyCount);

                                // コピー数カウントアップ.
                                mCopyCount++;
                                
                                // インターフェース側で、追加のデータコピープレフラグがfalseの場合、コピーループフラグをfalseに.
                                if(mPreviewFrameCallback.isContinueCopyData() == false){
                                	// Ends the run. The next startCameraRecord resets the count
                                	// and starts a new one.
                                	mIsShutterd = false;
                                }
                            }
                        }
                        // Returns the buffer to the camera queue. A buffer that is not returned
                        // here is never filled again, so the frames in flight are bounded by the
                        // number allocated above.
                        mCamera.addCallbackBuffer(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Settings are applied after the callback is installed. The results of the size and
            // focus setters are ignored, so prepare reports true whenever buffers were allocated.
            setPreviewSize(size);
            setFocusMode();
            setPreviewFps();
            setFlashTorch(true);
            ret = true;
        }
        return ret;
    }

    /**
     * フラッシュTorch設定.<br>
     * 選択中のフラッシュモードがtorchの場合のみ切り替える.<br>
     * 
     * @param isTorch
     *            true:トーチ点灯 false:消灯.
     **/
    private void setFlashTorch(boolean isTorch) {
        if (mCamera != null) {
            try {
                // パラメータの取得
                mCameraParams = mCamera.getParameters();

                // The supported list is null on a camera without flash, and then nothing is
                // written.
                List<String> list = mCameraParams.getSupportedFlashModes();
                if (list != null) {
                    // The index stored by setupCamera selects an entry of the supported list; an
                    // index past the end throws and is printed. For entries other than torch, the
                    // freshly read parameters are written back unchanged.
                    String mode = list.get(mFlashListIndex);
                    if (mode.compareTo(Camera.Parameters.FLASH_MODE_TORCH) == 0) {
                        if(isTorch){
                            // 有効ならば、トーチモード
                        	mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        }else{
                            // 無効ならば、off
                        	mCameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }

                    // パラメータ設定 .
                    mCamera.setParameters(mCameraParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * フォーカスモード設定.<br>
     * 
     * @param <<なし>>
     * @return 設定成功:true 設定失敗:false.
     */
    private boolean setFocusMode() {
        boolean ret = true;

        try {
            // With no camera open, getFocusMode returns null and the lookup below throws, which
            // yields false. An out-of-range focus index yields false the same way.
            List list = getFocusMode();

            // パラメータの取得
            mCameraParams = mCamera.getParameters();

            // パラメータに項目を追加
            String currentValue = (String) list.get(mFocusListIndex);
            mCameraParams.setFocusMode(currentValue);

            // パラメータ設定 .
            mCamera.setParameters(mCameraParams);

        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * プレビューFPS設定<br>
     * 
     * @param <<なし>>
     **/
    private void setPreviewFps() {

        // The list holds Integer rates from getSupportedPreviewFrameRates. For example, list [15,
        // 30] with index 1 sets 30 fps. The list.get call sits outside the try, so an exception
        // there reaches the caller of prepare.
        List list = getPreviewFpsList();
        if (list != null) {
            int nIndex = mPreviewFpsListIndex;
            int value = ((Integer) list.get(nIndex)).intValue();

            try {
                // カメラパラメータの取得
                mCameraParams = mCamera.getParameters();

                mCameraParams.setPreviewFrameRate(value);
                mCamera.setParameters(mCameraParams);
            } catch (Exception e) {
                // 設定に失敗しても無視する.
            }
        }
    }


    /**
     * プレビューサイズ設定<br>
     * 
     * @param size
     *            設定サイズ.
     * @return 設定成功:true 設定失敗:false.
     **/
    private boolean setPreviewSize(Camera.Size size) {

        boolean ret = true;

        try {
            // パラメータの取得
            mCameraParams = mCamera.getParameters();
            // パラメータに項目を追加
            mCameraParams.setPreviewSize(size.width, size.height);

            // パラメータ設定 .
            mCamera.setParameters(mCameraParams);

        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }


    /**
     * カメラデバイス数の確認.
     * 
     * @param context
     *            コンテキスト.
     * @return カメラデバイス数.
     */
    public int checkCameraHardware(Context context) {
        // ハードウェアの検出.
        if (mApiVersion < Build.VERSION_CODES.GINGERBREAD) { // API 9未満は、デフォルトで持ち。
            // Before API 9 there is no camera-count query, so one camera is assumed.
            mCameraNum = 1;
        } else {
            mCameraNum = Camera.getNumberOfCameras();
        }

        // ハードウェアの検出比較.
        if (!(context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA))) {
            // 背面カメラが無くても、フロントカメラがあれば使用する
            if (mCameraNum > 0
                    && mApiVersion >= Build.VERSION_CODES.GINGERBREAD
                    && context.getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_CAMERA_FRONT)) {
                // API9以降は、そのままの値を設定.
            } else {
                // サポート外.
                mCameraNum = 0;
            }
        }
        // The result is kept in the static count that getCameraInstance and getProperties check,
        // so later opens depend on this call. A device with only a front camera on API 9+ keeps
        // its count; a device with neither feature gets 0.
        return mCameraNum;
    }

    /**
     * カメラの破棄.<br>
     */
    public void disposeCameraHandler() {

        if (mCamera != null) {
            // The flag is set under the lock before cancelling, so execAutoFocus starts no new
            // focus until setupCamera clears the flag again.
            synchronized (mExecManualAutoFocusLock) {
                mIsManualAutoFocusExecuting = true;
                mCamera.cancelAutoFocus();
            }
            // Preview is stopped and the frame callback detached before release, so no further
            // frames are delivered.
            mCamera.stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null);

            // カメラを解放する.
            mCamera.release();
            mCamera = null;
        }
        if (mMemoryManager != null) {
            // The buffers are freed only after the camera has been released and no longer holds
            // them.
            mMemoryManager.dispose();
            mMemoryManager = null;
        }
    }

    /**
     * 手動オートフォーカス.<br>
     * 
     * @param <<なし>>
     * @return 実行可否.
     */
    public boolean execAutoFocus() {
        boolean ret = false;
        if (mCamera != null) {
            try {
                // The flag is read outside the lock. While it is true, further requests return
                // false; onAutoFocus clears it when the camera reports completion.
                if (!mIsManualAutoFocusExecuting) {
                    synchronized (mExecManualAutoFocusLock) {
                        mIsManualAutoFocusExecuting = true;
                    }
                    mCamera.autoFocus(this);
                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // No focus started, so none will report completion.
                synchronized (mExecManualAutoFocusLock) {
                    mIsManualAutoFocusExecuting = false;
                }
            }
        }
        return ret;
    }

    /**
     * オートフォーカス完了.<br>
     * @param camera 
     * @param success 
     */
	@Override
	public void onAutoFocus(boolean success,Camera camera) {
        synchronized (mExecManualAutoFocusLock) {
            // The success value is ignored; any completion allows the next manual focus.
            mIsManualAutoFocusExecuting = false;
        }
	}

    /**
     * デストラクタ.<br>
     */
    @Override
    protected void finalize() {
        // カメラの解放.
        try {
            // Releases the camera when the owner never called disposeCameraHandler. Any exception
            // is printed and not rethrown.
            disposeCameraHandler();
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * カメラの取得.<br>
     * 
     * @param <<なし>>
     * @return カメラハンドラ.
     **/
    public Camera getActiveCamera() {
        return mCamera;
    }

    /**
     * 露出補正値一覧取得.<br>
     * 
     * @return 露出補正値クラスのインスタンス.
     **/
    public Exposure getExposureCompensation() {
        Exposure ret = null;

        if (mCamera != null) {
            try {
                // カメラパラメータの取得
                mCameraParams = mCamera.getParameters();

                int minValue, maxValue;

                minValue = mCameraParams.getMinExposureCompensation();
                maxValue = mCameraParams.getMaxExposureCompensation();
                float step = mCameraParams.getExposureCompensationStep();
                // The snapshot holds the range in index units plus the step size. For example, min
                // -2, max 2 and step 0.5 span -1.0 to +1.0 EV.
                ret = new Exposure(minValue, maxValue,
                        step);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * フラッシュ設定の選択されているインデックスを取得. -><br>
     * 
     * @param <<なし>>
     * @return フラッシュモードの選択されているインデックス.
     **/
    public int getFlashListIndex() {
        // -1 covers no camera, a null supported list, and a current mode absent from the list.
        int ret = -1;

        if (mCamera != null) {
            try {
                // パラメータの取得
                mCameraParams = mCamera.getParameters();

                // インデックスを設定
                // カメラパラメータのインデックスを取得.

                try {
                    String currentMode = mCameraParams.getFlashMode();
                    List<String> list = mCameraParams.getSupportedFlashModes();

                    // パラメータのサポートリストチェック.（カメラ性能によっては取得できない）
                    if (list != null) {
                        // Linear search: with supported modes off, auto, on, torch and current
                        // mode auto, the result is 1. A null current mode makes compareTo throw,
                        // which is caught and leaves -1.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).compareTo(currentMode) == 0) {
                                ret = i;
                                break;
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * フラッシュモードをリストで取得.<br>
     * 
     * @return フラッシュモードのリスト、取得失敗時は、null
     * @see List
     */
    public List getFlashMode() {
        List ret = null;
        if (mCamera != null) {
            try {
                // カメラパラメータの取得
                mCameraParams = mCamera.getParameters();

                ret = mCameraParams.getSupportedFlashModes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * フォーカスモードをリストで取得.<br>
     * 
     * @return フォーカスモードのリスト、取得失敗時は、null
     * @see List
     */
    public List getFocusMode() {
        // Unlike the other getters, this one does not check for a camera. With none open the call
        // throws, the exception is printed, and null is returned.
        List list = null;
        try {
            // カメラパラメータの取得
            mCameraParams = mCamera.getParameters();

            list = mCameraParams.getSupportedFocusModes();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * プレビューFPS一覧取得.<br>
     * 
     * @param <<なし>>
     * @return プレビューFPS一覧.
     **/
    public List getPreviewFpsList() {
        List ret = null;

        if (mCamera != null) {
            try {
                // カメラパラメータの取得
                mCameraParams = mCamera.getParameters();

                // プレビューFPSの一覧を取得
                ret = mCameraParams.getSupportedPreviewFrameRates();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * プレビューサイズ一覧取得.<br>
     * 
     * @param <<なし>>
     * @return プレビューサイズ一覧.
     **/
    public List getPreviewSizeList() {
        List ret = null;

        if (mCamera != null) {
            try {
                // カメラパラメータの取得
                mCameraParams = mCamera.getParameters();

                // プレビューサイズの一覧を取得
                ret = mCameraParams.getSupportedPreviewSizes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 被写体モード種類取得.<br>
     * 
     * @param <<なし>>
     * @return 被写体モード種類リスト.
     * @see List
     **/
    public List getSceneModes() {
        List ret = null;
        if (mCamera != null) {
            try {
                // カメラパラメータの取得
                mCameraParams = mCamera.getParameters();

                ret = mCameraParams.getSupportedSceneModes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * インデックスで指定されたVideoSizeを取得.<br>
     * 
     * @return インデックスで指定されたVideoSize.
     */
    public Camera.Size getSupportedVideoSizeAtIndex() {
        // There is no try here, so a failure reading the parameters propagates to the caller.
        Camera.Size ret = null;
        if (mCamera != null) {
            // カメラパラメータの取得
            mCameraParams = mCamera.getParameters();

            List<Camera.Size> list = mCameraParams.getSupportedPreviewSizes();
            // An index equal to or past the list size gives null; for example, 5 sizes with index
            // 5.
            if (list.size() > mPreviewSizeListIndex) {
                ret = list.get(mPreviewSizeListIndex);
            }
        }

        return ret;
    }

    /**
     * ホワイトバランス設定の選択されているインデックスを取得. -><br>
     * 
     * @param <<なし>>
     * @return ホワイトバランスモードの選択されているインデックス.
     **/
    public int getWBListIndex() {
        int ret = -1;

        if (mCamera != null) {
            try {
                // パラメータの取得
                mCameraParams = mCamera.getParameters();

                // インデックスを設定
                // カメラパラメータのインデックスを取得.

                try {
                    String currentMode = mCameraParams.getWhiteBalance();
                    List<String> list = mCameraParams
                            .getSupportedWhiteBalance();

                    // パラメータのサポートリストチェック.（カメラ性能によっては取得できない）
                    if (list != null) {
                        // Same search as for flash: the position of the current white balance in
                        // the supported list, or -1.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).compareTo(currentMode) == 0) {
                                ret = i;
                                break;
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * ホワイトバランスモード種類一覧取得.<br>
     * 
     * @param <<なし>>
     * @return ホワイトバランスモード種類のリスト一覧.
     * @see List
     **/
    public List getWBMode() {
        List ret = null;
        if (mCamera != null) {
            try {
                // カメラパラメータの取得
                mCameraParams = mCamera.getParameters();

                ret = mCameraParams.getSupportedWhiteBalance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * カメラ露出補正設定有効化判定.<br>
     * 内部取得して非0であることを確認するだけ<br>
     * 
     * @param <<なし>>
     * @return true:有効状態、false:無効状態.
     **/
    public boolean isExposureEnabled() {
        boolean ret = false;

        Exposure exposure = getExposureCompensation();
        if (exposure != null) {
            // With min 0 and max 0 the camera offers no compensation. A range such as -2..2 counts
            // as enabled.
            if (exposure.getMinValue() != 0 || exposure.getMaxValue() != 0) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * カメラフラッシュ設定有効化判定.<br>
     * 内部取得して非nullであることを確認するだけ<br>
     * 
     * @param <<なし>>
     * @return true:有効状態、false:無効状態.
     **/
    public boolean isFlashEnabled() {
        boolean ret = false;

        List flash = getFlashMode();
        // Any non-null list counts as enabled, including an empty one.
        if (flash != null) {
            ret = true;
        }
        return ret;
    }

    /**
     * フロントカメラ判定.<br>
     * @param  なし
     * @return フロントカメラ：true、フロント以外カメラ：false
     */
    public boolean isFrontCamera() {
        return mIsFrontCamera;
    }

    /**
     * カメラ取得.<br>
     * 
     * @param cameraId
     *            カメラID.
     * @return 成功/失敗.
     */
    public boolean openCameraAndGetProperies(int cameraId) {
        mCamera = getCameraInstance(cameraId);
        if (mCamera != null) {
            // The result of getProperties is ignored; only a successful open decides the return
            // value. A failed open leaves mCamera null, so the getters return their defaults.
            getProperties(cameraId);
            return true;
        }
        return false;
    }

    /**
     * カメラ準備.<br>
     * 
     * @param current
     *            未使用.
     * @return 成功/失敗.
     */
    public boolean prepareCamera(int current) {

        boolean ret = false;

        // setupCamera must run first, because prepare reads its stored indices and buffer manager.
        if (mCamera != null) {
            // カメラ準備実行. False when no buffer could be allocated.
            ret = prepare();
        }
        return ret;
    }

    /**
     * 露出補正値設定.<br>
     * 
     * @param current
     *            設定値.
     * @return なし.
     **/
    public void setExposureCompensation(int current) {

        // There is no camera check and no clamping against the Exposure range. With no camera
        // open, the exception is printed and nothing changes.
        try {
            // カメラパラメータの取得
            mCameraParams = mCamera.getParameters();

            // パラメータに項目を追加
            mCameraParams.setExposureCompensation(current);

            // パラメータ設定 .
            mCamera.setParameters(mCameraParams);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 被写体モード設定.<br>
     * 
     * @param sceneModeIndex
     *            被写体モードのインデックス.
     * @return 正常終了:true 異常終了:false.
     **/
    public boolean setSceneMode(int sceneModeIndex) {

        boolean retValue = true;

        try {
            if (mCamera == null) {
                retValue = false;
            } else {
                // Scene Mode 一覧を取得
                List list = getSceneModes();
                // A null list and an empty list both mean the camera offers no scene modes. An
                // out-of-range index throws inside the try and returns false.
                if (list == null) {
                    retValue = false;
                } else if (list.size() == 0) {
                    // 未サポートなのでSET処理しない
                    retValue = false;
                } else {
                    // カメラパラメータの取得
                    mCameraParams = mCamera.getParameters();

                    // パラメータに項目を追加
                    String strScenecurrent = (String) list.get(sceneModeIndex);
                    mCameraParams.setSceneMode(strScenecurrent);

                    // パラメータ設定 .
                    mCamera.setParameters(mCameraParams);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            retValue = false;
        }
        return retValue;
    }

    /**
     * ホワイトバランスモード設定.<br>
     * 
     * @param wbModeIndex
     *            ホワイトバランスモードのインデックス.
     * @return 正常終了:true 異常終了:false.
     **/
    public boolean setWhiteBalance(int wbModeIndex) {
        boolean retValue = true;

        try {
            if (mCamera == null) {
                retValue = false;
            } else if (mCameraParams == null) {
                // Calls made between setupCamera and the first parameter read in prepare return
                // false here. Any later getter refills mCameraParams. A null list or bad index
                // below throws and returns false.
                retValue = false;
            } else {
                // WB Mode 一覧を取得
                List list = getWBMode();

                // カメラパラメータの取得
                mCameraParams = mCamera.getParameters();

                // パラメータに項目を追加
                String strWBcurrent = (String) list.get(wbModeIndex);
                mCameraParams.setWhiteBalance(strWBcurrent);

                // パラメータ設定 .
                mCamera.setParameters(mCameraParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
            retValue = false;
        }
        return retValue;
    }

    /**
     * カメラ解像度初期設定.
     * 
     * @param videoSizeListIndex    プレビューサイズのインデックス
     * @param focusListIndex        フォーカスモードのインデックス
     * @param previewFpsListIndex   プレビューFPSのインデックス
     * @param flashListIndex        フラッシュモードのインデックス
     * @return なし
     **/
    public void setupCamera(
    		int videoSizeListIndex, 
    		int focusListIndex,
    		int previewFpsListIndex, 
    		int flashListIndex) {
        // プレビューサイズのインデックスを設定.
        mPreviewSizeListIndex = videoSizeListIndex;
        // フォーカスを設定.
        mFocusListIndex = focusListIndex;
        // Cleared so that setWhiteBalance refuses to run until prepare's setters
        // reload the parameters.
        mCameraParams = null;

        // Re-allows manual focus after disposeCameraHandler left the flag set.
        mIsManualAutoFocusExecuting = false;
        // メモリ確保
        mMemoryManager = new CggenCaptureMemoryManager();
        // 撮影フラグの初期化
        mIsShutterd = false;

        // These two indices are read later by setPreviewFps and setFlashTorch during prepare.
        mPreviewFpsListIndex = previewFpsListIndex;
        mFlashListIndex = flashListIndex;
    }

    /**
     * カメラ撮影準備完了.
     * 
     * @param <<なし>>
     * @return カメラ撮影準備完了ならtrue.
     **/
    public boolean startCameraRecord() {
        boolean ret = true;

        synchronized (mShutterMutex) {
            // A second call while a run is armed leaves the count untouched and returns false.
            if (!mIsShutterd) {
                // 撮影フラグONに
                mIsShutterd = true;

                // 保存件数ゼロに.
                mCopyCount = 0;
            } else {
                // 撮影中のためスルー.
                ret = false;
            }
        }

        return ret;
    }

    /**
     * 露出補正値クラス.<br>
     */
    public class Exposure {

        private float mStep;
        /**
         * Starts at 0 and is never applied to the camera by this class; only setCurrentValue
         * changes it.
         */
        private int mCurrentValue;
        int mMinValue;
        int mMaxValue;

        public Exposure(int minValue, int maxValue, float step) {

            mMinValue = minValue;
            mMaxValue = maxValue;
            mStep = step;
            mCurrentValue = 0;
        }

        public int getCurrentValue() {
            return mCurrentValue;
        }

        public int getMaxValue() {
            return mMaxValue;
        }

        public int getMinValue() {
            return mMinValue;
        }

        public float getStep() {
            return mStep;
        }

        // 最小値～最大値の範囲に収めて設定する
        public void setCurrentValue(int current){

            // Clamps into the range [min, max]. With -2..2, an input of 5 becomes 2 and -3 becomes
            // -2.
            if (current > mMaxValue) {
                current = mMaxValue;
            } else if (current < mMinValue) {
                current = mMinValue;
            }
            this.mCurrentValue = current;
        }
    }
    
}
