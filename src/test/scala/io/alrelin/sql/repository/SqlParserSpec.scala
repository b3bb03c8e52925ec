/*
 * Checks SqlParser.parse on raw SQL text: which selects pass, and the exact reason given for each
 * rejected query. Rejections cover non-select and multiple statements, as well as empty and
 * malformed text. They also cover flyway_schema_history wherever it is reached: in a join,
 * sub-select, CTE, ON condition or ORDER BY, and under another case or in quotes. Schema-qualified
 * tables, SELECT INTO, FOR UPDATE and query_to_xml are rejected too.
 */
package io.alrelin.sql.repository

import zio.test.*
import zio.test.junit.JUnitRunnableSpec

class SqlParserSpec extends JUnitRunnableSpec {
  private def parse(sql: String): Either[String, String] =
    // Left becomes the rejection reason and Right its string form, so every case is compared as
    // plain text.
    SqlParser.parse(SqlParser.SqlRawQuery(sql)).left.map(_.reason).map(_.toString)

  /**
   * The table name is echoed as written, so the mixed-case and quoted variants each expect their
   * own message.
   */
  private val notAllowed = "table 'flyway_schema_history' is not allowed to be queried"

  def spec = suite("SqlParser")(
    test("accepts one select with a join, a sub-select and a group by") {
      assertTrue(
        parse("select a.x, count(*) from a join (select id from b) s on a.id = s.id where a.y > 1 group by a.x").isRight,
        parse("select x, (select max(y) from b) from a where a.id = (select min(id) from b)").isRight
      )
    },
    test("rejects every query that is not one read-only select on allowed tables") {
      val rejected = List(
        "delete from a"                                                         -> "SELECT query is supported only",
        "select x from a; select y from b"                                      -> "Multiple queries are not allowed",
        ""                                                                      -> "No query found",
        "select from where"                                                     -> "Invalid query syntax",
        "select * from Flyway_Schema_History"                                   -> "table 'Flyway_Schema_History' is not allowed to be queried",
        "select * from a join flyway_schema_history f on a.id = f.id"           -> notAllowed,
        "select * from (select * from flyway_schema_history) s"                 -> notAllowed,
        "with s as (select * from flyway_schema_history) select * from s"       -> notAllowed,
        "select * from a join b on a.id in (select id from flyway_schema_history)" -> notAllowed,
        "select * from a order by (select count(*) from flyway_schema_history)" -> notAllowed,
        "select * from \"flyway_schema_history\""                               -> "table '\"flyway_schema_history\"' is not allowed to be queried",
        "select * from public.a"                                                -> "FROM clause is not allowed to include table schema",
        "select * into b from a"                                                -> "SELECT INTO clause is not allowed",
        "select * from a for update"                                            -> "FOR UPDATE clause is not allowed",
        "select query_to_xml('select * from flyway_schema_history', true, true, '') from a" -> "query_to_xml is not allowed"
      )
      // swap makes the reason the value; an accepted query yields "accepted", which matches no
      // reason and fails the single list comparison.
      assertTrue(rejected.map((sql, _) => parse(sql).swap.getOrElse("accepted")) == rejected.map(_._2))
    }
  )
}
