// Stand-in for kotterknife's ButterKnife.kt (Jake Wharton), not the vendor's code: lazy, cached view lookup for Activity properties.
package kotterknife

import android.app.Activity
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> = ViewBinding(id)

private class ViewBinding<V : View>(private val id: Int) : ReadOnlyProperty<Activity, V> {
    private var view: V? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Activity, property: KProperty<*>): V {
        val found = view ?: thisRef.findViewById<View>(id) as V?
                ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
        view = found
        return found
    }
}
