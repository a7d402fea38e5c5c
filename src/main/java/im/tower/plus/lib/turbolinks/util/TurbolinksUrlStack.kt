/*
 * Process-wide LIFO stack of URL strings behind one lazily created instance; pop and peek give
 * null instead of throwing when empty.
 */
package im.tower.plus.lib.turbolinks.util

import java.util.Stack

class TurbolinksUrlStack private constructor() {

    private val mUrlStack = Stack<String>()

    fun push(url: String) {
        mUrlStack.push(url)
    }

    fun pop(): String? {
        if (mUrlStack.empty()) {
            return null
        } else {
            return mUrlStack.pop()
        }
    }

    fun peek(): String? {
        if (mUrlStack.empty()) {
            return null
        } else {
            return mUrlStack.peek()
        }
    }

    /**
     * On an empty stack this just pushes, since pop returns null there.
     */
    fun replaceTop(url: String) {
        pop()
        push(url)
    }

    fun clean() {
        mUrlStack.clear()
    }

    companion object {

        private var sInstance: TurbolinksUrlStack? = null

        val instance: TurbolinksUrlStack
            get() {
                // Created on first access; every caller then shares this stack until clean empties
                // it.
                if (sInstance == null) {
                    if (sInstance == null) {
                        sInstance = TurbolinksUrlStack()
                    }
                }
                return sInstance!!
            }
    }
}
