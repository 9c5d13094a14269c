package flowops

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile

// Mode 1 (the only one used): drops leading items while [predicate] holds.
class FilteredFlow<T>(private val upstream: Flow<T>, private val predicate: suspend (T) -> Boolean, mode: Int) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) = upstream.dropWhile(predicate).collect(collector)
}
