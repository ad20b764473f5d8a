package com.pritelio.client.mpcwrapper.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class MpcWrapperModelsTest {
    @Test
    fun aPlayerKeepsItsIdThroughJavaSerializationAndAnAbsentShareDecodesToNull() {
        val player = MPCPlayer("00000000002a0000", MPCPlayerType.MOBILE)
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(player) }.toByteArray()
        assertEquals("42", (ObjectInputStream(bytes.inputStream()).readObject() as MPCPlayer).playerId)

        val response = CMPMTAResponse()
        assertNull(response.serializedKGammaCommitment("absent"))
        assertNull(response.serializedKXProof("absent"))
    }
}
