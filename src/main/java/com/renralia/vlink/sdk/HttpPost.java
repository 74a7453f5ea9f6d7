/*
 * Sends form-style POST bodies over HttpURLConnection and reads each reply back as a single
 * string. sendHttpPost writes params to a caller-given URL, and sendErrorHttpPost writes them,
 * with sessionId appended as error_code, to a fixed error-report URL. Neither send method reads a
 * response. getHttpPostResponseData picks one of them by comparing the URL, then passes the open
 * connection to readHttpPostResponse, which reads the reply and then disconnects. Both send
 * methods use 8-second connect and read timeouts, and they log and swallow any failure rather than
 * throwing it.
 */
package com.renralia.vlink.sdk;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpPost {
    /**
     * Returns a connection whose body has already been written, leaving the response unread. It
     * returns null when the URL is malformed or openConnection throws, because
     * MalformedURLException is an IOException and is caught before httpConnection is assigned.
     */
    public static HttpURLConnection sendHttpPost(String url, String params, String sessionId) {
        HttpURLConnection httpConnection = null;

        try {
            // Create a URL for the desired page
            URL u = new URL(url);
            // Open a connection to that URL.
            httpConnection = (HttpURLConnection) u.openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setConnectTimeout(8000);
            httpConnection.setReadTimeout(8000);
            httpConnection.setUseCaches(false);
            httpConnection.setDoInput(true);
            // setDoOutput(true) must come before getOutputStream, which otherwise throws
            // ProtocolException.
            httpConnection.setDoOutput(true);
            VLinkUtil.log(String.format("URL=%s", u));
            VLinkUtil.log(String.format("PARAMS=%s", params));

            OutputStream outStream = httpConnection.getOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(outStream);
            // The length comes from the byte array, not from the string, so multibyte characters
            // are counted correctly: a one-character "é" becomes two bytes in UTF-8.
            bos.write(params.getBytes(), 0, params.getBytes().length);
            bos.flush();
            // Closing the buffered stream also closes the connection's output stream and ends the
            // body; the connection stays open for reading the reply.
            bos.close();
        } catch (SocketTimeoutException e) {
            VLinkUtil.log(String.format("Request timed out (%s)", e));
            // Timeout fallback: the request data is resent to the error-report endpoint with
            // sessionId attached, and that connection is discarded here.
            sendErrorHttpPost(params, sessionId);
        } catch (IOException e) {
            VLinkUtil.log(String.format("Request failed out (%s)", e));
        } catch (Throwable e) {
            VLinkUtil.log(String.format("Runtime exception (%s)", e));
        }

        // The caller may receive null or a connection whose write failed; readHttpPostResponse
        // then throws, and getHttpPostResponseData turns that into a null result.
        return httpConnection;
    }

    /**
     * Returns the body on HTTP 200, "-1" for any other status that has a body, and null for an
     * empty body or any failure. A read timeout raised while reading the reply causes the same
     * params to be resent to the error-report URL, and that reply is returned instead.
     */
    public static String getHttpPostResponseData(String url, String params, String sessionId) {
        String stringResponse = null;

        try {
            HttpURLConnection con = null;
            // The match is on the exact string, so the same address without its trailing slash
            // goes through sendHttpPost.
            if (url.equals("https://reports.example/api/error_report/")) {
                con = sendErrorHttpPost(params, sessionId);
            } else {
                con = sendHttpPost(url, params, sessionId);
            }
            stringResponse = readHttpPostResponse(con);
        } catch (SocketTimeoutException e) {
            VLinkUtil.log(String.format("ResponseData Request timed out (%s)", e));
            try {
                HttpURLConnection con = sendErrorHttpPost(params, sessionId);
                stringResponse = readHttpPostResponse(con);
            } catch (Exception e2) {
                VLinkUtil.log(String.format("Exception (%s)", e2));
            }
        } catch (Exception e) {
            VLinkUtil.log(String.format("Exception (%s)", e));
        }

        return stringResponse;
    }


    /**
     * レスポンスを取得する
     *
     * @return レスポンスデータ
     */
    private static String readHttpPostResponse(HttpURLConnection con) throws Exception {
        // Reads the whole reply into one string and always disconnects the connection in finally,
        // so the connection cannot be reused afterwards; errors are rethrown to the caller.
        String recvData = "";
        StringBuffer sb = new StringBuffer();

        Integer responseCode = null;
        try {
            // getResponseCode waits for the status line, so a read timeout usually surfaces here
            // as the SocketTimeoutException that getHttpPostResponseData handles.
            responseCode = con.getResponseCode();
            VLinkUtil.log(String.format("responseCode: %s", responseCode));
            InputStream in;
            // Codes of 400 and above are read from the error stream; every other code, including
            // 3xx, is read from the normal input stream.
            if (responseCode >= 400) { //ステータスコードが400系または500系の場合
                in = con.getErrorStream(); //getErrorStreamを利用
            } else { // 正常系
                in = con.getInputStream();
            }

            final InputStreamReader inputStreamReader = new InputStreamReader(in);
            final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = "";
            // readLine drops line terminators, so a body of "a\nb" is returned as "ab".
            while ((line = bufferedReader.readLine()) != null)
                sb.append(line);
            recvData = sb.toString();
            VLinkUtil.log(String.format("stringResponse: %s", recvData));
        } catch (Exception e) {
            VLinkUtil.log(String.format("Failed to read response. (%s)", e.getMessage()));
            // The exception is rethrown after logging so the caller can tell a timeout apart from
            // other failures.
            throw e;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        // 異常系レスポンスコードの判定
        if (recvData == null || recvData.length() == 0) {
            return null;
        }

        // Any nonempty reply with a status other than 200 collapses to "-1": a 201 reply with body
        // "ok" returns "-1", and so does a 500 reply carrying error JSON.
        if (responseCode != null && responseCode != HttpURLConnection.HTTP_OK) {
            if (!recvData.equals("-1")) {
                recvData = "-1";
            }
            VLinkUtil.log(String.format("HTTP ResponseCode: %s", responseCode));
        }

        return recvData;
    }

    /**
     * Uses the same timeouts and the same swallow-and-log handling as sendHttpPost, and likewise
     * returns the connection with its response unread.
     */
    public static HttpURLConnection sendErrorHttpPost(String params, String sessionId) {
        HttpURLConnection httpConnection = null;

        try {
            // Create a URL for the desired page
            URL u = new URL("https://reports.example/api/error_report/");

            // Open a connection to that URL.
            httpConnection = (HttpURLConnection) u.openConnection();

            // Create a POST request
            httpConnection.setRequestMethod("POST");

            // Others
            httpConnection.setConnectTimeout(8000);
            httpConnection.setReadTimeout(8000);

            httpConnection.setUseCaches(false);
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);

            // For params "a=1" and sessionId "s9" the body is "a=1&error_code=s9"; a null
            // sessionId is formatted as "null".
            String ep = params + String.format("&error_code=%s", sessionId);
            VLinkUtil.log(String.format("ERROR_URL=%s", u));
            VLinkUtil.log(String.format("ERROR_PARAMS=%s", ep));

            DataOutputStream output = new DataOutputStream(httpConnection.getOutputStream());
            // writeBytes writes one byte per char, taking its low eight bits.
            output.writeBytes(ep);
            output.flush();
            output.close();
        } catch (SocketTimeoutException e) {
            VLinkUtil.log(String.format("Request timed out (%s)", e));
        } catch (IOException e) {
            VLinkUtil.log(String.format("Request failed (%s)", e));
        } catch (Throwable e) {
            VLinkUtil.log(String.format("Runtime exception (%s)", e));
        }

        return httpConnection;
    }
}
