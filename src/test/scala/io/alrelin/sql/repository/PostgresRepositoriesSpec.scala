package io.alrelin.sql.repository

import io.alrelin.TestSupport.*
import io.alrelin.Main
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.sql.IndexedTopic
import io.alrelin.database.datasource.EtlDataSource
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.sql.repository.RowResult.*
import zio.test.*
import zio.test.junit.JUnitRunnableSpec
import zio.{ZIO, ZLayer, durationInt}

import java.time.Instant

/**
 * Both tests run on the live clock because the sink test sleeps while polling.
 */
class PostgresRepositoriesSpec extends JUnitRunnableSpec {

  def spec = suite("Postgres repositories")(
    test("PostgresIndexedTopicRepository upserts, gets, lists, deletes and lists all on the admin database") {
      for {
        // Runs both PostgreSQL repositories against the real admin and ETL databases of the
        // shipped configuration. The first test works across two freshly registered clusters, so
        // it shows that gets, lists and deletes stay within one cluster. The second creates a
        // uniquely named sink table and maps it to a topic in _table_mappings. It then queries the
        // table through PostgresSqlSinkRepository.
        config           <- config
        first            <- newCluster(config)
        second           <- newCluster(config)
        (slug, id)        = first
        (otherSlug, other) = second
        repository <- ZIO
                        .service[IndexedTopicRepository]
                        .provide(ZLayer.succeed(AdminDataSource(Main.dataSource(config.adminDatabase))) >>> PostgresIndexedTopicRepository.layer)
        // foreach runs in order: the first upsert is Created, the same retention again is
        // NotChanged, and 7200 is Updated.
        results  <- ZIO.foreach(List(3600, 3600, 7200))(retention => repository.upsert(IndexedTopic(slug, "orders", retention)))
        _        <- repository.upsert(IndexedTopic(slug, "payments", 60)) *> repository.upsert(IndexedTopic(otherSlug, "orders", 10))
        found    <- repository.get(slug, "orders")
        absent   <- repository.get(slug, "unknown")
        listed   <- repository.list(slug)
        // listAll exists only on the Postgres class and returns the topics keyed by cluster id;
        // entries for other clusters are not compared.
        all      <- repository.asInstanceOf[PostgresIndexedTopicRepository].listAll
        deleted  <- repository.delete(slug, "orders")
        // Deleting a row that is already gone answers false.
        again    <- repository.delete(slug, "orders")
        // flip makes the failure the value, so the ClusterNotFound for an unknown slug can be
        // compared.
        notFound <- repository.list("no-such-cluster").flip
      } yield assertTrue(
        results == List(UpsertResult.Created, UpsertResult.NotChanged, UpsertResult.Updated),
        found.contains(IndexedTopic(slug, "orders", 7200)),
        absent.isEmpty,
        listed.toSet == Set(IndexedTopic(slug, "orders", 7200), IndexedTopic(slug, "payments", 60)),
        all(id).toSet == listed.toSet,
        all(other) == List(IndexedTopic(otherSlug, "orders", 10)),
        deleted,
        !again,
        notFound == IndexedTopicRepository.ClusterNotFound("no-such-cluster")
      )
    },
    test("PostgresSqlSinkRepository runs checked read-only queries and counts the sink tables") {
      for {
        config <- config
        // Hyphens from unique become underscores so the name works as an unquoted table
        // identifier.
        table   = unique("sink").replace('-', '_')
        slug    = unique("cluster")
        _ <- execute(config.etlDatabase.get, s"create table $table (id int, name text, total bigint, price numeric, ratio real, score float8, ok boolean, at timestamp)")
        // Row 2 is null in every column but id, which checks that SQL nulls come back as None.
        _ <- execute(
               config.etlDatabase.get,
               s"insert into $table values (1, 'a', 10, 1.5, 0.5, 2.5, true, '2024-01-02 03:04:05'), (2, null, null, null, null, null, null, null), (3, 'c', 30, 3, 1, 3, false, now())"
             )
        // The mapping links the slug and topic "orders" to the table, which getTopicTableAndCount
        // reads.
        _ <- execute(config.etlDatabase.get, "insert into _table_mappings values (?, 'orders', ?)", slug, table)
        repository <- ZIO
                        .service[PostgresSqlSinkRepository]
                        .provide(ZLayer.succeed(EtlDataSource.Present(Main.dataSource(config.etlDatabase.get))) >>> PostgresSqlSinkRepository.layer)
        // The limit 2 keeps only rows 1 and 2 of the three, and the order by fixes which two those
        // are.
        result   <- repository.exec(s"select * from $table order by id", 2)
        // The parser rejects the delete before it reaches the database, so the error is an
        // InvalidQuery.
        rejected <- repository.exec(s"delete from $table").flip
        // The query parses but fails in PostgreSQL, so it surfaces as an SqlError instead.
        failing  <- repository.exec("select * from no_such_table").flip
        // Without the parser the insert reaches the database, which refuses it with a message that
        // mentions read-only.
        write    <- repository.execWithoutPreCheck(s"insert into $table (id) values (4) returning id", 10).flip
        count    <- repository.exec(s"select count(*) from $table")
        // Date, uuid, json and array columns all come back as RowString holding PostgreSQL's text
        // form.
        texts    <- repository.exec(s"select date '2024-01-02', 'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11'::uuid, '{\"a\":1}'::json, array[1,2] from $table where id = 1")
        // n_live_tup is a statistic that PostgreSQL publishes shortly after the insert.
        tables <- (ZIO.sleep(200.millis) *> repository.getTopicTableAndCount(slug)).repeatUntil(_.exists(_.recordIndexed == 3))
      } yield assertTrue(
        result.header == List("id", "name", "total", "price", "ratio", "score", "ok", "at"),
        result.rows == List(
          List(RowLong(1), RowString("a"), RowLong(10), RowDouble(1.5), RowDouble(0.5), RowDouble(2.5), RowBoolean(true), RowInstant(
            java.sql.Timestamp.valueOf("2024-01-02 03:04:05").toInstant
          )).map(Some(_)),
          Some(RowLong(2)) :: List.fill(7)(None)
        ),
        rejected.isInstanceOf[SqlParser.InvalidQuery],
        failing.isInstanceOf[SqlSinkRepository.SqlError],
        write.message.contains("read-only"),
        count.rows == List(List(Some(RowLong(3)))),
        texts.rows == List(List("2024-01-02", "a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11", "{\"a\":1}", "{1,2}").map(s => Some(RowString(s)))),
        tables == List(SqlSinkRepository.TopicTableAndCount("orders", table, 3))
      )
    }
  ) @@ TestAspect.withLiveClock @@ TestAspect.timeout(60.seconds)
}
