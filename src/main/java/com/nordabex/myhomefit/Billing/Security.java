/*
 * Checks that purchase data was signed with the private key matching the app's public key. The
 * Base64 key text is decoded into an X.509 RSA public key, and the Base64 signature is checked
 * against the data bytes with SHA1withRSA. Missing input, a bad key spec, undecodable signature
 * text or a failed check all give false. A missing algorithm is rethrown as a RuntimeException.
 */
package com.nordabex.myhomefit.Billing;

import android.text.TextUtils;
import android.util.Base64;

import com.nordabex.myhomefit.Utility.MyLog;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

class Security {

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    /**
     * Base64 text of the X.509-encoded public key; verifyPurchase returns false at once if it is
     * empty.
     */
    private static final String BASE64_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public static boolean verifyPurchase(String signedData, String signature) {
        // Empty or null data, key or signature give false without any decoding.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(BASE64_KEY) || TextUtils.isEmpty(signature)) {
            MyLog.warn("Purchase verification failed: missing data.");
            return false;
        }

        PublicKey key;
        boolean result;
        try {
            key = generatePublicKey(BASE64_KEY);
            result = verify(key, signedData, signature);
        } catch (IOException e) {
            MyLog.error("Error generating PublicKey from encoded key: " + e.getMessage());
            return false;
        }

        return result;
    }


    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // RSA key factories are standard on the platform, so this is treated as an
            // unrecoverable error rather than a verification result.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            MyLog.warn(msg);
            // Turned into an IOException so that verifyPurchase can catch it and return false.
            throw new IOException(msg);
        }
    }


    /**
     * Returns false for undecodable signature text, a rejected signature, an unusable key or a
     * signature error; true only when verify succeeds.
     */
    private static Boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            MyLog.warn("Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // Uses the platform's default charset, so the bytes must match those that were signed.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                MyLog.warn("Signature verification failed...");
                return false;
            }
            return true;

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            MyLog.error("Invalid key specification.");
        } catch (SignatureException e) {
            MyLog.error("Signature exception.");
        }
        // Reached only after an InvalidKeyException or SignatureException has been logged.
        return false;
    }
}
