/*
 * Marks a studio's watch over its loaded specifications; the watching itself is done by the
 * session's FileWatcher, which SpecificationStore points at each loaded file.
 */
package io.ralraro.studio.internal.core.studio.events

class SpecWatcher
