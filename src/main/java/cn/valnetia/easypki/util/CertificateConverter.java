/*
 * Converts X.509 certificates between PEM text, Base64 and DER bytes. fromPEM cuts the Base64 body
 * out of the PEM text and passes it to fromBase64, which decodes it and calls fromBinary.
 * fromBinary reads the key algorithm first: EC keys whose named curve is the SM2 OID become an
 * SM2X509Certificate, other EC keys are rejected, and every other key type is parsed by the JDK
 * CertificateFactory.
 */
package cn.valnetia.easypki.util;

import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;
import cn.valnetia.easypki.x509.SM2X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.encoders.Base64;

/**
 * 证书转换助手类
 */
public class CertificateConverter {
    private static final Logger LOGGER = Logger.getLogger(CertificateConverter.class.getName());

    /**
     * 将证书字符串格式化为PEM格式输出
     *
     * @param base64Certificate 证书字符串
     * @return PEM格式证书
     * @throws IOException
     */
    public static String toPEMFormat(String base64Certificate) throws IOException {
        return StringFormatHelper.toPEMString(base64Certificate, 1);
    }

    public static String toPEMFormat(X509Certificate x509Certificate) throws CertificateEncodingException {
        return StringFormatHelper.toPEMString(x509Certificate);
    }

    public static String toBase64String(X509Certificate x509Certificate) throws CertificateEncodingException {
        return Base64.toBase64String(x509Certificate.getEncoded());
    }

    public static X509Certificate fromBase64(String data) throws CertificateException {
        return fromBinary(Base64.decode(data.trim()));
    }

    public static X509Certificate fromBase64(byte[] data) throws CertificateException {
        return fromBinary(Base64.decode(data));
    }

    public static X509Certificate fromBinary(byte[] data) throws CertificateException {
        try {
            // A first parse with Bouncy Castle only inspects the key algorithm. Malformed DER
            // throws IOException, which is rethrown below as a CertificateException with a fixed
            // message.
            X509CertificateHolder holder = new X509CertificateHolder(data);
            AlgorithmIdentifier publicKeyAlgorithmIdentifier = holder.getSubjectPublicKeyInfo().getAlgorithm();
            String publicKeyAlgorithm = publicKeyAlgorithmIdentifier.getAlgorithm().getId();
            // 椭圆曲线
            if (EPAlgorithmIdentifier.EC_PUBLIC_KEY_OID.equals(publicKeyAlgorithm)) {
                ASN1Encodable parameters = publicKeyAlgorithmIdentifier.getParameters();
                // Curves given inline or left absent are refused, because a null parameter also
                // fails instanceof.
                if (!(parameters instanceof ASN1ObjectIdentifier)) {
                    throw new CertificateException("该证书公钥参数为EC，但未包含算法参数！");
                }
                ASN1ObjectIdentifier curveOid = ASN1ObjectIdentifier.getInstance(parameters);
                if (!curveOid.getId().equals(EPAlgorithmIdentifier.SM2_ALGORITHM_OID)) {
                    throw new CertificateException("该证书公钥参数为EC，但参数非SM2椭圆曲线公钥密码算法1.2.156.10197.1.301");
                }
                // SM2 certificates are built from the parsed structure and never reach
                // CertificateFactory.
                return new SM2X509Certificate(holder.toASN1Structure());
            }
        } catch (IOException e) {
            throw new CertificateException("failed to parse certificate");
        }

        // On the non-EC path, the same bytes are parsed a second time by the default X.509
        // factory.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate x509Certificate = (X509Certificate) factory.generateCertificate(inputStream);
        try {
            // Closing a ByteArrayInputStream has no effect, so a failure here is only logged.
            inputStream.close();
        } catch (IOException e) {
            LOGGER.warning(ExceptionUtils.getStackTrace(e));
        }
        return x509Certificate;
    }


    public static X509Certificate fromPEM(String data) throws CertificateException {
        final String sep = "-----";
        final String header = "-----BEGIN CERTIFICATE-----";
        // Only CR and LF are removed, which joins header, body and footer into one line; spaces
        // inside the text stay.
        final String clearData = data.trim().replace("\n", "").replace("\r", "");
        if (!clearData.contains(header)) {
            // Malformed PEM raises IllegalArgumentException, not CertificateException.
            throw new IllegalArgumentException("invalid pem certificate");
        }
        // For example, '-----BEGIN CERTIFICATE-----MIIB...-----END CERTIFICATE-----' splits into
        // '', 'BEGIN CERTIFICATE', 'MIIB...' and 'END CERTIFICATE'. Split drops the trailing empty
        // piece, leaving four, and index 2 is the body. Text with two certificates yields more
        // pieces and is rejected.
        String[] values = clearData.split(sep);
        if (4 != values.length) {
            throw new IllegalArgumentException("invalid pem certificate");
        }
        return fromBase64(values[2]);
    }

}
