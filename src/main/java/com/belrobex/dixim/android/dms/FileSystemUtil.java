/*
 * Static file helpers: recursive delete, whole-file text read and create-only write, channel copy
 * and tree copy, recursive size totals and a size label. Most report failure by return value or a
 * printed stack trace. readTextFile, writeTextFile and writeTextToDir throw IOException instead.
 */
package com.belrobex.dixim.android.dms;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashSet;

public class FileSystemUtil {
	/**
	 * A missing path counts as deleted. Directories are emptied depth-first, and the walk stops at
	 * the first entry that cannot be deleted, leaving the rest in place.
	 */
	public static boolean deleteRecursively(File file) {
		if (!file.exists()) {
			return true;
		}
		if (file.isFile()) {
			if (!file.delete()) {
				return false;
			} else {
				return true;
			}
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			// An unreadable directory lists as null and can't be emptied.
			if (files == null) {
				return false;
			}
			for (int i = 0; i < files.length; i++) {
				if (!deleteRecursively(files[i]))
					return false;
			}

			if (!file.delete()) {
				return false;
			} else {
				return true;
			}
		}

		return true;
	}

	/**
	 * Tries every target even after a failure; false if any failed or the set is null.
	 */
	public static boolean deleteAll(HashSet<String> targets) {
		if (targets == null) {
			return false;
		}
		boolean isError = false;
		for (String target : targets) {
			File file = new File(target);
			if (!deleteRecursively(file)) {
				isError = true;
			}
		}
		return !isError;
	}

	/**
	 * Reads targetName inside file one character at a time with the platform default charset; an
	 * empty file gives "".
	 */
	public static String readTextFile(File file, String targetName)
			throws IOException {

		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		String buf = "";
		try {
			fileReader = new FileReader(new File(file, targetName));
			bufferedReader = new BufferedReader(fileReader);
			while (true) {
				int ch = bufferedReader.read();
				if (ch != -1)
					buf += Character.toString((char) ch);
				else
					break;
			}
		} finally {
			// Both readers are closed even if one close fails; the last close error is thrown,
			// replacing any exception from reading.
			IOException delayedEx = null;
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ex) {
					delayedEx = ex;
				}
			}
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException ex) {
					delayedEx = ex;
				}
			}
			if (delayedEx != null) {
				throw delayedEx;
			}
		}
		return buf;

	}

	public static void writeTextToDir(File fileDir, String fileName,
			String content) throws IOException {
		File file = new File(fileDir, fileName);
		writeTextFile(file, content);
	}

	/**
	 * Writes only when the file does not exist yet; an existing file is kept unchanged with no
	 * error, so replacing content needs a delete first.
	 */
	public static void writeTextFile(File file, String content)
			throws IOException {
		if (!file.exists()) {
			FileWriter writer = null;
			try {
				writer = new FileWriter(file);
				writer.write(content);
				writer.flush();
			} finally {
				if (writer != null)
					writer.close();
			}
		}
	}

	/**
	 * Errors are printed, not returned. A missing source fails before the destination is opened,
	 * leaving it untouched; otherwise the destination is truncated and overwritten.
	 */
	public static void copyFile(File src, File dst) {
		FileChannel in = null;
		FileChannel out = null;

		try {
			in = new FileInputStream(src).getChannel();
			out = new FileOutputStream(dst).getChannel();
			// One transferTo call may move fewer bytes than asked, so it is repeated until the
			// whole source is copied or nothing more moves.
			long size = in.size();
			long position = 0;
			long moved;
			while (position < size && (moved = in.transferTo(position, size - position, out)) > 0) {
				position += moved;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.force(true);
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Copies files under dir to the same relative place under newBase, cutting the path at base.
	 * With base /a, file /a/b/c.txt and newBase /z, the target is /z//b/c.txt, which File
	 * normalizes to /z/b/c.txt. Nested results are ignored, and empty directories are not
	 * recreated.
	 */
	public static boolean copyTree(File base, File dir, File newBase) {
		if (base == null || dir == null) {
			return false;
		}
		File[] inFiles = dir.listFiles();
		if (inFiles == null) {
			return false;
		}
		for (File inFile : inFiles) {
			if (inFile.isDirectory()) {
				copyTree(base, inFile, newBase);
				continue;
			}
			String basePath = base.getAbsolutePath();
			String inPath = inFile.getAbsolutePath();
			int startIndex = inPath.indexOf(basePath);
			int subStart = startIndex + basePath.length();

			String subPath = inPath.substring(subStart);
			String newBasePath = newBase.getAbsolutePath();
			String outPath = newBasePath + File.separator + subPath;
			File outFile = new File(outPath);
			if (!outFile.getParentFile().exists()) {
				boolean mkdirs = outFile.getParentFile().mkdirs();
				try {
					if (mkdirs || outFile.isDirectory()) {
						outFile.createNewFile();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			copyFile(inFile, outFile);

		}
		return true;
	}

	/**
	 * Sums file lengths recursively; null gives 0 and an unlistable directory adds 0.
	 */
	public static long getFileSize(File target) {
		long fileSize = 0;
		if (target != null) {
			if (target.isDirectory()) {
				File[] files = target.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						fileSize += getFileSize(files[i]);
					}
				}
			} else {
				fileSize = target.length();
			}
		}
		return fileSize;
	}

	public static long getTotalSize(HashSet<String> targetDirs) {
		long totalSize = 0;
		if (targetDirs != null) {
			for (String targetDir : targetDirs) {
				try {
					File target = new File(targetDir);
					totalSize += getFileSize(target);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return totalSize;
	}

	/**
	 * Picks the first unit whose next step exceeds size. 1536 fails 1536 < 1024 but passes 1536 <
	 * 1048576, so it is divided by 1024 and shown as "1.5KB". 500 gives "500.0Byte". A null size
	 * gives "---", and the decimal separator follows the default locale.
	 */
	public static String formatSize(Long size) {
		final String[] units = { "Byte", "KB", "MB", "GB" };
		String ret = "---";
		if(size != null){
			double sizeFormat = 0;
			int i = 0;
			try{
				for(; i < units.length; i++){
					if(size < Math.pow(1024, i+1)){
						sizeFormat = (double)size/Math.pow(1024, i);
						break;
					}
				}
				ret = String.format("%.1f" + units[i], sizeFormat);
			}catch(Exception e){
				Log.e("FileSystemUtil", "getSizeWithUnit error.");
			}
		}
		return ret;
	}
}
