// Stand-in for AppLovin MAX's MaxError: a code and a message.
package com.applovin.mediation

class MaxError(val code: Int, val message: String)
