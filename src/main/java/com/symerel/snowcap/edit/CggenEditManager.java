/*
 * Turns a looping frame sequence produced by Cggen into a live preview bitmap and, on request,
 * into an animated GIF. A drawing loop calls processLoop repeatedly. Each call fills mPreviewRGBA
 * through Cggen.GetData, then either returns a bitmap to show or, during export, writes the pixels
 * to a numbered temporary frame file and returns null. startSaveGif arms the export; processLoop
 * first runs one full counting cycle of the loop, then saves frames until enough files exist,
 * builds the GIF and reports through handler messages. Speed and smoothness set the frame interval
 * and, through Cggen.SetSkipAdd, how many frames are skipped.
 */
package com.symerel.snowcap.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.symerel.snowcap.Constants;
import com.symerel.snowcap.animationgif.AnimationGifUtil;
import com.symerel.snowcap.cggen.Cggen;
import com.symerel.snowcap.libjpeg.Libjpeg;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CggenEditManager {
    
    private Context mContext = null;
    
    // GIF保存中フラグ
    private boolean mSaveGifFlg = false;
    /**
     * Frames written successfully since the last reset; while it is zero, the next save reloads
     * the move area.
     */
    private int mSaveGifCount = 0;
    
    // プレビュー用クリアフラグ
    private boolean mPreviewClearStart = false;
    /**
     * mPreviewClearStart is set on the first export pass at the loop start, and that pass is
     * dropped; mPreviewClearEnd is set when the loop returns to its start, and frames are written
     * only after that.
     */
    private boolean mPreviewClearEnd = false;
    /**
     * Failed frame writes since startSaveGif; the eleventh failure, being more than
     * GIF_ERROR_MAX_COUNT, aborts the drawing loop with an exception.
     */
    private int mGifErrorCount = 0;
    private static final int GIF_ERROR_MAX_COUNT = 10;
    /**
     * Pixel buffer shared by preview and export: GetData fills it, setPixels reads it for display,
     * and progressSaveGifFile encodes it into a frame file.
     */
    private int[] mPreviewRGBA;
    private Bitmap mPreviewBitmap;
    
    // アニメーション速度（1.0の時は再生時間が記録映像と同じ）
    private float mSpeed = 1.0f;
    // 滑らかさ（1.0の時は元動画そのまま）
    private float mSmooth = 1.0f;
    
    private Handler mHandler = null;
    
    // GIFアニメーションで使用するエリア
    private static int[] sMoveArea = null;
    
    // GIFアニメーションで使用するフレーム数
    private int mFrameCount = 0;
    
    // 動画の撮影時間(ms単位)
    private long mRecTime = 0;
    
    public CggenEditManager(Context context, Handler handler, long recTime) 
    {
        mContext = context;
        mHandler = handler;
        mRecTime = recTime;
    }
    
    /**
     * Deletes every file in the temporary frame directory and resets the saved count, so a new
     * export starts from zero frames.
     */
    private void clearTmpGifFiles() {
        mSaveGifCount = 0;
        File dir = getTmpGifDir();
        if (dir != null && dir.exists()) {
            File[] list = dir.listFiles();
            for (int i = 0; i < list.length; i++) {
                list[i].delete();
            }
        }
    }

    /**
     * Creates the directory when it is missing, so callers can list or write into it directly.
     */
    private File getTmpGifDir() {
        File dir = Constants.getAppSubDir(mContext, Constants.TMP_ASM_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private File getTmpGifFrameFile(File dir, int frameNum, int frameCount) {
        // Names are zero-padded to three digits, e.g. frame 7 gives rgba_007.gif, so names sort in
        // frame order up to 999.
        String filePath = String.format("%s/rgba_%03d.gif",
                dir.getAbsolutePath(), frameNum);
        return new File(filePath);
    }

    private boolean progressSaveGifFile(File dir, int frameNum, int frameCount,
            int[] data) {
        // 範囲
        if (mSaveGifCount == 0) {
            // The move area is read once per export, on the first save, from the area file in the
            // TMP_AREA_DIR subdirectory. It goes into a static field shared by all instances.
            sMoveArea = Cggen.GetMoveArea(Constants.getAppSubDir(mContext,
                    Constants.TMP_AREA_DIR).getAbsolutePath()
                    + "/area");
        }

        File frame = getTmpGifFrameFile(dir, frameNum, frameCount);
        int width = Cggen.GetCGWidth();
        int height = Cggen.GetCGHeight();

        boolean success = true;
        // A frame file that already exists is not rewritten, and the call counts as a failure.
        if (frame != null && !frame.exists()) {
            File tmp = new File(frame.getAbsolutePath() + ".jpg");
            int quality = 100;
            // Pixels pass through a quality-100 JPEG temporary file, which nativeDjpeg then
            // decodes into the frame file; the temporary file is deleted afterwards.
            Libjpeg.getInstance().nativeCjpegRgba(data, tmp.getAbsolutePath(),
                    width, height, quality);
            if (tmp.exists()) {
                int ret = Libjpeg.getInstance().nativeDjpeg(
                        tmp.getAbsolutePath(), frame.getAbsolutePath());
                // Success needs a non-empty frame file and a zero return from nativeDjpeg.
                if (!frame.exists() || frame.length() <= 0 || ret != 0) {
                    success = false;
                }
                tmp.delete();
            } else {
                success = false;
            }
        } else {
            success = false;
        }

        if (success) {
            mSaveGifCount++;
        }
        // プログレス更新
        callbackProgressUpdate(frameNum);
        return success;
    }

    /* アニメーションGIF保存終了時処理 */
    private File finishedAllSaveGifFile(File[] list) {
        String fileName = "";

        SimpleDateFormat format = new SimpleDateFormat(
                "yyyyMMdd_HHmmss");
        fileName = String.format("%s.gif", format.format(new Date()));

        File file = new File(Constants.getAppSubDir(mContext,
                Constants.GIF_ANIMATION_DIR).getAbsolutePath() + "/" + fileName);

        // GIF frame delays are in hundredths of a second, so the millisecond wait is divided by
        // 10, e.g. 550 ms becomes 55.
        int delay = (int) (getWaitTimeMillisecond() / 10);
        AnimationGifUtil.createGifFile(mContext, list, file, delay);

        return file;
    }

    /**
     * Acts only in STATE_REC while an export is running. It clears the flag so processLoop stops
     * writing, deletes the partial frames and posts the force-stop message.
     */
    public void forceStopSaveGif() {
        if (Cggen.GetState() == Cggen.STATE_REC) {
            synchronized (this) {
                if (mSaveGifFlg) {
                    mSaveGifFlg = false;
                    clearTmpGifFiles();
                    callbackProgressForceStop();
                }
            }
        }
    }

    public boolean getLoop() {
        return Cggen.GetLoopMode() != 0;
    }

    public float getSmooth() {
        return mSmooth;
    }

    public float getSpeed() {
        return mSpeed;
    }

    /*
     * GIFファイル保存用コールバック GIF作成進捗 GIF保存途中終了 GIF保存終了 に呼び出される
     */
    private void callbackFinishExportAnimationGif(File file) {
        Message message = new Message();
        message.what = CggenEditCommon.CALLBACK_FINISH_EXPORT_ANIMATION_GIF;
        message.obj = file;
        CggenEditCommon.sendCallbackMessage(message, mHandler);
    }

    private void callbackProgressForceStop() {
        Message message = new Message();
        message.what = CggenEditCommon.CALLBACK_FORCE_STOPPED_EXPORT_ANIMATION_GIF;
        CggenEditCommon.sendCallbackMessage(message, mHandler);
    }

    private void callbackProgressStop() {
        Message message = new Message();
        message.what = CggenEditCommon.CALLBACK_PROGRESS_STOP;
        CggenEditCommon.sendCallbackMessage(message, mHandler);
    }

    private void callbackProgressUpdate(int num) {
        Message message = new Message();
        message.what = CggenEditCommon.CALLBACK_PROGRESS_UPDATE;
        message.arg1 = num;
        CggenEditCommon.sendCallbackMessage(message, mHandler);
    }

    private long getDefaultDuration() {
        // Milliseconds per frame: recording time spread over the frame count less the blend frames
        // and one, e.g. 3000 ms with 32 frames and 1 blend frame gives 3000 / 30 = 100.
        return mRecTime / (Cggen.GetFrameNum() - Cggen.GetBlendFrameCount() - 1);
    }

    /*
     * 滑らかさに設定された値から間引くフレーム数を取得 (選択範囲のフレーム数よりも小さい値にする)
     */
    private int getSkipFrameCount() {
        // The share of the loop range that is dropped grows as smoothness falls below 1.0 and is
        // truncated, e.g. range 0..19 with smooth 0.5 gives 20 × 0.5 = 10. Smoothness above 1.0
        // would go negative and is clamped to 0.
        int length = (int) ((Cggen.GetLoopEnd() - Cggen.GetLoopStart() + 1) * (1.0F - mSmooth));
        if (length < 0) {
            length = 0;
        }
        return length;
    }

    public long getWaitTimeMillisecond() {
        // Each shown frame stands for itself plus the skipped ones, so the interval is (skip + 1)
        // × per-frame duration / speed, e.g. (10 + 1) × 100 / 2.0 = 550 ms.
        int frame = getSkipFrameCount() + 1;
        long duration = getDefaultDuration();
        return (long) (((float) frame * (float) duration) / mSpeed);
    }

    public void onPreviewStarted(int width, int height) {
        synchronized (this) {
            // processLoop always copies an IMAGE_WIDTH x IMAGE_HEIGHT area, so width * height must
            // be at least that.
            mPreviewRGBA = new int[width * height];
            mPreviewBitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * The bitmap is recycled under the lock, so processLoop's setPixels cannot run on it at the
     * same time; once both buffers are null, processLoop returns null.
     */
    public void onPreviewStopped() {
        synchronized (this) {
            if (mPreviewBitmap != null) {
                mPreviewBitmap.recycle();
            }
            mPreviewBitmap = null;
            mPreviewRGBA = null;
        }
    }

    /*
     * 1ループ分の処理。GIF保存中はフレームをファイルに保存し、それ以外はプレビュー用Bitmapを返す
     */
    public Bitmap processLoop(byte[] frame, int width, int height)
    {
    	//==================================================
    	//	ループ毎処理
    	//==================================================
        Bitmap bitmap = null;  
        // Nothing is produced until onPreviewStarted has allocated both buffers.
        if (mPreviewRGBA != null && mPreviewBitmap != null) {
        	// データ取得
            int[] data = mPreviewRGBA;
            int loopMode = Cggen.GetLoopMode();
            
            int loopCurrent = Cggen.GetLoopCurrent();
            
            int loopStart = Cggen.GetLoopStart();
            int loopEnd = Cggen.GetLoopEnd();
            int frameNum = loopEnd - loopStart + 1;
            int frameCurrent = loopCurrent - loopStart;
            // Export work happens only when GetData returns 1000 and an export is running; any
            // other result just refreshes the preview.
            int seekDiff = Cggen.GetData(data, true);
            if (seekDiff == 1000 && mSaveGifFlg) {
                // mFrameCount counts the passes of the counting cycle and stops growing once
                // saving begins.
                if (!mPreviewClearEnd)
                    mFrameCount++;

                // The first time the loop is at its start, the pass is dropped. The next time, for
                // loop mode 0 or 1, or mode -1 with the loop starting at frame 0, saving begins
                // and the extra count from this pass is taken back.
                if ((loopStart == loopCurrent && !mPreviewClearEnd)) {
                    if (!mPreviewClearStart) {
                        mPreviewClearStart = true;
                        return null;
                    }
                    if (loopMode == 0
                            || loopMode == 1
                            || (loopStart == 0 && loopMode == -1)) {
                        mPreviewClearEnd = true;
                        mFrameCount--;
                    }
                }

                if (mPreviewClearEnd) {
                    File dir = getTmpGifDir();

                    // With a nonzero loop mode the loop plays forward and back, giving 2n − 2
                    // positions for n frames. In mode -1 the current frame is mapped into the
                    // backward half, e.g. start 0, end 4, current 3 gives 4 + 1 = 5 of 8.
                    if (loopMode != 0) {
                        if (loopMode == -1) {
                            // 後半側のフレーム位置に換算
                            frameCurrent = loopEnd - loopStart + (loopEnd - loopCurrent);
                        }
                        frameNum = frameNum * 2 - 2;
                    }

                    synchronized (this) {
                        if (frameCurrent >= 0 && frameCurrent <= frameNum) {
                            if (progressSaveGifFile(dir, frameCurrent,
                                    frameNum, data)) {
                                File[] list = dir.listFiles();

                                int length = frameNum;

                                // With frame skipping, fewer files than positions are written, so
                                // the count measured in the counting cycle becomes the target
                                // instead.
                                if (getSkipFrameCount() > 0) {
                                    length = mFrameCount;
                                } else {
                                    length = frameNum;
                                }

                                // Once enough frame files exist, the GIF is built from them and
                                // the temporary files are deleted. The finish message follows the
                                // progress-stop message only if the GIF file exists.
                                if (list.length >= length) {
                                    {
                                        File exportResult = finishedAllSaveGifFile(list);
                                        for (int i = 0; i < list.length; i++) {
                                            list[i].delete();
                                        }
                                        mSaveGifFlg = false;
                                        callbackProgressStop();

                                        if (exportResult != null && exportResult.exists()) {
                                            callbackFinishExportAnimationGif(exportResult);
                                        }
                                    }
                                }
                            } else {
                                mGifErrorCount++;
                                // sneakyThrow lets the checked Exception leave this method without
                                // a throws clause; the drawing loop's catch block then ends that
                                // loop.
                                if (mGifErrorCount > GIF_ERROR_MAX_COUNT) {
                                    throw sneakyThrow(new Exception("GIF_ERROR"));
                                }
                            }
                        }
                        // While saving, no bitmap is returned, so nothing is drawn for export
                        // passes.
                        return null;
                    }
                }
            }

            synchronized (this) {
                bitmap = mPreviewBitmap;
                if (bitmap != null) {
                    // Only the IMAGE_WIDTH by IMAGE_HEIGHT region is copied, with IMAGE_WIDTH as
                    // the row stride.
                    bitmap.setPixels(data, 0, Constants.IMAGE_WIDTH, 0, 0, Constants.IMAGE_WIDTH,
                            Constants.IMAGE_HEIGHT);
                }
            }

        } else {
            bitmap = null;
        }
        
        return bitmap;
	}

    // 検査例外を宣言なしでそのまま投げる
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original Throwable is thrown
        // unchanged; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    public void setLoop(boolean value) {
        Cggen.SetLoopMode(value);
    }

    public void setSmooth(float smooth) {
        mSmooth = smooth;
        // The skip count depends on the loop range and smoothness, so it is pushed to Cggen
        // whenever smoothness changes.
        Cggen.SetSkipAdd(getSkipFrameCount());
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public void startSaveGif() {

        // Runs only when Cggen.GetState() is STATE_REC and no export is running. It resets all
        // counters and clears earlier temporary frames.
        if (Cggen.GetState() == Cggen.STATE_REC) {
            synchronized (this) {
                if (!mSaveGifFlg) {
                    clearTmpGifFiles();
                    mPreviewClearEnd = false;
                    mPreviewClearStart = false;
                    Cggen.SetSkipAdd(getSkipFrameCount());
                    // Restarting at the loop start makes the first export pass take the
                    // drop-and-count path in processLoop.
                    Cggen.SetLoopCurrent(Cggen.GetLoopStart());
                    callbackProgressUpdate(0);
                    mSaveGifCount = 0;
                    mSaveGifFlg = true;
                    mGifErrorCount = 0;
                    mFrameCount = 0;
                }
            }
        }
    }
}
