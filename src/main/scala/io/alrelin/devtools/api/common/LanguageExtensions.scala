package io.alrelin.devtools.api.common

import cats.Functor
import zio.ZIO

object LanguageExtensions {
  extension [R, E, F[_], A](zio: ZIO[R, E, F[A]]) {

    /** Maps each value inside the List or Option that `zio` gives. */
    def mapC[B](f: A => B)(using functor: Functor[F]): ZIO[R, E, F[B]] = zio.map(functor.map(_)(f))
  }
}
