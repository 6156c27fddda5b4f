package com.renrivio.vpn.ui.screens.stats

// Ключ элемента списка по его индексу.
internal class ItemKeyFunction(
    private val key: (AppUsage) -> Any,
    private val items: List<AppUsage>
) : (Int) -> Any {
    /**
     * index must be within items, otherwise items[index] throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
