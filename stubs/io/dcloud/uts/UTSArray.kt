// Stand-in for the uni-app runtime's UTSArray, which no registry serves: a list with the members
// Index.kt calls.
package io.dcloud.uts

class UTSArray<E> : ArrayList<E>() {
    fun push(item: E): Number {
        add(item)
        return size
    }

    fun slice(start: Number): UTSArray<E> {
        val copy = UTSArray<E>()
        copy.addAll(subList(start.toInt(), size))
        return copy
    }
}
