/*
 * Declares the indexed-topic operations behind the routes, the detailed list element of the
 * internal API and two of its errors. Operations that take an ApiCaller are made on a caller's
 * behalf, and every failure is a ConsoleError, so its kind decides the HTTP status.
 */
package io.alrelin.sql.service

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.sql.IndexedTopic
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.sql.service.IndexedTopicService.IndexedTopicListElement
import io.circe.Codec
import sttp.tapir.Schema
import zio.IO

trait IndexedTopicService {
  def upsert(topic: IndexedTopic, caller: ApiCaller): IO[ConsoleError, UpsertResult]

  def dryUpsert(topic: IndexedTopic, caller: ApiCaller): IO[ConsoleError, UpsertResult]

  /**
   * false means nothing was deleted, and the v2 route answers it with 404.
   */
  def delete(name: TopicName, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Boolean]

  /**
   * None makes the v2 get route answer 404.
   */
  def findByName(name: TopicName, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Option[IndexedTopic]]

  def list(clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, List[IndexedTopic]]

  /**
   * Takes no caller, so it has no caller to check permissions against.
   */
  def list(clusterName: ClusterSlug): IO[ConsoleError, List[IndexedTopic]]

  def listWithDetails(clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, List[IndexedTopicListElement]]
}

object IndexedTopicService {
  /**
   * The optional fields are written as null when unknown, as the tests expect for a topic with no
   * table mapping or consumer lag.
   */
  final case class IndexedTopicListElement(
      topic: TopicName,
      clusterId: ClusterSlug,
      table: Option[String],
      lag: Option[Long],
      lagTimeInMs: Option[Long],
      recordIndexed: Option[Long],
      retentionTimeInSecond: Long
  ) derives Codec.AsObject, Schema

  /**
   * Answers 404 with the message "Topic <name> not found".
   */
  final case class TopicNotFound(name: TopicName)
      extends ConsoleError(ConsoleErrorKind.NotFound, "Topic not found", s"Topic $name not found")

  /**
   * Answers 500 with the message "Not implemented yet", as the dry-run test expects.
   */
  object NotImplementedYet extends ConsoleError(ConsoleErrorKind.InternalError, "Internal error", "Not implemented yet")
}
