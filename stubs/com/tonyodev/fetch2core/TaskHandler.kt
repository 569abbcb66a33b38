// Stand-in for the Fetch library's HandlerWrapper: one background thread running posted tasks.
package com.tonyodev.fetch2core

import java.util.concurrent.Executors

class TaskHandler(val namespace: String, looper: Any?) {
    val lock = Any()
    var closed = false
    var usageCount = 0
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, namespace).apply { isDaemon = true }
    }

    fun post(task: Runnable) {
        executor.execute(task)
    }
}
