/*
 * Holds an indexed topic in two shapes: the flat domain record and the API's metadata and spec
 * pair. The conversions map retentionTimeInSecond to spec.retentionS and back, leaving cluster and
 * name unchanged.
 */
package io.alrelin.core.domain.sql

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.circe.Codec
import sttp.tapir.Schema

/**
 * The derived codecs name the JSON fields cluster, name and retentionS, as the resource bodies in
 * the tests show.
 */
final case class IndexedTopicMetadata(cluster: ClusterSlug, name: TopicName) derives Codec.AsObject, Schema

final case class IndexedTopicSpec(retentionS: Long) derives Codec.AsObject, Schema

final case class IndexedTopic(cluster: ClusterSlug, name: TopicName, retentionTimeInSecond: Long) {
  def toMetadataAndSpec: (IndexedTopicMetadata, IndexedTopicSpec) =
    (IndexedTopicMetadata(cluster, name), IndexedTopicSpec(retentionTimeInSecond))
}

object IndexedTopic {
  def fromMetadataAndSpec(metadata: IndexedTopicMetadata, spec: IndexedTopicSpec): IndexedTopic =
    IndexedTopic(metadata.cluster, metadata.name, spec.retentionS)
}
