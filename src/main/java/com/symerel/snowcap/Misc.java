/*
 * Static helpers for file deletion, sampled bitmap decoding, cookie parsing, path suffixes, debug
 * detection and external storage availability. Bitmap loading recurses through a private retry
 * helper that raises the sample size after each failed decode. Storage availability combines a
 * flag set from outside through setSdcardAvailable with the free space reported for external
 * storage at call time.
 */
package com.symerel.snowcap;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.webkit.CookieManager;

import java.io.File;
import java.util.ArrayList;

public class Misc
{
    /**
     * Retry depths 0 through 8 are attempted, so a path gets at most nine decode attempts before
     * null is returned.
     */
    private static final int MAX_OOM_RETRY_COUNT = 8;

    /**
     * Starts true; only setSdcardAvailable changes it.
     */
    private static boolean mIsSdcardAvailable = true;

    /**
     * Returns the largest power of two strictly below wantedSize, at least 1. E.g. 5: the loop
     * stops at scale 3 (8), the decrement gives 4; 4 gives 2; 1 or less gives 1.
     */
    private static int calcScaleNum(int wantedSize)
    {
        int scale = 0;
        /* 2のべき乗を計算 */
        while (Math.pow(2, scale) < wantedSize)
        {
            scale++;
        }
        scale--;
        if (scale < 0)
        {
            scale = 0;
        }
        return (int)Math.pow(2, scale);
    }

    /**
     * 指定したディレクトリを中のファイルを含めて削除する
     */
    public static void deleteDir(File dir)
    {
        // Plain files and nonexistent paths are left untouched.
        if (dir == null || !dir.isDirectory())
        {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                File file = files[i];
                if (file.isFile())
                {
                    file.delete();
                }
                else if (file.isDirectory())
                {
                    deleteDir(file);
                }
            }
        }
        // Runs after the contents are removed, since a directory must be empty before File.delete
        // succeeds; individual delete failures are ignored.
        dir.delete();
    }

    @SuppressWarnings("deprecation")
    private static long getAvailableSize()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long blockSize = stat.getBlockSize();
        long availableBlockCount = stat.getAvailableBlocks();
        // Free bytes available to the app on external storage, recomputed on each call.
        return availableBlockCount * blockSize;
    }

    /**
     * Bitmapをロードする
     */
    public static Bitmap getBitmapAvoidOOM(String absPath, Bitmap.Config config, int wantedSize)
    {
        return getBitmapAvoidOOMInner(absPath, config, wantedSize, 0);
    }

    /**
     * Each failure (null result, OutOfMemoryError or other exception) retries with wantedSize
     * doubled, which usually doubles inSampleSize and so roughly quarters the decoded pixel count.
     */
    private static Bitmap getBitmapAvoidOOMInner(String absPath, Bitmap.Config config, int wantedSize, int retryTime)
    {
        if (retryTime > MAX_OOM_RETRY_COUNT)
        {
            return null;
        }

        Bitmap ret = null;
        /* Bitmapを作成 */
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = config;
        opt.inSampleSize = calcScaleNum(wantedSize);
        opt.inJustDecodeBounds = false;

        try
        {
            ret = BitmapFactory.decodeFile(absPath, opt);
            if (ret == null)
            {
                ret = getBitmapAvoidOOMInner(absPath, config, wantedSize * 2, retryTime + 1);
            }
        }
        catch (OutOfMemoryError e)
        {
            ret = getBitmapAvoidOOMInner(absPath, config, wantedSize * 2, retryTime + 1);
        }
        catch (Exception e)
        {
            ret = getBitmapAvoidOOMInner(absPath, config, wantedSize * 2, retryTime + 1);
        }
        return ret;
    }

    /**
     * 指定したURLの<code>Cookie</code>リストを取得する
     * 
     * @return <code>Cookie</code>リスト
     */
    public static ArrayList<String[]> getCookieList(String url)
    {
        final CookieManager cm = CookieManager.getInstance();
        final String strCookie = cm.getCookie(url);
        ArrayList<String[]> al = new ArrayList<String[]>();
        if (strCookie == null)
        {
            return al;
        }

        // Splits "a=1; b=2" into ["a","1"] and ["b","2"]; a value containing "=" yields more than
        // two elements, and the extra trim drops spaces before "=".
        String[] temp = strCookie.split(";");
        for (String strOne : temp)
        {
            String[] cookieData = strOne.trim().split("=");
            cookieData[0] = cookieData[0].trim();
            al.add(cookieData);
        }
        return al;
    }

    /**
     * 指定したlocal pathの拡張子を取得する
     * 
     * @return 拡張子 (拡張子がない場合は指定したpathそのもの)
     */
    public static String getSuffix(String local)
    {
        String ret = local;
        if (local == null)
        {
            return ret;
        }
        // Uses the last dot, so "photo.v2.jpg" gives "jpg"; no dot returns the input unchanged.
        int suffixStart = local.lastIndexOf(".");
        if (suffixStart != -1)
        {
            ret = local.substring(suffixStart + 1);
        }
        return ret;
    }

    /**
     * デバッグモードか否か
     * 
     * @return デバッグモードの場合はtrueを、そうでない場合はfalseを返す
     */
    public static boolean isDebugAble(Context context)
    {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try
        {
            applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
        // True only when the FLAG_DEBUGGABLE bit is set in the app's own ApplicationInfo; a failed
        // lookup counts as not debuggable.
        return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /**
     * SDカードが読み込めない場合やspaceが空いていない場合にfalseを返す
     * 
     * @return SDカードが読み込めない場合やspaceが空いていない場合はfalse、 そうでない場合はtrue
     */
    public static boolean isSDCardAvailable()
    {
        // The flag is checked first, so when it is false storage is not queried.
        return mIsSdcardAvailable && getAvailableSize() > 0;
    }

    public static void setSdcardAvailable(boolean available)
    {
        mIsSdcardAvailable = available;
    }

}
