/*
 * Hello message listing the user id, six version ids, the language, agent and build strings, plus
 * optional connection info. writeTo emits them in a fixed order, ending with 0 and the base
 * output.
 */
package unnamed

open class ClientHelloPacket : AbstractPoopMessage() {

    /**
     * Every lateinit field must be assigned before writeTo, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userId: VersionId
    lateinit var gamesVersion: VersionId
    lateinit var poolsVersion: VersionId
    lateinit var friendsVersion: VersionId
    lateinit var enemiesVersion: VersionId
    lateinit var suppressNotificationsVersion: VersionId
    lateinit var environmentVersion: VersionId
    lateinit var languageCode: String
    lateinit var agent: String
    lateinit var buildVersion: String
    var connectionInfo: NameUpdate? = null
    var clientTime: Long = -1
    var serverTime: Long = -1
    var sequence: Long = -1

    override fun writeTo(p1: PoopOutput) {
        p1.c(0L)
        p1.c(clientTime)
        p1.a(userId)
        p1.a(serverTime)
        p1.c(sequence)
        p1.a(gamesVersion)
        p1.a(poolsVersion)
        p1.a(friendsVersion)
        p1.a(enemiesVersion)
        p1.a(suppressNotificationsVersion)
        p1.a(environmentVersion)
        p1.a(languageCode)
        p1.a(agent)
        p1.a(buildVersion)

        // Written, after 5, only when connectionInfo is set.
        connectionInfo?.let {
            p1.c(5L)
            p1.b(it)
        }

        p1.a(0)
        super.writeTo(p1)
    }

    companion object
}
