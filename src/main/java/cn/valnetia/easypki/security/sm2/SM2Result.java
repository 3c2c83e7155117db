package cn.valnetia.easypki.security.sm2;

import java.math.BigInteger;

/**
 * SM2签名运算结果
 */
public class SM2Result {

    /**
     * Signature values written by SM2.sm2Sign.
     */
    public BigInteger r;
    public BigInteger s;

    /**
     * The value SM2.sm2Verify computes; a signature is valid when it equals r. It stays null when
     * verification stops early.
     */
    public BigInteger R;
}
