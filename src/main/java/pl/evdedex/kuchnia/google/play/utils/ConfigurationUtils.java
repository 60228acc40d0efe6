/*
 * Decides whether the app is signed with a development key and caches the answer in a static
 * Boolean, so the package lookup runs only while no answer is stored. The build counts as
 * development when the package has no signatures, when a signature's hashCode equals a fixed
 * constant, or when a certificate's subject equals the debug DN. Otherwise, or when the package
 * lookup fails, the answer is false.
 */
package pl.evdedex.kuchnia.google.play.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils {
    /**
     * The subject name that the Android SDK puts on the certificate of its generated debug
     * keystore.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    /**
     * null means not yet computed; afterwards it holds the result that every later call returns.
     */
    private static Boolean _isDevelopmentBuild = null;

    public static boolean isDevelopmentBuild(Context context) {
        if (_isDevelopmentBuild == null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

                Signature packageSignatures[] = packageInfo.signatures;

                // A missing or empty signature array is treated as a development build.
                if (packageSignatures == null || packageSignatures.length == 0) {
                    _isDevelopmentBuild = true;
                    return _isDevelopmentBuild;
                }

                for (Signature signature : packageSignatures) {
                    if (signature.hashCode() == 348984625) {
                        _isDevelopmentBuild = true;
                        return _isDevelopmentBuild;
                    }

                    // A signature that cannot be parsed as an X.509 certificate is skipped, and
                    // the loop moves on to the next one.
                    try {
                        CertificateFactory factory = CertificateFactory.getInstance("X.509");

                        InputStream inputStream = new ByteArrayInputStream(signature.toByteArray());
                        X509Certificate certificate = (X509Certificate) factory.generateCertificate(inputStream);

                        X500Principal dn = certificate.getSubjectX500Principal();
                        if (dn.equals(DEBUG_DN)) {
                            _isDevelopmentBuild = true;
                            return _isDevelopmentBuild;
                        }
                    } catch (CertificateException ignored) {
                    }
                }

                _isDevelopmentBuild = false;
                return _isDevelopmentBuild;
            } catch (PackageManager.NameNotFoundException e) {
                _isDevelopmentBuild = false;
                return _isDevelopmentBuild;
            }
        } else {
            return _isDevelopmentBuild;
        }
    }
}
