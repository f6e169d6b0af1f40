// Stand-in for the members of the uni-app host's UTS runtime (io.dcloud.uts) that this module
// calls. No registry serves that runtime: these are small working replacements, written from
// the module's own calls, with only the members that it uses.
package io.dcloud.uts

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

open class UTSObject

@Target(AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSArray<T> : ArrayList<T>() {
    val length: Number get() = size

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }
}

// What the host bridge makes from a script function: invoke(...) calls that function.
open class UTSCallback(private val fn: (Array<out Any?>) -> Unit) {
    var fnJS: Any? = null

    fun invoke(vararg args: Any?) = fn(args)
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

// As JavaScript's slice(start): a negative start counts from the end.
fun String.slice(start: Number): String {
    val s = start.toInt()
    return substring(if (s < 0) maxOf(length + s, 0) else minOf(s, length))
}

// Whole numbers, as the module passes them; inside this package Long.toString(radix) would call this.
fun Number.toString(radix: Number): String = java.lang.Long.toString(toLong(), radix.toInt())

object Date {
    fun now(): Number = System.currentTimeMillis()
}
