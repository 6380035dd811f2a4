/*
 * Wraps one camera handler and one preview view behind a single object for an activity, and
 * forwards settings queries and changes to the handler. startupCamera creates a fresh handler,
 * releasing any earlier one, then counts the cameras and opens the requested one. prepareCamera
 * stores the chosen indices and allocates frame buffers, startCameraRecord arms frame copying, and
 * disposeInstance releases the camera and detaches the preview. Until startupCamera has run, most
 * forwarding methods return false, null or -1, and the setters do nothing. Failures inside
 * startupCamera and prepareCamera are swallowed and reported as false.
 */
package com.symerel.snowcap.capture;

import android.app.Activity;
import android.widget.RelativeLayout;

import java.util.List;

public class CggenCameraController {
    /* (非 Javadoc)
     * カメラデバイス制御クラス.<br>
     * プレビュー描画クラス(CggenCameraPreview)のハンドリングを含む.<br>
     *
     * @see    CggenCameraPreview
     */

    // カメラデバイス用ハンドラ
    private CggenCameraHandler mCameraDevice = null;
    // プレビュー描画用クラス
    private CggenCameraPreview mPreview = null;
    // アプリケーションインスタンス
    private Activity mActivity;
    // カメラの開閉状態
    private boolean mIsOpenCamera = false;

    /**
     * コンストラクタ<br>
     *
     * @param    activity        activityインスタンス
     */
    public CggenCameraController(Activity activity) {
        // startupCamera hands this activity to each new handler as its context, so the activity
        // also serves as the handler's frame-copy listener.
        mActivity        = activity;
        mIsOpenCamera = false;
        mPreview         = null;
        mCameraDevice    = null;
    }

    /**
     * カメラデバイス数の確認.<br>
     *
     * @return                    カメラデバイス数
     */
    public int checkCameraHardware() {
        // カメラデバイス数の確認.
        return (mCameraDevice != null) ? mCameraDevice.checkCameraHardware(mActivity) : -1;
    }

    /**
     * カメラデバイス用ハンドラのインスタンス破棄.<br>
     * 現状リリースして無いが、後始末
     *
     * @param    relativeLayout        プレビューを配置したRelativeLayout
     */
    public void disposeInstance(RelativeLayout relativeLayout) {

        // Releasing the handler stops the preview, releases the device and frees its buffers.
        // Clearing the reference makes later forwarding calls fall back to their defaults.
        if (mCameraDevice != null) {
            // 他にカメラ更新系で使っているリソースが無いかを確認して他に影響がないなら先に移動する.

            // カメラデバイス用のインスタンス破棄.
            mCameraDevice.disposeCameraHandler();
            mCameraDevice = null;
        }

        // Cleared even when no handler existed, so isOpenedCamera reports false after any dispose.
        mIsOpenCamera = false;

        // プレビュー描画クラスのインスタンス解除.
        if (relativeLayout != null && mPreview != null) {
            // The view is removed only from the layout passed in. With a null layout it stays
            // attached, while the reference is still dropped below.
            relativeLayout.removeView(mPreview);
        }
        mPreview = null;
    }

    /**
     * AutoFocus実行.<br>
     *
     * @return                    true正常終了、false異常終了
     */
    public boolean execAutoFocus() {
        boolean ret = false;
        // False covers two cases: no handler exists, or the handler declined because a manual
        // focus is still running.
        if (mCameraDevice != null) {
            // AutoFocus実行.
            ret = mCameraDevice.execAutoFocus();
        }
        return ret;
    }

    /**
     * 露出補正値取得.<br>
     *
     * @return                    露出補正パラメータのインスタンス
     */
    public CggenCameraHandler.Exposure getExposureCompensation() {
        CggenCameraHandler.Exposure ret = null;
        // Stays null when no handler exists or when the handler could not read the camera
        // parameters.
        if (mCameraDevice != null) {
            // 露出補正値取得.
            ret = mCameraDevice.getExposureCompensation();
        }
        return ret;
    }

    /**
     * フラッシュモード一覧取得.<br>
     *
     * @return                    フラッシュモード一覧
     */
    public List getFlashList() {
        List ret = null;

        if (mCameraDevice != null) {
            ret = mCameraDevice.getFlashMode();
        }
        return ret;
    }

    /**
     * フラッシュモード一覧の選択インデックス取得.<br>
     *
     * @return                    フラッシュモード選択インデックス
     */
    public int getFlashListIndex() {
        int ret = -1;

        // -1 covers three cases: no handler, a camera without flash support, or a current flash
        // mode that is missing from the supported list.
        if (mCameraDevice != null) {
            ret = mCameraDevice.getFlashListIndex();
        }
        return ret;
    }

    /**
     * フォーカスモード一覧取得.<br>
     *
     * @return                    フォーカスモード一覧
     */
    public List getFocusList() {
        List ret = null;
        if (mCameraDevice != null) {
            // フォーカスモード取得.
            ret = mCameraDevice.getFocusMode();
        }
        return ret;
    }

    /**
     * 静止画のプレビューFPS一覧取得.<br>
     *
     * @return                    静止画のプレビューFPS一覧
     */
    public List getPreviewFpsList() {
        List ret = null;
        if (mCameraDevice != null) {
            // プレビューFPS一覧取得.
            ret = mCameraDevice.getPreviewFpsList();
        }
        return ret;
    }

    /**
     * 静止画のプレビューサイズ一覧取得.<br>
     *
     * @return                    静止画のプレビューサイズ一覧
     */
    public List getPreviewSizeList() {
        List ret = null;
        if (mCameraDevice != null) {
            // プレビューサイズ取得.
            ret = mCameraDevice.getPreviewSizeList();
        }
        return ret;
    }

    /**
     * 被写体モード種類一覧取得.<br>
     *
     * @return                    被写体モード種類一覧
     */
    public List getSceneList() {
        List ret = null;
        if (mCameraDevice != null) {
            ret = mCameraDevice.getSceneModes();
        }
        return ret;
    }

    /**
     * ホワイトバランスモード一覧取得.<br>
     *
     * @return                    ホワイトバランスモード一覧
     */
    public List getWBList() {
        List ret = null;

        if (mCameraDevice != null) {
            ret = mCameraDevice.getWBMode();
        }
        return ret;
    }

    /**
     * ホワイトバランスモード一覧の選択インデックス取得.<br>
     *
     * @return                    ホワイトバランスモード一覧の選択インデックス
     */
    public int getWBListIndex() {
        int ret = -1;

        // -1 follows the same rules as the flash index, applied to the white balance list.
        if (mCameraDevice != null) {
            ret = mCameraDevice.getWBListIndex();
        }
        return ret;
    }

    /**
     * カメラ露出補正設定有効化判定.<br>
     *
     * @return                    true有効状態、false無効状態
     */
    public boolean isExposureEnabled() {
        boolean ret = false;

        if (mCameraDevice != null) {
            ret = mCameraDevice.isExposureEnabled();
        }
        return ret;
    }

    /**
     * カメラフラッシュ設定有効化判定.<br>
     *
     * @return                    true有効状態、false無効状態
     */
    public boolean isFlashEnabled() {
        boolean ret = false;

        if (mCameraDevice != null) {
            ret = mCameraDevice.isFlashEnabled();
        }
        return ret;
    }

    /**
     * フロントカメラ判定.<br>
     *
     * @return                    trueフロントカメラ、falseそれ以外
     */
    public boolean isFrontCemera() {
        boolean ret = false;

        if (mCameraDevice != null) {
            ret = mCameraDevice.isFrontCamera();
        }
        return ret;
    }

    /**
     * カメラ初期取得処理実行有無の取得.<br>
     *
     * @return                    true:実行済み、false未実行
     */
    public boolean isOpenedCamera() {
        // Set only when startupCamera opens a camera successfully, and cleared by disposeInstance
        // and by any restart.
        return mIsOpenCamera;
    }

    /**
     * カメラデータ取得準備処理.<br>
     *
     * @param    current    								カメラ準備処理に渡す値
     * @param    videoSizeListIndex    	カメラVGAサイズ一覧の選択インデックス
     * @param    focusListIndex    		カメラフォーカスモード一覧の選択インデックス
     * @param    previewFpsListIndex    	静止画パレビューFPS一覧の選択インデックス
     * @param    flashListIndex    		フラッシュモード一覧の選択インデックス
     * @return                    true正常終了、false異常終了
     */
    public boolean prepareCamera(
    		int current, 
    		int videoSizeListIndex, 
			int focusListIndex, 
			int previewFpsListIndex, 
			int flashListIndex) {
        // Exceptions from storing the settings or from allocating buffers both collapse into false
        // here.
        boolean ret = false;

        try {
            if (mCameraDevice != null) {
                // setupCamera must come first. It creates the buffer manager and stores the size,
                // focus, FPS and flash indices that prepareCamera then applies; without it the
                // handler's buffer manager is still null.
                mCameraDevice.setupCamera(
                        videoSizeListIndex,	// 引数1:カメラVGAサイズのインデックス.
                        focusListIndex,	// 引数2:フォーカスモードのインデックス.
                        previewFpsListIndex,	// 引数3:静止画プレビューFPSのインデックス.
                        flashListIndex	// 引数4:フラッシュモードのインデックス.
                );

                // JAVAバッファ確保とcallback設定.
                ret = mCameraDevice.prepareCamera(
                        current
                );
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * プレビューセットアップ.<br>
     *
     * @param    cameraIndex    プレビューするカメラのインデックス
     * @param    relativeLayout    バックグラウンドのRelativeLayout
     * @return                    true正常終了、false異常終了
     */
    public boolean preparePreview(int cameraIndex, RelativeLayout relativeLayout) {
        // The only precondition checked is the layout. The preview receives whatever handler is
        // current, which is null if startupCamera has not run.
        boolean ret = false;

        if (relativeLayout != null) {
            // プレビュークラスインスタンスの生成.
            mPreview = new CggenCameraPreview(mActivity, mCameraDevice, cameraIndex);
            if (mPreview != null) {
                // バックグランドのRelativeLayoutにプレビュークラスのインスタンスをセット.
                relativeLayout.addView(mPreview);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 露出補正値取設定.<br>
     *
     * @param    current        設定値
     */
    public void setExposureCompensation(int current) {
        if (mCameraDevice != null) {
            // No range check is made here; the value goes straight into the camera parameters, and
            // the handler prints and ignores any failure.
            mCameraDevice.setExposureCompensation(current);
        }
    }

    /**
     * 被写体モード設定.<br>
     *
     * @param    sceneModeIndex        被写体モードのインデックス
     * @return                         true正常終了、false異常終了
     */
    public boolean setSceneMode(int sceneModeIndex) {
        boolean ret = false;
        if (mCameraDevice != null) {
            ret = mCameraDevice.setSceneMode(sceneModeIndex);
        }
        return ret;
    }

    /**
     * ホワイトバランスモード設定.<br>
     *
     * @param    wbModeIndex        ホワイトバランスモードのインデックス
     * @return                           true正常終了、false異常終了
     */
    public boolean setWBMode(int wbModeIndex) {
        boolean ret = false;
        if (mCameraDevice != null) {
            ret = mCameraDevice.setWhiteBalance(wbModeIndex);
        }
        return ret;
    }

    /**
     * カメラ撮影取得開始.<br>
     *
     * @return                    true正常終了、false異常終了
     */
    public boolean startCameraRecord() {
        boolean ret = false;
        if (mCameraDevice != null) {
            // False here means a copy run is already armed, not that the camera failed.
            ret = mCameraDevice.startCameraRecord();
        }
        return ret;
    }

    /**
     * カメラデバイス用ハンドラ取得開始.<br>
     *
     * @param    cameraId            使用するカメラID
     * @return                            true正常終了、false異常終了
     */
    public boolean startupCamera(int cameraId) {
        boolean ret = false;
        try {
            // On a restart, the earlier handler is released first so the device is not held twice.
            // The open flag is cleared in case the new open fails.
            if (mCameraDevice != null) {
                // すでにインスタンス生成済みの場合は、解放処理.
                mCameraDevice.disposeCameraHandler();
                mCameraDevice = null;
                mIsOpenCamera = false;
            }

            // カメラデバイス用のインスタンス生成.
            mCameraDevice = new CggenCameraHandler(mActivity);

            // Example with two cameras: ids 0 and 1 open normally. Id 2 also passes this test, but
            // the handler's own id-below-count check refuses it, so the open returns false and the
            // flag stays false.
            if (checkCameraHardware() >= cameraId) {

                // カメラ取得＆プロパティ取得.
                boolean blnRet = mCameraDevice.openCameraAndGetProperies(cameraId);
                if (!blnRet) {
                    mIsOpenCamera = false;
                } else {
                    mIsOpenCamera = true;
                    ret = true;
                }
            }
        } catch (Exception e) {
        }

        // True only when the open succeeded. An exception returns false and leaves the flag as it
        // was.
        return ret;
    }
}
