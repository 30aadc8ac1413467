/*
 * Builds a multipart/form-data request body by hand and hands the raw network response to the
 * caller. getBody writes each text field from getParams, then each file from getByteData, each
 * part opened by a boundary line, and ends with the closing boundary; getBodyContentType announces
 * the same boundary so the server can split the parts. Subclasses supply the content by overriding
 * getParams and getByteData. parseNetworkResponse passes the response through unparsed, and
 * deliverResponse gives it to the listener.
 */
package de.norrebex.slmapi.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A Volley request that posts a multipart/form-data body: the text fields of getParams() and the
 * files of getByteData(). The listener gets the whole network response.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    private final String twoHyphens = "--";
    private final String lineEnd = "\r\n";
    /**
     * Fixed for the life of the request, so header and body name the same boundary; it differs
     * between requests created in different milliseconds. A multipart boundary must not occur
     * inside any part's content.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();

    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    @Override
    public String getBodyContentType() {
        // This boundary must be the very one written in getBody, or the server can't find the
        // parts.
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Example: one field a=b and no files give --B CRLF, the Content-Disposition line naming
        // a, an empty line, b CRLF, then --B-- CRLF, where B is the boundary.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    writeText(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineEnd
                            + lineEnd + entry.getValue() + lineEnd);
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    writeText(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + part.getFileName() + "\"" + lineEnd
                            + "Content-Type: " + part.getType() + lineEnd + lineEnd);
                    // File bytes are written raw, without any encoding; the CRLF after them ends
                    // the part before the next boundary line.
                    bos.write(part.getContent());
                    bos.write(lineEnd.getBytes("UTF-8"));
                }
            }
            // The closing delimiter has two hyphens on each side of the boundary; without it the
            // server can't tell that the last part is complete.
            bos.write((twoHyphens + boundary + twoHyphens + lineEnd).getBytes("UTF-8"));
        } catch (IOException e) {
            // On an IOException the stack trace is printed and the bytes written so far are sent.
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    /** Writes the boundary line of a part followed by its header text. */
    private void writeText(ByteArrayOutputStream bos, String partHeader) throws IOException {
        bos.write((twoHyphens + boundary + lineEnd + partHeader).getBytes("UTF-8"));
    }

    /**
     * The files to send, by form field name. None by default.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Returning null skips the file loop in getBody, so only text fields are sent.
        return null;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The cache entry is built from the response's headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // Volley's default delivery runs this on the main thread.
        mListener.onResponse(response);
    }

    /**
     * One file of the body: its name, bytes and MIME type.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] data, String type) {
            // The byte array is kept by reference, so changes to it before the body is built go
            // into the request.
            this.fileName = fileName;
            this.content = data;
            this.type = type;
        }

        String getFileName() {
            return fileName;
        }

        byte[] getContent() {
            return content;
        }

        String getType() {
            return type;
        }
    }
}
