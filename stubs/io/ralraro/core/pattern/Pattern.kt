/*
 * Stand-in for the maker's io.ralraro.core.pattern, which can't be had: the contract error, values
 * that are either a result or a failure, and reading a YAML or JSON file into a value.
 */
package io.ralraro.core.pattern

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.core.Result
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value
import java.io.File

class ContractException(message: String) : Exception(message)

sealed interface ReturnValue<out T>

data class HasValue<T>(val value: T) : ReturnValue<T>

sealed interface ReturnFailure : ReturnValue<Nothing> {
    fun toFailure(): Result.Failure
}

data class HasFailure(val message: String) : ReturnFailure {
    override fun toFailure() = Result.Failure(message)
}

data class HasException(val throwable: Throwable) : ReturnFailure {
    override fun toFailure() = Result.Failure(throwable.message ?: throwable::class.java.name)
}

fun <T> ReturnValue<T>.unwrapOrContractException(): T = when (this) {
    is HasValue -> value
    is ReturnFailure -> throw ContractException(toFailure().reportString())
}

private val yamlMapper = ObjectMapper(YAMLFactory())

fun readValue(file: File): Value = toValue(yamlMapper.readTree(file))

@JvmName("readFileValue")
fun File.readValue(): Value = readValue(this)

private fun toValue(node: JsonNode?): Value = when {
    node == null -> ScalarValue(null)
    node.isObject -> JSONObjectValue(node.fields().asSequence().associate { (key, child) -> key to toValue(child) })
    node.isArray -> JSONArrayValue(node.map(::toValue))
    else -> ScalarValue(node.asText())
}
