/*
 * Realm record describing one help screen, keyed by its url, with a title, left and right images
 * and the actions and controller tied to it.
 */
package garnerio.info.Garnerio.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

open class GarneRioHelp : RealmObject() {

    @PrimaryKey
    @Required
    var url:String? = null
    var leftImage:String? = null
    var rightImage:String? = null
    var rightImageText:String? = null
    var title:String? = null
    var rightAction:String? = null
    var continueAction:String? = null
    var leftAction:String? = null
    var controller:String? = null
    var enabled:Boolean? = null
}
