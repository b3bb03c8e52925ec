/*
 * Models the results of running SQL text and the contract for running it. A result is a list of
 * column names plus rows of optional typed cells. RowResult.fromDb turns each raw JDBC column
 * object into a cell. The repository trait runs a query with a row cap and lists per-topic tables
 * with a record count. Failures come back as ConsoleError values.
 */
package io.alrelin.sql.repository

import java.time.Instant

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.errors.ConsoleError
import io.alrelin.errors.ConsoleErrorKind.BadRequest
import zio.{IO, UIO}

enum RowResult {
  case RowString(s: String)
  case RowLong(l: Long)
  case RowDouble(d: Double)
  case RowBoolean(b: Boolean)
  case RowInstant(instant: Instant)
}

object RowResult {
  // Other JDBC value types (dates, uuids, json, arrays...) are read as their text
  def fromDb(value: AnyRef): Option[RowResult] = {
    // A null value gives None, so an empty cell stays distinct from any value. Integer widens to
    // Long, so 7 becomes RowLong(7L). BigDecimal and Float both become RowDouble. Any type not
    // matched falls through to its toString.
    value match
      case null                     => None
      case b: java.lang.Boolean     => Some(RowResult.RowBoolean(b))
      case ts: java.sql.Timestamp   => Some(RowResult.RowInstant(ts.toInstant))
      case n: java.math.BigDecimal  => Some(RowResult.RowDouble(n.doubleValue()))
      case l: java.lang.Long        => Some(RowResult.RowLong(l))
      case s: String                => Some(RowResult.RowString(s))
      case i: java.lang.Integer     => Some(RowResult.RowLong(i.toLong))
      case doubleValue: java.lang.Double => Some(RowResult.RowDouble(doubleValue))
      case floatValue: java.lang.Float => Some(RowResult.RowDouble(floatValue.toDouble))
      case other                    => Some(RowResult.RowString(other.toString))
  }
}

/**
 * A None in a row marks a null cell.
 */
case class SqlResult(header: List[String], rows: List[List[Option[RowResult]]])

trait SqlSinkRepository {
  def exec(sql: String, maxRow: Int = 500): IO[ConsoleError, SqlResult]

  def getTopicTableAndCount(clusterSlug: ClusterSlug): UIO[List[SqlSinkRepository.TopicTableAndCount]]
}

object SqlSinkRepository {
  case class TopicTableAndCount(
      topicName: TopicName,
      tableName: String,
      recordIndexed: Long
  )

  /**
   * Keeps the fixed bad-request title and carries the SQL failure text as msg.
   */
  case class SqlError(msg: String) extends ConsoleError(BadRequest, "Bad request: sql error", msg)
}
