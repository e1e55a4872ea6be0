/*
 * Sends GET and POST requests over HttpURLConnection and turns every outcome into an HttpResponse
 * carrying the caller's request tag, so callers get a status code instead of an exception. doGet,
 * post and postWithLogging each start a recursive attempt method at retry number zero. An attempt
 * builds the URL or form body, opens a connection and installs a hostname verifier for https. On a
 * 5xx status or a socket timeout it sleeps the stored retry interval and calls itself with
 * retryNumber + 1 until the stored retry count is reached. Bodies are parsed as a JSON object,
 * then as a JSON array, by parseStream, or are kept as raw bytes by readConnectionResponse for GET
 * image requests; the retry settings come from the shared PrefsStore.
 */
package cc.selvozo.linkaccount.http;

import android.content.Context;
import android.net.Network;
import android.os.Build;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cc.selvozo.linkaccount.prefs.PrefsStore;
import cc.selvozo.linkaccount.util.Constants.RequestPath;
import cc.selvozo.linkaccount.util.Logger;

/**
 * Each instance owns one PrefsStore reference and one buffer pool; the Context is used only to
 * fetch the PrefsStore singleton.
 */
public class HttpRequester {

    /**
     * Returned in place of an HTTP status when a SocketException or UnknownHostException ends an
     * attempt; such failures are not retried.
     */
    public final static int ERROR_NETWORK = -1009;
    public final static int ERROR_UNREACHABLE = -1234;
    public static final String IP_REGEX = "[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}";
    public PrefsStore prefsStore;
    /**
     * Used for both the connect and the read timeout whenever a caller passes zero or less.
     */
    public static final int DEFAULT_TIMEOUT_MS = 5000;

    /**
     * Static, so the list is shared by every instance; only the GET verifier rejects these hosts
     * before the default check runs.
     */
    public static String[] excludedHosts = {};

    public static final Pattern IP_PATTERN = Pattern.compile(IP_REGEX);

    /**
     * Supplies the 1024-byte read chunk in readBytes and backs its PoolingByteArrayOutputStream;
     * readBytes hands the chunk back in its finally block.
     */
    public final ByteArrayPool bufferPool;
    public static int BUFFER_SIZE = 1024 * 4;

    /**
     * Reset to zero by each attempt and then set from two System.currentTimeMillis readings; a
     * retry overwrites the value left by the earlier attempt, and instances shared across threads
     * share it.
     */
    public int elapsedMillis = 0;

    public static String[] getExcludedHosts() {
        return excludedHosts;
    }

    /**
     * Must be given a Context that PrefsStore.getInstance accepts, since retry count and interval
     * are read from that store on every attempt.
     */
    public HttpRequester(Context context) {
        prefsStore = PrefsStore.getInstance(context);
        bufferPool = new ByteArrayPool(BUFFER_SIZE);
    }

    /**
     * Reads only the first line of the stream, so a body spread over several lines is parsed from
     * its first line alone. An object is tried first, then an array; if neither parses, or the
     * stream is null, empty or fails with an IOException, the result holds only the tag and the
     * status code.
     */
    private HttpResponse parseStream(InputStream inputStream, int statusCode, String requestTag, boolean isVerbose) {
        HttpResponse response = new HttpResponse(requestTag, statusCode);
        if (inputStream != null) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String responseString = reader.readLine();
                // Bodies from the config-info and domain-IP paths are logged at info level when
                // verbose; every other body goes to debug.
                if (isVerbose
                        && (requestTag.contains(RequestPath.CONFIG_INFO.getPath())
                        || requestTag.contains(RequestPath.DOMAIN_IP.getPath()))) {
                    Logger.info("returned = " + responseString);
                } else {
                    Logger.debug("returned = " + responseString);
                }
                // readLine gives null on an empty body, which leaves the response with no JSON
                // attached.
                if (responseString != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(responseString);
                        response.setJsonObject(jsonObj);
                    } catch (JSONException e) {
                        // not a JSONObject
                        try {
                            JSONArray jsonArray = new JSONArray(responseString);
                            response.setJsonArray(jsonArray);
                        } catch (JSONException ex) {
                            // not a JSON
                            Logger.debug(ex);
                            // The early return still runs the finally block below, so the stream
                            // is closed on this path too.
                            return response;
                        }
                    }
                }
            } catch (IOException ex) {
                Logger.info(ex);
            } finally {
                try {
                    inputStream.close();
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException exception) {
                    Logger.info(exception);
                }
            }
        }
        return response;
    }

    /**
     * Keeps the body as raw bytes with no JSON parsing, and isVerbose is not consulted; an
     * IOException while reading leaves a response with only the tag and status.
     */
    private HttpResponse readConnectionResponse(HttpURLConnection connection, int statusCode, String requestTag, boolean isVerbose) {
        HttpResponse response;
        try {
            byte[] payload = readBytes(connection);
            response = new HttpResponse(requestTag, statusCode, payload);
        } catch (IOException e) {
            Logger.info(e);
            response = new HttpResponse(requestTag, statusCode);
        }
        return response;

    }

    /**
     * Copies the whole input stream into a pooled output stream sized from the Content-Length
     * header, reading 1024-byte chunks until read returns -1. The finally block closes the stream,
     * returns the chunk and closes the output stream whether reading succeeds or throws. A
     * connection that yields no stream raises IOException.
     */
    private byte[] readBytes(HttpURLConnection connection) throws IOException {
        PoolingByteArrayOutputStream contentStream = new PoolingByteArrayOutputStream(bufferPool, connection.getContentLength());
        InputStream inputStream = null;

        byte[] bytes = null;
        try {
            inputStream = connection.getInputStream();
            if (inputStream == null)
                throw new IOException();
            bytes = bufferPool.getBuffer(1024);
            int count;
            while ((count = inputStream.read(bytes)) != -1)
                contentStream.write(bytes, 0, count);

            return contentStream.toByteArray();
        } finally {
            if (inputStream != null)
                inputStream.close();
            bufferPool.returnBuffer(bytes);
            contentStream.close();
        }
    }

    //get request
    public HttpResponse doGet(Network network, String requestString, JSONObject postValue,
                     String requestTag, int timeout) {
        // Starts at retry number zero with verbose logging on; postValue becomes URL query
        // parameters, not a body.
        return doGetAttempt(network, requestString, postValue, requestTag, timeout, 0, true);
    }

    /**
     * One attempt, plus each retry by recursion; every recursive call rebuilds the URL and opens a
     * new connection.
     */
    private HttpResponse doGetAttempt(Network network, String requestString, JSONObject postValue, String requestTag, int timeout, int retryNumber, boolean isVerbose) {
        if (timeout <= 0) {
            timeout = DEFAULT_TIMEOUT_MS;
        }
        String queryString = "";
        // A URL carrying lm_type=image gets no query string. Otherwise each value is read with
        // getString, and a key whose value getString rejects is left out instead of failing the
        // request.
        if (!requestString.contains("lm_type=image")) {
            if (postValue != null) {
                JSONObject getParam = new JSONObject();
                for (Iterator<String> it = postValue.keys(); it.hasNext(); ) {
                    String key = it.next();
                    try {
                        getParam.put(key, postValue.getString(key));
                    } catch (JSONException ignore) {
                        // ignore
                    }
                }
                // Gives an empty string when postValue has no keys; for {"a":"1","b":"x y"} it
                // gives ?a=1&b=x+y, with pairs in the order names() returns them.
                queryString = buildQueryString(getParam);
            }
        }
        String beingUrl = requestString + queryString;
        HttpURLConnection connection = null;
        try {
            if (isVerbose && (requestString.contains(RequestPath.CONFIG_INFO.getPath())
                    || requestString.contains(RequestPath.DOMAIN_IP.getPath()))) {
                Logger.info("getting " + beingUrl);
            } else {
                Logger.debug("getting " + beingUrl);
            }
            elapsedMillis = 0;
            long startMillis = System.currentTimeMillis();
            URL url = new URL(beingUrl);
            // Below KitKat this replaces the process-wide default SSL socket factory with a
            // TlsSocketFactory around a TLSv1 context, which affects every HttpsURLConnection
            // created afterwards, not only this one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                SSLContext sslContext = SSLContext.getInstance("TLSv1");
                sslContext.init(null, null, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()));
            }

            // From Lollipop on, a non-null Network binds the connection to that network; otherwise
            // the default route is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && network != null) {
                connection = requestString.startsWith("https")
                        ? (HttpsURLConnection) network.openConnection(url)
                        : (HttpURLConnection) network.openConnection(url);
            } else {
                connection = requestString.startsWith("https")
                        ? (HttpsURLConnection) url.openConnection()
                        : (HttpURLConnection) url.openConnection();
            }

            if (requestString.startsWith("https")) {
                HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(final String host, final SSLSession sslSession) {
                        // An empty host and any host in excludedHosts fail before verifyHostName
                        // is reached.
                        if (TextUtils.isEmpty(host)) {
                            return false;
                        }
                        if (Arrays.asList(getExcludedHosts()).contains(host)) {
                            return false;
                        }
                        return verifyHostName(host, sslSession);
                    }
                };
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }

            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoInput(true);

            // when the server is addressed by IP, send its host name explicitly
            if (IP_PATTERN.matcher(url.getHost()).find()) {
                connection.setRequestProperty("Host", "api.login.example");
            }

            elapsedMillis = (int) (System.currentTimeMillis() - startMillis);
            // This call sends the request; any exception from here on is mapped by the catch
            // blocks below.
            int responseCode = connection.getResponseCode();
            // With a retry count of 2, a server that keeps answering 503 is tried three times
            // (retry numbers 0, 1 and 2). The interval is slept twice, and the third 503 is parsed
            // and returned.
            if (responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR
                    && retryNumber < prefsStore.getRetryCount()) {
                try {
                    // An interrupt during the sleep is only printed; the retry goes ahead anyway.
                    Thread.sleep(prefsStore.getRetryInterval());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return doGetAttempt(network, requestString, postValue, requestTag, timeout, retryNumber + 1, isVerbose);
            }

            HttpResponse response;
            try {
                // A non-200 status with an error stream is parsed from that stream. Otherwise, if
                // the tag rather than the URL carries lm_type=image, the body is kept as raw
                // bytes; everything else is parsed as JSON from the input stream. A non-200 status
                // without an error stream falls through to getInputStream, whose
                // FileNotFoundException leaves a response with only the status.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                        && connection.getErrorStream() != null) {
                    response = parseStream(connection.getErrorStream(), connection.getResponseCode(), requestTag, isVerbose);
                } else if (requestTag.contains("lm_type=image")) {
                    response = readConnectionResponse(connection, connection.getResponseCode(), requestTag, isVerbose);
                } else {
                    response = parseStream(connection.getInputStream(), connection.getResponseCode(), requestTag, isVerbose);
                }
            } catch (FileNotFoundException e) {
                Logger.info(e);
                response = parseStream(null, connection.getResponseCode(), requestTag, isVerbose);
            }

            return response;
        } catch (SocketException e) {
            Logger.info(e);
            return new HttpResponse(requestTag, ERROR_NETWORK);

        } catch (UnknownHostException e) {
            Logger.info(e);
            return new HttpResponse(requestTag, ERROR_NETWORK);
        } catch (SocketTimeoutException e) {
            // Timeouts share the retry budget with 5xx answers, since both pass retryNumber + 1;
            // once the budget is used up the status is -111.
            if (retryNumber < prefsStore.getRetryCount()) {
                try {
                    Thread.sleep(prefsStore.getRetryInterval());
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return doGetAttempt(network, requestString, postValue, requestTag, timeout, (retryNumber + 1), isVerbose);
            }
            return new HttpResponse(requestTag, -111);
        } catch (IOException e) {
            // A malformed URL is an IOException as well, so it ends here as status 500 without a
            // retry.
            Logger.info(e);
            return new HttpResponse(requestTag, HttpURLConnection.HTTP_INTERNAL_ERROR);
        } catch (NoSuchAlgorithmException e) {
            Logger.info(e);
            return new HttpResponse(requestTag, HttpURLConnection.HTTP_INTERNAL_ERROR);
        } catch (KeyManagementException e) {
            Logger.info(e);
            return new HttpResponse(requestTag, HttpURLConnection.HTTP_INTERNAL_ERROR);
        } catch (Exception e) {
            Logger.info(e);
            return new HttpResponse(requestTag, HttpURLConnection.HTTP_INTERNAL_ERROR);
        } finally {
            // Also runs after a recursive retry has returned, so each attempt disconnects its own
            // connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    //post request
    public HttpResponse post(JSONObject postValue, String requestString,
                    String requestTag, int timeout) {
        // Always uses the default network, since postAttempt takes no Network parameter.
        return postAttempt(postValue, requestString, requestTag, timeout, 0, true);
    }

    public HttpResponse postWithLogging(JSONObject postValue, String requestString,
                               String requestTag, int timeout, boolean isVerbose) {
        return postAttempt(postValue, requestString, requestTag, timeout, 0, isVerbose);
    }

    /**
     * The body format depends on the path. Log-report and accurate-info requests send postValue as
     * JSON text with a JSON content type; every other request sends URL-encoded form pairs built
     * from postValue's keys.
     */
    private HttpResponse postAttempt(JSONObject postValue, String requestString, String requestTag, int timeout, int retryNumber, boolean isVerbose) {
        HttpURLConnection connection = null;
        try {
            if (timeout <= 0) {
                timeout = DEFAULT_TIMEOUT_MS;
            }
            JSONObject jsonObject = new JSONObject();
            JSONObject logObject = new JSONObject();
            String postBody;
            // postValue must not be null; a null throws NullPointerException here or in keys(),
            // which the final catch reports as status 500.
            if (requestString.contains(RequestPath.LOG_REPORT.getPath())
                    || requestString.contains(RequestPath.ACCURATE_INFO.getPath())) {
                postBody = postValue.toString();
            } else {
                for (Iterator<String> it = postValue.keys(); it.hasNext(); ) {
                    String key = it.next();
                    try {
                        // Values are copied with get, so they keep their JSON types until toString
                        // is applied when the body is built.
                        jsonObject.put(key, postValue.get(key));
                        logObject.put(key, postValue.get(key));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                if (isVerbose && (requestString.contains(RequestPath.CONFIG_INFO.getPath())
                        || requestString.contains(RequestPath.DOMAIN_IP.getPath()))) {
                    Logger.info("posting to " + requestString);
                    Logger.info("Post value = " + logObject.toString(4));
                } else {
                    Logger.debug("posting to " + requestString);
                    Logger.debug("Post value = " + jsonObject.toString(4));
                }
                postBody = "";
                // Only values are URL-encoded with UTF-8, and keys go in as they are;
                // {"id":7,"name":"a b"} gives id=7&name=a+b& before the trailing & is removed.
                for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                    String key = it.next();
                    try {
                        postBody += String.format("%s=%s&", key, URLEncoder.encode(jsonObject.get(key).toString(), "utf-8"));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                // Removes the trailing &; with no keys the body stays empty.
                if (postBody.length() > 0) {
                    postBody = postBody.substring(0, postBody.length() - 1);
                }
            }

            URL url = new URL(requestString);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                SSLContext sslContext = SSLContext.getInstance("TLSv1");
                sslContext.init(null, null, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()));
            }

            // Unlike doGetAttempt, the connection is opened on the default network.
            connection = (HttpURLConnection) url.openConnection();

            if (requestString.startsWith("https")) {
                HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(final String host, final SSLSession sslSession) {
                        // This verifier has no empty-host or excludedHosts check of its own;
                        // verifyHostName still rejects empty hosts.
                        return verifyHostName(host, sslSession);
                    }
                };
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }

            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            if (requestString.contains(RequestPath.LOG_REPORT.getPath())
                    || requestString.contains(RequestPath.ACCURATE_INFO.getPath())) {
                connection.setRequestProperty("Content-Type", "application/json");
            }
            // The method and the request properties must be set before getOutputStream below,
            // which starts the request.
            connection.setRequestMethod("POST");
            elapsedMillis = 0;
            long startMillis = System.currentTimeMillis();

            elapsedMillis = (int) (System.currentTimeMillis() - startMillis);
            // OutputStreamWriter uses the platform default charset, which is UTF-8 on Android.
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(postBody);
            wr.flush();
            wr.close();

            // Same retry rule as GET: any status of 500 or above is retried while retryNumber is
            // below the stored retry count.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_INTERNAL_ERROR
                    && retryNumber < prefsStore.getRetryCount()) {
                try {
                    Thread.sleep(prefsStore.getRetryInterval());
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return postAttempt(postValue, requestString, requestTag, timeout, retryNumber + 1, isVerbose);
            }

            HttpResponse response;
            try {
                // POST never takes the raw-byte path; every body goes through parseStream. A 200
                // reads the input stream, other statuses prefer the error stream, and without one
                // getInputStream may throw FileNotFoundException, which leaves only the status.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    response = parseStream(connection.getInputStream(), connection.getResponseCode(), requestTag, isVerbose);
                } else if (connection.getErrorStream() != null) {
                    response = parseStream(connection.getErrorStream(), connection.getResponseCode(), requestTag, isVerbose);
                } else {
                    response = parseStream(connection.getInputStream(), connection.getResponseCode(), requestTag, isVerbose);
                }
            } catch (FileNotFoundException e) {
                Logger.info(e);
                response = parseStream(null, connection.getResponseCode(), requestTag, isVerbose);
            }

            return response;
        } catch (SocketException e) {
            Logger.info(e);
            return new HttpResponse(requestTag, ERROR_NETWORK);
        } catch (UnknownHostException e) {
            Logger.info(e);
            return new HttpResponse(requestTag, ERROR_NETWORK);
        } catch (SocketTimeoutException e) {
            if (retryNumber < prefsStore.getRetryCount()) {
                try {
                    Thread.sleep(prefsStore.getRetryInterval());
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return postAttempt(postValue, requestString, requestTag, timeout, retryNumber + 1, isVerbose);
            }
            return new HttpResponse(requestTag, -111);
        } catch (IOException e) {
            Logger.info(e);
            return new HttpResponse(requestTag, HttpURLConnection.HTTP_INTERNAL_ERROR);
        } catch (NoSuchAlgorithmException e) {
            Logger.info(e);
            return new HttpResponse(requestTag, HttpURLConnection.HTTP_INTERNAL_ERROR);
        } catch (KeyManagementException e) {
            Logger.info(e);
            return new HttpResponse(requestTag, HttpURLConnection.HTTP_INTERNAL_ERROR);
        } catch (Exception e) {
            Logger.info(e);
            // NetworkOnMainThreadException, which Android throws for network access on the main
            // thread, also ends here as status 500, with an extra log line.
            if (e instanceof NetworkOnMainThreadException) {
                Logger.info("AuthSdk Error: Don't call our synchronous methods on the main thread!!!");
            }
            return new HttpResponse(requestTag, HttpURLConnection.HTTP_INTERNAL_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Static and shared by both verifiers. A host matching IP_PATTERN is checked as the fixed host
     * name, so a server reached by address must present a certificate for that name; any other
     * host is passed unchanged to the platform default verifier.
     */
    private static boolean verifyHostName(String host, SSLSession sslSession) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        // a server addressed by IP presents the certificate of its host name
        String expectedHost = IP_PATTERN.matcher(host).find() ? "api.login.example" : host;
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(expectedHost, sslSession);
    }

    /**
     * Builds ?k1=v1&k2=v2 from every name in the object, URL-encoding values with UTF-8 but not
     * names; {"q":"a&b"} gives ?q=a%26b. A null object or one with no names gives an empty string.
     * Any JSONException or encoding failure makes the whole result null instead of a partial
     * string.
     */
    private String buildQueryString(JSONObject jsonObject) {
        StringBuilder queryString = new StringBuilder();
        if (jsonObject != null) {
            JSONArray jsonNames = jsonObject.names();
            if (jsonNames != null) {
                boolean firstPair = true;
                for (int i = 0, size = jsonNames.length(); i < size; i++) {
                    try {
                        String jsonName = jsonNames.getString(i);
                        if (firstPair) {
                            queryString.append("?");
                            firstPair = false;
                        } else {
                            queryString.append("&");
                        }
                        String jsonValue = jsonObject.getString(jsonName);
                        queryString.append(jsonName).append("=").append(URLEncoder.encode(jsonValue, "utf-8"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        }
        return queryString.toString();
    }

}
