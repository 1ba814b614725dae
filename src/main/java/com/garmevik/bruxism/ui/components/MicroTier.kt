package com.garmevik.bruxism.ui.components

/** 微咬等级三档：≤ 50 次 / 51–100 次 / > 100 次。 */
enum class MicroTier { QUIET, MODERATE, HIGH }
