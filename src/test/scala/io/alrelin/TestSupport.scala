/*
 * Gives the integration specs a loaded configuration with migrations applied, plus helpers that
 * each run one blocking action on a fresh JDBC connection or Kafka admin client and close it
 * afterwards. Because every member is a Task, nothing touches PostgreSQL or the broker until a
 * spec sequences it. newCluster and createTopic let each test set up its own cluster row and
 * topic. unique gives those names random suffixes so repeated runs do not collide.
 */
package io.alrelin

import io.alrelin.config.input.{DatabaseConfig, MinimalConfiguration}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import org.apache.kafka.clients.admin.{Admin, NewTopic}
import zio.{Task, ZIO}

import scala.jdk.CollectionConverters.*

/** The shipped configuration (PostgreSQL and the broker as .ci/services starts them), and set-up helpers. */
object TestSupport {
  /**
   * Port is forced to 0, and tap runs the migrations while passing the config on unchanged; as a
   * Task, each use reloads the configuration and re-runs the migrations.
   */
  val config: Task[MinimalConfiguration] = Main.loadConfiguration.map(_.copy(port = 0)).tap(Main.migrations)

  /**
   * The first eight characters of a UUID come before its first hyphen, so unique("cluster") is
   * "cluster-" followed by eight hex digits.
   */
  def unique(prefix: String): String = s"$prefix-${java.util.UUID.randomUUID().toString.take(8)}"

  private def withConnection[A](database: DatabaseConfig)(f: java.sql.Connection => A): Task[A] =
    ZIO.attemptBlocking {
      val connection = Main.dataSource(database).getConnection
      // The connection closes even when f throws, and the exception then fails the Task.
      try f(connection) finally connection.close()
    }

  private def prepare(connection: java.sql.Connection, statement: String, values: Seq[Any]) = {
    val prepared = connection.prepareStatement(statement)
    // JDBC parameters count from 1, so the value at index 0 binds to the first placeholder.
    values.zipWithIndex.foreach((value, index) => prepared.setObject(index + 1, value))
    prepared
  }

  /** Runs one statement, its values given as parameters. */
  def execute(database: DatabaseConfig, statement: String, values: Any*): Task[Unit] =
    withConnection(database)(prepare(_, statement, values).execute()).unit

  /** Registers a cluster on the local broker, as the README does, and answers its slug and id. */
  def newCluster(config: MinimalConfiguration): Task[(ClusterSlug, ClusterId)] = {
    val slug = unique("cluster")
    withConnection(config.adminDatabase) { connection =>
      // Organization 1 and localhost:9092, the same broker kafkaAdmin connects to, are fixed for
      // every test cluster.
      val insert = "insert into cdk_admin.shared_clusters (technical_id, organization_id, bootstrap_servers) values (?, 1, 'localhost:9092') returning id"
      val result = prepare(connection, insert, List(slug)).executeQuery()
      // The returning clause yields one row; next moves onto it so getLong(1) can read the
      // generated id.
      result.next()
      slug -> result.getLong(1)
    }
  }

  def kafkaAdmin[A](f: Admin => A): Task[A] =
    ZIO.attemptBlocking {
      // A new client per call, closed after f whether it succeeds or throws.
      val admin = Admin.create(Map[String, AnyRef]("bootstrap.servers" -> "localhost:9092").asJava)
      try f(admin) finally admin.close()
    }

  /**
   * One partition with replication factor 1; get() blocks until the broker answers, so the topic
   * exists once the Task completes.
   */
  def createTopic(name: String): Task[Unit] = kafkaAdmin(_.createTopics(List(NewTopic(name, 1, 1.toShort)).asJava).all().get()).unit
}
