package flow

typealias Collector = kotlinx.coroutines.flow.FlowCollector<Any?>
