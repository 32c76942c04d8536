/*
 * Pairs a display label with an app package name.
 */
package com.belrilix.app.data

/**
 * Being a data class, two choices are equal only when both fields match.
 */
data class AppChoice(
    val label: String,
    val packageName: String
)
