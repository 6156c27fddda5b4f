/*
 * Adapts an item-based key function to list indexes; the index must be within items.
 */
package com.renrivio.vpn.ui.screens.routing

private class IndexedKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
