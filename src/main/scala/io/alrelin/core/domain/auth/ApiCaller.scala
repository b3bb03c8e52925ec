package io.alrelin.core.domain.auth

/** Who called the API, by the name that authentication gave it. */
final case class ApiCaller(name: String)
