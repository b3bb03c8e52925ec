/*
 * Organizations are identified by a plain Long, and defaultOrg is id 1.
 */
package io.alrelin.core.domain.organization

type OrganizationId = Long

object OrganizationId {
  val defaultOrg: OrganizationId = 1L
}
