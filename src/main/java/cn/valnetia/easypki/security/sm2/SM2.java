package cn.valnetia.easypki.security.sm2;

import cn.valnetia.easypki.asn1.sm2.application.SM2Signature;
import cn.valnetia.easypki.security.SM2BCKeyPairGenerator;
import cn.valnetia.easypki.security.ec.ECDomainParametersHelper;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2算法
 */
public class SM2 {

    /**
     * Copied from the helper for each instance, so every SM2 object uses the main curve, never the
     * test curve.
     */
    BigInteger ecc_p = ECDomainParametersHelper.ecc_p;
    BigInteger ecc_a = ECDomainParametersHelper.ecc_a;
    BigInteger ecc_b = ECDomainParametersHelper.ecc_b;
    BigInteger ecc_n = ECDomainParametersHelper.ecc_n;
    BigInteger ecc_gx = ECDomainParametersHelper.ecc_gx;
    BigInteger ecc_gy = ECDomainParametersHelper.ecc_gy;

    ECCurve ecc_curve = ECDomainParametersHelper.getECCurve();
    ECPoint ecc_point_g = ECDomainParametersHelper.getECPointG();

    private AsymmetricCipherKeyPair keyPair;

    /**
     * The preset pair supplies k only for the first attempt of the next sm2Sign call, and retries
     * always draw a fresh pair. It is then cleared, so no later call reuses the same k.
     */
    public void presetTemporaryKeyPair(AsymmetricCipherKeyPair keyPair) {
        this.keyPair = keyPair;
    }

    /**
     * 计算用户杂凑值Z
     *
     * @param userId  用户IDZA以UTF-8编码方式输入
     * @param userKey 输入公钥
     * @return 返回摘要信息
     */
    public byte[] sm2GetZ(byte[] userId, ECPoint userKey) {
        return sm2GetZ(userId, userKey.getAffineXCoord().toBigInteger(), userKey.getAffineYCoord().toBigInteger());
    }

    /**
     * 计算用户杂凑值Z
     *
     * @param userId 用户IDZA以UTF-8编码方式输入
     * @param x      公钥x坐标
     * @param y      公钥y坐标
     * @return 返回摘要信息
     */
    private byte[] sm2GetZ(byte[] userId, BigInteger x, BigInteger y) {
        SM3Digest sm3 = new SM3Digest();
        // Z starts with the ID length in bits as two big-endian bytes. Only the low 16 bits are
        // kept, so an ID of 8192 bytes or more wraps.
        int len = userId.length * 8;
        sm3.update((byte) ((len >> 8) & 0xFF));
        sm3.update((byte) (len & 0xFF));
        sm3.update(userId, 0, userId.length);

        byte[] p;
        // Curve a, b, the base point and the public key are hashed in this fixed order, each as a
        // 32-byte big-endian field. Any change in order alters Z.
        p = BigIntegers.asUnsignedByteArray(32, ecc_a);
        sm3.update(p, 0, p.length);
        p = BigIntegers.asUnsignedByteArray(32, ecc_b);
        sm3.update(p, 0, p.length);
        p = BigIntegers.asUnsignedByteArray(32, ecc_gx);
        sm3.update(p, 0, p.length);
        p = BigIntegers.asUnsignedByteArray(32, ecc_gy);
        sm3.update(p, 0, p.length);
        p = BigIntegers.asUnsignedByteArray(32, x);
        sm3.update(p, 0, p.length);
        p = BigIntegers.asUnsignedByteArray(32, y);
        sm3.update(p, 0, p.length);

        byte[] md = new byte[sm3.getDigestSize()];
        sm3.doFinal(md, 0);

        return md;
    }

    /**
     * 生成临时密钥对
     */
    private AsymmetricCipherKeyPair generateTemporaryKeyPair() {
        return SM2BCKeyPairGenerator.generateAsymmetricCipherKeyPair();
    }

    /**
     * 签名
     */
    public void sm2Sign(byte[] md, BigInteger userD, SM2Result sm2Ret) {

        // md is read as an unsigned big-endian number, so a leading 0x80 byte stays positive.
        BigInteger e = new BigInteger(1, md);
        int keyLoop = 0;

        // Loops until a valid (r, s) is found, with no retry limit.
        while (true) {
            AsymmetricCipherKeyPair keyPair;
            if (keyLoop == 0) {
                keyPair = this.keyPair == null ? generateTemporaryKeyPair() : this.keyPair;
                this.keyPair = null;
            } else {
                keyPair = generateTemporaryKeyPair();
            }

            ECPrivateKeyParameters ecPriv = (ECPrivateKeyParameters) keyPair.getPrivate();
            ECPublicKeyParameters ecPub = (ECPublicKeyParameters) keyPair.getPublic();
            BigInteger k = ecPriv.getD();
            ECPoint kp = ecPub.getQ();

            // r = (e + x1) mod n, where x1 is the x coordinate of the ephemeral public point.
            BigInteger r = e.add(kp.getXCoord().toBigInteger());
            r = r.mod(ecc_n);

            keyLoop++;

            // SM2 rejects r = 0 and r + k = n. Either case draws a new k.
            if (r.equals(BigInteger.ZERO) || r.add(k).equals(ecc_n)) {
                continue;
            }

            // s = (1 + d)^-1 * (k - r*d) mod n. With n = 11, d = 2, k = 5, r = 3: the inverse is
            // 4, (5 - 6) mod 11 = 10, so s = 40 mod 11 = 7. If 1 + d is a multiple of n,
            // modInverse throws ArithmeticException.
            BigInteger da_1 = userD.add(BigInteger.ONE);
            da_1 = da_1.modInverse(ecc_n);
            BigInteger s = r.multiply(userD);
            s = k.subtract(s).mod(ecc_n);
            s = da_1.multiply(s).mod(ecc_n);

            if (!s.equals(BigInteger.ZERO)) {
                sm2Ret.r = r;
                sm2Ret.s = s;
                return;
            }
        }
    }

    /**
     * 验证签名
     */
    public void sm2Verify(byte[] md, ECPoint ecPointQ, SM2Signature sm2Signature, SM2Result sm2Ret) {
        // R is cleared first so that a value from an earlier call never survives the early return.
        sm2Ret.R = null;
        BigInteger r = sm2Signature.getR().getValue();
        BigInteger s = sm2Signature.getS().getValue();

        BigInteger e = new BigInteger(1, md);
        // t = (r + s) mod n. When t = 0 the method returns with R still null.
        BigInteger t = r.add(s).mod(ecc_n);
        if (t.equals(BigInteger.ZERO)) {
            return;
        }
        // R = (e + x1) mod n, where (x1, y1) = sG + tQ. normalize puts the point in affine form
        // before x is read.
        // Q is taken onto the library's curve first: a point of another curve object, such as
        // Bouncy Castle's own SM2 curve, cannot be added to G.
        ecPointQ = ecc_point_g.getCurve().importPoint(ecPointQ);
        ECPoint x1y1 = ecc_point_g.multiply(s);
        x1y1 = x1y1.add(ecPointQ.multiply(t));
        sm2Ret.R = e.add(x1y1.normalize().getXCoord().toBigInteger()).mod(ecc_n);
    }

}
