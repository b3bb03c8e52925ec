create table _table_mappings (
  cluster_slug text not null,
  topic_name text not null,
  table_name text not null,
  primary key (cluster_slug, topic_name)
);
