/*
 * Runs after a pause in typing and clears the owner's typing state for its addressee, which must
 * not be null at that point.
 */
package com.belberix.ui.full

class ChatBoxPostRunnable(private val owner : ChatBoxTextChangedCallback) : Runnable {
    override fun run() {
        owner.fragment.resetAddressee(owner.addressee!!)
    }
}
