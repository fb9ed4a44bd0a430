/*
 * Maps logical file names to paths under one of two app roots, internal storage or external
 * storage, and reads, writes, serializes, lists, copies and deletes files there. init must run
 * first: it sets the package name, then the internal root, then the default external root. The
 * appBaseDirSd* setters can repoint the external root later. Most operations resolve their path
 * through baseDir, which picks either the app root or a per-title subfolder of it, and pass the
 * name through Digest.filePathDigest. In write, a failed write whose error text mentions running
 * out of space stops background work and broadcasts a message instead of throwing.
 */
package jp.quadavex.cmn.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.Map;

import jp.quadavex.cmn.RR;
import jp.quadavex.cmn.graphic.MagImage;
import jp.quadavex.cmn.mgr.BatchDownlaod;
import jp.quadavex.cmn.mgr.DataClearMgr;
import jp.quadavex.cmn.saveload.SaveData;
import jp.quadavex.cmn.sound.TheAudio;
import jp.quadavex.cmn.sound.TheVideo;
import jp.quadavex.cmn.worker.StepExecuter;

public class FileUtil {
	/**
	 * Internal root, ending in a separator; null until init runs.
	 */
	private static String appBaseDirSystem;
	/**
	 * External root, ending in a separator; each setter overwrites it, so later paths follow
	 * whichever setter ran last.
	 */
	private static String appBaseDirSd;

	private static String packageName;

	/**
	 * Kept so that showAlertDialog does not open a second dialog while one is still showing.
	 */
	private static AlertDialog alertDialog = null;

	public static void init(Activity act) {
		packageName = act.getPackageName();
		appBaseDirSystem = act.getFilesDir().getPath() + File.separator;
		// Must come after packageName is assigned, because the default external root embeds it.
		appBaseDirSdToDefault();
	}

	public static void appBaseDirSdToDefault() {
		// For example, with external storage at /storage/emulated/0 and package a.b, this yields
		// /storage/emulated/0/Android/data/a.b/.
		appBaseDirSd = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "data" + File.separator + packageName + File.separator;
	}

	public static void appBaseDirSdToAndroid11() {
		// Concatenating the returned File turns it into its path string before the separator is
		// added.
		appBaseDirSd = GS.ma.getExternalFilesDir(null) + File.separator;
	}

	public static void appBaseDirSdToDefaultOld() {
		// Places the package folder directly under the storage root, with no Android/data level.
		appBaseDirSd = Environment.getExternalStorageDirectory().getPath() + File.separator + packageName + File.separator;
	}


	/**
	 * A non-empty root from the map gets a package folder placed under it; a missing or empty
	 * value falls back to the default layout.
	 */
	public static void appBaseDirSdByGame(Map<String, String> gameMap) {
		String sdRoot = gameMap.get(CD.ARGS_SD_CARD);
		if(sdRoot != null && !sdRoot.equals("")) {
			appBaseDirSd = sdRoot + File.separator + packageName + File.separator;
		}
		else {
			appBaseDirSdToDefault();
		}
	}

	/**
	 * Deserializes a byte array into an object; the stream must hold a SaveData, or the cast
	 * throws ClassCastException.
	 */
	public static Object writeObjectFromBytes(byte[] bytes) throws Exception {
		Object obj;
		ByteArrayInputStream bis = null;
		ObjectInput in = null;
		try {
			bis = new ByteArrayInputStream(bytes); 
			in = new ObjectInputStream(bis);
			obj = (SaveData) in.readObject();
		}
		finally  {
			bis.close();
			if (in != null) {
				in.close();
			}
		} 
		return obj;
	}

	/**
	 * Serializes obj with Java serialization; obj and everything it references must be
	 * Serializable, or writeObject throws.
	 */
	public static byte[] writeBytesFromObject(Object obj) throws Exception {
		byte[] bytes;
		ByteArrayOutputStream bos  = null;
		ObjectOutput out = null;
		try {
			bos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bos);   
			out.writeObject(obj);   
			bytes = bos.toByteArray(); 
		}
		finally {
			out.close();
			bos.close();
		}
		return bytes;
	}

	public static void writeToSd(byte[] bytes, String fn, int rootTarget) throws Exception {
		write(bytes, fn, CD.FILE_TARGET_SD, rootTarget);
	}

	/**
	 * Uses the per-title root.
	 */
	public static void writeToSd(byte[] bytes, String fn) throws Exception {
		write(bytes, fn, CD.FILE_TARGET_SD, CD.ROOT_TARGET_GAME);
	}

	/**
	 * Writes bytes to the resolved path and creates any missing parent folders. Image, video and
	 * audio names pass through their patch routine first. The patched data is then followed by a
	 * version trailer, and video and audio data also get a repeated head.
	 */
	private static void write(byte[] bytes, String fn, int fileTarget, int rootTarget) throws Exception {
		BufferedOutputStream out = null;
		boolean bVideo = false;
		try {
			// A name that starts with the video type folder is rewritten to start with the BGM
			// type folder, so both kinds share one folder on disk. bVideo keeps the original type
			// so the video branch is still chosen.
			if(fn.indexOf(CD.PARTS_TYPE_VIDEO + File.separator) == 0) {
				bVideo = true;
				fn= Common.replaceString(fn, CD.PARTS_TYPE_VIDEO + File.separator, CD.PARTS_TYPE_BGM + File.separator);
			}
			File file = new File(baseDir(fileTarget, rootTarget), Digest.filePathDigest(fn));
			file.getParentFile().mkdirs();

			out = new BufferedOutputStream(new FileOutputStream(file));
			if(MagImage.isPatchFile(fn)) {
				// Read calls this routine with true on the loaded bytes, which is the only unpatch
				// step in this class.
				MagImage.patchExec(bytes, false);
				out.write(bytes, 0, bytes.length);
				out.write(CD.PATCH_VER_1, 0, CD.PATCH_VER_1.length); // パッチのバージョンを付加
			}
			else if(bVideo) {
				TheVideo.patchExec(bytes);
				out.write(bytes,  0, bytes.length);
				// Data shorter than PATCH_LENGTH_MIN gets no repeated head, only the data and the
				// trailer.
				if(bytes.length >= TheVideo.PATCH_LENGTH_MIN) {
					out.write(bytes,  0, TheVideo.PATCH_LENGTH_MIN);
				}
				out.write(CD.PATCH_VER_1,  0, CD.PATCH_VER_1.length);
			}
			else if(TheAudio.isPatchFile(fn)) {
				TheAudio.patchExec(bytes,  CD.PATCH_VER_2);
				out.write(bytes, 0,  bytes.length);
				// For data of at least PATCH_LENGTH_MIN bytes, the first PATCH_END_LENGTH_VER2
				// bytes are appended again before the version-2 trailer.
				if(bytes.length >= TheAudio.PATCH_LENGTH_MIN) {
					out.write(bytes, 0, TheAudio.PATCH_END_LENGTH_VER2);
				}
				out.write(CD.PATCH_VER_2, 0, CD.PATCH_VER_2.length);
			}
			else {
				out.write(bytes, 0, bytes.length);
			}
			// Flush inside the try so a full disk is reported by the handler below
			out.close();
		}
		catch(IOException ioe) {
			// The out-of-space case is detected only by a substring of the exception text. It is
			// handled by noSpaceLeftOnDevice, after which write returns normally; every other
			// IOException propagates.
			if(ioe.toString().indexOf("No space") >= 0) {
				noSpaceLeftOnDevice();
			}
			else
				throw ioe;
		}
		finally {
			// Closes the stream when an exception skipped the close inside the try.
			if(out != null)
				out.close();
		}
	}

	public static byte[] readFromSystem(String fn) throws Exception {
		return read(fn, CD.FILE_TARGET_SYSTEM, CD.ROOT_TARGET_GAME);
	}

	public static byte[] readFromSystem(String fn, int rootTarget) throws Exception {
		return read(fn, CD.FILE_TARGET_SYSTEM, rootTarget);
	}

	public static byte[] readFromSd(String fn) throws Exception {
		return read(fn, CD.FILE_TARGET_SD, CD.ROOT_TARGET_GAME);
	}

	/**
	 * Loads the whole file into memory in 8 KB chunks; a missing file makes the FileInputStream
	 * constructor throw. Only image patch files are unpatched here, so the trailers and repeated
	 * heads added by write stay in the returned bytes for video and audio.
	 */
	private static byte[] read(String fn, int fileTarget, int rootTarget) throws Exception {
		InputStream in = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream out = null;
		byte[] buf = new byte[8192];
		try {
			String dir = baseDir(fileTarget, rootTarget) + Digest.filePathDigest(fn);
			in = new FileInputStream(dir);
			bis = new BufferedInputStream(in);
			out = new ByteArrayOutputStream();
			int size =0;
			while((size = bis.read(buf)) != -1) {
				out.write(buf, 0, size);
			}

			byte[] bytes = out.toByteArray();
			if(MagImage.isPatchFile(fn)) {
				MagImage.patchExec(bytes, true);
			}
			return bytes;
		}
		finally {
			if(in != null)
				in.close();
			if(bis != null)
				bis.close();
			if(out != null)
				out.close();
		}
	}

	public static void writeObjectToSystem(Serializable obj, String fn, int rootTarget) throws Exception {
		writeObject(obj, fn, CD.FILE_TARGET_SYSTEM, rootTarget);
	}

	public static void writeObjectToSd(Serializable obj, String fn) throws Exception {
		writeObject(obj, fn, CD.FILE_TARGET_SD, CD.ROOT_TARGET_GAME);
	}

	public static void writeObjectToSd(Serializable obj, String fn, int rootTarget) throws Exception {
		writeObject(obj, fn, CD.FILE_TARGET_SD, rootTarget);
	}

	/**
	 * Creates parent folders before opening the file. A failure is logged and then rethrown, so
	 * callers still see the error.
	 */
	private static void writeObject(Serializable obj, String fn, int fileTarget, int rootTarget) throws Exception {
		ObjectOutputStream oos = null;
		File file = new File(baseDir(fileTarget, rootTarget), Digest.filePathDigest(fn));
		file.getParentFile().mkdirs();
		try {
			oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeObject(obj);
		}
		catch(Exception e) {
			Common.ePrintStackTrace(e);
			throw e;
		}
		finally {
			if (oos != null) {
				oos.close();
			}
		}
	}

	public static Serializable readObjectFromSystem(String fn, int rootTarget) throws Exception {
		return readObject(fn, CD.FILE_TARGET_SYSTEM, rootTarget);
	}


	public static Serializable readObjectFromSd(String fn) throws Exception {
		return readObject(fn, CD.FILE_TARGET_SD, CD.ROOT_TARGET_GAME);
	}

	public static Serializable readObjectFromSd(String fn, int rootTarget) throws Exception {
		return readObject(fn, CD.FILE_TARGET_SD, rootTarget);
	}

	/**
	 * Returns null when the file is absent, so a caller cannot tell absence apart from a stored
	 * null.
	 */
	private static Serializable readObject(String fn, int fileTarget, int rootTarget) throws Exception {
		Serializable ret = null;
		ObjectInputStream ois = null;
		File file = new File(baseDir(fileTarget, rootTarget), Digest.filePathDigest(fn));
		if(!file.exists()) {
			return null;
		}
		FileInputStream fis = new FileInputStream(file);
		try {
			ois = new ObjectInputStream(new BufferedInputStream(fis));
			ret = (Serializable)ois.readObject();
		}
		finally {
			// If constructing the ObjectInputStream failed, ois is still null, so fis is closed
			// directly; otherwise closing ois closes the whole stream chain.
			if (ois  != null) {
				ois.close();
			} else {
				fis.close();
			}
		}
		return ret;
	}

	public static void makeDirToSystem(String target, int rootTarget) throws Exception {
		makeDir(target, CD.FILE_TARGET_SYSTEM, rootTarget);
	}

	public static void makeDirToSd(String target) throws Exception {
		makeDir(target, CD.FILE_TARGET_SD, CD.ROOT_TARGET_GAME);
	}

	public static void makeDirToSd(String target, int rootTarget) throws Exception {
		makeDir(target, CD.FILE_TARGET_SD, rootTarget);
	}

	/**
	 * The result of mkdirs is ignored, so a failure shows up only when the folder is used later.
	 */
	private static void makeDir(String target, int fileTarget, int rootTarget) throws Exception {
		File dir = new File(baseDir(fileTarget, rootTarget), Digest.filePathDigest(target));
		if(!dir.exists()) {
			dir.mkdirs();
		}
	}

	public static void deleteDirFromSd(String target) throws Exception {
		deleteDir(target, CD.FILE_TARGET_SD, CD.ROOT_TARGET_GAME, true);
	}

	/**
	 * Recursively removes target and its contents, reporting each deleted file name to
	 * DataClearMgr.updateProgress. bDigest is true only at the top call: nested paths are built
	 * from the digested parent plus the raw child name found on disk, so they must not be digested
	 * again. For example, if target T maps to D, a child folder s is recursed into as D/s with
	 * bDigest false.
	 */
	private static void deleteDir(String target, int fileTarget, int rootTarget, boolean bDigest) throws Exception {
		String path = baseDir(fileTarget, rootTarget) + (bDigest ? Digest.filePathDigest(target) : target) + File.separator;
		File dir = new File(path);
		if(dir.exists()) {
			String[] files = dir.list();
			for(String file : files) {
				File fl = new File(path + file);
				if(fl.isDirectory()) {
					deleteDir((bDigest ? Digest.filePathDigest(target) : target) + File.separator + fl.getName(), fileTarget, rootTarget, false);
				}
				else {
					DataClearMgr.updateProgress(fl.getName());
					fl.delete();
				}
			}
			// Removes the folder itself last, once its entries are gone, because deleting a folder
			// that still has contents fails.
			dir.delete();
		}
	}

	public static void deleteFilesFromSystem(String target, int rootTarget) throws Exception {
		deleteFiles(target, CD.FILE_TARGET_SYSTEM, rootTarget);
	}

	public static void deleteFilesFromSd(String target) throws Exception {
		deleteFiles(target, CD.FILE_TARGET_SD, CD.ROOT_TARGET_GAME);
	}

	public static void deleteFilesFromSd(String target, int rootTarget) throws Exception {
		deleteFiles(target, CD.FILE_TARGET_SD, rootTarget);
	}

	/**
	 * Empties the folder but keeps it, unlike deleteDir; subfolders are removed whole through
	 * deleteDir with bDigest false.
	 */
	private static void deleteFiles(String target, int fileTarget, int rootTarget) throws Exception {
		String path = baseDir(fileTarget, rootTarget) + Digest.filePathDigest(target);
		File dir = new File(path);
		if(dir.exists()) {
			String[] files = dir.list();
			for(String file : files) {
				File fl = new File(path + File.separator + file);
				if(fl.isDirectory()) {
					deleteDir(Digest.filePathDigest(target) + File.separator + fl.getName(), fileTarget, rootTarget, false);
				}
				else {
					DataClearMgr.updateProgress(fl.getName());
					fl.delete();
				}
			}
		}
	}

	public static void deleteFileFromSd(String target) throws Exception {
		deleteFile(target, CD.FILE_TARGET_SD, CD.ROOT_TARGET_GAME);
	}

	public static void deleteFileFromSd(String target, int rootTarget) throws Exception {
		deleteFile(target, CD.FILE_TARGET_SD, rootTarget);
	}

	/**
	 * Removes only a regular file; a folder or a missing path is left alone.
	 */
	private static void deleteFile(String target, int fileTarget, int rootTarget) throws Exception {
		String path = baseDir(fileTarget, rootTarget) + Digest.filePathDigest(target);
		File fl = new File(path);
		if(fl.isFile()) {
			fl.delete();
		}
	}

	public static boolean isExistAtSystem(String target, int rootTarget) {
		return isExist(target, CD.FILE_TARGET_SYSTEM, rootTarget);
	}

	public static boolean isExistAtSd(String target) {
		return isExist(target, CD.FILE_TARGET_SD, CD.ROOT_TARGET_GAME);
	}

	public static boolean isExistAtSd(String target, int rootTarget) {
		return isExist(target, CD.FILE_TARGET_SD, rootTarget);
	}

	/**
	 * True for either a file or a folder.
	 */
	private static boolean isExist(String target, int fileTarget, int rootTarget) {
		String path = baseDir(fileTarget, rootTarget) + Digest.filePathDigest(target);
		File dir = new File(path);
		return dir.exists();
	}

	public static int countFilesAtSd(String target) {
		return countFilesAtSd(target, CD.FILE_TARGET_SD, CD.ROOT_TARGET_GAME);
	}

	/**
	 * Counts direct entries, both files and folders; returns 0 when the path is missing or is not
	 * a folder.
	 */
	private static int countFilesAtSd(String target, int fileTarget, int rootTarget) {
		int cnt = 0;
		String path = baseDir(fileTarget, rootTarget) + Digest.filePathDigest(target);
		File dir = new File(path);
		if(dir.exists() && dir.isDirectory()) {
			cnt = dir.listFiles().length;
		}
		return cnt;
	}

	/**
	 * Any rootTarget other than ROOT_TARGET_APP selects the per-title root. Every result ends in a
	 * separator, so callers append names directly.
	 */
	public static String baseDir(int fileTarget, int rootTarget) {
		String ret;
		if(rootTarget == CD.ROOT_TARGET_APP) {
			ret = appBaseDir(fileTarget);
		}
		else {
			ret = gameBaseDir(fileTarget);
		}
		return ret;
	}

	public static String gameBaseDirSd() {
		return gameBaseDir(CD.FILE_TARGET_SD);
	}

	private static String gameBaseDir(int fileTarget) {
		// Per-title root: the app root plus GS.argsTitleDigetst as a subfolder.
		return appBaseDir(fileTarget) + GS.argsTitleDigetst + File.separator;
	}

	public static String appBaseDirSd() {
		return appBaseDir(CD.FILE_TARGET_SD);
	}

	private static String appBaseDir(int fileTarget) {
		// Any fileTarget other than FILE_TARGET_SYSTEM selects the external root.
		return fileTarget == CD.FILE_TARGET_SYSTEM ? appBaseDirSystem : appBaseDirSd;
	}

	/**
	 * Calls BatchDownlaod.stopDl and StepExecuter.stopTimer(true), then broadcasts the no-space
	 * message; the failed write itself is not retried.
	 */
	private static void noSpaceLeftOnDevice() {

		// 保留中のタスクを終了
		BatchDownlaod.stopDl();
		StepExecuter.stopTimer(true);
		MessageBroadcastReceiver.sendMessage(CD.MESSAGE_DIALOG_NO_SPACE_LEFT_ON_DEVICE);
	}

	/**
	 * Builds and shows a dialog only when none is showing. It cannot be cancelled, and its only
	 * button calls GS.killProcess.
	 */
	public static void showAlertDialog(Context context) {
		if(alertDialog == null || !alertDialog.isShowing()) {
			alertDialog = Common.getAlertDialogBuilder(context, Common.ALERT_TYPES.ALERT)
				.setCancelable(false).setTitle(context.getString(RR.getId("string.java_file_util_10")))
					.setMessage(context.getString(RR.getId("string.java_file_util_20")) + "\n\n" + context.getString(RR.getId("string.java_file_util_30")))
					.setNegativeButton("Close",  new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							GS.killProcess();
						}
					})
					.create();
			alertDialog.show();
		}
	}

	/**
	 * Dispatches on whether src is a folder; force decides whether an existing destination file is
	 * overwritten.
	 */
	public static void copyFile(File src, File dest, boolean force) throws IOException {
		if(src.isDirectory()) copyDirectory(src, dest, force);
		else copyTransfer(src.getPath(), dest.getPath(), force);
	}

	public static void copyDirectory(File src, File dest, boolean force) throws IOException {
		// A missing source, or one that is a plain file, is skipped without error.
		if(!src.exists() || src.isFile()) return;
		if(!dest.exists()) dest.mkdirs();
		for(File ff :src.listFiles()) {
			String name = ff.getName();
			if(name.equals(".") || name.equals("..")) continue;
			File d2 = new File(dest.getPath()+"/"+ff.getName());
			if(ff.isDirectory()) copyDirectory(ff, d2, force);
			else copyFile(ff, d2, force);
		}
	}
	/**
	 * When force is false, an existing destination is left untouched. The copy is a single
	 * transferTo from offset 0 for the source's size.
	 */
	private static void copyTransfer(String srcPath, String destPath, boolean force) throws IOException {
		if(!force) {
			File fl = new File(destPath);
			if(fl.exists()) return;
		}
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel srcChannel = null;
		FileChannel destChannel = null;
		try {
			fis = new FileInputStream(srcPath);
			fos = new FileOutputStream(destPath);
			srcChannel = fis.getChannel();
			destChannel = fos.getChannel();
			srcChannel.transferTo(0, srcChannel.size(), destChannel);
		}
		finally {
			if (srcChannel != null) srcChannel.close();
			if (destChannel != null) destChannel.close();
			if (fis != null) fis.close();
			if (fos != null) fos.close();
		}
	}
}
