/*
 * Adapts SM3Digest to OutputStream so that any byte writer can hash its data. Each write updates
 * the digest, and getDigest finishes it into a new array.
 */
package cn.valnetia.easypki.digest;

import cn.valnetia.easypki.security.sm3.SM3Digest;

import java.io.IOException;
import java.io.OutputStream;

public class SM3DigestOutputStream extends OutputStream {

    private final SM3Digest sm3Digest = new SM3Digest();

    @Override
    public void write(final int b) throws IOException {
        sm3Digest.update((byte) b);
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        sm3Digest.update(bytes, off, len);
    }

    public byte[] getDigest() {
        // 32 bytes is SM3's 256-bit output length, so doFinal fills the whole array from offset 0.
        byte[] digest = new byte[32];
        sm3Digest.doFinal(digest, 0);
        return digest;
    }
}
