/*
 * A message whose preview text is its own text, which may be null.
 */
package unnamed

import com.belberix.addressee.Addressee
import com.belberix.messages.Message

abstract class TextMessage(addressee: Addressee, val text: String?) : Message(addressee) {
    override fun getPreviewText(): String? = text
}
