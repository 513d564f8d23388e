package unnamed

/**
 * The pool list (parse id 0x20) under the name that BaseMessage.parse, App and PoolRepository use.
 * Its wire form and members (version, entries of id and info) are VersionedItemsMessage's.
 */
open class PoolList : VersionedItemsMessage()
