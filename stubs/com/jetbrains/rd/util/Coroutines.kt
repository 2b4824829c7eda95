// Stand-in for the rd library's coroutine bridge (the real library is the maker's).
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.threading.IScheduler
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

fun IScheduler.asCoroutineDispatcher(): CoroutineDispatcher = object : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = queue { block.run() }
}
