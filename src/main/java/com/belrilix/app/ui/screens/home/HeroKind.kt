package com.belrilix.app.ui.screens.home

/**
 * Hero state classifier — a single enum so the rendering branch is exhaustive.
 */
internal enum class HeroKind { Idle, Busy, Running, Error }
