package hc.iptvproxy;

import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

// Local checks of a purchase that Google Play delivers, used by jBilling.verifyPurchase.
public class SecurityUtils {

    // The app's base64 Play licence public key. It is the maker's and is not in this repository:
    // while it is empty, every signature is refused.
    private static final String BASE64_PUBLIC_KEY = "";

    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public static boolean validatePurchaseData(Purchase purchase) {
        return purchase != null
                && !TextUtils.isEmpty(purchase.b())
                && !TextUtils.isEmpty(purchase.h())
                && !TextUtils.isEmpty(purchase.g())
                && !TextUtils.isEmpty(purchase.c())
                && purchase.d() != null && !purchase.d().isEmpty()
                && purchase.f() > 0;
    }

    public static boolean verifyPurchaseSignature(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)
                || TextUtils.isEmpty(BASE64_PUBLIC_KEY)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
