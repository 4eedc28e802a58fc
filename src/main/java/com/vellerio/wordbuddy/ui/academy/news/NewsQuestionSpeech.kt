package com.vellerio.wordbuddy.ui.academy.news

/** 题目语音：先用 speakMandarin 播放，不成功才交给 narrator 朗读。 */
internal suspend fun newsQuestionSpeech(
    title: String,
    stem: String,
    audio: AcademyNewsAudio,
    narrator: AcademyNewsNarrator,
) {
    val mandarin = "$title。$stem"
    // narrator reads only when speakMandarin returns false, so the question is never spoken twice.
    if (!audio.speakMandarin(mandarin)) narrator.read(mandarin)
}
