package com.velsavan.ad.tracking.recorder;

import com.google.gson.JsonObject;

/**
 * Says whether a stored revenue record set still counts (for example, is today's), and makes a
 * new one that does.
 */
public interface RecorderValidator {
    boolean checkRecordSetSignatureValid(JsonObject recordSet);

    JsonObject createNewRecordSetWithSignature();
}
