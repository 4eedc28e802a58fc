/*
 * Defines the closing broadcast lines, each pairing an on-screen caption with a raw audio clip.
 */
package com.vellerio.wordbuddy.ui.academy.news

import com.vellerio.wordbuddy.R

/**
 * Captions contain newline characters that split the text across lines.
 */
internal enum class SignOffLine(val caption: String, val clip: Int) {
    FieldDone("从实况转播现场\n播送完毕。", R.raw.academy_news_field_done),
    FieldHandoff("电视台的\n李明先生！\n王芳小姐！", R.raw.academy_news_field_hosts),
    StudioDone("新闻播送完毕。", R.raw.academy_news_studio_done),
    StudioHandoff("下面马上就是您久等的节目。", R.raw.academy_news_studio_handoff),
}
