package com.pritelio.client.preferences

import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.json.SerializablePasswordCryptoPreference
import com.pritelio.client.preferences.base.password.PasswordCryptoPreference
import com.pritelio.client.preferences.preferences.JsonSerializer
import com.pritelio.client.preferences.preferences.StringCryptoPreference
import com.pritelio.client.preferences.preferences.StringPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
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
        StringCryptoPreference(context, "group", "secret").set("секрет ✓")
        assertEquals("секрет ✓", StringCryptoPreference(context, "group", "secret").value())
    }

    @Test
    fun passwordPreferencesReadBackWhatWasStoredAndTellAMissingValueFromAWrongPassword() {
        val pin = "pin".toCharArray()
        var wrongPasswords = 0
        val preference = PasswordCryptoPreference(context, "group", "key") { wrongPasswords++ }
        assertNull(runBlocking { preference.setSync(byteArrayOf(1, 2), "stored", pin, ByteArray(8), ByteArray(16)) }.error)
        assertEquals(PasswordError.CantRetrievePasswordEncryptedPart, preference.value("missing", pin).error)
        assertEquals(0, wrongPasswords)
        // nothing to copy from a key that holds nothing
        val copy = PasswordCryptoPreference(context, "copy", "key") {}
        copy.setEncryptedValue("missing", preference)
        assertFalse(copy.containsKey("missing"))

        val notes = SerializablePasswordCryptoPreference(context, "group", JsonSerializer.create<Note>(),
            { c, group, key -> PasswordCryptoPreference(c, group, key) {} }, "notes", Note())
        notes.set(Note("заметка"), "note", pin, ByteArray(8), ByteArray(16))
        assertEquals(Note("заметка"), notes.value("note", pin).result)
    }

    private data class Note(val text: String = "")
}
