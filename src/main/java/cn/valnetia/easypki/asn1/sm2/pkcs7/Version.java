/*
 * Single-constant enum giving the PKCS#7 version INTEGER; V1 holds one shared ASN1Integer of 1.
 */
package cn.valnetia.easypki.asn1.sm2.pkcs7;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * PKCS#7结构的版本号
 */
public enum Version {

    V1(1);

    private final ASN1Integer version;

    Version(int version) {
        this.version = new ASN1Integer(version);
    }

    public ASN1Integer getVersion() {
        return version;
    }
}
