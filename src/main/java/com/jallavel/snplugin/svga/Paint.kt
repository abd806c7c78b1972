/*
 * Holds the color, size and text for one dynamic SVGA text replacement.
 */
package com.jallavel.snplugin.svga

data class Paint(var color: String = "white", var size: Float = 0f, var text: String = "")
