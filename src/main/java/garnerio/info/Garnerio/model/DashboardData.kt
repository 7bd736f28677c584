/*
 * Realm record for one dashboard action, keyed by a required actionID, with text, color, image,
 * URL and an enabled flag defaulting to true.
 */
package garnerio.info.Garnerio.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class DashboardData : RealmObject() {

    @PrimaryKey
    @Required
    var actionID:String? = null
    var text:String? = null
    var color:String? = null
    var image:String? = null
    var enabled:Boolean = true
    var url:String? = null


}
