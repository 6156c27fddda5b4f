/*
 * Returns null for any input, so no item gets a content type.
 */
package com.renrivio.vpn.ui.screens.stats

internal val nullContentType: (Any?) -> Nothing? = { null }
