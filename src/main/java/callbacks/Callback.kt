/*
 * A listener that is told of a finished operation through its Outcome.
 */
package callbacks

import results.Outcome

interface Callback {
    fun onResult(outcome: Outcome)
}
