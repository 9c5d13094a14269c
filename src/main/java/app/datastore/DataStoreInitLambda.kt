package app.datastore

import flowops.FilteredFlow
import kotlinx.coroutines.flow.FlowCollector

class DataStoreInitLambda(private val store: DataStoreHolder) {

  suspend operator fun invoke(routine: FlowCollector<Any?>) {
    val currentState = store.stateFlow.value
    // Ask the store to read its data unless the state is already final.
    if (currentState !is FinalState) {
      store.messages.offer(ReadMessage(currentState))
    }
    // The filter starts from the state captured before the read request was offered.
    val filtered = FilteredFlow(store.stateFlow, StateFilterLambda(currentState, null), 1)
    MappedFlow(filtered, 0).collect(routine)
  }
}
