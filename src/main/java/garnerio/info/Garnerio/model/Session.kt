package garnerio.info.Garnerio.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.util.Date

/**
 * reports holds the Report objects whose session backlink resolves to this Session.
 */
open class Session : RealmObject() {

    // Session ID
    @PrimaryKey @Required
    var sessionID: String? = null

    // Start Date
    var startDate: Date? = null

    // End Date
    var endDate: Date? = null

    // Diagnosis code
    var diagnosisCode: Int? = 0

    // Modality
    var modality: Int = 0

    // Duration
    var duration: Int = 0

    // Session state
    var active: Boolean? = true
    var paused: Boolean? = false

    // Reports
    var reports: RealmList<Report>? = null

    // Link to user
    var user: User? = null

    init {

        // New sessions start with diagnosisCode -1, not the declared 0, and a duration of 7.
        this.diagnosisCode = -1
        this.duration = 7

    }
}
