/*
 * Stand-in for the sign-in service behind AuthenticationChecker: a bearer token that the
 * configuration lists (apiTokens: token -> caller name) names its caller; any other gives 401.
 */
package io.alrelin.admin.api.common.adapters

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.core.domain.auth.ApiCaller
import zio.{IO, ZIO}

final class TokenAuthenticationChecker(callersByToken: Map[String, String]) extends AuthenticationChecker {
  override def authenticate(bearerToken: Option[String]): IO[ErrorInfo, ApiCaller] =
    ZIO
      .fromOption(bearerToken.flatMap(callersByToken.get))
      .mapBoth(_ => ErrorInfo.NotAuthenticated(Some("Missing or unknown bearer token")), ApiCaller(_))
}
