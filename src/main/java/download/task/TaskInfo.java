/*
 * Describes one download task by title, URL, target path, file name and MIME type. It is built by
 * chaining Builder setters and calling build().
 */
package download.task;

/**
 * 下载任务
 */
public class TaskInfo {
    public String title;
    public String path;
    public String fileName;
    public String mimeType;
    /**
     * The empty default is replaced in the constructor by the builder's url, which is null unless
     * setUrl was called.
     */
    public String url = "";

    /**
     * Copies each builder field once, so later builder changes leave this object untouched.
     */
    public TaskInfo(Builder builder) {
        title = builder.title;
        url = builder.url;
        path = builder.path;
        fileName = builder.fileName;
        mimeType = builder.mimeType;
    }

    public static class Builder {
        private String title;
        private String url;
        private String path;
        private String fileName;
        private String mimeType;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public TaskInfo build() {
            return new TaskInfo(this);
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }
    }
}
