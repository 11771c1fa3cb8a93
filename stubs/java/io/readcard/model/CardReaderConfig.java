// Stand-in for the NFC chip reader library's read configuration (io.readcard), which no registry
// serves here. Written only from this project's callers.
package io.readcard.model;

/**
 * Which data groups a read should return. Everything is off by default.
 */
public class CardReaderConfig {
    private boolean readSodData;
    private boolean readDg1Data;
    private boolean readDg2Data;
    private boolean readDg13Data;
    private boolean readDg14Data;

    public boolean isReadSodData() {
        return readSodData;
    }

    public void setReadSodData(boolean readSodData) {
        this.readSodData = readSodData;
    }

    public boolean isReadDg1Data() {
        return readDg1Data;
    }

    public void setReadDg1Data(boolean readDg1Data) {
        this.readDg1Data = readDg1Data;
    }

    public boolean isReadDg2Data() {
        return readDg2Data;
    }

    public void setReadDg2Data(boolean readDg2Data) {
        this.readDg2Data = readDg2Data;
    }

    public boolean isReadDg13Data() {
        return readDg13Data;
    }

    public void setReadDg13Data(boolean readDg13Data) {
        this.readDg13Data = readDg13Data;
    }

    public boolean isReadDg14Data() {
        return readDg14Data;
    }

    public void setReadDg14Data(boolean readDg14Data) {
        this.readDg14Data = readDg14Data;
    }
}
