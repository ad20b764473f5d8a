/*
 * Gson factory that wraps each requested type's next adapter in ValuedTypeAdapter;
 * getDelegateAdapter skips this factory, so the wrapper does not wrap itself.
 */
package com.pritelio.sdk.bl.core.mpc

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken

class ValuedTypeAdapterFactory : TypeAdapterFactory {
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
        val delegate: TypeAdapter<T> = gson.getDelegateAdapter(this, type)
        val elementAdapter = gson.getAdapter(JsonElement::class.java)
        return ValuedTypeAdapter(delegate, elementAdapter)
    }
}
