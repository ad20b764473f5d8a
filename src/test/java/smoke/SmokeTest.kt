package smoke

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun resources() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Today", context.getString(com.pritelio.sdk.R.string.today))
    }
}
