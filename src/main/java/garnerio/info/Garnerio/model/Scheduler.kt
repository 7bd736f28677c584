package garnerio.info.Garnerio.model

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import java.util.Date

/**
 * Backlinks from Alert.scheduler are filled in by Realm and never written here; requestCode
 * defaults to 0.
 */
open class Scheduler : RealmObject() {

    // Alert ID
    var alertID: String? = null

    // Name
    var name: String? = null

    // Fire Date
    var fireDate: Date? = null

    // Repeat Period
    var repeatPeriod: Int? = null

    // Request Code
    var requestCode: Int = 0

    // Link to alert
    @LinkingObjects("scheduler")
    private val alert: RealmResults<Alert>? = null

}
