/*
 * Stand-in for tranzactio's doobie module (io.github.gaelrenoux:tranzactio-doobie), which the
 * registry here does not serve. It holds only what this project calls: Database, Connection and
 * tzio, with one transaction per Database.transactionOrDie call.
 */
package io.github.gaelrenoux.tranzactio.doobie

import doobie.free.connection.ConnectionIO
import doobie.implicits.*
import doobie.util.transactor.{Strategy, Transactor}
import zio.interop.catz.*
import zio.{IO, Task, ZEnvironment, ZIO}

import javax.sql.DataSource

/** One open JDBC connection; the queries run through it are committed or rolled back together. */
final class Connection(val transactor: Transactor[Task])

/** Runs a doobie query on the connection of the surrounding transaction. */
def tzio[A](query: ConnectionIO[A]): ZIO[Connection, Throwable, A] =
  ZIO.serviceWithZIO[Connection](connection => query.transact(connection.transactor))

final class Database(dataSource: DataSource) {

  /**
   * Opens a connection, runs `zio` on it in one transaction, commits on success and rolls back on a
   * failure or a defect. Connection errors are defects.
   */
  def transactionOrDie[E, A](zio: ZIO[Connection, E, A]): IO[E, A] =
    ZIO.acquireReleaseExitWith(ZIO.attemptBlocking {
      val jdbc = dataSource.getConnection
      jdbc.setAutoCommit(false)
      jdbc
    }.orDie)((jdbc, exit) =>
      ZIO.attemptBlocking(try if exit.isSuccess then jdbc.commit() else jdbc.rollback() finally jdbc.close()).orDie
    ) { jdbc =>
      // Strategy.void: commit and rollback are left to this transaction, not to each query.
      val transactor = Transactor.strategy.set(Transactor.fromConnection[Task](jdbc, None), Strategy.void)
      zio.provideEnvironment(ZEnvironment(Connection(transactor)))
    }
}
