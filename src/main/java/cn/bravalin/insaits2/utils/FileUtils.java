/*
 * Resolves and creates the app's storage folders, using external storage when it counts as
 * available and the app's internal files directory otherwise. Both base paths are computed at
 * class load. getDirByType appends a per-type subfolder, creates it and returns it with a trailing
 * slash, and getDownPath and getSensorUpgradePath append a file name to that result. The other
 * helpers check media state, hash files and test whether a path exists.
 */
package cn.bravalin.insaits2.utils;

import android.os.Environment;
import android.text.TextUtils;

import cn.bravalin.insaits2.BaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileUtils {

	private static final String TAG = FileUtils.class.getSimpleName();
	// SD卡应用相关的目录名称
	private static final String STORAGE_EXTERNAL_PATH = "instaits2";
    public static String STORAGE_BASE_SD_DIR;
    public static String STORAGE_BASE_DIR;
    private static final String STORAGE_DOWNLOAD_DIR = "/downloads/";
    private static final String STORAGE_IMAGE = "/image/";

	public static final int DIR_TYPE_DOWNLOAD = 1;
	public static final int DIR_TYPE_IMAGE = 2;
	
	
    
    static{
    	// This runs at class load, so BaseApp.getInstance() must already return the application
    	// when FileUtils is first used.
    	STORAGE_BASE_SD_DIR = new File(Environment.getExternalStorageDirectory(), STORAGE_EXTERNAL_PATH).getAbsolutePath();
		STORAGE_BASE_DIR = BaseApp.getInstance().getFilesDir().getAbsolutePath() + "/" + STORAGE_EXTERNAL_PATH;
		Logger.i(TAG, "STORAGE_BASE_DIR=>" + STORAGE_BASE_DIR);   
		Logger.i(TAG, "STORAGE_BASE_SD_DIR=>" + STORAGE_BASE_SD_DIR);   
		
	    
    }

	/**
	 * For DIR_TYPE_DOWNLOAD with external storage present, the result is the external base, then
	 * "/downloads", then a trailing "/".
	 */
	public static String getDirByType(int type) {
		String filePath = STORAGE_EXTERNAL_PATH;
		switch (type) {
		case DIR_TYPE_DOWNLOAD:// 下载文件目录
			filePath = STORAGE_DOWNLOAD_DIR;
			break;
		case DIR_TYPE_IMAGE:// 图片目录
			filePath = STORAGE_IMAGE;
			break;
		}

		if (FileUtils.isExistSDCard()) {
			if(TextUtils.isEmpty(STORAGE_BASE_SD_DIR)){
				STORAGE_BASE_SD_DIR  = new File(Environment.getExternalStorageDirectory(), STORAGE_EXTERNAL_PATH).getAbsolutePath();
			}
			filePath = STORAGE_BASE_SD_DIR + filePath;
		} else {
		    if (TextUtils.isEmpty(STORAGE_BASE_DIR)) {
                STORAGE_BASE_DIR = BaseApp.getInstance().getFilesDir().getAbsolutePath() + "/" + STORAGE_EXTERNAL_PATH;
            }
			filePath = STORAGE_BASE_DIR + filePath;
		}

		File file = new File(filePath);
		// The result of mkdirs is not checked; the existence test below decides what is returned.
		if (!file.exists() || !file.isDirectory()) {
			file.mkdirs();
		}
		String dirPath  = null;
		if(file.exists()){
			if(file.isDirectory()){
				dirPath = file.getAbsolutePath();
			}
		}else{
			// Falls back to the app cache directory when the folder could not be created.
			dirPath = BaseApp.getInstance().getCacheDir().getPath();
		}
		return dirPath + "/";
	}
	
	public static String getDownPath(String filePath){
		return getDirByType(DIR_TYPE_DOWNLOAD) + filePath;
	}

	/**
	 * Creates only the last path segment and returns the File whether or not creation succeeded.
	 */
	public File createDir(String name){
		File folder = new File(name);
		folder.mkdir();
		return folder;
	}
	
	public static  String getSensorUpgradePath(String filename){
		return "file://" + FileUtils.getDirByType(FileUtils.DIR_TYPE_DOWNLOAD) + filename;
	}
	
	/**
	 * Unmounted storage counts as absent only when it is removable, so unmounted built-in storage
	 * still reports true.
	 */
	public static boolean isExistSDCard() {
		boolean isExistSdcard = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			isExistSdcard = true;
		} else if (Environment.isExternalStorageRemovable()) {
			isExistSdcard = false;
		}else{
			isExistSdcard = true;
		}

		Logger.i(TAG, "isExistSDCard = " + isExistSdcard);
		return isExistSdcard;
	}
	
	/**
	 * Hashes the file in 1 KiB chunks and returns null when f is not a regular file or when
	 * reading throws.
	 */
	public static String getFileMD5(File f) {
		String result = null;
		if (f.isFile()) {
			byte[] buffer = new byte[1024];
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("MD5");
				// The stream is closed in finally, also when reading throws.
				FileInputStream in = new FileInputStream(f);
				try {
					int len;
					while ((len = in.read(buffer, 0, 1024)) != -1) {
						digest.update(buffer, 0, len);
					}
				} finally {
					in.close();
				}
				BigInteger bigInt = new BigInteger(1, digest.digest());
				// Zero padding keeps the result at 32 characters, since BigInteger drops leading
				// zeros.
				result = String.format("%032x", bigInt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public static boolean isFileExist(String path) {
		File file = new File(path);
		return file.exists();
	}
}
