/*
 * Builds two prime-field elliptic curve parameter sets once, at class load, and hands out shared
 * Bouncy Castle objects for them: the curve, the base point G, a JCE ECParameterSpec and a
 * lightweight ECDomainParameters. The static block turns the public BigInteger constants into
 * these objects, and every getter only returns a stored instance. The no-argument getters give the
 * default set, and each boolean overload gives the test set when passed true and the same default
 * objects otherwise.
 */
package cn.valnetia.easypki.security.ec;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2算法椭圆曲线参数
 */
public class ECDomainParametersHelper {

    /**
     * 椭圆曲线的域范围参数
     * ECC椭圆曲线参数
     */
    private static final ECDomainParameters ecDomainParameters;
    /**
     * Holds the same curve, G, n and cofactor as ecDomainParameters, in the JCE spec form that
     * getECParameterSpec returns.
     */
    private static final ECParameterSpec params;
    private static final ECPoint ecc_point_g;
    private static final ECCurve.Fp ecc_curve;

    /**
     * 椭圆曲线方程
     */
    public static final BigInteger ecc_p = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
    public static final BigInteger ecc_a = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
    public static final BigInteger ecc_b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
    /**
     * 基点信息
     */
    public static final BigInteger ecc_gx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
    public static final BigInteger ecc_gy = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
    public static final BigInteger ecc_n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);

    // 测试强制使用的参数
    private static final ECDomainParameters test_ecDomainParameters;
    private static final ECParameterSpec test_params;
    private static final ECPoint test_ecc_point_g;
    private static final ECCurve.Fp test_ecc_curve;
    /**
     * 椭圆曲线方程
     */
    public static final BigInteger test_ecc_p = new BigInteger("8542D69E4C044F18E8B92435BF6FF7DE457283915C45517D722EDB8B08F1DFC3", 16);
    public static final BigInteger test_ecc_a = new BigInteger("787968B4FA32C3FD2417842E73BBFEFF2F3C848B6831D7E0EC65228B3937E498", 16);
    public static final BigInteger test_ecc_b = new BigInteger("63E4C6D3B23B0C849CF84241484BFE48F61D59A5B16BA06E6E12D1DA27C5249A", 16);
    /**
     * 基点信息
     */
    public static final BigInteger test_ecc_gx = new BigInteger("421DEBD61B62EAB6746434EBC3CC315E32220B3BADD50BDC4C4E6C147FEDD43D", 16);
    public static final BigInteger test_ecc_gy = new BigInteger("0680512BCBB42C07D47349D2153B70C4E5D7FDFCBFA36EA1A85841B9E46E09A2", 16);
    public static final BigInteger test_ecc_n = new BigInteger("8542D69E4C044F18E8B92435BF6FF7DD297720630485628D5AE74EE7C32E79B7", 16);

    static {
        // Static initializers run in source order, so the BigInteger fields declared above are
        // already set here; if this block were moved above them, it would read nulls. The cofactor
        // of 1 is shared by both sets.
        BigInteger ecc_h = BigInteger.ONE;
        // The trailing nulls leave the order and cofactor off the curve object itself, so n and h
        // reach callers only through the spec and domain parameters built below.
        ecc_curve = new ECCurve.Fp(ecc_p, ecc_a, ecc_b, null, null);
        ecc_point_g = ecc_curve.createPoint(ecc_gx, ecc_gy);
        params = new ECParameterSpec(ecc_curve, ecc_point_g, ecc_n, ecc_h);
        ecDomainParameters = new ECDomainParameters(ecc_curve, ecc_point_g, ecc_n, ecc_h);

        // The test set is built in the same steps from the test_ constants and reuses the default
        // cofactor.
        test_ecc_curve = new ECCurve.Fp(test_ecc_p, test_ecc_a, test_ecc_b, null, null);
        test_ecc_point_g = test_ecc_curve.createPoint(test_ecc_gx, test_ecc_gy);
        test_params = new ECParameterSpec(test_ecc_curve, test_ecc_point_g, test_ecc_n, ecc_h);
        test_ecDomainParameters = new ECDomainParameters(test_ecc_curve, test_ecc_point_g, test_ecc_n, ecc_h);
    }

    public static ECCurve getECCurve() {
        return ecc_curve;
    }

    public static ECPoint getECPointG() {
        return ecc_point_g;
    }

    public static ECDomainParameters getECDomainParameters() {
        return ecDomainParameters;
    }

    public static ECParameterSpec getECParameterSpec() {
        return params;
    }

    /**
     * Returns the OID as a dotted string, not as an ASN1ObjectIdentifier.
     */
    public static String getSM2Algorithm() {
        return "1.2.156.10197.1.301";
    }

    /**
     * Passing false returns the very objects the no-argument getters give, so both forms can be
     * mixed.
     */
    public static ECCurve getECCurve(boolean isTest) {
        return isTest ? test_ecc_curve : ecc_curve;
    }

    public static ECPoint getECPointG(boolean isTest) {
        return isTest ? test_ecc_point_g : ecc_point_g;
    }

    public static ECDomainParameters getECDomainParameters(boolean isTest) {
        return isTest ? test_ecDomainParameters : ecDomainParameters;
    }

    public static ECParameterSpec getECParameterSpec(boolean isTest) {
        return isTest ? test_params : params;
    }
}
