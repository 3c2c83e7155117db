/*
 * Maps a signature algorithm, given as a name or an OID string, to one of three fixed RSA
 * AlgorithmIdentifier constants. It also extracts the lower-case hash name that comes before
 * "with" in names such as SM3withSM2.
 */
package cn.valnetia.easypki.util;

import cn.valnetia.easypki.provider.identifier.EPAlgorithmIdentifier;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmIdentifierConverter {
	
	/**
	 * 获取算法标识
	 * @param signatureAlgorithm 签名算法
	 * @return 算法标识
	 */
	public static AlgorithmIdentifier getAlgorithmIdentifierOfRSA(String signatureAlgorithm) {
		// Names are matched regardless of case. Any value not matched by the three branches falls
		// through to the IllegalArgumentException.
		if ("sha256WithRSA".equalsIgnoreCase(signatureAlgorithm) || EPAlgorithmIdentifier.SHA256_WITH_RSA_ENCRYPTION_ALGORITHM_OID.equals(signatureAlgorithm)) {
			return EPAlgorithmIdentifier.SHA256_WITH_RSA_ENCRYPTION_ALGORITHM;
		} else if ("sha1WithRSA".equalsIgnoreCase(signatureAlgorithm)||EPAlgorithmIdentifier.SHA1_WITH_RSA_ENCRYPTION_ALGORITHM_OID.equalsIgnoreCase(signatureAlgorithm)) {
			return EPAlgorithmIdentifier.SHA1_WITH_RSA_ENCRYPTION_ALGORITHM;
		} else if ("sha512WithRSA".equalsIgnoreCase(signatureAlgorithm)||EPAlgorithmIdentifier.SHA512_WITH_RSA_ENCRYPTION_ALGORITHM_OID.equalsIgnoreCase(signatureAlgorithm)) {
			return EPAlgorithmIdentifier.SHA512_WITH_RSA_ENCRYPTION_ALGORITHM;
		} else {
			throw new IllegalArgumentException("不支持的错误的RSA签名算法！" + signatureAlgorithm);
		}
	}

	/**
	 * 
	 *  SM3withSM2 Example: SM3withSM2, should be parsed as sm3 (lower case).
	 *  
	 * @param signatureAlgo signature algorithm name
	 * @return  hashAlgorithm
	 */
	public static String parseHashAlgorithm(String signatureAlgo) {
		// The name is lowercased before any checks, so "SM3WithSM2" and "sm3withsm2" both give
		// "sm3". A null argument fails here with NullPointerException.
		String signatureAlgorithm = signatureAlgo.toLowerCase();
		// Validate input
		if (!signatureAlgorithm.contains("with") || signatureAlgorithm.startsWith("with") ||
				signatureAlgorithm.endsWith("with")) {
			throw new IllegalArgumentException("Invalid signature algorithm format: " + signatureAlgorithm);
		}

		// The split is at the first "with". For "sha256withrsa" the index is 6, giving "sha256".
		int withIndex = signatureAlgorithm.indexOf("with");
		return signatureAlgorithm.substring(0, withIndex);

	}
}
