/*
 * Enumerates three alert outcomes: no alert, an improvement or a degradation.
 */
package com.garmevik.bruxism

enum class AlertKind { NONE, IMPROVED, DEGRADED }
