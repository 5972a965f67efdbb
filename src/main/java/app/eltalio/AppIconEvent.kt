/*
 * Wraps one AppIcon that SocketClient parses from an app_icon line.
 */
package app.eltalio

import com.selsalor.AppIcon

class AppIconEvent(val appIcon: AppIcon): BaseEvent() {
}
