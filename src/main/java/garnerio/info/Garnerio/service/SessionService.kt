/*
 * SessionService keeps one active Session record in Realm, creating one if none exists, and drives
 * its lifecycle. Pause and resume toggle a flag, close stores a diagnosis computed from the
 * session's reports, and reset deletes the reports and their bruxismData. All writes go through
 * the single default Realm instance inside begin/commit transactions. Validity checks count
 * reports that meet thresholds set per modality, and validReports also writes each report's valid
 * flag. shouldLoadSession decides whether isValidSession may load a session lazily: loadSession
 * sets it, while closing or declining a new session clears it.
 */
package garnerio.info.Garnerio.service

import android.content.Context
import android.util.Log

import androidx.appcompat.app.AlertDialog

import garnerio.info.Garnerio.R
import garnerio.info.Garnerio.model.Report
import garnerio.info.Garnerio.model.Session
import garnerio.info.Garnerio.model.Statistics
import garnerio.info.Garnerio.services.AlarmService
import garnerio.info.Garnerio.tools.GarnerioVersion
import garnerio.info.Garnerio.tools.BruxismDiagnosis
import garnerio.info.Garnerio.tools.GarnerioSessionDuration
import garnerio.info.Garnerio.tools.TRASHOLD_DATA_POINTS
import garnerio.info.Garnerio.tools.TRASHOLD_DATA_POINTS_PERCENT
import garnerio.info.Garnerio.tools.TRASHOLD_REPORT_DAYS

import io.realm.Realm
import io.realm.RealmResults

import java.util.Date
import java.util.UUID

object SessionService {

    /**
     * Obtained once, when the object is first accessed; Realm instances are thread-confined, so
     * callers must use SessionService from that same thread.
     */
    val realm: Realm = Realm.getDefaultInstance()
    var currentSession: Session? = null

    fun isActive(): Boolean = currentSession?.active ?: false

    var shouldLoadSession: Boolean = true

    fun loadSession() {
        shouldLoadSession = true

        // Picks the first session flagged active; if none is found, a new one is created with a
        // random UUID key, RESEARCH modality and the current start date, but no duration.
        currentSession = realm.where(Session::class.java).equalTo("active", true).findFirst()

        Log.v("Current session", currentSession.toString())

        if (currentSession == null) {
            realm.beginTransaction()
            currentSession = realm.createObject(Session::class.java, UUID.randomUUID().toString())
            currentSession?.active = true
            currentSession?.modality = GarnerioVersion.RESEARCH.version
            currentSession?.startDate = Date()
            realm.commitTransaction()
        }
    }

    /**
     * With no session this reports paused, whereas isActive reports false.
     */
    val isPaused: Boolean get() = currentSession?.paused ?: true

    fun pauseSession() {
        realm.beginTransaction()
        currentSession?.paused = true
        realm.commitTransaction()
    }

    fun resumeSession() {
        realm.beginTransaction()
        currentSession?.paused = false
        realm.commitTransaction()
    }

    fun closeSession() {
        realm.beginTransaction()
        currentSession?.active = false
        // diagnosisCode runs inside this open transaction, so validReports detects it, opens no
        // nested transaction, and its valid-flag writes land in this same commit.
        currentSession?.diagnosisCode = diagnosisCode().value
        realm.commitTransaction()

        shouldLoadSession = false
    }

    fun resetSession() {
        realm.beginTransaction()

        // Each report's bruxismData is deleted before the reports themselves, because once the
        // reports are gone their data can no longer be reached; the session stays active.
        currentSession?.reports?.let { reports ->
            reports.forEach { report ->
                report.bruxismData?.deleteAllFromRealm()
            }
            currentSession?.reports?.deleteAllFromRealm()
        }

        realm.commitTransaction()
    }

    val isFinishedSession: Boolean
        get() {
            val reportCount = currentSession?.reports?.size ?: 0
            Log.v("MainActivity", "Day count $reportCount")

            // The continuous durations never finish by report count.
            val isDurationOk = currentSession?.duration != GarnerioSessionDuration.ModalityContinuos.duration
                    && currentSession?.duration != GarnerioSessionDuration.ModalityContinuosNoDataAcquisition.duration
            // For example, a duration of 7 with 7 reports counts as finished by count. Either
            // continuous duration makes isDurationOk false, so such a session never finishes.
            val isFinished = isDurationOk && reportCount >= (currentSession?.duration ?: 0)

            val sessionFinished = isFinished && isValidSession()

            Log.v("MainActivity", "Session duration ${currentSession?.duration}")
            Log.v("MainActivity", "Session finished $sessionFinished")

            return sessionFinished
        }

    fun isValidSession(): Boolean {
        // If shouldLoadSession is false and no session is held, the non-null assertions below
        // throw.
        if (currentSession == null && shouldLoadSession) {
            loadSession()
        }

        with(currentSession!!.reports!!) {
            // At least TRASHOLD_REPORT_DAYS reports are always required. ADVANCED also needs that
            // many reports with alertsConfirmed at or above TRASHOLD_DATA_POINTS, RESEARCH needs
            // that many above the percent threshold, and other modalities pass on the count alone.
            var isValid = size >= TRASHOLD_REPORT_DAYS

            if (isValid) {
                if (currentSession!!.modality == GarnerioVersion.ADVANCED.version) {
                    isValid = where().greaterThanOrEqualTo("alertsConfirmed", TRASHOLD_DATA_POINTS).findAll().size >= TRASHOLD_REPORT_DAYS
                }

                if (currentSession!!.modality == GarnerioVersion.RESEARCH.version) {
                    var validReports = 0

                    forEach {
                        // Integer percent, rounded down: 5 of 8 confirmed gives 62, which counts;
                        // 4 of 7 gives 57, which does not. A report with zero alertsProgrammed
                        // counts as 0.
                        val percent = if (it.alertsProgrammed > 0) it.alertsConfirmed * 100 / it.alertsProgrammed else 0

                        if (percent >= TRASHOLD_DATA_POINTS_PERCENT) {
                            validReports++
                        }
                    }

                    isValid = validReports >= TRASHOLD_REPORT_DAYS
                }
            }

            return isValid
        }
    }

    fun diagnosisCode(): BruxismDiagnosis {
        return if (isValidSession()) {
            // Building the report list also rewrites each report's valid flag, so this call writes
            // to Realm.
            Statistics(realm, currentSession!!).diagnosisCode(validReports())
        } else {
            BruxismDiagnosis.INSUFFICIENT_DATA
        }
    }

    fun validReports(): RealmResults<Report>? {
        // Returns all of the session's reports after recomputing valid. In modalities other than
        // RESEARCH and ADVANCED, every report ends up invalid.
        val reports = currentSession!!.reports?.where()?.findAll()
        // Joins a caller's open transaction; otherwise it opens one here and commits it itself.
        val isTransaction = realm.isInTransaction

        if (!isTransaction)
            realm.beginTransaction()

        reports!!.forEach {
            it.valid = false

            // Validation calculation
            if (currentSession!!.modality == GarnerioVersion.RESEARCH.version) {
                val validationPercent = if (it.alertsProgrammed > 0) it.alertsConfirmed * 100 / it.alertsProgrammed else 0

                if (validationPercent >= TRASHOLD_DATA_POINTS_PERCENT)
                    it.valid = true
            } else if (currentSession!!.modality == GarnerioVersion.ADVANCED.version) {
                if (it.alertsConfirmed >= TRASHOLD_DATA_POINTS)
                    it.valid = true
            }
        }

        if (!isTransaction)
            realm.commitTransaction()

        return reports
    }

    fun closeSessionAndAskForNew(context: Context) {
        // The close must come first, so that the positive button's loadSession finds no active
        // session and creates a fresh one.
        closeSession()
        showValidSessionEndDialog(context)
    }

    fun showValidSessionEndDialog(context: Context) {
        val builder = AlertDialog.Builder(context, R.style.AlertDialogCustom)
        // Starting a new session reloads it, which sets shouldLoadSession again, and then
        // reschedules alerts; the Done button leaves loading disabled.
        builder.setPositiveButton(context.getString(R.string.settings_new_session)) { _, _ ->
            SessionService.loadSession()
            AlarmService.scheduleAlerts(context)
        }
        builder.setNegativeButton(context.getString(R.string.done)) { _, _ ->
            shouldLoadSession = false
        }
        builder.setMessage(context.getString(R.string.ask_garnerio_termine_sessione))
        builder.setTitle(context.getString(R.string.attention))

        builder.create().show()
    }

    fun shouldShowAlert(): Boolean {
        // Requires a loaded session. The result is true only for the ADVANCED, RESEARCH and
        // RIEDUCATION modalities.
        val modality = currentSession!!.modality

        return modality == GarnerioVersion.ADVANCED.version
                || modality == GarnerioVersion.RESEARCH.version
                || modality == GarnerioVersion.RIEDUCATION.version
    }
}
