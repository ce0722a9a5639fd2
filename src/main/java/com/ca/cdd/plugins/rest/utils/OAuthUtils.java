/*
 * Obtains an OAuth2 access token for an endpoint and caches it in the mutable execution-context
 * map, along with its issue time, lifetime and refresh token. manageAccessToken reuses the cached
 * token while it is unexpired, refreshes it with the refresh token once it has expired, and
 * otherwise requests a new one with client credentials. Both token requests post to the configured
 * server URL through Apache Oltu and write the response back via setTokenIntoContext, so caching
 * works only when the same context map is passed on later calls. Any failure becomes an
 * OAuthTokenException carrying a formatted message.
 */
package com.ca.cdd.plugins.rest.utils;

import com.ca.cdd.plugins.rest.constants.Constants;
import com.ca.cdd.plugins.rest.exceptions.OAuthTokenException;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthAccessTokenResponse;
import org.apache.oltu.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for OAuth functions.
 */
public class OAuthUtils {

    private static final Logger log = LoggerFactory.getLogger(OAuthUtils.class);

    // This is entry point of getting or generating or refreshing OAuth token.
    public static String manageAccessToken(final Map<String, String> endpointProperties, final Map<String, String> executionContext) {
        String accessToken = executionContext.get(Constants.OAUTH2_ACCESS_TOKEN);
        String refreshToken = executionContext.get(Constants.OAUTH2_REFRESH_TOKEN);

        // Both tokens must be non-blank to reuse or refresh; a cached access token without a
        // refresh token leads to a fresh client-credentials request.
        if (StringUtils.isNoneBlank(accessToken, refreshToken)) {
            // Validity depends on the issued-at and expires-in entries, which setTokenIntoContext
            // always writes together with the token.
            if (isAccessTokenValid(executionContext)) {
                log.info("Access token present in context is valid.");
                return accessToken;
            }
            // The expired token entries are removed before refreshing, so a failed refresh does
            // not leave them in the context; the refresh token itself is kept.
            clearAccessTokenFromContext(executionContext);
            return refreshAccessToken(endpointProperties, executionContext);

        } else {
            return getAccessToken(endpointProperties, executionContext);
        }
    }

    /**
     * Uses the client-credentials grant, with the client id and secret sent in the form body
     * because of buildBodyMessage.
     */
    public static String getAccessToken(final Map<String, String> endpointProperties, final Map<String, String> executionContext) {
        log.info("Getting OAuth access token...");
        String tokenUrl = endpointProperties.get(Constants.OAUTH2_SERVER_URL);
        String clientId = endpointProperties.get(Constants.OAUTH2_CLIENT_ID);
        String clientSecret = endpointProperties.get(Constants.OAUTH2_CLIENT_SECRET);

        log.debug("Generating OAuth access token for ClientId: [{}] using Auth Server: [{}].", clientId, tokenUrl);
        try {
            OAuthClientRequest request = OAuthClientRequest.tokenLocation(tokenUrl)
                    .setGrantType(GrantType.CLIENT_CREDENTIALS)
                    .setClientId(clientId)
                    .setClientSecret(clientSecret)
                    .buildBodyMessage();
            // A new client is created on every call, so no connection state is shared between
            // token requests.
            OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());

            OAuthAccessTokenResponse response = oAuthClient.accessToken(request, Constants.POST, OAuthJSONAccessTokenResponse.class);
            log.debug("OAuth Token Response received.");
            setTokenIntoContext(response, executionContext);
            return response.getAccessToken();
        } catch (Exception e) {
            String errorMsg = String.format("An error occurred while trying to get OAuth access token for ClientId: [%s] using Auth Server: [%s]." +
                    "Error is: [%s]", clientId, tokenUrl, e.getMessage());
            log.error(errorMsg, e);
            throw new OAuthTokenException(errorMsg);
        }
    }

    private static void clearAccessTokenFromContext(final Map<String, String> executionContext) {
        log.debug("Removing expired OAuth access token details from context...");
        executionContext.remove(Constants.OAUTH2_ACCESS_TOKEN_ISSUED_AT);
        executionContext.remove(Constants.OAUTH2_ACCESS_TOKEN);
        executionContext.remove(Constants.OAUTH2_ACCESS_TOKEN_EXPIRES_IN);
    }

    private static boolean isAccessTokenValid(final Map<String, String> executionContext) {

        // Expiry is the issue time in milliseconds plus expires-in seconds times 1000, e.g. issued
        // at 1,000,000 with 3600 gives 4,600,000.
        long accessTokenExpiryTime = Long.parseLong(executionContext.get(Constants.OAUTH2_ACCESS_TOKEN_ISSUED_AT)) +
                (Long.parseLong(executionContext.get(Constants.OAUTH2_ACCESS_TOKEN_EXPIRES_IN)) * 1000);

        // Reaching the expiry instant already counts as expired, so a stored lifetime of 0 never
        // validates.
        if (System.currentTimeMillis() >= accessTokenExpiryTime) {
            log.debug("OAuth Access token is expired...");
            return false;
        }

        return true;
    }

    private static void setTokenIntoContext(final OAuthAccessTokenResponse response, final Map<String, String> executionContext) {
        // The issue time is the local clock reading taken after the response arrives, not a time
        // reported by the server.
        String tokenIssueTime = String.valueOf(System.currentTimeMillis());
        executionContext.put(Constants.OAUTH2_ACCESS_TOKEN_ISSUED_AT, tokenIssueTime);


        executionContext.put(Constants.OAUTH2_ACCESS_TOKEN, response.getAccessToken());
        // Without expires_in the lifetime is unknown, so the token counts as expired on the next call.
        executionContext.put(Constants.OAUTH2_ACCESS_TOKEN_EXPIRES_IN, Objects.toString(response.getExpiresIn(), "0"));
        // The stored refresh token is replaced with the one from this response, so the next
        // refresh uses the newest value.
        executionContext.put(Constants.OAUTH2_REFRESH_TOKEN, response.getRefreshToken());
    }

    /**
     * Uses the refresh-token grant with the client credentials and the refresh token stored in the
     * context, then caches the new token set exactly as getAccessToken does.
     */
    public static String refreshAccessToken(final Map<String, String> endpointProperties, final Map<String, String> executionContext) {
        log.info("Refreshing OAuth Access token...");
        String tokenUrl = endpointProperties.get(Constants.OAUTH2_SERVER_URL);
        String clientId = endpointProperties.get(Constants.OAUTH2_CLIENT_ID);
        String clientSecret = endpointProperties.get(Constants.OAUTH2_CLIENT_SECRET);
        String refreshToken = executionContext.get(Constants.OAUTH2_REFRESH_TOKEN);

        log.debug("Refreshing OAuth token for ClientId: [{}] using Auth Server: [{}].",
                clientId, tokenUrl);

        try {
            OAuthClientRequest request = OAuthClientRequest.tokenLocation(tokenUrl)
                    .setGrantType(GrantType.REFRESH_TOKEN)
                    .setClientId(clientId)
                    .setClientSecret(clientSecret)
                    .setRefreshToken(refreshToken)
                    .buildBodyMessage();
            OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());

            OAuthAccessTokenResponse response = oAuthClient.accessToken(request, Constants.POST, OAuthJSONAccessTokenResponse.class);
            log.debug("OAuth Token Response received.");
            setTokenIntoContext(response, executionContext);
            return response.getAccessToken();
        } catch (Exception e) {
            String errorMsg = String.format("An error occurred while trying to refersh OAuth access token for ClientId: [%s] " +
                    "using Auth Server: [%s]." +
                    "Error is: [%s]", clientId, tokenUrl, e.getMessage());
            log.error(errorMsg, e);
            throw new OAuthTokenException(errorMsg);
        }
    }
}
