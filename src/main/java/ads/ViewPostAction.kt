package ads

import android.content.Context

/**
 * Posted to a native ad container: binds the container to the manager once the view's queue runs
 * it. The action number is the caller's; binding is the only action.
 */
class ViewPostAction(
    private val manager: NativeAdManager,
    private val context: Context?,
    private val container: AdContainer,
    private val action: Int
) : Runnable {
    override fun run() {
        manager.bindContainer(context, container)
    }
}
