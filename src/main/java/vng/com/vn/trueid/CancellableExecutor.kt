/*
 * Wraps an Executor so that once shutdown is set, new commands are dropped and commands already
 * queued are skipped when the wrapped executor reaches them.
 */
package vng.com.vn.trueid

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

internal class CancellableExecutor(private val executor: Executor) : Executor {
    val shutdown = AtomicBoolean()

    private fun runIfNotShutdown(command: Runnable) {
        if (shutdown.get()) {
            return
        }
        command.run()
    }

    override fun execute(command: Runnable) {
        if (shutdown.get()) {
            return
        }
        executor.execute {
            runIfNotShutdown(command)
        }
    }
}
