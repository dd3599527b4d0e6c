package x.jsw.cam.Bean;

/**
 * A network the camera sees: its SSID, encryption type and security type.
 */
public class WifiInfo {
    private String SSID;
    private String EncryType;
    private String SafeType;

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public String getEncryType() {
        return EncryType;
    }

    public void setEncryType(String encryType) {
        EncryType = encryType;
    }

    public String getSafeType() {
        return SafeType;
    }

    public void setSafeType(String safeType) {
        SafeType = safeType;
    }
}
