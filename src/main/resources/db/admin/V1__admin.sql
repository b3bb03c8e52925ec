create table cdk_admin.shared_clusters (
  id bigserial primary key,
  technical_id text not null,
  organization_id bigint not null,
  bootstrap_servers text not null,
  unique (organization_id, technical_id)
);

create table cdk_admin.indexed_topics (
  cluster_id bigint not null references cdk_admin.shared_clusters (id) on delete cascade,
  topic_name text not null,
  retention_time_in_second bigint not null,
  unique (cluster_id, topic_name)
);

create table cdk_admin.consumer_groups_assignments (
  cluster_id bigint not null references cdk_admin.shared_clusters (id) on delete cascade,
  group_id text not null,
  topic text not null,
  partition int not null,
  lag bigint,
  lag_time_in_ms bigint,
  primary key (cluster_id, group_id, topic, partition)
);
