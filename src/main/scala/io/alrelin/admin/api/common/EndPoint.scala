/*
 * Wraps plain endpoints with their error variants, bearer authentication and generated curl
 * examples. The oneOfVariant values map each ErrorInfo case to its HTTP status. authenticated puts
 * an AuthenticationChecker in front of the logic, and internalApi and ApiV2Endpoints build on it.
 */
package io.alrelin.admin.api.common

import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.common.circe.CdkCirceTapir.jsonBody
import io.alrelin.core.domain.auth.ApiCaller
import sttp.model.StatusCode
import sttp.tapir.{AnyEndpoint, PublicEndpoint}
import sttp.tapir.ztapir.*
import zio.ZIO

final case class EndPoint[I, O](endpoint: PublicEndpoint[I, ErrorInfo, O, Any]) {

  /** Adds to the description a curl line whose path parameters take the examples given. */
  def withCurl(pathExamples: String*): EndPoint[I, O] =
    // Sets the description to the curl line, replacing any description given before.
    copy(endpoint = endpoint.description(EndPoint.curl(endpoint, pathExamples*)))

  /** Serves the endpoint under /internal, for authenticated callers; a NotFound answers 404. */
  def internalApi[R <: AuthenticationChecker](logic: ApiCaller => I => ZIO[R, ErrorInfo, O]): ZServerEndpoint[R, Any] =
    // The NotFound variant is put ahead of the endpoint's own error outputs, so a NotFound error
    // answers 404 under the /internal prefix.
    EndPoint.authenticated(endpoint.prependIn("internal").errorOutVariantPrepend(EndPoint.notFound)).serverLogic(logic).widen[R]
}

object EndPoint {
  def definition[I, O](endpoint: PublicEndpoint[I, ErrorInfo, O, Any]): EndPoint[I, O] = EndPoint(endpoint)

  val internalServerError = oneOfVariant(StatusCode.InternalServerError, jsonBody[ErrorInfo.InternalServerError])
  val notAuthenticated    = oneOfVariant(StatusCode.Unauthorized, jsonBody[ErrorInfo.NotAuthenticated])
  val notAllowed          = oneOfVariant(StatusCode.Forbidden, jsonBody[ErrorInfo.NotAllowed])
  val badRequest          = oneOfVariant(StatusCode.BadRequest, jsonBody[ErrorInfo.BadRequest])
  val notFound            = oneOfVariant(StatusCode.NotFound, jsonBody[ErrorInfo.NotFound])

  /** Authenticates the request's `Authorization: Bearer` token before the logic runs. */
  def authenticated[I, O](endpoint: PublicEndpoint[I, ErrorInfo, O, Any]): ZPartialServerEndpoint[AuthenticationChecker, Option[String], ApiCaller, I, ErrorInfo, O, Any] =
    // The bearer token is optional, so a request without the header still reaches the checker,
    // which decides the answer (401 in the tests).
    endpoint
      .securityIn(auth.bearer[Option[String]]())
      .zServerSecurityLogic(token => ZIO.serviceWithZIO[AuthenticationChecker](_.authenticate(token)))

  def curl(endpoint: AnyEndpoint, pathExamples: String*): String = {
    // index - 1 makes the first path parameter take the first example, so every path parameter
    // needs an example; query parameters are left out of the line.
    val path = endpoint.showPathTemplate(showPathParam = (index, _) => pathExamples(index - 1), showQueryParam = None)
    // A missing method shows as GET; the host and port are always localhost:8080, whatever port is
    // configured.
    s"curl -X ${endpoint.method.fold("GET")(_.method)} -H 'Authorization: Bearer <token>' http://localhost:8080$path"
  }
}
