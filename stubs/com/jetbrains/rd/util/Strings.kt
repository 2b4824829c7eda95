// Stand-in for the rd library's printing helper (the real library is the maker's).
package com.jetbrains.rd.util.string

/**
 * Plain toString here, where rd pretty-prints its printable model objects.
 */
fun Any?.printToString(): String = toString()
