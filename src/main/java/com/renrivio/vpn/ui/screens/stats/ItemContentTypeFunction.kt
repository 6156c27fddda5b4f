package com.renrivio.vpn.ui.screens.stats

// Тип содержимого элемента списка по его индексу.
internal class ItemContentTypeFunction(
    private val contentType: (AppUsage) -> Any?,
    private val items: List<AppUsage>
) : (Int) -> Any? {
    /**
     * Same index rule as the key function; a null from contentType is returned as is.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
