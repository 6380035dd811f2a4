/*
 * Publishes a local animation image to the Snowcap server, or re-shares an item already on the
 * server, and then sends its link to Facebook, Twitter and email according to saved per-service
 * switches. onCreate takes either a file path or an AnimationInfo from the intent and fills in the
 * thumbnail, description, title and genre list. onComplete either uploads the local file on a
 * worker thread, which needs a session key and otherwise sends the user to login, or goes straight
 * to doCompletedUpload for server items. Worker threads reach the UI only through mHandler. One
 * progress dialog and the mShareCanceled flag are shared by the upload and sharing phases. The
 * activity finishes with a result when sharing ends, or later from onActivityResult when the
 * mailer returns.
 */
package com.symerel.snowcap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.symerel.snowcap.data.AnimationInfo;
import com.symerel.snowcap.data.GenreInfo;
import com.symerel.snowcap.data.LocalAnimationInfo;
import com.symerel.snowcap.share.EmailUtil;
import com.symerel.snowcap.share.FacebookUtil;
import com.symerel.snowcap.share.FacebookUtilCallback;
import com.symerel.snowcap.share.TwitterUtil;
import com.symerel.snowcap.snowcapserver.HttpCallback;
import com.symerel.snowcap.snowcapserver.SnowcapAPI;
import com.symerel.snowcap.snowcapserver.SnowcapDownloadCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends BaseActivity {
  protected static final String TAG = "ShareActivity";

  /**
   * Image to upload. onCreate sets it only when the file exists, so null here means there is no
   * usable local file.
   */
  private File mFile = null;
  /**
   * Null or a LocalAnimationInfo means a local image that still has to be uploaded; any other
   * instance is an item already on the server, shared by its data_id.
   */
  private AnimationInfo mAnimationInfo = null;


  /**
   * Non-null while sharing runs; doCompletedUpload ignores calls during that time, so a second
   * request cannot start a second share.
   */
  Thread mCompletedUploadThread = null;
  /**
   * Step counter shown in the sharing progress dialog; reset to 0 when each share starts.
   */
  int doCompletedUploadProgress = 0;

  /**
   * Non-null while an upload runs; onComplete returns early meanwhile, and the cancel listener
   * uses it to decide whether to abort the HTTP transfer.
   */
  Thread mUploadThread = null;


  /**
   * Passed to uploadImage; it feeds transfer progress into the dialog and closes the dialog when
   * the request finishes, both through mHandler so the dialog is touched only on the UI thread.
   */
  HttpCallback mUploadHttpCallback = new HttpCallback() {

    @Override
    public void finish(String response, Object object) {
      postProgressStop();
    }

    @Override
    public void progress(int count, int all, Object object) {
      postProgressUpdate(count, all, getString(R.string.progress_uploading));
    }

  };

  /**
   * Posted when the login screen returns RESULT_OK but there is no data or no session key.
   */
  private Runnable mLoginErrorCallback = new Runnable() {
    @Override
    public void run() {
      MessageUtil.show(ShareActivity.this, R.string.error_login);
    }
  };

  /**
   * Starts sharing for a known item; the result goes back to the parent under requestCode.
   */
  public static void launchActivity(Activity parent, AnimationInfo info, int requestCode) {
    Intent intent = new Intent(parent, ShareActivity.class);
    intent.putExtra("animationInfo", info);
    parent.startActivityForResult(intent, requestCode);
  }

  /**
   * Starts sharing for a local file given by path; onCreate then leaves the title field empty.
   */
  public static void launchActivity(Activity parent, String path, int requestCode) {
    Intent intent = new Intent(parent, ShareActivity.class);
    intent.putExtra("path", path);
    parent.startActivityForResult(intent, requestCode);
  }

  /**
   * Created with the activity, so everything posted here runs on the UI thread.
   */
  Handler mHandler = new Handler();

  /**
   * Used for server items: error code 0 and a null response go into the result intent.
   */
  private void doCompletedUpload(AnimationInfo animationInfo, String anime_title, File file) {
    doCompletedUpload(animationInfo, 0, null, anime_title, file);
  }

  /**
   * Builds one message with a line for each service that failed, Facebook first; nothing is shown
   * when neither failed.
   */
  final void postShareErrorMessage(boolean facebookError, boolean twitterError) {
    if (facebookError || twitterError) {
      String message = "";
      if (facebookError) message = getString(R.string.error_sharing_facebook) + "\n";

      if (twitterError) {
        message = message + getString(R.string.error_sharing_twitter);
      }
      MessageUtil.show(ShareActivity.this, mHandler, message);
    }
  }

  /**
   * A switch is enabled (STATE_OFF) only with an access token, and checked only when both the saved
   * flag and the token are present.
   */
  final void updateControl() {
    SnowcapSwitchButton facebookButton = (SnowcapSwitchButton)findViewById(R.id.facebook_on_off);
    SnowcapSwitchButton emailButton = (SnowcapSwitchButton)findViewById(R.id.email_on_off);
    // Email needs no account, so its switch is always enabled.
    emailButton.setState(SnowcapSwitchButton.STATE_OFF);
    facebookButton.setState(FacebookUtil.getAccessToken()!=null 
        ? SnowcapSwitchButton.STATE_OFF : SnowcapSwitchButton.STATE_CONFIG);
    facebookButton.setChecked(FacebookUtil.loadShareFlg(this) && FacebookUtil.getAccessToken()!=null);
    emailButton.setChecked(EmailUtil.loadShareFlg(this));

    // The Twitter access token is read off the UI thread.
    new Thread() {
      @Override
      public void run() {
        final String accessToken = TwitterUtil.getAccessToken(getApplicationContext());
        // Views may only be changed on the UI thread, so the token result is posted back through
        // mHandler.
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            SnowcapSwitchButton twitterButton = (SnowcapSwitchButton)findViewById(R.id.twitter_on_off);
            twitterButton.setState(accessToken!=null 
                ? SnowcapSwitchButton.STATE_OFF : SnowcapSwitchButton.STATE_CONFIG);
            twitterButton.setChecked(TwitterUtil.loadShareFlg(ShareActivity.this) && accessToken!=null);
          };
        });
      }
    }.start();
  }

  /**
   * Lets worker threads and login callbacks refresh the switches.
   */
  final void postUpdateControl() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        updateControl();
      }
    });
  }

  /**
   * Shares the posted item's mobile URL once per run. It counts the enabled services, shows the
   * dialog, then on a worker thread posts to each service unless cancelled. Finally it closes the
   * dialog, refreshes the switches and, if nothing failed, returns the result.
   */
  private void doCompletedUpload(final AnimationInfo animationInfo, final int errorCode, final String response,
      final String _anime_title, final File _file) {

    if (mCompletedUploadThread == null) {


      // Facebook counts only with a token. Twitter counts on its flag alone, because its token is
      // read later, off the UI thread. Example: Facebook token and flag set, Twitter flag set,
      // email off gives all = 2.
      final boolean facebookFlg = FacebookUtil.getAccessToken() != null && FacebookUtil.loadShareFlg(this);
      final boolean twitterFlg = TwitterUtil.loadShareFlg(this);
      final boolean emailFlg = EmailUtil.loadShareFlg(this);
      final int all = (facebookFlg ? 1 : 0) +
                      (twitterFlg  ? 1 : 0) +
                      (emailFlg    ? 1 : 0);
      final String progressMessage = getString(R.string.progress_completing);

      // The dialog appears at 0 before the thread starts.
      doCompletedUploadProgress = 0;
      postProgressUpdate(doCompletedUploadProgress, all, progressMessage);


      mCompletedUploadThread = new Thread() {
        @Override
        public void run() {

          // Clears any cancellation left from an earlier dialog.
          mShareCanceled = false;

          boolean isFacebookError = false;
          boolean isTwitterError = false;
          boolean twitter = TwitterUtil.getAccessToken(ShareActivity.this) != null && twitterFlg;


          Intent result = new Intent();
          // With no info, nothing is shared and the result carries no extras.
          if (animationInfo != null) {
            String data_id = animationInfo.data_id;
            // The title becomes the first line of the shared text, or is empty when there is no
            // title.
            String msg = _anime_title != null ? _anime_title + "\n" : "";

            String url = SnowcapAPI.getMobileUrl(data_id);
            String imageUrl = SnowcapAPI.getThumbnailMovieIconJpegUrl(data_id);

            // Post-increment shows the old value. From 0, the dialog shows 0 and the counter
            // becomes 1.
            postProgressUpdate(doCompletedUploadProgress++, all, progressMessage);

            if (facebookFlg && !mShareCanceled) {
              String feedMsg = msg;
              if (feedMsg == null) feedMsg = "";
              // A blank or whitespace-only title is replaced by a message formatted with the app
              // name.
              if (feedMsg.length() == 0 || feedMsg.trim().length() == 0) feedMsg = String.format(getString(R.string.msg_from_cfm),
                  getString(R.string.app_name));
              // postFeed returning false counts as a failure; the Facebook session is then logged
              // out, and any IOException from that is ignored.
              isFacebookError = !FacebookUtil.postFeed(feedMsg, imageUrl, url);
              if (isFacebookError) {
                try {
                  FacebookUtil.logout(ShareActivity.this);
                } catch (IOException e) {}
              }
            }
            if (twitter && !mShareCanceled) {
              String message = (msg != null ? msg : "");

              // Tweet text is the URL, a space, then the title text.
              isTwitterError = !TwitterUtil.updateStatus(url + " " + message);
              if (isTwitterError) TwitterUtil.logout(ShareActivity.this);
              postProgressUpdate(doCompletedUploadProgress++, all, progressMessage);
            }
            if (emailFlg && !mShareCanceled) {
              postProgressUpdate(doCompletedUploadProgress++, all, progressMessage);
              // The mailer's request code sends the mail result to onActivityResult, which sets
              // the result and finishes. That is why this thread does not finish when email is on.
              EmailUtil.sendEmail(ShareActivity.this, msg, url, null, Constants.REQUESTCODE_MAILER);
            }

            result.putExtra("api", "uploadImage");
            result.putExtra("error_code", errorCode);
            result.putExtra("response", response);
          }

          // Cleared before the results are posted, so a later completion can start.
          mCompletedUploadThread = null;


          postProgressStop();

          postUpdateControl();

          // On a failure the activity stays open showing the message. With email on, finishing is
          // left to onActivityResult. A cancelled run also stays open.
          if (isFacebookError || isTwitterError) {
            postShareErrorMessage(isFacebookError, isTwitterError);
          } else if (!emailFlg && !mShareCanceled) {
            setResult(RESULT_OK, result);
            finish();
          }
        }
      };
      mCompletedUploadThread.start();

    }
  }

  /**
   * Parses an upload response into an AnimationInfo. If the JSON fails to parse, the info keeps
   * its defaults and the title is null, but the API error code is still passed on.
   */
  final void doCompletedUpload(final String response, final File file) {
    int respCode = SnowcapAPI.getApiErrorCode(response);
    AnimationInfo animationInfo = new AnimationInfo();
    try {
      JSONObject json = new JSONObject(SnowcapAPI.getResult(response));
      animationInfo.parseJSON(json);
    } catch (JSONException e) {}

    doCompletedUpload(animationInfo, respCode, response, animationInfo.title, file);
  }

  @Override
  protected void clearActivity() {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Every result goes to FacebookUtil first, so its login flow can complete whatever the request
    // code.
    FacebookUtil.authorizeCallback(requestCode, resultCode, data);


    switch (requestCode) {
    // A successful login with a session key calls onComplete again, so publishing resumes without
    // another tap.
    case Constants.REQUESTCODE_LOGIN:
      if (resultCode == RESULT_OK) {
        if (data != null && SnowcapAPI.getSessionKey() != null) {
          onComplete(null);
        } else if (mLoginErrorCallback != null) {
          mHandler.post(mLoginErrorCallback);
        }
      }
      break;
    case Constants.REQUESTCODE_PIM:
      // Back or cancel on the agreement screen returns no data.
      if (data != null && data.getBooleanExtra("agree", false)) {
        onComplete(null);
      }
      break;
    // After Twitter authorization, the token is checked on a worker thread. If it is present,
    // sharing is switched on; the switches are refreshed on the UI thread in either case.
    case Constants.REQUESTCODE_TWITTER:
      new Thread(){
        @Override
        public void run() {
          if (TwitterUtil.getAccessToken(ShareActivity.this) != null) {
            TwitterUtil.saveShareFlg(ShareActivity.this, true);
          }
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              updateControl();
            }
          });
        }
      }.start();
      break;
    // The mailer's return ends the email path: its data becomes this activity's result.
    case Constants.REQUESTCODE_MAILER:
      setResult(RESULT_OK, data);
      finish();
    default:
      break;
    }
  }

  public void onAzure(View view) {

  }

  /**
   * Returns to the parent with REQUESTCODE_SHARE under the activity key, so it can tell which
   * screen was left.
   */
  public void onBackToImages(View view) {
    Intent result = new Intent();
    result.putExtra(Constants.REQUESTCODE_ACTIVITY_KEY, Constants.REQUESTCODE_SHARE);
    setResult(RESULT_OK, result);
    finish();
  }

  /**
   * Local images (null or LocalAnimationInfo) are uploaded first; server items go straight to
   * sharing.
   */
  public void onComplete(View view) {
    if (mAnimationInfo == null || mAnimationInfo instanceof LocalAnimationInfo) {
      // Open to public
      if (mUploadThread != null) return;
      // Nothing to upload: no file was accepted in onCreate, or it has since disappeared.
      if (mFile == null || !mFile.exists()) return;

      final String anime_title = ((EditText)findViewById(R.id.share_animation_title)).getText().toString();
      final String sessionKey = SnowcapAPI.getSessionKey();
      final File file = mFile;
      // ArrayAdapter item ids equal positions, so this is the index into the genre list from
      // setGenre; the first genre gives 0.
      final int categoryId = (int) ((Spinner)findViewById(R.id.share_genre)).getSelectedItemId();

      if (sessionKey != null) {
        mUploadThread = new Thread() {
          @Override
          public void run() {

            final SnowcapAPI snowcapAPI = new SnowcapAPI();

            // Resets any cancel left from an earlier dialog, so this transfer is not aborted at
            // once.
            mUploadHttpCallback.clearCancel();
            // A null result means no response; getErrorMessage is then checked for a reason.
            final String result = snowcapAPI.uploadImage(ShareActivity.this, sessionKey, file, null, anime_title, categoryId, mUploadHttpCallback);
            final String errorMessage = snowcapAPI.getErrorMessage(ShareActivity.this);
            if (result != null) {
              int respCode = SnowcapAPI.getApiErrorCode(result);
              switch (respCode) {
              // Success parses the response and moves on to sharing on this same worker thread.
              case SnowcapAPI.ERROR_SUCCEEDED:
                doCompletedUpload(result, file);
                break;
              case SnowcapAPI.ERROR_SESSION:
              case SnowcapAPI.ERROR_SESSION_TIMEOUT:
                // The session is no longer valid.
                mHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    MessageUtil.show(ShareActivity.this, R.string.error_login_expired);
                    SnowcapAPI.clearLoginInfo();
                  }
                });
                break;
              // Any other code is shown as a formatted message containing the number.
              default:
                postProgressStop();
                String msg = String.format(getString(R.string.error_upload_with_error_code), respCode);
                MessageUtil.show(ShareActivity.this, mHandler, msg);
              }
            } else if (errorMessage != null) {
              postProgressStop();
              MessageUtil.show(ShareActivity.this, mHandler, errorMessage);
            } else {
              postProgressStop();
            }
            // Cleared at the end, whatever the outcome, so another tap can start a new upload.
            mUploadThread = null;
          }
        };
        mUploadThread.start();
      } else {
        // With no session, the user is sent to login. Its result calls onComplete again once a
        // session key exists.
        LoginActivity.launchActivity(this, Constants.REQUESTCODE_LOGIN);
      }
    } else {
      // A server item without data_id has no URL to share, so nothing happens.
      if (mAnimationInfo.data_id != null) {
        final EditText nameEditText = ((EditText)findViewById(R.id.share_animation_title));
        String name = null;
        if (nameEditText != null && nameEditText.getText() != null) {
          name = nameEditText.getText().toString();
        }

        File file = SnowcapDownloadCache.getInstance().getCacheImage(mAnimationInfo.image_url);
        doCompletedUpload(mAnimationInfo, name, file);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Keyboard stays hidden when the screen opens, even though the title field is editable.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.share_activity);

    Intent intent = getIntent();

    String path = intent.getStringExtra("path");
    File file = null;
    boolean setTitle = true;

    // A path extra marks a local file, and the title field is left empty.
    if (path != null) {
      setTitle = false;
      file = new File(path);
    }

    String anime_title = null;
    final TextView share_description_textView = (TextView)findViewById(R.id.share_description_text);
    mAnimationInfo = (AnimationInfo)intent.getSerializableExtra("animationInfo");
    if (mAnimationInfo != null) {
      // A local info carries its own file; a server item uses the cached download of its
      // image_url.
      if (mAnimationInfo instanceof LocalAnimationInfo) {
        file = ((LocalAnimationInfo)mAnimationInfo).file;
        setTitle = false;
      } else {
        file = SnowcapDownloadCache.getInstance().getCacheImage(mAnimationInfo.image_url);
      }
      anime_title = mAnimationInfo.title;

    }

    // mFile and the genre list are set only for an existing file, which is what lets onComplete
    // upload.
    if (file != null && file.exists()) {
      mFile = file;
      setGenre();
    }


    //-- thumbnail
    File thumbnail = null;
    // The thumbnail is the cached thumbnail for data_id when there is one, otherwise the image
    // file itself.
    if (mAnimationInfo != null && mAnimationInfo.data_id != null) {
      thumbnail = SnowcapDownloadCache.getInstance().getCacheThumbnail(mAnimationInfo.data_id);
    }
    if (thumbnail == null) thumbnail = file;
    if (thumbnail != null && thumbnail.exists()) {
      ImageView thumbnail_imageView = (ImageView)findViewById(R.id.share_animation_thumbnail);
      if (thumbnail_imageView != null) {
        // Decoded through Misc with RGB_565 and factor 1. A null bitmap leaves the view unchanged.
        Bitmap bitmap = Misc.getBitmapAvoidOOM(thumbnail.getAbsolutePath(), Bitmap.Config.RGB_565, 1);
        if (bitmap != null) {
          thumbnail_imageView.setImageBitmap(bitmap);
        }
      }
    }
    if (share_description_textView != null) {
      String description_text = "";
      // Someone else's item gets two lines naming its user. An own local image gets many lines of
      // own-image text. Otherwise the text stays empty.
      if (mAnimationInfo != null && !(mAnimationInfo instanceof LocalAnimationInfo)) {
        share_description_textView.setLines(2);
        String share_user_name = null;
        if (mAnimationInfo.user_name != null) {
          share_user_name = mAnimationInfo.user_name;
          // A name longer than the maximum is cut to maximum minus one characters, and the
          // ellipsis string is appended.
          if (share_user_name.length() > Constants.SHARE_USERNAME_MAX_LENGTH) {
            share_user_name = share_user_name.substring(0, Constants.SHARE_USERNAME_MAX_LENGTH - 1)
                + getString(R.string.ellipsis);
          }
        } else {
          share_user_name = getString(R.string.unknown_user);
        }
        description_text = String.format(getString(R.string.share_by_the_others), share_user_name);
      } else if (file != null && file.exists()) {
        share_description_textView.setLines(100);
        description_text = getString(R.string.share_your_image);
      }

      share_description_textView.setText(description_text);
    }

    // Anime title
    if (setTitle) {
      EditText share_title = (EditText)findViewById(R.id.share_animation_title);
      if (share_title != null && anime_title != null && anime_title.length() > 0) {
        share_title.setText(anime_title);
      }
    }
  }

  /**
   * Spinner order follows getGenreInfoList order, so the selected position in onComplete indexes
   * this list; the first entry is selected by default.
   */
  private void setGenre() {
    ArrayList<String> genreList = new ArrayList<String>();
    ArrayList<GenreInfo> genreInfoList = SnowcapAPI.getGenreInfoList(ShareActivity.this);
    for (int i=0; i<genreInfoList.size(); ++i) {
      genreList.add(genreInfoList.get(i).name);
    }

    ArrayAdapter<String> genreAdapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, genreList);
    Spinner s = (Spinner) findViewById(R.id.share_genre);
    s.setAdapter(genreAdapter);
    s.setSelection(0);
  }

  /**
   * Email needs no login, so the switch only saves the flag.
   */
  public void onEmail(View view) {
    final boolean newValue = ((ToggleButton)view).isChecked();
    EmailUtil.saveShareFlg(this, newValue);
  }

  /**
   * Turning Facebook on without a token starts login, and the flag is saved only when login
   * completes. Each callback refreshes the switches, and because updateControl checks the token, a
   * cancelled or failed login shows the switch unchecked again. Turning it off, or on with a
   * token, saves the flag directly.
   */
  public void onFacebook(View view) {
    final boolean newValue = ((ToggleButton)view).isChecked();
    if (newValue) {
      if (FacebookUtil.getAccessToken() == null) {
        FacebookUtil.login(this, new FacebookUtilCallback(getApplicationContext()) {
          @Override
          public void callbackCancel() {
            postUpdateControl();
          }

          @Override
          public void callbackComplete(String value) {
            FacebookUtil.saveShareFlg(ShareActivity.this, true);
            postUpdateControl();
          }

          @Override
          public void callbackError(final String error) {
            postMessage(error);
            postUpdateControl();
          }

          private void postMessage(final String message) {
            mHandler.post(new Runnable() {
              @Override
              public void run() {
                // Errors are shown through AlertDialogUtil using the application context.
                AlertDialogUtil.show(ShareActivity.this.getApplicationContext(), message, null);
              }
            });
          }
        });
      } else {
        FacebookUtil.saveShareFlg(this, newValue);
      }
    } else {
      FacebookUtil.saveShareFlg(this, newValue);
    }
  }

  /**
   * Back refreshes the switches and leaves through onBackToImages; returning true consumes the
   * key.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          updateControl();
        }
      });
      onBackToImages(null);
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  /**
   * Login is offered only when there is no session key.
   */
  public void onLogin(View view) {
    if (SnowcapAPI.getSessionKey() == null) {
      LoginActivity.launchActivity(this, Constants.REQUESTCODE_LOGIN);
    }
  }

  /**
   * Switches are rebuilt on each resume, picking up tokens and flags changed on login screens.
   */
  @Override
  public void onResume() {
    super.onResume();
    updateControl();
  }

  /**
   * The Twitter token is read on a worker thread. Without a token TwitterUtil.login starts; with
   * one the flag is saved. updateControl at the end runs without waiting for that thread.
   */
  public void onTwitter(View view) {
    final boolean checked = ((ToggleButton)view).isChecked();
    if (checked) {
      new Thread() {
        @Override
        public void run() {
          if (TwitterUtil.getAccessToken(getApplicationContext()) == null) {

            TwitterUtil.login(ShareActivity.this);
          } else {
            TwitterUtil.saveShareFlg(ShareActivity.this, checked);
          }
        }
      }.start();
    } else {
      TwitterUtil.saveShareFlg(this, checked);
    }
    updateControl();
  }

  /**
   * Lets worker threads close the dialog; the actual dismissal runs on the UI thread.
   */
  protected void postProgressStop() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        progressStop();
      }
    });
  }

  /**
   * Lets worker threads drive the dialog through mHandler.
   */
  protected void postProgressUpdate(final int current, final int all, final String message) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        progressUpdate(current, all, message);
      }
    });

  }

  /**
   * One dialog is shared by upload and sharing. progressUpdate creates it lazily and progressStop
   * clears it.
   */
  private ProgressDialog mProgressDialog = null;

  /**
   * Checked before each service in the sharing thread; set by the cancel listener and reset when a
   * dialog is created or sharing starts.
   */
  boolean mShareCanceled = false;
  /**
   * Sets the cancel flag, and aborts the HTTP transfer when an upload is running.
   */
  private DialogInterface.OnCancelListener mShareCancelListener = new DialogInterface.OnCancelListener() {
    @Override
    public void onCancel(DialogInterface dialog) {
      mShareCanceled = true;
      if (mUploadThread != null && mUploadHttpCallback != null) {
        mUploadHttpCallback.cancel();
      }
      if (mCompletedUploadThread != null) {

      }
    }
  };

  protected void progressStop() {
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
      mProgressDialog = null;
    }
  }

  /**
   * Creates the dialog on first use and resets the cancel flag at that point. Later calls only
   * update progress, max and message. The Cancel button aborts the HTTP transfer and then cancels
   * the dialog, which also fires the cancel listener.
   */
  protected void progressUpdate(int current, int all, String message) {
    if (mProgressDialog == null) {
      mShareCanceled = false;
      mProgressDialog = new ProgressDialog(this);
      mProgressDialog.setIndeterminate(false);
      mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      mProgressDialog.setOnCancelListener(mShareCancelListener);
      mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (mUploadHttpCallback != null) mUploadHttpCallback.cancel();
          dialog.cancel();
        }
      });
    }
    mProgressDialog.setProgress(current);
    mProgressDialog.setMax(all);
    mProgressDialog.setMessage(message);
    mProgressDialog.show();
  }



}
