/*
 * Static helpers for fixed-width byte forms: one fits a BigInteger into 32 big-endian bytes, and
 * the other pair reverses the order of an array's first four bytes by way of an int.
 */
package cn.valnetia.easypki.crypto;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 进制转换器
 */
class ByteConverter {
    public ByteConverter() {
    }

    /**
     * @param n BigInteger
     * @return byte[32]
     */
    public static byte[] convertTo32Bytes(BigInteger n) {
        if (n == null) {
            return null;
        }
        byte[] tmpD;


        // A 33-byte toByteArray result carries a leading sign byte, which is dropped; shorter
        // results are right-aligned after zero bytes, so 1 becomes 31 zero bytes then 0x01. A
        // result of 34 bytes or more gives a negative target offset, and arraycopy throws
        // ArrayIndexOutOfBoundsException.
        if (n.toByteArray().length == 33) {
            tmpD = new byte[32];
            System.arraycopy(n.toByteArray(), 1, tmpD, 0, 32);
        } else if (n.toByteArray().length == 32) {
            tmpD = n.toByteArray();
        } else {
            tmpD = new byte[32];
            System.arraycopy(n.toByteArray(), 0,
                    tmpD, 32 - n.toByteArray().length, n.toByteArray().length);
        }
        return tmpD;
    }


    /**
     * 基于大端字节序
     *
     * @param littleEndianBytes 输入byte数组
     * @return .
     */
    public static byte[] convertToBigEndian(byte[] littleEndianBytes) {
        // Reads the first four bytes little-endian and writes them back big-endian, so {1,2,3,4}
        // becomes {4,3,2,1}; any bytes after the fourth are ignored.
        int value = convertBigEndianBytesToInt(littleEndianBytes);
        return ByteBuffer.allocate(4).putInt(value).array();

    }

    /**
     * 基于小端字节序
     *
     * @param littleEndianBytes 输入byte数组
     * @return .
     */
    public static int convertBigEndianBytesToInt(byte[] littleEndianBytes) {
        // An array shorter than four bytes makes getInt throw BufferUnderflowException.
        return ByteBuffer.wrap(littleEndianBytes)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getInt();
    }


}
