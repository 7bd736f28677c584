package garnerio.info.Garnerio.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

/**
 * Realm model for one user, kept under userID; reports and settings are linked Realm objects.
 */
open class User : RealmObject() {

    @PrimaryKey @Required var userID: String? = null
    // name of the user
    var username: String? = null
    // age of the user
    var age: Int? = null
    // country of the user
    var country: String? = null
    // education of the user
    var education: String? = null
    // city of the user
    var city: String? = null
    // gender of the user
    var gender: String? = null
    // picture of the user
    var picture: String? = null
    // profession of the user
    var profession: String? = null
    // region of the user
    var region: String? = null
    // the reports of the user
    var reports: RealmList<Report>? = null
    // whether the user is logged in
    var loggedin: Boolean = false
    // settings for the user
    var settings: Settings? = null

    /**
     * Every new instance starts logged in, so code that creates a signed-out user must set
     * loggedin to false after construction.
     */
    init {
        this.loggedin = true
    }

}
