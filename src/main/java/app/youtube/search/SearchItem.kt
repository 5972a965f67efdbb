/*
 * A mutable holder for one search hit's title, description and thumbnail URL, each starting as
 * null.
 */
package app.youtube.search

class SearchItem {
    var title: String? = null
    var description: String? = null
    var thumbnailUrl: String? = null
}
