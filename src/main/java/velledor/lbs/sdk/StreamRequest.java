package velledor.lbs.sdk;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;

/**
 * Volley GET request that delivers the response body as a byte stream
 */
class StreamRequest extends Request {
    private Response.Listener<ByteArrayInputStream> responseListener;

    @Override
    protected void deliverResponse(Object o) {
        // Request is used as a raw type, so Volley passes Object here. The cast relies on
        // parseNetworkResponse always producing a ByteArrayInputStream.
        this.deliverStream((ByteArrayInputStream)o);
    }

    public StreamRequest(String url, Response.Listener<ByteArrayInputStream> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.responseListener = listener;
    }

    @Override
    protected Response<ByteArrayInputStream> parseNetworkResponse(NetworkResponse response) {
        // The whole body is held in memory. Cache headers are parsed so Volley's cache rules still
        // apply.
        return Response.success(new ByteArrayInputStream(response.data), HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Delivers the downloaded response body
     * @param stream the byte stream downloaded from the server
     */
    protected void deliverStream(ByteArrayInputStream stream){
        this.responseListener.onResponse(stream);
    }
}
