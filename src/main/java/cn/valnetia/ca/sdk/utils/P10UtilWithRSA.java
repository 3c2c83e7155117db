/*
 * Builds PKCS#10 certificate requests over a freshly generated RSA key pair, and reads subject
 * fields back out of Base64-encoded requests. The BaseCertificate overload of p10Structure turns
 * the certificate fields into a DN string with genDn and passes it to the String overload. That
 * overload generates the keys, builds the request, Base64-encodes its DER form and bundles
 * everything in an RsaP10Info. getBaseCertificateFromP10 goes the other way, filling a
 * BaseCertificate from the subject RDNs and the request's signature algorithm.
 */
package cn.valnetia.ca.sdk.utils;

import cn.valnetia.ca.sdk.dto.cert.BaseCertificate;
import cn.valnetia.easypki.pkcs10.PKCS10CertificateRequestBuilder;
import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

/**
 * 用于生成符合规范的RSA-PKCS10的工具类
 */
public class P10UtilWithRSA {

    /**
     * 构建P10签名请求
     * @param subject P10签名请求的subject
     * @throws Exception 创建异常
     * @return rsaP10Info
     */
    public static RsaP10Info p10Structure(String subject) throws Exception {
        // Registers Bouncy Castle on each call; Security.addProvider leaves the provider list
        // unchanged when a provider of that name is already installed, so repeated calls add no
        // duplicates.
        Security.addProvider(new BouncyCastleProvider());
        X500Name x500Name = new X500Name(subject);
        // The generator is never initialized, so the modulus size is the default of whichever
        // provider serves "RSA", and a new key pair is made for every request.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        PublicKey rsaPublicKey = keyPair.getPublic();
        PrivateKey rsaPrivateKey = keyPair.getPrivate();
        // Both halves of the key pair go to the request builder; the private key is also handed
        // back in the result, since this class keeps no key state.
        PKCS10CertificationRequest pkcs10 = PKCS10CertificateRequestBuilder.buildPKCS10CertificationRequest(x500Name, keyPair.getPublic(), keyPair.getPrivate());
        // p10 is standard Base64 of the request's DER encoding, the same form
        // getBaseCertificateFromP10 decodes.
        String p10 = Base64.toBase64String(pkcs10.getEncoded());
        return new RsaP10Info(p10, pkcs10, rsaPublicKey, rsaPrivateKey);
    }

    /**
     * 从p10中获取BaseCertificate对象
     * @param p10 P10
     * @return baseCertificate
     */
    public static BaseCertificate getBaseCertificateFromP10(String p10) {
        PKCS10CertificationRequest pkcs10 = null;
        try {
            pkcs10 = new PKCS10CertificationRequest(org.apache.commons.codec.binary.Base64.decodeBase64(p10));
        } catch (Exception ignored) {
        }
        X500Name x500Subject = pkcs10.getSubject();
        BaseCertificate baseCertificate = new BaseCertificate();
        // Only the first attribute of each RDN is read, types other than CN, O, OU, C, L and ST
        // are ignored, and a repeated type keeps the last value: with CN=a encoded before CN=b,
        // the common name ends up as b.
        for (RDN r : x500Subject.getRDNs()) {
            if (r.getFirst().getType().equals(BCStyle.CN)) {
                baseCertificate.setCommonName(r.getFirst().getValue().toString());
            } else if (r.getFirst().getType().equals(BCStyle.O)) {
                baseCertificate.setOrganization(r.getFirst().getValue().toString());
            } else if (r.getFirst().getType().equals(BCStyle.OU)) {
                baseCertificate.setOrganizationUnit(r.getFirst().getValue().toString());
            } else if (r.getFirst().getType().equals(BCStyle.C)) {
                baseCertificate.setCountry(r.getFirst().getValue().toString());
            } else if (r.getFirst().getType().equals(BCStyle.L)) {
                baseCertificate.setCity(r.getFirst().getValue().toString());
            } else if (r.getFirst().getType().equals(BCStyle.ST)) {
                baseCertificate.setProvince(r.getFirst().getValue().toString());
            }
        }
        // Algorithm and length come from the signature OID alone: any OID other than SM3withSM2,
        // such as sha256WithRSA, is reported as RSA with length 2048 whatever the key size.
        AlgorithmIdentifier algorithm = pkcs10.getSignatureAlgorithm();
        // SM3withSM2 签名算法 OID
        if (EPAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM_OID.equals(algorithm.getAlgorithm().getId())) {
            baseCertificate.setAlgo("SM2");
            baseCertificate.setLength("256");
        } else {
            baseCertificate.setAlgo("RSA");
            baseCertificate.setLength("2048");
        }

        return baseCertificate;
    }

    /**
     * 构建P10签名请求
     *
     * @param baseCertificate 证书信息
     * @throws Exception 制作失败异常
     * @return info
     */
    public static RsaP10Info p10Structure(BaseCertificate baseCertificate) throws Exception {
        String subject = genDn(baseCertificate);
        return p10Structure(subject);
    }


    /**
     * 生成拼接后的DN，注意各项顺序
     *
     * @param baseCertificate certInfo
     * @return dn
     */
    private static String genDn(BaseCertificate baseCertificate) {
        String commonName = baseCertificate.getCommonName();
        String organization = baseCertificate.getOrganization();
        String organizationUnit = baseCertificate.getOrganizationUnit();
        String province = baseCertificate.getProvince();
        String city = baseCertificate.getCity();
        String country = baseCertificate.getCountry();
        // This check runs only when the JVM enables assertions; otherwise an unset field is
        // appended by StringBuilder as the text null.
        assert !StringUtils.isEmpty(commonName) && !StringUtils.isEmpty(organization)
                && !StringUtils.isEmpty(organizationUnit) && !StringUtils.isEmpty(province)
                && !StringUtils.isEmpty(city) && !StringUtils.isEmpty(country);
        StringBuilder subjectNew = new StringBuilder();
        // Fields are written in the fixed order CN, OU, O, ST, L, C, separated by commas, for
        // example CN=a,OU=b,O=c,ST=d,L=e,C=f.
        subjectNew.append("CN=").append(commonName).append(",");
        subjectNew.append("OU=").append(organizationUnit).append(",");
        subjectNew.append("O=").append(organization).append(",");
        subjectNew.append("ST=").append(province).append(",");
        subjectNew.append("L=").append(city).append(",");
        subjectNew.append("C=").append(country);
        return subjectNew.toString();
    }

    /**
     * RSA P10 实体
     */
    public static class RsaP10Info {
        /**
         * Base64 text of the DER encoding of pkCs10, so both fields describe the same request.
         */
        String p10;
        PKCS10CertificationRequest pkCs10;
        PublicKey rsaPublicKey;
        PrivateKey rsaPrivateKey;

        public String getP10() {
            return p10;
        }

        public PKCS10CertificationRequest getPkCs10() {
            return pkCs10;
        }

        public PublicKey getRsaPublicKey() {
            return rsaPublicKey;
        }

        public PrivateKey getRsaPrivateKey() {
            return rsaPrivateKey;
        }

        public RsaP10Info(String p10, PKCS10CertificationRequest pkCs10, PublicKey rsaPublicKey, PrivateKey rsaPrivateKey) {
            this.p10 = p10;
            this.pkCs10 = pkCs10;
            this.rsaPublicKey = rsaPublicKey;
            this.rsaPrivateKey = rsaPrivateKey;
        }

        @Override
        public String toString() {
            return "P10Info{" +
                    "p10='" + p10 + '\'' +
                    ", pkCs10=" + pkCs10 +
                    ", rsaPublicKey=" + rsaPublicKey +
                    ", rsaPrivateKey=" + rsaPrivateKey +
                    '}';
        }
    }
}
