/*
 * Builds the v2 REST routes for one resource kind. The case class gathers documentation options
 * through copying setters, parent attaches the parent path and its example, and
 * WithParent.serverLogic turns five caller-aware functions into four authenticated endpoints. The
 * request and response bodies are ApiResource values whose apiVersion and kind come from the
 * builder. kind starts the metadata and spec types at Nothing, and metadata and spec replace them
 * with the types of their examples.
 */
package io.alrelin.admin.api.common

import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.common.circe.CdkCirceTapir.jsonBody
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.circe.{Codec, Decoder, Encoder}
import sttp.tapir.{PublicEndpoint, Schema}
import sttp.tapir.ztapir.*
import zio.ZIO

/**
 * The case name becomes both the resource's kind field and the endpoint tag, for example
 * "IndexedTopic".
 */
enum ResourceKind {
  case IndexedTopic
}

/**
 * Lowercased into the apiVersion field, so V1 is written as "v1".
 */
enum Version {
  case V1
}

/** A resource as the v2 API reads and writes it. */
final case class ApiResource[M, S](apiVersion: String, kind: String, metadata: M, spec: S)

/**
 * Builds the v2 routes of one kind of resource under its parent path: get, list, delete and upsert
 * (`?dryMode=true` for its dry run), under /api/v2, for authenticated callers.
 */
final case class ApiV2Endpoints[M, S](
    resourceKind: ResourceKind,
    apiVersion: Version = Version.V1,
    metadataExample: Option[M] = None,
    specExample: Option[S] = None,
    isBeta: Boolean = false,
    nameExample: String = "name"
) {
  def version(version: Version): ApiV2Endpoints[M, S]   = copy(apiVersion = version)
  def metadata[M2](example: M2): ApiV2Endpoints[M2, S]  = copy(metadataExample = Some(example))
  def spec[S2](example: S2): ApiV2Endpoints[M, S2]      = copy(specExample = Some(example))
  def beta(beta: Boolean): ApiV2Endpoints[M, S]         = copy(isBeta = beta)
  def name(example: String): ApiV2Endpoints[M, S]       = copy(nameExample = example)

  /**
   * The parent example fills the first path parameter of the curl line and nameExample the second.
   */
  def parent[P](parent: PublicEndpoint[P, Unit, Unit, Any], example: String): ApiV2Endpoints.WithParent[M, S, P] =
    ApiV2Endpoints.WithParent(this, parent, example)

  /**
   * For IndexedTopic at V1 this gives apiVersion "v1" and kind "IndexedTopic", whatever the
   * caller's body held.
   */
  private[common] def resource(metadataAndSpec: (M, S)): ApiResource[M, S] =
    ApiResource(apiVersion.toString.toLowerCase, resourceKind.toString, metadataAndSpec._1, metadataAndSpec._2)
}

object ApiV2Endpoints {
  def kind(kind: ResourceKind): ApiV2Endpoints[Nothing, Nothing] = ApiV2Endpoints(kind)

  final case class WithParent[M, S, P](builder: ApiV2Endpoints[M, S], parent: PublicEndpoint[P, Unit, Unit, Any], parentExample: String) {

    def serverLogic[R](
        get: ApiCaller => ((P, TopicName)) => ZIO[R, ErrorInfo, Option[(M, S)]],
        list: ApiCaller => P => ZIO[R, ErrorInfo, List[(M, S)]],
        delete: ApiCaller => ((P, TopicName)) => ZIO[R, ErrorInfo, Boolean],
        upsert: ApiCaller => ((P, M, S)) => ZIO[R, ErrorInfo, UpsertResult],
        dryUpsert: ApiCaller => ((P, M, S)) => ZIO[R, ErrorInfo, UpsertResult]
    )(using Encoder[M], Decoder[M], Schema[M], Encoder[S], Decoder[S], Schema[S]): List[ZServerEndpoint[R & AuthenticationChecker, Any]] = {
      // The codec is written by hand with fixed field names, and decoding requires all four
      // fields, although only metadata and spec reach the logic.
      given Codec[ApiResource[M, S]] = Codec.forProduct4("apiVersion", "kind", "metadata", "spec")(ApiResource.apply[M, S])(r =>
        (r.apiVersion, r.kind, r.metadata, r.spec)
      )
      given Schema[ApiResource[M, S]] = Schema.derived
      val resourceBody                = jsonBody[ApiResource[M, S]]
      // zip yields an example only when both the metadata and the spec example are set; otherwise
      // the body carries none.
      val body = builder.metadataExample.zip(builder.specExample).fold(resourceBody)(example => resourceBody.example(builder.resource(example)))
      // /api/v2 goes before the parent path; each ErrorInfo case is mapped to its status by the
      // oneOf variants.
      val base = parent
        .prependIn("api" / "v2")
        .errorOut(oneOf[ErrorInfo](EndPoint.badRequest, EndPoint.notAuthenticated, EndPoint.notAllowed, EndPoint.notFound, EndPoint.internalServerError))
        .tags(builder.resourceKind.toString :: (if builder.isBeta then List("beta") else Nil))
      // Item routes add the name segment after the parent path, for example
      // /api/v2/cluster/{cluster}/indexed_topic/{name}.
      val named    = base.in(path[TopicName]("name").example(builder.nameExample))
      val notFound = ErrorInfo.NotFound(Some(s"${builder.resourceKind} not found"))
      def described[I, O](e: PublicEndpoint[I, ErrorInfo, O, Any]) =
        EndPoint.authenticated(e.description(EndPoint.curl(e, parentExample, builder.nameExample)))
      List(
        described(named.get.out(jsonBody[ApiResource[M, S]]))
          .serverLogic(caller => in => get(caller)(in).someOrFail(notFound).map(builder.resource)),
        described(base.get.out(jsonBody[List[ApiResource[M, S]]]))
          .serverLogic(caller => in => list(caller)(in).map(_.map(builder.resource))),
        described(named.delete)
          .serverLogic(caller => in => delete(caller)(in).filterOrFail(identity)(notFound).unit),
        described(base.put.in(body).in(query[Boolean]("dryMode").default(false)).out(jsonBody[UpsertResult]))
          .serverLogic(caller => { case (p, r, dryMode) => (if dryMode then dryUpsert else upsert)(caller)((p, r.metadata, r.spec)) })
      )
    }
  }
}
