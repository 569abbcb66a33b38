// Stand-in for a decompiled Play Billing base class (s_2) that fileutil.FileNames extends; it has
// no members the code calls.
package com.android.billingclient.api

open class s_2
