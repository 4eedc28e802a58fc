package com.vellerio.wordbuddy.ui.academy.news

private suspend fun SpeakAndReadTask(audio: AcademyNewsAudio, narrator: AcademyNewsNarrator) {
    val text = "解答数 3 道"
    // Falls back to the narrator only when Mandarin speech returns false.
    if (!audio.speakMandarin(text)) narrator.read(text)
}
