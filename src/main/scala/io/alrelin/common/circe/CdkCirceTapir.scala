package io.alrelin.common.circe

import sttp.tapir.json.circe.TapirJsonCirce

/** tapir's JSON bodies through circe. */
object CdkCirceTapir extends TapirJsonCirce
