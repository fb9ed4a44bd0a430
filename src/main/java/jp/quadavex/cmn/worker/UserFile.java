/*
 * Lazily builds one shared array of 53 user-file slots. It holds a title image, a title BGM and a
 * text back image, then 50 free-file labels suffixed 0 to 49. Each slot starts with pos -1 and an
 * empty file name.
 */
package jp.quadavex.cmn.worker;

import java.util.ArrayList;

import jp.quadavex.cmn.util.CD;

public class UserFile {
	private static UserFile[] userFiles = null;
	
	private int pos = -1;
	private String labelName = "";
	private String fileName = "";

	public static UserFile[] getUserFiles() {
		if (userFiles == null) {
			ArrayList<String> listUserFileNames = new ArrayList<String>();
			listUserFileNames.add(CD.USER_FILE_TITLE_IMAGE);
			listUserFileNames.add(CD.USER_FILE_TITLE_BGM);

			listUserFileNames.add(CD.USER_FILE_TEXT_BACK_IMAGE);
			for (int i = 0; i < 50; i++) {
				listUserFileNames.add(CD.USER_FILE_FREE_FILE + i);
			}			
			userFiles = new UserFile[listUserFileNames.size()];
			for (int i = 0; i < listUserFileNames.size(); i++) {
				userFiles[i] = new UserFile();
				userFiles[i].labelName = listUserFileNames.get(i);
			}
		}
		return userFiles;
	}

	/**
	 * The next getUserFiles call builds new slots, dropping any file names and positions set on
	 * the old ones.
	 */
	public static void clear() {
		userFiles = null;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public String getLabelName() {
		return labelName;
	}

	public String getFileName() {
		return fileName;
	}

	public int getPos() {
		return pos;
	}
}
