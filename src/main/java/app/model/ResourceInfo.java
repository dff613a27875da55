/*
 * Carries descriptive data about a downloadable resource behind the AdEvent interface: URL, path,
 * hash, MIME type, author, description, images, name, version, two flags and two JSON objects.
 * Each getter returns the field of the same name. Instances come from the no-arg constructor,
 * which leaves everything null, zero or false, or from the Builder, whose build() copies its
 * fields. Afterwards only name and version can change, through the two setters.
 */
package app.model;

import download.model.AdEvent;

import org.json.JSONObject;

public class ResourceInfo implements AdEvent {
    private String url;
    private String path;
    private String hash;
    private String mimeType;
    private String author;
    private String description;
    private String thumbnail;
    private String name;
    private int version;
    private boolean premium;
    private boolean cached;
    private String coverUrl;


    /**
     * Marked transient, so Java serialization and serializers that honour the modifier skip it;
     * typed Object although Builder.setTag accepts only a String.
     */
    private transient Object tag;
    private JSONObject metadata;
    private JSONObject extras;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String value) {
        name = value;
    }

    /**
     * Together with setName, the only way to change an instance after construction.
     */
    @Override
    public void setVersion(int value) {
        version = value;
    }

    public ResourceInfo() {
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getPath() {
        return path;
    }

    /**
     * hash has no Builder setter, so built and no-arg instances both report null.
     */
    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getThumbnail() {
        return thumbnail;
    }

    @Override
    public String getCoverUrl() {
        return coverUrl;
    }

    @Override
    public Object getTag() {
        return tag;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public boolean isCached() {
        // cached defaults to true on built instances and false on no-arg ones.
        return cached;
    }

    @Override
    public boolean isPremium() {
        return premium;
    }

    @Override
    public JSONObject getMetadata() {
        // metadata and extras have no Builder setter, so both are null on every instance made by
        // this code.
        return metadata;
    }

    @Override
    public JSONObject getExtras() {
        return extras;
    }


    /**
     * Copies field by field; the JSON objects and tag are shared by reference with the Builder.
     */
    private ResourceInfo(Builder builder) {
        url = builder.url;
        path = builder.path;
        hash = builder.hash;
        mimeType = builder.mimeType;
        author = builder.author;
        description = builder.description;
        thumbnail = builder.thumbnail;
        coverUrl = builder.coverUrl;
        tag = builder.tag;

        version = builder.version;
        cached = builder.cached;
        premium = builder.premium;
        name = builder.name;
        metadata = builder.metadata;
        extras = builder.extras;
    }


    /**
     * Mutable collector; name, hash, metadata and extras keep their null defaults because no
     * setter here assigns them.
     */
    public static final class Builder {
        private String url;
        private String path;
        private String hash;
        private String mimeType;
        private String author;
        private String description;
        private String thumbnail;
        private String coverUrl;

        private Object tag;
        private int version;
        private boolean cached = true;
        private boolean premium = false;
        private String name;
        private JSONObject metadata;
        private JSONObject extras;

        public Builder setUrl(String url) {
            this.url = url;

            return this;
        }

        public Builder setPath(String path) {
            this.path = path;

            return this;
        }

        /**
         * Ignores its argument; returns this so chaining continues.
         */
        @Deprecated
        public Builder setLegacyFlag(boolean flag) {
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;

            return this;
        }

        public Builder setAuthor(String author) {
            this.author = author;

            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;

            return this;
        }

        public Builder setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;

            return this;
        }

        /**
         * Ignores its argument and does not touch name; returns this so chaining continues.
         */
        @Deprecated
        public Builder setLegacyName(String value) {
            return this;
        }

        public Builder setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;

            return this;
        }

        /**
         * Takes only a String although the stored tag is an Object.
         */
        public Builder setTag(String tag) {
            this.tag = tag;

            return this;
        }

        public Builder setVersion(int version) {
            this.version = version;

            return this;
        }

        public Builder setCached(boolean cached) {
            this.cached = cached;

            return this;
        }

        public Builder setPremium(boolean premium) {
            this.premium = premium;

            return this;
        }

        public ResourceInfo build() {
            return new ResourceInfo(this);
        }
    }
}
