/*
 * Builds a GIF from a set of image files by calling the native GifLib.Gifasm. Before that, it
 * recreates a scratch directory under the app's files dir and passes a work-file path in the app's
 * temp area. Input paths are sorted as strings, so file names decide frame order. Success means
 * Gifasm returned 0 and the output file exists.
 */
package com.symerel.snowcap.animationgif;

import android.content.Context;

import com.symerel.snowcap.Constants;
import com.symerel.snowcap.giflib.GifLib;

import java.io.File;
import java.util.Arrays;

public final class AnimationGifUtil {
	
	/**
	 * 指定されたディレクトリ内のファイルを再帰的に消す
	 */
	private static void deleteRecursive(File file) {
		// Only a directory is removed: its files are deleted, subdirectories are recursed into,
		// then the directory itself goes; a plain file passed in is left as is.
		if(file != null) {
			if(file.isDirectory()) {
				File [] files = file.listFiles();
				for(int lp = 0;lp < files.length;++lp) {
					File f = files[lp];
					if(f.isFile()) {
						f.delete();
					} else if(f.isDirectory()) {
						deleteRecursive(f);
					}
				}
				file.delete();
			}
		}
	}
	
	public static boolean createGifFile(final Context context, final File [] inputFiles, final File gifFile, final int timeLimit) {
		File cubeDir = new File(
			context.getApplicationContext().getFilesDir().getAbsolutePath() + 
				"/AnimationGifUtil_thumbnail.tmp"
		);
		
		String cubeFilename = Constants.getAppSubDir(context, Constants.TMP_AREA_DIR).getAbsolutePath() + "/area";

		return runGifasm(
			inputFiles,
			gifFile,
			cubeFilename,
			timeLimit,
			cubeDir
		);
	}

	/**
	 * 指定の画像ファイル群から gifファイルを作成する。
	 * @param inputFiles  変換する画像ファイル群
	 * @param gifFile  gifファイル出力先
	 * @param cubeFilename  Gifasm に渡す作業用ファイル
	 * @param timeLimit  Gifasm に渡すパラメータ
	 * @param outputCubeDir  事前に作り直す作業ディレクトリ
	 * @return 成功した場合、 true
	 */
	private static boolean runGifasm(final File [] inputFiles, final File gifFile, final String cubeFilename, final int timeLimit, final File outputCubeDir) {
		boolean ret = false;
		
		// The scratch directory is wiped and recreated before each run.
		if(outputCubeDir.exists()) {
			deleteRecursive(outputCubeDir);
			
			outputCubeDir.mkdir();
		} else {
			outputCubeDir.mkdir();
		}
		
		String [] filenames = null;
		boolean gifResult = false;
		
		// 前回のファイル削除
		gifFile.delete();

		filenames = new String[inputFiles.length];
		for(int l = 0;l < filenames.length;++l) {
			filenames[l] = inputFiles[l].getAbsolutePath();
		}
		// Sorted as strings, so "frame10.png" comes before "frame2.png".
		Arrays.sort(filenames);
		
		int r = GifLib.getInstance().Gifasm(
				filenames,
				gifFile.getAbsolutePath(),
				cubeFilename,
				timeLimit
		);
		
		// gifFile was deleted beforehand, so exists() reflects only this run's output.
		if(r == 0) {
			gifResult = gifFile.exists();
		}
		
		if(gifResult) {
			ret = true;
		}
		
		return ret;
	}
}
