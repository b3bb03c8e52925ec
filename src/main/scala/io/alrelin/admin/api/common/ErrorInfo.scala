/*
 * Defines the error model of the HTTP API and the conversion of domain errors into it. Each
 * ErrorInfo case carries an optional message and derives a JSON codec, and EndPoint maps the cases
 * to statuses. The errorInfo extension maps a ZIO's error through an ErrorInfoEncoder, and
 * ConsoleErrorInfoEncoder supplies one for ConsoleError by its kind.
 */
package io.alrelin.admin.api.common

import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.circe.Codec
import sttp.tapir.Schema
import zio.ZIO

/** The error body of every endpoint; its case decides the status. */
sealed trait ErrorInfo {
  def message: Option[String]
}

object ErrorInfo {
  /**
   * Encodes as {"message": ...}, which is the body the tests compare, for example {"message":"Not
   * implemented yet"}.
   */
  final case class BadRequest(message: Option[String] = None) extends ErrorInfo derives Codec.AsObject, Schema
  final case class NotAuthenticated(message: Option[String] = None) extends ErrorInfo derives Codec.AsObject, Schema
  final case class NotAllowed(message: Option[String] = None) extends ErrorInfo derives Codec.AsObject, Schema
  final case class NotFound(message: Option[String] = None) extends ErrorInfo derives Codec.AsObject, Schema
  final case class InternalServerError(message: Option[String] = None) extends ErrorInfo derives Codec.AsObject, Schema
}

/**
 * Contravariant, so the ConsoleError encoder also serves its subclasses such as PermissionError
 * and TopicNotFound.
 */
trait ErrorInfoEncoder[-E] {
  def encode(error: E): ErrorInfo
}

object ErrorInfoEncoder {
  implicit class ZIOErrInfoOps[R, E, A](zio: ZIO[R, E, A]) {
    def errorInfo(implicit encoder: ErrorInfoEncoder[E]): ZIO[R, ErrorInfo, A] = zio.mapError(encoder.encode)
  }
}

object ConsoleErrorInfoEncoder {
  /**
   * Only the message reaches the client and the title is dropped; Forbidden becomes NotAllowed and
   * so answers 403.
   */
  implicit val consoleErrorInfoEncoder: ErrorInfoEncoder[ConsoleError] = error =>
    error.kind match {
      case ConsoleErrorKind.BadRequest    => ErrorInfo.BadRequest(Some(error.message))
      case ConsoleErrorKind.NotFound      => ErrorInfo.NotFound(Some(error.message))
      case ConsoleErrorKind.Forbidden     => ErrorInfo.NotAllowed(Some(error.message))
      case ConsoleErrorKind.InternalError => ErrorInfo.InternalServerError(Some(error.message))
    }
}
