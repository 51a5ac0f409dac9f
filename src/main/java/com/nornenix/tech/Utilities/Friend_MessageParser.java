package com.nornenix.tech.Utilities;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Reads a keep-alive answer: {"Error":"2011"} sets error and errorCode; ValidityInfo is the
 * validity in epoch milliseconds. A text that does not parse is an error with code -1.
 */
public class Friend_MessageParser {
    public boolean error = false;
    public int errorCode = 0;
    public long validityInfo = 0;

    public Friend_MessageParser(String json) {
        try {
            JSONObject obj = (JSONObject) new JSONParser().parse(json);
            Object code = obj.get("Error");
            if (code != null) {
                error = true;
                errorCode = Integer.parseInt(code.toString());
            }
            Object validity = obj.get("ValidityInfo");
            if (validity != null) {
                validityInfo = Long.parseLong(validity.toString());
            }
        } catch (Exception e) {
            error = true;
            errorCode = -1;
        }
    }
}
