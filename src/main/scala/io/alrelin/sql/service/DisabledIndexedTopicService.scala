/*
 * Supplies an IndexedTopicService whose every operation, reads and writes alike, fails at once
 * with the same FeatureNotActivated error and touches no storage. The object is exposed as a
 * ZLayer so it can be provided wherever that service is required.
 */
package io.alrelin.sql.service

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.sql.IndexedTopic
import io.alrelin.sql.service.IndexedTopicService.IndexedTopicListElement
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import zio.{IO, ULayer, ZIO, ZLayer}

object DisabledIndexedTopicService extends IndexedTopicService {
  /**
   * Classed as an internal error that shows "Internal error" and carries "Sql feature not
   * activated" as detail, with no underlying cause.
   */
  object FeatureNotActivated extends ConsoleError(ConsoleErrorKind.InternalError, "Internal error", "Sql feature not activated", None)

  /**
   * The effect is built once and reused by every override. Its success type is Nothing, and ZIO's
   * IO is covariant, so it fits each method's return type and error type ConsoleError.
   */
  val fail: IO[FeatureNotActivated.type, Nothing] = ZIO.fail(FeatureNotActivated)

  override def upsert(topic: IndexedTopic, caller: ApiCaller): IO[ConsoleError, UpsertResult] = fail

  override def dryUpsert(topic: IndexedTopic, caller: ApiCaller): IO[ConsoleError, UpsertResult] = fail

  override def delete(name: TopicName, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Boolean] = fail

  override def findByName(name: TopicName, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Option[IndexedTopic]] = fail

  override def list(clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, List[IndexedTopic]] = fail

  override def list(clusterName: ClusterSlug): IO[ConsoleError, List[IndexedTopic]] = fail

  override def listWithDetails(clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, List[IndexedTopicListElement]] = fail

  /**
   * Provides this singleton object as the layer's value; ZLayer.succeed builds no resources and
   * cannot fail.
   */
  val layer: ULayer[IndexedTopicService] = ZLayer.succeed(this)
}
