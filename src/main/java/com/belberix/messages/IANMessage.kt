package com.belberix.messages

import com.belberix.addressee.Addressee
import unnamed.TextMessage2

class IANMessage(addressee: Addressee, text: String) : TextMessage2(addressee, text) {
    /**
     * Starts as DEFAULT. The constructor takes no type, so callers set it afterwards.
     */
    var ianType = IANType.DEFAULT
    override val type = Message.Type.IN_APP_NOTIFICATION

    enum class IANType {
        DEFAULT,
        GROUP_MESSAGE
    }
}
