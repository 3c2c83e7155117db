/*
 * Checked exception thrown by the crypto classes for unsupported algorithms, mismatched modes and
 * failed encryption or decryption, keeping any cause.
 */
package cn.valnetia.easypki.crypto;

/**
 * 加解密异常
 */
public class CipherException extends Exception {

    private static final long serialVersionUID = 1L;

    public CipherException(String message) {
        super(message);
    }

    public CipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
