/*
 * Counts down an optional budget in which a null remaining means unlimited; then decrease keeps it
 * null and hasNRemaining returns true.
 */
package com.Allabex.Geofencing

data class Counter(var remaining: Int?) {

    var countExceeded : Boolean = false
        private set

    fun decrease(amount: Int){
        remaining = remaining?.let{ it - amount }
    }

    fun hasNRemaining(amount: Int) : Boolean{
        return remaining?.let{ it >= amount } ?: true
    }

    fun flagCountExceeded(){
        countExceeded = true
    }
}
