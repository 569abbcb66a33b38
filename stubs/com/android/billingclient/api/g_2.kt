// Stand-in for Play Billing's BillingResult (decompiled name g_2): a is the response code.
package com.android.billingclient.api

class g_2(@JvmField val a: Int)
