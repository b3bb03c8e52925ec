/*
 * Implements SqlSinkRepository for when the SQL feature is off: both queries die with
 * FeatureNotActivated, and layer provides this object as the service.
 */
package io.alrelin.sql.repository

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import zio.{UIO, ULayer, ZIO, ZLayer}

object DisabledSqlSinkRepository extends SqlSinkRepository {

  object FeatureNotActivated extends ConsoleError(ConsoleErrorKind.InternalError, "Internal error", "Sql feature not activated", None)

  /**
   * Dies as a defect rather than a typed failure, so the UIO signatures hold and catchAll never
   * sees it.
   */
  val fail: UIO[Nothing] = ZIO.die(FeatureNotActivated)
  override def exec(sql: String, maxRow: Int): UIO[SqlResult]                      = fail
  override def getTopicTableAndCount(clusterSlug: ClusterSlug): UIO[List[SqlSinkRepository.TopicTableAndCount]] = fail

  val layer: ULayer[SqlSinkRepository] = ZLayer.succeed(DisabledSqlSinkRepository)
}
