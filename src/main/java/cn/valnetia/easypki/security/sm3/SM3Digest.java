package cn.valnetia.easypki.security.sm3;

import cn.valnetia.easypki.security.ec.ECDomainParametersHelper;
import cn.valnetia.easypki.security.sm2.SM2;

import java.math.BigInteger;

/**
 * SM3摘要, 可在原文之前加入用户杂凑值Z
 */
public class SM3Digest {

    /**
     * Default user ID "1234567812345678", the same bytes security.SM2Signature holds.
     */
    private static final byte[] DEFAULT_USER_ID = {
            49, 50, 51, 52, 53, 54, 55, 56, 49, 50, 51, 52, 53, 54, 55, 56
    };

    private final org.bouncycastle.crypto.digests.SM3Digest digest = new org.bouncycastle.crypto.digests.SM3Digest();

    /**
     * The user's Z from addId, fed again after every doFinal and reset, so a signer or verifier
     * that is used once more still hashes Z || M.
     */
    private byte[] z = new byte[0];

    public void update(byte in) {
        digest.update(in);
    }

    public void update(byte[] in, int inOff, int len) {
        digest.update(in, inOff, len);
    }

    /**
     * Writes the 32-byte digest at outOff and resets to the state after addId.
     */
    public int doFinal(byte[] out, int outOff) {
        int length = digest.doFinal(out, outOff);
        digest.update(z, 0, z.length);
        return length;
    }

    public void reset() {
        digest.reset();
        digest.update(z, 0, z.length);
    }

    /**
     * 以默认用户ID加入用户杂凑值Z
     *
     * @param x 公钥x坐标
     * @param y 公钥y坐标
     */
    public void addId(BigInteger x, BigInteger y) {
        addId(x, y, DEFAULT_USER_ID);
    }

    /**
     * 加入用户杂凑值Z, 须在原文之前调用; the digest starts again from this Z, which replaces the Z
     * of an earlier call
     *
     * @param x      公钥x坐标
     * @param y      公钥y坐标
     * @param userID 用户ID
     */
    public void addId(BigInteger x, BigInteger y, byte[] userID) {
        z = new SM2().sm2GetZ(userID, ECDomainParametersHelper.getECCurve().createPoint(x, y));
        reset();
    }
}
