/*
 * Realm record of one bruxism report's symptom flags and PainZone list, backlinked to the Report
 * objects that reference it.
 */
package garnerio.info.Garnerio.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects

open class BruxismData : RealmObject() {

    var muscleTension = false
    var teethClenched = false
    var teethGrinding = false
    var hasPain : Boolean? = null
    var teethContact = false
    var relaxed = false
    var reportID : String? = null
    var alert_type : Int = 0
    var painZones: RealmList<PainZone>? = null
    @LinkingObjects("bruxismData")
    private val report: RealmResults<Report>? = null

    /**
     * Overrides the initializers above: new objects start with hasPain false and alert_type 1.
     */
    init {
        hasPain = false
        alert_type = 1
    }

}
