/*
 * Serves HTTP endpoints that manage indexed topics on a cluster: a v2 resource set (get, list,
 * delete, upsert, dry-run upsert) plus one internal endpoint that lists topics with details. Each
 * handler receives the authenticated caller and the cluster slug from the path, calls
 * IndexedTopicService from the ZIO environment, and turns service failures into ErrorInfo with
 * errorInfo. Both upsert paths first check that the path cluster matches the metadata cluster, so
 * a mismatch never reaches the service.
 */
package io.alrelin.sql.api

import io.alrelin.admin.api.common.{EndPoint as EP, *}
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.api.public.common
import io.alrelin.common.circe.CdkCirceTapir
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.sql.{IndexedTopic, IndexedTopicMetadata, IndexedTopicSpec}
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.sql.service.IndexedTopicService
import io.alrelin.sql.service.IndexedTopicService.IndexedTopicListElement
import sttp.tapir.*
import sttp.tapir.ztapir.ZServerEndpoint
import zio.{IO, ZIO}

/** Add the v2 of the endpoints to manage the indexed topics
 */
object IndexedTopics {

  /**
   * The endpoints are generic over any E <: Env, so a server whose environment holds more services
   * than these can still mount them.
   */
  type Env = AuthenticationChecker & IndexedTopicService & PlatformPermissionService

  /**
   * Guards writes against a body that targets a cluster other than the one in the URL.
   */
  private def checkSlugIsCoherent(
    clusterSlug: ClusterSlug,
    metadata: IndexedTopicMetadata
  ): IO[ErrorInfo, Unit] =
    // For example, path "my-cluster" with metadata cluster "other" fails with BadRequest; equal
    // slugs succeed. The unit call drops the Option that unless produces.
    ZIO
      .fail(ErrorInfo.BadRequest(message = Some("The cluster in the path and in the metadata do not match")))
      .unless(clusterSlug == metadata.cluster)
      .unit

  // Logic

  private def listIndexedTopicLogic(caller: ApiCaller)(
    cluster: ClusterSlug
  ): ZIO[IndexedTopicService, ErrorInfo, List[(IndexedTopicMetadata, IndexedTopicSpec)]] =
    // Each domain object from the service is split into the metadata and spec pair that the v2
    // resource format uses.
    ZIO
      .serviceWithZIO[IndexedTopicService](_.list(cluster, caller))
      .map(_.map(_.toMetadataAndSpec))
      .errorInfo

  private def getIndexedTopicLogic(caller: ApiCaller)(
    cluster: ClusterSlug,
    name: TopicName
  ): ZIO[IndexedTopicService, ErrorInfo, Option[(IndexedTopicMetadata, IndexedTopicSpec)]] =
    // A missing topic stays None; only a found topic is converted to a metadata and spec pair.
    ZIO.serviceWithZIO[IndexedTopicService](_.findByName(name, cluster, caller)).map(_.map(_.toMetadataAndSpec)).errorInfo

  private def deleteIndexedTopicLogic(
    caller: ApiCaller
  )(cluster: ClusterSlug, name: TopicName): ZIO[IndexedTopicService, ErrorInfo, Boolean] =
    // The Boolean from the service is returned as is; only its error type is mapped.
    ZIO.serviceWithZIO[IndexedTopicService](_.delete(name, cluster, caller)).errorInfo

  private def upsertIndexedTopicLogic(caller: ApiCaller)(
    cluster: ClusterSlug,
    metadata: IndexedTopicMetadata,
    spec: IndexedTopicSpec
  ): ZIO[IndexedTopicService, ErrorInfo, UpsertResult] =
    // With *>, the service upsert runs only after the slug check succeeds; a mismatch stops the
    // chain with BadRequest.
    checkSlugIsCoherent(cluster, metadata) *> ZIO
      .serviceWithZIO[IndexedTopicService](_.upsert(IndexedTopic.fromMetadataAndSpec(metadata, spec), caller))
      .errorInfo

  private def dryUpsertIndexedTopicLogic(
    caller: ApiCaller
  )(
    cluster: ClusterSlug,
    metadata: IndexedTopicMetadata,
    spec: IndexedTopicSpec
  ): ZIO[IndexedTopicService, ErrorInfo, UpsertResult] =
    // Mirrors the upsert logic, with the same slug check, but calls dryUpsert instead.
    checkSlugIsCoherent(cluster, metadata) *> ZIO
      .serviceWithZIO[IndexedTopicService](_.dryUpsert(IndexedTopic.fromMetadataAndSpec(metadata, spec), caller))
      .errorInfo

  /**
   * Internal GET on indexed-topics/{cluster} that returns the service's detailed list elements
   * rather than metadata and spec pairs.
   */
  private def getIndexedTopicStatus[E <: Env]: ZServerEndpoint[E, Any] = {
    val definition = EP.definition(
      endpoint.get
        .in("indexed-topics")
        .in(common.clusterSlugInPath)
        .out(CdkCirceTapir.jsonBody[List[IndexedTopicListElement]])
        .description("Get list of all indexed topics with basic informations.")
        .errorOut(
          oneOf[ErrorInfo](
            EP.internalServerError,
            EP.notAuthenticated,
            EP.notAllowed,
            EP.badRequest
          )
        )
    )
    // internalApi supplies the caller, and the cluster slug comes from the path input.
    definition.withCurl("my-cluster").internalApi { apiCaller => (clusterSlug: ClusterSlug) =>
      ZIO
        .serviceWithZIO[IndexedTopicService](_.listWithDetails(clusterSlug, apiCaller))
        .errorInfo
    }
  }

  /**
   * Holds just the detailed listing endpoint, apart from the v2 set.
   */
  def internalEndpoints[E <: Env]: List[ZServerEndpoint[E, Any]] = List(
    getIndexedTopicStatus
  )

  // [ERRORMAPPING] TODO Improve error mapping in business logic (i.e ZIO.fail[ErrorInfo])
  val endpoints =
    // The parent path binds the cluster slug, so every handler below receives it first. The five
    // lambdas are, in order, get, list, delete, upsert and dry-run upsert.
    ApiV2Endpoints
      .kind(ResourceKind.IndexedTopic)
      .version(Version.V1)
      .metadata(IndexedTopicMetadata("my-cluster", "my-topic"))
      .spec(IndexedTopicSpec(retentionS = 3600))
      .beta(true)
      .name(
        "my-topic"
      ) // FIXME: Currently you cannot create the same indexed topic on two different clusters. Is it a real problem though?
      .parent(endpoint.in("cluster" / path[ClusterSlug]("cluster") / "indexed_topic"), "my-cluster")
      .serverLogic(
        caller => { case (cluster, name) => getIndexedTopicLogic(caller)(cluster, name) },
        caller => cluster => listIndexedTopicLogic(caller)(cluster),
        caller => { case (cluster, n) => deleteIndexedTopicLogic(caller)(cluster, n) },
        caller => { case (c, m, s) => upsertIndexedTopicLogic(caller)(c, m, s) },
        caller => { case (c, m, s) => dryUpsertIndexedTopicLogic(caller)(c, m, s) }
      )
}
