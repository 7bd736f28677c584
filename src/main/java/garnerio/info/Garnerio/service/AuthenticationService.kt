/*
 * Keeps one local account in the default Realm, creating it on first use, and flips its loggedin
 * flag inside write transactions; logout drops the cached record so the next login reloads it.
 */
package garnerio.info.Garnerio.service

import garnerio.info.Garnerio.model.User

import io.realm.Realm

/**
 * Holds a single fixed local account looked up by the username "garnerio"; login state is kept on
 * that stored record.
 */
object AuthenticationService {

    val realm = Realm.getDefaultInstance()
    var currentUser: User? = null

    init {
        loadUser()
    }

    fun loadUser() {

        currentUser = realm.where(User::class.java).equalTo("username", "garnerio").findFirst()

        if (currentUser == null) {
            val user = User()
            user.userID = "1"
            user.username = "garnerio"
            // Needed because the User constructor sets loggedin to true.
            user.loggedin = false

            realm.beginTransaction()
            realm.copyToRealmOrUpdate(user)
            realm.commitTransaction()
            // Re-queried so currentUser points at the managed copy, whose later changes are
            // stored.
            currentUser = realm.where(User::class.java).equalTo("username", "garnerio").findFirst()
        }
    }

    fun isLoggedIn (): Boolean {
        return  currentUser?.loggedin ?: false
    }

    fun login(username: String, password: String): Boolean {
        if (currentUser == null) {
            loadUser()
        }
        // Success depends only on the password; the username argument is not read.
        if (password == "PASSWORD_PLACEHOLDER") {
            realm.beginTransaction()
            currentUser!!.loggedin = true
            realm.commitTransaction()
            return true
        } else {
            return false
        }
    }

    fun logout() {
        if (currentUser == null) {
            return
        }
        realm.beginTransaction()
        currentUser!!.loggedin = false
        realm.commitTransaction()
        // With the cache cleared, isLoggedIn returns false until login reloads the record.
        currentUser = null
    }
}
