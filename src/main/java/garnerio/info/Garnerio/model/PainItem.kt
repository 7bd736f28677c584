/*
 * Realm record for one pain option, keyed by a required integer painID, with text, color and an
 * enabled flag.
 */
package garnerio.info.Garnerio.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class PainItem : RealmObject() {

    @PrimaryKey
    @Required
    var painID:Int? = null
    var text:String? = null
    var color:String? = null
    var enabled:Boolean = true
}
