package app.datastore

import flow.Collector
import flowops.FilteredFlow

class DataStoreInitLambda(private val store: DataStoreHolder) {

  suspend operator fun invoke(routine: Collector) {
    val currentState = store.stateFlow.value as StoreState
    // Ask the store to read its data unless the state is already final.
    if (currentState !is FinalState) {
      store.messages.offer(ReadMessage(currentState))
    }
    // The filter starts from the state captured before the read request was offered.
    val filtered = FilteredFlow(store.stateFlow, StateFilterLambda(currentState, null), 1)
    MappedFlow(filtered, 0).collect(routine)
  }
}
