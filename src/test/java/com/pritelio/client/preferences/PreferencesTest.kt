package com.pritelio.client.preferences

import com.pritelio.client.preferences.preferences.StringPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun stringPreferenceKeepsItsValueAcrossInstancesAndResetsToDefault() {
        StringPreference(context, "group", "key", "default").set("value")

        val again = StringPreference(context, "group", "key", "default")
        assertEquals("value", again.value())
        again.reset()
        assertEquals("default", StringPreference(context, "group", "key", "default").value())
        assertFalse(StringPreference(context, "other", "key", "default").containsKey())
    }
}
