/*
 * An event that carries no data; subscribers react to its type alone.
 */
package app.eltalio

class ReconnectEvent : BaseEvent() {
}
