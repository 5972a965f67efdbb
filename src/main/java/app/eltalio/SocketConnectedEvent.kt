/*
 * Posted by SocketClient once its connect attempt ends, whether or not it succeeded.
 */
package app.eltalio

class SocketConnectedEvent: BaseEvent() {

}
