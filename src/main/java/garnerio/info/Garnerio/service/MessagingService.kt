/*
 * Declares a singleton object that has no members.
 */
package garnerio.info.Garnerio.service

object MessagingService {
}
