/*
 * Declares the fixed set of four tones a tag can take.
 */
package com.garvira.planner

enum class TagTone { LEAF, WARM, MUTED, DANGER }
