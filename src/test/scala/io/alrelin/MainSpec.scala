/*
 * End-to-end tests that start Main.start against real databases and Kafka set up through
 * TestSupport. The first test seeds a cluster, two topics, an ETL table with its mapping and
 * consumer-group assignments, then checks every route and the 400, 401, 403 and 404 answers. The
 * second test starts without an ETL database and expects both the public and the internal route to
 * report the feature as off.
 */
package io.alrelin

import io.alrelin.TestSupport.*
import zio.test.*
import zio.test.junit.JUnitRunnableSpec
import zio.{Task, ZIO, durationInt}

import java.net.URI
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.{HttpClient, HttpRequest}

class MainSpec extends JUnitRunnableSpec {
  private val client = HttpClient.newHttpClient()

  /**
   * An empty token leaves out the Authorization header entirely, to reach the 401 path; a body is
   * always sent, even with GET.
   */
  private def call(port: Int, method: String, path: String, token: String = "admin-token", body: String = ""): Task[(Int, String)] =
    ZIO.attemptBlocking {
      val request  = HttpRequest.newBuilder(URI.create(s"http://localhost:$port$path")).method(method, BodyPublishers.ofString(body))
      val response = client.send((if token.isEmpty then request else request.header("Authorization", s"Bearer $token")).build(), BodyHandlers.ofString())
      response.statusCode() -> response.body()
    }

  private def resource(cluster: String, name: String, retention: Int) =
    // The apiVersion and kind match what the server writes, so get and list answers can be
    // compared with this string verbatim.
    s"""{"apiVersion":"v1","kind":"IndexedTopic","metadata":{"cluster":"$cluster","name":"$name"},"spec":{"retentionS":$retention}}"""

  /**
   * The live clock makes ZIO.sleep really wait, and the 120-second timeout bounds the retry loop
   * below.
   */
  def spec = suite("Main over HTTP")(
    test("serves the indexed topics' routes, the internal list with details, and refuses bad callers and bodies") {
      ZIO.scoped(for {
        config   <- config
        cluster  <- newCluster(config)
        (slug, id) = cluster
        topic      = unique("orders")
        other      = unique("payments")
        // Hyphens from unique are replaced so the value works as an unquoted SQL table name.
        table      = unique("sink").replace('-', '_')
        _ <- createTopic(topic) *> createTopic(other)
        _ <- execute(config.etlDatabase.get, s"create table $table (id int)") *> execute(config.etlDatabase.get, s"insert into $table values (1), (2)")
        // Maps the topic on this cluster to the new table, which should make the details show that
        // table and its 2 rows.
        _ <- execute(config.etlDatabase.get, "insert into _table_mappings values (?, ?, ?)", slug, topic, table)
        // Group etl-<id> gets lags 5 and 7 with times 100 and 300, which gives the expected lag 12
        // and lagTimeInMs 300; the row of group 'other' (1000, 9000) must not be counted.
        _ <- execute(
               config.adminDatabase,
               "insert into cdk_admin.consumer_groups_assignments values (?, ?, ?, 0, 5, 100), (?, ?, ?, 1, 7, 300), (?, 'other', ?, 0, 1000, 9000)",
               id, s"etl-$id", topic, id, s"etl-$id", topic, id, topic
             )
        // Started inside this scope, so the server and its Kafka clients close when the test ends.
        port     <- Main.start(config)
        base      = s"/api/v2/cluster/$slug/indexed_topic"
        upsert   <- call(port, "PUT", base, body = resource(slug, topic, 3600))
        _        <- call(port, "PUT", base, body = resource(slug, other, 60))
        dryRun   <- call(port, "PUT", s"$base?dryMode=true", body = resource(slug, topic, 3600))
        get      <- call(port, "GET", s"$base/$topic")
        list     <- call(port, "GET", base)
        // Polls every 200 ms until recordIndexed reaches 2, because that count shows up only after
        // some delay.
        details  <- (ZIO.sleep(200.millis) *> call(port, "GET", s"/internal/indexed-topics/$slug")).repeatUntil(_._2.contains("\"recordIndexed\":2"))
        deleted  <- call(port, "DELETE", s"$base/$topic")
        gone     <- call(port, "GET", s"$base/$topic")
        noToken  <- call(port, "GET", base, token = "")
        // reader-token authenticates but lacks the permission, hence the expected 403 rather than
        // 401.
        reader   <- call(port, "GET", base, token = "reader-token")
        // The metadata names a cluster other than the one in the path, which is expected to answer
        // 400.
        mismatch <- call(port, "PUT", base, body = resource("elsewhere", topic, 1))
        unknown  <- call(port, "GET", "/internal/indexed-topics/no-such-cluster")
      } yield assertTrue(
        upsert == 200 -> "\"Created\"",
        dryRun == 500 -> """{"message":"Not implemented yet"}""",
        get == 200 -> resource(slug, topic, 3600),
        list._1 == 200 && list._2.contains(resource(slug, topic, 3600)) && list._2.contains(resource(slug, other, 60)),
        details._1 == 200,
        details._2.contains(s"""{"topic":"$topic","clusterId":"$slug","table":"$table","lag":12,"lagTimeInMs":300,"recordIndexed":2,"retentionTimeInSecond":3600}"""),
        details._2.contains(s"""{"topic":"$other","clusterId":"$slug","table":null,"lag":null,"lagTimeInMs":null,"recordIndexed":null,"retentionTimeInSecond":60}"""),
        deleted._1 == 200 && gone._1 == 404,
        noToken._1 == 401 && reader._1 == 403,
        mismatch == 400 -> """{"message":"The cluster in the path and in the metadata do not match"}""",
        unknown == 404 -> """{"message":"Cluster no-such-cluster not found"}"""
      ))
    },
    test("answers that the SQL feature is not activated when no ETL database is configured") {
      ZIO.scoped(for {
        config   <- config
        // Without the ETL database the Disabled layers serve, and both routes are expected to
        // answer 500 with "Sql feature not activated".
        port     <- Main.start(config.copy(etlDatabase = None))
        list     <- call(port, "GET", "/api/v2/cluster/any/indexed_topic")
        internal <- call(port, "GET", "/internal/indexed-topics/any")
      } yield assertTrue(list == 500 -> """{"message":"Sql feature not activated"}""", internal == list))
    }
  ) @@ TestAspect.withLiveClock @@ TestAspect.timeout(120.seconds)
}
