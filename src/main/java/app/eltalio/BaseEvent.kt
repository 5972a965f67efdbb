/*
 * Base for events: each construction logs the concrete subclass name under the tag EventBus.
 */
package app.eltalio

abstract class BaseEvent {
    init {
        android.util.Log.i("EventBus", "${this.javaClass.simpleName} triggered")
    }
}
