/*
 * Names the two outcomes an import can report for an entry: Added or Updated.
 */
package com.vellerio.wordbuddy.data

enum class ImportAction { Added, Updated }
