/*
 * Hashes data with a digest picked by OID. SHA-1, MD5 and SHA-2 go to a JCA MessageDigest from
 * Bouncy Castle, and SM3 goes to the project's own SM3Digest. getInstance maps the OID to an
 * internal type code, builds the private MessageDigestImpl subclass and records the OID, which the
 * SM3-only methods later check. The public methods forward to abstract engine methods, and the
 * subclass implements each one by branching on that type code. For SM3 a caller may pass a public
 * key and an optional user ID through initPublicKey or initUserID, which hand them to the SM3
 * digest's addId; the other algorithms reject those calls.
 */
package cn.valnetia.easypki.security;

import cn.valnetia.easypki.security.sm3.SM3Digest;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;

/**
 * 根据摘要算法OID创建消息摘要对象, 支持SHA1、MD5、SHA2系列及SM3
 *
 */
public abstract class EPMessageDigest {

  private static final Logger LOGGER = Logger.getLogger(EPMessageDigest.class.getName());
  /**
   * Each instance holds the identifier it was created for, which getAlgorithmIdentifier, toString
   * and the SM3 checks read.
   */
  private String algoIdentifier;

  /**
   * 根据提供的算法标识符(摘要算法OID)来获得MessageDigest消息摘要对象，用于提取数据的摘要
   *
   * @param algorithmIdentifier 摘要算法OID
   * @return MessageDigest消息摘要实例
   * @throws NoSuchAlgorithmException 不支持该摘要算法时抛出错误
   */
  public static EPMessageDigest getInstance(String algorithmIdentifier)
      throws NoSuchAlgorithmException {
    // Null is rejected up front with a bare NullPointerException.
    if (algorithmIdentifier == null) {
      throw new NullPointerException();
    }
    int type;
    // Only these six exact OID strings are accepted. For example "2.16.840.1.101.3.4.2.1" selects
    // SHA256, while any other string, including an algorithm name such as "SHA-256", raises
    // NoSuchAlgorithmException.
    switch (algorithmIdentifier) {
      case "1.3.14.3.2.26":
        type = MessageDigestImpl.SHA1;
        break;
      case "1.2.840.113549.2.5":
        type = MessageDigestImpl.MD5;
        break;
      case "2.16.840.1.101.3.4.2.1":
        type = MessageDigestImpl.SHA256;
        break;
      case "2.16.840.1.101.3.4.2.2":
        type = MessageDigestImpl.SHA384;
        break;
      case "2.16.840.1.101.3.4.2.3":
        type = MessageDigestImpl.SHA512;
        break;
      case "1.2.156.10197.1.401":
        type = MessageDigestImpl.SM3;
        break;
      default:
        throw new NoSuchAlgorithmException("algorithm " + algorithmIdentifier + " not supported");
    }
    // MessageDigestImpl is given the identifier to look up the JCA digest.
    EPMessageDigest messageDigest = new EPMessageDigest.MessageDigestImpl(type, algorithmIdentifier);
    // Set here because the constructor does not store it; initPublicKey and initUserID compare it
    // against the SM3 OID.
    messageDigest.algoIdentifier = algorithmIdentifier;
    return messageDigest;
  }

  /**
   * 初始化公钥签名需要初始公钥
   *
   * @param publicKey 证书公钥
   * @throws InvalidAlgorithmParameterException 参数错误,不支持
   */
  public void initPublicKey(ECPublicKey publicKey) throws InvalidAlgorithmParameterException {
    // Unwraps the key's point Q and reuses the point overload, so the SM3 check happens there.
    initPublicKey(publicKey.getQ());
  }

  /**
   * 初始化公钥签名需要初始公钥
   *
   * @param userPublicKey 证书公钥
   * @throws InvalidAlgorithmParameterException 参数错误,不支持
   */
  public void initPublicKey(ECPoint userPublicKey) throws InvalidAlgorithmParameterException {
    // The guard uses the stored OID. Only instances created for the SM3 OID reach
    // engineInitUserID, which works on sm3MessageDigest, and that field is set only for SM3.
    if (!algoIdentifier.equals("1.2.156.10197.1.401")) {
      throw new InvalidAlgorithmParameterException("Wrong algorithm! this method only for sm3 hash");
    }
    engineInitUserID(userPublicKey);
  }

  /**
   * 初始化公钥签名需要初始公钥以及可能需要自定义的用户标识
   *
   * @param userPublicKey 证书公钥
   * @param userID 签名用户标识
   * @throws InvalidAlgorithmParameterException 参数错误,不支持
   */
  public void initUserID(ECPoint userPublicKey, byte[] userID)
      throws InvalidAlgorithmParameterException {
    // Same guard as initPublicKey; the supplied userID goes to addId together with the point's
    // affine coordinates.
    if (!algoIdentifier.equals("1.2.156.10197.1.401")) {
      throw new InvalidAlgorithmParameterException("Wrong algorithm! this method only for sm3 hash");
    }
    engineInitUserID(userPublicKey, userID);
  }

  /**
   * 用指定的byte数组更新 message digest
   *
   * @param input 摘要原文
   */
  public void update(byte[] input) {
    engineUpdate(input);
  }

  /**
   * 完成摘要，并返回得到的摘要值
   *
   * @return 摘要值
   */
  public byte[] digest() {
    return engineDigest();
  }

  /**
   * 计算源数据摘要值
   *
   * @param input 原始数据
   * @return 摘要值
   */
  public byte[] digest(byte[] input) {
    return engineDigest(input);
  }

  /**
   * 重置摘要器
   */
  public void reset() {
    engineReset();
  }

  /**
   * 获取摘要算法
   *
   * @return algorithmIdentifier 摘要算法
   */
  public String getAlgorithmIdentifier() {
    return algoIdentifier;
  }

  @Override
  public String toString() {
    return "MESSAGE DIGEST " + algoIdentifier;
  }

  public abstract void engineUpdate(byte[] input);

  public abstract void engineInitUserID(ECPoint userPublicKey);

  public abstract void engineInitUserID(ECPoint userPublicKey, byte[] userID);

  public abstract byte[] engineDigest();

  public abstract byte[] engineDigest(byte[] input);

  public abstract void engineReset();

  /**
   * One concrete class handles every algorithm. At most one of the two digest fields is set,
   * chosen by hashType, and each engine method branches on hashType == SM3 to pick between them.
   */
  private static class MessageDigestImpl extends EPMessageDigest {

    /**
     * Internal type codes assigned by getInstance. The engine methods test only for SM3, so every
     * other code takes the JCA branch.
     */
    private static final int SHA1 = 0;
    private static final int MD5 = 1;
    private static final int SHA256 = 2;
    private static final int SHA384 = 3;
    private static final int SHA512 = 4;
    private static final int SM3 = 10;
    private MessageDigest jcaMessageDigest;
    private SM3Digest sm3MessageDigest;
    private final int hashType;

    public MessageDigestImpl(int type, String algorithmIdentifier) throws NoSuchAlgorithmException {
      // The JCA lookup below names provider "BC", so the provider is registered first; otherwise
      // getInstance would throw NoSuchProviderException.
      Provider provider = Security.getProvider("BC");
      if (provider == null) {
        Security.addProvider(new BouncyCastleProvider());
      }
      this.hashType = type;
      try {
        switch (this.hashType) {
          case SHA1:
          case MD5:
          case SHA256:
          case SHA384:
          case SHA512:
            // 使用的包括md5、sha1、sha2系列国际算法
            jcaMessageDigest = MessageDigest.getInstance(algorithmIdentifier, "BC");
            break;
          case SM3:
            // 使用SM3做摘要
            sm3MessageDigest = new SM3Digest();
            break;
          default:
            // 其余类型一律退回SHA1
            jcaMessageDigest = MessageDigest.getInstance("SHA1", "BC");
            break;
        }
      } catch (NoSuchProviderException e) {
        // On this path jcaMessageDigest stays null, and the first later call on it throws
        // NullPointerException.
        LOGGER.warning("Cannot create message digest: " + ExceptionUtils.getStackTrace(e));
      }
    }

    @Override
    public void engineUpdate(byte[] input) {
      // Null input fails with NullPointerException on either branch.
      if (this.hashType == SM3) {
        sm3MessageDigest.update(input, 0, input.length);
      } else {
        jcaMessageDigest.update(input);
      }
    }

    @Override
    public void engineInitUserID(ECPoint userPublicKey) {
      // Passes the point's affine x and y coordinates as BigIntegers to addId. Only SM3 instances
      // reach this method, because the public callers check the OID first.
      sm3MessageDigest.addId(userPublicKey.getAffineXCoord().toBigInteger(),
          userPublicKey.getAffineYCoord().toBigInteger());
    }

    @Override
    public void engineInitUserID(ECPoint userPublicKey, byte[] userID) {
      sm3MessageDigest.addId(userPublicKey.getAffineXCoord().toBigInteger(),
          userPublicKey.getAffineYCoord().toBigInteger(),
          userID);
    }

    /**
     * 使用digest计算hash值
     *
     * @return 源数据摘要值
     */
    @Override
    public byte[] engineDigest() {
      // SM3 output is 32 bytes, so a fixed buffer is used here. The JCA branch sizes its own
      // output, and JCA digest() also resets that digest.
      if (this.hashType == SM3) {
        byte[] md = new byte[32];
        sm3MessageDigest.doFinal(md, 0);
        return md;
      } else {
        return jcaMessageDigest.digest();
      }
    }

    /**
     * 计算源数据摘要值
     *
     * @param input 原始数据
     * @return 摘要值
     */
    @Override
    public byte[] engineDigest(byte[] input) {
      if (this.hashType == SM3) {
        byte[] md = new byte[32];
        // The input is appended to anything already fed through update before the digest is
        // finished, which matches JCA digest(input) on the other branch.
        sm3MessageDigest.update(input, 0, input.length);
        sm3MessageDigest.doFinal(md, 0);
        return md;
      } else {
        return jcaMessageDigest.digest(input);
      }
    }

    /**
     * 重置摘要器
     */
    @Override
    public void engineReset() {
      if (this.hashType == SM3) {
        sm3MessageDigest.reset();
      } else {
        jcaMessageDigest.reset();
      }
    }
  }

}
