package garnerio.info.Garnerio.model

import garnerio.info.Garnerio.tools.AlertFrequencyDaily

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.util.Date

/**
 * Realm model classes must stay open so Realm can subclass them; reportID is the required,
 * non-null primary key.
 */
open class Report : RealmObject() {

    // Report ID
    @PrimaryKey @Required
    var reportID: String? = null

    // Session ID
    var sessionID: String? = null

    // Report date
    var date: Date? = null

    // Diagnosis
    var dayPressure: Int = 0
    var openMouthDificulty: Boolean = false
    var mouthPain: Boolean = false
    var toothache: Boolean = false

    // Bruxism Data
    var bruxismData: RealmList<BruxismData>? = null

    // Alerts data
    var alertsProgrammed: Int = 0
    var alertsConfirmed: Int = 0

    // Report Type
    var type: Int = 0

    // Name
    var name: String? = null

    // Report state
    var valid: Boolean? = false

    // Link to session
    @LinkingObjects("reports")
    private val session: RealmResults<Session>? = null

    init {

        // Every new Report starts with 20 programmed alerts, the name "GarneRio Report" and valid
        // false; Realm also runs this initializer when it builds managed instances.
        this.alertsProgrammed = AlertFrequencyDaily.TWENTY.frequency
        this.name = "GarneRio Report"
        this.valid = false

    }
    
}
