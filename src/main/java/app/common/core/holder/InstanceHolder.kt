/*
 * Declares an internal singleton object that has no members.
 */
package app.common.core.holder

internal object InstanceHolder
