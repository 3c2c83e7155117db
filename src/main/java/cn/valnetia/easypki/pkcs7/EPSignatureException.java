/*
 * SignatureException subtype for PKCS#7 signing errors with an optional cause, so code that
 * catches java.security.SignatureException also catches it.
 */
package cn.valnetia.easypki.pkcs7;

import java.security.SignatureException;

/**
 * PKCS#7签名异常
 */
public class EPSignatureException extends SignatureException {

    private static final long serialVersionUID = 1L;

    public EPSignatureException(String message) {
        super(message);
    }

    public EPSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
