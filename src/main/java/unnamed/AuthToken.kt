/*
 * Holds one process-wide auth token and its expiry time. They are set directly through
 * updateToken, or by the callback that fetchNewToken passes to Network.sendProfileRequest. A
 * successful TokenLoginMessage reply stores the token before notifying the caller; any other reply
 * only reports an error.
 */
package unnamed

import com.belberix.network.Network

object AuthToken {
    private var token: String? = null
    private var tokenExpiry: Long = 0

    fun getToken(): String? = token

    fun updateToken(newToken: String, expiry: Long) {
        token = newToken
        tokenExpiry = expiry
    }

    // True when the token expires within [marginMillis] from now
    fun isValidFor(marginMillis: Long): Boolean {
        // Also true for any expiry already in the past, including the initial 0 before any token
        // is stored.
        return tokenExpiry <= System.currentTimeMillis() + marginMillis
    }

    fun fetchNewToken(onNewTokenFetched: (String) -> Unit, onError: (String) -> Unit) {
        Network.sendProfileRequest(TokenFetchCallback(onNewTokenFetched, onError))
    }

    private class TokenFetchCallback(
        private val onNewTokenFetched: (String) -> Unit,
        private val onError: (String) -> Unit
    ) : Network.Request.Callback() {
        override fun onReply(result: PoolEvent) {
            if (result is TokenLoginMessage) {
                // A TokenLoginMessage with no authToken calls neither callback.
                result.authToken?.let {
                    token = it.token
                    tokenExpiry = it.expiry
                    onNewTokenFetched(it.token)
                }
            } else if (result is StringValueMessage) {
                onError(result.stringValue ?: "")
            } else {
                onError(result.toString())
            }
        }
    }
}
