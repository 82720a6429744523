/*
 * Logs memory use by polling, either the native heap of this process or the private dirty memory
 * of a process given by pid. Each monitor wraps its polling loop in a FutureTask and calls run()
 * directly, so the loop runs on the caller's thread and returns only when the loop breaks. An
 * exception inside the loop, such as an interrupted sleep, is captured by the FutureTask rather
 * than thrown to the caller. getTotalRamInKb separately reads total device RAM.
 */
package com.Allabex;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

public class MemoryMonitor
{
	public static void monitorThisProcess()
	{
		FutureTask<Void> future = new FutureTask<>(() -> logNativeHeapUsage());
		future.run();
	}

	/**
	 * Samples native heap size and free size in KB every 2 seconds and logs each sample with the
	 * running peak. The loop ends only when the heap size is under 1 KB; for example, 1023 bytes
	 * divides down to 0.
	 */
	private static Void logNativeHeapUsage () throws Exception
	{
		long currentNativeHeapUsed = 0;
		long peakNativeHeapUsed = 0;
		long currentNativeHeapFree = 0;
		do
		{
			// get Native Heap used
			currentNativeHeapUsed = Debug.getNativeHeapSize() / 1024;
			currentNativeHeapFree = Debug.getNativeHeapFreeSize() / 1024;

			if (currentNativeHeapUsed < 1)
				break;

			if (currentNativeHeapUsed > peakNativeHeapUsed)
			{
				peakNativeHeapUsed = currentNativeHeapUsed;
			}

			String logBuffer = "This process, Current usage: " + currentNativeHeapUsed + " KB, Peak usage: " + peakNativeHeapUsed + " KB, Free: " + currentNativeHeapFree + " KB";
			Log.i("MemoryMonitor", logBuffer);

			Thread.sleep(2000);

		} while (true);

		return null;
	}

	/**
	 * Reads the private "pid" field of the Process object through reflection. Any failure leaves
	 * pid at -1, and an error is logged instead of monitoring.
	 */
	public static void monitorProcess(Process otherProcess)
	{
		int pid = -1;
		try
		{
			Field f = otherProcess.getClass().getDeclaredField("pid");
			f.setAccessible(true);
			pid = (Integer) f.get(otherProcess);
		}
		catch (Exception e)
		{
		}

		if (pid > 0)
		{
			monitorProcess(pid);
		}
		else
		{
			Log.e("MemoryMonitor", "monitorProcess - Could not get pid of Process object");
		}
	}

	public static void monitorProcess(int pid)
	{
		final ActivityManager activityManager = (ActivityManager)AllabexMaps.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

		if (activityManager != null)
		{
			final int[] myProcessIds = {pid};

			FutureTask<Void> future = new FutureTask<>(() -> logProcessMemoryUsage(activityManager, myProcessIds));
			future.run();
		}
	}

	/**
	 * Polls every 100 ms. The check compares logInterval before incrementing it, so it logs on the
	 * 11th sample and then on every 11th after that. The loop stops when no memory info comes back
	 * or private dirty memory is under 1 KB, and then logs the peak.
	 */
	private static Void logProcessMemoryUsage ( ActivityManager activityManager, int[] processIds ) throws Exception
	{
		int currentPrivateDirtyMemoryKb = 0;
		int peakPrivateDirtyMemoryKb = 0;
		int logInterval = 0;

		do
		{
			// get the private dirty memory of the process
			Debug.MemoryInfo[] memInfos = activityManager.getProcessMemoryInfo(processIds);

			if (memInfos.length <= 0)
				break;

			currentPrivateDirtyMemoryKb = memInfos[0].getTotalPrivateDirty();

			if (currentPrivateDirtyMemoryKb < 1)
				break;

			if (currentPrivateDirtyMemoryKb > peakPrivateDirtyMemoryKb)
			{
				peakPrivateDirtyMemoryKb = currentPrivateDirtyMemoryKb;
			}

			if (logInterval++ == 10)
			{
				logInterval = 0;
				String logBuffer = "PID: " + processIds[0] + ", Current usage: " + currentPrivateDirtyMemoryKb + " KB, Peak usage: " + peakPrivateDirtyMemoryKb + " KB";
				Log.i("MemoryMonitor", logBuffer);
			}

			Thread.sleep(100);

		} while (true);

		String logBuffer = "PID: " + processIds[0] + " Finished, Peak usage: " + peakPrivateDirtyMemoryKb + " KB";
		Log.i("MemoryMonitor", logBuffer);

		return null;
	}

	@SuppressLint("NewApi")
	public static long getTotalRamInKb()
	{
		final ActivityManager activityManager = (ActivityManager) AllabexMaps.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		// totalMem is in bytes, so 4294967296 bytes gives 4194304 KB.
		return mi.totalMem / 1024;
	}

}
