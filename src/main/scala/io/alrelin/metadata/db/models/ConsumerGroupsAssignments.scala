package io.alrelin.metadata.db.models

/** One partition of a topic assigned to a consumer group, with its lag when known. */
final case class ConsumerGroupsAssignments(groupId: String, topic: String, partition: Int, lag: Option[Long], lagTimeInMs: Option[Long])

object ConsumerGroupsAssignments {

  /** The lag of all the partitions given, None when none is known. */
  def sumLags(assignments: List[ConsumerGroupsAssignments]): Option[Long] =
    assignments.flatMap(_.lag).reduceOption(_ + _)

  /** The lag time of the partition that lags the most, None when none is known. */
  def overallLagTimeInMs(assignments: List[ConsumerGroupsAssignments]): Option[Long] =
    assignments.flatMap(_.lagTimeInMs).maxOption
}
