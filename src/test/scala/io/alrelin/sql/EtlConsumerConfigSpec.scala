/*
 * Builds EtlConsumerConfig through its layer from a MinimalConfiguration parsed out of HOCON text.
 * It checks the defaults when kafkaSql is absent and the given values when it is present. It
 * checks that an empty consumer group id fails, and how group names are formed.
 */
package io.alrelin.sql

import io.alrelin.config.input.MinimalConfiguration
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import zio.config.typesafe.TypesafeConfigProvider
import zio.test.*
import zio.test.junit.JUnitRunnableSpec
import zio.{Task, ZIO, ZLayer, durationInt}

class EtlConsumerConfigSpec extends JUnitRunnableSpec {
  /**
   * The required top-level settings get placeholder values so that only the kafkaSql block differs
   * between cases.
   */
  private def load(kafkaSql: String): Task[EtlConsumerConfig] =
    TypesafeConfigProvider
      .fromHoconString(s"""port = 0, adminDatabase { url = "u", user = "u", password = "p" }, apiTokens {}, platformPermissions {}
                          |$kafkaSql""".stripMargin)
      .load(MinimalConfiguration.config)
      .flatMap(config => ZIO.service[EtlConsumerConfig].provide(ZLayer.succeed(config) >>> EtlConsumerConfig.layer))

  def spec = suite("EtlConsumerConfig")(
    test("uses the defaults without kafkaSql, the four given values with it, and names the group after the cluster") {
      for {
        defaults <- load("")
        present  <- load("""kafkaSql { commitOffsetEveryInSec = 1, cleanExpiredRecordEveryInHour = 2, refreshTopicConfigurationEveryInSec = 3, consumerGroupId = "sink" }""")
        // exit turns the expected loading failure into a value so the for-comprehension continues
        // to the assertions.
        empty    <- load("""kafkaSql { commitOffsetEveryInSec = 1, cleanExpiredRecordEveryInHour = 2, refreshTopicConfigurationEveryInSec = 3, consumerGroupId = "" }""").exit
      } yield assertTrue(
        defaults == EtlConsumerConfig(5.seconds, 1.hours, 60.seconds, NonEmptyString("etl")),
        present == EtlConsumerConfig(1.seconds, 2.hours, 3.seconds, NonEmptyString("sink")),
        present.getConsumerGroup(7L) == "sink-7",
        empty.isFailure
      )
    }
  )
}
