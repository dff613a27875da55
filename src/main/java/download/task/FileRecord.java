/*
 * Holds the path, name, source URL, size and MD5 of one file. It is filled either through the
 * three-argument constructor or through the no-argument constructor plus setters.
 */
package download.task;

public class FileRecord {
    private String filePath;
    private String fileName;
    private String url;
    private long fileSize;
    private String md5;

    /**
     * Arguments come as name, path, md5, an order that differs from the field declarations, so
     * check positions when calling.
     */
    public FileRecord(String fileName, String filePath, String md5) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.md5 = md5;
    }

    public FileRecord() {

    }

    public String getFilePath() {
        return filePath;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
