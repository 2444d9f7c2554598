/*
 * Stand-in for the maker's io.ralraro.core.value, which can't be had: a parsed document as
 * objects, arrays and scalars.
 */
package io.ralraro.core.value

sealed interface Value

data class JSONObjectValue(val jsonObject: Map<String, Value>) : Value

data class JSONArrayValue(val list: List<Value>) : Value

data class ScalarValue(val text: String?) : Value
