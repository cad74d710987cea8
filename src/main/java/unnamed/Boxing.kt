/*
 * Small extension helpers that return a Boolean or Int in boxed form.
 */
package unnamed

fun Boolean.boxBoolean(): Boolean? = this

fun Int.boxInt(): java.lang.Integer = java.lang.Integer(this)
