/*
 * Plain Exception subclass that carries only a message and no cause.
 */
package com.renrivio.vpn.data.remote

class ProvisioningException(message: String) : Exception(message)
