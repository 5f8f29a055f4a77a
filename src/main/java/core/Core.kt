/*
 * A bare runtime exception and a holder wrapping a name-value list.
 */
package core

class UnmatchedBranchException : RuntimeException()

class MetadataSet(@JvmField val namesAndValues: List<String>)
