package com.pritelio.sdk.bl.core.environment

import android.content.Context
import com.pritelio.client.preferences.preferences.StringPreference
import com.pritelio.sdk.bl.core.mpc.CertificateFetcher

/**
 * Holds the environments read by EnvironmentInitializer and the environment chosen for each
 * deviceId, stored by its env name in the shared "Environment" group.
 */
internal class EnvironmentProvider private constructor() {
    private var environments: List<Environment> = emptyList()

    fun initialize(environments: List<Environment>) {
        this.environments = environments
    }

    fun availableEnvironments(): List<Environment> = environments

    /**
     * EMPTY when no environment was set for the deviceId, or its env is no longer available.
     */
    fun environment(context: Context, deviceId: String): Environment {
        val env = preference(context, deviceId).value()
        return environments.firstOrNull { it.env() == env } ?: EMPTY
    }

    fun setEnvironment(context: Context, deviceId: String, environment: Environment) {
        preference(context, deviceId).set(environment.env())
    }

    fun removeEnvironment(context: Context, deviceId: String) {
        preference(context, deviceId).remove()
    }

    private fun preference(context: Context, deviceId: String) =
        StringPreference(context, GROUP, "environment-$deviceId", "")

    companion object {
        private const val GROUP = "Environment"
        private val provider = EnvironmentProvider()

        fun getInstance(): EnvironmentProvider = provider

        /**
         * No environment: empty values, and no certificates to verify with.
         */
        val EMPTY: Environment = object : Environment {
            override fun getLogTag() = ""
            override fun envIndicator() = ""
            override fun host() = ""
            override fun env() = ""
            override fun trustedCertificate() = ""
            override fun untrustedCertificate() = ""
            override fun certificateFetcher(): CertificateFetcher = error("no environment is set")
            override fun isDefault() = false
        }
    }
}
