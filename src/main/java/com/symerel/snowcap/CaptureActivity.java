/*
 * Runs the camera capture screen: it opens the camera with saved or default scene, focus, flash
 * and white-balance choices, lets the user change them through a list picker or an exposure
 * slider, and hands camera frames to Cggen. onResume calls setPage, which runs startupCamera to
 * settle those choices, pick a preview size and fps, and build the preview and frame views. The
 * capture button leads to onCapture, which starts recording and the watchProcessData thread;
 * frames reaching processData go to Cggen.Trans, and once Cggen reports 100 and returns its data,
 * onComplete opens the edit screen. Picker answers are saved in shared preferences and applied on
 * the next startupCamera, and exclude.xml hides options per device.
 */
package com.symerel.snowcap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.symerel.snowcap.capture.CameraFinderImageView;
import com.symerel.snowcap.capture.OptionMapper;
import com.symerel.snowcap.capture.CggenCameraController;
import com.symerel.snowcap.capture.CggenCameraHandler;
import com.symerel.snowcap.capture.CopyDataListener;
import com.symerel.snowcap.capture.StringListOptionActivity;
import com.symerel.snowcap.cggen.Cggen;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Besides the lifecycle, implements CopyDataListener: isContinueCopyData and processData are the
 * hooks through which frames are counted and forwarded to Cggen.
 */
public class CaptureActivity extends BaseActivity implements CopyDataListener {
	/**
	 * Created in startupCamera, then disposed and set to null in onPause, so each resume works
	 * with a fresh controller; the option methods read their lists from it.
	 */
	CggenCameraController mCggenCameraController;
	/**
	 * Bound in startupCamera once the preview is ready; onCapture scales it to 0..100 and the
	 * watcher thread sets it from Cggen.GetLastCggenResult.
	 */
	ProgressBar mCaptureProgressBar;
	/**
	 * Number of frames passed to Cggen.Trans in the current capture. Besides ending the copy in
	 * isContinueCopyData, a value above 0 makes onKeyDown swallow keys, so it is reset to 0 in
	 * onCapture, onResume and when the edit screen or a cancelled screen returns.
	 */
	private int mCopyCount;
	/**
	 * Wall-clock start of recording, set in onCapture when Cggen enters STATE_REC, or by
	 * processData on a frame while it is still 0; processData measures elapsed time against it.
	 */
	private long mCameraRecStartTime;
	/**
	 * Stamped once mCopyCount reaches mAvailableRecCount; onComplete passes both times to the edit
	 * screen.
	 */
	private long mCameraRecEndTime;
	private long mCurrentRecTime;
	/**
	 * Camera index passed to startupCamera, prepareCamera and preparePreview.
	 */
	private final static int CAMERA_INDEX = 0;
	/**
	 * Tags set on the views added at runtime; onPause and removeCggenProgress find the views to
	 * remove by these strings.
	 */
	private final static String LAYOUT_FRAME = "frame";
	private final static String LAYOUT_BUTTON = "button";
	private final static String LAYOUT_CGGEN_PROGRESS = "cggen_progress";

	/**
	 * Element names in assets/exclude.xml whose text entries list values to hide on a given
	 * device; getCheckedExcludeXmlList shows the entry format.
	 */
	private final static String XML_EXLUDE_TAG_FLASH = "flash";
	private final static String XML_EXLUDE_TAG_FOCUS_BACK = "focus-back";
	private final static String XML_EXLUDE_TAG_SCENE = "scene";
	private final static String XML_EXLUDE_TAG_EXPOSURE = "exposure";

	/**
	 * Sleep between polls in both phases of watchProcessData, in milliseconds.
	 */
	private final static long WATCH_PROCESS_DATA_WAIT_MSEC = 100;
	/**
	 * Margins in dp, multiplied by DisplayMetrics.density to get pixels in addCggenProgress and
	 * setFrameFinderButtons.
	 */
	private final static float FRAME_PREVIEW_MARGIN_DP = 6;
	private final static float FRAME_HEIGHT_MARGIN_DP = 8;
	private final static float FRAME_WIDTH_MARGIN_DP = 16;
	/**
	 * Created with the activity on the main thread, so runnables that the watcher threads post run
	 * on the UI thread, where the views may be touched.
	 */
	Handler mHandler = new Handler();
	/**
	 * Frames Cggen can take minus its blend frame count, computed in onResume; reaching it stamps
	 * mCameraRecEndTime.
	 */
	private int mAvailableRecCount;
	/**
	 * Set by onPause and cleared by onResume; the watcher loops check it after each sleep and
	 * stop, and the final UI step skips onComplete, when it is true.
	 */
	boolean mForceStopCapture;
	/**
	 * True once onComplete has opened the edit screen, so the onPause that follows leaves Cggen
	 * running instead of forcing it to exit.
	 */
	private boolean mIsFinishCaptureAndCggenProcess;
	protected static final String TAG = "CaptureActivity";
	/**
	 * Positions in the camera's full flash, white-balance, scene and focus lists, not in the lists
	 * filtered by exclude.xml. -1 means no saved choice, which the adjustInit methods replace with
	 * a default and persist.
	 */
	private int mFlashListIndex;
	private int mWBListIndex;
	private int mSceneListIndex;
	private int mFocusListIndex;
	/**
	 * Last lists read from the controller by the getAvailable and show methods; onActivityResult
	 * maps picker answers back to positions in these.
	 */
	private List mFlashList;
	private List mFocusList;
	private List mSceneList;
	private List mWBList;
	/**
	 * Set when the scene, or the flash or white balance, is changed through the picker; the verify
	 * methods read them on the next startupCamera, which then clears them.
	 */
	private boolean mIsSceneChanged;
	private boolean mIsWBFlashChanged;
	/**
	 * Exposure range fetched from the controller on first use in showExposureSelectActivity and
	 * kept across resumes; onResume resets its current value to 0.
	 */
	CggenCameraHandler.Exposure mExposure;
	/**
	 * True while the exposure seek bar is shown; Back then hides the bar instead of closing the
	 * screen.
	 */
	private boolean mIsExposureVisible;
	
	/**
	 * Sets the option indices to -1 and the lists, controller and exposure to null; onCreate then
	 * overwrites the indices from preferences through restorePreferences.
	 */
	public CaptureActivity() {
		this.mCggenCameraController = null;
		this.mCaptureProgressBar = null;
		this.mCopyCount = 0;
		this.mCameraRecStartTime = 0;
		this.mCameraRecEndTime = 0;
		this.mCurrentRecTime = 0;
		this.mFlashListIndex = -1;
		this.mWBListIndex = -1;
		this.mSceneListIndex = -1;
		this.mFocusListIndex = -1;
		this.mFlashList = null;
		this.mFocusList = null;
		this.mSceneList = null;
		this.mWBList = null;
		this.mIsSceneChanged = false;
		this.mIsWBFlashChanged = false;
		this.mExposure = null;
		this.mIsExposureVisible = false;
	}

	@Override
	protected void clearActivity() {
	}

	/**
	 * True while mCopyCount is below Cggen.GetFrameNum(), the full frame number, not
	 * mAvailableRecCount, which is what stamps the end time.
	 */
	@Override
	public boolean isContinueCopyData() {
		return this.mCopyCount < Cggen.GetFrameNum();
	}

	/**
	 * Only on Gingerbread or later. If the selected focus is "continuous-video" but exclude.xml
	 * removes it for this device, the focus switches to the position of "auto" in the full list,
	 * or 0 if the filtered list has none.
	 */
	private void adjustForceFocusFromContinuousVideoToAuto() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Leaves the index alone when there is no focus list or the current choice is anything
			// other than continuous-video.
			if (this.mFocusList == null
					|| this.mFocusList.size() == 0
					|| ((String) this.mFocusList.get(this.mFocusListIndex))
							.compareTo("continuous-video") != 0) {
				return;
			}

			boolean isVideoAvailable = false;
			int autoIndex = -1;

			ArrayList chkFocusList = this.getCheckedExcludeXmlList(
					this.mFocusList, XML_EXLUDE_TAG_FOCUS_BACK);
			if (chkFocusList == null) {
				return;
			}
			// The loop stops at continuous-video, so autoIndex is set only when auto comes before
			// it; when continuous-video survives the filter the index is left unchanged anyway.
			for (int cnt = 0; cnt < chkFocusList.size(); cnt++) {
				if (((String) chkFocusList.get(cnt))
						.compareTo("continuous-video") == 0) {
					isVideoAvailable = true;
					break;
				}
				if (((String) chkFocusList.get(cnt))
						.compareTo("auto") == 0) {
					autoIndex = this.mFocusList.indexOf("auto");
				}
			}

			if (autoIndex == -1) {
				autoIndex = 0;
			}
			if (isVideoAvailable) {
				return;
			} else {
				this.mFocusListIndex = autoIndex;
				return;
			}
		}
	}

	/**
	 * Runs only when no flash choice was saved. Example: for [auto, on, off, torch] the loop
	 * leaves offIndex at 2; without an off entry position 0 is stored. The choice is committed to
	 * preferences, so later starts keep it.
	 */
	private void adjustInitFlashToOff() {
		if (this.mCggenCameraController == null || this.mFlashListIndex != -1) {
			return;
		}
		List flashList = this.mCggenCameraController.getFlashList();
		if (flashList == null || flashList.size() == 0) {
			return;
		}
		int offIndex = 0;
		int cnt = 0;
		for (cnt = 0; cnt < flashList.size(); cnt++) {
			if (((String) flashList.get(cnt)).compareTo("off") == 0) {
				offIndex = cnt;
			}

		}

		SharedPreferences spref = getSharedPreferences(
				getString(R.string.PrefKey), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = spref.edit();
		this.mFlashListIndex = offIndex;
		editor.putInt(getString(R.string.PrefKeyFlashList),
				this.mFlashListIndex);
		editor.commit();
		return;
	}

	/**
	 * Reads the focus list afresh into mFocusList, then, only when no focus was saved, picks a
	 * default by priority: continuous-picture (Ice Cream Sandwich on), continuous-video
	 * (Gingerbread on), caf, auto, infinity, fixed, else position 0. Example: on Gingerbread,
	 * [auto, continuous-video, infinity] gives 1.
	 */
	private void adjustInitFocusToAuto() {
		if (this.mCggenCameraController == null) {
			return;
		}
		this.mFocusList = this.mCggenCameraController.getFocusList();
		if (this.mFocusList == null || this.mFocusList.size() == 0
				|| this.mFocusListIndex != -1) {
			return;
		}

		int focusListIndex = -1;
		int focusVideoIndex = -1;
		int focusCafIndex = -1;
		int focusAutoIndex = -1;
		int focusInfinityIndex = -1;
		int focusFixedIndex = -1;

		int sdkVersion = Build.VERSION.SDK_INT;
		ArrayList chkFocusList = this.getCheckedExcludeXmlList(
				this.mFocusList, XML_EXLUDE_TAG_FOCUS_BACK);
		// The positions found are those of the full list, which prepareCamera reads; entries
		// that exclude.xml removes are skipped.
		for (int cnt = 0; cnt < this.mFocusList.size(); cnt++) {
			String focus = (String) this.mFocusList.get(cnt);
			if (!chkFocusList.contains(focus)) {
				continue;
			}
			// A mode is recognised only from the API level checked for it; on older levels those
			// strings fall through and are ignored. If a mode appears twice the later position
			// wins.
			if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (focus.compareTo("continuous-picture") == 0) {
					focusListIndex = cnt;
				} else if (focus.compareTo("continuous-video") == 0) {
					focusVideoIndex = cnt;
				} else if (focus.compareTo("caf") == 0) {
					focusCafIndex = cnt;
				} else if (focus.compareTo("auto") == 0) {
					focusAutoIndex = cnt;
				} else if (focus.compareTo("infinity") == 0) {
					focusInfinityIndex = cnt;
				} else if (focus.compareTo("fixed") == 0) {
					focusFixedIndex = cnt;
				}
			} else if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
				if (focus.compareTo("continuous-video") == 0) {
					focusVideoIndex = cnt;
				} else if (focus.compareTo("caf") == 0) {
					focusCafIndex = cnt;
				} else if (focus.compareTo("auto") == 0) {
					focusAutoIndex = cnt;
				} else if (focus.compareTo("infinity") == 0) {
					focusInfinityIndex = cnt;
				} else if (focus.compareTo("fixed") == 0) {
					focusFixedIndex = cnt;
				}
			} else {
				if (focus.compareTo("caf") == 0) {
					focusCafIndex = cnt;
				} else if (focus.compareTo("auto") == 0) {
					focusAutoIndex = cnt;
				} else if (focus.compareTo("infinity") == 0) {
					focusInfinityIndex = cnt;
				} else if (focus.compareTo("fixed") == 0) {
					focusFixedIndex = cnt;
				}
			}
		}
		// The first non-negative candidate in priority order wins; continuous-picture needs no
		// copy because it was written straight into focusListIndex.
		if (focusListIndex >= 0) {

		} else if (focusVideoIndex >= 0) {
			focusListIndex = focusVideoIndex;

		} else if (focusCafIndex >= 0) {
			focusListIndex = focusCafIndex;

		} else if (focusAutoIndex >= 0) {
			focusListIndex = focusAutoIndex;
		} else if (focusInfinityIndex >= 0) {
			focusListIndex = focusInfinityIndex;
		} else if (focusFixedIndex >= 0) {
			focusListIndex = focusFixedIndex;
		} else {
			focusListIndex = 0;
		}

		SharedPreferences spref = getSharedPreferences(
				getString(R.string.PrefKey), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = spref.edit();
		this.mFocusListIndex = focusListIndex;
		editor.putInt(getString(R.string.PrefKeyFocusList),
				this.mFocusListIndex);
		editor.commit();
		return;
	}

	/**
	 * With no saved scene, chooses normal, then auto, then landscape, else 0, and persists it.
	 * Example: [auto, landscape, night] gives 0; [night, landscape] gives 1.
	 */
	private void adjustInitSceneToAuto() {
		if (this.mCggenCameraController == null || this.mSceneListIndex != -1) {
			return;
		}
		List sceneList = this.mCggenCameraController.getSceneList();
		if (sceneList == null || sceneList.size() == 0) {
			return;
		}

		int landscapeIndex = -1;
		int autoIndex = -1;
		int normalIndex = -1;
		for (int cnt = 0; cnt < sceneList.size(); cnt++) {
			String checkString = (String) sceneList.get(cnt);
			if (checkString.compareTo("normal") == 0) {
				normalIndex = cnt;
			} else if (checkString.compareTo("auto") == 0) {
				autoIndex = cnt;
			} else if (checkString.compareTo("landscape") == 0) {
				landscapeIndex = cnt;
			}
		}
		SharedPreferences spref = getSharedPreferences(
				getString(R.string.PrefKey), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = spref.edit();
		if (normalIndex >= 0) {
			this.mSceneListIndex = normalIndex;
		} else if (autoIndex >= 0) {
			this.mSceneListIndex = autoIndex;
		} else if (landscapeIndex >= 0) {
			this.mSceneListIndex = landscapeIndex;
		} else {
			this.mSceneListIndex = 0;
		}

		editor.putInt(getString(R.string.PrefKeySceneList),
				this.mSceneListIndex);
		editor.commit();
		return;
	}

	/**
	 * With no saved white balance, stores the last position of auto, or 0 if auto is absent.
	 * Example: [incandescent, auto, daylight] gives 1.
	 */
	private void adjustInitWhiteBalanceToAuto() {
		if (this.mCggenCameraController == null || this.mWBListIndex != -1) {
			return;
		}
		List wbList = this.mCggenCameraController.getWBList();
		if (wbList == null || wbList.size() == 0)
			return;
		int autoIndex = 0;
		int cnt = 0;
		for (cnt = 0; cnt < wbList.size(); cnt++) {
			String wb = (String) wbList.get(cnt);
			if (wb.compareTo("auto") == 0) {
				autoIndex = cnt;
			}
		}
		SharedPreferences spref = getSharedPreferences(
				getString(R.string.PrefKey), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = spref.edit();
		this.mWBListIndex = autoIndex;
		editor.putInt(getString(R.string.PrefKeyWBList), this.mWBListIndex);
		editor.commit();
		return;
	}

	/**
	 * Adds the processing overlay, tagged for removeCggenProgress, centred in CggenProgressLayout.
	 * Width is the screen width less 16 dp and height is 8 dp more than that width; at density 2
	 * on a 720-pixel-wide screen that is 688 by 704 pixels.
	 */
	private void addCggenProgress() {
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		DisplayMetrics dispMetrics = new DisplayMetrics();
		disp.getMetrics(dispMetrics);

		// 画面サイズを取得
		int nW = disp.getWidth()
				- (int) (CaptureActivity.FRAME_WIDTH_MARGIN_DP * dispMetrics.density);
		int nH = nW + (int) (CaptureActivity.FRAME_HEIGHT_MARGIN_DP * dispMetrics.density);

		// Progress タイトルのレイアウト生成
		LayoutInflater infl = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout capturingProgressView = (LinearLayout) infl.inflate(
				R.layout.load_cggen_progress_layout, null);
		// 相対レイアウトを取得
		RelativeLayout rlFrame = (RelativeLayout) findViewById(R.id.CggenProgressLayout);
		// フレームの位置とマージンを調整する
		RelativeLayout.LayoutParams cameraFrameParams = new RelativeLayout.LayoutParams(
				nW, nH);
		cameraFrameParams.setMargins(0, 0, 0, 0);
		cameraFrameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		capturingProgressView.setLayoutParams(cameraFrameParams);
		// 新たに作成されたフレームのタグ名を設定 (フレームのビューを検出する際に使用)
		capturingProgressView.setTag(CaptureActivity.LAYOUT_CGGEN_PROGRESS);

		// Progressを相対レイアウトに新たに加える
		rlFrame.addView(capturingProgressView);
	}

	/**
	 * The seek bar runs from 0 to maxValue and currentValue is a position on it, so the shown EV
	 * is (currentValue - offset) * step. Example: range -6..6, step 0.5, current 0 gives max 12,
	 * position 6, offset 6 and text 0.0; position 9 would show 1.5.
	 */
	private void displayEVSeekBar(final int maxValue,
			final int currentValue,
			final SeekBar.OnSeekBarChangeListener seekBarOnChangeListener,
			final int numStep,
			final int offset,
			float step,
			int totalStep) {
		// タイトルを表示
		String strCaptionFormat = this.getString(R.string.Exposure);
		String strCaption = strCaptionFormat + "(EV)";
		TextView captionText = (TextView) findViewById(R.id.CaptionTextView);
		captionText.setText(strCaption);
		// 現在の露出補正値を表示
		String angleText = String.format("%3.1f", (currentValue - offset) * step);
		TextView evText = (TextView) findViewById(R.id.CurrExposureTextView);
		evText.setText(angleText);
		SeekBar seekBar = (SeekBar) findViewById(R.id.Exposure_slider);
		seekBar.setMax(maxValue);
		seekBar.setProgress(currentValue);
		seekBar.setOnSeekBarChangeListener(seekBarOnChangeListener);

		((ImageView) findViewById(R.id.IndicatorImageView))
				.setVisibility(ImageView.GONE);
		RelativeLayout relativeLayout02 = (RelativeLayout) findViewById(R.id.RelativeLayout02);
		relativeLayout02.setVisibility(RelativeLayout.VISIBLE);
		relativeLayout02.bringToFront();
		relativeLayout02.invalidate();
		seekBar.bringToFront();
	}

	/**
	 * Builds the flash picker data: the controller's flash list filtered by exclude.xml, mapped
	 * through OptionMapper, and the current choice's position in that mapped list. Returns null
	 * when either list is missing or empty; mFlashList is refreshed here for onActivityResult.
	 */
	private CameraOptionInfo getAvailableFlashList() {
		// -----------------------------
		// SELECT FLASH LIST
		// -----------------------------
		int selectFlashIndex = 0;
		this.mFlashList = (ArrayList) this.mCggenCameraController
				.getFlashList();
		if (this.mFlashList == null) {
			return null;
		} else if (0 == this.mFlashList.size()) {
			return null;
		}
		ArrayList checkedExcludeFlashList = this.getCheckedExcludeXmlList(
				this.mFlashList, XML_EXLUDE_TAG_FLASH);
		if (checkedExcludeFlashList == null) {
			return null;
		} else {
			if (0 == checkedExcludeFlashList.size()) {
				return null;
			}
		}
		String[] flashInternalStr = this.getResources().getStringArray(
				R.array.flashinternallist);
		String[] flashDisplayStr = this.getResources().getStringArray(
				R.array.flashdisplaylist);
		// mFlashListIndex points into the full list, so its value is looked up by name in the
		// filtered list. Example: full [off, auto, on, torch] with torch excluded and index 2 (on)
		// gives filtered position 2; an out-of-range result falls back to 0.
		selectFlashIndex = this.mFlashListIndex;
		String defFlash = (String) this.mFlashList.get(selectFlashIndex);
		for (int nc = 0; nc < checkedExcludeFlashList.size(); nc++) {
			if (((String) checkedExcludeFlashList.get(nc)).compareTo(defFlash) == 0) {
				selectFlashIndex = nc;
				break;
			}
		}
		if (selectFlashIndex < 0
				|| selectFlashIndex >= checkedExcludeFlashList.size()) {
			selectFlashIndex = 0;
		}

		CameraOptionInfo result = new CameraOptionInfo();
		result.mAvailableArray = OptionMapper.mapKeysToValues(checkedExcludeFlashList,
				flashInternalStr, flashDisplayStr);
		String strSupportedFlashModeItem = (String) checkedExcludeFlashList
				.get(selectFlashIndex);
		result.mConvertedIndex = OptionMapper.indexOfMappedValue(strSupportedFlashModeItem,
				flashInternalStr, flashDisplayStr,
				result.mAvailableArray);

		return result;
	}

	/**
	 * Same steps as getAvailableFlashList for scenes and the scene tag; mSceneList is refreshed
	 * here, and getOriginalSceneIndex and onActivityResult read it later.
	 */
	private CameraOptionInfo getAvailableSceneList() {
		// -----------------------------
		// SELECT SCENE LIST
		// -----------------------------
		int selectsceneStrListIndex = 0;
		this.mSceneList = (ArrayList) this.mCggenCameraController
				.getSceneList();
		if (this.mSceneList == null) {
			return null;
		} else if (0 == this.mSceneList.size()) {
			return null;
		}
		ArrayList checkedExcludeSceneList = this.getCheckedExcludeXmlList(
				this.mSceneList, XML_EXLUDE_TAG_SCENE);
		if (checkedExcludeSceneList == null) {
			return null;
		} else {
			if (0 == checkedExcludeSceneList.size()) {
				return null;
			}
		}
		String[] sceneInternalStr = this.getResources().getStringArray(
				R.array.scenelist);
		String[] sceneDisplayStr = this.getResources().getStringArray(
				R.array.scenedisplaylist);
		selectsceneStrListIndex = this.mSceneListIndex;
		String defScene = (String) this.mSceneList
				.get(selectsceneStrListIndex);
		for (int nc = 0; nc < checkedExcludeSceneList.size(); nc++) {
			if (((String) checkedExcludeSceneList.get(nc)).compareTo(defScene) == 0) {
				selectsceneStrListIndex = nc;
				break;
			}
		}
		if (selectsceneStrListIndex < 0
				|| selectsceneStrListIndex >= checkedExcludeSceneList.size()) {
			selectsceneStrListIndex = 0;
		}

		CameraOptionInfo result = new CameraOptionInfo();
		result.mAvailableArray = OptionMapper.mapKeysToValues(checkedExcludeSceneList,
				sceneInternalStr, sceneDisplayStr);
		String strSupportedSceneModeItem = (String) checkedExcludeSceneList
				.get(selectsceneStrListIndex);
		result.mConvertedIndex = OptionMapper.indexOfMappedValue(strSupportedSceneModeItem,
				sceneInternalStr, sceneDisplayStr,
				result.mAvailableArray);

		return result;
	}

	/**
	 * Unlike flash and scene, white balance is not filtered by exclude.xml, so mWBListIndex is
	 * used directly on the full list.
	 */
	private CameraOptionInfo getAvailableWBList() {
		// -----------------------------
		// SELECT WB LIST
		// -----------------------------
		this.mWBList = (ArrayList) this.mCggenCameraController.getWBList();
		if (this.mWBList == null) {
			return null;
		} else if (0 == this.mWBList.size()) {
			return null;
		}
		String[] wbInternalStr = this.getResources().getStringArray(
				R.array.wblist);
		String[] wbDisplayStr = this.getResources().getStringArray(
				R.array.wbdisplaylist);

		CameraOptionInfo result = new CameraOptionInfo();
		result.mAvailableArray = OptionMapper.mapKeysToValues(this.mWBList,
				wbInternalStr, wbDisplayStr);
		String strSupportedWBModeItem = (String) this.mWBList
				.get(this.mWBListIndex);
		result.mConvertedIndex = OptionMapper.indexOfMappedValue(strSupportedWBModeItem, wbInternalStr,
				wbDisplayStr, result.mAvailableArray);

		return result;
	}

	/**
	 * mCopyCount * 2000 ms / 50 frames, that is 40 ms per copied frame. Example: 25 frames give
	 * 1000 ms.
	 */
	private float getAverageLapTimeMSec() {
		return this.mCopyCount * Constants.TOTAL_CAPTURE_TIME_MSEC / Constants.TOTAL_CAPTURE_FRAME_NUM;
	}

	/**
	 * Removes from list each value that exclude.xml marks for this device under the given tag.
	 * Each entry is split at its first two commas into model, manufacturer and value, and must
	 * match Build.MODEL and Build.MANUFACTURER exactly. Example: "X1,Vendor,torch" on model X1 by
	 * Vendor drops torch. With no matches the same list object is returned, not a copy.
	 */
	private ArrayList getCheckedExcludeXmlList(List list, String param) {
		String exManufacturerName = Build.MANUFACTURER;
		String exModel = Build.MODEL;

		ArrayList excludeEntries = this.getExcludeString(param);
		ArrayList excludeItem = new ArrayList();
		for (int cnt0 = 0; cnt0 < excludeEntries.size(); cnt0++) {
			String entry = (String) excludeEntries.get(cnt0);
			int modelEnd = entry.indexOf(",", 0);
			int manufacturerEnd = entry.indexOf(",", modelEnd + 1);
			String model = entry.substring(0, modelEnd);
			if (model.compareTo(exModel) == 0) {
				String manufacturer = entry.substring(modelEnd + 1, manufacturerEnd);
				if (manufacturer.compareTo(exManufacturerName) == 0) {
					// Everything after the second comma is the value, so a value may itself
					// contain commas.
					String value = entry.substring(manufacturerEnd + 1);
					excludeItem.add(value);
				}
			}
		}

		ArrayList newList;
		if (excludeItem.size() == 0) {
			newList = (ArrayList) list;
		} else {
			newList = new ArrayList();
			for (int cnt1 = 0; cnt1 < list.size(); cnt1++) {
				int compareCorrectCount = 0;
				String inputItem = (String) list.get(cnt1);
				for (int cnt2 = 0; cnt2 < excludeItem.size(); cnt2++) {
					String excludeValue = (String) excludeItem.get(cnt2);
					if (inputItem.compareTo(excludeValue) == 0) {
						compareCorrectCount = 1;
						break;
					}
				}
				if (compareCorrectCount == 0) {
					newList.add(list.get(cnt1));
				}
			}
		}

		return newList;
	}

	/**
	 * Parses assets/exclude.xml and collects each non-blank text node whose most recent start tag
	 * is targetSubTag. The text is kept as read, untrimmed, and callers compare it exactly. Any
	 * exception while opening or parsing ends the scan and returns what was collected so far, so a
	 * missing file excludes nothing.
	 */
	private ArrayList getExcludeString(String targetSubTag) {
		String currentTagName = "";
		XmlPullParser parser = null;
		InputStream inputStream = null;
		ArrayList newList = new ArrayList();

		try {
			parser = Xml.newPullParser();
			inputStream = this.getResources().getAssets().open("exclude.xml");
			parser.setInput(new InputStreamReader(inputStream));

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Only start tags update the current name and end tags do not reset it, so the
					// whitespace between elements is kept out by the trim check.
					currentTagName = parser.getName();
					break;
				case XmlPullParser.TEXT: {
					String text = parser.getText();
					if (text.trim().length() != 0
							&& currentTagName.equals(targetSubTag)) {
						newList.add(text);
					}
				}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
			}
		}
		return newList;
	}

	/**
	 * Converts a position in the exclude-filtered scene list to the position of the same value in
	 * mSceneList. Example: full [auto, night, beach] with night excluded turns filtered index 1
	 * (beach) into 2.
	 */
	private int getOriginalSceneIndex(int index) {
		List sl = this.mSceneList;
		List checkedExcludeXmlList = this.getCheckedExcludeXmlList(sl,
				XML_EXLUDE_TAG_SCENE);
		String checkTagName = (String) checkedExcludeXmlList.get(index);
		int originalIndex = index;
		for (int cnt = 0; cnt < sl.size(); cnt++) {
			if (((String) sl.get(cnt)).compareTo(checkTagName) == 0) {
				originalIndex = cnt;
				break;
			}
		}
		return originalIndex;
	}

	/**
	 * True only when exclude.xml has, under targetSubTag, an entry for this model and manufacturer
	 * whose value is exactly back; the options menu uses it to hide the exposure item.
	 */
	private boolean isExcludeCameraOption(String targetSubTag) {
		boolean result = false;

		String exManufacturerName = Build.MANUFACTURER;
		String exModel = Build.MODEL;

		ArrayList excludeEntries = this.getExcludeString(targetSubTag);
		for (int cnt0 = 0; cnt0 < excludeEntries.size(); cnt0++) {
			String entry = (String) excludeEntries.get(cnt0);
			int modelEnd = entry.indexOf(",", 0);
			int manufacturerEnd = entry.indexOf(",", modelEnd + 1);
			String model = entry.substring(0, modelEnd);
			if (model.compareTo(exModel) == 0) {
				String manufacturer = entry.substring(modelEnd + 1, manufacturerEnd);
				if (manufacturer.compareTo(exManufacturerName) == 0) {
					String value = entry.substring(manufacturerEnd + 1);
					if (value.compareTo("back") == 0) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	public void onBack() {
		this.finish();
		return;
	}

	/**
	 * Starts a capture: disables the button, re-initialises Cggen at the capture size, resets the
	 * frame count and progress bar, starts camera and Cggen recording, then launches
	 * watchProcessData. The start time is stamped only if Cggen reports STATE_REC after CmdRec.
	 */
	public void onCapture() {
		// ボタン無効化
		setCaptureButtonEnabled(false);

		// 録画可能フレーム数を設定
		Cggen.CmdInit(Constants.IMAGE_WIDTH, Constants.IMAGE_HEIGHT);
		Cggen.CmdSetColorMask(false);
		// セットアップ
		if (mCggenCameraController != null) {
			Cggen.SetUseFrontCamera(mCggenCameraController.isFrontCemera());
		}
		mCopyCount = 0;
		mCggenCameraController.startCameraRecord();

		// プログレスバーが指定されていたら初期化
		if (mCaptureProgressBar != null) {
			mCaptureProgressBar.setMax(100);
			mCaptureProgressBar.setProgress(0);
			mCaptureProgressBar.invalidate();
		}
		Cggen.CmdRec(true);
		if (Cggen.GetState() == Cggen.STATE_REC) {
			// スタート時間を取得
			mCameraRecStartTime = System.currentTimeMillis();
			mCameraRecEndTime = 0;
		}
		// データをCggenが取り込み終わったフラグを監視する
		watchProcessData();
	}

	/**
	 * Setting the flag first keeps the onPause caused by the new screen from forcing Cggen to
	 * exit. The edit screen's answer returns to onActivityResult under REQUESTCODE_EDIT.
	 */
	public void onComplete() {
		// 取り込みと処理の完了フラグを設定
		mIsFinishCaptureAndCggenProcess = true;
		// 次画面へ遷移
		Intent intent = new Intent(CaptureActivity.this,
				CggenEditActivity.class);
		intent.putExtra("cameraRecStartTime", mCameraRecStartTime);
		intent.putExtra("cameraRecEndTime", mCameraRecEndTime);
		startActivityForResult(intent, Constants.REQUESTCODE_EDIT);
	}

	/**
	 * The cover shown by setViewItemVisibility(false) stays until setPage hides it after the
	 * camera starts; the saved option indices are read here, before onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.capture_layout);
		// カメラ起動が終わるまでビューの各セグメントは表示しない
		setViewItemVisibility(false);
		this.restorePreferences();
	}

	/**
	 * Each item is shown only when usable: flash when the controller reports it, white balance and
	 * scene when their picker lists are non-empty, exposure when the controller supports it and
	 * exclude.xml does not mark it for this device. The WB and scene checks also refresh mWBList
	 * and mSceneList.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.camera_menu, menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i);
			// -----------------------------
			// SELECT FLASH LIST
			// -----------------------------
			if (mi.getItemId() == R.id.menu_flash) {
				boolean enable = false;
				if (null == this.mCggenCameraController) {
					enable = false;
				} else {
					enable = this.mCggenCameraController.isFlashEnabled();
				}
				mi.setEnabled(enable);
				mi.setVisible(enable);
			}
			// -----------------------------
			// SELECT WB LIST
			// -----------------------------
			if (mi.getItemId() == R.id.menu_wb) {
				CameraOptionInfo availableWBList = getAvailableWBList();
				boolean enable = false;
				if (null == this.mCggenCameraController
						|| null == availableWBList) {
					enable = false;
				} else {
					if (null == availableWBList.mAvailableArray) {
						enable = false;
					} else {
						if (0 < availableWBList.mAvailableArray.size()) {
							enable = true;
						} else {
							enable = false;
						}
					}
				}
				mi.setEnabled(enable);
				mi.setVisible(enable);
			}
			// -----------------------------
			// SELECT SCENE LIST
			// -----------------------------
			if (mi.getItemId() == R.id.menu_scene) {
				CameraOptionInfo availableScnList = getAvailableSceneList();
				boolean enable = false;
				if (null == this.mCggenCameraController
						|| null == availableScnList) {
					enable = false;
				} else {
					if (null == availableScnList.mAvailableArray) {
						enable = false;
					} else {
						if (0 < availableScnList.mAvailableArray.size()) {
							enable = true;
						} else {
							enable = false;
						}
					}
				}
				mi.setEnabled(enable);
				mi.setVisible(enable);
			}
			// -----------------------------
			// SELECT EV
			// -----------------------------
			if (mi.getItemId() == R.id.menu_exposure) {
				boolean enable = false;
				if (null == this.mCggenCameraController) {
					enable = false;
				} else {
					if (false == isExcludeCameraOption(XML_EXLUDE_TAG_EXPOSURE)) {
						enable = this.mCggenCameraController
								.isExposureEnabled();
					} else {
						enable = false;
					}
				}
				mi.setEnabled(enable);
				mi.setVisible(enable);
			}
		}
		return true;
	}

	/**
	 * While a capture is counting frames (mCopyCount above 0), every key is swallowed. Otherwise,
	 * Back on key down hides the exposure bar if it is visible, or else closes the screen; other
	 * keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = true;
		// 録画中は何もしない
		if (mCopyCount <= 0) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& mIsExposureVisible == true) {
					removeExposureSeekBar();
				} else {
					onBack();
				}
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		}
		return result;
	}

	/**
	 * Opens the picker or exposure bar for the chosen item. Any exception from these helpers is
	 * caught, and the item still counts as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// -----------------------------
			// SELECT
			// -----------------------------
			switch (item.getItemId()) {
			case R.id.menu_flash: {
				showFlashSelectActivity();
			}
				break;
			case R.id.menu_focus: {
				showFocusSelectActivity();
			}
				break;
			case R.id.menu_wb: {
				showWBSelectActivity();
			}
				break;
			case R.id.menu_scene: {
				showSceneSelectActivity();
			}
				break;
			case R.id.menu_exposure: {
				showExposureSelectActivity();
			}
				break;
			default:
				return super.onOptionsItemSelected(item);
			}
		} catch (Exception e) {

		}

		return true;
	}

	/**
	 * Unless processing finished and the edit screen was opened, a running capture is stopped: the
	 * watcher sees mForceStopCapture, and Cggen is told to exit and release. The controller is
	 * disposed and cleared so onResume builds a new one, and the views added at runtime are
	 * removed.
	 */
	@Override
	protected void onPause() {
		if (mIsFinishCaptureAndCggenProcess != true) {
			mForceStopCapture = true;
			Cggen.SetForceExit();
			Cggen.CmdRelease();
		}
		// -----------------------------
		// PREVIEW RELEASE
		// -----------------------------
		setViewItemVisibility(false);
		final RelativeLayout rl = (RelativeLayout) findViewById(R.id.RelativeLayout03);
		if (null != this.mCggenCameraController) {
			this.mCggenCameraController.disposeInstance(rl);
			this.mCggenCameraController = null;
		}
		removeCggenProgress();
		RelativeLayout cpl = (RelativeLayout) findViewById(R.id.RelativeLayout01);
		int i = 0;
		// The index advances only when nothing is removed, because removeViewAt shifts the next
		// child into position i; this removes every frame and button layout, duplicates included.
		while (i < cpl.getChildCount()) {
			View gv = cpl.getChildAt(i);
			String uv = (String) gv.getTag();
			if (uv != null
					&& (uv.equals(CaptureActivity.LAYOUT_FRAME) || uv
							.equals(CaptureActivity.LAYOUT_BUTTON))) {
				cpl.removeViewAt(i);
				continue;
			}
			i++;
		}
		super.onPause();
	}

	/**
	 * Resets the capture state, initialises Cggen to learn how many frames can be recorded, then
	 * restarts the camera through setPage. Example: if Cggen reports 50 frames and 5 blend frames,
	 * mAvailableRecCount is 45.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mCopyCount = 0;
		mForceStopCapture = false;
		mIsFinishCaptureAndCggenProcess = false;
		// Cggenが取り込みを行えるフレーム数を取得
		Cggen.CmdInit(Constants.IMAGE_WIDTH, Constants.IMAGE_HEIGHT);
		mAvailableRecCount = Cggen.GetFrameNum() - Cggen.GetBlendFrameCount();
		setViewItemVisibility(false);
		// 露出補正の現在値を初期化
		if (mExposure != null) {
			mExposure.setCurrentValue(0);
		}
		// -----------------------------
		// PAGE START
		// -----------------------------
		setPage();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Counts a frame and forwards it to Cggen.Trans, paced by time after frame 0. dcTime is the
	 * time since recording started, and the target is getAverageLapTimeMSec for the current count;
	 * a frame is copied only when the target is at most 40 ms ahead of dcTime. Example at 40 ms
	 * per frame: with 10 frames copied the target is 400 ms, so a frame at 350 ms (50 ahead) is
	 * dropped and one at 365 ms (35 ahead) is copied.
	 */
	@Override
	public void processData(int w, int h, byte[] data, int frameIndex) {
		if (mCameraRecStartTime == 0) {
			mCameraRecStartTime = System.currentTimeMillis();
			mCurrentRecTime = mCameraRecStartTime;
		} else {
			mCurrentRecTime = System.currentTimeMillis();
		}
		long dcTime = mCurrentRecTime - mCameraRecStartTime;
		long estimatedNextRecTime = (long) this.getAverageLapTimeMSec();

		if (frameIndex > 0) {
			if (estimatedNextRecTime - dcTime <= 40) {
				// 録画時間範囲内のみ取り込む
				Cggen.Trans(w, h, data, true);
				mCopyCount++;
				// The condition is >=, so each frame counted from here on stamps the end time
				// again, and the last counted frame sets it.
				if (mCopyCount >= mAvailableRecCount) {
					mCameraRecEndTime = System.currentTimeMillis();
				}
			}
		} else {
			Cggen.Trans(w, h, data, true);
			mCopyCount++;
			if (mCopyCount >= mAvailableRecCount) {
				mCameraRecEndTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Removes only the first child tagged as the processing overlay; the loop stops right after,
	 * so the index shift does not matter.
	 */
	private void removeCggenProgress() {
		RelativeLayout cpl = (RelativeLayout) findViewById(R.id.CggenProgressLayout);
		if (cpl != null) {
			for (int i = 0; i < cpl.getChildCount(); i++) {
				View gv = cpl.getChildAt(i);
				String uv = (String) gv.getTag();
				if (uv != null
						&& uv.equals(CaptureActivity.LAYOUT_CGGEN_PROGRESS)) {
					cpl.removeViewAt(i);
					break;
				}
			}
		}
	}

	/**
	 * Hides the exposure bar; called by Back and by removeExposureRunnner three seconds after the
	 * user lets go of the slider.
	 */
	final void removeExposureSeekBar() {
		((RelativeLayout) findViewById(R.id.RelativeLayout02))
				.setVisibility(RelativeLayout.GONE);
		mIsExposureVisible = false;
	}

	/**
	 * -1 is the default for each missing key, which tells the adjustInit methods to pick a value.
	 */
	private void restorePreferences() {
		// Restore preferences
		SharedPreferences spref = getSharedPreferences(
				getString(R.string.PrefKey), Activity.MODE_PRIVATE);
		this.mFlashListIndex = spref.getInt(
				getString(R.string.PrefKeyFlashList), -1);
		this.mWBListIndex = spref.getInt(getString(R.string.PrefKeyWBList), -1);
		this.mSceneListIndex = spref.getInt(
				getString(R.string.PrefKeySceneList), -1);
		this.mFocusListIndex = spref.getInt(
				getString(R.string.PrefKeyFocusList), -1);
	}

	/**
	 * Keeps the button's background, enabled state and label colour in step. The button lives in
	 * the layout that setFrameFinderButtons adds, so it can be absent, hence the null checks.
	 */
	private void setCaptureButtonEnabled(boolean enable) {
		Button b = (Button) findViewById(R.id.CaptureButton);
		if (b != null) {
			if (enable) {
				b.setBackgroundResource(R.drawable.button_ok);
			} else {
				b.setBackgroundResource(R.drawable.button_ok_dis);
			}
			b.setEnabled(enable);
			b.setClickable(enable);
		}
		TextView tv = (TextView) findViewById(R.id.CaptureButtonTextView);
		if (tv != null) {
			if (enable) {
				tv.setTextColor(getResources().getColor(R.color.buttonActive));
			} else {
				tv.setTextColor(getResources().getColor(
						R.color.buttonInactiveText));
			}
		}
	}

	/**
	 * Called on the UI thread by the watcher with Cggen.GetCalcurateCount(); startLoadProgress set
	 * the bar's maximum.
	 */
	protected void loadCggenProgressUpdate(int processCount) {
		// プログレスバーが指定されていたら更新
		ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar02);
		if (pb != null) {
			pb.setProgress(processCount);
		}
	}

	/**
	 * Runs before onResume when a started screen returns, so choices stored here are applied when
	 * onResume restarts the camera. The capture button is disabled first.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/** ボタンを無効化する */
		this.setCaptureButtonEnabled(false);
		/** 選択待ち、共通のステータスを確認する */
		if (requestCode == Constants.REQUESTCODE_EDIT) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// From the edit screen, the share screen's key value closes this screen too.
					// Any other result allows a new capture.
					int key = bundle.getInt(Constants.REQUESTCODE_ACTIVITY_KEY, -1);
					if (key == Constants.REQUESTCODE_SHARE) {
						this.finish();
						return;
					}
				}
			}
			// Returning from the edit screen without the share key clears the frame count, so keys
			// work again and a new capture can start.
			mCopyCount = 0;
		} else if (requestCode == Constants.REQUESTCODE_OPTION_FOCUS_ACTIVITY_RESULT) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					int i = bundle.getInt("NewPreviewSizeIndex", -1);
					String strSize = bundle
							.getString("NewPreviewSizeTextContent");
					if (i >= 0) {
						// 値からインデックスを取得
						String[] aStrInternalFocus = this.getResources()
								.getStringArray(R.array.focuslist);
						String[] aStrReadableFocus = this.getResources()
								.getStringArray(R.array.focusdisplaylist);
						// The returned text is matched back to a position in the full focus list,
						// with the display array passed before the internal one; no match leaves
						// the saved focus unchanged. Focus changes set no flag, unlike flash,
						// white balance and scene.
						int index = OptionMapper.lastIndexOfMappedValue(this.mFocusList,
								aStrReadableFocus, aStrInternalFocus, strSize);
						if (index < 0) {

						} else {
							SharedPreferences spref = getSharedPreferences(
									getString(R.string.PrefKey),
									Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = spref.edit();
							this.mFocusListIndex = index;
							editor.putInt(
									getString(R.string.PrefKeyFocusList),
									this.mFocusListIndex);
							editor.commit();
						}
					}
				}
			}
		} else if (requestCode == Constants.REQUESTCODE_OPTION_FLASH_ACTIVITY_RESULT) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					int i = bundle.getInt("NewPreviewSizeIndex", -1);
					String strSize = bundle
							.getString("NewPreviewSizeTextContent");
					if (i >= 0) {
						// 値からインデックスを取得
						String[] aStrInternalFlash = this.getResources()
								.getStringArray(R.array.flashinternallist);
						String[] aStrReadableFlash = this.getResources()
								.getStringArray(R.array.flashdisplaylist);
						int index = OptionMapper.lastIndexOfMappedValue(this.mFlashList,
								aStrReadableFlash, aStrInternalFlash, strSize);
						if (index < 0) {

						} else {
							this.mFlashListIndex = index;
							SharedPreferences spref = getSharedPreferences(
									getString(R.string.PrefKey),
									Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = spref.edit();
							editor.putInt(
									getString(R.string.PrefKeyFlashList),
									this.mFlashListIndex);
							editor.commit();
							// Marks the change, so the next startupCamera moves the scene back to
							// auto or normal through verifySceneIndex.
							this.mIsWBFlashChanged = true;
						}
					}
				}
			}
		} else if (requestCode == Constants.REQUESTCODE_OPTION_WHITE_BALANCE_ACTIVITY_RESULT) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					int i = bundle.getInt("NewPreviewSizeIndex", -1);
					String strSize = bundle
							.getString("NewPreviewSizeTextContent");
					if (i >= 0) {
						// 値からインデックスを取得
						String[] aStrInternal = this.getResources()
								.getStringArray(R.array.wblist);
						String[] aStrReadable = this.getResources()
								.getStringArray(R.array.wbdisplaylist);
						int index = OptionMapper.lastIndexOfMappedValue(this.mWBList, aStrReadable,
								aStrInternal, strSize);
						if (index < 0) {

						} else {
							SharedPreferences spref = getSharedPreferences(
									getString(R.string.PrefKey),
									Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = spref.edit();
							this.mWBListIndex = index;
							editor.putInt(getString(R.string.PrefKeyWBList),
									this.mWBListIndex);
							editor.commit();
							this.mIsWBFlashChanged = true;
						}
					}
				}
			}
		} else if (requestCode == Constants.REQUESTCODE_OPTION_SCENE_ACTIVITY_RESULT) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					int i = bundle.getInt("NewPreviewSizeIndex", -1);
					String strSize = bundle
							.getString("NewPreviewSizeTextContent");
					if (i >= 0) {
						// 値からインデックスを取得
						i = this.getOriginalSceneIndex(i);
						String[] aStrInternal = this.getResources()
								.getStringArray(R.array.scenelist);
						String[] aStrReadable = this.getResources()
								.getStringArray(R.array.scenedisplaylist);
						int index = OptionMapper.lastIndexOfMappedValue(this.mSceneList,
								aStrReadable, aStrInternal, strSize);
						if (index < 0) {

						} else {
							SharedPreferences spref = getSharedPreferences(
									getString(R.string.PrefKey),
									Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = spref.edit();
							this.mSceneListIndex = index;
							editor.putInt(
									getString(R.string.PrefKeySceneList),
									this.mSceneListIndex);
							editor.commit();
							// Marks the change, so the next startupCamera copies the controller's
							// flash and white balance for the new scene through verifyFlashIndex
							// and verifyWBIndex.
							this.mIsSceneChanged = true;
						}
					}
				}
			}
		} else if (resultCode == RESULT_CANCELED) {
			mCopyCount = 0;
		} else {
			this.finish();
			return;
		}
	}

	/**
	 * Builds the finder frame and the button bar in RelativeLayout01. At density 2 on a
	 * 720-pixel-wide screen the frame is 688 by 704 with 16, 20 and 16 pixel left, top and right
	 * margins; the finder view inside gets 12-pixel margins plus 16 more at the bottom, and the
	 * button bar starts 12 + 704 = 716 pixels down.
	 */
	private void setFrameFinderButtons() {
		// Displayを取得
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		DisplayMetrics dispMetrics = new DisplayMetrics();
		disp.getMetrics(dispMetrics);

		// 画面サイズを取得
		int nW = disp.getWidth()
				- (int) (CaptureActivity.FRAME_WIDTH_MARGIN_DP * dispMetrics.density);
		int nH = nW
				+ (int) (CaptureActivity.FRAME_HEIGHT_MARGIN_DP * dispMetrics.density);

		LayoutInflater infl = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 相対レイアウトを取得
		RelativeLayout relativeLayout01 = (RelativeLayout) findViewById(R.id.RelativeLayout01);
		// フレームのレイアウトを生成
		RelativeLayout cameraFrameLayout = (RelativeLayout) infl.inflate(
				R.layout.capture_camera_frame_layout, null);
		// デバイス解像度に応じたフレームのサイズと位置を算出
		RelativeLayout.LayoutParams cameraFrameParams = new RelativeLayout.LayoutParams(
				nW, nH);
		cameraFrameParams.setMargins(
				(int) (dispMetrics.density * CaptureActivity.FRAME_HEIGHT_MARGIN_DP),
				(int) (dispMetrics.density * 10),
				(int) (dispMetrics.density * CaptureActivity.FRAME_HEIGHT_MARGIN_DP),
				0);
		// フレームの位置とマージンを調整する
		cameraFrameLayout.setLayoutParams(cameraFrameParams);
		// 新たに作成されたフレームのタグ名を設定 (フレームのビューを検出する際に使用)
		cameraFrameLayout.setTag(CaptureActivity.LAYOUT_FRAME);
		// 外枠の解像度補正
		int paramNW = (int) (dispMetrics.density * CaptureActivity.FRAME_PREVIEW_MARGIN_DP);
		int paramNH = (int) (dispMetrics.density * CaptureActivity.FRAME_PREVIEW_MARGIN_DP);
		int shadowNW = (int) (dispMetrics.density * CaptureActivity.FRAME_PREVIEW_MARGIN_DP);
		int shadowNH = (int) (dispMetrics.density * CaptureActivity.FRAME_PREVIEW_MARGIN_DP);
		// プレビューの大きさはフレームと同じサイズを指定
		RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(nW,
				nH);
		// フレーム内のマージンを設定
		clp.setMargins(paramNW, paramNH, shadowNW, shadowNH
				+ (int) (dispMetrics.density * CaptureActivity.FRAME_HEIGHT_MARGIN_DP));
		// カスタムカメラフレームを生成
		CameraFinderImageView cameraFrameView = new CameraFinderImageView(this);
		// 生成したカスタムカメラのレイアウトパラメータを設定
		cameraFrameView.setLayoutParams(clp);
		// カメラフレームのレイアウトにフレームを追加
		cameraFrameLayout.addView(cameraFrameView);
		// フレーム内の操作ボタンのレイアウトを生成
		RelativeLayout cameraButtonLayout = (RelativeLayout) infl.inflate(
				R.layout.capture_camera_button_layout, null);
		// ボタンレイアウトの位置を調整する(フレームの下に配置する)
		RelativeLayout.LayoutParams cameraButtonParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		cameraButtonParams.setMargins(0, paramNH + nH, 0, 0);
		cameraButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cameraButtonLayout.setLayoutParams(cameraButtonParams);
		cameraButtonLayout.setTag(CaptureActivity.LAYOUT_BUTTON);

		Button b = (Button) cameraButtonLayout
				.findViewById(R.id.CaptureButton);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCapture();
			}
		});

		// The frame is added after the button bar, so it draws above it where they overlap; both
		// carry tags so onPause can remove them.
		relativeLayout01.addView(cameraButtonLayout);
		// 相対レイアウトにフレームを追加
		relativeLayout01.addView(cameraFrameLayout);
		relativeLayout01.invalidate();
	}

	/**
	 * The cover is hidden after startupCamera whether or not the camera came up; on failure
	 * startupCamera shows an error and closes the screen.
	 */
	private void setPage() {
		// カメラを起動する
		startupCamera();
		this.setViewItemVisibility(true);
	}

	/**
	 * false shows UnlockLayout and brings it to the front; true hides it.
	 */
	private void setViewItemVisibility(boolean checkSetting) {
		RelativeLayout ll = (RelativeLayout) findViewById(R.id.UnlockLayout);
		if (checkSetting != true) {
			ll.setVisibility(RelativeLayout.VISIBLE);
			ll.bringToFront();
		} else {
			ll.setVisibility(RelativeLayout.GONE);
		}
	}

	/**
	 * Converts the exposure range to seek-bar positions: max - min positions, current - min as
	 * progress, -min as offset. numStep counts steps from 0.01 while below 1: step 0.5 gives 2,
	 * one third gives 3, one sixth gives 6. displayStep is then 1 below 6, 2 for 6 to 8 and for
	 * 10, 3 for 9, 5 above 10.
	 */
	private void showExposureSelectActivity() {
		// EV調整をする場合
		if (!mIsExposureVisible) {
			// The exposure data is fetched once and cached; if the controller returns null nothing
			// is shown.
			if (mExposure == null) {
				mExposure = mCggenCameraController.getExposureCompensation();
				if (mExposure == null) {
					return;
				}
			}
			final int maxIndicator = mExposure.getMaxValue()
					- mExposure.getMinValue();
			final int currIndicator = mExposure.getCurrentValue()
					- mExposure.getMinValue();
			final int offset = -mExposure.getMinValue();
			final float step = mExposure.getStep();
			int cnt = 0;
			for (float s = 0.01f; s < 1; s += step) {
				cnt++;
			}
			final int numStep = cnt;
			int displayStep = 1;
			if (numStep >= 6) {
				if (numStep < 9) {
					displayStep = 2;
				} else {
					if (numStep == 9) {
						displayStep = 3;
					} else if (numStep == 10) {
						displayStep = 2;
					} else {
						displayStep = 5;
					}
				}
			}

			displayEVSeekBar(maxIndicator, currIndicator, exposureDisplayListener,
					displayStep, offset, step, numStep);
			mIsExposureVisible = true;
		}
	}

	/**
	 * Opens StringListOptionActivity with the mapped flash list and current position; the answer
	 * returns to onActivityResult under REQUESTCODE_OPTION_FLASH_ACTIVITY_RESULT.
	 */
	private void showFlashSelectActivity() {
		CameraOptionInfo info = getAvailableFlashList();
		if (info == null || info.mAvailableArray == null) {
			return;
		}
		Intent flashListIntent = new Intent(CaptureActivity.this,
				StringListOptionActivity.class);
		flashListIntent.putExtra("previewSizeList", info.mAvailableArray);
		flashListIntent.putExtra("selectedIndex", info.mConvertedIndex);
		flashListIntent.putExtra("titleText", getString(R.string.menuFlash));
		flashListIntent.setAction(Intent.ACTION_VIEW);
		this.startActivityForResult(flashListIntent, Constants.REQUESTCODE_OPTION_FLASH_ACTIVITY_RESULT);
	}

	/**
	 * Does for focus inline what getAvailableFlashList does for flash: the list is filtered by the
	 * focus-back tag, the current full-list choice is found by name in it (defaulting to 0), and
	 * its position in the mapped list is sent as selectedIndex.
	 */
	private void showFocusSelectActivity() {
		this.mFocusList = (ArrayList) this.mCggenCameraController
				.getFocusList();
		if (this.mFocusList == null) {
			return;
		} else if (0 == this.mFocusList.size()) {
			return;
		}
		ArrayList checkedExcludeXmList = this.getCheckedExcludeXmlList(
				this.mFocusList, XML_EXLUDE_TAG_FOCUS_BACK);
		if (checkedExcludeXmList == null) {
			return;
		} else {
			if (0 == checkedExcludeXmList.size()) {
				return;
			}
		}
		ArrayList sList = null;
		String[] aStrInternal = this.getResources().getStringArray(
				R.array.focuslist);
		String[] aStrReadable = this.getResources().getStringArray(
				R.array.focusdisplaylist);

		int index = -1;
		// 現在のフォーカスモードの位置を検索
		String defFocus = (String) this.mFocusList.get(mFocusListIndex);
		for (int m = 0; m < checkedExcludeXmList.size(); m++) {
			if (((String) checkedExcludeXmList.get(m)).compareTo(defFocus) == 0) {
				index = m;
				break;
			}
		}
		if (index < 0) {
			index = 0;
		}

		sList = OptionMapper.mapKeysToValues(checkedExcludeXmList, aStrInternal,
				aStrReadable);
		String strSupportedFocusModeItem = (String) checkedExcludeXmList
				.get(index);
		int nt = OptionMapper.indexOfMappedValue(strSupportedFocusModeItem,
				aStrInternal, aStrReadable, sList);
		// Intentを生成し、LIST情報を付加
		Intent intent = new Intent(CaptureActivity.this,
				StringListOptionActivity.class);
		intent.putExtra("selectedIndex", nt);
		intent.putExtra("previewSizeList", sList);
		intent.putExtra("titleText",
				getString(R.string.menuFocus));
		intent.setAction(Intent.ACTION_VIEW);
		startActivityForResult(intent, Constants.REQUESTCODE_OPTION_FOCUS_ACTIVITY_RESULT);
	}

	/**
	 * The picker answer returns to onActivityResult under
	 * REQUESTCODE_OPTION_SCENE_ACTIVITY_RESULT.
	 */
	private void showSceneSelectActivity() {
		CameraOptionInfo info = getAvailableSceneList();
		if (info == null || info.mAvailableArray == null) {
			return;
		}
		Intent sceneListIntent = new Intent(CaptureActivity.this,
				StringListOptionActivity.class);
		sceneListIntent
				.putExtra("previewSizeList",
						info.mAvailableArray);
		sceneListIntent
				.putExtra("selectedIndex", info.mConvertedIndex);
		sceneListIntent.putExtra("titleText",
				getString(R.string.menuScene));
		sceneListIntent.setAction(Intent.ACTION_VIEW);
		this.startActivityForResult(sceneListIntent, Constants.REQUESTCODE_OPTION_SCENE_ACTIVITY_RESULT);
	}

	/**
	 * The picker answer returns to onActivityResult under
	 * REQUESTCODE_OPTION_WHITE_BALANCE_ACTIVITY_RESULT.
	 */
	private void showWBSelectActivity() {
		// 選択項目を変更する
		CameraOptionInfo info = getAvailableWBList();
		if (info == null || info.mAvailableArray == null) {
			return;
		}
		Intent wbListIntent = new Intent(CaptureActivity.this,
				StringListOptionActivity.class);
		wbListIntent
				.putExtra("previewSizeList",
						info.mAvailableArray);
		wbListIntent
				.putExtra("selectedIndex", info.mConvertedIndex);
		wbListIntent.putExtra("titleText",
				getString(R.string.menuWB));
		wbListIntent.setAction(Intent.ACTION_VIEW);
		this.startActivityForResult(wbListIntent, Constants.REQUESTCODE_OPTION_WHITE_BALANCE_ACTIVITY_RESULT);
	}

	/**
	 * Runs on the UI thread when capture progress reaches 100: shows the processing overlay and
	 * scales its bar to frames minus blend frames, the same figure as mAvailableRecCount.
	 */
	final void startLoadProgress() {
		addCggenProgress();
		ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar02);
		if (pb != null) {
			pb.setMax(Cggen.GetFrameNum() - Cggen.GetBlendFrameCount());
			pb.setProgress(0);
		}
	}

	/**
	 * Order matters: scene defaults are settled and applied before flash and white balance, so
	 * verifyFlashIndex and verifyWBIndex read the controller's values after the scene change; the
	 * flags are then cleared so each change is handled once. If size, fps or prepareCamera fails,
	 * the method returns without building the preview.
	 */
	private void startupCamera() {
		if (null == this.mCggenCameraController) {
			this.mCggenCameraController = new CggenCameraController(
					CaptureActivity.this);
		}
		if (true == this.mCggenCameraController
				.startupCamera(CaptureActivity.CAMERA_INDEX)) {
			this.adjustInitSceneToAuto();
			this.verifySceneIndex();
			this.mCggenCameraController.setSceneMode(this.mSceneListIndex);
			this.adjustInitFocusToAuto();
			this.adjustForceFocusFromContinuousVideoToAuto();
			this.adjustInitFlashToOff();
			this.verifyFlashIndex();
			this.adjustInitWhiteBalanceToAuto();
			this.verifyWBIndex();
			this.mCggenCameraController.setWBMode(this.mWBListIndex);
			mIsSceneChanged = false;
			mIsWBFlashChanged = false;

			// カメラが利用可能な解像度リストを取得
			int largestIndex = -1;
			int currentSize = -1;
			int largestWidth = Integer.MIN_VALUE;
			int largestHeight = Integer.MIN_VALUE;
			int fitWidth = Integer.MAX_VALUE;
			int fitHeight = Integer.MAX_VALUE;
			List sizeList = this.mCggenCameraController.getPreviewSizeList();
			// Picks the preview size: an exact match with the capture size wins at once; otherwise
			// the smallest size at least as large on both sides; otherwise the largest. The
			// largest needs height at least, and width strictly above, the best so far: after
			// 640x480, 800x480 replaces it, but a later 720x600 does not, since 720 is below 800.
			for (int cnt = 0; cnt < sizeList.size(); cnt++) {
				Camera.Size checkSize = (Camera.Size) sizeList.get(cnt);
				// 取り込みサイズと同一解像度
				if (Constants.IMAGE_WIDTH == checkSize.width
						&& Constants.IMAGE_HEIGHT == checkSize.height) {
					currentSize = cnt;
					break;
				}
				// 取り込みサイズ以上で最小の解像度
				if (checkSize.height >= Constants.IMAGE_HEIGHT
						&& fitHeight >= checkSize.height
						&& checkSize.width >= Constants.IMAGE_WIDTH
						&& fitWidth > checkSize.width) {
					fitWidth = checkSize.width;
					fitHeight = checkSize.height;
					currentSize = cnt;
				}
				// 最大の解像度
				if (checkSize.height >= largestHeight && checkSize.width > largestWidth) {
					largestWidth = checkSize.width;
					largestHeight = checkSize.height;
					largestIndex = cnt;
				}
			}
			// No qualifying size and an empty list leave nothing to use, so no preview is built.
			if (currentSize == -1) {
				if (largestIndex < 0) {
					return;
				}
				currentSize = largestIndex;
			}

			// カメラが利用可能なfps
			int currentFps = -1;
			int nearestFps = Integer.MAX_VALUE;
			int maxFps = Integer.MIN_VALUE;
			int maxIndex = -1;
			List fpsList = this.mCggenCameraController.getPreviewFpsList();
			// Prefers exactly 25 fps, then the lowest rate above 25, then the highest rate.
			// Example: [15, 30, 24, 60] gives position 1 (30); [15, 20] gives position 1 (20).
			for (int cnt = 0; cnt < fpsList.size(); cnt++) {
				int checkFps = (Integer) fpsList.get(cnt);
				if (checkFps == 25) {
					currentFps = cnt;
					break;
				}
				if (checkFps >= 25 && checkFps < nearestFps) {
					nearestFps = checkFps;
					currentFps = cnt;
				}
				if (checkFps > maxFps) {
					maxFps = checkFps;
					maxIndex = cnt;
				}
			}
			if (currentFps == -1) {
				if (maxIndex < 0) {
					return;
				}
				currentFps = maxIndex;
			}
			if (this.mCggenCameraController.prepareCamera(
					CaptureActivity.CAMERA_INDEX, currentSize, this.mFocusListIndex, 
					currentFps, this.mFlashListIndex) == false) {
				return;
			}

			final RelativeLayout rl = (RelativeLayout) findViewById(R.id.RelativeLayout03);
			if (true == this.mCggenCameraController.preparePreview(
					CaptureActivity.CAMERA_INDEX, rl)) {
				this.setFrameFinderButtons();

				mCaptureProgressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
				if (mCaptureProgressBar != null
						&& mCopyCount < Cggen.GetFrameNum()) {
					mCaptureProgressBar.setProgress(0);
				}
				if (mCopyCount >= Cggen.GetFrameNum()) {
					addCggenProgress();
				}
			}
		} else {
			// The camera cannot be opened, for example while another app holds it: the user is
			// told, and the capture screen closes.
			AlertDialogUtil.showAndFinish(this, getString(R.string.camera_error));
		}
	}

	/**
	 * Only after a scene change, takes the flash position the controller now reports and persists
	 * it, so the saved choice follows what the scene set.
	 */
	private void verifyFlashIndex() {
		// シーン変更時はカメラ側のフラッシュ設定を反映する
		if (mCggenCameraController != null) {
			List sl = this.mCggenCameraController.getFlashList();
			if (sl == null || sl.size() == 0) {
				return;
			}
			if (this.mIsSceneChanged) {
				int i = this.mCggenCameraController.getFlashListIndex();
				SharedPreferences spref = getSharedPreferences(
						getString(R.string.PrefKey), Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = spref.edit();
				this.mFlashListIndex = i;
				editor.putInt(getString(R.string.PrefKeyFlashList),
						this.mFlashListIndex);
				editor.commit();
			}
		}
	}

	/**
	 * After a flash or white-balance change, moves the scene to the first auto or normal entry and
	 * persists it; with neither present the scene stays. Example: [night, normal, auto] gives 1.
	 */
	private void verifySceneIndex() {
		// WB・フラッシュ変更時はシーンをAuto/Normalに戻す
		if (mCggenCameraController != null) {
			if (this.mIsWBFlashChanged) {
				List sl = this.mCggenCameraController.getSceneList();
				if (sl == null || sl.size() == 0) {
					return;
				}
				for (int cnt = 0; cnt < sl.size(); cnt++) {
					if (((String) sl.get(cnt)).compareTo("auto") == 0
							|| ((String) sl.get(cnt)).compareTo("normal") == 0) {
						SharedPreferences spref = getSharedPreferences(
								getString(R.string.PrefKey),
								Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = spref.edit();
						this.mSceneListIndex = cnt;
						editor.putInt(getString(R.string.PrefKeySceneList),
								this.mSceneListIndex);
						editor.commit();
						break;
					}
				}
			}
		}
	}

	/**
	 * Only after a scene change, takes the white-balance position the controller now reports and
	 * persists it; startupCamera then applies it with setWBMode.
	 */
	private void verifyWBIndex() {
		// シーン変更時はカメラ側のホワイトバランス設定を反映する
		if (mCggenCameraController != null) {
			List sl = this.mCggenCameraController.getWBList();
			if (sl == null || sl.size() == 0) {
				return;
			}
			if (this.mIsSceneChanged) {
				int i = this.mCggenCameraController.getWBListIndex();
				SharedPreferences spref = getSharedPreferences(
						getString(R.string.PrefKey), Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = spref.edit();
				this.mWBListIndex = i;
				editor.putInt(getString(R.string.PrefKeyWBList), 
						this.mWBListIndex);
				editor.commit();
			}
		}
	}
	
	/**
	 * Picker data: the list to offer and the position of the current choice in it.
	 */
	class CameraOptionInfo {
		public ArrayList mAvailableArray;
		public int mConvertedIndex;
	}

	/**
	 * Posted with a delay by the seek-bar listener to hide the exposure bar.
	 */
	Runnable removeExposureRunnner = new Runnable() {

		@Override
		public void run() {
			removeExposureSeekBar();
		}
	};

	/**
	 * Applies each slider move to the camera as min + progress and shows that times step. The
	 * indicator is padded to cover the span between the bar's centre and the thumb: with a
	 * 200-pixel background, max 12 and progress 9 the margin is 150, so it spans 100 to 150; at
	 * progress 3 it spans 50 to 100, each edge plus 1 dp.
	 */
	private SeekBar.OnSeekBarChangeListener exposureDisplayListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean formUser) {
			if (mCggenCameraController != null) {
				mCggenCameraController
						.setExposureCompensation(mExposure.getMinValue()
								+ progress);
				mExposure.setCurrentValue(mExposure.getMinValue() + progress);
			}
			TextView evText = (TextView) findViewById(R.id.CurrExposureTextView);
			evText.setText(String.format("%3.1f", (mExposure.getMinValue() + progress)
					* mExposure.getStep()));

			Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			DisplayMetrics dispMetrics = new DisplayMetrics();
			disp.getMetrics(dispMetrics);
			int imageMargin = (int) (1 * dispMetrics.density);
			ImageView backGround = (ImageView) findViewById(R.id.EvBackImageView);
			ImageView ev_indicator = (ImageView) findViewById(R.id.IndicatorImageView);
			int indicatorMaxMargin = backGround.getWidth() / 2;
			float indicatorMargin = (float) backGround.getWidth()
					* progress / seekBar.getMax();
			if ((int) indicatorMargin >= indicatorMaxMargin) {
				ev_indicator.setPadding(indicatorMaxMargin + imageMargin,
						imageMargin,
						backGround.getWidth() - (int) indicatorMargin
								+ imageMargin, imageMargin);
			} else {
				ev_indicator.setPadding((int) indicatorMargin + imageMargin,
						imageMargin, indicatorMaxMargin + imageMargin,
						imageMargin);
			}

			ev_indicator.setVisibility(ImageView.VISIBLE);
			ev_indicator.invalidate();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Cancels a pending hide while the user drags; onStopTrackingTouch schedules one 3000
			// ms after release.
			mHandler.removeCallbacks(removeExposureRunnner);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mHandler.postDelayed(removeExposureRunnner, 3000);
		}
	};

	/** 制御用スレッド */
	public void watchProcessData() {
		// Polls Cggen on a background thread in two phases. First it posts GetLastCggenResult
		// values from 1 to 100 to the capture bar every 100 ms, and the posted runnable sets
		// isCaptureFinished at 100. Then it posts startLoadProgress, which starts a thread calling
		// Cggen.GetData, and keeps posting GetCalcurateCount until that call returns. A final UI
		// step opens the edit screen only for a result of 1000.
		new Thread(new Runnable() {
			// Written from the UI thread and the GetData thread and read by this loop between
			// sleeps.
			boolean isCaptureFinished = false;
			boolean isProcessFinished = false;
			int getDataResult = -1;
			boolean isDataReturned = false;

			public void run() {
				for (;;) {
					if (isCaptureFinished == false) {
						// 取り込み終了待ち
						final int p = Cggen.GetLastCggenResult();
						if (p > 0 && p <= 100) {
							mHandler.post(new Runnable() {
								public final void run() {
									mCaptureProgressBar.setProgress(p);
									mCaptureProgressBar.invalidate();
									if (p == 100) {
										isCaptureFinished = true;
									}
								}
							});
						}
						try {
							Thread.sleep(WATCH_PROCESS_DATA_WAIT_MSEC);
						} catch (InterruptedException e) {
						}
						if (mForceStopCapture) {
							return;
						}
					} else {
						mHandler.post(new Runnable() {
							public final void run() {
								startLoadProgress();
								new Thread(new Runnable() {
									public void run() {
										// The buffer holds one int per pixel of the frame set in
										// Cggen.CmdInit.
										int[] trgb = new int[Constants.IMAGE_WIDTH
												* Constants.IMAGE_HEIGHT];
										getDataResult = Cggen.GetData(trgb,
												true);
										isDataReturned = true;
									}
								}).start();
							}
						});

						for (;;) {
							if (isProcessFinished) {
								break;
							}

							final int calculateCount = Cggen.GetCalcurateCount();

							mHandler.post(new Runnable() {
								public void run() {
									loadCggenProgressUpdate(calculateCount);
								}
							});
							// The loop ends once GetData has returned, whatever its result, or
							// when mForceStopCapture is set.
							if (isDataReturned) {
								// After the flag is set, one more progress post and sleep still
								// happen before the loop breaks.
								isProcessFinished = true;
							}
							try {
								Thread.sleep(WATCH_PROCESS_DATA_WAIT_MSEC);
							} catch (InterruptedException e) {
							}
							if (mForceStopCapture) {
								return;
							}
						}

						mHandler.post(new Runnable() {
							public void run() {
								// onPause may have run while this runnable was queued.
								if (mForceStopCapture) {
									return;
								}
								// Processing failed: the overlay closes and the user can capture
								// again.
								if (getDataResult != 1000) {
									removeCggenProgress();
									setCaptureButtonEnabled(true);
									return;
								}
								// 次画面遷移
								onComplete();
							}
						});
						break;
					}
				}
			}
		}).start();
	}
}
