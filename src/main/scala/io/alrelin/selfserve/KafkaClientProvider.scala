/*
 * Provides Kafka admin access per cluster. KafkaClient describes topics and leaves absent ones out
 * of the answer. KafkaClientProvider looks up a cluster's bootstrap servers and caches one Admin
 * per bootstrap-servers string in a synchronized Ref. The layer's finalizer closes every cached
 * client when its scope ends.
 */
package io.alrelin.selfserve

import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import org.apache.kafka.clients.admin.{Admin, AdminClientConfig, TopicDescription}
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException
import zio.prelude.NonEmptySet
import zio.{Ref, Task, URLayer, ZIO, ZLayer}

import scala.jdk.CollectionConverters.*

/** A Kafka admin client on one cluster. */
final class KafkaClient(val admin: Admin) {

  /** The topics among `names` that exist in the cluster; an absent topic is not in the answer. */
  def describeTopics(names: NonEmptySet[TopicName]): Task[Map[TopicName, TopicDescription]] =
    // One future per requested name: an unknown topic becomes None and is flattened away, while
    // any other failure fails the whole call.
    ZIO
      .foreach(admin.describeTopics(names.toSet.asJava).topicNameValues().asScala.toList) { (name, future) =>
        ZIO.fromCompletionStage(future.toCompletionStage).map(d => Option(name -> d)).catchSome {
          case _: UnknownTopicOrPartitionException => ZIO.none
        }
      }
      .map(_.flatten.toMap)
}

/** One client a cluster, opened on its bootstrap servers at first use and closed when the program stops. */
final class KafkaClientProvider(clusterService: KafkaClusterService, clients: Ref.Synchronized[Map[String, KafkaClient]]) {
  /**
   * The database lookup runs on every call, even when a client is already cached; a missing
   * cluster fails before the cache is touched.
   */
  def getKafkaClient(cluster: ClusterSlug, organization: OrganizationId): Task[KafkaClient] =
    clusterService.get(cluster, organization).flatMap { found =>
      // modifyZIO holds the Ref's lock while a client is created, so concurrent first calls for
      // the same servers open only one Admin.
      clients.modifyZIO { opened =>
        // The cache key is the bootstrap-servers string, so two slugs with identical servers share
        // one client.
        opened.get(found.bootstrapServers) match {
          case Some(client) => ZIO.succeed(client -> opened)
          case None =>
            ZIO
              .attempt(KafkaClient(Admin.create(Map[String, AnyRef](AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG -> found.bootstrapServers).asJava)))
              .map(client => client -> opened.updated(found.bootstrapServers, client))
        }
      }
    }
}

object KafkaClientProvider {
  val layer: URLayer[KafkaClusterService, KafkaClientProvider] = ZLayer.scoped {
    for {
      clusterService <- ZIO.service[KafkaClusterService]
      clients        <- Ref.Synchronized.make(Map.empty[String, KafkaClient])
      // Closes each cached client at scope end; a failing close becomes a defect.
      _              <- ZIO.addFinalizer(clients.get.flatMap(opened => ZIO.foreachDiscard(opened.values)(c => ZIO.attemptBlocking(c.admin.close()).orDie)))
    } yield KafkaClientProvider(clusterService, clients)
  }
}
