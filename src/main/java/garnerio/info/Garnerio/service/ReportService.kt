/*
 * Finds the Report for a Session on a given day, creating one and appending it to the session when
 * none exists, and returns report lists per session or across the whole Realm. The Realm instance
 * is opened when the object is first used and is kept open, so calls belong on that same thread.
 */
package garnerio.info.Garnerio.service

import android.util.Log

import garnerio.info.Garnerio.model.Report
import garnerio.info.Garnerio.model.Session
import garnerio.info.Garnerio.services.AlarmService

import io.realm.Realm
import io.realm.RealmList

import java.util.Calendar
import java.util.Date
import java.util.UUID

object ReportService {

    private var TAG = "ReportService"

    val realm: Realm = Realm.getDefaultInstance()

    //----------------------------------------------------------------------------------------------------------------

    fun reportForToday (session: Session): Report {
        return reportForDate(Date(), session)
    }

    fun reportForDate (date: Date, session: Session): Report {

        // Day bounds run 00:00:00.000 to 23:59:59.999 on the device calendar.
        val calendar = Calendar.getInstance()

        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val start = calendar.time

        calendar.set (Calendar.HOUR_OF_DAY, 23)
        calendar.set (Calendar.MINUTE, 59)
        calendar.set (Calendar.SECOND, 59)
        calendar.set (Calendar.MILLISECOND, 999)
        val end = calendar.time

        Log.v("start/end dates", start.toString() + " " + end.toString())

        // Takes the first report whose date lies within the day and whose linked session has this
        // sessionID; calls at 09:00 and 21:00 of one day therefore return the same report.
        var report = realm.where(Report::class.java)
                .between("date", start, end)
                .equalTo("session.sessionID", session.sessionID)
                .findFirst()

        Log.v(TAG, "Report " + report?.toString())

        if (report == null) {
            val newReport = Report()
            newReport.reportID = UUID.randomUUID().toString()
            // The exact time passed in is stored, not the day start; it still falls inside the day
            // bounds.
            newReport.date = date
            newReport.alertsProgrammed = AlarmService.programmedAlertsCount()
            newReport.sessionID = session.sessionID

            realm.beginTransaction ()
            // copyToRealm returns the managed object, which is the one appended to the session and
            // returned; session.reports must be non-null, or the !! below throws.
            report = realm.copyToRealm(newReport)
            report?.toString()?.let { Log.v(TAG, it) }
            Log.v(TAG, session.toString())
            session.reports!!.add(report)
            realm.commitTransaction()
        }

        return report!!
    }

    //----------------------------------------------------------------------------------------------------------------

    fun reportsForCurrentSession ():RealmList<Report>? {
        return reportsForSession (SessionService.currentSession)
    }

    fun reportsForSession (session: Session?):RealmList<Report>? {
        session?.toString()?.let { Log.v("report session", it) }
        // A null session yields null rather than an empty list.
        return session?.reports
    }

    fun findAll (): RealmList<Report> {
        val reports = RealmList<Report>()
        // Copies every stored report into a standalone list that does not follow later changes to
        // the query results.
        reports.addAll(realm.where(Report::class.java).findAll())
        return reports
    }
}
