/*
 * Receives named string values one at a time. Implementers need not override commit, whose default
 * does nothing.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

interface MemberClassAssigner {
    fun assign(name: String, value: String)
    fun commit() { }
}
