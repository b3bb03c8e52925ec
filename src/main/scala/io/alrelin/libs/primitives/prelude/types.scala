/*
 * A String subtype that excludes the empty string: make checks at run time, while literals given
 * to apply are checked at compile time.
 */
package io.alrelin.libs.primitives.prelude.types

import zio.prelude.{Assertion, Subtype}

object NonEmptyString extends Subtype[String] {
  override inline def assertion = !Assertion.isEmptyString
}
type NonEmptyString = NonEmptyString.Type
