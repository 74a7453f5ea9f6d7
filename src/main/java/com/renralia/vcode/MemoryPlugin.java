/*
 * Measures the memory use of the app process and the device. getMemoryInfo compares the process
 * PSS and the VM heap against caller-given ratios, using device totals that getMemoryTotals parses
 * from /proc/meminfo with the byte helpers matchText and extractMemValue. Sizes are turned into
 * megabytes by dividing kilobyte or byte counts by the 1024 constants. outputMemoryinfo is a loop
 * that logs one row of figures and then holds another block of memory, repeating until it breaks
 * or an exception ends it. getMemoryInfo and outputMemoryinfo need a non-null current activity;
 * without one they return a default MemoryData or return at once.
 */
package com.renralia.vcode;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.renralia.util.log.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * メモリ情報を扱うクラス
 *
 */
public class MemoryPlugin {
	/**
	 * The value 1024 is kept in int, long and float forms so each division stays in the intended
	 * type; dividing by KB_F yields fractional megabytes. KB also sizes the read buffer.
	 */
	private static final int KB = 1024;
	private static final long KB_L = 1024;
	private static final float KB_F = 1024.0f;
	/**
	 * MB is an int, so MB * information in outputMemoryinfo is computed in int arithmetic.
	 */
	private static final int MB = 1024*1024;
	private static final long MB_L = 1024*1024;

	/**
	 * MemoryDataInfo 閾値を利用して判断しています。 true threshold以上使っている（メモリ不足）
	 *
	 */
	public class MemoryData {
		/**
		 * All figures are in MB. totalUse and threshold compare the process PSS with the device
		 * limit, and vmMemoryKeep and vmMemoryTotal compare the reserved heap with the heap
		 * ceiling.
		 */
		public float totalUse;
		public boolean isMemoryOver;
		public float threshold;
		public float vmMemoryKeep;
		public float vmMemoryTotal;
		public boolean isVmOver;
	}

	/**
	 * TotalInfo メモリ情報管理用クラス
	 *
	 */
	public class MemoryTotals {
		/**
		 * All values are in MB, converted from the kB values in /proc/meminfo. A field stays 0
		 * when its label is not found or the file cannot be read.
		 */
		public float activeTotal;
		public float inActiveTotal;
		public float memFree;
		public float memCache;
		public float memSwapCache;
		public float memTotal;
	}

	/**
	 * getMemoryInfo メモリ情報取得 取得できなければ初期値のMemoryDataを返す
	 */
	public MemoryData getMemoryInfo(int information, float ectTh, float vmTh){
		Activity activity = ActivityUtility.getCurrentActivity();
		if(activity == null)
		{
			// A fresh MemoryData has every float at 0 and both flags false, which reads as no
			// memory pressure.
			return new MemoryData();
		}
		ActivityManager activityManager = null;
		try
		{
			activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		}
		catch(Exception e)
		{
			return new MemoryData();
		}
		if(activityManager == null)
		{
			return new MemoryData();
		}

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		int pid = android.os.Process.myPid();

		// Only this process's pid is requested, and the result is read at index 0.
		Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{pid});
		MemoryTotals totalMemory = getMemoryTotals();
		MemoryData data = new MemoryData();

		// getTotalPss is in kB, so dividing by 1024 gives MB.
		data.totalUse = memInfo[0].getTotalPss() / KB_F;
		// This is the device limit in MB: ectTh is a fraction of total RAM and information is an
		// MB margin. For example, memTotal 2000, ectTh 0.5 and information 100 give 900, so a PSS
		// of 950 sets isMemoryOver. If /proc/meminfo could not be read, memTotal is 0 and the
		// threshold becomes -information.
		data.threshold = totalMemory.memTotal * ectTh - information;
		data.isMemoryOver = data.totalUse > data.threshold;

		// Bytes divided twice by 1024 give MB. maxMemory is the heap ceiling, and totalMemory is
		// what the VM currently holds.
		data.vmMemoryTotal = Runtime.getRuntime().maxMemory() / KB_L / KB_F;
		data.vmMemoryKeep = Runtime.getRuntime().totalMemory() / KB_L / KB_F;
		// For example, 192 MB kept out of a 256 MB ceiling is 0.75, so vmTh 0.7 sets isVmOver.
		data.isVmOver = ((data.vmMemoryKeep / data.vmMemoryTotal) > vmTh);

		return data;
	}

	/**
	 * getMemoryTotals システムが使用しているメモリ情報を取得 /proc/meminfo から読み込む
	 */
	public MemoryTotals getMemoryTotals(){
		MemoryTotals totalMemory = new MemoryTotals();

		// Only one read, of at most 1024 bytes, is parsed; labels beyond what it returns never
		// reach the loop.
		byte[] buffer = new byte[KB];
		try {
			FileInputStream inputStream = new FileInputStream("/proc/meminfo");

			// Each offset equals the length of its label, moving i from the line start onto the
			// colon after it; extractMemValue then skips the spaces to reach the digits.
			final int MemFreeIndex = 7;
			final int ActiveIndex = 6;
			final int InActiveIndex = 8;
			final int CachedIndex = 6;
			final int SwapCachedIndex = 10;
			final int MemTotalIndex = 8;

			// len is -1 for an empty file, in which case the loop does not run and all totals stay
			// 0.
			int len = inputStream.read(buffer);
			inputStream.close();

			float memFree = 0;
			float active = 0;
			float inactive = 0;
			float cached = 0;
			float swapCached = 0;
			float memTotal = 0;

			for (int i = 0; i < len; i++) {

				// Scanning stops as soon as MemFree, Active and Inactive are all non-zero, so
				// labels later in the buffer are not read.
				if (memFree != 0 && active != 0 && inactive != 0)
				{
					break;
				}

				// Labels are tested only at line starts, because the skip loop below leaves i on
				// the newline and the for step moves past it. Active is tried before Inactive.
				if (matchText(buffer, i, "MemFree")) {
					i += MemFreeIndex;
					// extractMemValue gets a copy of i, so the outer i still sits at the colon and
					// the skip loop below advances it.
					memFree = extractMemValue(buffer, i);
				}
				else if (matchText(buffer, i, "Active")) {
					i += ActiveIndex;
					active = extractMemValue(buffer, i);
				}
				else if (matchText(buffer, i, "Inactive")) {
					i += InActiveIndex;
					inactive = extractMemValue(buffer, i);
				}
				else if (matchText(buffer, i, "Cached")) {
					i += CachedIndex;
					cached = extractMemValue(buffer, i);
				}
				else if (matchText(buffer, i, "SwapCached")) {
					i += SwapCachedIndex;
					swapCached = extractMemValue(buffer, i);
				}
				else if (matchText(buffer, i, "MemTotal")) {
					i += MemTotalIndex;
					memTotal = extractMemValue(buffer, i);
				}

				// Moves i to the newline that ends the current line, bounded by the buffer size.
				while (i < KB && buffer[i] != '\n') {
					i++;
				}
			}

			// Converts kB to MB, e.g. MemTotal 2048000 kB gives 2000.
			totalMemory.activeTotal = active / KB_F;
			totalMemory.inActiveTotal = inactive / KB_F;
			totalMemory.memFree = memFree / KB_F;
			totalMemory.memCache = cached / KB_F;
			totalMemory.memSwapCache = swapCached / KB_F;
			totalMemory.memTotal = memTotal / KB_F;
		} catch (FileNotFoundException ex) {
			Logger.debug("getMemoryTotals", ex.getMessage());
		} catch (IOException ex) {
			Logger.debug("getMemoryTotals", ex.getMessage());
		}

		return totalMemory;
	}

	/**
	 * extractMemValue Byte配列から数値列を抽出する
	 */
	private static float extractMemValue(byte[] buffer, int i) {

		float ret = 0;

		// The scan stops at the newline, so a line with no digits yields 0 rather than the next
		// line's number. For example, a line ending ":   123456 kB" parses to 123456.
		while (i < buffer.length && buffer[i] != '\n') {
			if (buffer[i] >= '0' && buffer[i] <= '9') {
				int start = i;
				i++;

				while (i < buffer.length && buffer[i] >= '0' && buffer[i] <= '9'){
					i++;
				}

				String str = new String(buffer, start, i - start);
				try {
					ret = Float.parseFloat(str);
				} catch (NumberFormatException ignored) {}
				break;
			}
			i++;
		}
		return ret;
	}

	/**
	 * matchText Byte配列が特定の文字列と一致するか判断する
	 */
	private static boolean matchText(byte[] buffer, int index, String text) {
		int N = text.length();
		// The text must be followed by at least one more byte, so a label that ends exactly at the
		// buffer end does not match. Bytes are compared with chars, which works for ASCII labels.
		if (index + N >= buffer.length) {
			return false;
		}
		for (int i = 0; i < N; i++) {
			if (buffer[index + i] != text.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * outputMemoryinfo informationMBずつメモリを確保しながらメモリ情報をログに出力し続ける
	 */
	public void outputMemoryinfo(int information){
		final Activity activity = ActivityUtility.getCurrentActivity();
		if(activity == null) {
			return;
		}

		// Holds a reference to every allocated block so none can be collected. Its size is the
		// first logged column, and size times information is the number of MB held.
		List<byte[]> list = new ArrayList<byte[]>();
		try{
			// Read once before the loop, so the /proc/meminfo columns repeat the same values on
			// every row.
			MemoryTotals totalMemory = getMemoryTotals();
			Logger.info("MemoryInfo","Header:buffer_size"
					,"availMem"
					,"threshold"
					,"lowMemory"
					,"TotalPrivate"
					,"TotalPss"
					,"TotalShared"
					,"native:total"
					,"native:used"
					,"native:free"
					,"vm:total"
					,"vm:keep"
					,"vm:used"
					,"vm:free",
					"ActiveFree","InActiveFree","MemFree","MemCache"
					,"Active"
					,"InActive"
					,"MemTotal");

			Runtime rt = Runtime.getRuntime();
			// The loop ends only at the break below or when the catch below receives an Exception.
			while(true){
				ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memoryInfo);

				Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
				// Breaks only when the array is non-null and empty.
				if(memInfo != null && memInfo.length < 1) {
					break;
				}

				Logger.info("MemoryInfo","Data:",
						String.valueOf(list.size())
						,formatLong(memoryInfo.availMem / MB_L)
						,formatLong(memoryInfo.threshold / MB_L)
						,String.valueOf(memoryInfo.lowMemory)
						,formatFloat(memInfo[0].getTotalPrivateDirty() / KB_F)
						,formatFloat(memInfo[0].getTotalPss() / KB_F)
						,formatFloat(memInfo[0].getTotalSharedDirty() / KB_F)
						,formatLong(Debug.getNativeHeapSize() / MB_L)
						,formatLong(Debug.getNativeHeapAllocatedSize() / MB_L)
						,formatLong(Debug.getNativeHeapFreeSize() / MB_L)
						,formatLong(rt.maxMemory() / MB_L)
						,formatLong(rt.totalMemory() / MB_L)
						,formatLong((rt.totalMemory() - rt.freeMemory()) / MB_L)
						,formatLong(rt.freeMemory()  / MB_L)
						,formatFloat(totalMemory.activeTotal + totalMemory.memFree)
						,formatFloat(totalMemory.inActiveTotal + totalMemory.memFree)
						,formatFloat(totalMemory.memFree)
						,formatFloat(totalMemory.memCache)
						,formatFloat(totalMemory.activeTotal)
						,formatFloat(totalMemory.inActiveTotal)
						,formatFloat(totalMemory.memTotal));
				// Grows held memory by information MB each pass. If information is 0, only empty
				// arrays are added. If information is 2048, the int product overflows to a
				// negative size, and the resulting NegativeArraySizeException ends the loop.
				list.add(new byte[MB * information]);
			}
		} catch(Exception e) {
			Logger.debug("MemoryInfo", e.getMessage());
		}
	}

	/**
	 * Formats with two decimals in the default locale, so the decimal separator can differ between
	 * devices.
	 */
	private static String formatFloat(float value) {
		return String.format("%.2f", value);
	}
	private static String formatLong(long value) {
		return String.format("%d", value);
	}
}
