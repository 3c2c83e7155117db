package cn.valnetia.easypki.provider.asymmetric.sm2;

import cn.valnetia.easypki.security.ec.ECDomainParametersHelper;

import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2公钥, 公钥点位于 {@link ECDomainParametersHelper} 的SM2曲线上
 */
public class SM2BCPublicKey implements ECPublicKey {

    private final ECPoint q;

    /**
     * The point is re-created on the helper's curve from its affine coordinates, so a point of
     * another curve object with the same parameters compares equal to the helper's points.
     *
     * @param q 公钥点
     */
    public SM2BCPublicKey(ECPoint q) {
        ECPoint normalized = q.normalize();
        this.q = ECDomainParametersHelper.getECCurve().createPoint(
                normalized.getAffineXCoord().toBigInteger(), normalized.getAffineYCoord().toBigInteger());
    }

    /**
     * @param encodedPoint 65字节未压缩公钥点 04 || x || y; a point not on the curve throws
     *                     IllegalArgumentException
     */
    public SM2BCPublicKey(byte[] encodedPoint) {
        this.q = ECDomainParametersHelper.getECCurve().decodePoint(encodedPoint).normalize();
    }

    @Override
    public ECPoint getQ() {
        return q;
    }

    @Override
    public ECParameterSpec getParameters() {
        return ECDomainParametersHelper.getECParameterSpec();
    }

    @Override
    public String getAlgorithm() {
        return "SM2";
    }

    /**
     * The encoding is the bare point, not a SubjectPublicKeyInfo.
     */
    @Override
    public String getFormat() {
        return "RAW";
    }

    /**
     * @return 65字节未压缩公钥点 04 || x || y
     */
    @Override
    public byte[] getEncoded() {
        return q.getEncoded(false);
    }
}
