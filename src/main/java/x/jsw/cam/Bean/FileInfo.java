package x.jsw.cam.Bean;

/**
 * A saved folder or file, by its name.
 */
public class FileInfo {
    private String fileName;

    public FileInfo(String fileName) {
        this.fileName = fileName;
    }

    public String getfileName() {
        return fileName;
    }
}
