/*
 * Builds a 65-byte uncompressed SM2 public key encoding (0x04 followed by X and Y) from two
 * BigInteger coordinates. Each coordinate is forced to exactly 32 bytes, by left-padding with
 * zeros or by keeping the low-order bytes. The class also holds fixed identity byte arrays as
 * constants.
 */
package cn.valnetia.easypki.crypto.agreement;

import java.math.BigInteger;

import org.bouncycastle.util.Strings;

public class KeyAgreementUtil {
	public static final byte[] OFFICIAL_IDA = new byte[] { '1', '2', '3', '4', '5', '6', '7', '8', '1', '2',
			'3', '4', '5', '6', '7', '8' };
	public static final byte[] OFFICIAL_IDB = new byte[] { '1', '2', '3', '4', '5', '6', '7', '8', '1', '2',
			'3', '4', '5', '6', '7', '8' };
	public static final byte[] TEST_IDA = Strings.toByteArray("ALICE123@YAHOO.COM");
	public static final byte[] TEST_IDB = Strings.toByteArray("BILL456@YAHOO.COM");
	
	/**
	 * 通过公钥的两个部分BigInteger构造公钥。
	 *
	 * @param bx 第一部分
	 * @param by 第二部分
	 * @return 公钥
	 */
	public static byte[] buildSM2PublicKey(BigInteger bx, BigInteger by) {
		// BigInteger.toByteArray is two's-complement, so a 256-bit value with its top bit set
		// comes back as 33 bytes with a leading 0x00, and a small value comes back shorter than 32
		// bytes. Normalizing both coordinates keeps the copies below at fixed offsets 1 and 33.
		byte[] x = getStandardBytes(bx.toByteArray());
		byte[] y = getStandardBytes(by.toByteArray());
		byte[] sm2PublicKey = new byte[65];
		sm2PublicKey[0] = 0x04;
		System.arraycopy(x, 0, sm2PublicKey, 1, 32);
		System.arraycopy(y, 0, sm2PublicKey, 33, 32);
		return sm2PublicKey;
	}

	/**
	 * 通过一个字节数据获取指定长度的数据，不足在左侧根据情况补齐0、超出直接截取
	 *
	 * @param vValue 填充值
	 * @return 字节数组
	 */
	public static byte[] getStandardBytes(byte[] vValue) {
		final int COR_LENGTH = 32; // 有效长度为32字节
		byte[] cor = new byte[COR_LENGTH];
		if (vValue.length > COR_LENGTH) { // 超长，则截取
			// Keeps the last 32 bytes, so a 33-byte array drops only its leading sign byte.
			System.arraycopy(vValue, vValue.length - cor.length, cor, 0, COR_LENGTH);
		} else if (vValue.length < COR_LENGTH) { // 较短，左侧补零
			// For example, a 31-byte value is copied to offset 1, leaving cor[0] as zero.
			System.arraycopy(vValue, 0, cor, (COR_LENGTH - vValue.length), vValue.length);
		} else { // 长度正好
			// An input of exactly 32 bytes is returned as the same array, not a copy, so the
			// caller and the result share storage.
			cor = vValue;
		}
		return cor;
	}
}
