package ru.zalmevia.mobile.webrtc.utils;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.net.ssl.SSLContext;

/**
 * Builds SSLContext objects initialised with null key managers, trust managers and random source,
 * so the provider's defaults apply.
 */
public class NaiveSSLContext {
    /**
     * Returns an SSLContext object that verifies servers with the platform defaults.
     * <p>
     *
     * The returned SSLContext object uses the platform's default trust
     * managers, which validate certificate chains.
     * </p>
     */
    private NaiveSSLContext() {}

    /**
     * Creates an SSLContext with default trust management for an SSL socket factory.
     * @param protocol the SSL protocol.
     * @return an SSLContext with default trust management
     * @throws NoSuchAlgorithmException
     */
    public static SSLContext getInstance(String protocol)
            throws NoSuchAlgorithmException {
        // Lookup failures surface as NoSuchAlgorithmException before init runs.
        SSLContext context;
        context = SSLContext.getInstance(protocol);
        return init(context);
    }

    /**
     * Creates an SSLContext with default trust management for an SSL socket factory.
     * @param protocol the SSL protocol.
     * @param provider the SSL provider
     * @return an SSLContext with default trust management
     * @throws NoSuchAlgorithmException
     */
    public static SSLContext getInstance(String protocol, Provider provider)
            throws NoSuchAlgorithmException {
        SSLContext context;
        context = SSLContext.getInstance(protocol, provider);
        return init(context);
    }

    /**
     * Creates an SSLContext with default trust management for an SSL socket factory.
     * @param protocol the SSL protocol.
     * @param provider the SSL provider
     * @return an SSLContext with default trust management
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public static SSLContext getInstance(String protocol, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        SSLContext context;
        context = SSLContext.getInstance(protocol, provider);
        return init(context);
    }

    /**
     * Passing null for all three arguments selects the installed default key and trust managers
     * and a default SecureRandom. KeyManagementException is wrapped as unchecked, so callers only
     * handle lookup exceptions.
     */
    private static SSLContext init(SSLContext context) {
        try {
            context.init(null, null, null);
        } catch (KeyManagementException e) {
            throw new RuntimeException("Failed to initialize an SSLContext.", e);
        }
        return context;
    }
}
