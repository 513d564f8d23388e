package unnamed

/**
 * The developer's minimal client (GameFragmentMinimal) as the developer menu reaches it: the
 * user's presence goes on to its game server.
 */
interface MinimalClient {
    fun onPresenceChanged(present: Boolean)
}
