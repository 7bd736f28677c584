/*
 * Realm record for one menu entry, keyed by menuID, holding its name, image, segue identifier and
 * a nullable enabled flag.
 */
package garnerio.info.Garnerio.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class MenuItem: RealmObject() {

    @PrimaryKey
    @Required
    var menuID:String? = null
    var menuName:String? = null
    var image:String? = null
    var segueIdentifier:String? = null
    var enabled:Boolean? = null
}
