/*
 * Lists the news presenters, each tied to its own set of drawable resources.
 */
package com.vellerio.wordbuddy.ui.academy.news

import com.vellerio.wordbuddy.R

/**
 * idle, mouth and shut hold drawable resource ids, not images, so each entry names three separate
 * pictures for one presenter.
 */
enum class NewsPresenter(val idle: Int, val mouth: Int, val shut: Int) {
    Female(R.drawable.academy_news_female, R.drawable.academy_news_female_talk, R.drawable.academy_news_female_shut),
    Male(R.drawable.academy_news_male, R.drawable.academy_news_male_talk, R.drawable.academy_news_male_shut),
    Reporter(R.drawable.academy_news_reporter, R.drawable.academy_news_reporter_talk, R.drawable.academy_news_reporter_shut)
}
