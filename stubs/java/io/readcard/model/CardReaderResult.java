// Stand-in for the NFC chip reader library's read result (io.readcard), which no registry serves
// here. Written only from this project's callers.
package io.readcard.model;

/**
 * Data groups read from the chip, each base64 of the group's bytes, or an empty string for a
 * group that was not asked for or not produced.
 */
public class CardReaderResult {
    private final String sodData;
    private final String dg1Data;
    private final String dg2Data;
    private final String dg13Data;
    private final String dg14Data;

    public CardReaderResult(String sodData, String dg1Data, String dg2Data, String dg13Data,
            String dg14Data) {
        this.sodData = sodData;
        this.dg1Data = dg1Data;
        this.dg2Data = dg2Data;
        this.dg13Data = dg13Data;
        this.dg14Data = dg14Data;
    }

    public String getSodData() {
        return sodData;
    }

    public String getDg1Data() {
        return dg1Data;
    }

    public String getDg2Data() {
        return dg2Data;
    }

    public String getDg13Data() {
        return dg13Data;
    }

    public String getDg14Data() {
        return dg14Data;
    }
}
