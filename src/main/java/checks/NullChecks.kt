package checks

// Null checks for non-null parameters, in the style of Kotlin's own.
object NullChecks {
    @JvmStatic
    fun checkParameterNotNull(name: String, value: Any?) {
        if (value == null) {
            throw sanitizeStackTrace(NullChecks::class.java.name, NullPointerException(parameterNullMessage(name)))
        }
    }

    @JvmStatic
    fun parameterNullMessage(name: String): String {
        val caller = Thread.currentThread().stackTrace.first {
            it.className != Thread::class.java.name && it.className != NullChecks::class.java.name
        }
        return "Parameter specified as non-null is null: method ${caller.className}.${caller.methodName}, parameter $name"
    }

    // Drops the frames up to and including the last one of className.
    @JvmStatic
    fun <T : Throwable> sanitizeStackTrace(className: String, t: T): T {
        val trace = t.stackTrace
        t.stackTrace = trace.copyOfRange(trace.indexOfLast { it.className == className } + 1, trace.size)
        return t
    }
}
