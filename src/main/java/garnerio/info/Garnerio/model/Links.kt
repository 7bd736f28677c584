package garnerio.info.Garnerio.model

/**
 * One external link of the links list.
 */
class Links {
    /**
     * Both fields start null, and nothing here requires either to be set.
     */
    var name: String? = null
    var url: String? = null
}
