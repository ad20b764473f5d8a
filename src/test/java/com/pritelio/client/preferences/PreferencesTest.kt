package com.pritelio.client.preferences

import com.pritelio.client.preferences.preferences.StringCryptoPreference
import com.pritelio.client.preferences.preferences.StringPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.keystore.HostProviders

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

    @Test
    fun cryptoPreferenceStoresItsValueEncryptedAndReadsItBack() {
        HostProviders.install()
        StringCryptoPreference(context, "group", "secret").set("the secret")

        assertEquals("the secret", StringCryptoPreference(context, "group", "secret").value())
        val stored = context.getSharedPreferences("group", 0).all.values.joinToString()
        assertFalse(stored, stored.contains("the secret"))
    }
}
