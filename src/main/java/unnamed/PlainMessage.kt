/*
 * Adds nothing to PictureMessage beyond being a distinct subtype.
 */
package unnamed

open class PlainMessage : PictureMessage()
