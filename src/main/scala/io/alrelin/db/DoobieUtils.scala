package io.alrelin.db

import io.alrelin.database.schemas.AdminDataSource
import io.github.gaelrenoux.tranzactio.doobie.{Connection, Database}
import zio.{IO, Tag, URLayer, ZIO, ZLayer}

import javax.sql.DataSource

/** For repositories whose queries run through tranzactio on one database. */
trait DoobieUtils {
  def database: Database

  /** Runs `zio` in one transaction; its typed errors stay typed, connection errors are defects. */
  def runError[E, A](zio: ZIO[Connection, E, A]): IO[E, A] = database.transactionOrDie(zio)
}

object DoobieUtils {
  def buildLayer[T: Tag](getDataSource: AdminDataSource => DataSource)(make: Database => T): URLayer[AdminDataSource, T] =
    ZLayer.fromFunction((admin: AdminDataSource) => make(Database(getDataSource(admin))))
}
