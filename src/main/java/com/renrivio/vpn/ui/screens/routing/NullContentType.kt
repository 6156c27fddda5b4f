/*
 * Content-type function that returns null for any item it receives.
 */
package com.renrivio.vpn.ui.screens.routing

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
