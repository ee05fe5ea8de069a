/*
 * Checks purchase data against its signature: the Base64 public key is decoded as an X.509 key
 * spec into an RSA key, and a SHA1withRSA signature over the UTF-8 bytes of the data is verified.
 */
package game.syronor.billing.gplay;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 購入データの署名検証
 */
public class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * signatureがbase64PublicKeyの秘密鍵でsignedDataに付けられたRSA署名であればtrue。
     * 鍵・データ・署名のいずれかが空、または鍵や署名が不正な場合はfalse。
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Empty or null inputs are rejected before any decoding.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
