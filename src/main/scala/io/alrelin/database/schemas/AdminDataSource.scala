package io.alrelin.database.schemas

import javax.sql.DataSource

/** The admin database, schema cdk_admin. */
final case class AdminDataSource(datasource: DataSource)
