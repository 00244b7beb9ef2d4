/*
 * Mutable map that is also a state flow whose value is the same map instance. Calls to put,
 * remove, putAll and clear mutate the map first and then run the onDataChanged callback.
 */
package sdk.main.core.ext

import android.os.Build
import androidx.annotation.RequiresApi
import kotlinx.coroutines.flow.MutableStateFlow

class MapStateFlow<K, V>(
    private val delegatedMap: MutableMap<K, V>,
    private val stateFlow: MutableStateFlow<MutableMap<K, V>> = MutableStateFlow(
        delegatedMap
    ),
    private val onDataChanged: MapStateFlow<K, V>.() -> Unit = {}
) : MutableStateFlow<MutableMap<K, V>> by stateFlow, MutableMap<K, V> by delegatedMap {
    val mapData: Map<K, V>
        get() = this.delegatedMap

    // Only runs the callback and never assigns the flow's value itself. Changes made through the
    // keys, values or entries views reach the map without calling this.
    fun changed() {
        onDataChanged()
    }

    override fun put(key: K, value: V): V? {
        return delegatedMap.put(key, value).also {
            changed()
        }
    }

    override fun remove(key: K): V? {
        return delegatedMap.remove(key).also {
            changed()
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun remove(key: K, value: V): Boolean {
        return delegatedMap.remove(key, value).also {
            changed()
        }
    }

    override fun putAll(from: Map<out K, V>) {
        delegatedMap.putAll(from)
        changed()
    }

    override fun clear() {
        delegatedMap.clear()
        changed()
    }
}
