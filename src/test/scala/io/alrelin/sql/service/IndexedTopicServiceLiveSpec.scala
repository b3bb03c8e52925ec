/*
 * Runs IndexedTopicService, wired by Main.layer, against the real broker and databases. The test
 * indexes a topic that exists in Kafka and checks that an absent topic fails with TopicNotFound.
 * It then updates an entry after its Kafka topic has been deleted.
 */
package io.alrelin.sql.service

import io.alrelin.Main
import io.alrelin.TestSupport.*
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.sql.IndexedTopic
import zio.test.*
import zio.test.junit.JUnitRunnableSpec
import zio.{ZIO, durationInt}

import scala.jdk.CollectionConverters.*

class IndexedTopicServiceLiveSpec extends JUnitRunnableSpec {
  private val admin = ApiCaller("admin")

  def spec = suite("IndexedTopicServiceLive with the Kafka broker")(
    test("indexes a topic that exists in Kafka, refuses one that does not, and updates one whose topic is gone") {
      for {
        config    <- config
        cluster   <- newCluster(config)
        (slug, _)  = cluster
        topic      = unique("orders")
        // The topic is created before the first upsert, which is expected to find it on the
        // broker.
        _         <- createTopic(topic)
        service   <- ZIO.service[IndexedTopicService].provideLayer(Main.layer(config))
        created   <- service.upsert(IndexedTopic(slug, topic, 3600), admin)
        missing   <- service.upsert(IndexedTopic(slug, unique("absent"), 3600), admin).flip
        // get() blocks until the broker confirms the deletion, so the next upsert sees the topic
        // gone.
        _         <- kafkaAdmin(_.deleteTopics(List(topic).asJava).all().get())
        // Even with the Kafka topic gone, changing the retention of an indexed topic is expected
        // to answer Updated.
        updated   <- service.upsert(IndexedTopic(slug, topic, 60), admin)
      } yield assertTrue(created == UpsertResult.Created, missing.isInstanceOf[IndexedTopicService.TopicNotFound], updated == UpsertResult.Updated)
    }
  ) @@ TestAspect.withLiveClock @@ TestAspect.timeout(120.seconds)
}
