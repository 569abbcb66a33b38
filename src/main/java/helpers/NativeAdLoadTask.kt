package helpers

import android.content.Context
import android.widget.FrameLayout
import app.helpers.AppUtils
import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine body that loads a fresh native ad into a container, launched when the native-ad
 * interval has passed.
 */
class NativeAdLoadTask(
    private val context: Context,
    private val container: FrameLayout
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AppUtils.loadNativeAd(context, container)
    }
}
