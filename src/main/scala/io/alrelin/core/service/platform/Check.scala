/*
 * Checks permissions for platform-wide features. Check gathers the permissions that an operation
 * requires, and hasAllPermissionsOrFail asks PlatformPermissionService which of them the caller
 * lacks. If any are missing it fails with PermissionError, a Forbidden ConsoleError, which the API
 * turns into a 403.
 */
package io.alrelin.core.service.platform

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import zio.{UIO, ZIO}

enum PlatformPermission {
  case PlatformKafkaSql
}

enum Resource {
  case Platform
}

/**
 * The message lists what is missing, for example "reader lacks PlatformKafkaSql".
 */
final case class PermissionError(caller: ApiCaller, missing: List[PlatformPermission])
    extends ConsoleError(ConsoleErrorKind.Forbidden, "Permission denied", s"${caller.name} lacks ${missing.mkString(", ")}")

/** The platform permissions of each caller name, as the configuration lists them. */
final class PlatformPermissionService(permissionsByCaller: Map[String, List[String]]) {
  def missingPermissions(caller: ApiCaller, permissions: List[PlatformPermission], resource: Resource): UIO[List[PlatformPermission]] =
    // Permissions are matched by their case name; a caller absent from the map has none, so every
    // requested permission is missing, and resource is not consulted.
    ZIO.succeed(permissions.filterNot(p => permissionsByCaller.getOrElse(caller.name, Nil).contains(p.toString)))
}

/** Builds a permission check: `Check.that(caller).hasPermission(p).onResource(r).hasAllPermissionsOrFail`. */
final case class Check(caller: ApiCaller, permissions: List[PlatformPermission] = Nil, resource: Resource = Resource.Platform) {
  /**
   * Appends in order and keeps duplicates.
   */
  def hasPermission(permission: PlatformPermission): Check = copy(permissions = permissions :+ permission)

  def onResource(resource: Resource): Check = copy(resource = resource)

  def hasAllPermissionsOrFail: ZIO[PlatformPermissionService, PermissionError, Unit] =
    ZIO
      .serviceWithZIO[PlatformPermissionService](_.missingPermissions(caller, permissions, resource))
      .flatMap(missing => ZIO.fail(PermissionError(caller, missing)).unless(missing.isEmpty).unit)
}

object Check {
  def that(caller: ApiCaller): Check = Check(caller)
}
