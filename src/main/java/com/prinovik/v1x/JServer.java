/*
 * Runs an HTTP server whose requests are answered by the script. Each request becomes a table with
 * method, uri, body, headers and the session object, which is passed to "Server" "serve" through
 * the Lua function at JApp.APP_G_L_FN_IDX. The returned table gives the status, MIME type, body
 * and extra headers of a fixed-length response. When the call fails or does not return a table,
 * NanoHTTPD's own serve answers instead.
 */
package com.prinovik.v1x;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.garmera.Lua;

public class JServer extends NanoHTTPD implements Lua.Function
{
    final   JApp app;
    public  JServer(JApp app, int port) {
        super(port);
        this.app = app;
    }

    @Override
    public Response serve(IHTTPSession session)
    {
        // The Lua work runs in the callback handed to app.run_on_main_thread_wait_result, and its
        // return value becomes the response.
        Response response = app.run_on_main_thread_wait_result(
        ()-> {
            long L = app.L;
            
            Lua.rawgeti     (L, Lua.GLOBALSINDEX, JApp.APP_G_L_FN_IDX);
            Lua.pushstring  (L, "Server");
            Lua.pushstring  (L, "serve");
           
            Lua.newtable    (L);
            {
                Lua.pushstring  (L, session.getMethod().name());
                Lua.setfield    (L, -2, "method");
                Lua.pushstring  (L, session.getUri());
                Lua.setfield    (L, -2, "uri");
                // The "body" field carries the query string, not the request body. It is omitted
                // when there is no query.
                String q = session.getQueryParameterString();
                if (q != null) {
                    Lua.pushstring  (L, q);
                    Lua.setfield    (L, -2, "body");
                }
                Map<String, String> headers = session.getHeaders();
                if (headers != null) {
                    Lua.newtable(L); {
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            Lua.pushstring(L, entry.getValue());
                            Lua.setfield  (L, -2, entry.getKey());
                        }
                        
                    }
                    Lua.setfield    (L, -2, "headers");
                }
                // The raw session is passed as well, so the script can read what the table does
                // not copy.
                Lua.pushjavaobject(L, session);
                Lua.setfield(L, -2, "session");
            }
            // On failure the callback returns null, which leads to the fallback below.
            if (!app.pcall(3, 1))
                return null;
                
            ByteArrayInputStream stream     = null;
            Response             result     = null;
            if (
                Lua.istable(L, -1)
                ) 
            {
                // If status_code is absent, the response is 200 OK.
                int     status_code = 200;
                // Unless the script returns a string, the MIME type stays "text/html".
                String  mime_type   = "text/html";
                long    size        = 0;
                
                {
                    Lua.getfield        (L, -1, "status_code");
                    if ( Lua.isnumber   (L, -1) )
                        status_code = Lua.tointeger(L, -1);
                    Lua.pop(L, 1);
                    
                    Lua.getfield (L, -1, "mime_type");
                    if ( Lua.type(L, -1) == Lua.TSTRING )
                        mime_type = Lua.tostring(L, -1);
                    Lua.pop(L, 1);
                    
                    Lua.getfield(L, -1, "body");
                    if (Lua.type(L, -1) == Lua.TSTRING) {
                        // The body is copied as raw bytes, so binary content survives. Without a
                        // string body, the stream stays null and the length stays 0.
                        byte[] buffer   = Lua.tobuffer  (L, -1);
                        stream = new ByteArrayInputStream(buffer);
                        size = buffer.length;
                    }
                    Lua.pop(L, 1);
                
                    // The response is built before the headers are read, so script headers are
                    // added on top of the ones NanoHTTPD sets.
                    result = newFixedLengthResponse(
                        Response.Status.lookup( status_code ) , mime_type, stream, size);
                
                    Lua.getfield    (L, -1, "headers");
                    if (Lua.istable (L, -1) )
                    {
                        Lua.pushnil     (L);
                        while (Lua.next (L, -2) != 0) {
                            // Only pairs whose key and value both pass isstring are added. Popping
                            // the value leaves the key for next.
                            if (Lua.isstring(L, -2)
                             && Lua.isstring(L, -1)) {
                                result.addHeader(
                                    Lua.tostring(L, -2),
                                    Lua.tostring(L, -1)
                                );
                            }
                            Lua.pop(L, 1);
                        }
                    }
                    Lua.pop         (L, 1);
                }
            }
            // Pops the script's return value whether or not it was a table. A non-table leaves
            // result null.
            Lua.pop(L, 1);
            return result;
        });
        if (response != null)
            return response;
        return super.serve(session);
    }

    @Override
    public int run(long L) throws Exception {
        // Does nothing and returns 0 results to the script.
        return 0;
    }
}
