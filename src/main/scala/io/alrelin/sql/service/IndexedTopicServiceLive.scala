/*
 * Manages which Kafka topics are indexed for SQL on a cluster, storing entries through a
 * repository and gating every call that takes an ApiCaller behind the PlatformKafkaSql platform
 * permission. Upserts check that the topic exists in Kafka only when it is not yet indexed.
 * listWithDetails joins three sources per indexed topic: the stored entries, the sink's table and
 * indexed-record counts, and the lag of the cluster's ETL consumer group. The companion layer
 * wires the seven dependencies from the ZIO environment.
 */
package io.alrelin.sql.service

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.sql.IndexedTopic
import io.alrelin.core.service.platform.{Check, PermissionError, PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.errors.ConsoleError
import io.alrelin.metadata.db.models.ConsumerGroupsAssignments
import io.alrelin.metadata.db.repository.MetadataRepository
import io.alrelin.selfserve.KafkaClientProvider
import io.alrelin.sql.EtlConsumerConfig
import io.alrelin.sql.repository.{IndexedTopicRepository, SqlSinkRepository}
import io.alrelin.sql.service.IndexedTopicService.{IndexedTopicListElement, NotImplementedYet, TopicNotFound}
import zio.prelude.NonEmptySet
import zio.{IO, URLayer, ZIO, ZLayer}

class IndexedTopicServiceLive(
    indexedTopicRepository: IndexedTopicRepository,
    sqlSinkRepository: SqlSinkRepository,
    metadataRepository: MetadataRepository,
    clusterService: KafkaClusterService,
    platformPermissionService: PlatformPermissionService,
    etlConsumerConfig: EtlConsumerConfig,
    kafkaClientProvider: KafkaClientProvider
) extends IndexedTopicService {

  /**
   * Connection and describe failures are turned into defects by orDie, so the only typed error
   * here is TopicNotFound. Existence is judged by whether the describe result is non-empty, and
   * the lookup always uses the default organization.
   */
  private def checkThatTopicExist(clusterName: ClusterSlug, topicName: TopicName): IO[ConsoleError, Unit] =
    for {
      kafkaClient <- kafkaClientProvider.getKafkaClient(clusterName, OrganizationId.defaultOrg).orDie
      topicsExist <- kafkaClient.describeTopics(NonEmptySet(topicName)).map(_.nonEmpty).orDie
      _           <- ZIO.fail(TopicNotFound(topicName)).unless(topicsExist)
    } yield ()

  /**
   * Succeeds only if the caller holds PlatformKafkaSql on the Platform resource. The Check chain
   * needs a PlatformPermissionService in its environment; it is provided from this instance's
   * field, so callers see a plain effect with no requirements.
   */
  private def checkPermission(apiCaller: ApiCaller): ZIO[Any, PermissionError, Unit] =
    Check
      .that(apiCaller)
      .hasPermission(PlatformPermission.PlatformKafkaSql)
      .onResource(Resource.Platform)
      .hasAllPermissionsOrFail
      .provideLayer(ZLayer.succeed(platformPermissionService))

  override def upsert(topic: IndexedTopic, caller: ApiCaller): IO[ConsoleError, UpsertResult] = for {
    _               <- checkPermission(caller)
    // True when no entry is stored yet for this cluster and name; an update of an existing entry
    // therefore skips the Kafka lookup.
    newIndexedTopic <- indexedTopicRepository.get(topic.cluster, topic.name).map(_.isEmpty)
    _               <- checkThatTopicExist(topic.cluster, topic.name).when(newIndexedTopic)
    result          <- indexedTopicRepository.upsert(topic)
  } yield result

  override def dryUpsert(topic: IndexedTopic, caller: ApiCaller): IO[ConsoleError, UpsertResult] = {
    checkPermission(caller) *> ZIO.fail(NotImplementedYet)
  }

  override def delete(name: TopicName, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Boolean] = {
    checkPermission(caller) *> (indexedTopicRepository.delete(clusterName, name))
  }

  override def findByName(
      name: TopicName,
      clusterName: ClusterSlug,
      caller: ApiCaller
  ): IO[ConsoleError, Option[IndexedTopic]] = {
    checkPermission(caller) *> (indexedTopicRepository.get(clusterName, name))
  }

  override def list(clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, List[IndexedTopic]] = {
    checkPermission(caller) *> indexedTopicRepository.list(clusterName)
  }

  /**
   * Unlike the overload above, this takes no caller and performs no permission check.
   */
  override def list(clusterName: ClusterSlug): IO[ConsoleError, List[IndexedTopic]] = {
    indexedTopicRepository.list(clusterName)
  }

  override def listWithDetails(
      clusterName: ClusterSlug,
      caller: ApiCaller
  ): IO[ConsoleError, List[IndexedTopicListElement]] =
    for {
      _              <- checkPermission(caller)
      topics         <- indexedTopicRepository.list(clusterName)
      clusterId      <- clusterService.get(clusterName, OrganizationId.defaultOrg).map(_.id)
      // The ETL consumer group is derived from the cluster id, so it needs the cluster lookup just
      // above. Assignments from any other group are dropped, and the rest are grouped per topic;
      // for example, ETL-group rows for topics a and b give a map with the keys a and b.
      groupId         = etlConsumerConfig.getConsumerGroup(clusterId)
      assignments    <- metadataRepository
                          .getAssignments(clusterId)
                          .map(_.filter(_.groupId == groupId).groupBy(assignment => TopicName.unsafe(assignment.topic)))
      // Keyed by topic name; if two rows share a name, toMap keeps the later one.
      topicTablesAndCount <- sqlSinkRepository
                               .getTopicTableAndCount(clusterName)
                               .map(_.map(x => x.topicName -> x).toMap)
    } yield topics.map { topic =>
      // A topic without a sink row gets None for its table and recordIndexed, and one without ETL
      // assignments gets None for lag and lagTimeInMs. Either case still yields a list element, so
      // the output has one entry per stored topic.
      val tableAndCount       = topicTablesAndCount.get(topic.name)
      val assignmentsForTopic = assignments.get(topic.name)
      IndexedTopicListElement(
        topic = topic.name,
        clusterId = clusterName,
        table = tableAndCount.map(_.tableName),
        lag = assignmentsForTopic.flatMap(a => ConsumerGroupsAssignments.sumLags(a)),
        lagTimeInMs = assignmentsForTopic.flatMap(a => ConsumerGroupsAssignments.overallLagTimeInMs(a)),
        recordIndexed = tableAndCount.map(_.recordIndexed),
        retentionTimeInSecond = topic.retentionTimeInSecond
      )
    }
}
object IndexedTopicServiceLive {
  val layer: URLayer[
    IndexedTopicRepository
      & SqlSinkRepository
      & MetadataRepository
      & KafkaClusterService
      & PlatformPermissionService
      & EtlConsumerConfig
      & KafkaClientProvider,
    IndexedTopicService
  ] =
    // Takes each of the seven services from the environment and passes them to the constructor in
    // order.
    ZLayer.scoped {
      for {
        indexedTopicRepository    <- ZIO.service[IndexedTopicRepository]
        sqlSinkRepository         <- ZIO.service[SqlSinkRepository]
        metadataRepository        <- ZIO.service[MetadataRepository]
        clusterService            <- ZIO.service[KafkaClusterService]
        platformPermissionService <- ZIO.service[PlatformPermissionService]
        etlConsumerConfig         <- ZIO.service[EtlConsumerConfig]
        kafkaClientProvider       <- ZIO.service[KafkaClientProvider]
      } yield new IndexedTopicServiceLive(
        indexedTopicRepository,
        sqlSinkRepository,
        metadataRepository,
        clusterService,
        platformPermissionService,
        etlConsumerConfig,
        kafkaClientProvider
      )
    }
}
