/*
 * Looks up a shared Kafka cluster's row id and bootstrap servers in the admin database by its slug
 * and organization.
 */
package io.alrelin.admin.service

import doobie.implicits.*
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.sql.repository.IndexedTopicRepository.ClusterNotFound
import io.github.gaelrenoux.tranzactio.doobie.*
import zio.{IO, URLayer, ZIO}

class KafkaClusterService(override val database: Database) extends DoobieUtils {
  /**
   * No matching row fails with ClusterNotFound; SQL or connection errors become defects through
   * orDie and transactionOrDie.
   */
  def get(cluster: ClusterSlug, organization: OrganizationId): IO[ClusterNotFound, KafkaClusterService.Cluster] =
    runError(
      tzio(
        sql"select id, bootstrap_servers from cdk_admin.shared_clusters where technical_id = $cluster and organization_id = $organization"
          .query[KafkaClusterService.Cluster]
          .option
      ).orDie
    ).someOrFail(ClusterNotFound(cluster))
}

object KafkaClusterService {
  final case class Cluster(id: ClusterId, bootstrapServers: String)

  /**
   * Each service built here gets its own tranzactio Database over the admin data source.
   */
  val layer: URLayer[AdminDataSource, KafkaClusterService] = DoobieUtils.buildLayer(_.datasource)(KafkaClusterService(_))
}
