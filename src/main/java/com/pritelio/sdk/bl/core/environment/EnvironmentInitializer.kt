package com.pritelio.sdk.bl.core.environment

import android.content.Context
import com.google.gson.Gson
import com.pritelio.sdk.bl.core.base.FullKeyDataConverter
import com.pritelio.sdk.bl.core.storage.CertificateStore
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.core.storage.preferences.SignatureVerifier
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.InputStream

/**
 * Builds the available environments from the environment settings, a JSON array of
 * PritelioJsonFile entries. The settings ship with the SDK as the class path resource
 * pritelio.json; the system property "pritelio.settings" names a settings file to read instead.
 */
internal object EnvironmentInitializer {
    private const val SETTINGS_FILE = "pritelio.json"
    const val SETTINGS_PROPERTY = "pritelio.settings"

    fun initialize(context: Context) {
        val settings = openSettings().bufferedReader().use {
            Gson().fromJson<List<PritelioJsonFile>>(it, object : TypeToken<List<PritelioJsonFile>>() {}.type)
        }
        EnvironmentProvider.getInstance().initialize(settings.map {
            EnvironmentImpl(
                context.applicationContext ?: context,
                requireNotNull(it.env) { "environment settings without env" },
                it.isDefault,
                it.envIndicator ?: it.env,
                it.host.orEmpty(),
                it.trustedCertificate.orEmpty(),
                it.untrustedCertificate.orEmpty(),
                it.logTag.orEmpty()
            )
        })
        // each environment's verifiers of the services' signatures, which redownloadCertificates imports the certificates into
        settings.forEach { env -> CertificateType.values().forEach { it.signatureVerifiers[env.env!!] = SignatureVerifier(context, env.env, it.name, CertificateStore.prefix, FullKeyDataConverter()) } }
    }

    private fun openSettings(): InputStream =
        System.getProperty(SETTINGS_PROPERTY)?.let { File(it).inputStream() }
            ?: requireNotNull(javaClass.classLoader?.getResourceAsStream(SETTINGS_FILE)) { "missing $SETTINGS_FILE" }
}
