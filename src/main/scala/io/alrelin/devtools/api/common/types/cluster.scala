/*
 * Topic names are plain Strings, and unsafe does no validation.
 */
package io.alrelin.devtools.api.common.types.cluster

type TopicName = String

object TopicName {
  def unsafe(name: String): TopicName = name
}
