/*
 * Models question loading as one of four states; only Ready carries the question list.
 */
package com.vellerio.wordbuddy.ui.academy.news

import com.vellerio.wordbuddy.data.academy.AcademyQuestion

internal sealed interface NewsLoad {
    data object Loading : NewsLoad
    data object Failed : NewsLoad
    data object Insufficient : NewsLoad
    data class Ready(val questions: List<AcademyQuestion>) : NewsLoad
}
