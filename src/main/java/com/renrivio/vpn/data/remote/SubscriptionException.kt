/*
 * Exception with a message; every failed fetch Result carries one.
 */
package com.renrivio.vpn.data.remote

class SubscriptionException(message: String) : Exception(message)
