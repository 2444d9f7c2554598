/*
 * Lists three run modes a process can take: proxy, test and mock.
 */
package io.ralraro.studio.internal.core.studio.process

enum class Mode { PROXY, TEST, MOCK }
