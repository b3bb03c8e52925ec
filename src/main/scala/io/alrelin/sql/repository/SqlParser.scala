/*
 * Accepts a SQL string only if JSqlParser reads it as exactly one SELECT statement that passes a
 * recursive walk over its tree, and returns the statement re-rendered by `toString`. `parse` hands
 * the statement to `validateSelect`, which branches on plain selects, set operations and
 * parenthesised selects. From there the walk goes through the FROM items, joins, pivots, clauses
 * and expressions, and back into `validateSelect` for every sub-select. Each check returns an
 * `Either`, and the for-comprehensions stop at the first `Left`, so only the first problem found
 * is reported. The `Config` blacklist is passed down unchanged to every table check.
 */
package io.alrelin.sql.repository

import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import net.sf.jsqlparser.JSQLParserException
import net.sf.jsqlparser.expression.operators.relational.{
  Between,
  ExistsExpression,
  ExpressionList,
  InExpression,
  IsNullExpression
}
import net.sf.jsqlparser.expression.{
  AnalyticExpression,
  BinaryExpression,
  CaseExpression,
  CastExpression,
  Expression,
  Function as SqlFunction,
  NotExpression,
  SignedExpression,
  WhenClause
}
import net.sf.jsqlparser.parser.CCJSqlParserUtil
import net.sf.jsqlparser.schema.Table
import net.sf.jsqlparser.statement.select.*

import scala.jdk.CollectionConverters.*
import java.util

object SqlParser {

  /**
   * Inside this object the type is just `String`; outside it, a plain string has to go through
   * `apply` before it can be used where a parsed query is expected.
   */
  opaque type SqlParsedQuery = String

  object SqlParsedQuery {
    def apply(value: String): SqlParsedQuery = value
  }

  /**
   * Because the type equals `String` inside this object, `raw` can be given straight to
   * `parseStatements` and to `checkForQueryToXml(query: String)`.
   */
  opaque type SqlRawQuery = String

  object SqlRawQuery {
    def apply(value: String): SqlRawQuery = value
  }

  /** An invalid SQL query, with the reason it was rejected.
    */
  final case class InvalidQuery(query: SqlRawQuery, reason: String)
      extends ConsoleError(ConsoleErrorKind.BadRequest, "Invalid sql query", reason)

  /**
   * Names are compared case-insensitively against the table name after one leading and one
   * trailing double quote are removed, so the default also blocks `"FLYWAY_SCHEMA_HISTORY"`.
   */
  final case class Config(tableBlackList: Set[String] = Set("flyway_schema_history"))

  /** Parse a SQL query and accepts only a single SELECT statement. Every table, join, sub-select and expression it
    * contains is validated; tables from the black list, table schemas, SELECT INTO and FOR UPDATE are rejected.
    *
    * @return
    *   [[Left[InvalidQuery]]] if the query is not a valid SELECT query, [[Right[SqlParsedQuery]]] otherwise.
    */
  def parse(raw: SqlRawQuery, config: Config = Config()): Either[InvalidQuery, SqlParsedQuery] =
    try {
      // A string holding several `;`-separated statements gives a list longer than one, which the
      // match below rejects.
      val javaStatements  = CCJSqlParserUtil.parseStatements(raw)
      // A null result is treated as no statements, so it reaches the "No query found" branch
      // rather than failing on `asScala`.
      val scalaStatements = if (javaStatements == null) Nil else javaStatements.asScala.toList
      scalaStatements match {
        case Nil =>
          Left(InvalidQuery(raw, s"No query found"))
        // Matches any list with two or more elements.
        case _ :: _ :: _ =>
          Left(InvalidQuery(raw, s"Multiple queries are not allowed"))
        case List(statement) =>
          statement match {
            case selectQuery: Select =>
              for {
                query <- validateSelect(raw, config, selectQuery)
                // The check runs on the raw text, not the tree, so it also fires on a string
                // literal or comment such as `SELECT 'query_to_xml' FROM t`.
                _     <- checkForQueryToXml(raw)
              } yield SqlParsedQuery(query.toString)
            case _ =>
              Left(InvalidQuery(raw, s"SELECT query is supported only"))
          }
      }
    } catch {
      // Only parser syntax errors become an `InvalidQuery`; any other exception thrown during
      // validation propagates to the caller.
      case _: JSQLParserException =>
        Left(InvalidQuery(raw, "Invalid query syntax"))
    }

  private def isTableAllowed(config: Config, table: Table): Boolean =
    // Example: `"Flyway_Schema_History"` becomes `flyway_schema_history`, equals the default
    // entry, and gives false. With an empty blacklist, `forall` gives true for every table.
    config.tableBlackList.forall(blacklisted => blacklisted.toLowerCase != table.getName.stripPrefix("\"").stripSuffix("\"").toLowerCase)

  /**
   * Applies `f` to the items in order and stops at the first `Left`, so later items are never
   * checked. An empty sequence gives `Right(())`.
   */
  private def validateRec[A](f: A => Either[InvalidQuery, ?], remaining: Seq[A]): Either[InvalidQuery, Unit] =
    remaining match {
      case Nil            => Right(())
      case item +: others => f(item).flatMap(_ => validateRec(f, others))
    }

  private def foldCheck[A](seq: Seq[A])(f: A => Either[InvalidQuery, ?]): Either[InvalidQuery, Unit] =
    validateRec(f, seq)

  /**
   * JSqlParser leaves absent clauses as null lists, so null is treated the same as an empty list.
   */
  private def javaFoldCheck[A](list: util.List[A])(f: A => Either[InvalidQuery, ?]): Either[InvalidQuery, Unit] =
    if (list != null)
      foldCheck(list.asScala.toList)(f)
    else
      Right(())

  /**
   * The order of the steps decides which reason is reported when a query breaks several rules. A
   * query with no FROM is reported as missing FROM even if it also has INTO.
   */
  private def validatePlainSelect(raw: SqlRawQuery, config: Config, query: PlainSelect): Either[InvalidQuery, Unit] =
    for {
      _ <- validateFromItem(raw, config, query.getFromItem)
      _ <- validateInto(raw, query)
      _ <- validateWhere(raw, config, query)
      _ <- validateForUpdate(raw, query)
      _ <- validateHaving(raw, config, query)
      _ <- validateGroupBy(raw, config, query)
      _ <- javaFoldCheck(query.getJoins)(join => validateJoin(raw, config, join))
      _ <- javaFoldCheck(query.getSelectItems)(item => validateSelectItem(raw, config, item))
      _ <- validateOrderBy(raw, config, query)
      // ignored: OFFSET, TOP, LIMIT, DISTINCT
    } yield ()

  private def validateFromItem(raw: SqlRawQuery, config: Config, item: FromItem): Either[InvalidQuery, Unit] =
    item match {
      // A FROM-less query such as `SELECT 1` is rejected here.
      case null => Left(InvalidQuery(raw, "FROM clause should be present"))
      case table: Table =>
        // Any schema-qualified table such as `public.users` is refused, whether or not its bare
        // name is on the blacklist.
        if (table.getSchemaName != null) {
          // schema inside name is forbidden
          Left(InvalidQuery(raw, "FROM clause is not allowed to include table schema"))
        } else if (isTableAllowed(config, table)) {
          Right(())
        } else {
          Left(InvalidQuery(raw, s"table '${table.getName}' is not allowed to be queried"))
        }
      // Parenthesised join groups are checked recursively, so tables nested inside them meet the
      // same schema and blacklist rules.
      case parenthesedFromItem: ParenthesedFromItem =>
        for {
          _ <- validateFromItem(raw, config, parenthesedFromItem.getFromItem)
          _ <- javaFoldCheck(parenthesedFromItem.getJoins)(join => validateJoin(raw, config, join))
          _ <- validatePivot(raw, config, parenthesedFromItem.getPivot)
        } yield ()
      // A derived table runs the full select validation, including its own WITH items and ORDER
      // BY.
      case selectBody: ParenthesedSelect =>
        validateSelect(raw, config, selectBody.getSelect).map(_ => ())
      // Any other FROM item kind is refused outright rather than inspected.
      case _ =>
        Left(InvalidQuery(raw, "FROM clause should contain only 'table'"))
    }

  private def validatePivot(raw: SqlRawQuery, config: Config, pivot: Pivot): Either[InvalidQuery, Unit] =
    if (pivot == null) {
      // no pivot to validate
      Right(())
    } else {
      for {
        _ <- javaFoldCheck(pivot.getSingleInItems)(item => validateSelectItem(raw, config, item))
        _ <- javaFoldCheck(pivot.getMultiInItems)(item => validateSelectItem(raw, config, item))
      } yield ()
    }

  private def validateInto(raw: SqlRawQuery, select: PlainSelect): Either[InvalidQuery, Unit] =
    Either.cond(
      test = select.getIntoTables == null || select.getIntoTables.isEmpty,
      right = (),
      left = InvalidQuery(raw, "SELECT INTO clause is not allowed")
    )

  /**
   * Any FOR mode counts here, not only UPDATE, because the test is just whether a mode is set at
   * all.
   */
  private def validateForUpdate(raw: SqlRawQuery, select: PlainSelect): Either[InvalidQuery, Unit] =
    Either.cond(
      test = select.getForMode == null,
      right = (),
      left = InvalidQuery(raw, "FOR UPDATE clause is not allowed")
    )

  /**
   * A query without HAVING passes null, which `validateExpression` accepts through its fallback
   * case.
   */
  private def validateHaving(raw: SqlRawQuery, config: Config, select: PlainSelect): Either[InvalidQuery, Unit] =
    validateExpression(raw, config, select.getHaving)

  private def validateGroupBy(raw: SqlRawQuery, config: Config, select: PlainSelect): Either[InvalidQuery, Unit] =
    if (select.getGroupBy != null) {
      validateExpressionList(raw, config, select.getGroupBy.getGroupByExpressionList)
    } else {
      // no group by to validate
      Right(())
    }

  private def validateOrderBy(raw: SqlRawQuery, config: Config, select: Select): Either[InvalidQuery, Unit] =
    // Takes a `Select`, so the same check serves plain selects, set operations and parenthesised
    // selects.
    javaFoldCheck(select.getOrderByElements)(element => validateExpression(raw, config, element.getExpression))

  private def validateWhere(raw: SqlRawQuery, config: Config, select: PlainSelect): Either[InvalidQuery, Unit] =
    validateExpression(raw, config, select.getWhere)

  /** Checks if an expression is authorized
    */
  private def validateExpression(raw: SqlRawQuery, config: Config, expression: Expression): Either[InvalidQuery, Unit] =
    // Typed patterns never match null, so a missing sub-expression (no ELSE, no WHERE) reaches the
    // fallback `Right(())`.
    expression match {
      // The right side may be a sub-select or an expression list, and recursion sends it to the
      // `Select` or `ExpressionList` case.
      case inExpression: InExpression =>
        for {
          _ <- validateExpression(raw, config, inExpression.getLeftExpression)
          _ <- validateExpression(raw, config, inExpression.getRightExpression)
        } yield ()
      case expression: BinaryExpression =>
        for {
          _ <- validateExpression(raw, config, expression.getLeftExpression)
          _ <- validateExpression(raw, config, expression.getRightExpression)
        } yield ()
      case whenClause: WhenClause =>
        for {
          _ <- validateExpression(raw, config, whenClause.getWhenExpression)
          _ <- validateExpression(raw, config, whenClause.getThenExpression)
        } yield ()
      // Sub-queries inside expressions get the full select validation, so `WHERE id IN (SELECT id
      // FROM flyway_schema_history)` is rejected.
      case selectBody: Select =>
        validateSelect(raw, config, selectBody).map(_ => ())
      case caseExpression: CaseExpression =>
        for {
          _ <- validateExpression(raw, config, caseExpression.getSwitchExpression)
          _ <- javaFoldCheck(caseExpression.getWhenClauses)(wc => validateExpression(raw, config, wc))
          _ <- validateExpression(raw, config, caseExpression.getElseExpression)
        } yield ()
      // Only the arguments are walked. The function name is never examined here, and the raw-text
      // check in `checkForQueryToXml` is the only place a name is refused.
      case function: SqlFunction =>
        validateExpression(raw, config, function.getParameters)
      case analytic: AnalyticExpression =>
        for {
          _ <- validateExpression(raw, config, analytic.getExpression)
          _ <- validateExpression(raw, config, analytic.getFilterExpression)
        } yield ()
      case list: ExpressionList[?] =>
        foldCheck(list.asScala.toList)(e => validateExpression(raw, config, e))
      case not: NotExpression =>
        validateExpression(raw, config, not.getExpression)
      case exists: ExistsExpression =>
        validateExpression(raw, config, exists.getRightExpression)
      case signed: SignedExpression =>
        validateExpression(raw, config, signed.getExpression)
      case cast: CastExpression =>
        validateExpression(raw, config, cast.getLeftExpression)
      case isNull: IsNullExpression =>
        validateExpression(raw, config, isNull.getLeftExpression)
      case between: Between =>
        for {
          _ <- validateExpression(raw, config, between.getLeftExpression)
          _ <- validateExpression(raw, config, between.getBetweenExpressionStart)
          _ <- validateExpression(raw, config, between.getBetweenExpressionEnd)
        } yield ()
      // Columns, literals and every expression kind not listed above are accepted without
      // inspection.
      case _ => Right(())
    }

  private def validateJoin(raw: SqlRawQuery, config: Config, join: Join): Either[InvalidQuery, Unit] =
    // The joined item gets the same FROM rules before its ON conditions are walked.
    validateFromItem(raw, config, join.getRightItem).flatMap(_ =>
      foldCheck(join.getOnExpressions.asScala.toList)(e => validateExpression(raw, config, e))
    )

  /**
   * Returns the select itself so `parse` can render it. WITH items are checked only after the body
   * has passed.
   */
  private def validateSelect(raw: SqlRawQuery, config: Config, select: Select): Either[InvalidQuery, Select] =
    for {
      _ <- select match {
        case plain: PlainSelect => validatePlainSelect(raw, config, plain)
        case setOp: SetOperationList =>
          // Each branch of the UNION/INTERSECT/EXCEPT is validated in order, then the ORDER BY
          // attached to the whole set operation.
          foldCheck(setOp.getSelects.asScala.toList)(s => validateSelect(raw, config, s).map(_ => ())).flatMap { _ =>
            validateOrderBy(raw, config, setOp)
          }
        case parenthesed: ParenthesedSelect =>
          validateSelect(raw, config, parenthesed.getSelect).flatMap(_ => validateOrderBy(raw, config, parenthesed))

        // Select kinds other than the three above are refused.
        case _ => Left(InvalidQuery(raw, "SELECT query is supported only"))
      }
      _ <- javaFoldCheck(select.getWithItemsList)(item => validateWithItem(raw, config, item))
    } yield select

  /**
   * The WITH item's column list is checked first, then its select, which is validated as fully as
   * a top-level one.
   */
  private def validateWithItem(raw: SqlRawQuery, config: Config, item: WithItem): Either[InvalidQuery, Unit] = {
    javaFoldCheck(item.getWithItemList)(si => validateSelectItem(raw, config, si))
      .flatMap(_ => validateSelect(raw, config, item.getSelect))
      .map(_ => ())
  }

  private def validateSelectItem(raw: SqlRawQuery, config: Config, item: SelectItem[?]): Either[InvalidQuery, Unit] =
    validateExpression(raw, config, item.getExpression)

  private def validateExpressionList(
      raw: SqlRawQuery,
      config: Config,
      list: ExpressionList[?]
  ): Either[InvalidQuery, Unit] =
    javaFoldCheck(list)(e => validateExpression(raw, config, e))

  /* Rejects queries that call query_to_xml.
   *  */
  private def checkForQueryToXml(query: String): Either[InvalidQuery, Unit] = {
    // The match is a case-insensitive substring test, so `QUERY_TO_XML` and names that only
    // contain the text are also refused.
    if (query.toLowerCase.contains("query_to_xml")) {
      Left(InvalidQuery(query, "query_to_xml is not allowed"))
    } else {
      Right(())
    }
  }
}
