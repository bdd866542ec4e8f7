/*
 * Builds a request signature by joining parameters into a key=value string that starts with the
 * API key, then passing that string to MD5.generateHash. getSignature is protected so subclasses
 * can supply their own parameter table and preferred field order.
 */
package com.drarirel.drarirel.api;

import com.drarirel.drarirel.shared.utils.MD5;

import java.util.Hashtable;
import java.util.List;

public class BaseSignaturedRequest {
    private transient String apiKey;

    public BaseSignaturedRequest(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Listed fields come first, in list order, then the other params keys in Hashtable iteration
     * order, which is not fixed. A missing key is skipped, and a field listed twice is appended
     * twice. With apiKey K, params {a=1,b=2,c=3} and fields [b,a], the string becomes
     * K::b=2,a=1,c=3. With a null apiKey nothing is appended and the empty builder is hashed.
     */
    protected String getSignature(Hashtable<String, String> params, List<String> signatureFields) {
        StringBuilder signatureParamsString = new StringBuilder("");
        if (this.apiKey != null) {
            String fieldName;
            String fieldValue;
            for (String field: signatureFields) {
                fieldName = field;
                fieldValue = params.get(fieldName);
                if (fieldValue != null) {
                    if (signatureParamsString.length() > 0) {
                        signatureParamsString.append(",");
                    }
                    signatureParamsString.append(fieldName + "=" + fieldValue);
                }
            }

            if (signatureFields.size() < params.size()) {
                for (String field: params.keySet()) {
                    if (signatureFields.indexOf(field) == -1) {
                        fieldName = field;
                        fieldValue = params.get(fieldName);
                        if (fieldValue != null) {
                            if (signatureParamsString.length() > 0) {
                                signatureParamsString.append(",");
                            }
                            signatureParamsString.append(fieldName + "=" + fieldValue);
                        }
                    }
                }
            }

            signatureParamsString.insert(0, this.apiKey + "::");
        }

        return MD5.generateHash(signatureParamsString.toString());
    }

}
