/*
 * Wraps Google's OAuth authorization-code flow, built once per instance from web client
 * credentials with profile and email scopes: authorizationUrl starts sign-in and exchangeCode
 * trades the returned code for tokens, both with the same redirect URI.
 */
package io.ralraro.studio.internal.core.studio

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse
import com.google.api.client.http.GenericUrl
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import io.ralraro.studio.internal.config.StudioSettings

class GoogleOAuthClient(private val clientId: String, private val clientSecret: String, private val redirectUri: String) {
    private val flow: GoogleAuthorizationCodeFlow = createFlow()

    private fun createFlow(): GoogleAuthorizationCodeFlow {
        return GoogleAuthorizationCodeFlow.Builder(
            NetHttpTransport(),
            GsonFactory.getDefaultInstance(),
            GoogleClientSecrets().setWeb(
                GoogleClientSecrets.Details().setClientId(clientId).setClientSecret(clientSecret)
            ),
            listOf("https://www.googleapis.com/auth/userinfo.profile", "https://www.googleapis.com/auth/userinfo.email")
        ).setAccessType("offline").setTokenServerUrl(GenericUrl(StudioSettings.googleTokenServerUrl)).build()
    }

    /**
     * Google's OAuth rules require the redirect URI here to match the one used in
     * authorizationUrl, or the code is rejected.
     */
    fun exchangeCode(code: String): GoogleTokenResponse =
        flow.newTokenRequest(code)
            .setRedirectUri(redirectUri)
            .execute() ?: throw IllegalArgumentException("Google authorization failed")

    /**
     * Forcing the consent prompt each time, together with offline access, makes Google issue a
     * refresh token on every sign-in.
     */
    fun authorizationUrl(): String = flow.newAuthorizationUrl().setRedirectUri(redirectUri).apply { set("prompt", "consent") }.build()
}
