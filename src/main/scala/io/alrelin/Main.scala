/*
 * Starts the HTTP server for the indexed-topic API. run loads the configuration and passes it to
 * start, which builds the service layer and the server in one scope, installs the public and
 * internal routes with the built environment and reports the bound port. run then waits forever,
 * so the scope, the layers and the server stay open for the life of the program. layer runs the
 * Flyway migrations first, then picks the Postgres-backed services or the Disabled ones depending
 * on whether an ETL database is configured.
 */
package io.alrelin

import com.typesafe.config.ConfigFactory
import io.alrelin.admin.api.common.adapters.{AuthenticationChecker, TokenAuthenticationChecker}
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.config.input.{DatabaseConfig, MinimalConfiguration}
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.database.datasource.EtlDataSource
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.metadata.db.repository.MetadataRepository
import io.alrelin.selfserve.KafkaClientProvider
import io.alrelin.sql.EtlConsumerConfig
import io.alrelin.sql.api.IndexedTopics
import io.alrelin.sql.repository.*
import io.alrelin.sql.service.{DisabledIndexedTopicService, IndexedTopicServiceLive}
import org.flywaydb.core.Flyway
import org.postgresql.ds.PGSimpleDataSource
import sttp.tapir.server.ziohttp.ZioHttpInterpreter
import sttp.tapir.ztapir.*
import zio.config.typesafe.TypesafeConfigProvider
import zio.http.Server
import zio.{RIO, Scope, Task, TaskLayer, ZIO, ZIOAppDefault, ZLayer}

import javax.sql.DataSource

object Main extends ZIOAppDefault {
  /**
   * The services the routes need: both branches of layer must produce at least this, or start
   * would not compile.
   */
  type Env = IndexedTopics.Env & SqlSinkRepository

  /** application.conf, or the file that -Dconfig.file names. */
  def loadConfiguration: Task[MinimalConfiguration] =
    // ConfigFactory.load can throw, hence attempt; a missing or ill-typed key fails the Task with
    // the zio-config error.
    ZIO.attempt(ConfigFactory.load()).flatMap(TypesafeConfigProvider.fromTypesafeConfig(_).load(MinimalConfiguration.config))

  /**
   * Each call makes a new PGSimpleDataSource, so migrations and layers get separate data source
   * objects for the same database.
   */
  def dataSource(config: DatabaseConfig): DataSource = {
    val dataSource = PGSimpleDataSource()
    dataSource.setURL(config.url)
    dataSource.setUser(config.user)
    dataSource.setPassword(config.password)
    dataSource
  }

  private def migrate(dataSource: DataSource, location: String, schemas: String*): Task[Unit] =
    // attemptBlocking because Flyway runs its JDBC work on the calling thread; with no schemas
    // given, as for the ETL database, Flyway uses its default schema.
    ZIO.attemptBlocking(Flyway.configure().dataSource(dataSource).schemas(schemas*).locations(location).load().migrate()).unit

  /** Creates or updates the schemas of the admin database and, when configured, the ETL database. */
  def migrations(config: MinimalConfiguration): Task[Unit] =
    // The admin schema is migrated before the ETL one; foreachDiscard over the Option migrates the
    // ETL database only when one is configured.
    migrate(dataSource(config.adminDatabase), "classpath:db/admin", "cdk_admin") *>
      ZIO.foreachDiscard(config.etlDatabase)(etl => migrate(dataSource(etl), "classpath:db/etl"))

  /** The real layers; the Disabled ones when no ETL database is configured. */
  def layer(config: MinimalConfiguration): TaskLayer[Env] = {
    val admin = AdminDataSource(dataSource(config.adminDatabase))
    val common = ZLayer.succeed(config) ++ ZLayer.succeed(admin) ++ ZLayer.succeed(PlatformPermissionService(config.platformPermissions)) ++
      ZLayer.succeed[AuthenticationChecker](TokenAuthenticationChecker(config.apiTokens))
    // The migrations layer feeds the chosen branch, so no repository is built before the schemas
    // exist, and a failed migration fails the whole layer.
    ZLayer.fromZIO(migrations(config)) >>> (config.etlDatabase.fold(EtlDataSource.NotConfigured)(etl => EtlDataSource.Present(dataSource(etl))) match {
      case etl: EtlDataSource.Present =>
        // Each >+> keeps the earlier outputs, so later layers can draw on them
        // (KafkaClientProvider needs KafkaClusterService) and the result holds all of Env.
        common >+> (ZLayer.succeed(etl) >>> PostgresSqlSinkRepository.layer) >+> PostgresIndexedTopicRepository.layer >+> MetadataRepository.layer >+>
          KafkaClusterService.layer >+> KafkaClientProvider.layer >+> EtlConsumerConfig.layer >+> IndexedTopicServiceLive.layer
      // Without an ETL database, no Kafka client, metadata or cluster service is built at all.
      case EtlDataSource.NotConfigured => common ++ DisabledSqlSinkRepository.layer ++ DisabledIndexedTopicService.layer
    })
  }

  /** Serves the endpoints on the configured port (0: a free one) and answers the port. */
  def start(config: MinimalConfiguration): RIO[Scope, Int] =
    for {
      // build ties every layer's resources to the enclosing Scope, so KafkaClientProvider's
      // finalizer closes its clients when that scope ends.
      env    <- layer(config).build
      // With port 0 the system picks a free port, which is why the port is read back from the
      // server below.
      server <- Server.defaultWithPort(config.port).build
      // widen gives the public endpoints the same environment type as the internal ones, so both
      // lists can be joined and served together.
      routes  = ZioHttpInterpreter().toHttp(IndexedTopics.endpoints.map(_.widen[Env]) ++ IndexedTopics.internalEndpoints[Env])
      _      <- server.get.install(routes).provideEnvironment(env)
      port   <- server.get.port
    } yield port

  override def run: Task[Unit] =
    // ZIO.never keeps the scope, and with it the server, open until the program is interrupted.
    ZIO.scoped(loadConfiguration.flatMap(start).flatMap(port => ZIO.logInfo(s"Listening on port $port") *> ZIO.never))
}
