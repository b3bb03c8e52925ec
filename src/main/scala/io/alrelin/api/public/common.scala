/*
 * The "cluster" path segment is shared by public routes and decoded as a ClusterSlug.
 */
package io.alrelin.api.public.common

import io.alrelin.core.domain.clusters.values.ClusterSlug
import sttp.tapir.ztapir.*

val clusterSlugInPath = path[ClusterSlug]("cluster")
