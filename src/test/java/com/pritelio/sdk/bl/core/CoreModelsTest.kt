package com.pritelio.sdk.bl.core

import com.google.gson.JsonParser
import com.pritelio.sdk.bl.core.mpc.MPCKey
import com.pritelio.sdk.bl.core.storage.models.StringOrArray
import com.pritelio.sdk.bl.core.storage.models.StringOrObject
import com.pritelio.sdk.bl.core.storage.models.TxMetaData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreModelsTest {
    private val gson = TxMetaData.gson

    @Test
    fun txMetaDataSkipsAFieldOfAnotherShapeAndEachShapeWritesBackAsRead() {
        val meta = TxMetaData.fromJson("""{"amountUSD":null,"amountNative":true,"feeUsdRate":{"rate":1},"asset":"BTC","tenantId":"t","txId":"x"}""")
        assertEquals(listOf("BTC", "t", "x"), listOf(meta.asset, meta.tenantId, meta.txId))

        for (value in listOf(StringOrArray(arrayValue = arrayListOf("a", "b")), StringOrArray(stringValue = "s"))) {
            assertEquals(value, gson.fromJson(gson.toJson(value), StringOrArray::class.java))
        }
        val objectValue = StringOrObject(objectValue = JsonParser.parseString("""{"k":"v"}""").asJsonObject)
        assertEquals(objectValue, gson.fromJson(gson.toJson(objectValue), StringOrObject::class.java))
    }

    @Test
    fun aKeyPrintsNoKeyMaterial() {
        val text = MPCKey("tx", byteArrayOf(11, 22, 33), "02ab", 1, auxiliaryKey = byteArrayOf(44, 55)).toString()
        assertFalse(text, text.contains("11, 22, 33") || text.contains("44, 55"))
    }
}
