/*
 * Declares the storage contract for indexed topics, addressed by cluster slug and topic name,
 * where each operation can fail only with ClusterNotFound from the companion object.
 */
package io.alrelin.sql.repository

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.sql.IndexedTopic
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import zio.IO

trait IndexedTopicRepository {

  def list(cluster: ClusterSlug): IO[IndexedTopicRepository.ClusterNotFound, List[IndexedTopic]]

  /**
   * A missing topic is None, which is kept apart from the ClusterNotFound failure for an unknown
   * cluster.
   */
  def get(cluster: ClusterSlug, name: TopicName): IO[IndexedTopicRepository.ClusterNotFound, Option[IndexedTopic]]

  def delete(cluster: ClusterSlug, name: TopicName): IO[IndexedTopicRepository.ClusterNotFound, Boolean]

  def upsert(topic: IndexedTopic): IO[IndexedTopicRepository.ClusterNotFound, UpsertResult]

}

object IndexedTopicRepository {
  /**
   * Uses the NotFound kind and puts the slug into the detail message.
   */
  case class ClusterNotFound(cluster: ClusterSlug)
      extends ConsoleError(ConsoleErrorKind.NotFound, "Cluster not found", s"Cluster $cluster not found")
}
