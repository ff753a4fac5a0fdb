package org.tordatix.app

import android.content.Context

/** App settings and sync state, kept in one SharedPreferences file. */
object Prefs {

    private fun sp(ctx: Context) = ctx.getSharedPreferences("tordatix", Context.MODE_PRIVATE)
    private fun put(ctx: Context, key: String, value: String) = sp(ctx).edit().putString(key, value).apply()
    private fun get(ctx: Context, key: String, def: String = "") = sp(ctx).getString(key, def) ?: def

    fun isConnected(ctx: Context) = sp(ctx).getBoolean("connected", false)
    fun setConnected(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean("connected", on).apply()

    fun syncUrl(ctx: Context) = get(ctx, "syncUrl")
    fun setSyncUrl(ctx: Context, url: String) = put(ctx, "syncUrl", url)

    /** Time of the last successful sync, epoch ms; 0 when there was none. */
    fun lastSync(ctx: Context) = sp(ctx).getLong("lastSync", 0L)
    fun setLastSync(ctx: Context, ms: Long) = sp(ctx).edit().putLong("lastSync", ms).apply()

    fun lastResult(ctx: Context) = get(ctx, "lastResult")
    fun setLastResult(ctx: Context, s: String) = put(ctx, "lastResult", s)

    /** The fast's milestones as a JSON array of hours after its start. */
    fun milestones(ctx: Context) = get(ctx, "milestones", "[]")
    fun setMilestones(ctx: Context, json: String) = put(ctx, "milestones", json)

    fun fastAlerts(ctx: Context) = sp(ctx).getBoolean("fastAlerts", true)
    fun setFastAlerts(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean("fastAlerts", on).apply()

    // Reminder times as "HH:mm"; blank means off.
    fun weighTime(ctx: Context) = get(ctx, "weighTime")
    fun setWeighTime(ctx: Context, hhmm: String) = put(ctx, "weighTime", hhmm)
    fun eveningTime(ctx: Context) = get(ctx, "eveningTime")
    fun setEveningTime(ctx: Context, hhmm: String) = put(ctx, "eveningTime", hhmm)
    fun nudgeTime(ctx: Context) = get(ctx, "nudgeTime")
    fun setNudgeTime(ctx: Context, hhmm: String) = put(ctx, "nudgeTime", hhmm)
}
