/*
 * Thrown for an absent id, with that id in its message.
 */
package errors

class MissingEntryException(@JvmField val id: String) : NoSuchElementException("No entry for $id")
