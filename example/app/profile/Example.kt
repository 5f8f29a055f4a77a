/*
 * Runs a few MultiTypeWrapper jobs and prints their results. Six items in three columns give two
 * rows, and the header list prints as "name: value" lines. The cache keeps the version 1 state and
 * refuses the older version 0, so "first" is printed.
 */
package app.profile

import datastore.DataState

/** A caller of the library: prints what a few jobs give back. */
fun main() {
    println("rows for 6 items in 3 columns: " + MultiTypeWrapper.countRows(6, 3))

    val builder = HeaderListBuilder()
    builder.namesAndValues.addAll(listOf("accept", "text/plain", "host", "example.org"))
    print("header list:\n" + MultiTypeWrapper(builder))

    val cache = MultiTypeWrapper(11)
    cache.tryUpdate(DataState("first", 1))
    cache.tryUpdate(DataState("stale", 0))
    println("cached state: " + (cache.getState() as DataState).value)

    val buffer = OutputBuffer()
    StreamWriter(buffer).use { it.write("written through StreamWriter".toByteArray()) }
    println("buffer: " + buffer)
}
