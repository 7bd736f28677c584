/*
 * Stores one persisted alert setting per type key and hands out its queued occurrences one at a
 * time. The string key drives every lookup: typeID, help, helpTitle and schedule each switch on
 * "1" to "5", with their own fallback for null or other keys. schedule() dispatches to a per-type
 * method that reads the head of the scheduler list. When that head's fire date is now or later,
 * the method returns a detached copy and deletes the head inside a write transaction, so each
 * successful call consumes one entry.
 */
package garnerio.info.Garnerio.model

import android.util.Log

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.tools.Alerts
import garnerio.info.Garnerio.tools.AlertFrequencyDaily

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

import java.util.Date

open class Alert : RealmObject() {
    @PrimaryKey
    @Required
    var type: String? = null
    var action: String = "alert_action"
    var active: Boolean? = false
    var startTime: Date? = null
    var endTime: Date? = null
    var startNoAlertTime: Date? = null
    var endNoAlertTime: Date? = null
    var awakeningTime: Date? = null
    var reportAlertTime: Date? = null
    var biteAlertTime: Date? = null
    var frequency: Int? = AlertFrequencyDaily.TWENTYFIVE.frequency
    var message: String = ""
    var picture: String = ""
    var sound: Sound? = null
    /**
     * Queue of upcoming occurrences; the schedule methods only read and delete index 0, so the
     * list order decides which occurrence comes next.
     */
    var scheduler: RealmList<Scheduler>? = null
    var nextScheduled: Scheduler? = null
    var repeatPeriod: Int? = null

    /**
     * Maps the stored key to the matching Alerts constant, e.g. "4" gives Alerts.REPOR.type; any
     * other key or null gives -1.
     */
    fun typeID(): Int {
        return if (type != null) {
            when (type) {
                "1" -> Alerts.DAILY.type
                "2" -> Alerts.NIGHTLY.type
                "3" -> Alerts.AWAKENING.type
                "4" -> Alerts.REPOR.type
                "5" -> Alerts.BITE.type
                else -> -1
            }
        } else -1
    }

    /**
     * Only keys "2" and "3" count as not daily; null, "1", "4", "5" and unknown keys all return
     * true.
     */
    fun isDaily(): Boolean {
        return if (type != null) {
            when (type) {
                "2", "3" -> false
                else -> true
            }
        } else true
    }

    /**
     * Returns a help key string per type, or an empty string for null or unknown keys.
     */
    fun help(): String {
        return if (type != null) {
            when (type) {
                "1" -> "garnerio-setting-alert-diurni"
                "2" -> "garnerio-setting-alert-notturni"
                "3" -> "garnerio-setting-alert-risveglio"
                "4" -> "garnerio-setting-alert-report"
                "5" -> "garnerio-setting-alert-bite"
                else -> ""
            }
        } else ""
    }

    /**
     * Returns a string resource id per type, with -1 for null or unknown keys, which is not a real
     * resource id.
     */
    fun helpTitle(): Int {
        return if (type != null) {
            when (type) {
                "1" -> R.string.garnerio_setting_alert_diurni_title
                "2" -> R.string.garnerio_setting_alert_notturni_title
                "3" -> R.string.garnerio_setting_alert_risveglio_title
                "4" -> R.string.garnerio_setting_report_title
                "5" -> R.string.garnerio_setting_alert_bite_title
                else -> -1
            }
        } else -1
    }

    /**
     * Unlike the lookups above, a null or unknown key falls back to the daily logic rather than to
     * a sentinel value.
     */
    fun schedule(): Scheduler? {
        return if (type != null) {
            when (type) {
                "1" -> scheduleDaily()
                "2" -> scheduleNightly()
                "3" -> scheduleAwakening()
                "4" -> scheduleReport()
                "5" -> scheduleBite()
                else -> scheduleDaily()
            }
        } else scheduleDaily()
    }

    /**
     * Each call yields at most one entry. With head H due tomorrow, it returns a copy of H and
     * removes H. With H due yesterday and the next entry due tomorrow, it removes H, recurses and
     * returns the next one. Returns null when the list is null, empty, or holds only past entries.
     */
    fun scheduleDaily(): Scheduler? {

        var scheduleSelected: Scheduler? = null
        Log.v("Daily scheduler", "scheduler $scheduler")

        //in case schedule is outdated or does not exists
        if(scheduler != null && scheduler!!.size > 0) {
            // Each branch closes this instance before returning or recursing, so the recursive
            // call opens its own.
            val realm = Realm.getDefaultInstance()

            val schedule = scheduler?.first()
            Log.v("Daily scheduler", "schedule $schedule")
            Log.v("Daily scheduler", "fire date ${schedule?.fireDate?.toString()}")
            if (schedule != null && schedule.fireDate!! >= Date()) { //if next alert is scheduled in the future.

                // copyFromRealm makes an unmanaged copy, which stays readable after the managed
                // row is deleted and the Realm is closed.
                scheduleSelected = realm.copyFromRealm(schedule)
                // deleteFromRealm must run inside a write transaction.
                realm.beginTransaction()
                scheduler?.get(0)?.deleteFromRealm() //remove the first schedule for futher alert
                realm.commitTransaction()
                realm.close()


            } else { //outdated entry: remove it and look at the next one
                realm.beginTransaction()
                scheduler?.get(0)?.deleteFromRealm()
                realm.commitTransaction()
                realm.close()
                // Each pass deletes one entry, so the recursion ends once a future entry is found
                // or the list runs out.
                return scheduleDaily()
            }
        }



            Log.v("Alert",scheduleSelected.toString())
        Log.v("Next Daily scheduler", "fire date ${scheduleSelected?.fireDate?.toString()}")

        return scheduleSelected
    }

    /**
     * Same consume-or-discard logic as scheduleDaily, without the extra logging.
     */
    fun scheduleNightly(): Scheduler?{

        var scheduleSelected: Scheduler? = null

        //in case schedule is outdated or does not exists
        if(scheduler != null && scheduler!!.size > 0) {
            val realm = Realm.getDefaultInstance()

            val schedule = scheduler?.first()
            if (schedule != null && schedule.fireDate!! >= Date() ) { //if next alert is scheduled in the future.

                scheduleSelected = realm.copyFromRealm(schedule)
                realm.beginTransaction()
                scheduler?.get(0)?.deleteFromRealm() //remove the first schedule for futher alert
                realm.commitTransaction()
                realm.close()


            } else { //outdated entry: remove it and look at the next one
                realm.beginTransaction()
                scheduler?.get(0)?.deleteFromRealm()
                realm.commitTransaction()
                realm.close()
                return scheduleNightly()
            }
        }

        Log.v("Alert",scheduleSelected.toString())
        return scheduleSelected
    }

    /**
     * Unlike the daily and nightly versions, a past head entry is neither deleted nor skipped. The
     * method returns null and leaves the list unchanged.
     */
    fun scheduleAwakening(): Scheduler?{
        var scheduleSelected: Scheduler? = null

        //in case schedule is outdated or does not exists
        if(scheduler != null && scheduler!!.size> 0) {
            val realm = Realm.getDefaultInstance()

            val schedule = scheduler?.first()
            if (schedule != null && schedule.fireDate!! >= Date() ) { //if next alert is scheduled in the future.

                scheduleSelected = realm.copyFromRealm(schedule)
                realm.beginTransaction()
                scheduler?.get(0)?.deleteFromRealm() //remove the first schedule for futher alert
                realm.commitTransaction()
            }
            // Closed on both paths, after the transaction when one ran.
            realm.close()
        }

        Log.v("Alert",scheduleSelected.toString())
        return scheduleSelected
    }

    /**
     * Same one-shot logic as scheduleAwakening: only a head entry dated now or later is returned
     * and removed.
     */
    fun scheduleReport(): Scheduler?{
        var scheduleSelected: Scheduler? = null

        //in case schedule is outdated or does not exists
        if(scheduler != null && scheduler!!.size> 0) {
            val realm = Realm.getDefaultInstance()

            val schedule = scheduler?.first()
            if (schedule != null && schedule.fireDate!! >= Date() ) { //if next alert is scheduled in the future.

                scheduleSelected = realm.copyFromRealm(schedule)
                realm.beginTransaction()
                scheduler?.get(0)?.deleteFromRealm() //remove the first schedule for futher alert
                realm.commitTransaction()
            }
            realm.close()
        }

        Log.v("Alert",scheduleSelected.toString())
        return scheduleSelected
    }

    /**
     * Identical to scheduleReport: consumes the head only when its fire date is not in the past.
     */
    fun scheduleBite(): Scheduler?{
        var scheduleSelected: Scheduler? = null

        //in case schedule is outdated or does not exists
        if(scheduler != null && scheduler!!.size> 0) {
            val realm = Realm.getDefaultInstance()

            val schedule = scheduler?.first()
            if (schedule != null && schedule.fireDate!! >= Date() ) { //if next alert is scheduled in the future.

                scheduleSelected = realm.copyFromRealm(schedule)
                realm.beginTransaction()
                scheduler?.get(0)?.deleteFromRealm() //remove the first schedule for futher alert
                realm.commitTransaction()
            }
            realm.close()
        }

        Log.v("Alert",scheduleSelected.toString())
        return scheduleSelected    }

    /**
     * True only for a non-null, non-empty list. A past-dated head still counts, so
     * scheduleAwakening can return null even when this is true.
     */
    fun hasSchedule(): Boolean {
        return if (scheduler == null) false else !(scheduler!!.size <= 0)
    }


}
