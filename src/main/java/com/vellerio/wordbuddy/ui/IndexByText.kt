package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.BuiltInWordbookSeeder
import com.vellerio.wordbuddy.data.VocabEntry

/** 预打包条目按词索引（去空白、小写） */
internal fun indexByText(packed: BuiltInWordbookSeeder.Packed): Map<String, VocabEntry> =
    packed.entries.associateBy { it.text.trim().lowercase() }
