/*
 * Reads the startup configuration by zio-config derivation, so field names become configuration
 * keys.
 */
package io.alrelin.config.input

import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import zio.Config
import zio.config.magnolia.{DeriveConfig, deriveConfig}

final case class DatabaseConfig(url: String, user: String, password: String)

/** What the program needs to start; `etlDatabase` absent turns the SQL feature off. */
final case class MinimalConfiguration(
    port: Int,
    adminDatabase: DatabaseConfig,
    etlDatabase: Option[DatabaseConfig],
    apiTokens: Map[String, String],
    platformPermissions: Map[String, List[String]],
    kafkaSql: Option[KafkaSqlConfig]
)

object MinimalConfiguration {
  /**
   * Lets derivation read NonEmptyString: an empty string fails as InvalidData, with the
   * assertion's messages joined by commas.
   */
  given DeriveConfig[NonEmptyString] =
    DeriveConfig[String].mapOrFail(s => NonEmptyString.make(s).toEither.left.map(e => Config.Error.InvalidData(message = e.mkString(", "))))

  /**
   * Option fields may be absent from the configuration, and the Map fields are read from nested
   * objects keyed by name.
   */
  val config: Config[MinimalConfiguration] = deriveConfig[MinimalConfiguration]
}

/** The ETL consumer's settings, all four given together. */
final case class KafkaSqlConfig(
    commitOffsetEveryInSec: Long,
    cleanExpiredRecordEveryInHour: Long,
    refreshTopicConfigurationEveryInSec: Long,
    consumerGroupId: NonEmptyString
)

object KafkaSqlConfig {
  val DefaultCommitOffsetEveryInSec: Long              = 5L
  val DefaultCleanExpiredRecordEveryInHour: Long       = 1L
  val DefaultRefreshTopicConfigurationEveryInSec: Long = 60L
  val DefaultConsumerGroupId: NonEmptyString           = NonEmptyString("etl")
}
