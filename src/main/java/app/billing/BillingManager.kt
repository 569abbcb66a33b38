package app.billing

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.g_2
import com.android.billingclient.api.h_2
import com.android.billingclient.api.n_2
import com.android.billingclient.api.q_2
import com.google.android.gms.internal.play_billing.zzb
import java.io.IOException
import launchtasks.LaunchTask
import purchasetasks.PurchaseTask

/**
 * BillingManager:
 * - Подключение к Google Play
 * - Запросы покупок
 * - Обработка обновлений покупок
 * - Верификация покупки (по подписи)
 */
class BillingManager(
    private val context: Context?,
    private val mBillingUpdatesListener: BillingListener
) : h_2 {

    /**
     * Nullable because startConnection rebuilds it when null. Every use after that asserts it with
     * !!.
     */
    internal var billingClient: com.android.billingclient.api.c_2? = null
    /** The acknowledgement listener: an acknowledgement's result is not used. */
    internal val state: (g_2) -> Unit = { }
    /**
     * Set from each connection result, failures included. It stays -1 until the first one arrives.
     */
    var responseCode = -1

    // Подтверждённые покупки
    val purchases = ArrayList<Purchase>()

    /**
     * Set true only on a setup result of 0 and cleared by b(). executeServiceRequest requires both
     * this flag and the client's own a().
     */
    private var connected = false

    init {
        billingClient = com.android.billingclient.api.c_2(true, context, this)
        // сразу пробуем подключиться
        // On success the listener's onDisconnected handler caches the product details, and the
        // owned purchases are queried; on failure onBillingReady is told.
        startConnection(
            Runnable {
                mBillingUpdatesListener.onDisconnected()
                queryPurchases()
            },
            Runnable { mBillingUpdatesListener.onBillingReady() }
        )
    }

    // -----------------------------------------------------------------
    // Публичные методы
    // -----------------------------------------------------------------

    /**
     * Вызвать покупку продукта по переданному SkuDetails.
     */
    fun launchBillingFlow(activity: Activity, productDetails: SkuDetails) {
        // Goes through executeServiceRequest so the flow runs only once a connection is live.
        val runnable = LaunchTask(productDetails, this, activity, 2)
        executeServiceRequest(runnable)
    }

    /**
     * Безопасно выполнить любую операцию с BillingClient:
     * - либо сразу, если соединение уже установлено,
     * - либо с попыткой переподключиться.
     */
    fun executeServiceRequest(runnable: Runnable) {
        // While disconnected, the request becomes the success action of a new connection. If setup
        // fails it is dropped, because no error action is passed.
        if (billingClient == null || !connected || !billingClient!!.a()) {
            // соединения нет или оно мертво - поднимаем заново и потом уже выполняем
            startConnection(runnable, null)
        } else {
            runnable.run()
        }
    }

    /**
     * Основное обновление покупок.
     * @param billingResult — результат от Google Play
     * @param purchaseList — список покупок или null
     */
    override fun a(
        billingResult: g_2,
        purchaseList: List<Purchase>?
    ) {
        val code = billingResult.a
        // Only codes 0 and 7 do anything. On 7, purchases are queried again instead of reading
        // purchaseList.
        when (code) {
            0 -> {
                // OK
                if (purchaseList != null) {
                    // If the code is 0 but the list is null, the listener gets no callback.
                    processPurchases(purchaseList)
                }
            }
            7 -> {
                // ITEM_ALREADY_OWNED
                queryPurchases()
            }
            else -> {
                // остальные коды не обрабатываются
            }
        }
    }

    /**
     * Запрашивает активные покупки из Google Play.
     */
    fun queryPurchases() {
        val billingResultRunnable = Runnable {
            billingClient!!.queryPurchasesAsync { billingResult, purchaseList ->
                // A query returns every owned purchase, so its result replaces the stored ones.
                if (billingResult.a == 0) {
                    purchases.clear()
                    a(billingResult, purchaseList)
                }
            }
        }
        executeServiceRequest(billingResultRunnable)
    }

    /**
     * Получатель событий биллинга.
     */
    interface BillingListener {
        fun onBillingReady()
        fun onPurchasesUpdated(purchases: List<Purchase>?)
        fun onPendingPurchase()
        fun onDisconnected()
    }

    /**
     * Запрашивает данные продуктов skus и передаёт их список в listener.
     */
    fun queryInformations(skus: List<String>, listener: (List<SkuDetails>?) -> Unit) {
        executeServiceRequest(BillingResultHandler(skus, this, listener))
    }

    /**
     * Поднимает соединение с Google Play и, как только оно готово,
     * выполняет executeOnSuccess. Если не удаётся — вызывает executeOnError.
     */
    fun startConnection(executeOnSuccess: Runnable?, executeOnError: Runnable?) {
        if (billingClient == null) {
            if (context == null) {
                // Checked only when the client must be rebuilt, so the init path never reaches it.
                throw java.lang.IllegalArgumentException("Please provide a valid Context.")
            }
            billingClient =
                com.android.billingclient.api.c_2(true, context, this)
        }
        val listener = object : com.android.billingclient.api.d_2 {
            override fun a(billingResult: g_2) {
                responseCode = billingResult.a

                if (billingResult.a == 0) {
                    connected = true
                    executeOnSuccess?.run()
                } else {
                    executeOnError?.run()
                }
            }

            override fun b() {
                connected = false
            }
        }

        // Only a client with a() false and a state other than 1 or 3 starts a new bind. In every
        // other case the listener is answered at once.
        if (billingClient!!.a()) {
            // значение zzb.a читается без использования
            zzb.a
            listener.a(q_2.j)
        } else if (billingClient!!.a == 1) {
            zzb.a
            listener.a(q_2.d)
        } else if (billingClient!!.a == 3) {
            zzb.a
            listener.a(q_2.k)
        } else {
            // соединяемся сейчас
            billingClient!!.a = 1
            val broadcastManager = billingClient!!.d
            val receiverHolder = broadcastManager.b
            val receiverContext = broadcastManager.a
            val filter = IntentFilter("com.android.vending.billing.PURCHASES_UPDATED")
            // регистрируем приёмник обновлений покупок один раз
            if (!receiverHolder.b) {
                receiverContext.registerReceiver(receiverHolder.c.b, filter)
                receiverHolder.b = true
            }
            zzb.a
            // Stored before bindService because this same object is passed to the bind.
            billingClient!!.g = n_2(billingClient!!, listener)

            val serviceIntent =
                Intent("com.android.vending.billing.InAppBillingService.BIND")
            serviceIntent.setPackage("com.android.vending")
            val intentServices =
                billingClient!!.e.packageManager.queryIntentServices(
                    serviceIntent,
                    0
                )
            if (intentServices != null && intentServices.isNotEmpty()) {
                val serviceInfo = intentServices[0].serviceInfo
                if (serviceInfo != null) {
                    val packageName = serviceInfo.packageName
                    val cls = serviceInfo.name
                    // Only the first resolved service is tried, and only if it belongs to the
                    // store package.
                    if ("com.android.vending" == packageName && cls != null) {
                        val comp =
                            ComponentName(packageName, cls)
                        val i = Intent(serviceIntent)
                        i.component = comp
                        i.putExtra(
                            "playBillingLibraryVersion",
                            billingClient!!.b
                        )
                        if (billingClient!!.e.bindService(
                                i, billingClient!!.g,
                                Context.BIND_AUTO_CREATE
                            )
                        ) {
                            // After a successful bind, the result comes later through the object
                            // stored in g.
                            return
                        }
                    }
                }
            }

            // Every failed lookup or bind ends up here. Resetting the state to 0 lets the next
            // call reach the bind branch again.
            billingClient!!.a = 0
            listener.a(q_2.c)
        }
    }

    /**
     * Обрабатывает список покупок, которые вернул Google Play.
     * - Верифицирует подпись
     * - Ack покупки
     * - Вызывает соответствующие callback'и
     */
    fun processPurchases(_purchases: List<Purchase>?) {
        // Если пришли реальные покупки — обработать каждую
        if (_purchases != null) {
            for (p in _purchases) {
                // A purchase in state 1 is kept only if its signature verifies. State 2 only
                // notifies onPendingPurchase and is never stored.
                if (p.a() == 1) {
                    val originalJson = p.a
                    val signature = p.b

                    var verified = false
                    try {
                        verified =
                            SignatureVerifier.verify(originalJson, signature)
                    } catch (vex: IOException) {
                        // An IOException leaves verified false, so the purchase is skipped.
                        vex.toString()
                    }

                    if (!verified) {
                        p.toString()
                        continue
                    }

                    if (p.a() == 1) {
                        // подтверждаем покупку (ack)
                        if (!p.c.optBoolean("acknowledged", true)) {
                            val runnable = PurchaseTask(p, this, 2)
                            executeServiceRequest(runnable)
                        }

                        // добавляем покупку как успешно активную
                        purchases.add(p)
                    }
                } else if (p.a() == 2) {
                    // ожидается подтверждение
                    mBillingUpdatesListener.onPendingPurchase()
                }
            }
        }

        // Called even when the input is null or empty. It receives every purchase stored so far,
        // not just this batch.
        mBillingUpdatesListener.onPurchasesUpdated(purchases)
    }
}
