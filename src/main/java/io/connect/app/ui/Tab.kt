/*
 * The app's four top-level tabs; ordinals follow declaration order.
 */
package io.connect.app.ui

enum class Tab { Connect, Plans, Lines, Account }
