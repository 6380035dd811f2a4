/*
 * Runs the editing screen for a clip held by the native Cggen engine, with a preview surface and
 * controls to play or stop, loop, toggle the preview colour mask, set speed and smoothness, drag
 * trim in and out points, and export an animated GIF. onCreate loads the layout, reads the
 * recording times and sets the engine loop range to every usable frame. setPage builds the surface
 * view and wires every control, once, at the first window focus. Export runs from askExecOutputGif
 * through onComplete into the surface view, which reports back through mCallbackHandler to update,
 * close or replace the progress dialogs and finally open the share screen.
 */
package com.symerel.snowcap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.symerel.snowcap.cggen.Cggen;
import com.symerel.snowcap.edit.CggenEditCommon;
import com.symerel.snowcap.edit.CggenEditSurfaceView;

import java.io.File;

public class CggenEditActivity extends BaseActivity {

	// プログレスバーの両脇の余白
	private static final float PROGRESS_EDGE_MARGIN = 2.0f;
	// プログレスバーの開始点左余白
	private static final float PROGRESS_IMAGE_MARGIN_LEFT = 26.0f;
	/**
	 * The smooth bar runs from 0 to 100 and starts at its maximum, which changeSmooth maps to a
	 * smoothness of 1.0; position 0 maps to 0.5.
	 */
	private static final int SEEK_BAR_SMOOTH_MAX_POS = 100;
	private static final int SEEK_BAR_SMOOTH_NORMAL_POS = 100;
	// FPS SeekBar最大値
	private static final int SEEK_BAR_SPEED_MAX_POS = 80;
	// FPS SeekBar中央値（等速）
	private static final int SEEK_BAR_SPEED_NORMAL_POS = 40;
	protected static final String TAG = "CggenPlayAndSaveActivity";

	/**
	 * Created in setSurfaceView during setPage, so setLoop, setSpeed, onMoveOn, onMoveOff and
	 * onComplete, which use it without a null check, must only run after the first window focus.
	 */
	CggenEditSurfaceView mCggenSurfaceView = null;

	/**
	 * Non-null from onComplete until writeGifProgressStopPost clears it; stopWritingGifFile and
	 * the "no" answer in askOutputGifCancel read null as "the export already finished".
	 */
	ProgressDialog mOutputGifProgressDialog = null;

	/**
	 * Non-cancellable spinner shown while a requested stop is pending;
	 * showForceStopExportAnimationGif dismisses it and clears the field.
	 */
	private ProgressDialog mOutputGifCancelDialog = null;

	/**
	 * Recording start and end times taken from the launching intent and handed to the surface
	 * view; both stay 0 when the intent has no extras.
	 */
	private long mRecStartTime = 0;
	private long mRecEndTime = 0;

	/**
	 * Set at the end of setPage so that later focus gains do not add a second surface view or
	 * rewire the listeners.
	 */
	private boolean mIsInitialized = false;

	/**
	 * Confirms leaving without exporting; OK paints the surface with the stop background colour
	 * and returns RESULT_CANCELED, while Cancel or dismissing the dialog leaves the screen as it
	 * was.
	 */
	final void askDisposeActivity() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(R.string.dispose_gif_confirm);

		builder.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mCggenSurfaceView != null) {
							mCggenSurfaceView
									.setBackgroundColor(getResources()
											.getColor(
													R.color.cggen_surfaceview_stop_background_color));
						}
						setResult(RESULT_CANCELED);
						finish();
					}
				});
		builder.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		builder.create().show();
	}

	/**
	 * Confirmation in front of onComplete, which starts the export; declining or dismissing does
	 * nothing.
	 */
	final void askExecOutputGif() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(R.string.create_gif_confirm);

		builder.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						onComplete();
					}
				});
		builder.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		builder.create().show();
	}

	/**
	 * Reached from the progress dialog's Cancel button, which has already closed that dialog;
	 * "yes" stops the export, "no" puts the progress dialog back.
	 */
	final void askOutputGifCancel() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(R.string.export_gif_cancel_confirm);

		builder.setPositiveButton(getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						stopWritingGifFile();
					}
				});
		builder.setNegativeButton(getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The dialog's Cancel button dismissed the progress dialog, so it is
						// reshown when the user keeps exporting, unless the export has finished.
						if (mOutputGifProgressDialog != null) {
							mOutputGifProgressDialog.show();
						}
					}
				});
		// Backing out of the question is treated the same as answering "no".
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mOutputGifProgressDialog != null) {
					mOutputGifProgressDialog.show();
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Closes the speed and smoothness panel if it is open and reports whether it did; callers use
	 * true to consume the touch or back key, so the first back press only closes the panel.
	 */
	final boolean hideSpeedSmoothArea() {
		boolean isVisible = false;

		LinearLayout speedArea = (LinearLayout) findViewById(R.id.speed_area);
		if (speedArea.getVisibility() == View.VISIBLE) {
			speedArea.setVisibility(View.GONE);
			RelativeLayout speedButton = (RelativeLayout) findViewById(R.id.speed_button);
			setSpeedButtonStatus(speedButton, false);
			isVisible = true;
		}
		return isVisible;
	}

	private void setBaseTouchEvent() {
		RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.cggen_edit_root);
		baseLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent e) {
				// The root touch is consumed only when it closed the panel; otherwise false lets
				// it pass on unhandled.
				return hideSpeedSmoothArea();
			}
		});
	}

	private void setCreateAnimationGifButton() {
		ImageButton createAnimationGif = (ImageButton) findViewById(R.id.create_animation_gif);
		createAnimationGif.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				askExecOutputGif();
			}
		});
	}

	private void setDeleteAreaButton() {
		RelativeLayout DeletePage = (RelativeLayout) findViewById(R.id.delete_button);
		DeletePage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Releasing on the delete button stops the preview; the touch is always consumed,
				// so the layout's own click handling never runs.
				if (e.getAction() == MotionEvent.ACTION_UP) {
					setPlayDeleteButtonStatus(false);
				}
				return true;
			}
		});
	}

	private void setDisposeButton() {
		ImageButton disposeAnimationGif = (ImageButton) findViewById(R.id.dispose_animation_gif);
		disposeAnimationGif.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				askDisposeActivity();
			}
		});
	}

	final void setLoop(boolean loop) {
		mCggenSurfaceView.setLoop(loop);
	}

	private void setLoopCheckBox() {
		// Loop starts off, so the checkbox below reads false from the surface view.
		setLoop(false);
		final CheckBox loopCheck = (CheckBox) findViewById(R.id.loop_checkbox);
		if (null != loopCheck) {
			loopCheck.setChecked(mCggenSurfaceView.getLoop());
			loopCheck
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean isLoop) {
							setLoop(isLoop);
						}
					});
		}

		ImageView loopLabel = (ImageView) findViewById(R.id.loop_label);
		if (null != loopLabel) {
			loopLabel.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					// Tapping the label flips the box; setChecked also fires the listener above,
					// which applies the same loop value again.
					if (e.getAction() == MotionEvent.ACTION_UP) {
						boolean isChecked = loopCheck.isChecked();
						setLoop(!isChecked);
						loopCheck.setChecked(!isChecked);
					}
					return true;
				}
			});

		}
	}

	// 一通りの設定を行う
	private void setPage() {
		// The surface view comes first because later steps and setPlayDeleteButtonStatus use it,
		// and the trim bars get their maximum before setTrimTouchEvent reads it; the final call
		// plays the preview through onMoveOn.
		setSurfaceView();
		setTrimSeekBar();
		setSpeedButton();
		setPlayAreaButton();
		setDeleteAreaButton();
		setLoopCheckBox();
		setDisposeButton();
		setCreateAnimationGifButton();
		setTrimTouchEvent();
		setPreviewCheckBox();
		// 全ての初期化が終了した後に初期化
		setPlayDeleteButtonStatus(true);

		mIsInitialized = true;
	}

	private void setPlayAreaButton() {
		RelativeLayout PlayButton = (RelativeLayout) findViewById(R.id.play_button);
		PlayButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_UP) {
					setPlayDeleteButtonStatus(true);
				}
				return true;
			}
		});
	}

	/**
	 * Disabled buttons are covered by their base image and stop taking touches; the preview
	 * checkbox disables them while it is checked.
	 */
	final void setPlayDeleteButtonEnabled(boolean enabled) {
		RelativeLayout PlayButtonPage = (RelativeLayout) findViewById(R.id.play_button);
		PlayButtonPage.setEnabled(enabled);
		PlayButtonPage.setClickable(enabled);
		ImageView PlayButtonBase = (ImageView) findViewById(R.id.play_button_base);
		PlayButtonBase.setVisibility(enabled ? View.GONE : View.VISIBLE);

		RelativeLayout DeleteButtonPage = (RelativeLayout) findViewById(R.id.delete_button);
		DeleteButtonPage.setEnabled(enabled);
		DeleteButtonPage.setClickable(enabled);
		ImageView DeleteButtonBase = (ImageView) findViewById(R.id.delete_button_base);
		DeleteButtonBase.setVisibility(enabled ? View.GONE : View.VISIBLE);
	}

	/**
	 * true puts the play button in its idle look and runs the preview; false highlights the delete
	 * button and stops the preview.
	 */
	final void setPlayDeleteButtonStatus(boolean isPlayStatus) {
		// 再生、削除ボタンの背景を切り替える
		RelativeLayout PlayButton = (RelativeLayout) findViewById(R.id.play_button);
		RelativeLayout DeleteButton = (RelativeLayout) findViewById(R.id.delete_button);

		if (isPlayStatus) {
			// 無効ボタンであることを示す背景画像を変更
			PlayButton.setBackgroundResource(R.drawable.button_bg_ausual);
			DeleteButton.setBackgroundResource(R.drawable.button_bg_btrash);

			onMoveOn();

		} else {
			// 無効ボタンであることを示す背景画像を変更
			PlayButton.setBackgroundResource(R.drawable.button_bg_aplay);
			DeleteButton.setBackgroundResource(R.drawable.button_bg_btrashon);

			onMoveOff();
		}
	}

	// プレビュー機能のチェックボックスをセットする
	private void setPreviewCheckBox() {
		final CheckBox previewCheckBox = (CheckBox) findViewById(R.id.preview_checkbox);
		if (null != previewCheckBox) {
			// A checked preview box turns the engine colour mask off and disables play and delete;
			// unchecking turns the mask on and enables them.
			previewCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean isPreviewCheck) {
							// エンジンのカラーマスクを設定
							Cggen.CmdSetColorMask(!isPreviewCheck);
							// 再生削除ボタンの有効状態を切り替える
							setPlayDeleteButtonEnabled(!isPreviewCheck);
						}
					});
		}

		TextView previewLabel = (TextView) findViewById(R.id.preview_label);
		if (null != previewLabel) {
			previewLabel.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					if (e.getAction() == MotionEvent.ACTION_UP) {
						boolean isChecked = previewCheckBox.isChecked();
						// エンジンのカラーマスクを設定
						Cggen.CmdSetColorMask(!isChecked);
						// 再生削除ボタンの有効状態を切り替える
						setPlayDeleteButtonEnabled(!isChecked);
						// プレビュー機能のチェックを切り替える
						previewCheckBox.setChecked(!isChecked);

					}
					return true;
				}
			});
		}
	}

	final void setSmooth(float smooth) {
		mCggenSurfaceView.setSmooth(smooth);
	}

	private void setSmoothSeekBar() {
		// The engine skip-add value is reset to 0 each time the smooth bar is set up.
		Cggen.SetSkipAdd(0);
		SeekBar smooth = (SeekBar) findViewById(R.id.SmoothSeekBar);
		if (smooth != null) {
			smooth.setMax(SEEK_BAR_SMOOTH_MAX_POS);
			smooth.setProgress(SEEK_BAR_SMOOTH_NORMAL_POS);

			smooth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				Object changeSpeedLock = new Object();
				boolean isChanging = false;

				private void changeSmooth(SeekBar seekBar) {
					// SeekBarの位置に応じてSmoothを変更する
					// 一時停止中にも変更はできるようにする
					if (!isChanging) {
						// The isChanging flag drops a change that arrives while another one is
						// still inside the lock.
						synchronized (changeSpeedLock) {
							isChanging = true;

							// Maps 0..100 linearly to 0.5..1.0; for example progress 100 gives (50
							// + 50) / 100 = 1.0 and progress 40 gives (20 + 50) / 100 = 0.7.
							float smooth = (seekBar.getProgress() / 2.0f + 50.0f) / 100.0f;

							setSmooth(smooth);

							isChanging = false;
						}
					}
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					changeSmooth(seekBar);

					// 円カーソルの動きと連動
					WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
					Display disp = wm.getDefaultDisplay();
					DisplayMetrics metrics = new DisplayMetrics();
					disp.getMetrics(metrics);

					// One dp in whole pixels, truncated; density 1.5 gives 1.
					int oneDPIMargin = (int) (1.0f * metrics.density);

					ImageView bgImage = (ImageView) findViewById(R.id.speed_base_background);
					ImageView cursor = (ImageView) findViewById(R.id.speed_base_cursor);

					// The cursor fills from the left and the right padding is the unfilled part; a
					// 300 px background at progress 25 of 100 gets 225 px plus one dp on the
					// right.
					cursor.setPadding(oneDPIMargin, oneDPIMargin, (int) (bgImage
							.getWidth() * (1.0f - (float) progress
							/ (float) seekBar.getMax()))
							+ oneDPIMargin, oneDPIMargin);

					cursor.invalidate();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// 変更しない
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					changeSmooth(seekBar);
				}
			});
		}
	}

	final void setSpeed(float speed) {
		mCggenSurfaceView.setSpeed(speed);
	}

	// 速度ボタンが押された時
	private void setSpeedButton() {
		RelativeLayout speedButtonPage = (RelativeLayout) findViewById(R.id.speed_button);
		speedButtonPage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_UP) {
					LinearLayout speedArea = (LinearLayout) (findViewById(R.id.speed_area));
					boolean isVisible = (speedArea.getVisibility() == View.VISIBLE);

					// Toggles the panel; v is the speed button itself, whose background shows the
					// new state.
					setSpeedButtonStatus(v, !isVisible);
				}
				return true;
			}
		});

		// Both bars are wired here whether or not the panel is visible.
		setSpeedSeekBar();
		setSmoothSeekBar();
	}

	// isVisible: ボタンに格納するステータス、falseは非表示
	final void setSpeedButtonStatus(View speedButton, boolean isVisible) {

		LinearLayout speedArea = (LinearLayout) findViewById(R.id.speed_area);

		// Opening the panel forces the colour mask off; closing it restores the mask from the
		// preview checkbox, the same rule setPreviewCheckBox applies.
		if (isVisible) {
			speedButton.setBackgroundResource(R.drawable.button_bg_alayeron);
			speedArea.setVisibility(View.VISIBLE);
			Cggen.CmdSetColorMask(false);

		} else {
			speedButton.setBackgroundResource(R.drawable.button_bg_alayeroff);
			speedArea.setVisibility(View.GONE);
			CheckBox previewCheckBox = (CheckBox) findViewById(R.id.preview_checkbox);
			Cggen.CmdSetColorMask(!previewCheckBox.isChecked());
		}
	}

	private void setSpeedSeekBar() {

		SeekBar speed = (SeekBar) findViewById(R.id.SpeedSeekBar);
		if (speed != null) {
			speed.setMax(SEEK_BAR_SPEED_MAX_POS);
			speed.setProgress(SEEK_BAR_SPEED_NORMAL_POS); // 等速

			speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				Object changeSpeedLock = new Object();
				boolean isChanging = false;

				private void changeSpeed(SeekBar seekBar) {
					// SeekBarの位置に応じてSpeedを変更する
					// 一時停止中にも変更はできるようにする
					if (!isChanging) {
						synchronized (changeSpeedLock) {
							isChanging = true;

							int progress = seekBar.getProgress();
							float speed = 1.0f;
							// Below the centre the speed is 10 / (40 - progress + 10): progress 30
							// gives 0.5 and progress 0 gives 0.2. Above it the speed is (progress
							// - 40 + 10) / 10: progress 41 gives 1.1 and progress 80 gives 5.0. At
							// exactly 40 it stays 1.0.
							if (progress < SEEK_BAR_SPEED_NORMAL_POS) {
								// 再生速度減少
								speed = 1.0f / ((float) (SEEK_BAR_SPEED_NORMAL_POS
										- progress + 10) / 10);
							} else if (progress > SEEK_BAR_SPEED_NORMAL_POS) {
								// 再生速度上昇
								speed = ((float) (progress
										- SEEK_BAR_SPEED_NORMAL_POS + 10) / 10);
							}

							setSpeed(speed);

							isChanging = false;
						}
					}
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					changeSpeed(seekBar);

					// 円カーソルの動きと連動
					WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
					Display disp = wm.getDefaultDisplay();
					DisplayMetrics metrics = new DisplayMetrics();
					disp.getMetrics(metrics);

					int oneDPIMargin = (int) (1.0f * metrics.density);

					ImageView bgImage = (ImageView) findViewById(R.id.speed_progress_image);
					ImageView cursor = (ImageView) findViewById(R.id.speed_progress_cursor);
					// The cursor image is padded so it only covers the span between the centre and
					// the thumb; with a 400 px image, progress 60 of 80 gives margin 300, so
					// padding runs from 200 on the left to 100 on the right, and progress 20 gives
					// 100 on the left and 200 on the right, each plus one dp.
					int progressBarWidthHalf = bgImage.getWidth() / 2;
					int cursorMargin = (int) (bgImage.getWidth()
							* (float) progress / (float) seekBar.getMax());

					if (cursorMargin >= progressBarWidthHalf) {
						cursor.setPadding(progressBarWidthHalf + oneDPIMargin,
								oneDPIMargin, bgImage.getWidth()
										- cursorMargin + oneDPIMargin,
								oneDPIMargin);
					} else {
						cursor.setPadding(cursorMargin + oneDPIMargin,
								oneDPIMargin, progressBarWidthHalf
										+ oneDPIMargin, oneDPIMargin);
					}

					// Shown on the first progress change, after setup has hidden it.
					cursor.setVisibility(View.VISIBLE);

					cursor.invalidate();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// 変更しない
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					changeSpeed(seekBar);
				}
			});

			// カーソル非表示
			ImageView cursor = (ImageView) findViewById(R.id.speed_progress_cursor);
			// Hidden at setup; setProgress ran before the listener was attached, so the cursor
			// only appears once the user moves the bar.
			cursor.setVisibility(View.GONE);
		}
	}

	private void setSurfaceView() {
		mCggenSurfaceView = new CggenEditSurfaceView(this, mCallbackHandler,
				mRecStartTime, mRecEndTime); // Callbackハンドラ渡し
		((RelativeLayout) findViewById(R.id.main_layout))
				.addView(mCggenSurfaceView);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mCggenSurfaceView.setLayoutParams(params);

		// The preview starts with the colour mask on.
		mCggenSurfaceView.setColorMask(true);
	}

	// トリムシークバーを設定
	private void setTrimSeekBar() {

		SeekBar fromSeekBar = (SeekBar) findViewById(R.id.TrimSeekBarFrom);
		if (null != fromSeekBar) {
			// Max is frames minus blend frames minus one, so 30 frames with 5 blend frames give
			// 24, the same range onCreate hands to SetLoopStartEnd.
			fromSeekBar.setMax(Cggen.GetFrameNum() - Cggen.GetBlendFrameCount()
					- 1);
		}

		SeekBar toSeekBar = (SeekBar) findViewById(R.id.TrimSeekBarTo);
		if (null != toSeekBar) {
			toSeekBar.setMax(Cggen.GetFrameNum() - Cggen.GetBlendFrameCount()
					- 1);
		}

	}

	// トリムシークバーにタッチイベントを設定（タッチイベントは無視する）
	private void setTrimTouchEvent() {
		// トリムスタートバーへの対応
		final SeekBar fromSeekBar = (SeekBar) findViewById(R.id.TrimSeekBarFrom);
		// Both bars ignore direct touches; the tab layout below does all dragging and sets their
		// progress itself.
		fromSeekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				return true;
			}
		});

		// トリムエンドバーへの対応
		final SeekBar toSeekBar = (SeekBar) findViewById(R.id.TrimSeekBarTo);
		toSeekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				return true;
			}
		});

		// イベントを取るために一番上にする
		final RelativeLayout barLayout = (RelativeLayout) findViewById(R.id.cggen_trim_bar_tab);
		// Raised above the bars so it receives their touches; ACTION_UP raises it again.
		barLayout.bringToFront();

		barLayout.setOnTouchListener(new View.OnTouchListener() {

			// Which thumb the current gesture drags, chosen on ACTION_DOWN and kept until the
			// gesture ends.
			boolean isMovingTrimIn = false;
			boolean isMovingTrimOut = false;

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				int action = e.getAction();
				float touchX = e.getX();

				WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				Display disp = wm.getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				disp.getMetrics(metrics);

				// Both margins are dp scaled by density; at 1.5 they are 39 px and 3 px.
				int imageMarginLeft = (int) (PROGRESS_IMAGE_MARGIN_LEFT * metrics.density);
				int twoDPIMargin = (int) (PROGRESS_EDGE_MARGIN * metrics.density);
				// tabWidth is the width of the whole trim tab. Seek-bar thumb sizes below are
				// taken from each bar's getHeight(), and all hit tests and margins are in this
				// layout's pixel space.
				int tabWidth = barLayout.getWidth();
				int fromSeekBarMax = fromSeekBar.getMax();
				int fromSeekBarWidth = fromSeekBar.getHeight();
				int toSeekBarMax = toSeekBar.getMax();
				int toSeekBarWidth = toSeekBar.getHeight();

				if (action == MotionEvent.ACTION_DOWN) {
					int currentFrom = fromSeekBar.getProgress();
					int currentTo = toSeekBar.getProgress();

					// Hit box of the in-thumb is centred on progress * tabWidth / max. For
					// example, width 480, max 24, progress 12 and a 40 px thumb give a box from
					// 220 to 260.
					int fromCursorLeft = (int) (((float) currentFrom
							* (float) tabWidth / (float) fromSeekBarMax) - fromSeekBarWidth / 2);
					int toCursorLeft = (int) (((float) currentTo
							* (float) tabWidth / (float) toSeekBarMax) - toSeekBarWidth / 2);
					int toCursorRight = toCursorLeft + toSeekBarWidth;

					// The in-thumb is tested first, so it wins where the two boxes overlap; a
					// touch outside both boxes leaves no drag active.
					if (fromCursorLeft <= touchX
							&& touchX < (fromCursorLeft + fromSeekBarWidth)) {
						isMovingTrimIn = true;
					} else if (toCursorLeft <= touchX && touchX < toCursorRight) {
						isMovingTrimOut = true;
					} else {
						isMovingTrimIn = false;
						isMovingTrimOut = false;
					}

				} else if (action == MotionEvent.ACTION_MOVE) {

					if (isMovingTrimIn) {
						int inPoint = fromSeekBarMax;
						// Takes the first index whose boundary lies right of the touch; with width
						// 480 and max 24 the boundaries fall every 20 px, so touchX 250 gives 13,
						// and a touch past every boundary keeps the maximum.
						for (int i = 0; i < fromSeekBarMax; i++) {
							if (touchX < (int) ((float) tabWidth * (float) i
									/ (float) fromSeekBarMax)) {
								inPoint = i;
								break;
							}
						}
						if (inPoint >= fromSeekBarMax) {
							inPoint = fromSeekBarMax;
						} else if (touchX <= 0) {
							inPoint = 0;
						}

						// The in point must stay at least two below the out point, so with out at
						// 14 it can go up to 12; a rejected move changes neither bar, cursor nor
						// engine loop.
						if (inPoint < (toSeekBar.getProgress() - 1)) {
							fromSeekBar.setProgress(inPoint);

							ImageView cursor = (ImageView) findViewById(R.id.trim_progress_cursor);
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cursor
									.getLayoutParams();
							// Usable track is tabWidth minus half a thumb and both edge margins,
							// offset by the left image margin. At density 1.5 those margins are 39
							// px and 3 px. Width 480, thumb 40, max 24 and inPoint 12 give 12 *
							// 454 / 24 + 42 = 269.
							lp.leftMargin = (int) ((float) inPoint * (tabWidth
									- fromSeekBarWidth / 2.0f - 2 * twoDPIMargin) / (float) fromSeekBarMax)
									+ imageMarginLeft + twoDPIMargin;

							cursor.setLayoutParams(lp);

							// ループ位置を設定
							Cggen.SetLoopStartEnd(inPoint, toSeekBar
									.getProgress());
						}
					} else if (isMovingTrimOut) {
						int outPoint = toSeekBarMax;
						for (int i = 0; i < toSeekBarMax; i++) {
							// These boundaries are shifted left by half the from bar's thumb; with
							// width 480, max 24 and a 40 px thumb they sit at 20i - 20, so touchX
							// 250 gives 14.
							if (touchX < (int) (((float) tabWidth
									/ (float) toSeekBarMax * i) - fromSeekBarWidth / 2)) {
								outPoint = i;
								break;
							}
						}

						if (outPoint >= toSeekBarMax) {
							// 設定しきれない場合toSeekbarの最大値を代入
							outPoint = toSeekBarMax;
						} else if (touchX <= 0) {
							outPoint = 0;
						}

						// Mirror of the in-point rule: the out point must stay at least two above
						// the in point.
						if (fromSeekBar.getProgress() < (outPoint - 1)) {
							toSeekBar.setProgress(outPoint);

							ImageView cursor = (ImageView) findViewById(R.id.trim_progress_cursor);
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cursor
									.getLayoutParams();
							// With density 1.5, width 480, thumb 40, max 24 and out point 18, the
							// usable track is 454 and 18 * 454 / 24 truncates to 340, so the right
							// margin is 480 - 340 + 3 = 143.
							lp.rightMargin = tabWidth
									- (int) ((float) outPoint
									* (tabWidth - toSeekBarWidth / 2.0f - 2 * twoDPIMargin) / (float) toSeekBarMax)
									+ twoDPIMargin;

							cursor.setLayoutParams(lp);

							// ループ位置を設定
							Cggen.SetLoopStartEnd(fromSeekBar.getProgress(),
									outPoint);

						}
					}

				} else {
					// MotionEvent.ACTION_UP など
					isMovingTrimIn = false;
					// Any action other than down or move, cancel included, ends the drag.
					isMovingTrimOut = false;

					// イベントを取るために一番上にする
					barLayout.bringToFront();
				}

				// Every event is consumed so the whole gesture stays with the tab.
				return true;
			}
		});
	}

	final void stopWritingGifFile() {
		// An export that finished while the question was open (CALLBACK_PROGRESS_STOP cleared the
		// dialog) has nothing left to stop.
		if (mOutputGifProgressDialog == null) {
			return;
		}
		// GIF書き出し中にキャンセルされた場合
		if (mCggenSurfaceView != null) {
			// The surface view is told to abandon the export, and the colour mask that onComplete
			// turned off is turned back on.
			mCggenSurfaceView.forceStopSaveGif();

			mCggenSurfaceView.setColorMask(true);
		}

		mOutputGifProgressDialog.dismiss();
		// A spinner left from an earlier stop is dismissed before the new one replaces it.
		if (mOutputGifCancelDialog != null) {
			mOutputGifCancelDialog.dismiss();
			mOutputGifCancelDialog = null;
		}
		// This spinner cannot be cancelled. It is removed when
		// CALLBACK_FORCE_STOPPED_EXPORT_ANIMATION_GIF reaches showForceStopExportAnimationGif.
		mOutputGifCancelDialog = new ProgressDialog(this);
		mOutputGifCancelDialog.setIndeterminate(false);
		mOutputGifCancelDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mOutputGifCancelDialog.setMessage(getString(R.string.export_gif_cancel));
		mOutputGifCancelDialog.setCancelable(false);
		mOutputGifCancelDialog.show();
	}

	// エンジンを解放
	@Override
	protected void clearActivity() {
		// Releases the native engine when BaseActivity asks this activity to clear itself.
		Cggen.CmdRelease();
	}

	/**
	 * Return関連 リターンするのはShareActivityからのものだけ
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Whatever the share screen returns is passed on to this activity's caller, and the editor
		// closes.
		setResult(resultCode, data);
		finish();
	}

	/*
	 * GIFアニメーション書き出し処理を開始する
	 */
	public void onComplete() {
		// The mask stays off for the export; stopWritingGifFile turns it back on after a cancel.
		mCggenSurfaceView.setColorMask(false);

		// A dialog left from an earlier export is dismissed before the new one replaces it.
		if (mOutputGifProgressDialog != null) {
			mOutputGifProgressDialog.dismiss();
			mOutputGifProgressDialog = null;
		}
		mOutputGifProgressDialog = new ProgressDialog(this);
		mOutputGifProgressDialog.setTitle(R.string.app_name);
		mOutputGifProgressDialog.setIndeterminate(false);
		mOutputGifProgressDialog.setCancelable(false);
		mOutputGifProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mOutputGifProgressDialog.setMessage(getString(R.string.export_gif));
		mOutputGifProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						askOutputGifCancel();
					}
				});

		// トリムバーの状態を取得する
		int frameNum = (Cggen.GetLoopEnd() - Cggen.GetLoopStart()) + 1;
		if (Cggen.GetLoopMode() != 0) {
			// ループモードが0以外の場合は２倍
			frameNum = (frameNum * 2) - 2;
		}

		mOutputGifProgressDialog.setMax(frameNum);
		mOutputGifProgressDialog.setProgress(0);
		mOutputGifProgressDialog.show();

		// Started after the dialog is shown, so the first CALLBACK_PROGRESS_UPDATE always finds a
		// dialog.
		mCggenSurfaceView.startSaveGif();
	}

	// 画面を初期化
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cggen_edit);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// 撮影時間
			this.mRecStartTime = extras.getLong("cameraRecStartTime");
			this.mRecEndTime = extras.getLong("cameraRecEndTime");
		}

		// Before any trim, the loop covers every frame the trim bars can reach.
		Cggen.SetLoopStartEnd(0, Cggen.GetFrameNum()
				- Cggen.GetBlendFrameCount() - 1);

		// 背景タッチで速度、滑らかさエリアを閉じる
		setBaseTouchEvent();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Inflate the menu from XML.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cggen_edit_menu, menu);
		return true;
	}

	// 戻るを押された時にダイアログを表示
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		// Only the key-down of back is handled: it closes the panel if open, otherwise asks
		// whether to leave; any other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// 速度、滑らかさが表示された場合消す
			if (!hideSpeedSmoothArea()) {
				askDisposeActivity();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * CGGENプレビュー停止
	 */
	public void onMoveOff() {
		mCggenSurfaceView.setMoveOff();
	}

	/**
	 * CGGENプレビュー再生
	 */
	public void onMoveOn() {
		mCggenSurfaceView.setMoveOn();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any exception thrown while opening the profile screen is caught, and the item is still
		// reported as handled.
		try {
			switch (item.getItemId()) {

			case R.id.cggen_play_save_menu_prof:
				Intent intent = new Intent(this, ProfileActivity.class);
				startActivity(intent);
				break;

			default:
				return super.onOptionsItemSelected(item);
			}

		} catch (Exception e) {
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 最初にフォーカスを得た時に画面を初期化する
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// setPage runs once, on the first gain of focus; later focus changes only reach the
		// superclass.
		if (hasFocus && !mIsInitialized) {
			setPage();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/*
	 * GIF保存に失敗した場合等
	 */
	protected void showForceStopExportAnimationGif() {
		// Also reached when an export fails without a cancel, in which case no spinner exists and
		// only the failure alert is shown.
		if (mOutputGifCancelDialog != null) {
			mOutputGifCancelDialog.dismiss();
			mOutputGifCancelDialog = null;
		}

		AlertDialogUtil.show(this, getString(R.string.export_gif_fail), null);
	}

	/*
	 * GIF書き出しProgressDialog終了
	 */
	protected void writeGifProgressStopPost() {
		// Clearing the field tells stopWritingGifFile and askOutputGifCancel that nothing is left
		// to stop or reshow.
		if (mOutputGifProgressDialog != null) {
			mOutputGifProgressDialog.dismiss();
			mOutputGifProgressDialog = null;
		}
	}

	/*
	 * GIF書き出し進捗状況の更新
	 */
	protected void writeGifProgressUpdate(int progress) {
		if (mOutputGifProgressDialog != null) {
			mOutputGifProgressDialog.setProgress(progress);
		}
	}

	/**
	 *  Activityを外から操作するためのHandler
	 */
	private Handler mCallbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case CggenEditCommon.CALLBACK_PROGRESS_STOP:
				// 進捗ダイアログ終了
				writeGifProgressStopPost();
				break;
			case CggenEditCommon.CALLBACK_FORCE_STOPPED_EXPORT_ANIMATION_GIF:
				// GIF書き出しの失敗または中断
				showForceStopExportAnimationGif();
				break;
			case CggenEditCommon.CALLBACK_PROGRESS_UPDATE:
				// GIF書き出し進捗状況の更新
				int progress = msg.arg1;
				writeGifProgressUpdate(progress);
				break;

			case CggenEditCommon.CALLBACK_FINISH_EXPORT_ANIMATION_GIF:
				// GIF書き出し完了
				if (msg.obj != null) {
					File outFile = (File) msg.obj;
					if (outFile.exists()) {
						// アニメーションGIF共有画面を開く
						ShareActivity.launchActivity(CggenEditActivity.this, outFile.getAbsolutePath(),
								Constants.REQUESTCODE_SHARE);
					}
				}

				break;
			default:
				break;
			}
		}

	};

}
