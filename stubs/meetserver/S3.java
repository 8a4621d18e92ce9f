// Stand-in for Amazon S3, Cognito Identity and CloudFront: the object, multipart-upload and identity/credentials calls the AWS SDK makes, and /cf/<region>/<key> reads.
package meetserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

/**
 * Objects live in memory, by bucket and key, and are reached path-style at /<bucket>/<key>;
 * signatures are not checked. /cf/<region>/<key> reads key from the bucket whose name ends in
 * "-<region>", as the app's CloudFront URLs do. Cognito Identity's JSON calls (GetId,
 * GetCredentialsForIdentity, GetOpenIdToken) are chosen by X-Amz-Target at any path.
 */
public class S3 {
	private static class Obj {
		byte[] data;
		String type;
		String etag;
	}

	private static class Upload {
		String bucket, key, type;
		final TreeMap<Integer, byte[]> parts = new TreeMap<>();
	}

	private final Map<String, Map<String, Obj>> buckets = new HashMap<>();
	private final Map<String, Upload> uploads = new HashMap<>();
	private final Map<String, String> identities = new HashMap<>();	// identityId -> pool id
	private final SecureRandom random = new SecureRandom();

	/** True for the requests this class answers: Cognito calls, CloudFront reads and signed S3 calls. */
	static boolean accepts(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		return ex.getRequestHeaders().getFirst("X-Amz-Target") != null
				|| ex.getRequestURI().getPath().startsWith("/cf/")
				|| (auth != null && auth.startsWith("AWS"));
	}

	void serve(HttpExchange ex) throws IOException {
		String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		byte[] body = readAll(ex.getRequestBody());
		if (target != null) {
			cognito(ex, target.substring(target.lastIndexOf('.') + 1), new String(body, StandardCharsets.UTF_8));
			return;
		}
		if (path.startsWith("/cf/")) {
			String[] rk = path.substring(4).split("/", 2);
			Obj o = rk.length < 2 ? null : find(rk[0], rk[1]);
			if (o == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), method);
			} else {
				ex.getResponseHeaders().set("ETag", o.etag);
				send(ex, 200, o.type, o.data, method);
			}
			return;
		}
		String[] bk = path.substring(1).split("/", 2);
		String bucket = bk[0];
		String key = bk.length < 2 ? "" : bk[1];
		Map<String, String> q = MeetServer.query(ex.getRequestURI().getRawQuery());
		String uploadId = q.get("uploadId");
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (bucket.isEmpty() || key.isEmpty()) {
			error(ex, 400, "InvalidRequest", "Only objects are served here");
		} else if ("PUT".equals(method)) {
			byte[] data = isChunked(ex) ? unchunk(body) : body;
			String etag = '"' + md5(data) + '"';
			if (uploadId != null) {
				synchronized (this) {
					Upload u = uploads.get(uploadId);
					if (u == null) {
						error(ex, 404, "NoSuchUpload", uploadId);
						return;
					}
					u.parts.put(Integer.parseInt(q.get("partNumber")), data);
				}
			} else {
				put(bucket, key, data, type);
			}
			ex.getResponseHeaders().set("ETag", etag);
			send(ex, 200, null, new byte[0], method);
		} else if ("POST".equals(method) && String.valueOf(ex.getRequestURI().getRawQuery()).matches("(.*&)?uploads(=.*|&.*)?")) {
			Upload u = new Upload();
			u.bucket = bucket;
			u.key = key;
			u.type = type;
			String id = UUID.randomUUID().toString();
			synchronized (this) {
				uploads.put(id, u);
			}
			xml(ex, "<InitiateMultipartUploadResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Bucket>" + esc(bucket) + "</Bucket><Key>" + esc(key) + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
		} else if ("POST".equals(method) && uploadId != null) {
			Upload u;
			synchronized (this) {
				u = uploads.remove(uploadId);
			}
			if (u == null) {
				error(ex, 404, "NoSuchUpload", uploadId);
				return;
			}
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (byte[] part : u.parts.values()) {
				all.write(part);
			}
			Obj o = put(bucket, key, all.toByteArray(), u.type);
			xml(ex, "<CompleteMultipartUploadResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Location>http://" + ex.getRequestHeaders().getFirst("Host") + "/" + esc(bucket) + "/" + esc(key) + "</Location><Bucket>" + esc(bucket) + "</Bucket><Key>" + esc(key) + "</Key><ETag>" + esc(o.etag) + "</ETag></CompleteMultipartUploadResult>");
		} else if ("DELETE".equals(method)) {
			synchronized (this) {
				if (uploadId != null) {
					uploads.remove(uploadId);
				} else if (buckets.containsKey(bucket)) {
					buckets.get(bucket).remove(key);
				}
			}
			send(ex, 204, null, new byte[0], method);
		} else if ("GET".equals(method) || "HEAD".equals(method)) {
			Obj o;
			synchronized (this) {
				o = buckets.containsKey(bucket) ? buckets.get(bucket).get(key) : null;
			}
			if (o == null) {
				error(ex, 404, "NoSuchKey", key);
			} else {
				ex.getResponseHeaders().set("ETag", o.etag);
				send(ex, 200, o.type, o.data, method);
			}
		} else {
			error(ex, 405, "MethodNotAllowed", method);
		}
	}

	private synchronized Obj put(String bucket, String key, byte[] data, String type) {
		Obj o = new Obj();
		o.data = data;
		o.type = type != null ? type : URLConnection.guessContentTypeFromName(key);
		o.etag = '"' + md5(data) + '"';
		buckets.computeIfAbsent(bucket, b -> new HashMap<>()).put(key, o);
		return o;
	}

	/** The object at key in the bucket whose name ends in "-region". */
	private synchronized Obj find(String region, String key) {
		for (Map.Entry<String, Map<String, Obj>> e : buckets.entrySet()) {
			if (e.getKey().endsWith("-" + region) && e.getValue().containsKey(key)) {
				return e.getValue().get(key);
			}
		}
		return null;
	}

	// ---- Cognito Identity --------------------------------------------------------------------

	private void cognito(HttpExchange ex, String op, String json) throws IOException {
		String id = field(json, "IdentityId");
		String out;
		synchronized (this) {
			if (op.equals("GetId")) {
				String pool = field(json, "IdentityPoolId");
				if (pool == null) {
					jsonError(ex, "InvalidParameterException", "IdentityPoolId is required");
					return;
				}
				String region = pool.contains(":") ? pool.substring(0, pool.indexOf(':')) : "us-east-1";
				id = region + ":" + UUID.randomUUID();
				identities.put(id, pool);
				out = "{\"IdentityId\":\"" + id + "\"}";
			} else if (op.equals("GetCredentialsForIdentity") || op.equals("GetOpenIdToken")) {
				if (id == null || !identities.containsKey(id)) {
					jsonError(ex, "ResourceNotFoundException", "Identity '" + id + "' not found.");
					return;
				}
				if (op.equals("GetOpenIdToken")) {
					out = "{\"IdentityId\":\"" + id + "\",\"Token\":\"" + hex(32) + "\"}";
				} else {
					long exp = System.currentTimeMillis() / 1000 + 3600;
					out = "{\"IdentityId\":\"" + id + "\",\"Credentials\":{\"AccessKeyId\":\"ASIA" + hex(8).toUpperCase()
							+ "\",\"SecretKey\":\"" + hex(20) + "\",\"SessionToken\":\"" + hex(32) + "\",\"Expiration\":" + exp + "}}";
				}
			} else {
				jsonError(ex, "UnknownOperationException", op);
				return;
			}
		}
		send(ex, 200, "application/x-amz-json-1.1", out.getBytes(StandardCharsets.UTF_8), "POST");
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\/", "/") : null;
	}

	private static void jsonError(HttpExchange ex, String type, String message) throws IOException {
		ex.getResponseHeaders().set("x-amzn-ErrorType", type);
		String out = "{\"__type\":\"" + type + "\",\"message\":\"" + message.replace("\"", "'") + "\"}";
		send(ex, 400, "application/x-amz-json-1.1", out.getBytes(StandardCharsets.UTF_8), "POST");
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	// ---- HTTP --------------------------------------------------------------------------------

	private static boolean isChunked(HttpExchange ex) {
		String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
		String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
		return (sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"));
	}

	/** Decodes an aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n", ending with a 0 size. */
	static byte[] unchunk(byte[] body) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int at = 0;
		while (at < body.length) {
			int eol = at;
			while (eol + 1 < body.length && !(body[eol] == '\r' && body[eol + 1] == '\n')) {
				eol++;
			}
			String head = new String(body, at, eol - at, StandardCharsets.ISO_8859_1);
			int size = Integer.parseInt(head.split(";", 2)[0].trim(), 16);
			if (size == 0) {
				break;
			}
			if (eol + 2 + size > body.length) {
				throw new IOException("truncated aws-chunked body");
			}
			out.write(body, eol + 2, size);
			at = eol + 2 + size + 2;
		}
		return out.toByteArray();
	}

	private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
		String out = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + esc(message) + "</Message></Error>";
		send(ex, status, "application/xml", out.getBytes(StandardCharsets.UTF_8), ex.getRequestMethod());
	}

	private static void xml(HttpExchange ex, String doc) throws IOException {
		send(ex, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + doc).getBytes(StandardCharsets.UTF_8), "POST");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body, String method) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		if ("HEAD".equals(method)) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(status, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				bo.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return bo.toByteArray();
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
