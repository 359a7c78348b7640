package com.privator.core_av

/**
 * An Object representing a user
 *
 */
interface BaseUser {
  /**
   * The user alias
   */
  val userAlias: String?

  /**
   * The user firstName
   */
  val firstName: String?

  /**
   * The user lastName
   */
  val lastName: String?

  /**
   * The user email
   */
  val email: String?

  /**
   * The url of the user image
   */
  val image: String?
}
