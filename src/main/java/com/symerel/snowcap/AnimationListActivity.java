/*
 * Shows a paged list of animated GIFs, either from the server (all public images or the signed-in
 * user's own, filtered by a category) or from a local folder, and plays the current row's GIF in a
 * square overlay view. Picking a mode button or a category saves the choice to preferences. A new
 * thread holding mGenreAnimButtonLock then waits for any list worker, resets paging and posts
 * updateAnimationListRunnable, which clears the view and starts one worker thread that fetches
 * server JSON or scans local files. The worker stores mAnimationInfoList, builds or extends the
 * list adapter on the handler and calls refreshPage, which posts updatePage for mPageIndex. A
 * swipe moves mPageIndex by at most one row and holds mIsScrolling until updatePage finishes, and
 * reaching the last server row asks for the next page with mQueryBefore. Download progress and
 * completion callbacks change the view only when their item has the same data_id as the current
 * one.
 */
package com.symerel.snowcap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.symerel.snowcap.animationgif.AnimationGifListAdapter;
import com.symerel.snowcap.animationgif.AnimationGifView;
import com.symerel.snowcap.data.AnimationInfo;
import com.symerel.snowcap.data.GenreInfo;
import com.symerel.snowcap.data.LocalAnimationInfo;
import com.symerel.snowcap.giflib.GifLib;
import com.symerel.snowcap.snowcapserver.HttpCallback;
import com.symerel.snowcap.snowcapserver.SnowcapAPI;
import com.symerel.snowcap.snowcapserver.SnowcapDownloadCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnimationListActivity extends BaseActivity {

	/* リストビューの表示幅余白 */
	private static final float MARGIN_LISTVIEW_DP = 52.0f;
	/* スクロール感度 */
	private static final float LIST_MOVE_DISTANCE_DIV = 4.0f;

	/**
	 * Shared by the list workers; waitEndThread cancels its pending getImageList call so a worker
	 * blocked on the network can return.
	 */
	SnowcapAPI mSnowcapAPI = new SnowcapAPI();
	/**
	 * The row now on screen. Progress callbacks are matched against its data_id, and the share,
	 * detail and send-GIF actions act on it.
	 */
	AnimationInfo mCurrentAnimationInfo = null;
	/**
	 * Items loaded so far, in the same order as the adapter rows, so mPageIndex indexes both. It
	 * is set to null when a worker is interrupted, when a local scan finds nothing and when a
	 * first page fails, so every reader checks for null.
	 */
	ArrayList mAnimationInfoList = new ArrayList();
	/**
	 * Non-null only while a list worker runs. The worker clears it itself on every exit path,
	 * which is what isThreadRunning and waitEndThread poll.
	 */
	Thread mUpdateAnimationListThread = null;
	/**
	 * Side of the square GIF view and progress layout, in pixels, set once in onCreate.
	 */
	private int mListViewWidth = 0;

	/**
	 * The three list sources; the chosen one is stored in preferences as this int.
	 */
	public final static int QUERY_MODE_ALL = 0;
	public final static int QUERY_MODE_MYIMAGE = 1;
	public final static int QUERY_MODE_LOCAL = 2;
	int mQueryMode = QUERY_MODE_ALL;
	/**
	 * The create_time of the last item on the newest server page, sent as _before to ask for the
	 * page after it; null means the first page.
	 */
	String mQueryBefore = null;
	/**
	 * Set when a server page comes back shorter than QUERY_IMAGE_COUNT; it blocks any further
	 * server request until a reset in onLatest, onLocalAnimation, getMyAnimation or onReLoad.
	 */
	boolean mQueryBottomEnd = false;
	/**
	 * Index of the row on screen. The swipe handler and onActivityResult change it, and
	 * mUpdatePageRunnable reads it.
	 */
	int mPageIndex = 0;

	/**
	 * Items asked for per server request. A reply with fewer items marks the last page.
	 */
	private final static int QUERY_IMAGE_COUNT = 30;

	LinearLayout mProgressLayout = null;
	AnimationGifView mAnimationGifView = null;
	/**
	 * Gray 64x64 placeholder shown while a server item's thumbnail is not cached yet.
	 */
	private Bitmap mAnimationGifBackBitmap = null;

	/**
	 * Category filter. The -1 id is replaced by restorePreferences in onCreate, and
	 * onSelectCategory replaces the whole object with the tapped button's tag.
	 */
	GenreInfo mGenreInfo = new GenreInfo(-1, null);

	/**
	 * Once a download reports progress equal to or above its size, further bar and text updates
	 * are skipped until this is reset after a swipe or a new page.
	 */
	boolean mDownloadProgressIsMax = false;
	/**
	 * Guarded by mScrollLock. It is set on a swipe's ACTION_UP and cleared when updatePage
	 * finishes that row, and the touch handler swallows every event in between.
	 */
	boolean mIsScrolling = false;
	Object mScrollLock = new Object();

	/**
	 * True after returning from a screen that should keep the list. onReLoad then keeps the paging
	 * state, and updateAnimationListRunnable restores the row instead of reloading; the runnable
	 * resets it afterwards.
	 */
	boolean mIsResumeTarget = false;
	
	/**
	 * Serializes the background threads started by the mode buttons and category buttons, so their
	 * waits and reloads do not interleave.
	 */
	Object mGenreAnimButtonLock = new Object();
	/**
	 * True once an adapter holds rows. updatePage starts GIF downloads and progress only while it
	 * is set.
	 */
	boolean mIsListViewShowing = false;
	
	private boolean mIsFirst = false;

	/**
	 * Reads mPageIndex when it runs, not when it is posted, so the last swipe before it runs
	 * decides the page.
	 */
	private Runnable mUpdatePageRunnable = new Runnable() {
		public void run() {
			updatePage(mPageIndex);
		}
	};

	/**
	 * Reacts only when obj is a String. It then redraws the current thumbnail on the handler
	 * thread, because the download cache calls back from elsewhere.
	 */
	private HttpCallback mDownloadThumbnailCallback = new HttpCallback() {
		/**
		 * 終了通知
		 * 
		 * @param result
		 *            結果(任意)
		 * @param obj
		 *            コールバック通知用データ(同期のための変数)
		 */
		public void finish(String result, Object obj) {
			if (obj instanceof String) {
				mHandler.post(new Runnable() {
					public void run() {
						updateThumbnail();
					}
				});
			}
		}
	};

	/**
	 * Posted by updateAnimationList. On a normal reload it clears the view, cancels downloads
	 * still queued for the old rows and starts the worker for the current mode. After a kept
	 * return it only reselects mPageIndex.
	 */
	private Runnable updateAnimationListRunnable = new Runnable() {
		public void run() {
			if (mIsResumeTarget == false) {
				clearListView();
				SnowcapDownloadCache.getInstance().cancelDownloadCacheThread();
				if (mQueryMode != AnimationListActivity.QUERY_MODE_LOCAL) {
					// A null mGenreInfo asks for category 0.
					updateServerAnimationList(mQueryMode,
							null,
							((mGenreInfo != null) ? mGenreInfo.category_id : 0));
				} else {
					updateLocalAnimationList();
				}
			} else {
				/* 戻ってきたデータの選択位置に戻す */
				ListView list = (ListView) findViewById(R.id.list_animation);
				if (list != null && list.getAdapter() != null) {
					list.setSelection(mPageIndex);
					list.invalidateViews();
				}
				refreshPage();
			}
			// The kept-list state is used once, and the next reload fetches again.
			mIsResumeTarget = false;
		}
	};

	/**
	 * Set by onMyAnimation before it opens login, and posted by onActivityResult when login or
	 * terms succeed. When it is non-null, onResume skips its own reload once and clears it; a copy
	 * already posted still runs.
	 */
	private Runnable mLoginCallback = null;

	/**
	 * アニメーション一覧に追加
	 * 
	 * @param context
	 *            コンテキスト
	 * @param animationList
	 *            ヘッダーに影響を与えないリスト
	 */
	final void addListAdapter(final Context context, final ArrayList animationList) {
		// Workers call this, so the view change is posted to the handler. The new page is appended
		// to the adapter already attached; with no adapter, the page is not shown.
		mHandler.post(new Runnable() {
			public void run() {
				ListView list = (ListView) findViewById(R.id.list_animation);
				if (list != null) {
					AnimationGifListAdapter adapter = (AnimationGifListAdapter) list
							.getAdapter();
					if (adapter != null) {
						adapter.addList(animationList);
						adapter.notifyDataSetChanged();
						mIsListViewShowing = true;
					}
				}
			}
		});
	}

	/**
	 * アニメーション一覧をクリア
	 */
	final void clearListView()
	{
		// Runs on the UI thread, because it touches views directly. It hides the GIF, detaches the
		// adapter and hides the empty-list notice, but leaves mAnimationInfoList as it is.
		mIsListViewShowing = false;
		if (mAnimationGifView != null) {
			mAnimationGifView.setVisibility(View.GONE);
			mAnimationGifView.clearImageFile();
		}
		ListView list = (ListView) findViewById(R.id.list_animation);
		if (list != null) {
			list.setAdapter(null);
			list.invalidateViews();
		}
		RelativeLayout layoutNothing = (RelativeLayout) findViewById(R.id.layout_nothing_animationlist);
		if (layoutNothing != null) {
			layoutNothing.setVisibility(View.GONE);
		}
	}

	/**
	 * 連結しながらアニメーション一覧を表示
	 * 
	 * @param context
	 *            コンテキスト
	 * @param lst
	 *            連結したいリスト
	 */
	final void concatListAdapter(final Context context, final ArrayList lst) {
		// Decides by mAnimationInfoList as it is when the post runs, not by lst. A null or empty
		// list detaches the adapter, and otherwise a new adapter replaces the old one.
		mHandler.post(new Runnable() {
			public void run() {
				if (mAnimationInfoList != null
						&& mAnimationInfoList.size() > 0) {
					Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay();
					DisplayMetrics metrics = new DisplayMetrics();
					disp.getMetrics(metrics);
					// Rows use the same square size as onCreate: the shorter screen side minus
					// 52dp. For example, 720x1280 pixels at density 2.0 gives 720 - 104 = 616
					// pixels.
					int maxScreenSize = Math.min(disp.getWidth(),
							disp.getHeight());

					/* View幅の調整 */
					int marginPx = (int) (MARGIN_LISTVIEW_DP * metrics.density);
					int sizePx = maxScreenSize - marginPx;

					// The adapter gets its own copy, so it is not the same list object as
					// mAnimationInfoList, which later pages are appended to directly.
					ArrayList lstInfo = new ArrayList();
					for (int i = 0; i < lst.size(); i++) {
						lstInfo.add(lst.get(i));
					}
					AnimationGifListAdapter adapter = new AnimationGifListAdapter(
							context,
							R.layout.layout_list_row_imagegif,
							lstInfo,
							sizePx, sizePx);
					ListView list = (ListView) findViewById(R.id.list_animation);
					list.setAdapter(adapter);
					list.invalidateViews();
					mIsListViewShowing = true;
				} else {
					ListView list = (ListView) findViewById(R.id.list_animation);
					list.setAdapter(null);
				}
			}
		});
	}

	/**
	 * ダウンロードプログレス終了処理
	 * 
	 * @param _obj
	 */
	final synchronized void finishDownloadProgress(final Object _obj) {
		// Hides the progress and reloads the page only when the finished download's item has the
		// same data_id as the row now shown. A download for a row already swiped past changes
		// nothing.
		if (mProgressLayout != null) {
			mHandler.post(new Runnable() {
				public void run() {
					AnimationInfo currentAnimationInfo = getCurrentAnimationInfo();
					AnimationInfo destAnimationInfo = (AnimationInfo) _obj;
					boolean isEqual = false;
					if (currentAnimationInfo != null
							&& destAnimationInfo != null) {
						if (currentAnimationInfo.data_id != null
								&& destAnimationInfo.data_id != null) {
							if (currentAnimationInfo.data_id
									.compareTo(destAnimationInfo.data_id) == 0) {
								isEqual = true;
							}
						}
					}
					if (isEqual) {
						setProgressVisibility(View.GONE);
						refreshPage();
					}
				}
			});
		}
	}

	/**
	 * Returns null for an index outside the loaded list, so callers do not need to check the
	 * range.
	 */
	private AnimationInfo getAnimationInfo(int index) {
		AnimationInfo ani = null;
		if (index >= 0 && index < mAnimationInfoList.size()) {
			ani = (AnimationInfo) mAnimationInfoList.get(index);
		}
		return ani;
	}

	/**
	 * 現在のアニメーション情報を取得
	 * 
	 * @return
	 */
	final AnimationInfo getCurrentAnimationInfo() {
		return mCurrentAnimationInfo;
	}

	/**
	 * 自分のアニメーション一覧取得
	 */
	private void getMyAnimation() {
		// Waits for any worker first. Without a session key nothing is loaded, and the list and
		// paging are left as they are.
		waitEndThread();
		if (SnowcapAPI.getSessionKey() != null) {
			// ログイン済み
			mPageIndex = 0;
			mQueryBefore = null;
			mQueryBottomEnd = false;
			updateAnimationList(QUERY_MODE_MYIMAGE);
		}
	}

	/**
	 * RGB_565 is enough for the single opaque gray fill.
	 */
	private void initAnimationGIFBackBitmap() {
		// アニメーションGIF表示の背景を未選択時の灰色でクリア
		mAnimationGifBackBitmap = Bitmap.createBitmap(64,
				64, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(mAnimationGifBackBitmap);
		canvas.drawColor(Color.LTGRAY);
	}

	private void initCategory() {
		initCategoryControl();
	}

	/**
	 * Rebuilds the category row from SnowcapAPI's genre list, inflating one layout per genre whose
	 * toggle buttons carry that GenreInfo as their tag. The first button is checked by default
	 * unless a later one has mGenreInfo's category_id, and the last match wins.
	 */
	private void initCategoryControl() {
		ArrayList genreList = SnowcapAPI.getGenreInfoList(this);
		if (genreList != null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			LinearLayout layoutSpinner = (LinearLayout) findViewById(R.id.spinner_genre);
			if (layoutSpinner != null) {
				// onResume calls this each time, so the old buttons are removed first to avoid
				// duplicates.
				layoutSpinner.removeAllViews();
				//カテゴリを表示するレイアウト
				LinearLayout layoutGenre = null;

				//デフォルトで選択されるボタン(左側に寄る)
				ToggleButton defaultButton = null;
				for (int i = 0; i < genreList.size(); i++) {
					GenreInfo genreInfo = (GenreInfo) genreList.get(i);
					
					layoutGenre = (LinearLayout) inflater.inflate(R.layout.custom_view_genre_row, null);
					
					if (layoutGenre != null) {
						for (int c = 0; c < layoutGenre.getChildCount(); c++) {
							View item = layoutGenre.getChildAt(c);
							if (item instanceof ToggleButton) {
								ToggleButton btnGenre = (ToggleButton) item;
								btnGenre.setTag(genreInfo);
								btnGenre.setText(genreInfo.name);
								btnGenre.setTextOff(genreInfo.name);
								btnGenre.setTextOn(genreInfo.name);
								btnGenre.setOnTouchListener(new View.OnTouchListener() {
									public boolean onTouch(View v, MotionEvent event) {
										if (event.getAction() == MotionEvent.ACTION_UP) {
											CompoundButton selectBtn = (CompoundButton) v;
											onSelectCategory(selectBtn);
										}
										// Consuming every event keeps the toggle from flipping
										// itself, so onSelectCategory on ACTION_UP alone decides
										// which button is checked.
										return true;
									}
								});
								if (defaultButton == null) {
									defaultButton = btnGenre;
								}
								if (mGenreInfo != null && mGenreInfo.category_id == genreInfo.category_id)
								{
									defaultButton = btnGenre;
								}
							}
						}
						layoutSpinner.addView(layoutGenre);
					}
				}
				
				if (defaultButton != null) {
					defaultButton.setChecked(true);
					defaultButton.setTextColor(getResources().getColor(R.color.toggleButtonTextSelected));
				}
			}
		}
	}

	/**
	 * スレッドの中断要求
	 */
	private void interruptThread() {
		// Workers poll isInterrupted at set points, so this only asks them to stop and does not
		// wait.
		if (mUpdateAnimationListThread != null) {
			mUpdateAnimationListThread.interrupt();
		}
	}

	/**
	 * スレッド実行中か調べる
	 * 
	 * @return trueの時、処理中
	 */
	private boolean isThreadRunning() {
		// Tells whether the field is set, not whether the thread is alive. A worker counts as
		// running until it clears the field as its last step.
		return mUpdateAnimationListThread != null;
	}

	/**
	 * 最新のアニメーション一覧取得
	 */
	final void onLatest() {
		// Blocks the calling thread until the worker is gone, then restarts server paging from the
		// newest items.
		waitEndThread();
		mPageIndex = 0;
		mQueryBefore = null;
		mQueryBottomEnd = false;
		updateAnimationList(QUERY_MODE_ALL);
	}

	/**
	 * ローカルアニメーション一覧取得
	 */
	final void onLocalAnimation() {
		waitEndThread();
		mPageIndex = 0;
		mQueryBefore = null;
		mQueryBottomEnd = false;
		updateAnimationList(QUERY_MODE_LOCAL);
	}

	/**
	 * 自分のアニメーション一覧取得
	 */
	final void onMyAnimation() {
		// Waiting here also covers the retry posted by mLoginCallback after login.
		waitEndThread();
		// Without a session key, the login screen is opened. On a successful result, mLoginCallback
		// reruns this method.
		if (SnowcapAPI.getSessionKey() != null) {
			getMyAnimation();
		} else {
			// ログインしていない場合はログインしてログインコールバックから呼び出す
			mLoginCallback = new Runnable() {
				public void run() {
					onMyAnimation();
				}
			};
			// ログイン画面を呼び出す
			LoginActivity.launchActivity(this,
					Constants.REQUESTCODE_LOGIN);
		}
	}

	/**
	 * アニメーション一覧更新
	 */
	final void onReLoad() {
		// A kept return (mIsResumeTarget) keeps mPageIndex, mQueryBefore and mQueryBottomEnd, so
		// updateAnimationListRunnable can restore the row without fetching.
		waitEndThread();
		if (mIsResumeTarget == false) {
			mPageIndex = 0;
			mQueryBefore = null;
			mQueryBottomEnd = false;
		}
		updateAnimationList(mQueryMode);
	}
	
	/*
	 * ローカルのアニメーションGIFを他のアプリに送信します。
	 */
	 private void onSendGif() {
		 AnimationInfo ai = getCurrentAnimationInfo();
		 // Only local items have a file to send. The return from sending keeps the list.
		 if (ai instanceof LocalAnimationInfo) {
			 LocalAnimationInfo lai = (LocalAnimationInfo) ai;
			 Uri uri = Uri.parse("file://" + lai.file.getAbsolutePath());
			 Intent i = new Intent();
			 i.setAction(Intent.ACTION_SEND);
			 i.putExtra(Intent.EXTRA_STREAM, uri);
			 i.setType("image/gif");
			 startActivityForResult(i, Constants.REQUESTCODE_SENDGIF);
		 }
	 }
	 
	/**
	 * ページ変更更新
	 */
	final void refreshPage() {
		// Without an SD card the page is not updated at all. Otherwise any queued page update is
		// dropped and downloads for the previous row are cancelled, so quick swipes leave a single
		// update for the latest mPageIndex.
		if (Misc.isSDCardAvailable()) {
			mHandler.removeCallbacks(mUpdatePageRunnable);
			SnowcapDownloadCache.getInstance().cancelDownloadCacheThread();
			mHandler.post(mUpdatePageRunnable);
		}
	}

	/**
	 * Restores the mode and category (id 0 and the "select" label by default). The first launch
	 * looks for any file with a gif suffix, in any letter case, in the app's GIF folder, opens in
	 * local mode if one exists, then stores first=false so this check runs once.
	 */
	private void restorePreferences() {
		SharedPreferences pref = getSharedPreferences(
				getString(R.string.pref_name_animation_list),
				Context.MODE_PRIVATE);

		mQueryMode = pref.getInt(
				getString(R.string.pref_key_query_mode),
				QUERY_MODE_ALL);
		// Written into the existing GenreInfo object, not a new one.
		mGenreInfo.category_id = pref.getInt(
				getString(R.string.pref_key_genre_category_id), 0);
		mGenreInfo.name = pref.getString(
				getString(R.string.pref_key_genre_name), getString(R.string.main_spinner_genre_select));
		mIsFirst = pref.getBoolean(
				getString(R.string.pref_key_first), true);
		if (mIsFirst) {
			/* 初回起動時のみの設定のため、この段階でローカル選択で起動する設定にする */
			File dir = Constants.getAppSubDir(this, Constants.GIF_ANIMATION_DIR);
			if (dir != null && dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null && files.length > 0) {
					/* かつ、gifがある場合"のみ" */
					for (int i = 0; i < files.length; i++) {
						String suffix = Misc.getSuffix(files[i].getName());
						if (suffix != null) {
							if (suffix.toLowerCase().compareTo("gif") == 0) {
								mQueryMode = QUERY_MODE_LOCAL;
								break;
							}
						}
					}
				}
			}
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(
					getString(R.string.pref_key_first),
					false);
			editor.commit();
			mIsFirst = false;
		}
	}

	/**
	 * ジャンルをプリファレンスに保存
	 */
	final void saveGenrePreference() {
		// Stores mGenreInfo's id and name under the same preference file that restorePreferences
		// reads.
		SharedPreferences pref = getSharedPreferences(
				getString(R.string.pref_name_animation_list),
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(
				getString(R.string.pref_key_genre_category_id),
				mGenreInfo.category_id);
		editor.putString(
				getString(R.string.pref_key_genre_name),
				mGenreInfo.name);
		editor.commit();
	}

	/**
	 * クエリモードをプリファレンスに保存
	 */
	private void saveQueryModePreference() {
		// Keeps the last chosen mode for the next launch.
		SharedPreferences pref = getSharedPreferences(
				getString(R.string.pref_name_animation_list),
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(
				getString(R.string.pref_key_query_mode),
				mQueryMode);
		editor.commit();
	}

	/**
	 * Each mode button acts only on ACTION_UP and only when its mode is not already active, so
	 * tapping the lit button does nothing. The switch below then applies the stored mode once,
	 * which also starts the first load; an unknown stored value falls back to all images.
	 */
	private void setAnimButtonEvent() {

		final ToggleButton publicAnimButton = (ToggleButton) findViewById(R.id.btn_public_anim);
		final ToggleButton myAnimButton = (ToggleButton) findViewById(R.id.btn_myanim);
		final ToggleButton localAnimButton = (ToggleButton) findViewById(R.id.btn_localanim);
		publicAnimButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (mQueryMode != QUERY_MODE_ALL) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						doQueryModeAllSelect(publicAnimButton,
								myAnimButton,
								localAnimButton);
					}
				}
				return true;
			}
		});
		myAnimButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (mQueryMode != QUERY_MODE_MYIMAGE) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						doQueryModeMyImageSelect(publicAnimButton,
								myAnimButton,
								localAnimButton);
					}
				}
				return true;
			}
		});
		localAnimButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (mQueryMode != QUERY_MODE_LOCAL) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						doQueryModeLocalSelect(publicAnimButton, myAnimButton,
								localAnimButton);
					}
				}
				return true;
			}
		});
		switch (mQueryMode) {
		case AnimationListActivity.QUERY_MODE_MYIMAGE:
			doQueryModeMyImageSelect(publicAnimButton,
					myAnimButton,
					localAnimButton);
			break;
		case AnimationListActivity.QUERY_MODE_LOCAL:
			doQueryModeLocalSelect(publicAnimButton,
					myAnimButton,
					localAnimButton);
			break;
		case AnimationListActivity.QUERY_MODE_ALL:
		default:
			doQueryModeAllSelect(publicAnimButton,
					myAnimButton,
					localAnimButton);
			break;
		}
	}

	/**
	 * Posted, so worker threads can call it. A non-null item shows the detail row and GIF view,
	 * and null shows the empty-list notice instead.
	 */
	final void setAnimationListRowLayout(final AnimationInfo animInfo) {
		mHandler.post(new Runnable() {
			public void run() {
				RelativeLayout detailRow = (RelativeLayout) findViewById(R.id.layout_list_detail_row);
				if (detailRow != null) {
					detailRow
							.setVisibility((animInfo != null) ? View.VISIBLE
									: View.GONE);

					mAnimationGifView
							.setVisibility((animInfo != null) ? View.VISIBLE
									: View.GONE);
				}
				RelativeLayout nothingRow = (RelativeLayout) findViewById(R.id.layout_nothing_animationlist);
				if (nothingRow != null) {
					nothingRow
							.setVisibility((animInfo != null) ? View.GONE
									: View.VISIBLE);
				}
			}
		});
	}

	private void setCurrentAnimationInfo(AnimationInfo value) {
		mCurrentAnimationInfo = value;
	}

	/**
	 * アニメーションGIFファイル設定
	 * 
	 * @param ai
	 *            表示するアニメーション情報(nullの場合、表示をクリア)
	 */
	final void setImageGifFile(AnimationInfo ai) {
		if (ai != null)
		{
			LocalAnimationInfo lai = null;
			if (ai instanceof LocalAnimationInfo) {
				lai = (LocalAnimationInfo) ai;
			}
			String url = null;
			if (lai == null) {
				File file = SnowcapDownloadCache.getInstance().getCacheImage(ai.image_url);
				mAnimationGifView.setImageGifFile(file, ai.image_url, mListViewWidth, mListViewWidth);
			} else if (lai.file != null && lai.file.exists()) {
				File file = lai.file;
				url = "file://" + file.getAbsolutePath();
				if (SnowcapDownloadCache.getInstance().getCacheImage(url) == null) {
					SnowcapDownloadCache.getInstance().setCacheImage(url, null, file,
							null, 0, null);
				}
				mAnimationGifView.setImageGifFile(file, url, mListViewWidth, mListViewWidth);
			}
		}
		else
		{
			mAnimationGifView.clearImageFile();
		}
	}

	/**
	 * アニメーションGIF画像にサムネイルを表示
	 * 
	 * @param bitmap
	 *            サムネイル
	 */
	private void setImageGifThumbnailBitmap(Bitmap bitmap) {
		mAnimationGifView.setThumbnailBitmap(bitmap);
	}

	/**
	 * リストビューイベント設定
	 */
	private void setListViewEvent() {
		// The scroll listener does nothing. The touch handler pages one row at a time: DOWN
		// records the start and hides the GIF, MOVE lets the list follow the finger, and UP snaps
		// to the same, next or previous row.
		ListView list = (ListView) findViewById(R.id.list_animation);
		list.setOnScrollListener(new ListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});
		list.setOnTouchListener(new View.OnTouchListener() {

			// Per-gesture state of this listener. isDoneDown is cleared after each finished swipe,
			// so when the DOWN was swallowed during a page update the first MOVE takes its place
			// as the start point.
			float yAtDown = 0;
			boolean isDoneDown = false;

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					synchronized (mScrollLock) {
						// While the previous swipe's page is still loading, new gestures are
						// swallowed.
						if (mIsScrolling) {
							return true;
						}
					}

					yAtDown = event.getY();

					mAnimationGifView.setVisibility(View.GONE);
					mAnimationGifView.clearImageFile();
					setProgressVisibility(View.GONE);
					isDoneDown = true;
				}

				else if (event.getAction() == MotionEvent.ACTION_MOVE) {

					synchronized (mScrollLock) {
						if (mIsScrolling) {
							return true;
						}
					}
					
					// An upward drag on the last loaded row is consumed, so the list cannot be
					// dragged past its end.
					if (yAtDown > event.getY()) {
						if (mAnimationInfoList != null && (mPageIndex == mAnimationInfoList.size() - 1)) {
							return true;
						}
					}
					
					if (!isDoneDown) {
						
						yAtDown = event.getY();

						mAnimationGifView.setVisibility(View.GONE);
						mAnimationGifView.clearImageFile();
						isDoneDown = true;
					}
				}

				else if (event.getAction() == MotionEvent.ACTION_UP) {

					synchronized (mScrollLock) {
						if (mIsScrolling) {
							return true;
						}
						// Taken here and released at the end of updatePage, in the server branch
						// directly and in the local branch from its thread.
						mIsScrolling = true;
					}

					ListView list = (ListView) v;

					ListAdapter adapter = list.getAdapter();

					if (adapter != null) {
						// A zero-distance smooth scroll stops any fling still running, so the
						// setSelection below stays put.
						list.smoothScrollBy(0, 0);

						float yAtUp = event.getY();

						int rangePage = list.getHeight();

						int topPageIndex = mPageIndex;

						// The finger must travel more than a quarter of the list's height. For
						// example, a list 800 pixels high gives 200, so a drag from y=700 to y=450
						// (250) moves to the next row, while 700 to 600 stays on the same row.
						float margeY = rangePage / LIST_MOVE_DISTANCE_DIV;

						if (yAtDown > yAtUp && yAtDown - yAtUp > margeY) {
							topPageIndex += 1;
						} else if (yAtDown < yAtUp && yAtUp - yAtDown > margeY) {
							topPageIndex -= 1;
						}

						// Clamped to the adapter's range, so a swipe past either end reselects the
						// first or last row.
						if (topPageIndex >= adapter.getCount()) {
							topPageIndex = adapter.getCount() - 1;
						} else if (topPageIndex < 0) {
							topPageIndex = 0;
						}
						list.setSelection(topPageIndex);
						
						mPageIndex = topPageIndex;

						mDownloadProgressIsMax = false;
						AnimationInfo ai = (AnimationInfo) mAnimationInfoList.get(mPageIndex);
						mCurrentAnimationInfo = ai; 
						// Local rows show the wait indicator until updatePage's loader thread has
						// set the GIF.
						if (ai != null && ai instanceof LocalAnimationInfo) {
							progressWait(true);
						}
						
						refreshPage();
						
						isDoneDown = false;
						
					}
					return true;
				}

				// DOWN and MOVE events that are not swallowed return false and reach the ListView,
				// which scrolls with the finger until UP snaps it.
				return false;
			}
		});
	}

	/**
	 * プログレス表示状態設定
	 */
	final void setProgressVisibility(final int _visibility) {
		// The progress layout and the GIF view are shown one at a time: a visible progress hides
		// the GIF and the reverse.
		mHandler.post(new Runnable() {
			public void run() {
				if (mProgressLayout != null) {
					mProgressLayout.setVisibility(_visibility);
					mAnimationGifView
							.setVisibility((_visibility == View.VISIBLE) ? View.GONE
									: View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Used when login, terms or the profile screen leave no signed-in list. Nulling
	 * mAnimationInfoList also hides the details menu item, and it must run on the UI thread,
	 * because clearListView touches views directly.
	 */
	private void showNothingListView() {
		clearListView();
		RelativeLayout detailRow = (RelativeLayout) findViewById(R.id.layout_list_detail_row);
		if (detailRow != null) {
			detailRow.setVisibility(View.GONE);

			mAnimationGifView.setVisibility(View.GONE);
			mAnimationGifView.clearImageFile();
		}
		RelativeLayout nothingRow = (RelativeLayout) findViewById(R.id.layout_nothing_animationlist);
		if (nothingRow != null) {
			nothingRow.setVisibility(View.VISIBLE);
		}
		setCurrentAnimationInfo(null);
		mAnimationInfoList = null;
		progressWait(false);
	}

	/**
	 * Drops any queued page or list update before posting, so only one reload runs and it reads
	 * the mode set here.
	 */
	private void updateAnimationList(int queryMode) {
		mHandler.removeCallbacks(mUpdatePageRunnable);
		mHandler.removeCallbacks(updateAnimationListRunnable);
		mQueryMode = queryMode;
		mHandler.post(updateAnimationListRunnable);
	}

	/**
	 * ダウンロードプログレス
	 * 
	 * @param _progress
	 *            ダウンロード済みサイズ
	 * @param _max
	 *            ファイルサイズ
	 * @param _obj
	 *            対象のアニメーション情報
	 */
	final synchronized void updateDownloadProgress(final int _progress,
			int _max, final Object _obj) {
		if (_max <= 0) {
			_max = 100;
		}
		if (mProgressLayout != null) {
			final int maxProgress = _max;
			mHandler.post(new Runnable() {
				public void run() {
					AnimationInfo currentAnimationInfo = getCurrentAnimationInfo();
					AnimationInfo destAnimationInfo = (AnimationInfo) _obj;

					boolean isEqual = false;
					if (currentAnimationInfo != null
							&& destAnimationInfo != null) {
						if (currentAnimationInfo.data_id != null
								&& destAnimationInfo.data_id != null) {
							if (currentAnimationInfo.data_id
									.compareTo(destAnimationInfo.data_id) == 0) {
								isEqual = true;
							}
						}
					}

					if (isEqual) {
						if (!mDownloadProgressIsMax) {
							ProgressBar bar = (ProgressBar) mProgressLayout
									.findViewById(R.id.progress_download);
							TextView txt = (TextView) mProgressLayout
									.findViewById(R.id.text_progress_download_size);
							bar.setProgress(_progress);
							bar.setMax(maxProgress);
							txt.setText(String.format("%d / %d bytes",
									_progress, maxProgress));
							if (maxProgress <= _progress) {
								mDownloadProgressIsMax = true;
							}
						}
					}

					// Each matching call makes the bar and text visible again, even after the
					// count has stopped.
					if (isEqual) {
						ProgressBar bar = (ProgressBar) mProgressLayout
								.findViewById(R.id.progress_download);
						TextView txt = (TextView) mProgressLayout
								.findViewById(R.id.text_progress_download_size);

						bar.setVisibility(View.VISIBLE);
						txt.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * ローカルアニメーション一覧を更新
	 */
	final void updateLocalAnimationList() {
		// Starts nothing while another worker runs. The worker sorts the folder with
		// AnimationInfo's file-date comparator and checks for interruption after sorting and after
		// each file.
		if (mUpdateAnimationListThread == null) {
			mUpdateAnimationListThread = new Thread() {
				public void run() {
					progressWait(true);
					ArrayList animationList = null;
					// ローカルアニメーション一覧を取得
					File[] files = null;
					File dir = Constants.getAppSubDir(AnimationListActivity.this,
							Constants.GIF_ANIMATION_DIR);
					if (dir != null && dir.isDirectory()) {
						/* ローカルアニメーションのうち、480x480のものだけ取得 */
						files = dir.listFiles();
						Arrays.sort(files, AnimationInfo.getFileDateComparator());
						// On interruption the partial result is dropped and the worker clears its
						// field, so waitEndThread can return.
						if (isInterrupted()) {
							mAnimationInfoList = null;
							mUpdateAnimationListThread = null;
							return;
						}
						animationList = new ArrayList();
						for (int i = 0; i < files.length; i++) {
							if (files[i] != null && files[i].exists()
									&& files[i].isFile()) {
								try {
									// Only files whose GetGifInfo is exactly {0, 0, IMAGE_WIDTH,
									// IMAGE_HEIGHT} are listed. A file that throws is skipped.
									int[] gifInfo = GifLib
											.getInstance()
											.GetGifInfo(files[i].getAbsolutePath());
									// 480x480のみ対象
									if (gifInfo != null
											&& gifInfo.length == 4
											&& gifInfo[0] == 0
											&& gifInfo[1] == 0
											&& gifInfo[2] == Constants.IMAGE_WIDTH
											&& gifInfo[3] == Constants.IMAGE_HEIGHT) {
										LocalAnimationInfo animationInfo = new LocalAnimationInfo();
										animationInfo.file = files[i];
										animationList.add(animationInfo);
									}
								} catch (Exception e) {
								}
							}
							if (isInterrupted()) {
								mAnimationInfoList = null;
								mUpdateAnimationListThread = null;
								return;
							}
						}
						// The monitor is the activity, the same one the synchronized methods use,
						// so replacing the list never overlaps updatePage(AnimationInfo) or the
						// progress handlers.
						synchronized (AnimationListActivity.this) {
							if (animationList.size() > 0) {
								mAnimationInfoList = animationList;
							} else {
								// ないとき
								mAnimationInfoList = null;
								setCurrentAnimationInfo(null);
							}
							// Called even when nothing was found, so the adapter is detached and
							// the old rows disappear.
							concatListAdapter(AnimationListActivity.this,
									animationList);
						}

						refreshPage();
					}

					// When the GIF folder is missing the list is left as it was, and only the wait
					// indicator is hidden.
					progressWait(false);
					mUpdateAnimationListThread = null;
				}
			};
			mUpdateAnimationListThread.start();
		}
	}

	/**
	 * ページを更新
	 * 
	 * @param _page
	 *            ページインデックス
	 */
	private void updatePage(int _page) {
		try {
			AnimationInfo ai = null;
			LocalAnimationInfo localAi = null;
			
			if (mAnimationInfoList != null && mAnimationInfoList.size() > 0) {
				if (_page >= 0 && _page < mAnimationInfoList.size()) {
					ai = getAnimationInfo(_page);
					if (ai != null) {
						localAi = null;
						if (ai instanceof LocalAnimationInfo) {
							localAi = (LocalAnimationInfo) ai;
						}
						updatePage(ai);
						if (localAi == null
								&& _page == mAnimationInfoList.size() - 1) {
							onNextAnimationList();
						}
					}
				}
			} else {
				updatePage(ai);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Synchronized on the activity, so it never overlaps a worker replacing mAnimationInfoList. An
	 * item that is no longer in the loaded list is ignored, and then the swipe lock is not
	 * released here.
	 */
	private synchronized void updatePage(final AnimationInfo animInfo) {

		LocalAnimationInfo localAi = null;
		if (animInfo != null) {
			// 読み込み済み一覧に実在するかチェック
			boolean isExists = false;
			if (mAnimationInfoList != null)
				isExists = mAnimationInfoList.contains(animInfo);
			if (isExists) {

				if (animInfo instanceof LocalAnimationInfo) {
					localAi = (LocalAnimationInfo) animInfo;
				}
				if (localAi == null) {
					// Server rows: the thumbnail comes from the cache, or the gray placeholder
					// until the thumbnail callback redraws it. The cached GIF is shown if it is
					// present and non-empty, and otherwise a download starts with progress
					// tracking.
					setAnimationListRowLayout(animInfo);
					setCurrentAnimationInfo(animInfo);

					String create_time = animInfo.getCreateTime();
					if (mAnimationGifView != null) {

						String data_id = animInfo.data_id;
						String thumbnail_jpeg_url = animInfo.thumbnail_jpeg_url;

						boolean isDataIDValid = true;
						if (data_id == null) {
							isDataIDValid = false;
						}

						if (isDataIDValid) {
							boolean isUrlValid = true;
							String image_url = animInfo.image_url;
							if (image_url == null || image_url.length() <= 0) {
								isUrlValid = false;
							}

							if (isUrlValid) {

								HttpCallback callback = null;
								// Returns the cached thumbnail or null. When null, the download it
								// starts reports back through mDownloadThumbnailCallback.
								Bitmap thumbnailBitmap = SnowcapDownloadCache
										.getInstance()
										.downloadCacheThumbnailBitmap(
												data_id,
												thumbnail_jpeg_url,
												mDownloadThumbnailCallback);

								if (thumbnailBitmap == null) {
									thumbnailBitmap = mAnimationGifBackBitmap;
								}
								setImageGifThumbnailBitmap(thumbnailBitmap);

								File cacheImageFile = SnowcapDownloadCache
										.getInstance().getCacheImage(image_url);
								// Nothing is downloaded before an adapter holds rows, and the view
								// then keeps only the thumbnail.
								if (mIsListViewShowing) {
									if (cacheImageFile == null) {

										setProgressVisibility(View.VISIBLE);
										// The bar starts at 0 of the item's size as listed, before
										// the cache reports any bytes.
										updateDownloadProgress(0,
												(int) animInfo.size, animInfo);

										callback = new DownloadCacheCallback(
												animInfo);
										if (SnowcapDownloadCache.getInstance()
												.downloadCacheImage(image_url,
														data_id,
														create_time, "gif",
														callback)) {
											// When the cache accepts the request, the bar is set
											// again for the callback's obj, the same item the
											// later callbacks will carry.
											updateDownloadProgress(
															0,
															(int) animInfo.size,
															callback.obj);
										}
									} else {
										// A cache entry whose file is missing or empty is not
										// shown, but the progress is still hidden.
										if (cacheImageFile.exists()
												&& cacheImageFile.length() > 0) {
											setImageGifFile(animInfo);
										}
										setProgressVisibility(View.GONE);
									}
								}
							}
						}
					}
					// Releases the swipe lock taken on ACTION_UP, also for an item without a data
					// id or image URL.
					synchronized (mScrollLock) {
						mIsScrolling = false;
					}
				} else {

					setCurrentAnimationInfo(localAi);
					final LocalAnimationInfo localAiFinal = localAi;
					// A local GIF is set on a separate thread, which then polls isGifFileSet every
					// 100 ms, at most 10 times (about one second), before it hides the wait
					// indicator and releases the swipe lock.
					new Thread(new Runnable() {
						public void run() {

							if (localAiFinal != null && (localAiFinal.file != null && localAiFinal.file.exists()))
							{
								setImageGifFile(animInfo);
							}
							if (mAnimationGifView != null) {

								File file = localAiFinal.file;
								String url = "file://" + file.getAbsolutePath();

								int count = 0;
								while (!mAnimationGifView.isGifFileSet(file, url) && count < 10) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									count++;
								}
							}
							progressWait(false);
							synchronized (mScrollLock) {
								mIsScrolling = false;
							}
							
							setAnimationListRowLayout(animInfo);
						}
					}).start();

				}
			}
		} else {

			// No item: shows the empty notice and clears the current item, so share is hidden from
			// the menu.
			setAnimationListRowLayout(animInfo);
			setCurrentAnimationInfo(null);

		}
	}

	/**
	 * サーバーアニメーション一覧更新
	 * 
	 * @param queryMode
	 *            検索モード
	 * @param _before
	 *            日付指定
	 * @param _category_id
	 *            カテゴリID
	 */
	final void updateServerAnimationList(int queryMode, final String _before,
			final int _category_id) {
		if (!mQueryBottomEnd) {
			if (mUpdateAnimationListThread == null) {
				final boolean _myimage = (queryMode == QUERY_MODE_MYIMAGE);
				final String _session_key = (_myimage) ? SnowcapAPI
						.getSessionKey() : null;
				mUpdateAnimationListThread = new Thread() {

					public void run() {

						ArrayList animationList = new ArrayList();
						String jsonStr = mSnowcapAPI.getImageList(_session_key,
								_myimage, QUERY_IMAGE_COUNT, _before,
								_category_id);

						if (isInterrupted()) {
							mAnimationInfoList = null;
							mUpdateAnimationListThread = null;
							return;
						}

						if (jsonStr != null) {
							try {
								JSONObject json = new JSONObject(jsonStr);
								// A reply without error_code throws, and the catch below leaves
								// the page empty.
								int error_code = json.getInt("error_code");

								if (error_code == 0) {
									JSONArray jsonArray = json
											.getJSONObject("result")
											.getJSONArray("images");

									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonItem = (JSONObject) jsonArray
												.get(i);
										AnimationInfo animationInfo = new AnimationInfo(
												jsonItem);
										animationList.add(animationInfo);
										SnowcapDownloadCache.getInstance()
												.getCacheThumbnail(
														animationInfo.data_id,
														animationInfo.thumbnail_jpeg_url);

										// One item is added per pass, so this holds on every pass,
										// and mQueryBefore ends as the create_time of the page's
										// last item.
										if (i == animationList.size() - 1) {
											mQueryBefore = jsonItem
													.getString("create_time");
										}
	
										if (isInterrupted()) {
											mAnimationInfoList = null;
											mUpdateAnimationListThread = null;
											return;
										}
	
									}
								} else {
									if (error_code == SnowcapAPI.ERROR_SESSION
											|| error_code == SnowcapAPI.ERROR_SESSION_TIMEOUT) {
										// 読み込み失敗(ログインしていない場合に発生する)
										// 期限切れなのでログアウト、再度ログインが必要
										mHandler.post(new Runnable() {
											public void run() {
												MessageUtil.show(
														AnimationListActivity.this,
														R.string.reLoginError);
												SnowcapAPI.clearLoginInfo();
											}
										});
									}
								}
							} catch (Exception e) {
							}

							if (isInterrupted()) {
								mAnimationInfoList = null;
								mUpdateAnimationListThread = null;
								return;
							}

							synchronized (AnimationListActivity.this) {

								// A null _before means a first page, which replaces both the list
								// and the adapter. A later page is appended to mAnimationInfoList
								// and to the attached adapter.
								if (_before == null) {
									mAnimationInfoList = animationList;
									concatListAdapter(
											AnimationListActivity.this,
											animationList);
								} else {
									for (int i = 0; i < animationList.size(); i++) {
										mAnimationInfoList.add(animationList
												.get(i));
									}
									addListAdapter(AnimationListActivity.this,
											animationList);
								}
							}

							mDownloadProgressIsMax = false;
							refreshPage();

							// Also true for an error reply, which leaves the page empty. For
							// example, asking for 30 and getting 12, or getting 0 on error_code !=
							// 0, ends paging until the next reset.
							if (animationList.size() < QUERY_IMAGE_COUNT) {
								// ページ数が続かないのは、最終ページである
								mQueryBottomEnd = true;
							}
						} else {
							String errString = mSnowcapAPI
									.getErrorMessage(AnimationListActivity.this);
							// The HTTPGET_ABORT_EXCEPTION message is never shown as an alert; any
							// other non-null message is.
							if (errString != null
									&& errString.compareTo(Constants.HTTPGET_ABORT_EXCEPTION) != 0) {
								MessageUtil.show(
										AnimationListActivity.this,
										mHandler, errString);
							}
							// A failed next page keeps the pages already loaded, which the
							// adapter still shows; only a failed first page empties the list.
							if (_before == null) {
								mAnimationInfoList = null;
								setCurrentAnimationInfo(null);
								refreshPage();
							}
						}

						progressWait(false);
						mUpdateAnimationListThread = null;
					}
				};
				mUpdateAnimationListThread.start();

				// Shown by the caller right after the thread starts, and hidden by the worker when
				// it finishes.
				progressWait(true);
			}
		}
	}

	/**
	 * For the current server item only: once its GIF is cached under its data_id the thumbnail is
	 * removed, and until then the cached thumbnail, or the gray placeholder, is drawn.
	 */
	final void updateThumbnail() {

		if (mCurrentAnimationInfo != null) {
			if (!(mCurrentAnimationInfo instanceof LocalAnimationInfo)) {
				if (mCurrentAnimationInfo.data_id != null
						&& mCurrentAnimationInfo.data_id.length() > 0) {
					File file = SnowcapDownloadCache.getInstance()
							.getCacheImageByDataID(mCurrentAnimationInfo.data_id);
					if (file == null) {
						Bitmap bitmap = SnowcapDownloadCache.getInstance()
								.getCacheThumbnailBitmap(
										mCurrentAnimationInfo.data_id,
										mCurrentAnimationInfo.thumbnail_jpeg_url);
						if (bitmap == null) {
							bitmap = mAnimationGifBackBitmap;
						}
						mAnimationGifView.setThumbnailBitmap(bitmap);
					} else {
						mAnimationGifView.setThumbnailBitmap(null);
					}
				}
			}
		}
	}

	/**
	 * スレッドの終了待ち
	 */
	private void waitEndThread() {
		// Interrupts the worker and cancels its HTTP request, then polls every 5 ms until the
		// worker clears mUpdateAnimationListThread. It blocks the calling thread for that whole
		// time.
		interruptThread();
		mSnowcapAPI.cancelGetImageList();
		while (isThreadRunning()) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	protected void clearActivity() {
		SnowcapDownloadCache.getInstance().cancelDownloadCacheThread();
		SnowcapDownloadCache.getInstance().clearDownloadCacheThread();
		mAnimationGifView.stopAnimation();
	}

	protected void doQueryModeAllSelect(
			final ToggleButton publicAnimButton,
			final ToggleButton myAnimButton,
			final ToggleButton localAnimButton) {
		// The button states and preference are set on the UI thread, and the reload runs on a new
		// thread, because onLatest blocks in waitEndThread. Public mode shows the category row.
		setProgressVisibility(View.GONE);
		progressWait(true);
		myAnimButton.setChecked(false);
		myAnimButton.setTextColor(getResources().getColor(R.color.toggleButtonTextDeselected));
		localAnimButton.setChecked(false);
		localAnimButton.setTextColor(getResources().getColor(R.color.toggleButtonTextDeselected));
		publicAnimButton.setChecked(true);
		publicAnimButton.setTextColor(getResources().getColor(R.color.animButtonTextSelected));
		mQueryMode = QUERY_MODE_ALL;
		saveQueryModePreference();
		// カテゴリレイアウトを表示
		LinearLayout genreLayout = (LinearLayout) findViewById(R.id.spinner_genre);
		genreLayout.setVisibility(View.VISIBLE);
		
		new Thread(new Runnable() {
			public void run() {
				synchronized (mGenreAnimButtonLock) {
					onLatest();
				}
			}
		}).start();
	}

	/**
	 * Local mode hides the category row, since category ids apply only to server queries.
	 */
	protected void doQueryModeLocalSelect(
			final ToggleButton publicAnimButton,
			final ToggleButton myAnimButton,
			final ToggleButton localAnimButton) {
		setProgressVisibility(View.GONE);
		progressWait(true);
		publicAnimButton.setChecked(false);
		publicAnimButton.setTextColor(getResources().getColor(R.color.toggleButtonTextDeselected));
		myAnimButton.setChecked(false);
		myAnimButton.setTextColor(getResources().getColor(R.color.toggleButtonTextDeselected));
		localAnimButton.setChecked(true);
		localAnimButton.setTextColor(getResources().getColor(R.color.animButtonTextSelected));
		mQueryMode = QUERY_MODE_LOCAL;
		saveQueryModePreference();
		// カテゴリレイアウトを非表示にする
		LinearLayout genreLayout = (LinearLayout) findViewById(R.id.spinner_genre);
		genreLayout.setVisibility(View.GONE);
		
		new Thread(new Runnable() {
			public void run() {
				synchronized (mGenreAnimButtonLock) {
					onLocalAnimation();
				}
			}
		}).start();
	}

	/**
	 * My-images mode keeps the category row visible. Without a session, onMyAnimation opens the
	 * login screen.
	 */
	protected void doQueryModeMyImageSelect(
			final ToggleButton publicAnimButton,
			final ToggleButton myAnimButton,
			final ToggleButton localAnimButton) {
		setProgressVisibility(View.GONE);
		progressWait(true);
		publicAnimButton.setChecked(false);
		publicAnimButton.setTextColor(getResources().getColor(R.color.toggleButtonTextDeselected));
		localAnimButton.setChecked(false);
		localAnimButton.setTextColor(getResources().getColor(R.color.toggleButtonTextDeselected));
		myAnimButton.setChecked(true);
		myAnimButton.setTextColor(getResources().getColor(R.color.animButtonTextSelected));
		mQueryMode = QUERY_MODE_MYIMAGE;
		saveQueryModePreference();
		// カテゴリレイアウトを表示
		LinearLayout genreLayout = (LinearLayout) findViewById(R.id.spinner_genre);
		genreLayout.setVisibility(View.VISIBLE);
		
		new Thread(new Runnable() {
			public void run() {
				synchronized (mGenreAnimButtonLock) {
					onMyAnimation();
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login result: success runs the pending callback, and anything else shows the empty
		// list.
		if (requestCode == Constants.REQUESTCODE_LOGIN) {
			mIsResumeTarget = false;
			if (resultCode == RESULT_OK && data != null) {
				// 復帰
				if (mLoginCallback != null) {
					mHandler.post(mLoginCallback);
				}
			} else {
				/* 結果が受け取れなかった場合は、空の一覧を表示する */
				showNothingListView();
			}
		} else if (requestCode == Constants.REQUESTCODE_PIM) {
			// The privacy terms run the pending callback only when the result carries agree=true;
			// otherwise the empty list is shown.
			mIsResumeTarget = false;
			boolean agree = data != null && data.getBooleanExtra("agree",
					false);
			if (agree) {
				if (mLoginCallback != null) {
					mHandler.post(mLoginCallback);
				}
			} else {
				showNothingListView();
			}
		} else if (requestCode == Constants.REQUESTCODE_ANIMINFO) {
			// The details screen carries the mode and the item last shown. If that item is in the
			// loaded list, its index becomes mPageIndex and the list is kept on resume.
			if (resultCode == RESULT_OK && data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// A missing key reads as 0, which is QUERY_MODE_ALL.
					mQueryMode = bundle.getInt("queryMode");
					if (mAnimationInfoList != null
							&& mAnimationInfoList.size() > 0) {
						AnimationInfo currentAnimationInfo = (AnimationInfo) bundle
								.getSerializable("animationInfo");
						for (int i = 0; i < mAnimationInfoList.size(); i++) {
							AnimationInfo animationInfo = (AnimationInfo) mAnimationInfoList
									.get(i);

							// Local rows are compared with LocalAnimationInfo.isEqual, and any
							// other pair with AnimationInfo.isEqual. If nothing matches,
							// mIsResumeTarget stays as it was and the list is fetched again on
							// resume.
							if (currentAnimationInfo instanceof LocalAnimationInfo
									&& animationInfo instanceof LocalAnimationInfo) {
								if (((LocalAnimationInfo) animationInfo)
										.isEqual((LocalAnimationInfo) currentAnimationInfo)) {
									mPageIndex = i;
									setCurrentAnimationInfo((LocalAnimationInfo) currentAnimationInfo);
									mIsResumeTarget = true;
									break;
								}
							} else if (animationInfo
									.isEqual(currentAnimationInfo)) {
								mPageIndex = i;
								setCurrentAnimationInfo(currentAnimationInfo);
								mIsResumeTarget = true;
								break;
							}
						}
					}
				}
			}
		} else if (requestCode == Constants.REQUESTCODE_SHARE
				|| requestCode == Constants.REQUESTCODE_SENDGIF) {
			// Returning from share or send keeps the list as it was.
			mIsResumeTarget = true;
		} else if (requestCode == Constants.REQUESTCODE_PROFILE) {
			// The profile screen can sign the user out. With no login info left, the list is
			// emptied.
			mIsResumeTarget = false;
			if (SnowcapAPI.getLoginInfo() == null) {
				showNothingListView();
			}
		} else {
			mIsResumeTarget = false;
		}
	}

	/**
	 * カメラ撮影
	 * 
	 * @param view
	 */
	public void onCamera(View view) {
		// Takes a View to match the signature Android uses for click handlers named in a layout.
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// restorePreferences must run before setAnimButtonEvent, which selects and loads the
		// stored mode. The views and placeholder bitmap are also prepared before that first load.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_animation_list);

		restorePreferences();

		// リストビューの横幅調整
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		mListViewWidth = Math.min(disp.getWidth(), disp.getHeight());

		/* リスト余白考慮 */
		mListViewWidth -= (int) (MARGIN_LISTVIEW_DP * metrics.density);

		// プログレスの調整
		mProgressLayout = (LinearLayout) findViewById(R.id.layout_progress);
		ViewGroup.LayoutParams layoutParams = mProgressLayout.getLayoutParams();
		layoutParams.width = mListViewWidth;
		layoutParams.height = mListViewWidth;
		mProgressLayout.setLayoutParams(layoutParams);

		mAnimationGifView = (AnimationGifView) findViewById(R.id.view_animation_gif);
		ViewGroup.LayoutParams layoutGifParams = mAnimationGifView.getLayoutParams();
		layoutGifParams.width = mListViewWidth;
		layoutGifParams.height = mListViewWidth;
		mAnimationGifView.setLayoutParams(layoutGifParams);

		initAnimationGIFBackBitmap();

		setAnimButtonEvent();
		setListViewEvent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.animation_list, menu);
		return true;
	}

	public void onNextAnimationList() {

		// While a list worker runs, the next page is left to it: restarting it would drop the
		// pages it appends to, for example when the last row's GIF arrives during the load. So
		// no worker is waited for here, and no earlier request is cancelled: its URL can be the
		// one a retried page asks for again.
		if (!mQueryBottomEnd && !isThreadRunning()) {
			// 既存データを破棄せずに継ぎ足す
			if (mQueryMode != AnimationListActivity.QUERY_MODE_LOCAL) {
				// Local mode loads everything in one scan, so it never pages.
				updateServerAnimationList(mQueryMode,
						mQueryBefore,
						((mGenreInfo != null) ? mGenreInfo.category_id : 0));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true; 
		switch (item.getItemId()) {
		case R.id.action_reload:
			onReLoad();
			break;
		case R.id.action_myanim: {
			Intent intent = new Intent(AnimationListActivity.this,
					ProfileActivity.class);
			startActivityForResult(intent,
					Constants.REQUESTCODE_PROFILE);
		}
			break;
		case R.id.action_animation_to_gif: {
			onSendGif();
		}
			break;
		case R.id.action_detail: {
			AnimationInfo animationInfo = getCurrentAnimationInfo();
			AnimationInfoActivity
			.launchActivity(
					AnimationListActivity.this,
					animationInfo,
					mQueryMode,
					Constants.REQUESTCODE_ANIMINFO);
		}
			break;
		case R.id.action_share: {
			AnimationInfo animationInfo = getCurrentAnimationInfo();
			if (animationInfo != null) {
				ShareActivity.launchActivity(
						AnimationListActivity.this,
						animationInfo,
						Constants.REQUESTCODE_SHARE);
			}
		}
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
			break;
		}
		return isHandled;
	} 

	@Override
	public void onPause() {
		if (mAnimationGifView != null) {
			mAnimationGifView.setVisibility(View.GONE);
			mAnimationGifView.clearImageFile();
		}
		setProgressVisibility(View.GONE);
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			if (menuItem.getItemId() == R.id.action_animation_to_gif) {
				if (mQueryMode == QUERY_MODE_ALL || mQueryMode == QUERY_MODE_MYIMAGE) {
					/*(公開アニメ、公開中アニメでは、GIF化は出来ない。) */
					menuItem.setEnabled(false);
					menuItem.setVisible(false);
				} else {
					menuItem.setEnabled(true);
					menuItem.setVisible(true);
				}
			} else if (menuItem.getItemId() == R.id.action_detail) {
				if (mAnimationInfoList == null) {
					menuItem.setEnabled(false);
					menuItem.setVisible(false);
				} else if (mAnimationInfoList.size() == 0) {
					menuItem.setEnabled(false);
					menuItem.setVisible(false);
				} else {
					menuItem.setEnabled(true);
					menuItem.setVisible(true);
				}
			} else if (menuItem.getItemId() == R.id.action_share) {
				AnimationInfo animationInfo = getCurrentAnimationInfo();
				if (animationInfo == null) {
					menuItem.setEnabled(false);
					menuItem.setVisible(false);
				} else {
					menuItem.setEnabled(true);
					menuItem.setVisible(true);
				}
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mLoginCallback == null) {
			// ログインからの復帰時以外は一覧を更新
			onReLoad();
		} else {
			mLoginCallback = null;
		}
		
		/* カテゴリのレイアウトを作成 */
		initCategoryControl();
	}
	
	/**
	 * A tap on the category already selected does nothing. Otherwise only the tapped button is
	 * checked, and a thread holding mGenreAnimButtonLock stores the new genre, saves it and
	 * reloads, because onReLoad blocks in waitEndThread.
	 */
	public void onSelectCategory(final CompoundButton button) {
		final GenreInfo newGenre = (GenreInfo) button.getTag(); 
		//カテゴリが決定された後、
		if (mGenreInfo == null || (!mGenreInfo.equals(newGenre))) {
			setProgressVisibility(View.GONE);
			progressWait(true);

			LinearLayout layoutGenre = (LinearLayout) findViewById(R.id.spinner_genre);
			if (layoutGenre != null) 
			{
				int genreChildCount = layoutGenre.getChildCount();
				for (int g = 0; g < genreChildCount; g++) {
					View v = layoutGenre.getChildAt(g);
					if (v instanceof LinearLayout) {
						LinearLayout lineLayout = (LinearLayout) v;
						for (int l = 0; l < lineLayout.getChildCount(); l++) {
							
							View item = lineLayout.getChildAt(l);
							
							if (item instanceof CompoundButton) {
								CompoundButton genreButton = (CompoundButton) item;
								
								//選択したカテゴリーボタンのみチェック状態にしてテキストカラーを変える
								if (genreButton.equals(button)) {
									genreButton.setChecked(true);
									genreButton.setTextColor(getResources().getColor(R.color.toggleButtonTextSelected));
									new Thread(new Runnable() {
										public void run() {
											
											synchronized (mGenreAnimButtonLock) {
												mGenreInfo = newGenre;
												saveGenrePreference();
												onReLoad();
											}
										}
									}).start();
								} else {
									genreButton.setChecked(false);
									genreButton.setTextColor(getResources().getColor(R.color.toggleButtonTextDeselected));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * アニメーション一覧キャッシュ用コールバック
	 * 
	 */
	class DownloadCacheCallback extends HttpCallback {

		/**
		 * コンストラクタ
		 * 
		 * @param _obj コールバック通知用データ(同期のための変数)
		 */
		public DownloadCacheCallback(Object _obj) {
			// The item passed here comes back as obj in finish and progress, so they can be
			// matched with the current row.
			super(_obj);
		}

		/**
		 * 終了通知
		 * 
		 * @param result 結果(任意)
		 * @param obj コールバック通知用データ(同期のための変数)
		 */
		public void finish(String result, Object obj) {
			// After the progress for this item is closed, the row shown now is checked. If it is a
			// server item whose GIF is still not cached, for example because the user swiped on
			// while this download ran, a new download is started for it.
			finishDownloadProgress(obj);
			// ダウンロード完了時にGIFダウンロードのリトライを行う
			AnimationInfo currentAnimationInfo = getCurrentAnimationInfo();
			if (currentAnimationInfo != null
					&& !(currentAnimationInfo instanceof LocalAnimationInfo)) {
				String image_url = currentAnimationInfo.image_url;
				String data_id = currentAnimationInfo.data_id;
				String create_time = currentAnimationInfo.create_time;

				if (image_url != null) {
					File imageFile = SnowcapDownloadCache.getInstance().getCacheImage(image_url);
					if (imageFile == null) {
						DownloadCacheCallback callback = new DownloadCacheCallback(currentAnimationInfo);
						SnowcapDownloadCache.getInstance().downloadCacheImage(
																		image_url,
																		data_id,
																		create_time,
																		"gif",
																		callback);
					}
				}
			}
		}

		/**
		 * 進捗通知
		 * 
		 * @param progress 進捗
		 * @param max 進捗サイズMax
		 * @param obj コールバック通知用データ(同期のための変数)
		 */
		public void progress(int progress, int max, Object obj) {
			// Passes byte counts on to updateDownloadProgress, which ignores items other than the
			// current one.
			updateDownloadProgress(progress, max, obj);
		}
	}
}
