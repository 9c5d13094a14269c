package app.datastore

import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job

// The store of one file: a ReadMessage makes it [read] the file and publish the data as its new state.
class DataStoreHolder(scope: CoroutineScope, @JvmField val produceFile: () -> File, private val read: (File) -> Any?) {
  @JvmField val stateFlow = MutableStateFlow<StoreState>(UnreadState)
  @JvmField val messages = Messages()
  // Resolved once, which registers the file as active.
  private val resolved = lazy { DataStoreLambda(0, this)() as File }
  private val file by resolved

  init {
    scope.coroutineContext.job.invokeOnCompletion { cause ->
      synchronized(messages) {
        stateFlow.value = FinalState(cause ?: CancellationException())
        if (resolved.isInitialized()) synchronized(activeFilesLock) { activeFiles.remove(file.absolutePath) }
      }
    }
  }

  inner class Messages {
    // Handled at once; no read once data is there or when the state moved on since the sender saw it.
    fun offer(message: ReadMessage): Boolean = synchronized(this) {
      val state = stateFlow.value
      if (state === message.lastState && state !is DataState) stateFlow.value = DataState(read(file))
      true
    }
  }

  companion object {
    @JvmField val activeFiles: MutableSet<String> = HashSet()
    @JvmField val activeFilesLock = Any()
  }
}

abstract class StoreState
object UnreadState : StoreState()
class DataState(@JvmField val data: Any?) : StoreState()
class FinalState(@JvmField val error: Throwable) : StoreState()
class ReadMessage(@JvmField val lastState: StoreState)
interface StoreSource

// Skips the state captured before the read request; data or a final state passes at once.
class StateFilterLambda(private val state: StoreState, cont: Any?) : suspend (StoreState) -> Boolean {
  override suspend fun invoke(it: StoreState) = state !is DataState && state !is FinalState && it === state
}

// Mode 0 (the only one used): each state to its data; a final state throws its error.
class MappedFlow(private val upstream: Flow<StoreState>, mode: Int) : Flow<Any?> {
  override suspend fun collect(collector: FlowCollector<Any?>) = upstream.collect {
    when (it) {
      is DataState -> collector.emit(it.data)
      is FinalState -> throw it.error
    }
  }
}
