/*
 * Stores per-cluster retention settings for indexed topics in Postgres, running doobie queries
 * inside ZIO through tranzactio. Public operations take a cluster slug and first resolve it to a
 * numeric cluster id from the shared clusters table. When no cluster row matches, they fail with
 * ClusterNotFound. SQL errors become defects through orDie, so that is the only typed error they
 * raise. Each operation is passed to runError from DoobieUtils to run against the database, and
 * the companion builds a ZIO layer from the admin data source.
 */
package io.alrelin.sql.repository

import doobie.*
import doobie.implicits.*
import doobie.postgres.implicits.*
import io.alrelin.admin.domain.models
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.sql
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.devtools.api.common.LanguageExtensions.mapC
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.github.gaelrenoux.tranzactio.doobie.*
import zio.{IO, URIO, URLayer, ZIO}

class PostgresIndexedTopicRepository(override val database: Database) extends IndexedTopicRepository with DoobieUtils:

  /**
   * Matches on technical_id, limited to rows with organization_id 1; option gives None when no row
   * matches.
   */
  private def getClusterId(cluster: ClusterSlug): URIO[Connection, Option[ClusterId]] =
    tzio(sql"select id from cdk_admin.shared_clusters where technical_id = $cluster and organization_id = 1".query[ClusterId].option)
      .orDie

  /**
   * Guard shared by the per-cluster operations: f runs only after the slug resolves, otherwise no
   * further query is issued.
   */
  private def withClusterId[E, T](cluster: ClusterSlug)(
      f: ClusterId => ZIO[Connection, E, T]
  ): ZIO[Connection, E | IndexedTopicRepository.ClusterNotFound, T] =
    getClusterId(cluster).flatMap {
      case Some(id) => f(id)
      case None     => ZIO.fail(IndexedTopicRepository.ClusterNotFound(cluster))
    }

  /**
   * Column fragment shared by the selects; its order must match the (TopicName, Long) tuples the
   * reads decode.
   */
  private val field = fr"t.topic_name, t.retention_time_in_second"

  /**
   * Each (name, retention) row becomes an IndexedTopic that carries the slug the caller passed in.
   */
  override def list(cluster: ClusterSlug): IO[IndexedTopicRepository.ClusterNotFound, List[sql.IndexedTopic]] =
    runError(
      withClusterId(cluster) { clusterId =>
        tzio(sql"select $field from cdk_admin.indexed_topics t where cluster_id = $clusterId".query[(TopicName, Long)].to[List]).orDie
      }
    ).mapC(sql.IndexedTopic(cluster, _, _))

  override def get(cluster: ClusterSlug, name: TopicName): IO[IndexedTopicRepository.ClusterNotFound, Option[sql.IndexedTopic]] =
    runError(
      withClusterId(cluster) { clusterId =>
        tzio(
          sql"select $field from cdk_admin.indexed_topics t where cluster_id = $clusterId and topic_name = $name".query[(TopicName, Long)].option
        ).orDie
      }
    ).mapC(sql.IndexedTopic(cluster, _, _))

  /**
   * Reads every indexed topic in one join, with no slug lookup. groupMap keeps row order within
   * each cluster's list, and clusters with no topics do not appear in the map.
   */
  def listAll: IO[IndexedTopicRepository.ClusterNotFound, Map[ClusterId, List[sql.IndexedTopic]]] =
    runError(
      tzio(
        sql"""select c.id, c.technical_id, $field
           from cdk_admin.indexed_topics t
           join cdk_admin.shared_clusters c on t.cluster_id = c.id"""
          .query[(ClusterId, ClusterSlug, TopicName, Long)]
          .to[List]
      ).orDie
    ).map {
      _.map { (clusterId, clusterSlug, name, retention) =>
        clusterId -> sql.IndexedTopic(clusterSlug, name, retention)
      }.groupMap(_._1)(_._2)
    }

  /**
   * True when the delete removed at least one row, false when the topic was not indexed for that
   * cluster.
   */
  override def delete(cluster: ClusterSlug, name: TopicName): IO[IndexedTopicRepository.ClusterNotFound, Boolean] =
    runError(
      withClusterId(cluster) { clusterId =>
        tzio(sql"delete from cdk_admin.indexed_topics where cluster_id = $clusterId and topic_name = $name".update.run.map(_ > 0))
          .orDie
      }
    )

  /**
   * Reads the stored retention first, then inserts or overwrites it in a single statement, and
   * derives the result from the old value. With nothing stored the result is Created; with 3600
   * stored and 3600 sent it is NotChanged; with 3600 stored and 7200 sent it is Updated.
   */
  override def upsert(topic: sql.IndexedTopic): IO[IndexedTopicRepository.ClusterNotFound, UpsertResult] =
    runError(
      withClusterId(topic.cluster) { clusterId =>
        (for {
          retentionBefore <- tzio(
            sql"select retention_time_in_second from cdk_admin.indexed_topics where cluster_id = $clusterId and topic_name = ${topic.name}"
              .query[Long]
              .option
          )
          _ <- tzio(
            sql"""insert into cdk_admin.indexed_topics (cluster_id, topic_name, retention_time_in_second)
                             values ($clusterId, ${topic.name}, ${topic.retentionTimeInSecond})
                             on conflict (cluster_id, topic_name) do update set retention_time_in_second = ${topic.retentionTimeInSecond} """.update.run
              .map(_ => models.UpsertResult.Created)
          )
        } yield retentionBefore match
          case None        => UpsertResult.Created
          case Some(value) => if value == topic.retentionTimeInSecond then UpsertResult.NotChanged else UpsertResult.Updated
        ).orDie
      }
    )

object PostgresIndexedTopicRepository:
  /**
   * Builds the repository from the AdminDataSource's datasource and exposes it only as the
   * IndexedTopicRepository trait.
   */
  def layer: URLayer[AdminDataSource, IndexedTopicRepository] =
    DoobieUtils.buildLayer(_.datasource)(database => (PostgresIndexedTopicRepository(database): IndexedTopicRepository))
