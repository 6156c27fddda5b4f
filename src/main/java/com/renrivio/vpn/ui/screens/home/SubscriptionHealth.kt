/*
 * Three subscription states: active, expired or limited.
 */
package com.renrivio.vpn.ui.screens.home

internal enum class SubscriptionHealth { ACTIVE, EXPIRED, LIMITED }
