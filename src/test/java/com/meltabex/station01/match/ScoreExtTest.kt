/*
 * Checks the date helpers the score pages use: toScoreDate labels a day with month-day, a newline
 * and the weekday or the today marker, plus an unpadded year-month-day key, and fillDateList fills
 * the shared dateList with the seven days from three before today to three after.
 */
package com.meltabex.station01.match

import com.meltabex.station01.entity.score.ScoreDate
import com.meltabex.station01.module.match.dateList
import com.meltabex.station01.module.match.fillDateList
import com.meltabex.station01.module.match.toScoreDate
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

/** The score pages' dates (Score_ext): seven days around today, labelled without padding. */
class ScoreExtTest {
    @Test
    fun aDateIsLabelledByMonthDayAndWeekdayOrToday() {
        val millis = Calendar.getInstance().apply { set(2025, Calendar.MARCH, 5, 12, 0) }.timeInMillis
        assertEquals(ScoreDate("3-5\n周三", "2025-3-5"), toScoreDate(millis))
        assertEquals(ScoreDate("3-5\n今日", "2025-3-5"), toScoreDate(millis, isToday = true))
    }

    @Test
    fun theDateListHoldsThreeDaysEitherSideOfToday() {
        // Called twice: the list must be refilled, not appended, or it would hold fourteen
        // entries.
        fillDateList()
        fillDateList()
        val day = 24 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        assertEquals((-3..3).map { toScoreDate(now + it * day, it == 0) }, dateList)
    }
}
