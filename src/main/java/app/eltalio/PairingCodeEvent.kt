/*
 * Carries the pairing code taken from an otp: line to subscribers.
 */
package app.eltalio

class PairingCodeEvent(val pairingCode:String): BaseEvent()
