package sdk.download.core.engine.common.network;

import java.io.IOException;
import java.io.InputStream;

import downloader.network.Connection;

/** A GET response with a body; end() releases it. */
public interface Response2 extends Connection {
    InputStream getInputStream() throws IOException;

    void end();
}
