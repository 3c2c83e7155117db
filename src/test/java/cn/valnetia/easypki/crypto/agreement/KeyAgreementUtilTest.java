package cn.valnetia.easypki.crypto.agreement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import cn.valnetia.easypki.security.ec.ECDomainParametersHelper;

import org.bouncycastle.math.ec.ECPoint;
import org.junit.jupiter.api.Test;

class KeyAgreementUtilTest {

    @Test
    void publicKeyIsThe65BytePointOfTheKey() throws Exception {
        // x with a leading zero byte and y with its top bit set, both must come out as 32 bytes
        ECPoint g = ECDomainParametersHelper.getECPointG();
        ECPoint q = g.normalize();
        while (q.getAffineXCoord().toBigInteger().bitLength() > 248 || q.getAffineYCoord().toBigInteger().bitLength() < 256) {
            q = q.add(g).normalize();
        }
        byte[] point = KeyAgreementUtil.buildSM2PublicKey(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
        assertArrayEquals(q.getEncoded(false), point);
    }
}
