/*
 * Holds an environment's url, path and query strings as an Environment value.
 */
package com.privator.communication_center.env

import com.privator.communication_center.Environment

/**
 * As a data class, equal strings make instances equal.
 */
data class EnvironmentImpl(override val url: String, val path: String, val query: String) :
    Environment
