/*
 * Runs SQL against a Postgres data source and returns a header plus a capped number of rows.
 * Statements first pass a SqlParser check, then run through the read transactor, which reads
 * column metadata and collects rows until the cursor ends or the cap is reached. Postgres errors
 * become SqlError, and other failures end as defects. The file also lists topic-to-table mappings
 * with their live row counts.
 */
package io.alrelin.sql.repository

import cats.{Eval, Monad}
import cats.implicits._
import doobie.{FRS, HC, HPS, HRS, ResultSetIO}
import doobie.implicits._
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.database.datasource.EtlDataSource
import io.alrelin.errors.ConsoleError
import io.alrelin.sql.repository.SqlSinkRepository.{SqlError, TopicTableAndCount}
import org.postgresql.util.PSQLException
import zio.interop.catz._
import zio.{IO, UIO, URLayer, ZIO, ZLayer}

import java.sql.ResultSetMetaData

class PostgresSqlSinkRepository(datasource: EtlDataSource.Present) extends SqlSinkRepository {

  override def exec(sql: String, maxRow: Int): IO[ConsoleError, SqlResult] =
    // A Left from the parser fails the effect, and the query never runs.
    ZIO.fromEither(SqlParser.parse(SqlParser.SqlRawQuery(sql))) *> execWithoutPreCheck(sql, maxRow)

  /** Executes the statement without the SqlParser pre-check. */
  def execWithoutPreCheck(sql: String, maxRow: Int): IO[ConsoleError, SqlResult] =
    HC.prepareStatement(sql) {
        HPS.executeQuery {
          for {
            md <- FRS.getMetaData
            rs <- collectWithLimit(maxRow)(HRS.next)(row(md))
          } yield SqlResult(header(md), rs.map(_.map(RowResult.fromDb)))
        }
      }
      .transact(datasource.readDoobieTransactor())
      .refineOrDie {
        // Only PSQLException is kept as a typed error; anything else dies.
        case sqlError: PSQLException => SqlError(sqlError.getMessage)
      }

  /** Runs `body` while `pred` holds, keeping at most `maxSize` results. */
  private def collectWithLimit[F[_]: Monad, A](maxSize: Int)(pred: F[Boolean])(body: => F[A]): F[List[A]] = {
    val b     = Eval.later(body)
    val monad = summon[Monad[F]]
    // Each step calls pred, which advances the cursor, before checking size. With maxRow 2 and
    // three rows, the third call to pred returns true, but 2 < 2 is false, so the result is two
    // rows. A maxRow of 0 yields an empty list.
    monad.tailRecM[List[A], List[A]](Nil) { xs =>
      monad.ifM(pred.map(_ && xs.length < maxSize))(
        monad.map(b.value)(bv => Left(xs ++ List(bv))),
        monad.pure(Right(xs))
      )
    }
  }

  private def header(md: ResultSetMetaData): List[String] =
    // JDBC columns are 1-based, so the range covers 1 to the column count.
    List.range(1, md.getColumnCount + 1).map(md.getColumnLabel)

  private def row(md: ResultSetMetaData): ResultSetIO[List[AnyRef]] =
    List.range(1, md.getColumnCount + 1).traverse(FRS.getObject)

  override def getTopicTableAndCount(clusterSlug: ClusterSlug): UIO[List[SqlSinkRepository.TopicTableAndCount]] =
    // n_live_tup is Postgres's statistics estimate of live rows, not an exact count.
    sql"""select t.topic_name, t.table_name, s.n_live_tup  from _table_mappings t inner join pg_stat_user_tables s on s.relname = t.table_name where t.cluster_slug = $clusterSlug and s.schemaname = 'public'"""
      .query[TopicTableAndCount]
      .to[List]
      .transact(datasource.doobieTransactor())
      .orDie
}

object PostgresSqlSinkRepository {
  def layer: URLayer[EtlDataSource.Present, PostgresSqlSinkRepository] = ZLayer.fromFunction(new PostgresSqlSinkRepository(_))
}
