package com.torrotix.drivers.file;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Posts files to the server's file submission URL as one multipart request: the part "storeBase"
 * names the server directory the files go to, "pathSeparator" the separator used in the file part
 * names, and each file is a part named by its path below that directory.
 */
final class FileUpload {

    private FileUpload() {
    }

    /**
     * @param files each file by its path below the store directory
     * @throws IOException if the server does not answer with a 2xx status
     */
    static void post(HttpClient client, URL url, String authHeaderName, String authToken, String storeBase,
            Map<String, File> files)
    throws IOException {
        Charset utf8 = Charset.forName("UTF-8");
        ContentType text = ContentType.create("text/plain", utf8);
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.setCharset(utf8);
        entity.addTextBody("storeBase", storeBase, text);
        entity.addTextBody("pathSeparator", File.separator, text);
        for (Map.Entry<String, File> file : files.entrySet()) {
            entity.addBinaryBody(file.getKey(), file.getValue(),
                ContentType.APPLICATION_OCTET_STREAM, file.getValue().getName());
        }

        HttpPost post = new HttpPost(url.toString());
        if (authHeaderName != null && authToken != null) {
            post.addHeader(authHeaderName, authToken);
        }
        post.setEntity(entity.build());

        try {
            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            EntityUtils.consumeQuietly(response.getEntity());
            if (status < 200 || status >= 300) {
                throw new IOException("Transfer failed with status: " + status);
            }
        }
        finally {
            post.releaseConnection();
        }
    }
}
