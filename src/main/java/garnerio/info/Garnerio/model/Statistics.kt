/*
 * Counts and summarizes answered alerts stored as BruxismData rows in Realm, scoped either to one
 * report or to the session given at construction. The per-field counters count rows where a named
 * boolean field is true and alert_type matches. The mean and total methods combine those counts
 * over a list of reports with each report's alertsConfirmed sum. diagnosisCode turns the share of
 * non-relaxed confirmations into a frequency level for FrequencyPercents. All queries use the
 * supplied Realm, so calls must run on the thread that owns that instance.
 */
package garnerio.info.Garnerio.model

import android.util.Log

import garnerio.info.Garnerio.tools.BruxismDiagnosis
import garnerio.info.Garnerio.tools.FrequencyPercents

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults

/**
 * This class performs statistical calculations for the application.
 */
class Statistics(val realm: Realm, val session: Session) {

    private val TAG = "************" + Statistics::class.java.simpleName

    /**
     * field must name a boolean field of BruxismData. A null reportID counts every report linked
     * to this session; otherwise only that report counts. Only alert_type 1 rows are included, and
     * an explicit null field throws at the !! check.
     */
    fun statisticsForField(field: String? = "relaxed", reportID: String?): Int {
        return if (reportID == null) {

            val results = realm.where(BruxismData::class.java)
                    .equalTo(field!!, true)
                    .equalTo("report.session.sessionID", session.sessionID)
                    .equalTo("alert_type", 1)
                    .findAll()

            Log.v(TAG, field)
            Log.v(TAG, results.toString())
            Log.v(TAG, session.toString())

            results.size

        } else {
            val results = realm.where(BruxismData::class.java)
                    .equalTo(field!!, true)
                    .equalTo("report.reportID", reportID)
                    .equalTo("alert_type", 1)
                    .findAll()

            results.size
        }
    }

    /**
     * Same scoping as the overload above, but the alert_type to match is a parameter.
     */
    fun statisticsForField(field: String? = "relaxed", reportID: String?, alertType: Int? = 1): Int {
        return if (reportID == null) {

            val results = realm.where(BruxismData::class.java)
                    .equalTo(field!!, true)
                    .equalTo("report.session.sessionID", session.sessionID)
                    .equalTo("alert_type", alertType)
                    .findAll()

            Log.v(TAG, field)
            Log.v(TAG, results.toString())
            Log.v(TAG, session.toString())

            results.size

        } else {

            realm.where(BruxismData::class.java)
                    .equalTo(field!!, true)
                    .equalTo("report.reportID", reportID)
                    .equalTo("alert_type", alertType)
                    .findAll().size
        }
    }

    /**
     * Each wrapper passes reportID through, so null gives the session-wide count for that field.
     */
    fun statisticsForRelaxed(reportID: String?): Int = statisticsForField("relaxed", reportID)


    fun statisticsForTension(reportID: String?): Int {
        return statisticsForField("muscleTension", reportID)
    }

    fun statisticsForContact(reportID: String?): Int {
        return statisticsForField("teethContact", reportID)
    }

    fun statisticsForClenched(reportID: String?): Int {
        return statisticsForField("teethClenched", reportID)
    }

    fun statisticsForGrinding(reportID: String?): Int {
        return statisticsForField("teethGrinding", reportID)
    }

    /**
     * Gives the whole-number percent of confirmed alerts that were answered with field, truncated
     * by integer division. For example, 7 matches out of 20 confirmed gives 7 * 100 / 20 = 35.
     * With no reports or no confirmed alerts it returns 0 instead of dividing by zero.
     */
    fun meanForField(field: String? = "relaxed", reports: RealmList<Report>?): Int {
        val totalCount = totalAlertsResponded(reports)
        val totalCountForField = totalAlertsRespondedForField(field, reports)

        val mean: Long = if (totalCount > 0) {
            (totalCountForField * 100 / totalCount).toLong()
        } else {
            0
        }

        Log.v(TAG, "totalCount value: " + totalCount.toString())
        Log.v(TAG, "totalCountForField value: " + totalCountForField.toString())
        Log.v(TAG, "mean value: " + mean.toString())

        return mean.toInt()
    }

    /**
     * Runs one per-report query for each report and adds the results; a null or empty list yields
     * 0.
     */
    fun totalAlertsRespondedForField(field: String? = "relaxed", reports: RealmList<Report>?): Int {
        var resultTotal = 0

        reports?.let {
            if (it.size > 0) {
                for (report in it) {
                    resultTotal += statisticsForField(field, report.reportID)
                }
            }
        }

        return resultTotal
    }

    fun totalAlertsResponded(reports: RealmList<Report>?): Int {
        // Uses Realm's aggregate sum over the reports' alertsConfirmed field and converts the
        // returned Number to Int.
        return if (reports != null && reports.size > 0) reports.sum("alertsConfirmed").toInt() else 0
    }


    fun diagnosisCode(reports: RealmResults<Report>?): BruxismDiagnosis {

        // This insufficient-data level is kept when reports is null or empty, or when their
        // confirmed alerts sum to 0.
        var frequencyDiagnosis = FrequencyPercents(FrequencyPercents.Freq.INSUFFICIENT_DATA.percent)

        Log.v(TAG, "+++++++++++++++++reports size: " + reports?.toString())

        if (reports != null && reports.size > 0) {

            val confirmedAlerts = reports.sum("alertsConfirmed").toLong()
            // Counted with a null reportID, so relaxed answers come from the whole session, while
            // confirmedAlerts comes only from the passed reports.
            val relaxedAlerts = statisticsForRelaxed(null).toLong()

            if (confirmedAlerts > 0) {

                // This is the percent of confirmed alerts that were not relaxed. For example, 20
                // confirmed with 5 relaxed gives 100 * 15 / 20 = 75.
                val resultPercent: Long = 100 * (confirmedAlerts - relaxedAlerts) / confirmedAlerts

                // Takes the first level, in the order written, whose percent is at least
                // resultPercent. A value above VERY_HIGH's percent matches no branch and leaves
                // the insufficient-data level.
                if (resultPercent <= FrequencyPercents.Freq.ABSENT.percent) {
                    frequencyDiagnosis = FrequencyPercents(FrequencyPercents.Freq.ABSENT.percent)

                } else if (resultPercent <= FrequencyPercents.Freq.LOW.percent) {
                    frequencyDiagnosis = FrequencyPercents(FrequencyPercents.Freq.LOW.percent)

                } else if (resultPercent <= FrequencyPercents.Freq.MODERATE.percent) {

                    frequencyDiagnosis = FrequencyPercents(FrequencyPercents.Freq.MODERATE.percent)
                } else if (resultPercent <= FrequencyPercents.Freq.HIGH.percent) {
                    frequencyDiagnosis = FrequencyPercents(FrequencyPercents.Freq.HIGH.percent)

                } else if (resultPercent <= FrequencyPercents.Freq.VERY_HIGH.percent) {
                    frequencyDiagnosis = FrequencyPercents(FrequencyPercents.Freq.VERY_HIGH.percent)

                }
            }
        }

        return frequencyDiagnosis.calculateDiagnosis()

    }


}
