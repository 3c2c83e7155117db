/*
 * Holds the algorithm names, dotted object identifiers and prebuilt BouncyCastle
 * AlgorithmIdentifier values that the provider needs, plus three static lookups over two maps
 * filled once when the class loads. One map turns a dotted OID into a short lowercase name, or an
 * uppercased signature name into its canonical mixed-case spelling. The other map turns an
 * uppercase algorithm name into a ready AlgorithmIdentifier. Nothing in this class changes either
 * map after the static block runs.
 */
package cn.valnetia.easypki.provider.identifier;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Every member is static, so callers use it without creating an instance.
 */
public class EPAlgorithmIdentifier {

    /**
     * JCA-style signature names; the static block stores each one uppercased as a key, so
     * hasAlgorithm can match it in any case, and maps that key back to this exact spelling.
     */
    public static final String SHA1_WITH_DSA = "SHA1withDSA";
    public static final String SHA1_WITH_RSA = "SHA1withRSA";
    /**
     * Alias: its uppercased key also resolves to SHA1_WITH_RSA, so "sha1WithRSAEncryption" and
     * "SHA1withRSA" both lead to "SHA1withRSA".
     */
    public static final String SHA1_WITH_RSA_ENCRYPTION = "SHA1WITHRSAENCRYPTION";
    public static final String SHA256_WITH_RSA = "SHA256withRSA";
    public static final String SHA384_WITH_RSA = "SHA384withRSA";
    public static final String SHA512_WITH_RSA = "SHA512withRSA";
    public static final String MD5_WITH_RSA = "MD5withRSA";
    public static final String ECDSA_SM2_WITH_SM3 = "ECDSASM2withSM3";

    /**
     * Each digest OID is paired with an uppercase short name. The name is a key for
     * getAlgorithmIdentifier and the OID is a key in algorithmMap.
     */
    public static final String SHA256_ALGORITHM_OID = "2.16.840.1.101.3.4.2.1";
    public static final String SHA256 = "SHA256";

    public static final String SHA384_ALGORITHM_OID = "2.16.840.1.101.3.4.2.2";
    public static final String SHA384 = "SHA384";

    public static final String SHA512_ALGORITHM_OID = "2.16.840.1.101.3.4.2.3";
    public static final String SHA512 = "SHA512";

    public static final String SHA1_ALGORITHM_OID = "1.3.14.3.2.26";
    public static final String SHA1 = "SHA1";

    public static final String MD5_ALGORITHM_OID = "1.2.840.113549.2.5";
    public static final String MD5 = "MD5";


    /**
     * Of these, only the RSA key OID and the MD5, SHA-1 and SHA-256 RSA signature OIDs are put in
     * algorithmMap. getAlgorithmName on the SHA-384 or SHA-512 RSA signature OIDs, or on either
     * DSA OID, returns null.
     */
    public static final String RSA_ALGORITHM_OID = "1.2.840.113549.1.1.1";
    public static final String DSA_ALGORITHM_OID = "1.2.840.10040.4.1";
    public static final String SHA1_WITH_RSA_ENCRYPTION_ALGORITHM_OID = "1.2.840.113549.1.1.5";
    public static final String SHA256_WITH_RSA_ENCRYPTION_ALGORITHM_OID = "1.2.840.113549.1.1.11";
    public static final String SHA384_WITH_RSA_ENCRYPTION_ALGORITHM_OID = "1.2.840.113549.1.1.12";
    public static final String SHA512_WITH_RSA_ENCRYPTION_ALGORITHM_OID = "1.2.840.113549.1.1.13";
    public static final String MD5_WITH_RSA_ENCRYPTION_ALGORITHM_OID = "1.2.840.113549.1.1.4";
    public static final String SHA1_WITH_DSA_ENCRYPTION_ALGORITHM_OID = "1.2.840.10040.4.3";

    /**
     * No HMAC OID is put in either map, so the lookups below return null for them.
     */
    public static final String HMAC_SHA1_ALGORITHM_OID = "1.2.840.113549.2.7";
    public static final String HMAC_SHA256_ALGORITHM_OID = "1.2.840.113549.2.9";
    public static final String HMAC_SHA384_ALGORITHM_OID = "1.2.840.113549.2.10";
    public static final String HMAC_SHA512_ALGORITHM_OID = "1.2.840.113549.2.11";
    public static final String HMAC_MD5_ALGORITHM_OID = "1.3.6.1.5.5.8.1.1";
    public static final String HMAC_SM3_ALGORITHM_OID = "1.2.156.10197.1.401.2";

    /**
     * The SM4 mode OIDs extend the SM4 base OID by one arc, from .1 to .11. From this group, only
     * the SM2 base OID is a key in algorithmMap.
     */
    public static final String SM1_ALGORITHM_OID = "1.2.156.10197.1.102";
    public static final String SM2_ALGORITHM_OID = "1.2.156.10197.1.301";
    public static final String SM2_1_DIGITAL_SIGNATURE_ALGORITHM_OID = "1.2.156.10197.1.301.1";
    public static final String SM2_2_KEY_EXCHANGE_PROTOCOL_ALGORITHM_OID = "1.2.156.10197.1.301.2";
    public static final String SM2_3_PUBLIC_KEY_ENCRYPT_ALGORITHM_OID = "1.2.156.10197.1.301.3";
    public static final String SM4_ALGORITHM_OID = "1.2.156.10197.1.104";
    public static final String SM4_ALGORITHM_OID_WRAP = "1.2.156.10197.1.104.11";
    public static final String SM4_ALGORITHM_OID_XTS = "1.2.156.10197.1.104.10";
    public static final String SM4_ALGORITHM_OID_CCM = "1.2.156.10197.1.104.9";
    public static final String SM4_ALGORITHM_OID_GCM = "1.2.156.10197.1.104.8";
    public static final String SM4_ALGORITHM_OID_CTR = "1.2.156.10197.1.104.7";
    public static final String SM4_ALGORITHM_OID_CFB8 = "1.2.156.10197.1.104.6";
    public static final String SM4_ALGORITHM_OID_CFB1 = "1.2.156.10197.1.104.5";
    public static final String SM4_ALGORITHM_OID_CFB = "1.2.156.10197.1.104.4";
    public static final String SM4_ALGORITHM_OID_OFB = "1.2.156.10197.1.104.3";
    public static final String SM4_ALGORITHM_OID_CBC = "1.2.156.10197.1.104.2";
    public static final String SM4_ALGORITHM_OID_ECB = "1.2.156.10197.1.104.1";

    // SM2_1_DIGITAL_SIGNATURE_ALGORITHM_OID 和 PKCS7
    public static final String SM2_ALGORITHM_IN_PKCS7_OID = SM2_1_DIGITAL_SIGNATURE_ALGORITHM_OID;

    public static final String SM3_ALGORITHM_OID = "1.2.156.10197.1.401";

    public static final String SM1 = "SM1";

    public static final String SM2 = "SM2";

    public static final String SM4 = "SM4";

    public static final String SM3 = "SM3";

    /**
     * Standard X.509 OID for an elliptic-curve public key; SM2_PUBLIC_KEY_ALGORITHM pairs it with
     * the SM2 OID.
     */
    public static final String EC_PUBLIC_KEY_OID = "1.2.840.10045.2.1";


    // GM/T 0009—2012
    // alg.证书和密钥扩展项及其标识.1.为每个算法定义一个唯一标识符
    // 1.3.sm2 signature algorithm(501) 中的 SM2 SIGNATURE ALGORITHM的标识符
    public static final String SM2_SIGNATURE_ALGORITHM_OID = "1.2.156.10197.1.501";

    // GM/T 0009—2012
    // alg.证书和密钥扩展项及其标识.1.为每个算法定义一个唯一标识符
    // 1.3.sm2 signature algorithm(501) 中的 SM3 with SM2 ENCRYPTION的标识符
    public static final String SM3_WITH_SM2_ENCRYPTION_ALGORITHM_OID = "1.2.156.10197.1.501";

    /**
     * PKCS#7 content-type OIDs; none is used by the lookups in this class.
     */
    public static final String PKCS7_DATA_OID = "1.2.840.113549.1.7.1";
    public static final String PKCS7_SM2_DATA_OID = "1.2.156.10197.6.1.4.2.1";
    public static final String PKCS7_SIGNED_DATA_OID = "1.2.840.113549.1.7.2";
    public static final String PKCS7_SM2_SIGNED_DATA_OID = "1.2.156.10197.6.1.4.2.2";
    public static final String PKCS7_SM2_ENVELOPED_DATA_OID = "1.2.156.10197.6.1.4.2.3";
    public static final String PKCS7_SM2_SIGNED_ENVELOPED_DATA_OID = "1.2.156.10197.6.1.4.2.4";

    /**
     * DERNull.INSTANCE makes the parameters field encode as an explicit ASN.1 NULL. The
     * one-argument constructor used for SM1 and SM4 leaves the parameters absent instead. The two
     * forms give different DER bytes, so switching constructors changes any encoding or signature
     * built from these values.
     */
    public static final AlgorithmIdentifier SHA1_HASH_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SHA1_ALGORITHM_OID), DERNull.INSTANCE);
    public static final AlgorithmIdentifier SHA1_WITH_RSA_ENCRYPTION_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SHA1_WITH_RSA_ENCRYPTION_ALGORITHM_OID), DERNull.INSTANCE);

    public static final AlgorithmIdentifier SHA256_HASH_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SHA256_ALGORITHM_OID), DERNull.INSTANCE);
    public static final AlgorithmIdentifier SHA256_WITH_RSA_ENCRYPTION_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SHA256_WITH_RSA_ENCRYPTION_ALGORITHM_OID), DERNull.INSTANCE);

    public static final AlgorithmIdentifier SHA384_HASH_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SHA384_ALGORITHM_OID), DERNull.INSTANCE);
    public static final AlgorithmIdentifier SHA384_WITH_RSA_ENCRYPTION_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SHA384_WITH_RSA_ENCRYPTION_ALGORITHM_OID), DERNull.INSTANCE);

    public static final AlgorithmIdentifier SHA512_HASH_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SHA512_ALGORITHM_OID), DERNull.INSTANCE);
    public static final AlgorithmIdentifier SHA512_WITH_RSA_ENCRYPTION_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SHA512_WITH_RSA_ENCRYPTION_ALGORITHM_OID), DERNull.INSTANCE);
    public static final AlgorithmIdentifier MD5_HASH_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(MD5_ALGORITHM_OID), DERNull.INSTANCE);
    public static final AlgorithmIdentifier MD5_WITH_RSA_ENCRYPTION_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(MD5_WITH_RSA_ENCRYPTION_ALGORITHM_OID), DERNull.INSTANCE);

    /**
     * Built from the same string as SM2_SIGNATURE_ALGORITHM_OID, since both constants hold one
     * value.
     */
    public static final AlgorithmIdentifier SM3_WITH_SM2_ENCRYPTION_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM3_WITH_SM2_ENCRYPTION_ALGORITHM_OID), DERNull.INSTANCE);

    public static final AlgorithmIdentifier RSA_PUBLIC_KEY_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(RSA_ALGORITHM_OID), DERNull.INSTANCE);
    /**
     * The parameter is the SM2 OID rather than NULL, which is the X.509 form for an EC key on a
     * named curve.
     */
    public static final AlgorithmIdentifier SM2_PUBLIC_KEY_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(EC_PUBLIC_KEY_OID), new ASN1ObjectIdentifier(SM2_ALGORITHM_OID));

    public static final AlgorithmIdentifier SM1_SYM_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM1_ALGORITHM_OID));
    public static final AlgorithmIdentifier SM3_HASH_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM3_ALGORITHM_OID), DERNull.INSTANCE);
    public static final AlgorithmIdentifier SM4_ALGORITHM = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM4_ALGORITHM_OID));

    /**
     * Holds two kinds of keys: dotted OIDs, which toUpperCase leaves unchanged, and uppercased
     * signature names. Values are lowercase short names for OIDs and canonical spellings for
     * names.
     */
    private static final Map<String, String> algorithmMap = new HashMap<>();

    /**
     * Keys are uppercase so that the uppercased input of getAlgorithmIdentifier can match them.
     */
    private static final Map<String, AlgorithmIdentifier> algorithmIdentifierMap = new HashMap<>();

    static {
        algorithmMap.put(SHA1_ALGORITHM_OID, "sha1");
        algorithmMap.put(MD5_ALGORITHM_OID, "md5");

        algorithmMap.put(SHA256_ALGORITHM_OID, "sha256");
        algorithmMap.put(SHA384_ALGORITHM_OID, "sha384");
        algorithmMap.put(SHA512_ALGORITHM_OID, "sha512");
        algorithmMap.put(RSA_ALGORITHM_OID, "rsa");
        algorithmMap.put(SM2_ALGORITHM_OID, "sm2");
        algorithmMap.put(SM3_ALGORITHM_OID, "sm3");
        algorithmMap.put(MD5_WITH_RSA_ENCRYPTION_ALGORITHM_OID, "md5WithRSA");
        algorithmMap.put(SHA1_WITH_RSA_ENCRYPTION_ALGORITHM_OID, "sha1WithRSA");
        algorithmMap.put(SHA256_WITH_RSA_ENCRYPTION_ALGORITHM_OID, "sha256WithRSA");

        // Keys must be uppercased here because hasAlgorithm uppercases its input. For example,
        // "sha256withrsa" becomes "SHA256WITHRSA", which matches the key made from
        // SHA256_WITH_RSA.
        algorithmMap.put(SHA1_WITH_DSA.toUpperCase(), SHA1_WITH_DSA);
        algorithmMap.put(SHA1_WITH_RSA_ENCRYPTION.toUpperCase(), SHA1_WITH_RSA);
        algorithmMap.put(SHA1_WITH_RSA.toUpperCase(), SHA1_WITH_RSA);
        algorithmMap.put(SHA256_WITH_RSA.toUpperCase(), SHA256_WITH_RSA);
        algorithmMap.put(SHA384_WITH_RSA.toUpperCase(), SHA384_WITH_RSA);
        algorithmMap.put(SHA512_WITH_RSA.toUpperCase(), SHA512_WITH_RSA);
        algorithmMap.put(MD5_WITH_RSA.toUpperCase(), MD5_WITH_RSA);
        algorithmMap.put(ECDSA_SM2_WITH_SM3.toUpperCase(), ECDSA_SM2_WITH_SM3);
        // This OID maps to itself, so getAlgorithmName returns the OID string unchanged rather
        // than a short name. SM2_SIGNATURE_ALGORITHM_OID is the same string, so it resolves the
        // same way.
        algorithmMap.put(SM3_WITH_SM2_ENCRYPTION_ALGORITHM_OID, SM3_WITH_SM2_ENCRYPTION_ALGORITHM_OID);

        // The AlgorithmIdentifier fields are already set here because static initializers run in
        // text order. Declaring those fields below this block would put nulls into
        // algorithmIdentifierMap.
        algorithmIdentifierMap.put(SHA1, SHA1_HASH_ALGORITHM);
        algorithmIdentifierMap.put(SHA256, SHA256_HASH_ALGORITHM);
        algorithmIdentifierMap.put(SHA384, SHA384_HASH_ALGORITHM);
        algorithmIdentifierMap.put(SHA512, SHA512_HASH_ALGORITHM);
        algorithmIdentifierMap.put(MD5, MD5_HASH_ALGORITHM);
        algorithmIdentifierMap.put(SM3, SM3_HASH_ALGORITHM);
        // Unlike the digest entries, "SM2" yields the public-key identifier and "SM4" yields the
        // cipher identifier.
        algorithmIdentifierMap.put(SM2, SM2_PUBLIC_KEY_ALGORITHM);
        algorithmIdentifierMap.put(SM4, SM4_ALGORITHM);
    }

    /**
     * Uppercases the input before checking the keys, so both OIDs and signature names in any case
     * match. For example, "1.2.840.113549.1.1.11" and "sha1withrsa" both return true. A null
     * argument throws NullPointerException from toUpperCase.
     */
    public static boolean hasAlgorithm(String algorithm) {
        return algorithmMap.containsKey(algorithm.toUpperCase());
    }

    /**
     * Unlike hasAlgorithm, this uses the key exactly as given, so a signature name must already be
     * uppercased. "SHA256WITHRSA" gives "SHA256withRSA", while "SHA256withRSA" gives null. An OID
     * gives its short name, e.g. "2.16.840.1.101.3.4.2.1" gives "sha256", and an unknown key gives
     * null.
     */
    public static String getAlgorithmName(String oid) {
        return algorithmMap.get(oid);
    }

    /**
     * Uppercases the name, so "sm3" or "Sha256" find their identifiers. A hyphenated name such as
     * "SHA-256" is not a key and gives null, and a null name throws NullPointerException. Every
     * caller receives the same static instance for a given name.
     */
    public static AlgorithmIdentifier getAlgorithmIdentifier(String name){
        return algorithmIdentifierMap.get(name.toUpperCase());
    }
}
