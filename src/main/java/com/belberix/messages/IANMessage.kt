/*
 * Chat text message reported as IN_APP_NOTIFICATION; ianType starts as DEFAULT and callers may set
 * GROUP_MESSAGE.
 */
package com.belberix.messages

import com.belberix.addressee.Addressee
import unnamed.ChatTextMessage

class IANMessage(addressee: Addressee, text: String) : ChatTextMessage(addressee, text) {
    var ianType = IANType.DEFAULT
    override val type = Message.Type.IN_APP_NOTIFICATION

    enum class IANType {
        DEFAULT,
        GROUP_MESSAGE
    }
}
