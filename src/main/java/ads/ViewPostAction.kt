package ads

import android.content.Context

/**
 * Posted to a native ad container: binds the container to the manager once the view's queue runs
 * it.
 */
class ViewPostAction(
    private val manager: NativeAdManager,
    private val context: Context?,
    private val container: AdContainer
) : Runnable {
    override fun run() {
        manager.bindContainer(context, container)
    }
}
