// Stand-in for Play Billing's service connection to the store (decompiled name n_2): it marks the
// client connected or disconnected and tells the state listener on the main thread.
package com.android.billingclient.api

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class n_2(private val client: c_2, private val listener: d_2) : ServiceConnection {
    private val main = Handler(Looper.getMainLooper())

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        client.a = 2
        main.post { listener.a(q_2.l) }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        client.a = 0
        main.post { listener.b() }
    }
}
