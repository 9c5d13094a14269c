/*
 * An Executor that passes each task, unchanged, to the wrapped executor.
 */
package executors

import java.util.concurrent.Executor

class ExecutorWrapper(private val delegate: Executor) : Executor {
    override fun execute(command: Runnable) = delegate.execute(command)
}
