/*
 * Turns a certificate into PEM text. The one-argument toPEMString Base64-encodes the certificate's
 * DER bytes and passes them on. The two-argument form wraps that body between BEGIN and END
 * CERTIFICATE lines.
 */
package cn.valnetia.easypki.util;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;

/**
 * PEM格式输出助手类
 */
public class StringFormatHelper {

    /**
     * PEM type of a certificate, the only type callers ask for.
     */
    private static final int CERTIFICATE = 1;

    private static final int LINE_LENGTH = 64;

    public static String toPEMString(X509Certificate x509Certificate) throws CertificateEncodingException {
        return toPEMString(Base64.toBase64String(x509Certificate.getEncoded()), CERTIFICATE);
    }

    /**
     * 将Base64数据格式化为PEM格式, 每行64个字符
     *
     * @param base64 Base64编码的数据
     * @param type   PEM类型, 1为证书
     * @return PEM格式字符串
     */
    public static String toPEMString(String base64, int type) {
        // Only type 1 is accepted, so any other type throws before any output is built.
        if (type != CERTIFICATE) {
            throw new IllegalArgumentException("unsupported pem type: " + type);
        }
        String body = base64.trim();
        StringBuilder pem = new StringBuilder("-----BEGIN CERTIFICATE-----\n");
        // Cuts the body into 64-character lines. For example, a 1,000-character body gives 15 full
        // lines and a last line of 40, because Math.min stops that last slice at the end of the
        // body. An empty body gives only the two armour lines.
        for (int i = 0; i < body.length(); i += LINE_LENGTH) {
            pem.append(body, i, Math.min(i + LINE_LENGTH, body.length())).append('\n');
        }
        return pem.append("-----END CERTIFICATE-----\n").toString();
    }
}
