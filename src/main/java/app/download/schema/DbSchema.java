/*
 * Describes the three download tables as column arrays and turns one array into a CREATE TABLE
 * statement. DbHelper passes each array to createTable, and the key arrays name the columns a row
 * is matched by. Each column's SQL type comes from whether its name appears in TEXT_COLUMNS.
 */
package app.download.schema;

/**
 * Tables of the download database. Column order follows DownloadInfo.bindToStatement and
 * DownloadChunk.bindToStatement; keys are the columns a row is updated and deleted by.
 */
public class DbSchema {
    public static final String[] downloaderKeys = {"_id"};
    public static final String[] downloaderColumns = {"_id", "url", "savePath", "tempPath", "name", "chunkCount", "status",
            "curBytes", "totalBytes", "eTag", "onlyWifi", "force", "retryCount", "extra", "mimeType", "title",
            "notificationEnable", "notificationVisibility", "isFirstDownload", "isFirstSuccess", "needHttpsToHttpRetry",
            "downloadTime", "packageName", "md5", "retryDelay", "curRetryTime", "retryDelayStatus",
            "defaultHttpServiceBackUp", "chunkRunnableReuse", "retryDelayTimeArray", "chunkDowngradeRetry",
            "backUpUrlsStr", "backUpUrlRetryCount", "realDownloadTime", "retryScheduleMinutes", "independentProcess",
            "auxiliaryJsonobjectString", "iconUrl", "appVersionCode"};
    public static final String[] chunkKeys = {"_id", "chunkIndex"};
    public static final String[] chunkColumns = {"_id", "chunkIndex", "startOffset", "curOffset", "endOffset",
            "chunkContentLen", "hostChunkIndex"};
    public static final String[] segmentKeys = {"_id"};
    public static final String[] segmentColumns = {"_id", "info"};

    /** Text columns of the downloader table; every other column holds an integer. */
    private static final String TEXT_COLUMNS = ",url,savePath,tempPath,name,eTag,extra,mimeType,title,packageName,md5,"
            + "retryDelayTimeArray,backUpUrlsStr,auxiliaryJsonobjectString,iconUrl,info,";

    /**
     * Builds the statement column by column, and a null or unmatched primaryKey adds no PRIMARY
     * KEY. For segments with key "_id" the result is CREATE TABLE IF NOT EXISTS segments (_id
     * INTEGER PRIMARY KEY, info TEXT).
     */
    public static String createTable(String table, String[] columns, String primaryKey) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(columns[i])
                    .append(TEXT_COLUMNS.contains("," + columns[i] + ",") ? " TEXT" : " INTEGER");
            if (columns[i].equals(primaryKey)) {
                sql.append(" PRIMARY KEY");
            }
        }
        return sql.append(")").toString();
    }
}
