// Stand-in for the uni-app runtime's console, which no registry serves: error writes to stderr.
package io.dcloud.uts

object console {
    fun error(vararg args: Any?) {
        System.err.println(args.joinToString(" "))
    }
}
