/*
 * Wraps a Bouncy Castle time-stamp request and replaces its validate check. The message imprint
 * algorithm, any requested policy and every request extension must appear in the caller's sets,
 * and a null set allows anything. getExtensions re-decodes the request's own encoding to reach the
 * extensions, and containsOid accepts sets holding either ASN1ObjectIdentifier objects or dotted
 * OID strings.
 */
package cn.valnetia.easypki.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequest;

public class EPTimeStampRequest extends TimeStampRequest {
    public EPTimeStampRequest(TimeStampReq req) {
        super(req);
    }

    public EPTimeStampRequest(byte[] req) throws IOException {
        super(req);
    }

    public EPTimeStampRequest(InputStream in) throws IOException {
        super(in);
    }

    public Extensions getExtensions() throws IOException {
        // Parses getEncoded() again into a TimeStampReq, so each call re-decodes the request; the
        // result is null when the request has no extensions.
        TimeStampReq timeStampReq = TimeStampReq.getInstance(getEncoded());
        return timeStampReq.getExtensions();
    }

    @Override
    public void validate(Set algorithms, Set policies, Set extensions) throws TSPException {
        // 校验摘要算法、策略和扩展是否在允许范围内（集合为null时不限制）
        if (!containsOid(algorithms, getMessageImprintAlgOID())) {
            throw new TSPValidationException("request contains unknown algorithm", PKIFailureInfo.badAlg);
        }
        ASN1ObjectIdentifier policy = getReqPolicy();
        // A request without a policy passes whatever the policies set holds.
        if (policy != null && !containsOid(policies, policy)) {
            throw new TSPValidationException("request contains unknown policy", PKIFailureInfo.unacceptedPolicy);
        }
        // Extensions are read only when a set is given, so a null set also skips the decoding
        // error path.
        if (extensions != null) {
            Extensions requestExtensions;
            try {
                requestExtensions = getExtensions();
            } catch (IOException e) {
                throw new TSPException("unable to read request extensions", e);
            }
            if (requestExtensions != null) {
                ASN1ObjectIdentifier[] oids = requestExtensions.getExtensionOIDs();
                for (ASN1ObjectIdentifier oid : oids) {
                    if (!containsOid(extensions, oid)) {
                        throw new TSPValidationException("request contains unknown extension", PKIFailureInfo.unacceptedExtension);
                    }
                }
            }
        }
    }

    private static boolean containsOid(Set set, ASN1ObjectIdentifier oid) {
        if (set == null) {
            return true;
        }
        // Example: a set holding the string "1.2.3" accepts OID 1.2.3 through getId(), as does a
        // set holding the ASN1ObjectIdentifier itself.
        return set.contains(oid) || set.contains(oid.getId());
    }
}
