package io.alrelin.admin.api.common.adapters

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.core.domain.auth.ApiCaller
import zio.IO

/** Turns the request's bearer token into its caller, or fails with ErrorInfo.NotAuthenticated. */
trait AuthenticationChecker {
  def authenticate(bearerToken: Option[String]): IO[ErrorInfo, ApiCaller]
}
