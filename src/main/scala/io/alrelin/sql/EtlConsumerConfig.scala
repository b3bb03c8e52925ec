/*
 * Holds three intervals and a consumer group prefix, filled by a ZIO layer from the optional
 * kafkaSql section of MinimalConfiguration, with the KafkaSqlConfig defaults used wherever that
 * section is absent.
 */
package io.alrelin.sql

import io.alrelin.config.input.KafkaSqlConfig._
import io.alrelin.config.input.MinimalConfiguration
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import zio.{Duration, URLayer, ZLayer, durationLong}

case class EtlConsumerConfig(
    commitOffsetEvery: Duration = DefaultCommitOffsetEveryInSec.seconds,
    cleanExpiredRecordEvery: Duration = DefaultCleanExpiredRecordEveryInHour.hours,
    refreshTopicConfigurationEvery: Duration = DefaultRefreshTopicConfigurationEveryInSec.seconds,
    consumerGroupId: NonEmptyString = DefaultConsumerGroupId
) {
  /**
   * Appends the cluster id after a hyphen, so each cluster gets its own consumer group under the
   * shared prefix.
   */
  def getConsumerGroup(clusterId: ClusterId): String = s"$consumerGroupId-$clusterId"
}

object EtlConsumerConfig {
  /**
   * The seconds or hours unit is applied after the fallback, so defaults share the unit of the
   * configured values; with no kafkaSql section the result equals EtlConsumerConfig().
   */
  val layer: URLayer[MinimalConfiguration, EtlConsumerConfig] = ZLayer.fromFunction((minimalConfiguration: MinimalConfiguration) =>
    EtlConsumerConfig(
      commitOffsetEvery = minimalConfiguration.kafkaSql.map(_.commitOffsetEveryInSec).getOrElse(DefaultCommitOffsetEveryInSec).seconds,
      cleanExpiredRecordEvery =
        minimalConfiguration.kafkaSql.map(_.cleanExpiredRecordEveryInHour).getOrElse(DefaultCleanExpiredRecordEveryInHour).hours,
      refreshTopicConfigurationEvery =
        minimalConfiguration.kafkaSql.map(_.refreshTopicConfigurationEveryInSec).getOrElse(DefaultRefreshTopicConfigurationEveryInSec).seconds,
      consumerGroupId = minimalConfiguration.kafkaSql.map(_.consumerGroupId).getOrElse(DefaultConsumerGroupId)
    )
  )
}
