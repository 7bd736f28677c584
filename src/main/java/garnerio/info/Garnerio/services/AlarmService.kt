/*
 * Seeds, stores and schedules five kinds of alerts, each an Alert row in the default Realm picked
 * by its type string "1" to "5": daily, nightly, awakening, report and bite. The create*Alert
 * methods upsert a row with a default sound, times of day, picture and frequency. The
 * create*AlertScheduler methods turn those times of day into Scheduler rows dated today or
 * tomorrow and append them to the alert's scheduler list. toggleAlert is the usual entry point: it
 * deletes the old Scheduler rows, then either rebuilds them and passes one to
 * GarneRioAlarmReceiver through scheduleAlertManagerClock, or cancels the alert's pending
 * broadcast. Every Realm write runs between beginTransaction and commitTransaction on the calling
 * thread's default Realm.
 */
package garnerio.info.Garnerio.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

import garnerio.info.Garnerio.GarneRioAlarmReceiver
import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.model.Alert
import garnerio.info.Garnerio.model.Scheduler
import garnerio.info.Garnerio.model.Sound
import garnerio.info.Garnerio.tools.AlertFrequencyBiteAlert
import garnerio.info.Garnerio.tools.AlertFrequencyDaily
import garnerio.info.Garnerio.tools.AlertFrequencyNightly

import io.realm.Realm

import java.util.Calendar
import java.util.Date

object AlarmService {
    private val TAG = "AlarmService"
    private const val PERIOD = 15000

    /**
     * JSON bodies upserted as Sound rows for newly seeded alerts; the daily default and the
     * generic default have identical text.
     */
    private val DAILY_ALERT_DEFAULT_SOUND = "{\"soundID\":\"1\",\"enabled\":true,\"daily\":true,\"soundName\" :\"giorno_1.mp3\" }"
    private val NIGTHLY_ALERT_DEFAULT_SOUND = "{\"soundID\":\"26\",\"enabled\":true,\"daily\":false,\"soundName\" :\"giorno_6.mp3\" }"
    private val ALERT_DEFAULT_SOUND = "{\"soundID\":\"1\",\"enabled\":true,\"daily\":true,\"soundName\" :\"giorno_1.mp3\" }"

    /**
     * Picture names written into alert.picture by the matching create*Alert method.
     */
    val DAILY_ALERT_PICTURE = "sun_7"
    val NIGHTLY_ALERT_PICTURE = "moon_7"
    val AWAKENING_ALERT_PICTURE = "clock_alarm_7"
    val REPORT_ALERT_PICTURE = "file_time_7"
    val BITE_ALERT_PICTURE = "tooth"

    /**
     * Set to true by the daily and nightly scheduler builders whenever they use a quiet span;
     * nothing in this object sets it back to false.
     */
    private var hasInterval: Boolean = false


    /**
     * Seeds only the daily (type "1"), awakening ("3") and report ("4") rows, each in its own
     * transaction; nightly ("2") and bite ("5") rows are not created here.
     */
    fun createDeafultAlarms(){

        val realm = Realm.getDefaultInstance()

        createDalyAlert(realm)
        createAwakeningyAlert(realm)
        createReportAlert(realm)
    }


    /**
     * Upserts the active type "1" row with an 08:00–22:00 window and a 12:30–14:30 quiet span.
     * Only hour and minute of these dates matter, because createDailyAlertScheduler overwrites
     * year, month and day later; seconds and milliseconds are kept from the moment of this call.
     */
    fun createDalyAlert(realm: Realm){
        realm.beginTransaction()
        // createOrUpdateObjectFromJson updates the Alert row matched by this JSON or creates it,
        // so calling this again resets the fields below on that row.
        val alert = realm.createOrUpdateObjectFromJson(Alert::class.java, "{\"type\":\"1\"}")

        val now = Calendar.getInstance()


        alert.active = true
        alert.sound = realm.createOrUpdateObjectFromJson(Sound::class.java,
                DAILY_ALERT_DEFAULT_SOUND
        )

        now.set(Calendar.HOUR_OF_DAY, 8)
        now.set(Calendar.MINUTE, 0)
        alert.startTime = now.time

        now.set(Calendar.HOUR_OF_DAY, 22)
        now.set(Calendar.MINUTE, 0)
        alert.endTime = now.time

        now.set(Calendar.HOUR_OF_DAY, 12)
        now.set(Calendar.MINUTE, 30)
        alert.startNoAlertTime = now.time

        now.set(Calendar.HOUR_OF_DAY, 14)
        now.set(Calendar.MINUTE, 30)
        alert.endNoAlertTime = now.time

        alert.picture = AlarmService.DAILY_ALERT_PICTURE

        alert.frequency = AlertFrequencyDaily.TWENTY.frequency
        realm.commitTransaction()
    }


    /**
     * Upserts the inactive type "2" row spanning 22:00 to 06:00 with a 02:00–05:00 quiet span. All
     * four times carry today's date, so the end and quiet times sort before the start until
     * createNightlyAlertScheduler moves them past midnight.
     */
    fun createNightlyAlert(realm: Realm){
        realm.beginTransaction()
        val now = Calendar.getInstance()
        val alert:Alert = realm.createOrUpdateObjectFromJson(Alert::class.java, "{\"type\":\"2\"}")
        alert.active = false
        alert.sound = realm.createOrUpdateObjectFromJson(Sound::class.java,
                NIGTHLY_ALERT_DEFAULT_SOUND
        )

        now.set(Calendar.HOUR_OF_DAY, 22)
        now.set(Calendar.MINUTE, 0)
        alert.startTime = now.time

        now.set(Calendar.HOUR_OF_DAY, 6)
        now.set(Calendar.MINUTE, 0)
        alert.endTime = now.time

        now.set(Calendar.HOUR_OF_DAY, 2)
        now.set(Calendar.MINUTE, 0)
        alert.startNoAlertTime = now.time

        now.set(Calendar.HOUR_OF_DAY, 5)
        now.set(Calendar.MINUTE, 0)
        alert.endNoAlertTime = now.time

        alert.picture = AlarmService.NIGHTLY_ALERT_PICTURE

        alert.frequency = AlertFrequencyNightly.TWO.frequency
        realm.commitTransaction()
    }

    /**
     * Upserts the inactive type "3" row with a single awakening time of 07:30 and no window or
     * quiet span.
     */
    fun createAwakeningyAlert(realm: Realm){
        realm.beginTransaction()
        val now = Calendar.getInstance()
        val alert = realm.createOrUpdateObjectFromJson(Alert::class.java, "{\"type\":\"3\"}")

        alert.active = false
        alert.sound = realm.createOrUpdateObjectFromJson(Sound::class.java, ALERT_DEFAULT_SOUND)

        now.set(Calendar.HOUR_OF_DAY, 7)
        now.set(Calendar.MINUTE, 30)
        alert.awakeningTime = now.time

        alert.picture = AlarmService.AWAKENING_ALERT_PICTURE

        alert.frequency = AlertFrequencyNightly.ONE.frequency
        realm.commitTransaction()

    }

    /**
     * Upserts the active type "4" row with a single report time of 22:00.
     */
    fun createReportAlert(realm: Realm){
        realm.beginTransaction()
        val now = Calendar.getInstance()
        val alert = realm.createOrUpdateObjectFromJson(Alert::class.java, "{\"type\":\"4\"}")

        alert.active = true
        alert.sound = realm.createOrUpdateObjectFromJson(Sound::class.java, ALERT_DEFAULT_SOUND)

        now.set(Calendar.HOUR_OF_DAY, 22)
        now.set(Calendar.MINUTE, 0)
        alert.reportAlertTime = now.time

        alert.picture = AlarmService.REPORT_ALERT_PICTURE

        alert.frequency = AlertFrequencyNightly.ONE.frequency
        realm.commitTransaction()

    }

    /**
     * Upserts the inactive type "5" row with a single bite-alert time of 20:00.
     */
    fun createBiteAlert(realm: Realm){
        realm.beginTransaction()
        val now = Calendar.getInstance()
        val alert = realm.createOrUpdateObjectFromJson(Alert::class.java, "{\"type\":\"5\"}")

        alert.active = false
        alert.sound = realm.createOrUpdateObjectFromJson(Sound::class.java, ALERT_DEFAULT_SOUND)

        now.set(Calendar.HOUR_OF_DAY, 20)
        now.set(Calendar.MINUTE, 0)
        alert.biteAlertTime = now.time

        alert.picture = BITE_ALERT_PICTURE

        alert.frequency = AlertFrequencyBiteAlert.THIRTY.frequency
        realm.commitTransaction()
    }

    /**
     * Passes the Scheduler that alert.schedule() returns to GarneRioAlarmReceiver.scheduleAlarms.
     * A null alert is only logged at first, but it throws NullPointerException once the result
     * turns out to be null.
     */
    fun scheduleAlertManagerClock(alert: Alert?, context: Context) {


        alert?.let{
            Log.v("AlertService", alert?.toString())
        }

        val scheduler = alert?.schedule()

        Log.v(TAG, scheduler?.toString() ?: "null")
        // When no Scheduler comes back, the alert's rows are rebuilt for the next day through
        // createAlertsForTomorow.
        if ( scheduler== null){
            alert ?: throw NullPointerException()
            createAlertsForTomorow(alert, context)
        }
        // scheduler still holds the value from before the rebuild, so this path logs and returns
        // without calling the receiver.
        if ( scheduler== null){
            Log.e(TAG,"Problems with scheduler caused by alarm settings " + alert?.toString())
            return
        }

        GarneRioAlarmReceiver.scheduleAlarms(context, scheduler)
    }

    /**
     * Runs toggleAlert for each type in the order daily, nightly, awakening, report, bite; a type
     * with no stored row is skipped.
     */
    fun scheduleAlerts(context: Context) {
        Log.v(TAG, "scheduleAlerts function")


        scheduleDailyAlerts(context)
        scheduleNightlyAlerts(context)
        scheduleAwakeningAlerts(context)
        scheduleReportAlerts(context)
        scheduleBiteAlerts(context)

    }

    /**
     * Returns the daily alert's frequency, falling back to AlertFrequencyDaily.TWENTY when the row
     * or its frequency is missing.
     */
    fun programmedAlertsCount() : Int{
        val alert = Realm.getDefaultInstance()
                ?.where(Alert::class.java)
                ?.equalTo("type", "1")
                ?.findFirst()

        alert?.let{
            return alert.frequency ?: AlertFrequencyDaily.TWENTY.frequency
        }
        return AlertFrequencyDaily.TWENTY.frequency

    }

    /**
     * Unlike toggleAlert, this does not delete the alert's existing Scheduler rows first, so the
     * new ones are appended to the list. A null active flag throws from the !! operator.
     */
    fun scheduleAlert(alert: Alert, context: Context) {

        if (alert.active!!) {
            createScheduler(alert, context)
            scheduleAlertManagerClock(alert, context)

        } else {
            unscheduleAlert(alert, context)
        }
    }

    /**
     * This and the four scheduleXAlerts methods below differ only in which lookup they call; each
     * does nothing when the row is absent.
     */
    fun scheduleDailyAlerts(context: Context) {

        val alert = dailyAlert()

        Log.v(TAG, "Daily Alert " + alert?.toString())
        alert?.let {
            toggleAlert(alert, context)
        }

    }

    fun scheduleNightlyAlerts(context: Context) {
        val alert = nightlyAlert()
        alert?.let {
            toggleAlert(alert, context)
        }

    }

    fun scheduleAwakeningAlerts(context: Context) {

        val alert = awakeningAlert()
        alert?.let {
            toggleAlert(alert, context)
        }

    }

    fun scheduleReportAlerts(context: Context) {

        val alert = reportAlert()
        alert?.let {
            toggleAlert(alert, context)
        }

    }

    fun scheduleBiteAlerts(context: Context) {

        val alert = biteAlert()
        alert?.let {
            toggleAlert(alert, context)
        }

    }

    /**
     * Returns the first Alert of type "1" from the thread's default Realm. The instance is not
     * closed here, so the managed object stays readable for the caller. The four lookups below
     * follow the same pattern for types "2" to "5".
     */
    fun dailyAlert(): Alert? {
        val realm = Realm.getDefaultInstance()

        realm?.let {
            return realm.where(Alert::class.java)
                    ?.equalTo("type", "1")
                    ?.findFirst()
        }

        return null
    }

    fun nightlyAlert(): Alert? {
        val realm = Realm.getDefaultInstance()

        realm?.let {
            return realm.where(Alert::class.java)
                    ?.equalTo("type", "2")
                    ?.findFirst()
        }

        return null
    }

    fun awakeningAlert(): Alert? {
        val realm = Realm.getDefaultInstance()
        realm?.let {
            return realm.where(Alert::class.java)
                    ?.equalTo("type", "3")
                    ?.findFirst()
        }

        return null
    }

    fun reportAlert(): Alert? {
        val realm = Realm.getDefaultInstance()
        realm?.let {
            return realm.where(Alert::class.java)
                    ?.equalTo("type", "4")
                    ?.findFirst()
        }
        return null
    }

    fun biteAlert(): Alert? {
        val realm = Realm.getDefaultInstance()
        realm?.let {
            return realm.where(Alert::class.java)
                    ?.equalTo("type", "5")
                    ?.findFirst()
        }

        return null
    }

    /**
     * Sends the alert to the builder for its type; a null or unknown type falls back to the daily
     * builder. tomorow is always passed through explicitly, so the builders' own defaults are not
     * used on this path.
     */
    fun createScheduler(alert: Alert, context: Context, tomorow: Boolean? = false) {

        alert.type?.let {
            when (alert.type) {
                "1" -> createDailyAlertScheduler(alert, context, tomorow)
                "2" -> createNightlyAlertScheduler(alert, context, tomorow)
                "3" -> createAwakeningAlertScheduler(alert, context, tomorow)
                "4" -> createReportAlertScheduler(alert, context, tomorow)
                "5" -> createBiteAlertScheduler(alert, context, tomorow)
                else -> createDailyAlertScheduler(alert, context, tomorow)
            }
        } ?: run  {
            createDailyAlertScheduler(alert, context, tomorow)
        }
    }


    /**
     * Adds count Scheduler rows spread evenly over interval milliseconds after startDate, each
     * pushed later by a random offset. Example: interval 16,200,000 ms (4.5 h) and count 7 give
     * delta 2,025,000 ms, so the fire times are startDate + 2,025,000·i for i = 1..7 plus jitter.
     */
    fun createSchedulers(alert: Alert, startDate: Calendar, interval: Long, count: Int) {

        val realm = Realm.getDefaultInstance()
        // Dividing by count+1 keeps every fire time strictly inside the span, so none lands
        // exactly on the start or the end; in the example the last one is at 14,175,000 ms,
        // 11:56:15 for an 08:00 start. Integer division drops the remainder.
        val delta = interval / (count+1)

        Log.v(TAG, "delta " + delta)
        Log.v(TAG, "count " + count)

        realm?.beginTransaction()
        for (i in 1..count) {

            val scheduler = realm?.createObject(Scheduler::class.java)
            // random time to be added to schedulation time
            // init with 5 minutes max
            var random = (Math.random() * 5 * 60 * 1000).toLong()
            Log.v(TAG, "random " + random)

            // i*delta is Int times Long, so the product is computed in Long and does not overflow
            // for day-length spans.
            scheduler?.fireDate = Date(startDate.timeInMillis + random +   i * delta)
            Log.v(TAG, "firedate " + scheduler?.fireDate)

            // Each row copies the alert's request code, type and message, which identify the alert
            // the row belongs to.
            scheduler?.requestCode = alert.typeID()
            scheduler?.alertID = alert.type
            scheduler?.name = alert.message
            scheduler?.let{
                Log.v(TAG, scheduler.toString())
            }

            // Appending to alert.scheduler needs the write transaction opened above on the default
            // Realm, and the alert's list must be non-null or !! throws.
            alert.scheduler!!.add(scheduler!!)

        }
        realm?.commitTransaction()

        Log.v(TAG, "scheduler" + alert.scheduler?.toString())
        Log.v(TAG, "alert" + alert.toString())
        // Balances the getDefaultInstance call at the top of this method.
        realm?.close()
    }



    /**
     * Builds the daily alert's Scheduler rows for one day. It moves the stored start, end and
     * quiet times onto today's date, or onto tomorrow's when the window has already closed or
     * dayTomorrow is true. It then spreads frequency entries over the window, leaving out the
     * quiet span.
     */
    fun createDailyAlertScheduler(alert: Alert, context: Context, dayTomorrow:Boolean? = false) {

        // Get alert start time;
        // its years, months and days components will be replaced
        // with the current one

        val start = Calendar.getInstance()
        start.time = alert.startTime


        val end = Calendar.getInstance()
        end.time = alert.endTime


        val now = Calendar.getInstance()
        now.time = Date()

        // Only hours are compared: with the end at 22:00, a call at 22:40 stays on today (22 > 22
        // is false), while a call at 23:05 moves to tomorrow.
        var changeDay = (now.get(Calendar.HOUR_OF_DAY) > end.get(Calendar.HOUR_OF_DAY))
        changeDay =  changeDay || dayTomorrow == true

        if (changeDay) {
            start.set(Calendar.MONTH, now.get(Calendar.MONTH))
            start.set(Calendar.YEAR, now.get(Calendar.YEAR))
            // Calendar is lenient by default, so on the 31st, day 32 becomes the 1st of the next
            // month when the time is read.
            start.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1)

            end.set(Calendar.MONTH, now.get(Calendar.MONTH))
            end.set(Calendar.YEAR, now.get(Calendar.YEAR))
            end.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1)
        } else {
            start.set(Calendar.MONTH, now.get(Calendar.MONTH))
            start.set(Calendar.YEAR, now.get(Calendar.YEAR))
            start.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH))

            end.set(Calendar.MONTH, now.get(Calendar.MONTH))
            end.set(Calendar.YEAR, now.get(Calendar.YEAR))
            end.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH))
        }


        Log.v(TAG, "day start " + start?.time?.toString())
        Log.v(TAG, "day end " + end?.time?.toString())


        // Number of alerts scheduled for day
        val count = alert.frequency ?: AlertFrequencyDaily.TWENTY.frequency
        // With no quiet span this is the whole window, 14 h or 50,400,000 ms for the 08:00–22:00
        // default.
        val dayInterval = end.timeInMillis - start.timeInMillis

        // A quiet span counts only when both ends are set and differ; equal ends fall through to a
        // single span over the whole window.
        if (alert.startNoAlertTime != null && alert.endNoAlertTime != null && alert.startNoAlertTime != alert.endNoAlertTime) {

            hasInterval = true

            val startHole = Calendar.getInstance()
            startHole.time = alert.startNoAlertTime

            val endHole = Calendar.getInstance()
            endHole.time = alert.endNoAlertTime

            // The quiet span gets the same date as the window, so both differences below are taken
            // within one calendar day.
            if (changeDay) {
                startHole.set(Calendar.MONTH, now.get(Calendar.MONTH))
                startHole.set(Calendar.YEAR, now.get(Calendar.YEAR))
                startHole.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1)

                endHole.set(Calendar.MONTH, now.get(Calendar.MONTH))
                endHole.set(Calendar.YEAR, now.get(Calendar.YEAR))
                endHole.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1)
            } else {
                startHole.set(Calendar.MONTH, now.get(Calendar.MONTH))
                startHole.set(Calendar.YEAR, now.get(Calendar.YEAR))
                startHole.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH))

                endHole.set(Calendar.MONTH, now.get(Calendar.MONTH))
                endHole.set(Calendar.YEAR, now.get(Calendar.YEAR))
                endHole.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH))
            }

            // Time span before the hole
            val intervalCount1 = startHole.timeInMillis - start.timeInMillis

            // Time span after the hole
            val intervalCount2 = end.timeInMillis - endHole.timeInMillis

            val totIntervalCount = intervalCount1 + intervalCount2

            // Alerts are split between the two spans in proportion to their length
            if (totIntervalCount <= 0) {
                Log.e(TAG, "Problems with alert times " + alert.toString())

                Toast.makeText(context, R.string.alert_scheduling_erorr, Toast.LENGTH_LONG).show()
                return
            }

            // Long division truncates. Defaults with a frequency of 20: span 1 is 08:00–12:30 =
            // 16,200,000 ms and span 2 is 14:30–22:00 = 27,000,000 ms. 20·16,200,000 / 43,200,000
            // = 7.5 gives 7, and the remainder 13 goes to the second span.
            val count1 = ((count * intervalCount1 )/(totIntervalCount)).toInt()

            val count2 = count - count1

            Log.v(TAG, "count " +  count)
            Log.v(TAG, "count1 " + count1)
            Log.v(TAG, "count2 " + count2)

            if ( count1 > 0 ){
                createSchedulers(alert, start,  intervalCount1,count1)
            }

            if ( count2 > 0 ){
                // The second batch counts from the end of the quiet span, so no entry falls inside
                // it.
                createSchedulers(alert, endHole,  intervalCount2,count2)
            }

        } else if ( count > 0 ){
            createSchedulers(alert, start,  dayInterval,count)
        }

    }

    /**
     * Builds the nightly alert's Scheduler rows for a window that may cross midnight. It dates the
     * times today, or tomorrow when tomorow is true, moves a window starting at or before noon one
     * day ahead, and pushes the end and quiet times past midnight when their hour is earlier than
     * the start. It then splits frequency entries around the quiet span as the daily builder does.
     */
    fun createNightlyAlertScheduler(alert: Alert, context: Context, tomorow: Boolean? = false) {

        Log.v(TAG, alert.toString())
        // Get alert start time;

        // its years, months and days components will be replaced
        // with the current ones


        val start = Calendar.getInstance()
        start.time = alert.startTime

        val end = Calendar.getInstance()
        end.time = alert.endTime


        val now = Calendar.getInstance()
        now.time = Date()

        if (tomorow == true) {
            start.set(Calendar.MONTH, now.get(Calendar.MONTH))
            start.set(Calendar.YEAR, now.get(Calendar.YEAR))
            start.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1)

            end.set(Calendar.MONTH, now.get(Calendar.MONTH))
            end.set(Calendar.YEAR, now.get(Calendar.YEAR))
            end.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1 )
        } else {

            start.set(Calendar.MONTH, now.get(Calendar.MONTH))
            start.set(Calendar.YEAR, now.get(Calendar.YEAR))
            start.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) )

            end.set(Calendar.MONTH, now.get(Calendar.MONTH))
            end.set(Calendar.YEAR, now.get(Calendar.YEAR))
            end.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH))
        }


        // a start in the morning belongs to the next night

        if (start.get(Calendar.HOUR_OF_DAY) <= 12) {
            // For example, a window stored as 09:00–11:00 moves to tomorrow; the 22:00 default
            // keeps its date.
            start.add(Calendar.DAY_OF_MONTH, 1)
            end.add(Calendar.DAY_OF_MONTH, 1)
        }


        // Number of alerts scheduled for night
        val count = alert.frequency ?: AlertFrequencyNightly.THREE.frequency


        if (end != null && start != null) {
            // For the default, 22 > 6, so the end moves from today 06:00 to the day after the
            // start at 06:00, an 8 h window.
            if (start.get(Calendar.HOUR_OF_DAY) > end.get(Calendar.HOUR_OF_DAY)) {
                end.set(Calendar.DAY_OF_MONTH, start.get(Calendar.DATE) + 1)
            }
        }

        val dayInterval = end.timeInMillis - start.timeInMillis


        // Unlike the daily builder, equal quiet times are not excluded here, and there is no check
        // for a zero total before the division below.
        if (alert.startNoAlertTime != null && alert.endNoAlertTime != null) {

            hasInterval = true

            val startHole = Calendar.getInstance()
            startHole.time = alert.startNoAlertTime


            val endHole = Calendar.getInstance()
            endHole.time = alert.endNoAlertTime


            if (tomorow == true) {
                startHole.set(Calendar.MONTH, now.get(Calendar.MONTH))
                startHole.set(Calendar.YEAR, now.get(Calendar.YEAR))
                startHole.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1)

                endHole.set(Calendar.MONTH, now.get(Calendar.MONTH))
                endHole.set(Calendar.YEAR, now.get(Calendar.YEAR))
                endHole.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1 )
            } else {

                startHole.set(Calendar.MONTH, now.get(Calendar.MONTH))
                startHole.set(Calendar.YEAR, now.get(Calendar.YEAR))
                startHole.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) )

                endHole.set(Calendar.MONTH, now.get(Calendar.MONTH))
                endHole.set(Calendar.YEAR, now.get(Calendar.YEAR))
                endHole.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH))
            }

            // A quiet start or end hour earlier than the window start, such as 02:00 or 05:00
            // against 22:00, lies after midnight and is moved to the day after the start.
            if (start.get(Calendar.HOUR_OF_DAY) > startHole.get(Calendar.HOUR_OF_DAY)) {
                startHole.set(Calendar.DATE, start.get(Calendar.DATE) + 1)
            }
            if (start.get(Calendar.HOUR_OF_DAY) > endHole.get(Calendar.HOUR_OF_DAY)) {
                endHole.set(Calendar.DATE, start.get(Calendar.DATE) + 1)
            }


            // Defaults: from 22:00 to 02:00 the next day gives 14,400,000 ms (4 h).
            val intervalCount1 = startHole.timeInMillis - start.timeInMillis


            // If the quiet span ends at a later hour than the window, the end moves to the day
            // after the quiet span ends. With defaults, 5 > 6 is false and the end stays at 06:00.
            if (endHole.get(Calendar.HOUR_OF_DAY) > end.get(Calendar.HOUR_OF_DAY)) {
                end.set(Calendar.DAY_OF_MONTH, endHole.get(Calendar.DATE) + 1)
            }

            val intervalCount2 = end.timeInMillis - endHole.timeInMillis

            // Defaults: 05:00–06:00 gives intervalCount2 = 3,600,000 ms. With a frequency of 2,
            // 2·14,400,000 / 18,000,000 = 1.6 truncates to 1, so one entry goes before 02:00 and
            // one after 05:00.
            val count1 = count * intervalCount1 / (intervalCount1 + intervalCount2)
            val count2 = count - count1


            Log.v(TAG, "count " +  count)
            Log.v(TAG, "count1 " + count1)
            Log.v(TAG, "count2 " + count2)


            if ( count1 > 0 ){
                createSchedulers(alert, start,  intervalCount1,count1.toInt())
            }

            if ( count2 > 0 ){
                createSchedulers(alert, endHole,  intervalCount2,count2.toInt())
            }

        } else if ( count > 0 ){
            createSchedulers(alert, start,  dayInterval,count)
        }
    }

    /**
     * Creates one Scheduler row at the awakening time, dated today or tomorrow, and appends it to
     * the alert. Called through createScheduler, tomorow is false unless the call comes from
     * createAlertsForTomorow.
     */
    fun createAwakeningAlertScheduler(alert: Alert, context: Context, tomorow: Boolean? = true) {

        Log.v(TAG, alert.toString())

        val realm = Realm.getDefaultInstance()
        val now = Calendar.getInstance()
        now.time = Date()

        realm?.beginTransaction()
        val scheduler = realm?.createObject(Scheduler::class.java)
        scheduler?.fireDate = alert?.awakeningTime
        val start = Calendar.getInstance()
        // The stored awakening time supplies hour and minute; year and month are replaced from
        // now, and the day is chosen below.
        start.time = scheduler?.fireDate
        start.set(Calendar.MONTH, now.get(Calendar.MONTH))
        start.set(Calendar.YEAR, now.get(Calendar.YEAR))

        if (tomorow!!) {
            start.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1)
        } else {
            // Only hours are compared: a 07:30 alarm checked at 09:10 goes to tomorrow because 7 <
            // 9.
            if (start.get(Calendar.HOUR_OF_DAY) < now.get(Calendar.HOUR_OF_DAY)) {
                start.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1)
            } else {
                start.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH))
            }
        }

        scheduler?.fireDate = start.time
        scheduler?.requestCode = alert.typeID()
        scheduler?.alertID = alert.type
        scheduler?.name = alert.message
        // The row was created inside this transaction and is linked to the alert before the
        // commit; a null scheduler list throws.
        alert.scheduler!!.add(scheduler!!)
        Log.v(TAG, "schedule" + scheduler?.toString());
        realm?.commitTransaction()

        Log.v(TAG, "scheduler" + alert.scheduler?.toString())
        Log.v(TAG, "alert" + alert.toString())
        realm?.close()
    }
    /**
     * Same single-row logic as the awakening builder, applied to reportAlertTime. The default
     * tomorow is false here, against true for the awakening and bite builders.
     */
    fun createReportAlertScheduler(alert: Alert, context: Context, tomorow: Boolean? = false) {
        Log.v(TAG, alert.toString())
        // Get alert start time;
        // its years, months and days components will be replaced
        // with the current ones

        val realm = Realm.getDefaultInstance()
        realm?.beginTransaction()

        val now = Calendar.getInstance()
        now.time = Date()

        val scheduler = realm?.createObject(Scheduler::class.java)
        scheduler?.let {
            Log.v(TAG, scheduler.toString())
        }
        scheduler?.fireDate = alert.reportAlertTime
        var start = Calendar.getInstance()
        start.time = scheduler?.fireDate
        start.set(Calendar.MONTH, now.get(Calendar.MONTH))
        start.set(Calendar.YEAR, now.get(Calendar.YEAR))

        // A null tomorow throws from !!; createScheduler always passes a non-null value.
        if (tomorow!!) {
            start.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1)
        } else {
            if (start.get(Calendar.HOUR_OF_DAY) < now.get(Calendar.HOUR_OF_DAY)) {
                start.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1)
            } else {
                start.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH))
            }
        }

        scheduler?.fireDate = start.time
        scheduler?.requestCode = alert.typeID()
        scheduler?.alertID = alert.type
        scheduler?.name = alert.message
        scheduler?.let {
            Log.v(TAG, scheduler.toString())
        }

        alert.scheduler!!.add(scheduler!!)

        realm?.commitTransaction()

        Log.v(TAG, "scheduler" + alert.scheduler?.toString())
        Log.v(TAG, "alert" + alert.toString())
        realm?.close()
    }

    /**
     * Same single-row logic as the awakening builder, applied to biteAlertTime.
     */
    fun createBiteAlertScheduler(alert: Alert, context: Context, tomorow: Boolean? = true) {
        Log.v(TAG, alert.toString())
        // Get alert start time;
        // its years, months and days components will be replaced
        // with the current one
        val realm = Realm.getDefaultInstance()

        realm?.beginTransaction()

        val scheduler = realm?.createObject(Scheduler::class.java)
        val now = Calendar.getInstance()
        now.time = Date()

        scheduler?.fireDate = alert.biteAlertTime
        val start = Calendar.getInstance()
        start.time = scheduler?.fireDate
        start.set(Calendar.MONTH, now.get(Calendar.MONTH))
        start.set(Calendar.YEAR, now.get(Calendar.YEAR))

        if (tomorow!!) {
            start.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1)
        } else {
            if (start.get(Calendar.HOUR_OF_DAY) < now.get(Calendar.HOUR_OF_DAY)) {
                start.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1)
            } else {
                start.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH))
            }
        }

        scheduler?.fireDate = start.time
        scheduler?.requestCode = alert.typeID()
        scheduler?.alertID = alert.type
        scheduler?.name = alert.message

        alert.scheduler!!.add(scheduler!!)

        realm?.commitTransaction()

        Log.v(TAG, "scheduler" + alert.scheduler?.toString())
        Log.v(TAG, "alert" + alert.toString())
        realm?.close()
    }

    /**
     * Deletes the stored Scheduler rows of every type; it makes no AlarmManager call, so the
     * cancelling is done by unscheduleAlert.
     */
    fun unscheduleAlerts(context: Context) {
        unscheduleDailyAlerts(context)
        unscheduleNightlyAlerts(context)
        unscheduleAwakeningAlerts(context)
        unscheduleReportAlerts(context)
        unscheduleBiteAlerts(context)
    }


    /**
     * Cancels the alert's broadcast in AlarmManager. cancel only removes a PendingIntent that
     * matches this one by request code and Intent.filterEquals, which compares component and data
     * URI but not extras.
     */
    fun unscheduleAlert(alert: Alert, context: Context) {



        val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(context, GarneRioAlarmReceiver::class.java)
        intent.putExtra("alertID", alert.type)
        intent.putExtra("requestCode", alert.typeID())
        // A data URI unique to each type keeps the intents of different alert types from matching
        // one another.
        intent.data = Uri.parse("alarmId://" + alert.typeID())

        val pendingIntent = PendingIntent.getBroadcast(context,
                alert.typeID(),
                intent,
                0)

        alarmManager.cancel(pendingIntent)

        // nextAlarmClock reports the next alarm clock AlarmManager knows of, not only this
        // alert's, so this log only indicates whether any remains.
        val nextAlert = alarmManager.nextAlarmClock?.triggerTime
        nextAlert?.let {
            val date = Date(nextAlert)
            Log.v(TAG, "OOOOPS<! Next Alert scheduled " + date.toString())
        } ?: Log.v(TAG, "OK! No Next Alert")

    }

    /**
     * This and the four unscheduleXAlerts methods below only delete stored rows, through
     * deleteScheduler, and do nothing when the alert row is absent.
     */
    fun unscheduleDailyAlerts(context: Context) {
        val dailyAlert = dailyAlert()
        dailyAlert?.let{
            deleteScheduler(dailyAlert)
        }
    }

    fun unscheduleNightlyAlerts(context: Context) {
        val nightlyAlert = nightlyAlert()
        nightlyAlert?.let{
            deleteScheduler(nightlyAlert)
        }
    }

    fun unscheduleAwakeningAlerts(context: Context) {
        val awakeningAlert = awakeningAlert()
        awakeningAlert?.let{
            deleteScheduler(awakeningAlert)
        }
    }

    fun unscheduleReportAlerts(context: Context) {
        val alert = reportAlert()
        alert?.let{
            deleteScheduler(alert)
        }
    }

    fun unscheduleBiteAlerts(context: Context) {
        val alert = biteAlert()
        alert?.let{
            deleteScheduler(alert)
        }
    }


    /**
     * RealmList.deleteAllFromRealm removes the Scheduler objects themselves from the Realm, not
     * just their links, and requires the open transaction around it.
     */
    fun deleteScheduler(alert: Alert) {

        val realm = Realm.getDefaultInstance()

        realm?.beginTransaction()
        alert?.scheduler?.deleteAllFromRealm()
        realm?.commitTransaction()
        realm?.close()
    }

    /**
     * Refreshes one alert: stored rows are always cleared first, then rebuilt and handed to the
     * receiver when active, or the broadcast is cancelled when inactive or null.
     */
    fun toggleAlert(alert: Alert, context: Context) {

        // Clearing first keeps repeated toggles from piling up duplicate Scheduler rows.
        AlarmService.deleteScheduler(alert)

        Log.v("AlarmService", alert?.toString())

        if (alert.active == true) {
            AlarmService.createScheduler(alert,context)

            Log.v(TAG, "After scheduler " + alert?.toString())

            AlarmService.scheduleAlertManagerClock(alert, context)

        } else {
            AlarmService.unscheduleAlert(alert,context)
            Log.v(TAG, "After unscheduler " + alert?.toString())

        }
    }

    /**
     * Rebuilds the alert's rows dated for the next day. Unlike toggleAlert, it does not pass any
     * of them to the receiver.
     */
    fun createAlertsForTomorow(alert: Alert, context: Context){
        AlarmService.deleteScheduler(alert)

        Log.v(TAG, alert?.toString())

        if (alert.active == true) {
            AlarmService.createScheduler(alert,context, true)
            Log.v(TAG, "After scheduler " + alert?.toString())

        } else {
            AlarmService.unscheduleAlert(alert,context)
            Log.v(TAG, "After unscheduler " + alert?.toString())

        }
    }

}
