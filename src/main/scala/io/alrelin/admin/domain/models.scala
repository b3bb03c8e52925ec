/*
 * Writes UpsertResult as a bare JSON string of its case name, such as "Created"; an unknown name
 * fails decoding through Try around valueOf.
 */
package io.alrelin.admin.domain.models

import io.circe.{Codec, Decoder, Encoder}
import sttp.tapir.Schema

enum UpsertResult {
  case Created, Updated, NotChanged
}

object UpsertResult {
  given Codec[UpsertResult] = Codec.from(Decoder.decodeString.emapTry(s => scala.util.Try(valueOf(s))), Encoder.encodeString.contramap(_.toString))
  given Schema[UpsertResult] = Schema.string
}
