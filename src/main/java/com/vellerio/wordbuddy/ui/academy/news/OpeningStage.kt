package com.vellerio.wordbuddy.ui.academy.news

/** Which part of the broadcast is live. */
internal enum class OpeningStage { Greeting, Date, Title, Studio, Field }
