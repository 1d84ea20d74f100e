/*
 * Holds the process-wide application context and two thread hops. bg runs a block on a shared
 * cached thread pool. onUi runs a block at once when already on the main thread, or posts it there
 * otherwise. init must set ctx before anything reads it.
 */
package com.garvira.planner

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** 进程级上下文与线程切换：bg 在后台线程跑，onUi 回主线程。 */
object App {
    lateinit var ctx: Context
        private set

    /** 本进程内是否已同意隐私协议（持久化标志见 Stats.agreedBefore）。 */
    @Volatile var privacyAgreed = false

    private val pool = Executors.newCachedThreadPool()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun init(c: Context) { ctx = c.applicationContext }

    fun bg(block: () -> Unit) { pool.execute(block) }

    fun onUi(block: () -> Unit) { if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block) }
}
