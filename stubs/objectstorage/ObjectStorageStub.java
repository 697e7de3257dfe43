/*
 * Answers HTTP object-storage requests from in-memory maps, keyed by bucket and then object key,
 * on an embedded Jetty server.
 */
package objectstorage;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ch.qos.logback.classic.Level;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;
import org.springframework.util.StreamUtils;

/**
 * Stand-in for the Aliyun OSS and ECS S3 servers that FS_Ali and FS_CMB talk to (not a product
 * server): it keeps buckets and objects (bytes, user metadata, content type) in memory and answers
 * the path-style requests those two clients send. The dialect is told by the Authorization header:
 * "OSS ..." uses x-oss-meta-* headers, any other x-amz-meta-*.
 *
 * Run: ObjectStorageStub &lt;port&gt;
 */
public class ObjectStorageStub extends AbstractHandler {

    private static final String S3_NAMESPACE = "http://s3.amazonaws.com/doc/2006-03-01/";

    private static class StoredObject {
        byte[] data;
        String contentType;
        Map<String, String> userMetadata = new TreeMap<String, String>();
        Date lastModified = new Date();
    }

    private final Map<String, Date> buckets = new ConcurrentHashMap<String, Date>();
    private final Map<String, Map<String, StoredObject>> objects = new ConcurrentHashMap<String, Map<String, StoredObject>>();

    /** Starts the stand-in on the port (0: a free one) of localhost. */
    public static Server start(int port) throws Exception {
        Server server = new Server(new java.net.InetSocketAddress("localhost", port));
        server.setHandler(new ObjectStorageStub());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        Server server = start(Integer.parseInt(args[0]));
        System.out.println("object storage stand-in on " + server.getURI());
        server.join();
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        baseRequest.setHandled(true);
        String auth = request.getHeader("Authorization");
        // The Authorization header only picks the metadata prefix. Its signature is never
        // verified, whereas OSS and S3 reject requests whose signature does not match.
        boolean oss = auth != null && auth.startsWith("OSS");
        String metaPrefix = oss ? "x-oss-meta-" : "x-amz-meta-";
        String path = URLDecoder.decode(request.getRequestURI().replace("+", "%2B"), "UTF-8").substring(1);
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        String method = request.getMethod();

        if (bucket.isEmpty()) {
            listBuckets(response, !oss);
        } else if (key.isEmpty() && "PUT".equals(method)) {
            buckets.putIfAbsent(bucket, new Date());
            objects.putIfAbsent(bucket, new ConcurrentHashMap<String, StoredObject>());
        } else if (!objects.containsKey(bucket)) {
            error(response, "NoSuchBucket", "The specified bucket does not exist.");
        } else if ("PUT".equals(method)) {
            StoredObject object = new StoredObject();
            object.data = StreamUtils.copyToByteArray(request.getInputStream());
            object.contentType = request.getContentType();
            for (String name : Collections.list(request.getHeaderNames())) {
                if (name.toLowerCase(Locale.ROOT).startsWith(metaPrefix)) {
                    object.userMetadata.put(name.substring(metaPrefix.length()).toLowerCase(Locale.ROOT), request.getHeader(name));
                }
            }
            objects.get(bucket).put(key, object);
            response.setHeader("ETag", "\"" + DigestUtils.md5DigestAsHex(object.data) + "\"");
        } else if (!objects.get(bucket).containsKey(key)) {
            error(response, "NoSuchKey", "The specified key does not exist.");
        } else if ("DELETE".equals(method)) {
            objects.get(bucket).remove(key);
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            StoredObject object = objects.get(bucket).get(key);
            response.setHeader("Content-Type", object.contentType != null ? object.contentType : "application/octet-stream");
            response.setHeader("Content-Length", String.valueOf(object.data.length));
            response.setHeader("ETag", "\"" + DigestUtils.md5DigestAsHex(object.data) + "\"");
            response.setHeader("Last-Modified", httpDate(object.lastModified));
            for (Map.Entry<String, String> entry : object.userMetadata.entrySet()) {
                response.setHeader(metaPrefix + entry.getKey(), entry.getValue());
            }
            if ("GET".equals(method)) {
                // The whole body is sent on every GET, and a Range header is ignored, unlike OSS
                // and S3.
                response.getOutputStream().write(object.data);
            }
        }
    }

    private void listBuckets(HttpServletResponse response, boolean s3) throws IOException {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListAllMyBucketsResult")
                .append(s3 ? " xmlns=\"" + S3_NAMESPACE + "\"" : "")
                .append("><Owner><ID>stub</ID><DisplayName>stub</DisplayName></Owner><Buckets>");
        for (Map.Entry<String, Date> bucket : new TreeMap<String, Date>(buckets).entrySet()) {
            xml.append("<Bucket><Name>").append(bucket.getKey()).append("</Name><CreationDate>")
                    .append(iso.format(bucket.getValue())).append("</CreationDate></Bucket>");
        }
        xml.append("</Buckets></ListAllMyBucketsResult>");
        response.setContentType("application/xml");
        response.getOutputStream().write(xml.toString().getBytes("UTF-8"));
    }

    private void error(HttpServletResponse response, String code, String message) throws IOException {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        response.setContentType("application/xml");
        response.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                + "</Code><Message>" + message + "</Message><RequestId>stub</RequestId></Error>").getBytes("UTF-8"));
    }

    private static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

}
