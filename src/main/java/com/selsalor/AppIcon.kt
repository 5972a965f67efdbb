/*
 * Holds an app's name, icon bytes and package name as mutable properties.
 */
package com.selsalor

class AppIcon (var name: String, var icon: ByteArray, var packageName: String)
