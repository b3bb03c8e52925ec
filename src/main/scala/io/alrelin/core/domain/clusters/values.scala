package io.alrelin.core.domain.clusters.values

/** The cluster's technical id, as in `shared_clusters.technical_id`. */
type ClusterSlug = String

/** The cluster's row id, as in `shared_clusters.id`. */
type ClusterId = Long
