/*
 * Reads the consumer-group partition assignments and lags of one cluster from the admin database.
 */
package io.alrelin.metadata.db.repository

import doobie.implicits.*
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.metadata.db.models.ConsumerGroupsAssignments
import io.github.gaelrenoux.tranzactio.doobie.*
import zio.{UIO, URLayer}

class MetadataRepository(override val database: Database) extends DoobieUtils {
  /**
   * Returns rows of every group and topic on the cluster, or an empty list when there are none;
   * query errors become defects.
   */
  def getAssignments(clusterId: ClusterId): UIO[List[ConsumerGroupsAssignments]] =
    runError(
      tzio(
        sql"""select group_id, topic, partition, lag, lag_time_in_ms from cdk_admin.consumer_groups_assignments
              where cluster_id = $clusterId""".query[ConsumerGroupsAssignments].to[List]
      ).orDie
    )
}

object MetadataRepository {
  val layer: URLayer[AdminDataSource, MetadataRepository] = DoobieUtils.buildLayer(_.datasource)(MetadataRepository(_))
}
