/*
 * Stand-in for the maker's coverage remarks, which can't be had: how a result counts in coverage.
 */
package io.ralraro.test.reports.coverage.console

enum class Remarks(val value: String) {
    Covered("covered"),
    Missed("missing in spec"),
    NotImplemented("not implemented"),
    NotCovered("not covered"),
    Wip("WIP"),
}
