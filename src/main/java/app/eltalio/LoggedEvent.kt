/*
 * Event with no data; creating one logs "LoggedEvent triggered" through BaseEvent's init.
 */
package app.eltalio

class LoggedEvent : BaseEvent()
