/*
 * Forwards every Preference operation to a wrapped instance, so subclasses can override only the
 * operations they change.
 */
package com.pritelio.client.preferences.base

open class WrappedPreference<T>(val pref: Preference<T>) : Preference<T> {
    override val defaultValue: T = pref.defaultValue
    override val key: String = pref.key
    override var onUpdated: () -> Boolean = { false }

    val preference: Preference<T>
        get() = pref

    init {
        // The lambda reads this wrapper's onUpdated at call time, so a later reassignment on the
        // wrapper still reaches the inner preference.
        pref.onUpdated = { onUpdated() }
    }

    override suspend fun setSync(value: T): PreferenceResult<Boolean> = pref.setSync(value)

    override suspend fun valueSync(): T? = pref.valueSync()

    override fun containsKey(): Boolean = pref.containsKey()

    override fun set(value: T) = pref.set(value)

    override fun value(): T? = pref.value()

    override fun remove() = pref.remove()

    override fun reset() = pref.reset()
}
