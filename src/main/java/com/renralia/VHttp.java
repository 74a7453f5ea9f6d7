/*
 * Runs one HTTP request on an AsyncTask worker thread and hands its progress, final status and
 * body to a listener on the main thread. Callers set a URL, optional Basic credentials, headers,
 * form parameters and a timeout, then execute it. doInBackground applies these to an
 * HttpURLConnection, sends the parameters as a URL-encoded body, and reads the response into
 * mResponse. Failures become status codes with the exception message as the body, so finished
 * receives successes and failures alike.
 */
package com.renralia;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class VHttp extends AsyncTask<Void, Float, Integer> {
    /**
     * Both callbacks run on the main thread, through onProgressUpdate and onPostExecute; progress
     * gets a fraction between 0 and 1.
     */
    public interface VHttpListener {
        void progress(float progress);

        void finished(int statusCode, byte[] data);
    }

    private String mUrl;
    private String basicInfo;
    private Map<String, String> mHeaderMap;
    private Map<String, String> mParamMap;

    private int mTimeout = 8000;
    /**
     * Starts empty so finished gets a non-null array even when no branch stores a body.
     */
    private byte[] mResponse = new byte[0];

    private VHttpListener listener;

    public VHttp(String url, VHttpListener listener) {
        this.listener = listener;
        this.mUrl = url;
    }

    public VHttp(String url, String basicInfo, VHttpListener listener) {
        this.listener = listener;
        this.mUrl = url;
        this.basicInfo = basicInfo;
    }

    /**
     * Takes seconds and stores milliseconds, so setTimeout(5) gives 5000 ms for both connecting
     * and reading.
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout * 1000;
    }

    public void setHeader(String key, String value) {
        if (mHeaderMap == null) {
            mHeaderMap = new HashMap<>();
        }
        mHeaderMap.put(key, value);
    }

    public void setParam(String key, String value) {
        if (mParamMap == null) {
            mParamMap = new HashMap<>();
        }
        mParamMap.put(key, value);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        int statusCode = 0;

        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(mUrl).openConnection();
            con.setConnectTimeout(mTimeout);
            con.setReadTimeout(mTimeout);
            con.setUseCaches(false);

            // The credentials string is Base64-encoded as given, without line breaks; a null or
            // empty string sends no Authorization header.
            if (basicInfo != null && !"".equals(basicInfo)) {
                con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(basicInfo.getBytes(), Base64.NO_WRAP));
            }

            // Request headers
            if (mHeaderMap != null) {
                for (String key : mHeaderMap.keySet()) {
                    con.setRequestProperty(key, mHeaderMap.get(key));
                }
                mHeaderMap.clear();
                mHeaderMap = null;
            }

            // Form-encoded request body
            if (mParamMap != null) {
                // Pairs are joined as key=value with &, in HashMap iteration order; for example
                // {a: "1 2"} becomes "a=1%202".
                StringBuilder sb = new StringBuilder();
                for (String key : mParamMap.keySet()) {
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    sb.append(commonEncode(key)).append("=").append(commonEncode(mParamMap.get(key)));
                }
                mParamMap.clear();
                mParamMap = null;

                byte[] data = sb.toString().getBytes();
                // Enabling output makes HttpURLConnection send a POST, and the fixed length sets
                // Content-Length so the body is streamed rather than buffered.
                con.setDoOutput(true);
                con.setFixedLengthStreamingMode(data.length);

                OutputStream os = null;
                try {
                    os = con.getOutputStream();
                    os.write(data);
                    os.flush();
                } finally {
                    if (os != null) {
                        os.close();
                    }
                }
            }

            // Response body
            InputStream is = null;
            // This is -1 when the server sends no Content-Length, which takes the else branch
            // below.
            int size = con.getContentLength();
            statusCode = con.getResponseCode();
            // For 4xx and 5xx getInputStream throws, so the error body is read instead.
            is = statusCode >= 400 ? con.getErrorStream() : con.getInputStream();
            if (is == null) {
                is = new ByteArrayInputStream(new byte[0]);
            }

            // With a known length the array is sized up front and progress is reported after each
            // read; for a size of 2000 read as 1500 and then 500 bytes, progress goes 0.75, then
            // 1.0.
            if (size > 0) {
                mResponse = new byte[size];

                int offset = 0;
                int nRead = 0;
                try {
                    // The loop ends once size bytes have arrived, or earlier when read returns
                    // -1; a read of 0 bytes at the end would return 0 rather than -1.
                    while (offset < size && (nRead = is.read(mResponse, offset, size - offset)) >= 0) {
                        offset += nRead;
                        publishProgress(offset / (float) size);
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }

            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                int nRead = 0;
                // Without a length the body is copied in 1 MiB blocks until end of stream, and
                // progress is reported only once, as 1, afterwards.
                int blockSize = 1024 * 1024;
                byte[] buffer = new byte[blockSize];

                try {
                    while ((nRead = is.read(buffer)) >= 0) {
                        baos.write(buffer, 0, nRead);
                    }

                    mResponse = baos.toByteArray();
                } finally {
                    try {
                        baos.close();
                    } catch (Exception e) {
                    }
                    if (is != null) {
                        is.close();
                    }
                }

                publishProgress(1f);
            }

        } catch (SocketTimeoutException e) {
            // A connect or read timeout becomes 408; this catch must come before IOException
            // because SocketTimeoutException is a subclass of it.
            statusCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            if (e.getMessage() != null) {
                mResponse = e.getMessage().getBytes();
            } else {
                mResponse = new byte[0];
            }
        } catch (IOException e) {
            // Any other I/O failure, such as a malformed URL or a refused connection, becomes 404.
            statusCode = HttpURLConnection.HTTP_NOT_FOUND;
            if (e.getMessage() != null) {
                mResponse = e.getMessage().getBytes();
            } else {
                mResponse = new byte[0];
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory, for instance while allocating the body array, becomes 1001.
            statusCode = 1001;
            if (e.getMessage() != null) {
                mResponse = e.getMessage().getBytes();
            } else {
                mResponse = new byte[0];
            }
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        // A status still 0 becomes 9999, so a caller polling for a nonzero state sees that the
        // request has ended.
        if (statusCode == 0) {
            statusCode = 9999;
        }
        return statusCode;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        if (listener != null) {
            listener.progress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer statusCode) {
        if (listener != null) {
            listener.finished(statusCode, mResponse);
        }
    }

    /**
     * URLEncoder turns spaces into +, which is then rewritten to %20, and * and - are escaped as
     * %2a and %2d; "a b-c" becomes "a%20b%2dc". If encoding throws, the input is returned
     * unchanged.
     */
    private String commonEncode(String str) {
        try {
            str = URLEncoder.encode(str, "UTF-8").replace("*", "%2a").replace("-", "%2d").replace("+", "%20").replace(" ", "%20");
        } catch (Exception e) {
        }
        return str;
    }
}
