/*
 * Schedules a single wakeup alarm that fires delayMinutes after the last schedule call. Callers
 * can hold it off with nested suspend/resume pairs. Every schedule call cancels the pending alarm
 * first, so repeated calls push the deadline back. Nothing is scheduled while suspendCount is
 * above zero.
 */
package com.belrobex.dixim.android.dms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.SystemClock;

/**
 * 呼び出しがない時間が特定時間続いたときのアラーム発令を行うクラス.
 */
class DelayedAlarm {
	private final AlarmManager alarmManager;
	private final PendingIntent pendingIntent;
	private int delayMinutes = 0;
	private int suspendCount = 0;

	public DelayedAlarm(AlarmManager alarmManager, PendingIntent pendingIntent) {
		this.alarmManager = alarmManager;
		this.pendingIntent = pendingIntent;
	}

	/**
	 * アラームを発令する時間間隔を設定する.
	 * 
	 * @param delayMinutes 分単位の間隔.
	 */
	void setDelayMinutes(int delayMinutes) {
		// Takes effect at the next schedule call; an alarm already pending keeps its old deadline.
		this.delayMinutes = delayMinutes;
	}

	/**
	 * 設定済みのアラームを取り消し, スケジューリング可能であれば遅延アラームを設定します.
	 */
	public synchronized void schedule() {
		cancelAlarm();
		if (isIdle()) {
			long nowMillis = SystemClock.elapsedRealtime();
			// With delayMinutes 5 the deadline is now plus 5 * 60 * 1000 = 300000 ms, on a clock
			// that counts sleep time and wakes the device.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nowMillis + delayMinutes * 60 * 1000,
					pendingIntent);
		}
	}

	/**
	 * 遅延アラームをリセットします.
	 */
	public synchronized void cancelAlarm() {
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * アラームのスケジューリングを再開指定するまで行われなくします.
	 */
	public synchronized void suspend() {
		cancelAlarm();
		++suspendCount;
	}

	/**
	 * アラームのスケジューリングを再開します.
	 */
	public synchronized void resume() {
		// Each suspend needs one matching resume; only the resume that brings the count back to
		// zero reschedules.
		--suspendCount;
		if (isIdle()) {
			schedule();
		}
	}

	/**
	 * スケジューリング可能状態であればtrueを返します.
	 */
	public synchronized Boolean isIdle() {
		return (suspendCount == 0);
	}
}
