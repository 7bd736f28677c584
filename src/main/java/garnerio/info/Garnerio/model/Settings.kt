package garnerio.info.Garnerio.model

import io.realm.RealmObject
import java.util.Date

open class Settings : RealmObject() {

    // Start Date
    var startDate: Date? = null

    // End Date
    var endDate: Date? = null

    // Modality
    var modality: Int = 0

    // Duration
    var duration: Int = 0

    // Link to user
    var user: User? = null

    init {

        // Settings starts with a duration of 7, matching the Session default.
        this.duration = 7

    }
}
