package com.valnorel.android.accounts;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One codec of a provisioned account:
 * {@code <codec><codec_id/><priority/><selected/></codec>}. codec_id is the app's codec number
 * (CodecDefaults' codec_conf_id: 1 PCMU, 2 PCMA, 3 GSM, 7 G.729), priority the codec's order and
 * selected "true" or "false".
 */
@Root(name = "codec", strict = false)
public class CodecXml {

    @Element(name = "codec_id")
    private String codecId;

    @Element(name = "priority", required = false)
    private int priority;

    @Element(name = "selected", required = false)
    private String selected;

    public String getCodecId() {
        return codecId;
    }

    public int getPriority() {
        return priority;
    }

    public String getSelected() {
        return selected;
    }
}
