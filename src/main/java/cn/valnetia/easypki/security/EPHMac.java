/*
 * Computes HMACs with Bouncy Castle's lightweight HMac, choosing the underlying digest from an OID
 * string passed to getInstance. A caller first sets the key through one of the init methods, then
 * feeds data through update. doFinal returns the MAC and resets the HMac, which leaves the object
 * keyed for the next message. Each instance wraps a single HMac and holds no other state.
 */
package cn.valnetia.easypki.security;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 用于计算Hmac. 通过getInstance指定摘要算法, 再通过init方法设置密钥后使用本工具
 */
public class EPHMac {

    /**
     * Built once per instance around a freshly created digest, so two EPHMac objects never share
     * digest state.
     */
    private final HMac hMac;

    private EPHMac(HMac hMac) {
        this.hMac = hMac;
    }

    /**
     * Maps the OID to a digest: for example "1.2.840.113549.2.9" gives an HMac over SHA-256, whose
     * MAC is 32 bytes. A null identifier throws NullPointerException before any lookup, and any
     * string outside the six cases throws NoSuchAlgorithmException. The BC provider is registered
     * globally if it is absent, which is a side effect visible to the whole JVM.
     */
    public static EPHMac getInstance(String algorithmIdentifier) throws NoSuchAlgorithmException {
        if (algorithmIdentifier == null) {
            throw new NullPointerException();
        }
        Provider provider = Security.getProvider("BC");
        if (provider == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        HMac hMac;
        switch(algorithmIdentifier) {
            case "1.2.840.113549.2.7":
                hMac = new HMac(new SHA1Digest());
                break;
            case "1.2.156.10197.1.401.2":
                hMac = new HMac(new SM3Digest());
                break;
            case "1.2.840.113549.2.9":
                hMac = new HMac(new SHA256Digest());
                break;
            case "1.2.840.113549.2.10":
                hMac = new HMac(new SHA384Digest());
                break;
            case "1.2.840.113549.2.11":
                hMac = new HMac(new SHA512Digest());
                break;
            case "1.3.6.1.5.5.8.1.1":
                hMac = new HMac(new MD5Digest());
                break;
            
            default:
                throw new NoSuchAlgorithmException("algorithm " + algorithmIdentifier + " not supported");
        }
        return new EPHMac(hMac);
    }

    /**
     * 用密钥初始化
     *
     * @param key byte[]格式密钥
     */
    public void init(byte[] key) {
        // The raw bytes become the HMAC key as they are; by the HMAC rules, HMac itself hashes or
        // pads keys that do not match the block size.
        KeyParameter keyParameter = new KeyParameter(key);
        hMac.init(keyParameter);
    }

    /**
     * 用CipherParameters对象初始化
     *
     * @param cipherParameters 参数
     */
    public void init(CipherParameters cipherParameters) {
        // Passes any parameter object straight to HMac, leaving type checking to HMac.
        hMac.init(cipherParameters);
    }

    /**
     * 重置
     */
    public void reset() {
        hMac.reset();
    }

    /**
     * 添加一个字节到摘要函数
     *
     * @param data 数据
     */
    public void update(byte data) {
        hMac.update(data);
    }

    /**
     * 添加字节数组到摘要函数
     *
     * @param data 数据
     */
    public void update(byte[] data) {
        // Covers the whole array; a null array fails here with NullPointerException on
        // data.length.
        hMac.update(data, 0, data.length);
    }

    /**
     * 添加字节数组到摘要函数
     *
     * @param data   数据
     * @param offset 偏移量
     * @param length 数据长度
     */
    public void update(byte[] data, int offset, int length) {
        hMac.update(data, offset, length);
    }

    /**
     * 计算HMAC并重置.
     *
     * @return byte[]格式的HMAC，长度与摘要算法的输出长度一致
     */
    public byte[] doFinal() {
        // The buffer size follows the chosen digest, e.g. 20 bytes for SHA-1 and 64 for SHA-512.
        byte[] out = new byte[hMac.getMacSize()];
        hMac.doFinal(out, 0);
        // Returns HMac to its keyed starting state, so the next update begins a new message under
        // the same key.
        hMac.reset();
        return out;
    }
}
