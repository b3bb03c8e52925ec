package io.alrelin.errors

enum ConsoleErrorKind {
  case BadRequest, NotFound, Forbidden, InternalError
}

/** An error that the console shows to its user: its kind decides the answer's status. */
abstract class ConsoleError(
    val kind: ConsoleErrorKind,
    val title: String,
    val message: String,
    val cause: Option[Throwable] = None
) extends Throwable(message, cause.orNull)
