/*
 * Judges X.509 chains with two trust managers. The first is built with no keystore; the second,
 * built only when a keystore is supplied, runs only after the first rejects the chain. The
 * constructor builds both and records the union of their accepted issuers. Client and server
 * checks share checkTrusted, and the trustAny flag makes every check pass without consulting
 * either manager.
 */
package com.pelrovo.agent.android.ruem.agent.comm;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public class CompositeTrustManager implements X509TrustManager {

    private X509TrustManager localTrustManager = null;
    private X509TrustManager globalTrustManager = null;
    /**
     * Fixed at construction: global issuers first, then local ones; duplicates are kept because a
     * plain list is used.
     */
    private X509Certificate[] acceptedIssuers;
    /**
     * When true, checkTrusted returns at once and neither trust manager is consulted.
     */
    private boolean trustAny = false;

    /**
     * A null localTrust leaves localTrustManager null, so only the global manager decides.
     */
    public CompositeTrustManager(KeyStore localTrust, boolean trustAnyCertificate) throws NoSuchAlgorithmException, KeyStoreException {
        trustAny = trustAnyCertificate;

        List<X509Certificate> issuers = new ArrayList<X509Certificate>();

        // Trust manager without a keystore of its own
        globalTrustManager = new KeyStoreTrustManager(null);
        if (globalTrustManager == null) {
            throw new NoSuchAlgorithmException("No global trust manager found");
        }

        for (X509Certificate cert : globalTrustManager.getAcceptedIssuers()) {
            issuers.add(cert);
        }


        // Add the issuers of the supplied keystore, if any
        if (localTrust != null) {

            localTrustManager = new KeyStoreTrustManager(localTrust);

            if (localTrustManager == null) {
                throw new NoSuchAlgorithmException("No local trust manager found");
            }

            for (X509Certificate cert : localTrustManager.getAcceptedIssuers()) {
                issuers.add(cert);
            }
        }
        // The list is copied into an array sized to its exact count.
        acceptedIssuers = issuers.toArray(new X509Certificate[issuers.size()]);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        checkTrusted(cert, authType, false);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        checkTrusted(cert, authType, true);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns the stored array itself rather than a copy.
        return acceptedIssuers;
    }

    // Checks against the global trust manager first, then the local one
    private void checkTrusted(X509Certificate[] cert, String authType, boolean server) throws CertificateException {
        if (trustAny) {
            return;
        }

        if (server) {
            try {
                // The local manager is consulted only after the global one throws.
                globalTrustManager.checkServerTrusted(cert, authType);
            } catch (CertificateException e) {
                if (localTrustManager == null) {
                    // With no local manager, the global manager's rejection reaches the caller
                    // unchanged.
                    throw e;
                }
                // If the local manager also rejects, its exception replaces the global one.
                localTrustManager.checkServerTrusted(cert, authType);
            }
        } else {
            try {
                globalTrustManager.checkClientTrusted(cert, authType);
            } catch (CertificateException e) {
                if (localTrustManager == null) {
                    throw e;
                }
                localTrustManager.checkClientTrusted(cert, authType);
            }
        }
    }
}
