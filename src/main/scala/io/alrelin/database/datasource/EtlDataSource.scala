package io.alrelin.database.datasource

import doobie.HC
import doobie.util.transactor.Transactor
import zio.Task
import zio.interop.catz.*

import javax.sql.DataSource
import scala.concurrent.ExecutionContext

/** The ETL database, where the consumer copies the indexed topics' records, when one is configured. */
sealed trait EtlDataSource

object EtlDataSource {
  case object NotConfigured extends EtlDataSource

  final case class Present(dataSource: DataSource) extends EtlDataSource {
    def doobieTransactor(): Transactor[Task] = Transactor.fromDataSource[Task](dataSource, ExecutionContext.global)

    /** Its connections are read-only: a statement that writes fails. */
    def readDoobieTransactor(): Transactor[Task] = Transactor.before.modify(doobieTransactor(), _.flatMap(_ => HC.setReadOnly(true)))
  }
}
