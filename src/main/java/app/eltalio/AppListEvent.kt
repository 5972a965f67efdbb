/*
 * Holds the App array parsed from an app_list line, posted sticky.
 */
package app.eltalio

import com.selsalor.App

class AppListEvent(val apps: Array<App>) : BaseEvent() {
}
