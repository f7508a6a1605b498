/*
 * Wraps the app's external files directory taken from the given Context. It builds File objects
 * under that directory, lists its plain files sorted by name, deletes files by name, and opens and
 * writes FileOutputStreams there. Stream errors are printed and swallowed: opening then returns
 * null and a failed write is only logged, so callers must check the returned stream.
 */
package jp.eldeza.apli.voicerecorder;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/* アプリ用ディレクトリ(外部ストレージのアプリ専用領域)の操作クラス */
public class AccessSDCard {
	private File dir = null;

	public AccessSDCard(Context context) {
		dir = context.getExternalFilesDir(null);
	}

	/* 末尾に区切り文字付きのパス */
	public String getPath() {
		return dir.getPath() + File.separator;
	}

	public File getFile(String name) {
		return new File(dir, name);
	}

	/* ファイル名一覧(名前順) */
	public ArrayList<String> getFileList() {
		ArrayList<String> names = new ArrayList<String>();
		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				names.add(file.getName());
			}
		}
		Collections.sort(names);
		return names;
	}

	public boolean delete(String name) {
		return getFile(name).delete();
	}

	public FileOutputStream ContinueStartBytesToSD(String name, boolean append) {
		try {
			// With append true, writing continues at the end of an existing file; with false, the
			// file is truncated.
			return new FileOutputStream(getFile(name), append);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/* 書込は即ファイルに反映される(バッファしない) */
	public void ContinueWriteBytesToSD(byte[] bytes, FileOutputStream stream) {
		try {
			stream.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
