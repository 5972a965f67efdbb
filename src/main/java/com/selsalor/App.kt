/*
 * Holds an app's name, package name and icon bytes as read-only values.
 */
package com.selsalor

class App(val name: String, val packageName: String, val icon: ByteArray)
