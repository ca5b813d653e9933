/*
 * Manages a per-package work directory and a hardware id file shared by this app and the two
 * listed private packages. getHwid derives an id and stores it in the private data home. The id
 * comes from the Android ID on API 23 and later, or from the Wi-Fi MAC address before that. It
 * returns what the stored file holds. migrateLegacyDb copies the db_post file from another
 * package's work directory when the local one is missing, and both of its success paths end in
 * syncHwidFiles. That method rewrites hwid files holding the Android-ID form when another home
 * holds a hex MAC form, and copies an hwid file into the local work directory if none is there.
 */
package com.belrobex.dixim.android.dms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.belrobex.dixim.android.dms.config.DmsConfig;
import com.belrobex.dixim.android.dms.helper.DmsHelper;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class EnvironmentUtil {
	/**
	 * Outcome codes of migrateLegacyDb: error or copy not found afterwards, local db_post present,
	 * no package had one, or one was copied.
	 */
	public static final int RESULT_NONE = 0x0;
	public static final int RESULT_EXISTS_LOCAL = RESULT_NONE + 1;
	public static final int RESULT_NOT_FOUND = RESULT_NONE + 2;
	public static final int RESULT_COPIED = RESULT_NONE + 3;

	private static final String DTCP_KEY_DIR_NAME = "dtcp_key";
	private static final String HWID_FILE_NAME = "hwid";
	private static final String WORK_DIR_NAME = "cm_work";
	private static final String DB_POST_FILE_NAME = "db_post";

	private static final String[] PRIVATE_PACKAGES = {
		DmsConfig.diximControllerPackage,
		DmsConfig.diximPlayerPackage
	};

	public static String getWorkDir(Context context) {
		String workDir = null;
		try{
			File file = context.getDir(WORK_DIR_NAME, Context.MODE_PRIVATE);
			workDir = file.getAbsolutePath();
		} catch (Exception e){
			e.printStackTrace();
		}
		return workDir;
	}


	/**
	 * Returns the work directory of each listed private package, then this app's own, in that
	 * order. Uninstalled packages throw NameNotFoundException and are skipped, so the list can be
	 * shorter.
	 */
	public static List<String> getPrivateDataHomes(Context context) {
		List<String> ret = new ArrayList<String>();
		List<String> packages = new ArrayList<String>();
		for (String diximPackage : PRIVATE_PACKAGES) {
			packages.add(diximPackage);
		}
		packages.add(context.getApplicationInfo().packageName);
		
		for (String packageName : packages) {
			String workDir = null;
			try {
				Context pkgContext = context.createPackageContext(
						packageName, Context.CONTEXT_IGNORE_SECURITY);
				workDir = getWorkDir(pkgContext);
				if (workDir == null || workDir.equals("")) {
					Log.e("EnvironmentUtil","get PrivateDataHome error." + packageName);
					continue;
				} else{
					ret.add(workDir);
				}
			} catch (PackageManager.NameNotFoundException ne) {
				continue;
			}
		}
		return ret;
	}

	/**
	 * True only when the work directory exists after the call, made with mkdirs if needed; a null
	 * context gives false.
	 */
	public static boolean ensureWorkDir(Context context) {
		if (context == null) {
			return false;
		}
		File workDir = context.getDir(WORK_DIR_NAME, Context.MODE_PRIVATE);
		if (workDir == null) {
			return false;
		}
		if (!workDir.exists()) {
			workDir.mkdirs();
			if (!workDir.exists()) {
				return false;
			}
		}
		return true;
	}

	public static String getWorkDirPath(Context context){
		String workDir = null;
		try{
			File file = context.getDir(WORK_DIR_NAME, Context.MODE_PRIVATE);
			workDir = file.getAbsolutePath();
		} catch (Exception e){
			e.printStackTrace();
		}
		return workDir;
	}
	
	/**
	 * A local db_post wins over any other package's copy, and only the first other package holding
	 * one is copied. If that copy does not appear, RESULT_NONE is returned without trying the
	 * rest.
	 */
	public static int migrateLegacyDb(Context context) {
		File myPostFile;
		try {
			File myDir = new File(getWorkDirPath(context));
			myPostFile = new File(myDir, DB_POST_FILE_NAME);
			if (myPostFile.exists() == true) {
				syncHwidFiles(context);
				return RESULT_EXISTS_LOCAL;
			}
		} catch (Exception e) {
			// A null work path makes new File throw, so a failed lookup reports RESULT_NONE;
			// returning here also leaves myPostFile assigned for the loop below.
			return RESULT_NONE;
		}
		for (String packageName : PRIVATE_PACKAGES) {
			if (context.getPackageName().equals(packageName))
				continue;
			Context pkgContext;
			File workDir;
			try {
				pkgContext = context.createPackageContext(packageName,
						Context.CONTEXT_IGNORE_SECURITY);
				workDir = pkgContext.getDir(WORK_DIR_NAME,
						Context.MODE_PRIVATE);
				if (workDir == null) {
					continue;
				}
				if (!workDir.exists()) {
					workDir.mkdirs();
					if (!workDir.exists()) {
						continue;
					}
				}
			} catch (PackageManager.NameNotFoundException ne) {
				continue;
			}

			File postFile = new File(workDir, DB_POST_FILE_NAME);
			if (postFile.exists() == false) {
				continue;
			}
			// copyFile reports no errors, so success is judged by whether the target file exists
			// afterwards.
			FileSystemUtil.copyFile(postFile, myPostFile);
			if (myPostFile.exists() == true) {
				syncHwidFiles(context);
				return RESULT_COPIED;
			}
			return RESULT_NONE;
		}
		return RESULT_NOT_FOUND;
	}

	/**
	 * Removes every occurrence of c, so removeChar("a:b:c", ':') gives "abc"; input without c
	 * comes back unchanged.
	 */
	private static String removeChar(String input, char c) {
		String ret = input;
		int idx1 = input.indexOf(c);
		while (idx1 != -1) {
			String str1 = input.substring(0, idx1);
			String str2 = input.substring(idx1 + 1);
			input = str1 + str2;
			idx1 = input.indexOf(c);
			ret = input;
		}
		return ret;
	}

	/**
	 * Keeps only hex digits, so "00:1A:2b:3C:4d:5E" becomes "001A2b3C4d5E". The colon is queued
	 * once per occurrence, and the repeats remove nothing more.
	 */
	private static String sanitizeMacAddress(String macAddress){
		if(macAddress == null){
			return null;
		}
		String result = macAddress.toString();
		List<Character> set = new ArrayList<Character>();
		for(char c : macAddress.toCharArray()){
			if("0123456789abcdefABCDEF".indexOf(c) < 0){
				set.add(Character.valueOf(c));
			}
		}
		for(Character c : set){
			result = removeChar(result, c);
		}
		return result;
	}
	
	/**
	 * The stored file wins: writeTextToDir does not overwrite an existing hwid file, so the
	 * returned value is the first one written there, not necessarily the one just derived. A null
	 * context, an empty private data home or a read failure gives null.
	 */
	public static String getHwid(Context context) {

		if (context == null) {
			return null;
		}

		String hardwareAddress = null;
		if(Build.VERSION.SDK_INT >= 23){
			hardwareAddress = getAndroidIdHwid(context);
		}else{
			WifiManager mng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = mng.getConnectionInfo();
			hardwareAddress = info.getMacAddress();
			hardwareAddress = sanitizeMacAddress(hardwareAddress);
		}

		String hwid = null;
		String privateDataHome = DmsHelper.getPrivateDataHome();
		if (privateDataHome == null || privateDataHome.equals("")) {
			return null;
		}
		File file = new File(privateDataHome);
		try {
			if (file.exists() == false) {
				file = context.getDir(EnvironmentUtil.WORK_DIR_NAME,
						Context.MODE_PRIVATE);
			}
			if (hardwareAddress != null && hardwareAddress.equals("") == false) {
				FileSystemUtil.writeTextToDir(file, HWID_FILE_NAME, hardwareAddress);
			}
			hwid = FileSystemUtil.readTextFile(file, HWID_FILE_NAME);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return hwid;
	}
	
	public static String getAndroidIdHwid(Context context){
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		deviceId =  convertAndroidId(deviceId);
		return deviceId;
	}
	
	// Encodes each 32-bit half of the hex id as printable characters, six bits at a time.
	public static String convertAndroidId(String androidId){
		String result = null;
		if(androidId != null ){
			try{
				// longValue keeps only the low 64 bits, which are then split into two 32-bit
				// halves.
				BigInteger big = new BigInteger(androidId, 16);
				long num = big.longValue();
				long heigher = num >>> 32;
				long lower = num & 0xFFFFFFFFL;
				StringBuilder builder = new StringBuilder();

				int i=0;
				long val = 0;
				// Five six-bit groups take 30 bits from the low end, and the last two bits make a
				// sixth character, so the result has 12 characters. For example, a half of 0x41
				// gives '!' for 1, '!' for 1, then four spaces.
				while(i<5){
					val = heigher & 0x3F;
					builder.append(encodeSixBits(val));
					heigher = heigher >>> 6;
					i++;
				}
				heigher = heigher & 0x3;
				builder.append(encodeSixBits(heigher));
				
				i=0;
				val = 0;
				while(i<5){
					val = lower & 0x3F;
					builder.append(encodeSixBits(val));
					lower = lower >>> 6;
					i++;
				}
				lower = lower & 0x3;
				builder.append(encodeSixBits(lower));
				result = builder.toString();
			}catch(NumberFormatException e){
				Log.e("EnvironmentUtil", "android id: parse radix error");
			}
		}
		return result;
	}
	
	/**
	 * Maps 0..63 onto characters 32..95, from space to underscore.
	 */
	private static char encodeSixBits(long val){
		return (char) (32 + val);
	}
	
	/**
	 * First mismatched files are repaired and the map is rebuilt. Then, only if the own work
	 * directory has no hwid file, each other home's file is copied there in turn. A later file
	 * overwrites an earlier one, so the last one present in list order remains. A missing source
	 * fails without touching the target.
	 */
	public static void syncHwidFiles(Context context) {
		List<String> privateDataHomes = getPrivateDataHomes(context);
		Map<String, String> vaildMap = buildHwidMap(privateDataHomes);
		boolean needUpdate = repairHwids(context, vaildMap);
		if (needUpdate) {
			vaildMap = buildHwidMap(privateDataHomes);
		}
		File newHwidFile;
		String workDir = getWorkDir(context);
		try {
			newHwidFile = new File(workDir, HWID_FILE_NAME);
			if (newHwidFile.exists()) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		for (String privateDataHome : privateDataHomes) {
			// The app's own home is in the list, so it is skipped rather than copied onto itself.
			if (privateDataHome == null || privateDataHome.equals(workDir)) {
				continue;
			}
			File oldHwidFile = new File(privateDataHome, HWID_FILE_NAME);
			FileSystemUtil.copyFile(oldHwidFile, newHwidFile);
		}
	}
	
	/**
	 * Maps each home to its hwid contents, dropping homes whose file is missing, unreadable or
	 * empty.
	 */
	private static Map<String, String> buildHwidMap(List<String> privateDataHomes){
		Map<String, String> map = new HashMap<String, String>();
		for (String privateDataHome : privateDataHomes) {
			String macAddr = readHwid(privateDataHome);
			if (macAddr == null || macAddr.equals("")) {
				continue;
			}
			map.put(privateDataHome, macAddr);
		}
		return map;
	}
	
	/**
	 * The reference is an arbitrary non-empty entry, since HashMap order is undefined. When a
	 * value differs from it, whichever of the pair equals this device's Android-ID form is marked
	 * bad, provided the other is all hex digits. That hex value becomes the replacement. Every
	 * home holding a bad value is then rewritten. Returns true only when a rewrite was attempted.
	 */
	private static boolean repairHwids(Context context,
			Map<String, String> vaildMap){
		Entry<String,String> vaildEntry = findFirstValidEntry(vaildMap);
		if(vaildEntry == null){
			return false;
		}
		List<String> badHwids = new ArrayList<String>();
		String vaildMacId = null;
		for(Entry<String, String> entry : vaildMap.entrySet()){
			if(entry.getValue() != null && entry.getValue().equals("") == false 
					&& vaildEntry.getValue().equals(entry.getValue()) == false){
				if(vaildEntry.getValue().equals(EnvironmentUtil.getAndroidIdHwid(context)) 
						&& isValidMacId(entry.getValue())){
					if(badHwids.contains(vaildEntry.getValue()) == false){
						badHwids.add(vaildEntry.getValue());
					}
					vaildMacId = entry.getValue();
				}else if(entry.getValue().equals(EnvironmentUtil.getAndroidIdHwid(context)) 
						&& isValidMacId(vaildEntry.getValue())){
					if(badHwids.contains(entry.getValue()) == false){
						badHwids.add(entry.getValue());
					}
					vaildMacId = vaildEntry.getValue();
				}else{
					// Two differing values where neither is in the Android-ID form are left as
					// they are.
					Log.e(EnvironmentUtil.class.getSimpleName(), "unknown bad hwid");
				}
			}
		}
		if(badHwids.isEmpty() == true){
			return false;
		}
		if(vaildMacId == null){
			Log.e(EnvironmentUtil.class.getSimpleName(), "valid macId null");
			return false;
		}
		for(Entry<String, String> entry : vaildMap.entrySet()){
			if(entry == null || entry.getValue() == null || entry.getValue().equals("")){
				continue;
			}
			for(String badHwid : badHwids){
				if(entry.getValue().equals(badHwid)){
					repairHwidFile(entry.getKey(), vaildMacId);
				}
			}
		}
		return true;
	}
	
	/**
	 * The old file is deleted first because writeTextFile leaves an existing file untouched; if
	 * deletion fails nothing is written.
	 */
	private static void repairHwidFile(String privateDataHome, String vaildHwid){
		File hwidFile = new File(privateDataHome, HWID_FILE_NAME);
		if(hwidFile.exists()){
			if(hwidFile.delete() == false){
				Log.e(EnvironmentUtil.class.getSimpleName(), "existed hwid delete failure.");
				return;
			}
		}
		
		try {
			FileSystemUtil.writeTextFile(hwidFile, vaildHwid);
		} catch (IOException e) {
			Log.e(EnvironmentUtil.class.getSimpleName(), "repair file fail.");
			e.printStackTrace();
		}
	}
	
	/**
	 * True only for a non-empty string of hex digits such as "001A2B3C4D5E"; "00:1A" fails on the
	 * colon.
	 */
	private static boolean isValidMacId(String macId){
		if(macId == null || macId.equals("")){
			return false;
		}
		char[] strs = macId.toCharArray();
		for(char c : strs){
			if("0123456789abcdefABCDEF".indexOf(c) < 0){
				Log.e(EnvironmentUtil.class.getSimpleName(), "invalid macId.");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * First entry with a non-empty value in map iteration order, or null when there is none.
	 */
	private static Entry<String, String> findFirstValidEntry(Map<String, String> map){
		if(map.isEmpty() == false){
			for(Entry<String,String> entry : map.entrySet()){
				if(entry == null || entry.getValue() == null || entry.getValue().equals("")){
					continue;
				}
				return entry;
			}
		}

		return null;
	}

	
	/**
	 * A missing or unreadable hwid file is printed and gives null.
	 */
	private static String readHwid(String privateDataHome) {
		if (privateDataHome == null) {
			return null;
		}
		String macAddr = null;
		File privateDataHomeFile = new File(privateDataHome);
		try {
			macAddr = FileSystemUtil.readTextFile(privateDataHomeFile,
					HWID_FILE_NAME);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return macAddr;
	}
}
